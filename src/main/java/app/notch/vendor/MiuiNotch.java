/*
 * Notch provider that reads the system property ro.miui.notch; only the exact value "1" counts as
 * a notch. getNotchHeight then applies two sources in order: when the global setting "force_black"
 * equals 1 it defers to NotchSizeUtil, otherwise it reads the platform dimension "notch_height".
 */
package app.notch.vendor;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.Window;

import app.notch.base.BaseNotch;
import app.notch.rom.NotchSizeUtil;
import app.notch.rom.SystemPropertyReader;

public class MiuiNotch extends BaseNotch{
  @RequiresApi(api = Build.VERSION_CODES.O)
  @Override
  public int getNotchHeight(Window window) {
    int result = 0;
    boolean isNotch = "1".equals(SystemPropertyReader.getInstance().getProperty("ro.miui.notch"));
    if (!isNotch) {
      return 0;
    }

    if (window == null) {
      return 0;
    }

    Context context = window.getContext();
    boolean isForceBlackScreen =
        Settings.Global.getInt(window.getContext().getContentResolver(), "force_black", 0) == 1;
    if (isForceBlackScreen) {
      return NotchSizeUtil.getNotchHeight(context);
    }

    int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
    // getIdentifier returns 0 when no such resource exists, leaving result at 0.
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  @Override public boolean hasNotch(Window window) {
    return "1".equals(SystemPropertyReader.getInstance().getProperty("ro.miui.notch"));
  }
}
