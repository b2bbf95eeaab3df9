/*
 * Carries one permission request: onCreate asks for the permissions in its intent, and the answer
 * is split into granted and denied, handed to the static listener and followed by finish.
 */
package app.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.core.event.DialogEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent activity that asks for runtime permissions on behalf of MonetizeUtils.requestPermissions
 * and tells its listener the answer.
 */
public class PermissionActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "evsanor_monetize_permissions";
    public static volatile DialogEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        // Taken and cleared before the call, so it hears this answer once, and a request made from
        // its callback keeps its own new listener.
        DialogEventListener current = listener;
        listener = null;
        if (current != null) {
            // With no results at all, denied stays empty and onPermissionsGranted gets an empty
            // list.
            if (denied.isEmpty()) {
                current.onPermissionsGranted(granted);
            } else {
                current.onPermissionsResult(denied, granted);
            }
        }
        finish();
    }
}
