package com.cynovel.videapp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.tool.Utils;

/**
 * Rounded option tag of a {@link CloudTag}. Its outline is drawn in the tag color, which is the
 * text color it was created with until setColor changes it. A checked tag is filled with that
 * color. A confirm tag shows a check mark at its left end and a decline tag a cross at its right
 * end; a tap on a mark calls onPressConfirm or onPressDecline, a tap elsewhere calls onClick. In
 * check mode a tap toggles the checked state before onClick is called.
 */
public class TagButton extends TextView {

    private static final String LOG_TAG = TagButton.class.getSimpleName();

    private static final int CORNER_RADIUS_DP = 16;
    private static final int STROKE_DP = 1;
    private static final int ICON_DP = 18;
    /**
     * Alpha of the fill of a colored tag that is not checked.
     */
    private static final int COLORED_FILL_ALPHA = 0x33;

    private boolean mIsConfirm = false;
    private boolean mIsDecline = false;
    private boolean mIsColored = false;
    private boolean mIsCheck = false;
    private boolean mChecked = false;
    private int mColor;
    /**
     * X of the last touch, -1 when the click did not come from a touch.
     */
    private float mTouchX = -1;
    private OnTagButtonAction mAction;

    private final OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            float touchX = mTouchX;
            mTouchX = -1;
            if (mIsConfirm && isOnConfirmMark(touchX)) {
                if (mAction != null)
                    mAction.onPressConfirm(v);
            } else if (mIsDecline && isOnDeclineMark(touchX)) {
                if (mAction != null)
                    mAction.onPressDecline(v);
            } else {
                if (mIsCheck)
                    setChecked(!mChecked);
                if (mAction != null)
                    mAction.onClick(v, mChecked);
            }
        }
    };

    public TagButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @param isConfirm shows the confirm mark
     * @param isDecline shows the decline mark
     * @param isColored fills the tag with a light shade of its color even when it is not checked
     */
    public TagButton(Context context, boolean isConfirm, boolean isDecline, boolean isColored) {
        super(context);
        mIsConfirm = isConfirm;
        mIsDecline = isDecline;
        mIsColored = isColored;
        setPadding(dp(12), dp(6), dp(12), dp(6));
        init();
    }

    private void init() {
        mColor = getCurrentTextColor();
        setGravity(Gravity.CENTER);
        setCompoundDrawablePadding(dp(4));
        updateMarks();
        updateBackground();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
            mTouchX = event.getX();
        return super.onTouchEvent(event);
    }

    public void setColor(int color) {
        mColor = color;
        updateMarks();
        updateBackground();
    }

    public void setIsConfirm(Boolean isConfirm) {
        mIsConfirm = isConfirm != null && isConfirm;
        updateMarks();
    }

    public void setIsDecline(boolean isDecline) {
        mIsDecline = isDecline;
        updateMarks();
    }

    /**
     * In check mode a tap toggles the checked state.
     */
    public void setIsCheck(boolean isCheck) {
        mIsCheck = isCheck;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        setSelected(checked);
        setTextColor(checked ? Color.WHITE : mColor);
        updateBackground();
    }

    public boolean getChecked() {
        return mChecked;
    }

    /**
     * Also makes the tag clickable again after setOnClickListener(null).
     */
    public void setOnTagButtonAction(OnTagButtonAction action) {
        mAction = action;
        super.setOnClickListener(mClickListener);
    }

    private boolean isOnConfirmMark(float x) {
        return x >= 0 && x <= getPaddingLeft() + dp(ICON_DP) + getCompoundDrawablePadding();
    }

    private boolean isOnDeclineMark(float x) {
        return x >= 0 && x >= getWidth() - getPaddingRight() - dp(ICON_DP) - getCompoundDrawablePadding();
    }

    private void updateMarks() {
        setCompoundDrawables(mIsConfirm ? getMark(R.drawable.ic_check) : null, null,
                mIsDecline ? getMark(R.drawable.abc_ic_clear_mtrl_alpha) : null, null);
    }

    private Drawable getMark(int resId) {
        Drawable mark = ContextCompat.getDrawable(getContext(), resId).mutate();
        mark.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
        mark.setBounds(0, 0, dp(ICON_DP), dp(ICON_DP));
        return mark;
    }

    private void updateBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(CORNER_RADIUS_DP));
        background.setStroke(dp(STROKE_DP), mColor);
        if (mChecked)
            background.setColor(mColor);
        else if (mIsColored)
            background.setColor((mColor & 0x00FFFFFF) | (COLORED_FILL_ALPHA << 24));
        else
            background.setColor(Color.TRANSPARENT);
        Utils.setBackground(this, background);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
