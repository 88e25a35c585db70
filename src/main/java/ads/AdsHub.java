/*
 * Keeps one process-wide AdsHub. It checks whether premium was bought by asking PremiumState
 * through the application context it holds, opens the premium screen, and shows a support dialog
 * that starts an email intent. init must run before isPurchased can return true. Until it runs,
 * isPurchased and so isSupportAvailable return false. The billing object is made with the hub and
 * lasts as long as it does.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.ObroVik.activities.PremiumFeaturesActivity;

import com.ObroVik.R;

import premium.PremiumState;
import standin.BillingServiceStandIn;

/**
 * The app's entry to billing and premium: the premium screen, whether premium was bought, and
 * the support that premium gives.
 */
public class AdsHub {

    private static AdsHub instance;

    private final BillingServiceStandIn billing = new BillingServiceStandIn();
    private Context context;

    /**
     * Makes the single instance the first time it is asked for; synchronized so two threads
     * calling at once cannot each build one.
     */
    public static synchronized AdsHub getInstance() {
        if (instance == null)
            instance = new AdsHub();
        return instance;
    }

    /** Called by the home screen, so that isPurchased can read the stored premium state. */
    public void init(Context context) {
        // Keeps the application context rather than the activity, so this long-lived object holds
        // no screen after that screen closes.
        this.context = context.getApplicationContext();
    }

    public BillingServiceStandIn getBilling() {
        return billing;
    }

    public boolean isPurchased() {
        // Returns false until init has set a context, whatever premium state is stored.
        return context != null && PremiumState.isPremium(context);
    }

    public void showPremiumScreen(Activity activity) {
        // Sets the context here too, so isPurchased works after this call even if init never ran.
        init(activity);
        activity.startActivity(new Intent(activity, PremiumFeaturesActivity.class));
    }

    /** Support is one of the premium features. */
    public boolean isSupportAvailable() {
        return isPurchased();
    }

    public void showSupportDialog(Activity activity) {
        // The bare mailto: uri opens the user's mail app on a blank message, with the app name as
        // its subject.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.support_title)
                .setMessage(R.string.support_message)
                .setPositiveButton(R.string.support_write, (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Called after a file was shared (VcardBackup.shareFile); ads are not rebuilt, so none shows. */
    public void onFileShared() {
    }
}
