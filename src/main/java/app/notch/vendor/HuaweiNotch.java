/*
 * Notch provider that queries the vendor class HwNotchSizeUtil through the window's class loader.
 * Every reflective failure is swallowed, so each query degrades to "no notch" or 0 instead of
 * throwing.
 */
package app.notch.vendor;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.Window;

import java.lang.reflect.Method;

import app.notch.base.BaseNotch;

public class HuaweiNotch extends BaseNotch {
  @RequiresApi(Build.VERSION_CODES.O) @Override
  public int getNotchHeight(Window window) {
    boolean hasNotch = false;
    try {
      ClassLoader cl = window.getContext().getClassLoader();
      Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
      Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
      hasNotch = (boolean) get.invoke(HwNotchSizeUtil);
    } catch (Exception e) {}

    // The size lookup runs only when the device reports a notch, so a notch-free device never
    // calls getNotchSize.
    if (!hasNotch) {
      return 0;
    }

    // Stays {0, 0} if reflection fails, so size[1] is 0 in that case.
    int[] size = { 0, 0 };
    try {
      ClassLoader cl = window.getContext().getClassLoader();
      Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
      Method get = HwNotchSizeUtil.getMethod("getNotchSize");
      size = (int[]) get.invoke(HwNotchSizeUtil);
    } catch (Exception e) {}
    // Returns the second element of the array that getNotchSize returned.
    return size[1];
  }

  @RequiresApi(Build.VERSION_CODES.O) @Override public boolean hasNotch(Window window) {
    boolean hasNotch = false;
    try {
      ClassLoader cl = window.getContext().getClassLoader();
      Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
      Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
      hasNotch = (boolean) get.invoke(HwNotchSizeUtil);
    } catch (Exception e) {
    }
    return hasNotch;
  }
}
