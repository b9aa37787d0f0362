package com.zalvono.dsnote.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.dsnote.App;

/**
 * Base of the app's screens with an action bar. Leaving a screen starts the app's background
 * timer and coming back cancels it, so switching between screens doesn't count as going to the
 * background.
 */
public class BasicActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        App.getInstance().startActivityTransitionTimer();
        super.onPause();
    }
}
