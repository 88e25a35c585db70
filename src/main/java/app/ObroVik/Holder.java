package app.ObroVik;

import android.view.View;
import android.widget.ImageButton;

import com.ObroVik.R;

/**
 * 
 *	@category holder for the image button of a list item
 */
public class Holder {

	ImageButton imageButton;
	
//	constructor
	public Holder( View v ){
		// This assumes the view with id img is an ImageButton. Any other type throws
		// ClassCastException, and null is stored if no such view exists.
		imageButton = v.findViewById(R.id.img);

	}
}
