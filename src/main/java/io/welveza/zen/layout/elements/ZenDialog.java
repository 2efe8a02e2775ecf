package io.welveza.zen.layout.elements;

import android.app.AlertDialog;
import android.content.DialogInterface;

import io.welveza.zen.core.ZenApplication;

/**
 * Alert over the activity in front, with an ok button and an optional cancel button.
 */
public class ZenDialog {
    private final String title;
    private final String message;
    private final String okText;
    private final String cancelText;

    public ZenDialog(String title, String message, String okText) {
        this(title, message, okText, null);
    }

    public ZenDialog(String title, String message, String okText, String cancelText) {
        this.title = title;
        this.message = message;
        this.okText = okText;
        this.cancelText = cancelText;
    }

    /**
     * Called when ok is pressed, after which the dialog closes.
     */
    public void ok() {
    }

    /**
     * Called when cancel is pressed, after which the dialog closes.
     */
    public void cancel() {
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ZenApplication.frontActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ok();
                    }
                });
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                }
            });
        }
        builder.show();
    }
}
