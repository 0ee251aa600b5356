/*
 * Holds one UI helper that shows the out-of-date alert, with an OK button that only dismisses it.
 */
package com.talnetor.pixel.deepstyle;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

/**
 * UI helpers.
 */
public class Utils {

    /**
     * Tells the user that this version of the app is out of date.<br>
     * Safe to call from any thread: the alert is shown on the main looper.
     */
    public static void showAlertOldVerion(final Context context) {
        // The dialog is built inside the posted Runnable, so it appears only once the main looper
        // runs it, after this method has returned.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.old_version)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
