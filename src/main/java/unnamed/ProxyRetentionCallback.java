/*
 * When the callback fires, stores the flag given at construction under "proxy_retention" in the
 * app preferences, whatever the result is. apply() saves it asynchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class ProxyRetentionCallback implements ResultCallback2 {
    public final Context context;
    public final boolean enabled;

    public ProxyRetentionCallback(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public final void onResult(Object result) {
        SharedPreferences.Editor editor = PreferenceUtils.getPrefs(this.context).edit();
        editor.putBoolean("proxy_retention", this.enabled);
        editor.apply();
    }
}
