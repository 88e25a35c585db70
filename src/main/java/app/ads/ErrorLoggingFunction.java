/*
 * Stateless singleton function that casts its input to Exception, passes it to ld0.e and returns
 * null; a non-Exception input throws ClassCastException.
 */
package app.ads;

import com.google.android.gms.internal.ads.g13;
import com.google.android.gms.internal.ads.ld0;

import java.util.List;

/** Error logging function. */
public final class ErrorLoggingFunction implements g13 {
  public static final ErrorLoggingFunction INSTANCE = new ErrorLoggingFunction();

  private ErrorLoggingFunction() {}

  @Override
  public Object apply(Object input) {
    Exception e = (Exception) input;
    List list = AdConstants.DEFAULT_LIST;
    ld0.e("", e);
    return null;
  }
}
