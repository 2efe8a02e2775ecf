/*
 * ZenDialog built from a title, a message and OK text that keeps the BasePagerChild it belongs to,
 * as used for its missing-data error.
 */
package app.helpers;

import io.welveza.zen.layout.elements.ZenDialog;

class PagerChildDialog extends ZenDialog{
    final BasePagerChild pagerChild;
    PagerChildDialog(BasePagerChild child, String title, String message, String okText)
    {
        super(title,message,okText);
        this.pagerChild = child;
    }
}
