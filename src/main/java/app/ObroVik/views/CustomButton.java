/*
 * An AppCompatButton usable from layout XML; it has only the inflation constructor, so it cannot
 * be made with new CustomButton(context).
 */
package app.ObroVik.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The action button of the backup tabs (log in), a plain themed button.
 */
public class CustomButton extends AppCompatButton {
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
