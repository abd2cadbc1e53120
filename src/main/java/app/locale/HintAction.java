/*
 * Re-applies a localized hint by calling LocaleManager.setHint with its mode as the resource id,
 * without registering another action; two HintActions are equal when they target the same view.
 */
package app.locale;

import android.widget.TextView;

import java.util.Objects;

public class HintAction extends TextViewAction {

    public HintAction(TextView target, int mode, Object[] formatArgs) {
        super(target, mode, formatArgs);
    }

    @Override
    public void perform() {
        LocaleManager.INSTANCE.setHint(target, mode, false, formatArgs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextViewAction that = (TextViewAction) o;
        return Objects.equals(target, that.target);
    }
}
