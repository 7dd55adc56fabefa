package com.obderen.traderflip.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obderen.traderflip.lib.LoadingProgressDialog;
import com.obderen.traderflip.lib.RestApi;

/**
 * Base of the app's screens: the loading dialog, the online ping, the soft keyboard and the way
 * back to the main screen.
 */
public class BaseActivity extends AppCompatActivity {

    // Made in onCreate, so subclasses can use it as soon as super.onCreate returns.
    protected LoadingProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = new LoadingProgressDialog(this);
    }

    // Each screen that shows marks the signed-in user online; RestApi throttles the ping.
    @Override
    protected void onResume() {
        super.onResume();
        RestApi.updateOnline(this);
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    public void showProgressDialog() {
        if (!mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the main screen on top of a cleared task and closes this one.
     */
    protected void transitionToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
