/*
 * Builds Android runtime-permission requests and the dialogs around them. getStoragePermissions
 * picks the permission set by API level, and hasPermissions checks a set. The two request methods
 * attach handlers to a requester, one for a single permission and one for several. A grant reaches
 * the PermissionCallback. Other outcomes open a rationale dialog or, when the user chose not to be
 * asked again, a dialog pointing to app settings. Each handler reads only its own arguments, so
 * the class keeps no state.
 */
package app.storage;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.ObroVik.R;
import com.zipoapps.permissions.MultiplePermissionsRequester;
import com.zipoapps.permissions.PermissionRequester;

import java.util.List;
import java.util.Map;

import permissions.PermissionDialogs;

public class PermissionHelper {
    /**
     * Below Android 11 (API 30) write-external-storage is also needed. READ_CONTACTS is in both
     * arrays. For example, API 29 yields two entries and API 30 yields one.
     */
    public static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};
        }
        return new String[]{Manifest.permission.READ_CONTACTS};
    }

    /**
     * Stops at the first permission not held. An empty array returns true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!PermissionDialogs.hasPermission(context, permission))
                return false;
        }
        return true;
    }

    private static void showSettingsDialog(Context context, PermissionRequester requester,
                                           Boolean doNotAskAgainSelected) {
        // The Boolean is unboxed here, so a null flag throws NullPointerException. A false flag
        // shows nothing.
        if (doNotAskAgainSelected) {
            PermissionDialogs.showOpenSettingsDialog(
                    context,
                    context.getString(R.string.allow_perm),
                    context.getString(R.string.settings_permission),
                    context.getString(android.R.string.ok),
                    context.getString(R.string.cancel));
        }
    }

    /**
     * Same settings dialog as showSettingsDialog, for the multiple-permission flow, and shown only
     * when the flag is true.
     */
    private static void showSettingsDialogMultiple(Context context,
                                                   MultiplePermissionsRequester requester,
                                                   Map mapPermissionsToStatus,
                                                   Boolean doNotAskAgainSelected) {
        if (doNotAskAgainSelected)
            PermissionDialogs.showOpenSettingsDialog(
                    context,
                    context.getString(R.string.allow_perm),
                    context.getString(R.string.settings_permission),
                    context.getString(android.R.string.ok),
                    context.getString(R.string.cancel));
    }

    private static void showRationaleDialog(Context context, PermissionRequester requester, PermissionRequester permissionRequester) {
        // Passes the outer requester captured by requestPermission, not the one handed to the
        // lambda.
        PermissionDialogs.showRationaleDialog(
                context,
                requester,
                context.getString(R.string.allow_perm),
                context.getString(R.string.allow_perm_long),
                context.getString(android.R.string.ok));
    }

    private static void showRationaleDialogMultiple(Context context, MultiplePermissionsRequester requester, MultiplePermissionsRequester requester1, List<String> permissions) {
        PermissionDialogs.showRationaleDialog(
                context,
                requester,
                context.getString(R.string.allow_perm),
                context.getString(R.string.allow_perm_long),
                context.getString(android.R.string.ok));
    }

    /**
     * Adapter that gives the grant lambda the shape the requester expects; only the callback is
     * used.
     */
    private static void notifyGranted(PermissionCallback callback, PermissionRequester requester) {
        callback.onGranted();
    }

    private static void notifyGrantedAll(PermissionCallback callback, MultiplePermissionsRequester requester) {
        callback.onGranted();
    }

    /**
     * callback is reached only through notifyGranted. The rationale and settings handlers never call
     * it, so a caller gets no signal when the permission is refused.
     */
    public static void requestPermission(Context context, PermissionRequester requester, PermissionCallback callback) {
        // The three lambdas route to notifyGranted, showRationaleDialog and showSettingsDialog in
        // that order, and k() is called last on the chain.
        requester
                .p(r -> notifyGranted(callback, r))
                .t(r -> showRationaleDialog(context, requester, r))
                .r((r,res) -> showSettingsDialog(context, r, res))
                .k();
    }

    /**
     * As with requestPermission, callback only ever hears about success, never about denial.
     */
    public static void requestPermissions(Context context, MultiplePermissionsRequester requester, PermissionCallback callback) {
        // Unlike the single flow, t here takes the grant handler, x the rationale handler and v
        // the settings handler, before k() ends the chain.
        requester
                .t(r -> notifyGrantedAll(callback, r))
                .x((r, m) -> showRationaleDialogMultiple(context, requester, r, m))
                .v((r, m, res) -> showSettingsDialogMultiple(context, r, m, res))
                .k();
    }

    public static String getNotificationPermission() {
        // Returns the constant only; this method makes no API-level check.
        return Manifest.permission.POST_NOTIFICATIONS;
    }

    /**
     * Single-method callback invoked only from notifyGranted and notifyGrantedAll.
     */
    public interface PermissionCallback {
        void onGranted();
    }
}
