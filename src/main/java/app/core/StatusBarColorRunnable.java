/*
 * Applies one colour to the status bar, navigation bar and window background. JsBridge posts it to
 * the UI thread because window calls must run on that thread.
 */
package app.core;

import android.view.Window;

public final class StatusBarColorRunnable implements Runnable {
  public final JsBridge bridge;
  public final int color;

  public StatusBarColorRunnable(JsBridge bridge, int color) {
    this.bridge = bridge;
    this.color = color;
  }

  /**
   * The same colour goes to all three surfaces, so the window background behind transparent areas
   * matches the bars.
   */
  @Override public final void run() {
    Window window = bridge.activity.getWindow();
    window.setStatusBarColor(color);
    window.setNavigationBarColor(color);
    window.getDecorView().setBackgroundColor(color);
  }
}
