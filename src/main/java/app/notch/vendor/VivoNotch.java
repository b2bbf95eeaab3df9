/*
 * Notch provider that reflectively calls FtFeature.isFeatureSupport with a fixed flag via the
 * window's class loader. Both methods store the loaded class and method in the instance fields on
 * each call. Any reflection failure or a null window is treated as no notch, and the height comes
 * from NotchSizeUtil only when the flag is supported.
 */
package app.notch.vendor;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.Window;

import java.lang.reflect.Method;

import app.notch.base.BaseNotch;
import app.notch.rom.NotchSizeUtil;

public class VivoNotch extends BaseNotch{
  /**
   * Overwritten by every hasNotch or getNotchHeight call rather than being reused.
   */
  public Class featureClass;
  public Method featureMethod;

  @RequiresApi(api = Build.VERSION_CODES.O)
  @Override
  public int getNotchHeight(Window window) {
    boolean hasNotch = false;
    ClassLoader classLoader = null;
    // With a null window the lookup is skipped, hasNotch stays false, and the method returns 0
    // before window is dereferenced again.
    if (window != null) {
      classLoader = window.getContext().getClassLoader();
      try {
        featureClass = classLoader.loadClass("android.util.FtFeature");
        featureMethod = featureClass.getMethod("isFeatureSupport", int.class);
        hasNotch = (Boolean) featureMethod.invoke(featureClass, 0x00000020);
      } catch (Exception e) {
      }
    }

    if (!hasNotch) {
      return 0;
    }

    return NotchSizeUtil.getNotchHeight(window.getContext());
  }

  @RequiresApi(api = Build.VERSION_CODES.O) @Override
  public boolean hasNotch(Window window) {
    if (null == window) return false;
    final ClassLoader classLoader = window.getContext().getClassLoader();
    try {
      featureClass = classLoader.loadClass("android.util.FtFeature");
      featureMethod = featureClass.getMethod("isFeatureSupport", int.class);
      // The first argument is ignored by reflection when the target is static; an Exception during
      // unboxing or the call falls through to false.
      return (Boolean) featureMethod.invoke(featureClass, 0x00000020);
    } catch (Exception e) {
      return false;
    }
  }
}
