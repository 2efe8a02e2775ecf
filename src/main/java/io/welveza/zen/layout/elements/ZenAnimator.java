package io.welveza.zen.layout.elements;

import android.view.View;

/**
 * Slides views.
 */
public class ZenAnimator {
    /**
     * Slides the view from one offset to another and leaves it there. The view's touch area moves
     * with it.
     * @param ms Duration in milliseconds
     */
    public static void set(View view, float fromX, float toX, float fromY, float toY, long ms) {
        view.setTranslationX(fromX);
        view.setTranslationY(fromY);
        view.animate().translationX(toX).translationY(toY).setDuration(ms).start();
    }
}
