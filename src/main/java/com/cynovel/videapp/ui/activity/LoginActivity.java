package com.cynovel.videapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.ui.fragment.TutorialFragment;

/**
 * The launcher: a signed-in user goes on to the main screen, anyone else sees the tutorial.
 */
public class LoginActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return TutorialFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VideApplication.getInstance().getPreferenceHelper().isUserLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
