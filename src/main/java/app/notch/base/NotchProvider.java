/*
 * Contract for reporting whether a window's screen has a notch and its height.
 */
package app.notch.base;

import android.view.Window;

public interface NotchProvider {
    boolean hasNotch(Window window);
    int getNotchHeight(Window window);
}
