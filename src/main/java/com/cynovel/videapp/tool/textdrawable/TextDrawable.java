package com.cynovel.videapp.tool.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape filled with a color, with a short text (such as initials) drawn in its centre. It has
 * no intrinsic size, so it takes the bounds of the view that shows it.
 */
public class TextDrawable extends ShapeDrawable {

    private final Paint mTextPaint;
    private final String mText;

    private TextDrawable(Shape shape, String text, int color) {
        super(shape);
        mText = text;
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int count = canvas.save();
        canvas.translate(r.left, r.top);
        // The text height is half of the smaller side, centred on both axes.
        mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float baseline = r.height() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, r.width() / 2f, baseline, mTextPaint);
        canvas.restoreToCount(count);
    }

    public static class Builder {

        private Builder() {
        }

        /**
         * A round drawable of the given color with the text in its centre.
         */
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(new OvalShape(), text, color);
        }
    }
}
