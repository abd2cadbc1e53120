/*
 * Re-applies localized text to one `TextView` through `LocaleManager`, acting as a language
 * listener that registers with the host when it is built. Equality and hashing depend only on the
 * target, so any two actions for the same view compare equal.
 */
package app.locale;

import android.widget.TextView;

import app.util.AppContext;

import java.util.Objects;

public class TextViewAction extends BaseAction {
	
	protected TextView target;
	protected int mode;
	protected Object[] formatArgs;
	
	public TextViewAction(TextView tv, int mode) {
		super(AppContext.getViewDelegate(tv));
		this.mode = mode;
		target = tv;
		// Subscribed once target is set, as the host's listener set hashes actions by it.
		host.addLanguageListener(this);
	}
	
	public TextViewAction(TextView tv, int mode,Object[] formatArgs){
		this(tv, mode);
		// `formatArgs` is set after the action has already registered, so the two-argument form
		// keeps it null.
		this.formatArgs = formatArgs;
	}

	@Override
	public void perform() {
		LocaleManager.INSTANCE.setText(
				target,
				mode, false,
				formatArgs);
	}
	
	/**
	 * `mode` and `formatArgs` are ignored here, so two actions for the same view are equal even if
	 * their settings differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TextViewAction other = (TextViewAction) obj;
		return Objects.equals(target, other.target);
	}

	@Override
	public int hashCode() {
		
		return Objects.hashCode(target);
	}
}
