/*
 * Applies one colour to the status bar, navigation bar and window background. JsBridge posts it to
 * the UI thread because window calls must run on that thread.
 */
package app.core;

import android.view.Window;

import com.ixlera.pasajero.nativo.MainActivity;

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
    JsBridge jsBridge = bridge;
    MainActivity mainActivity = jsBridge.activity;
    Window window = mainActivity.getWindow();
    int i = color;
    window.setStatusBarColor(i);
    MainActivity mainActivity2 = jsBridge.activity;
    mainActivity2.getWindow().setNavigationBarColor(i);
    MainActivity mainActivity3 = jsBridge.activity;
    mainActivity3.getWindow().getDecorView().setBackgroundColor(i);
  }
}
