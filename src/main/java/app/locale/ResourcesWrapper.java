package app.locale;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Resources that answer string lookups from the loaded locale table (LocaleManager) and fall back
 * to the bundled strings. Configuration and display metrics are those of the wrapped resources,
 * which the system keeps current (after a rotation, for example).
 */
public class ResourcesWrapper extends Resources {
    private final Resources base;

    @SuppressWarnings("deprecation")
    public ResourcesWrapper(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.base = base;
    }

    @Override
    public Configuration getConfiguration() {
        return base.getConfiguration();
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        return base.getDisplayMetrics();
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        String text = LocaleManager.INSTANCE.getString(id);
        if (text != null && text.length() != 0) {
            return text;
        }
        return super.getText(id);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return getText(id).toString();
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        return String.format(getString(id), formatArgs);
    }
}
