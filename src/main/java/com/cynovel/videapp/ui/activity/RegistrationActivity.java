package com.cynovel.videapp.ui.activity;

import android.support.v4.app.Fragment;

import com.cynovel.videapp.ui.fragment.FirstAuthFragment;

/**
 * Sign-in by phone: starts with the phone entry.
 */
public class RegistrationActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return FirstAuthFragment.newInstance(false);
    }
}
