/*
 * Click handler for a dialog's negative button: it dismisses the dialog first, then calls the
 * callback's onNegative if a callback was supplied. Any Exception thrown by either step is handed
 * to ErrorReporter rather than escaping the click.
 */
package app.dialog;

import android.app.Dialog;
import android.view.View;

import app.log.ErrorReporter;

public final class NegativeClickListener implements View.OnClickListener {

  public final Dialog dialog;
  public final DialogCallback callback;

  public NegativeClickListener(Dialog dialog, DialogCallback callback) {
    this.dialog = dialog;
    this.callback = callback;
  }

  @Override public void onClick(View view) {
    try {
      dialog.dismiss();
      if (null != callback) {
        callback.onNegative();
      }
    } catch (Exception e) {
      ErrorReporter.logException(e, ErrorReporter.newMessage("Handle common log negative clicked error "));
    }
  }
}
