/*
 * Wraps the app-private preferences file "settings": getters read it with caller defaults, while
 * the inner editor stages typed puts until apply.
 */
package z3;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    public final SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public class PreferencesEditor {

        /**
         * Opened once per editor object and reused, so puts accumulate together.
         */
        public final SharedPreferences.Editor editor = sharedPreferences.edit();

        public void putString(String key, String value) {
            editor.putString(key, value);
        }

        /**
         * Takes the value before the key, unlike its siblings.
         */
        public void putInt(int value, String key) {
            editor.putInt(key, value);
        }

        public void putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
        }

        /**
         * Updates memory at once and writes disk in the background; puts without it are lost.
         */
        public void apply() {
            editor.apply();
        }
    }
}
