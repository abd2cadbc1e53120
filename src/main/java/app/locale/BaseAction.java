/*
 * Abstract base for actions that keep an ActivityDelegate host and run through perform.
 */
package app.locale;

import app.base.ActivityDelegate;

public abstract class BaseAction {
    protected ActivityDelegate host;

    public BaseAction(ActivityDelegate host) {
        this.host = host;
    }

    public abstract void perform();
}
