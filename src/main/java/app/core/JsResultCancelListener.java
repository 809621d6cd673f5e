/*
 * Cancel listener for JavaScript dialogs: every mode cancels the result, so closing a dialog with
 * Back or by tapping outside acts like pressing Cancel.
 */
package app.core;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
  public final int mode;
  public final JsResult result;

  public JsResultCancelListener(JsResult result, int mode) {
    this.mode = mode;
    this.result = result;
  }

  @Override public final void onCancel(DialogInterface dlg) {
    switch (mode) {
      case 0:
        result.cancel();
        return;
      default:
        result.cancel();
        return;
    }
  }
}
