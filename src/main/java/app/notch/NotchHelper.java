/*
 * Lazily picks one NotchProvider for the device and forwards notch queries to it through a
 * process-wide singleton. selectImpl runs on first use and keeps the choice in impl. Below Android
 * O it picks a provider with no notch, and from P onward it picks PieNotch. In between it tests
 * vendor markers in order, and the first match wins. hasNotch caches its answer in hasNotchCache,
 * which is guarded by notchChecked.
 */
package app.notch;

import app.notch.base.NotchProvider;
import app.notch.rom.RomDetector;
import app.notch.rom.SystemPropertyReader;
import app.notch.vendor.DefaultNotch;
import app.notch.vendor.HuaweiNotch;
import app.notch.vendor.MiuiNotch;
import app.notch.vendor.OppoNotch;
import app.notch.vendor.PieNotch;
import app.notch.vendor.VivoNotch;

import android.os.Build;
import android.text.TextUtils;
import android.view.Window;

public class NotchHelper implements NotchProvider {

  public static NotchHelper instance;
  public static final int sdkInt = Build.VERSION.SDK_INT;
  public NotchProvider impl = null;

  public boolean notchChecked;
  public boolean hasNotchCache;

  /**
   * Double-checked creation: the unsynchronized test skips the lock after the instance exists, and
   * the second test stops two racing threads from both constructing it.
   */
  public static NotchHelper getInstance() {
    if (null == instance) {
      synchronized (NotchHelper.class) {
        if (null == instance) {
          instance = new NotchHelper();
        }
      }
    }
    return instance;
  }

  @Override public boolean hasNotch(Window window) {
    if (!notchChecked) {
      selectImpl();

      if (null == impl) {
        notchChecked = true;
        hasNotchCache = false;
      } else {
        hasNotchCache = impl.hasNotch(window);
      }
    }

    return hasNotchCache;
  }

  @Override public int getNotchHeight(Window window) {
    // After the first call, selectImpl returns at once because impl is already set.
    selectImpl();

    return null == impl ? 0 : impl.getNotchHeight(window);
  }

  public final void selectImpl() {
    if (null != impl) {
      return;
    }

    // Order matters. The Huawei manufacturer check runs before the system-property checks. The
    // brand test accepts any non-empty ro.product.brand, so it must stay last before the default.
    if (sdkInt < Build.VERSION_CODES.O) {
      impl = new DefaultNotch();
    } else if (sdkInt < Build.VERSION_CODES.P) {
      if (RomDetector.getInstance().isHuawei()) {
        impl = new HuaweiNotch();
      } else if (!TextUtils.isEmpty(SystemPropertyReader.getInstance().getProperty("ro.miui.ui.version.name"))) {
        impl = new MiuiNotch();
      } else if (!TextUtils.isEmpty(SystemPropertyReader.getInstance().getProperty("ro.vivo.os.name"))) {
        impl = new VivoNotch();
      } else if (!TextUtils.isEmpty(SystemPropertyReader.getInstance().getProperty("ro.product.brand"))) {
        impl = new OppoNotch();
      } else {
        impl = new DefaultNotch();
      }
    } else {
      impl = new PieNotch();
    }
  }
}
