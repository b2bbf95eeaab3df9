package app.core.event;

import java.util.List;

/** Hears the answer to a permission request. */
public interface DialogEventListener {
    /** Every permission asked for was granted. */
    void onPermissionsGranted(List<String> granted);

    /** At least one permission was denied. */
    void onPermissionsResult(List<String> denied, List<String> granted);
}
