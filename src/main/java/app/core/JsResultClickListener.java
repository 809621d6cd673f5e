/*
 * Dialog button listener that settles a JavaScript dialog result: mode 1 cancels it, and mode 0
 * and every other mode confirm it.
 */
package app.core;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final JsResult result;

  public JsResultClickListener(JsResult result, int mode) {
    this.mode = mode;
    this.result = result;
  }

  /**
   * A JsResult should be settled exactly once. Otherwise the page's alert or confirm call never
   * returns.
   */
  @Override public final void onClick(DialogInterface dialogInterface, int i) {
    switch (mode) {
      case 0:
        result.confirm();
        return;
      case 1:
        result.cancel();
        return;
      default:
        result.confirm();
        return;
    }
  }
}
