/*
 * Pads the view it is attached to by the window insets, so its content stays clear of the system
 * bars, any display cutout and, from API 30, the on-screen keyboard.
 */
package app.core;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
  @Override public final WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
    Intrinsics.checkNotNullParameter(v, "v");
    Intrinsics.checkNotNullParameter(ins, "ins");
    // From API 30 the three inset types are merged into one Insets value. Earlier releases only
    // offer the combined system-window insets.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets b = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(b.left, b.top, b.right, b.bottom);
    } else {
        v.setPadding(ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(), ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom());
    }
    // The insets are returned unconsumed, so child views still receive them.
    return ins;
  }
}
