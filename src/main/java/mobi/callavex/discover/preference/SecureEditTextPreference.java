/*
 * An edit-text preference whose stored string always passes through PrefUtil. persistString hands
 * the value to encryptPassword before saving it. getPersistedString hands what it reads, including
 * the default value, to decryptPassword, so the dialog works with the form that decryptPassword
 * returns.
 */
package mobi.callavex.discover.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import mobi.callavex.discover.utils.PrefUtil;

public class SecureEditTextPreference extends EditTextPreference {

	public SecureEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SecureEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecureEditTextPreference(Context context) {
		super(context);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		String value = super.getPersistedString(defaultReturnValue);
		return PrefUtil.decryptPassword(value);
	}

	@Override
	protected boolean persistString(String value) {
		return super.persistString(PrefUtil.encryptPassword(value));
	}
}
