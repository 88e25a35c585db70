/*
 * Holds the single Drive scope the app requests at Google sign-in; no instance can be made.
 */
package auth;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;

/**
 * What the app asks for at Google sign-in.
 */
public final class AuthConstants {
    /** Drive files that the app itself created or opened. */
    public static final Scope scope = Drive.SCOPE_FILE;

    private AuthConstants() {
    }
}
