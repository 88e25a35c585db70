// Stand-in for com.google.android.gms.drive.DriveFile (Google Play services Drive API): the type
// only, as BackupAsyncTask declares a field of it.
package com.google.android.gms.drive;

public interface DriveFile {
}
