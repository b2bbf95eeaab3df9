package app.notch.vendor;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

import app.notch.base.BaseNotch;

/**
 * The platform's display cutout, from API 28: a notch is any cutout, its height the cutout's safe
 * inset at the top.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class PieNotch extends BaseNotch {
  @Override public boolean hasNotch(Window window) {
    DisplayCutout cutout = cutoutOf(window);
    // A cutout with no bounding rects counts as no notch.
    return cutout != null && !cutout.getBoundingRects().isEmpty();
  }

  @Override public int getNotchHeight(Window window) {
    DisplayCutout cutout = cutoutOf(window);
    // With no cutout known yet, the height is 0.
    return cutout == null ? 0 : cutout.getSafeInsetTop();
  }

  private static DisplayCutout cutoutOf(Window window) {
    if (window == null) {
      return null;
    }
    // From API 29 the display knows its cutout before the window is attached.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return window.getWindowManager().getDefaultDisplay().getCutout();
    }
    // Before API 29 the insets exist only once the decor view is attached. An unattached window
    // gives null and reads as no notch.
    WindowInsets insets = window.getDecorView().getRootWindowInsets();
    return insets == null ? null : insets.getDisplayCutout();
  }
}
