package app.locale;

import app.base.ActivityDelegate;

public abstract class BaseAction {
    protected ActivityDelegate host;

    public BaseAction(ActivityDelegate host) {
        this.host = host;
        // Every action subscribes itself to its host's language changes when constructed.
        host.addLanguageListener(this);
    }

    public abstract void perform();
}
