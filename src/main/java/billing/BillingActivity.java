/*
 * Base of the screens that sell premium. Each instance registers itself with AdsHub's billing
 * object for its whole life and leaves the start of a purchase to makePurchase; subclasses supply
 * the four display and purchase handlers.
 */
package billing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ads.AdsHub;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * A screen that sells premium: billing hands it the product's details and the purchases, and
 * makePurchase starts the purchase of the product.
 */
public abstract class BillingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy, so billing does not call back into a destroyed
        // screen.
        AdsHub.getInstance().getBilling().setListener(this);
    }

    @Override
    protected void onDestroy() {
        AdsHub.getInstance().getBilling().removeListener(this);
        super.onDestroy();
    }

    protected void makePurchase() {
        AdsHub.getInstance().getBilling().purchase(this);
    }

    public abstract void showSkuDetails(SkuDetails skuDetails);

    public abstract void showPriceError(String error);

    /** The purchases that the user already owns, on connect. */
    public abstract void handlePurchases(List<String> purchases);

    /** A purchase just made. */
    public abstract void handlePurchase(String purchaseToken);
}
