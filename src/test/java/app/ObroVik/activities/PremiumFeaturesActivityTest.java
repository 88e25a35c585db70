/*
 * Exercises PremiumFeaturesActivity against the billing object held by AdsHub, which before each
 * test offers a "premium" product priced $4.99 and has no purchase. Tests change the purchase
 * token between clicks on the buy button and idle the main looper after each step so the screen's
 * reactions have run. The After method resets billing because the same object outlives each test.
 * Coverage spans the entry from settings, which purchases turn premium on, and the screen when no
 * product can be priced.
 */
package app.ObroVik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.ObroVik.R;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ads.AdsHub;
import app.ObroVik.fragments.PreferencesFragment;
import premium.PremiumState;
import standin.BillingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesActivityTest {

    /**
     * Taken from the AdsHub singleton so the screen and the test work on the same billing object.
     */
    private final BillingServiceStandIn billing = AdsHub.getInstance().getBilling();

    @Before
    public void offerPremium() throws Exception {
        // With no purchase set, a buy click does not grant premium.
        billing.setPurchase(null);
        // The price from this JSON is shown by the screen with "/year" added, as the first test
        // checks.
        billing.setProduct(new SkuDetails("{\"productId\":\"premium\",\"type\":\"inapp\",\"price\":\"$4.99\"}"));
    }

    /** Billing lives on in the process: later tests find it unpaid again. */
    @After
    public void unpaidAgain() {
        billing.setPurchase(null);
        billing.setProduct(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * intent may be null, which builds the screen as if it were started without extras.
     */
    private static PremiumFeaturesActivity open(Intent intent) {
        PremiumFeaturesActivity screen = Robolectric.buildActivity(PremiumFeaturesActivity.class, intent).setup().get();
        // Idling runs posted work so the price text and the buy button state are settled before
        // the test looks at them.
        idle();
        return screen;
    }

    private static String price(Activity screen) {
        return ((TextView) screen.findViewById(R.id.textView5)).getText().toString();
    }

    @Test
    public void settingsPremiumEntryOpensTheScreenWithBillingsPrice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        idle();
        PreferencesFragment settings = (PreferencesFragment) main.getFragmentManager().findFragmentById(R.id.settings_container);
        Preference premium = settings.findPreference("premium");
        // Calls the preference's click listener directly instead of clicking a preference row in
        // the list.
        premium.getOnPreferenceClickListener().onPreferenceClick(premium);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumFeaturesActivity.class.getName(), intent.getComponent().getClassName());

        PremiumFeaturesActivity screen = open(intent);
        assertEquals("$4.99/year", price(screen));
        assertTrue(screen.findViewById(R.id.buy_btn).isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void onlyAPremiumPurchaseActivatesPremium() {
        PremiumFeaturesActivity screen = open(null);
        View buy = screen.findViewById(R.id.buy_btn);
        // The first click happens with no purchase, so premium stays off and the screen stays
        // open.
        buy.performClick();
        idle();
        assertFalse(PremiumState.isPremium(screen));
        assertFalse(screen.isFinishing());

        // A token for another product must not count, so premium stays off.
        billing.setPurchase("token-coins");
        buy.performClick();
        idle();
        assertFalse(PremiumState.isPremium(screen));

        // Of the tokens tried, only this one turns premium on.
        billing.setPurchase("token-premium-1");
        buy.performClick();
        idle();
        assertTrue(PremiumState.isPremium(screen));
        // The toast and the finish come after a delay, so the looper is advanced by 3 seconds
        // before either is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Premium activated", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void priceErrorKeepsBuyOffAndDismissOrCancelFinishCanceled() {
        // With no product, the price text shows the billing error and the buy button stays
        // disabled.
        billing.setProduct(null);
        // Each button gets a fresh screen, and each must finish with RESULT_CANCELED.
        for (int id : new int[]{R.id.dismiss, R.id.cancel_button}) {
            PremiumFeaturesActivity screen = open(null);
            assertEquals("Billing service unavailable", price(screen));
            assertFalse(screen.findViewById(R.id.buy_btn).isEnabled());
            screen.findViewById(id).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
        }
    }
}
