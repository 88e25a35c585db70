/*
 * Adapts the error callback to a NotificationHelper: plain errors go with the held helper to
 * NotificationHelper.report, and errors with a message go to the shared ErrorCallbackDefaults
 * handling.
 */
package app.error;

import app.callback.ErrorCallback;
import app.callback.ErrorCallbackDefaults;

public final class ErrorReporter implements ErrorCallback {
  public final NotificationHelper notificationHelper;

  public ErrorReporter(NotificationHelper notificationHelper) {
    this.notificationHelper = notificationHelper;
  }

  @Override
  public final void onError(Exception exception) {
    NotificationHelper.report(notificationHelper, exception);
  }

  @Override
  public void onErrorWithMessage(Exception exception, String message) {
    ErrorCallbackDefaults.onErrorWithMessage(this, exception, message);
  }
}
