/*
 * Wraps one MainActivity reference that cannot be reassigned after construction.
 */
package app.core;

import com.ixlera.pasajero.nativo.MainActivity;

public final class ActivityHolder {
  public final MainActivity activity;
  public ActivityHolder(MainActivity activity) { this.activity = activity; }
}
