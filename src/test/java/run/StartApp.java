/*
 * Runs the app's start-up under Robolectric and prints what appears, without checking anything.
 * One contact is added to ContactsProviderStandIn, WelcomeActivity is built, and the activity it
 * starts is used to build MainActivity. The output is the title, the tab labels, the visible texts
 * of the current tab's fragment and the labels of five buttons. It can fail only by an exception,
 * for example a NullPointerException when WelcomeActivity starts no activity.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ObroVik.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ObroVik.activities.MainActivity;
import app.ObroVik.activities.WelcomeActivity;
import app.ObroVik.adapters.PagerAdapter;
import standin.ContactsProviderStandIn;

/**
 * Starts the app under Robolectric as the launcher does (README: the start command) and prints
 * what MainActivity shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        ContactsProviderStandIn.addContact("Ada Lovelace",
                "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lovelace;Ada;;;\r\nFN:Ada Lovelace\r\nTEL:+441234\r\nEND:VCARD\r\n", true);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // null if WelcomeActivity started nothing, in which case the next line throws.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        System.out.println("WelcomeActivity started " + next.getComponent().getShortClassName()
                + (welcome.isFinishing() ? " and finished" : ""));

        // Built from the started Intent, so MainActivity receives the same extras the launch
        // passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling lets the pager attach its fragments before their views are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + main.getTitle());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        ViewPager pager = main.findViewById(R.id.pager);
        System.out.println("-- shown tab (" + tabs.getTabAt(pager.getCurrentItem()).getText() + "):");
        // getItem gives the fragment behind the shown page; its getView is null if that view has
        // not been created yet.
        print(((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView(), "  ");
        System.out.println("-- buttons:");
        // Each id must name a TextView or a subclass such as Button, otherwise the cast throws.
        for (int id : new int[]{R.id.backup_now, R.id.vcf_editor, R.id.settings, R.id.more_apps, R.id.premium}) {
            System.out.println("  [" + ((TextView) main.findViewById(id)).getText() + "]");
        }
    }

    /**
     * Walks the view tree depth first and prints every non-empty TextView at the same indent, so
     * the output is flat. A view that is not VISIBLE stops the walk for its whole subtree; for
     * example, a GONE layout hides its children even if they are VISIBLE themselves.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
