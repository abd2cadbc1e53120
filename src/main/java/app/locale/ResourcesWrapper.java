package app.locale;

import android.content.res.Resources;

/**
 * Resources that answer string lookups from the loaded locale table (LocaleManager) and fall back
 * to the bundled strings.
 */
public class ResourcesWrapper extends Resources {

    @SuppressWarnings("deprecation")
    public ResourcesWrapper(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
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
