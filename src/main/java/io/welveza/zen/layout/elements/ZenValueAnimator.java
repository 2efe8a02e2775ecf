/*
 * Wraps a ValueAnimator of ints: set creates and times it, then go adds listeners that store each
 * animated value in the ticker before calling tick, and call onComplete when it ends. go needs set
 * to have run first, since until then the animator is null.
 */
package io.welveza.zen.layout.elements;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Animates an int value, reporting each step to a ZenTickerRunnable.
 */
public class ZenValueAnimator {
    private ValueAnimator animator;

    /**
     * @param ms Duration in milliseconds
     */
    public ZenValueAnimator set(int from, int to, long ms) {
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(ms);
        return this;
    }

    public void go(final ZenTickerRunnable ticker) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The value is stored first so that tick can read this step's Integer through
                // get().
                ticker.set(animation.getAnimatedValue());
                ticker.tick();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ticker.onComplete();
            }
        });
        animator.start();
    }
}
