package io.welveza.zen.layout.elements;

/**
 * Receives the steps of a ZenValueAnimator.
 */
public abstract class ZenTickerRunnable {
    private Object value;

    /**
     * @return The current value of the animation
     */
    public Object get() {
        return value;
    }

    void set(Object value) {
        this.value = value;
    }

    /**
     * Runs on each step of the animation.
     */
    public abstract void tick();

    /**
     * Runs once the animation has ended.
     */
    public void onComplete() {
    }
}
