/*
 * Two static accessors over one key in the app data preferences: setPremium writes "true" or
 * "false", and isPremium is true only for "true".
 */
package premium;

import android.content.Context;

import prefs.PreferenceStore;

/**
 * Whether premium is active, as the purchase flow recorded it in the app's settings.
 */
public class PremiumState {

    private static final String KEY = "premium_active";

    public static void setPremium(Context context, boolean premium) {
        PreferenceStore.get(context, PreferenceStore.PrefKind.APP_DATA_PREF).putBoolean(KEY, premium);
    }

    public static boolean isPremium(Context context) {
        // An unset key reads as "" and so counts as not premium.
        return "true".equals(PreferenceStore.get(context, PreferenceStore.PrefKind.APP_DATA_PREF).getString(KEY));
    }
}
