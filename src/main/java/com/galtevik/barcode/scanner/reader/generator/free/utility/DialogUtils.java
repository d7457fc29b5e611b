/*
 * Shows a themed confirmation dialog for an activity and runs a callback when the positive button
 * is pressed. The public showConfirmDialog passes its arguments unchanged to the private method
 * that builds and shows the dialog.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bqbchd.qbs.scanner.reader.R;

public class DialogUtils {

    public interface ConfirmCallback {

        void onConfirm();
    }

    /**
     * Both buttons are added only when callback is non-null. A null callback gives a dialog with a
     * message and no buttons, which can be closed only by back or an outside touch, and only when
     * cancelable is true. The title is optional, while the message is always set.
     */
    private static void showDialog(Activity activity,
                                   String title, String message,
                                   String successText, String negativeText,
                                   boolean cancelable,
                                   final ConfirmCallback callback) {

        // check if the activity is valid
        if (activity == null) {
            return;
        }
        // execute the alert dialog
        AlertDialog.Builder builder
                = new AlertDialog.Builder(activity, R.style.DialogTheme);
        if (title != null) builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (callback != null) {
            builder.setPositiveButton(successText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                    callback.onConfirm();
                }
            });
        }
        if (callback != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The negative button only closes the dialog, and nothing is told of the
                    // refusal.
                    dialogInterface.cancel();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showConfirmDialog(Activity ctx, String title, String message, String success, String negative, boolean cancelable,
            ConfirmCallback callback) {
        showDialog(ctx, title, message, success, negative, cancelable, callback);
    }
}
