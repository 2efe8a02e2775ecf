/*
 * Subclass of TextView that adds no behaviour of its own; each constructor passes its arguments
 * straight to TextView, so the view can be built in code or inflated from layouts.
 */
package io.welveza.zen.layout.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view used by the app's layouts.
 */
public class ZenTextView extends TextView {

    public ZenTextView(Context context) {
        super(context);
    }

    public ZenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZenTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
