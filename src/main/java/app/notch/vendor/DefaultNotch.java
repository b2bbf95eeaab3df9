/*
 * Fallback provider reporting no notch and zero height.
 */
package app.notch.vendor;

import android.view.Window;

import app.notch.base.BaseNotch;

public class DefaultNotch extends BaseNotch {
  @Override public boolean hasNotch(Window window) {
    return false;
  }

  @Override public int getNotchHeight(Window window) {
    return 0;
  }
}
