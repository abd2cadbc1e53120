package app.anim;

/**
 * Start and end of a preview animation; both are called on the UI thread.
 */
public interface AnimationCallback {

    void onAnimationStart();

    void onAnimationEnd();
}
