/*
 * Notch provider keyed on the package manager feature "com.oppo.feature.screen.heteromorphism". A
 * null window means no notch, and the height comes from NotchSizeUtil only when the feature is
 * present.
 */
package app.notch.vendor;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.Window;

import app.notch.base.BaseNotch;
import app.notch.rom.NotchSizeUtil;

public class OppoNotch extends BaseNotch{
  @RequiresApi(api = Build.VERSION_CODES.O)
  @Override
  public int getNotchHeight(Window window) {
    // The null check runs first because && short-circuits, so window.getContext() is never reached
    // with a null window.
    final boolean isNotch = null != window
        && window.getContext().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    if (!isNotch) {
      return 0;
    }

    return NotchSizeUtil.getNotchHeight(window.getContext());
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  @Override public boolean hasNotch(Window window) {
    if (null == window) return false;
    return window.getContext().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
  }
}
