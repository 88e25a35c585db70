/*
 * Holds a single int view id, set once in a static initializer.
 */
package app.ids;

public final class ResIds {
     public static final int pickerViewId;

     static {
          pickerViewId = 2131362838;
     }
}
