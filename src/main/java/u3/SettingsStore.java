package u3;

import android.content.Context;

import z3.Preferences;

public class SettingsStore {

    public final Preferences preferences;

    public SettingsStore(Context context) {
        preferences = new Preferences(context);
    }

    // The stored value as text, whatever type it was put as; "" when the key was never set
    public String getString(String key) {
        // An int stored as 8443 comes back as "8443"; SharedPreferences.getString would throw on
        // it.
        Object value = preferences.sharedPreferences.getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
