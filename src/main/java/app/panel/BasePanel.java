package app.panel;

import activity.ActivityRegistry;

import app.base.ActivityDelegate;

/**
 * Base of the screen parts that live as long as their activity. Construction registers the panel
 * as a task of the delegate, so onDestroy runs when the delegate releases its tasks (activity
 * destroyed).
 */
public class BasePanel implements ActivityRegistry.Callback {
    protected ActivityDelegate delegate;

    public BasePanel(ActivityDelegate delegate) {
        this.delegate = delegate;
        delegate.addTask(this);
    }

    @Override
    public void onFinished() {
        onDestroy();
    }

    /**
     * Release what the panel holds (bus registrations, listeners, handlers).
     */
    public void onDestroy() {
    }
}
