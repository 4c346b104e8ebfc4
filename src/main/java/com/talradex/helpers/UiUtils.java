/*
 * Provides a dp-to-pixel conversion and a non-cancelable OK message dialog whose title and message
 * are drawn in black.
 */
package com.talradex.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;

public class UiUtils {
    /**
     * densityDpi/160 is the dp scale factor. At 480 dpi, 12 dp gives 12 × 3 = 36 px, rounded to
     * the nearest int.
     */
    public static int dpToPx(float dpValue, Context context) {
        return Math.round(dpValue * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static void showMessageDialog(Activity activity, String title, String message, final Runnable confirm) {
        Spannable spannableTitle = new SpannableString(title);
        // The span colors the whole string black, whatever text color the dialog theme would
        // apply.
        spannableTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableTitle.length(), 0);

        Spannable spannableMessage = new SpannableString(message);
        spannableMessage.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableMessage.length(), 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable, so back presses and outside touches do nothing. Only OK
        // closes it, and OK then runs confirm when it is not null.
        builder.setTitle(spannableTitle)
                .setMessage(spannableMessage)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (confirm != null) {
                            confirm.run();
                        }
                    }
                }).show();
    }
}
