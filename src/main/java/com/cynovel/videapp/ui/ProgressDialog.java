/*
 * A progress popup that shows the dlg_progressl layout using the dlg_news style. It closes on an
 * outside touch, and its show and hide only defer to Dialog.
 */
package com.cynovel.videapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.cynovel.videapp.R;

public class ProgressDialog extends Dialog {

    private View mProgress;
    private View mEmptyPlace;


    public ProgressDialog(Context context) {
        super(context, R.style.dlg_news);
        setContentView(R.layout.dlg_progressl);
        setCanceledOnTouchOutside(true);

        mEmptyPlace = findViewById(R.id.background);
        mProgress = findViewById(R.id.progress);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void hide() {
        super.hide();
    }


}
