/*
 * Runs after each ViewPump inflation. For a `TextView`, it sets the localized text, and for an
 * `EditText` also the hint, from the resource IDs in the XML attributes through `LocaleManager`.
 * It always turns off all-caps.
 */
package app.locale;

import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.res.attrs.AttrUtils;
import app.res.ids.ViewIds;

import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

public class TextFixInterceptor implements Interceptor {

	private View fixTextView(View iv, AttributeSet as) {
		if (iv instanceof TextView) {
			var tv = (TextView) iv;
			// The tag marks a view as already localized, so its text is applied only once even if
			// the view passes through the interceptor again.
			if (iv.getTag(ViewIds.tagKey)!=Boolean.TRUE) {
				LocaleManager.INSTANCE.setTextAlways(tv, AttrUtils.getResourceId(as,"text"));
				if (iv instanceof EditText)
					LocaleManager.INSTANCE.setHintAlways(tv, AttrUtils.getResourceId(as,"hint"));
				iv.setTag(ViewIds.tagKey,true);
			}
			tv.setAllCaps(false);
		}
		return iv;
	}

	@Override
	public InflateResult intercept(Chain chain) {
		var r = chain.proceed(chain.request());
		fixTextView(r.view(), r.attrs());
		return r;
	}
	
}
