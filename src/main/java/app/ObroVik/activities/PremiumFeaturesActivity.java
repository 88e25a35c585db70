/*
 * Shows the premium purchase screen. onCreate keeps the buy button disabled, logs a screen-show
 * event and connects billing. The BillingActivity callbacks then either fill in the price and
 * enable buying, or show an error text. Buy calls makePurchase. When a purchase token containing
 * "premium" reaches handlePurchase or handlePurchases, the premium flag is stored, a
 * non-cancelable progress dialog shows for three seconds, and the screen finishes after a toast.
 * Dismiss, cancel and back all finish with RESULT_CANCELED.
 */
package app.ObroVik.activities;

import ads.AdsHub;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ObroVik.R;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import billing.BillingActivity;

import premium.PremiumState;

import java.util.List;

public class PremiumFeaturesActivity extends BillingActivity {

    private Button buyButton;

    private ImageView dismissImage;
    private TextView cancelButton;
    private ProgressBar progressBar;
    private TextView priceText;

    private void onDismissClick(View view) {
        // The caller sees RESULT_CANCELED for the dismiss image, the cancel text and back alike,
        // so every exit other than a purchase reports the same result.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onBuyClick(View view) {
        makePurchase();
    }


    @Override
    public void showSkuDetails(SkuDetails skuDetails) {
        String price = skuDetails.getPrice();
        // The label is the store price followed by a slash and the price string, e.g. a price of
        // "2,99 €" becomes "2,99 €/" plus that resource text.
        priceText.setText(price + "/" + getString(R.string.price));
        progressBar.setVisibility(View.INVISIBLE);
        // This is the only place the buy button is enabled, so no purchase can start before prices
        // have loaded.
        buyButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        // The result is set before super.onBackPressed() because the superclass call finishes the
        // activity.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_features);

        buyButton = findViewById(R.id.buy_btn);
        dismissImage = findViewById(R.id.dismiss);
        cancelButton = findViewById(R.id.cancel_button);
        progressBar = findViewById(R.id.progress_bar);
        priceText = findViewById(R.id.textView5);

        // The button stays disabled until showSkuDetails runs. A price error leaves it disabled
        // for good.
        buyButton.setEnabled(false);

        FirebaseAnalytics.getInstance(this).logEvent("premium_screen_show", null);

        AdsHub.getInstance().getBilling().connect();

        dismissImage.setOnClickListener(view -> onDismissClick(view));
        cancelButton.setOnClickListener(view -> onCancelClick(view));
        buyButton.setOnClickListener(view -> onBuyClick(view));


    }

    @Override
    public void showPriceError(String skuDetails) {
        priceText.setText(skuDetails);
        // The buy button is not touched here, so after an error the screen offers only dismiss,
        // cancel or back.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void handlePurchases(List<String> purchases) {
        for (String purchaseToken : purchases) {
            // Tokens without "premium" in them are skipped. An empty list does nothing.
            if (!purchaseToken.contains("premium"))
                continue;

            // The premium flag is saved before the dialog is shown, so it stays set even if show()
            // throws and the catch below runs.
            PremiumState.setPremium(this, true);
            final ProgressDialog pdL = new ProgressDialog(this);
            pdL.setMessage(getResources().getString(R.string.communicating_server));
            pdL.setCancelable(false);
            try {
                pdL.show();
                Handler handler = new Handler(Looper.getMainLooper());
                // After 3000 ms on the main looper, the toast appears, the dialog closes and the
                // activity finishes. Until then the non-cancelable dialog blocks input.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PremiumFeaturesActivity.this, getString(R.string.premium_activated), Toast.LENGTH_SHORT).show();
                        pdL.dismiss();
                        finish();
                    }
                }, 3000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Only the first matching token is acted on, so a list with several premium tokens
            // still shows a single dialog and posts one finish.
            break;
        }

    }

    @Override
    public void handlePurchase(String purchaseToken) {
        // Handles a single purchase the same way as one matching entry of handlePurchases. A token
        // without "premium" is ignored and the screen stays open.
        if (purchaseToken.contains("premium")) {

            PremiumState.setPremium(this, true);
            final ProgressDialog pdL = new ProgressDialog(this);
            pdL.setMessage(getResources().getString(R.string.communicating_server));
            pdL.setCancelable(false);
            try {
                pdL.show();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PremiumFeaturesActivity.this, getString(R.string.premium_activated), Toast.LENGTH_SHORT).show();
                        pdL.dismiss();
                        finish();
                    }
                }, 3000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
