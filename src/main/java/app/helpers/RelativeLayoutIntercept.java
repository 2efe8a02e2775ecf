/*
 * RelativeLayout whose touch interception can be switched on from outside, handing the event it
 * intercepts to another view.
 */
package app.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutIntercept extends RelativeLayout {

    public boolean intercepting = false;
    public View interceptView = null;


    public RelativeLayoutIntercept(Context context) {
        super(context);
    }

    public RelativeLayoutIntercept(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutIntercept(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // while intercepting, touch events are forwarded to interceptView
        if(this.intercepting && this.interceptView != null){
            this.interceptView.dispatchTouchEvent(event);
        }

        // Returning true keeps the event from this layout's children. Android then sends the rest
        // of the gesture to this layout's own onTouchEvent.
        return this.intercepting;
    }
}
