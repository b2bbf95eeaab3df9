package app.notch.rom;

import android.content.Context;

/**
 * The vendors' notches sit inside the status bar, so a notch is as high as the status bar.
 */
public class NotchSizeUtil {

  /** The status bar height in pixels, 0 when the platform does not name one. */
  public static int getNotchHeight(Context context) {
    // Looks up the framework's status_bar_height dimension by name. A missing one gives 0 rather
    // than an exception.
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
  }
}
