/*
 * Singleton that reports whether Build.MANUFACTURER contains "HUAWEI"; NotchHelper uses it to
 * select the Huawei provider.
 */
package app.notch.rom;

import android.os.Build;
import android.text.TextUtils;

public class RomDetector {

  public static RomDetector instance;

  public static RomDetector getInstance() {
    if (null == instance) {
      synchronized (RomDetector.class) {
        if (null == instance) {
          instance = new RomDetector();
        }
      }
    }
    return instance;
  }

  public final boolean isHuawei(){
    String manufacturer = Build.MANUFACTURER;
    // The match is case-sensitive and a substring match, so a null or empty manufacturer yields
    // false.
    return !TextUtils.isEmpty(manufacturer) && manufacturer.contains("HUAWEI");
  }

}
