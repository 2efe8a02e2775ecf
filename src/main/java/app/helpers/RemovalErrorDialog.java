/*
 * ZenDialog built from a title, a message and OK text that keeps the dialog it was opened from,
 * such as the removal confirmation.
 */
package app.helpers;

import io.welveza.zen.layout.elements.ZenDialog;

class RemovalErrorDialog extends ZenDialog{
    final ZenDialog owner;
    RemovalErrorDialog(ZenDialog dialog, String title, String message, String okText)
    {
        super(title,message,okText);
        this.owner = dialog;
    }
}
