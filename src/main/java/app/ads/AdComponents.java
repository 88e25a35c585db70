/*
 * Abstract holder of three configuration objects; each subclass supplies one through each getter.
 */
package app.ads;

import com.google.android.gms.internal.ads.bl1;
import com.google.android.gms.internal.ads.n93;
import com.google.android.gms.internal.ads.qs2;

public abstract class AdComponents {
    public abstract bl1 getAdConfig();

    public abstract n93 getRequestConfig();

    public abstract qs2 getSignalConfig();
}
