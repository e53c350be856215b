/*
 * Wraps the platform Toast in long and short helpers that take either a string or a string
 * resource id. It also builds AppCompat AlertDialogs for a plain message, an OK/Cancel question,
 * and a question with two caller-labelled choices plus Cancel. Every method shows its UI at once,
 * so callers need a Context able to display it, on a thread with a Looper. The OK and Cancel
 * labels come from the app's string resources.
 */
package com.common.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.example.jphd.R;

public class Toast {
    public static void showLong(Context context, String msg) {
        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show();
    }

    public static void showLong(Context context, int resourceId) {
        android.widget.Toast.makeText(context, resourceId, android.widget.Toast.LENGTH_LONG).show();
    }

    public static void showShort(Context context, String msg) {
        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, int resourceId) {
        android.widget.Toast.makeText(context, resourceId, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context context, String msg) {
        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setMessage(msg);
        // The neutral button only closes the dialog, and no result goes back to the caller.
        dlg.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        dlg.show();
    }

    public static void showAlert(Context context, int resourceId) {
        showAlert(context, context.getString(resourceId));
    }

    public static void showInquiry(Context context, String title, String msg, DialogInterface.OnClickListener okListener) {
        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(title);
        dlg.setMessage(msg);
        // Only the positive button runs caller code; Cancel just dismisses.
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), okListener);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        dlg.show();
    }

    public static void showMultiInquiry(Context context, String title, String msg, String buttonText1, String buttonText2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(title);
        dlg.setMessage(msg);
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, buttonText1, listener1);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText2, listener2);
        // The two caller choices take the positive and negative slots, which leaves the neutral
        // slot for a Cancel that only dismisses.
        dlg.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
        dlg.show();
    }
}
