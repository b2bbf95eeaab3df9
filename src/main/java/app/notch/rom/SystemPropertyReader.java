/*
 * Reads Android system properties by reflection on android.os.SystemProperties. The constructor
 * resolves the static get(String) method once into the static getPropertyMethod, and the singleton
 * accessor ensures this happens before use. getProperty then invokes it, never throws, and returns
 * a trimmed string or "".
 */
package app.notch.rom;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemPropertyReader {

  public static SystemPropertyReader instance;

  public static Method getPropertyMethod;

  public SystemPropertyReader(){
    Class<?> cls = null;
    try {
      cls = Class.forName("android.os.SystemProperties");
    } catch (ClassNotFoundException e) {
      Log.e("SystemPropertyReader", e.getMessage());
      try {
        // Retries through the system class loader when Class.forName fails; both failures are only
        // logged.
        cls = ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
      } catch (ClassNotFoundException e2) {
        Log.e("SystemPropertyReader", e2.getMessage());
      }
    }

    Method get = null;
    if (null != cls) {
      try {
        get = cls.getMethod("get", String.class);
      } catch (Exception e) {
        Log.e("SystemPropertyReader", e.getMessage());
      }
    }

    // Stays null when the class or method cannot be found, which getProperty treats as "no value".
    getPropertyMethod = get;
  }

  public static SystemPropertyReader getInstance(){
    if(null == instance){
      synchronized(SystemPropertyReader.class){
        if(null == instance){
          instance = new SystemPropertyReader();
        }
      }
    }
    return instance;
  }

  public final String getProperty(String key) {
    if (key == null) {
      return "";
    }

    String property = "";
    try {
      if (getPropertyMethod != null) {
        // A null receiver is passed because get is invoked as a static method.
        property = (String) getPropertyMethod.invoke(null, new Object[]{key});
      }
    } catch (Exception e) {
      return "";
    }

    // Example: a raw value " 1 " comes back as "1"; a null result becomes "".
    return property == null ? "" : property.trim();
  }
}
