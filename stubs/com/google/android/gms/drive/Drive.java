// Stand-in for com.google.android.gms.drive.Drive (Google Play services Drive API): only the
// scope constant that the sign-in options ask for.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.DriveScopes;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope(DriveScopes.DRIVE_FILE);

    private Drive() {
    }
}
