/*
 * Builds contact-form widgets in code: plain-text, email and numeric EditText fields that fill the
 * parent's width and wrap their height, an inflated address row showing the given text, and a
 * delayed pop-in for a floating action button. Each builder is static, makes a fresh view from the
 * caller's Context and leaves attaching it to a parent to the caller.
 */
package app.backup2;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ObroVik.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ContactViewFactory {

    /**
     * Gives the same result as createInputField: a TYPE_CLASS_TEXT field with the given hint,
     * MATCH_PARENT wide and WRAP_CONTENT high.
     */
    public static EditText createHintTextField(Context context, String hint) {
        EditText et = new EditText(context);
        et.setHint(hint);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(params);
        return et;
    }

    public static EditText createEmailField(Context context) {
        EditText et = new EditText(context);
        et.setHint(context.getString(R.string.email));
        // Combining the text class with the email-address variation lets the keyboard offer
        // address-friendly keys.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(params);
        return et;
    }

    public static EditText createInputField(Context context, String hint) {
        EditText et = new EditText(context);
        et.setHint(hint);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(params);
        return et;
    }

    public static EditText createOtherField(Context context) {
        EditText et = new EditText(context);
        et.setHint(context.getString(R.string.other));
        // Number class input, so the keyboard offers digits for this field.
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(params);
        return et;
    }

    public static View createAddressView(Context context, String address) {
        // Inflated with a null root, so the view is not attached anywhere and the caller adds it
        // to its own container.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.address_layout, null);
        TextView underlinedTextView = view.findViewById(R.id.underlinedTextView);
        underlinedTextView.setText(address);
        return view;
    }

    public static void animateFabIn(FloatingActionButton fab, int delay) {
        // Starting hidden and at zero scale and alpha means the later show() grows the button from
        // nothing instead of it simply appearing.
        fab.hide();
        fab.setScaleX(0);
        fab.setScaleY(0);
        fab.setAlpha(0f);
        // Reveal the button after the first layout pass, delayed
        fab.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the reveal run once; otherwise every later
                // frame would post another show().
                fab.getViewTreeObserver().removeOnPreDrawListener(this);
                fab.postDelayed(fab::show, delay);
                // Returning true lets the current frame draw normally.
                return true;
            }
        });
        
        
    }
}
