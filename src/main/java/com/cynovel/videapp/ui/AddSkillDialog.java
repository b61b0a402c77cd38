/*
 * A dialog with two buttons, one for adding a discount and one for adding a skill, whose click
 * handlers the caller supplies through the two setter methods. The background view's top padding
 * comes from the constructor, and tapping that background hides the dialog.
 */
package com.cynovel.videapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.cynovel.videapp.R;

public class AddSkillDialog extends Dialog {

    private View mBtnDiscount;
    private View mBtnSkill;
    private View mEmptyPlace;


    public AddSkillDialog(Context context, Integer marginTop) {
        super(context, R.style.dlg_news);
        setContentView(R.layout.dlg_add_skill);
        setCanceledOnTouchOutside(true);

        mEmptyPlace = findViewById(R.id.background);
        // marginTop must not be null, because it is unboxed to an int for setPadding and a null
        // value would throw.
        mEmptyPlace.setPadding(0, marginTop, 0, 0);
        mBtnDiscount = findViewById(R.id.btn_discount);
        mBtnSkill = findViewById(R.id.btn_skill);
    }

    @Override
    public void show() {
        super.show();

        // The background listener is attached on every show, and each call replaces the previous
        // one rather than stacking.
        mEmptyPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

    }

    @Override
    public void hide() {
        super.hide();
    }

    public void setListenerAddDiscount(final View.OnClickListener listener) {
        mBtnDiscount.setOnClickListener(listener);
    }

    public void setListenerAddSkill(final View.OnClickListener listener) {
        mBtnSkill.setOnClickListener(listener);
    }


}
