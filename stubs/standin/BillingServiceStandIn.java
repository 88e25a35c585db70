// Stand-in for Google Play's billing service (a billing client connected to Play). Plain: it
// answers unpaid. Only a test's own call gives it a product (setProduct) or a purchase (setPurchase).
package standin;

import android.os.Handler;
import android.os.Looper;

import billing.BillingActivity;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceStandIn {

    private final Handler main = new Handler(Looper.getMainLooper());
    private BillingActivity listener;
    private SkuDetails product;
    private String purchaseToken;

    public void setListener(BillingActivity listener) {
        this.listener = listener;
    }

    public void removeListener(BillingActivity listener) {
        if (this.listener == listener)
            this.listener = null;
    }

    public void setProduct(SkuDetails product) {
        this.product = product;
    }

    public void setPurchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** Hands the listener the product's details (or an error) and the owned purchases. */
    public void connect() {
        BillingActivity to = listener;
        SkuDetails details = product;
        List<String> owned = new ArrayList<>();
        if (purchaseToken != null)
            owned.add(purchaseToken);
        main.post(() -> {
            if (details != null)
                to.showSkuDetails(details);
            else
                to.showPriceError("Billing service unavailable");
            to.handlePurchases(owned);
        });
    }

    /** Unpaid: nothing is bought, unless a test set a purchase. */
    public void purchase(BillingActivity activity) {
        // With no token set no callback follows, whereas a real purchase flow always reports a
        // result.
        String token = purchaseToken;
        if (token != null)
            main.post(() -> activity.handlePurchase(token));
    }
}
