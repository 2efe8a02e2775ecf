/*
 * ZenDialog built from a title, a message and OK text that also keeps the BaseDataController it
 * was opened for.
 */
package app.helpers;

import io.welveza.zen.layout.elements.ZenDialog;

class ControllerDialog extends ZenDialog{
    final BaseDataController controller;
    ControllerDialog(BaseDataController controller, String title, String message, String okText)
    {
        super(title,message,okText);
        this.controller = controller;
    }
}
