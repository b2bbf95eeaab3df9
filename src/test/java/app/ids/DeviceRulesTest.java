/*
 * Checks rules that read the device under Robolectric. AdIdResolver picks an ad id and then keeps
 * it. The notch helper turns a display cutout into top padding of the rewarded-video dialog in
 * portrait only. SystemPropertyReader answers with empty strings rather than null. resolveAfresh
 * clears the default shared preferences before resolving, so an id stored by an earlier call
 * cannot win.
 */
package app.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.DisplayCutout;

import app.notch.NotchHelper;
import app.notch.rom.SystemPropertyReader;
import app.notch.vendor.PieNotch;
import app.rewarded.RewardedVideoDialog;

import com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/** The rules that read the device: its ad id, its notch, its system properties. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private static final String UUID = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";

    /**
     * Clearing first matters because resolve keeps its first answer; the plain resolve calls in
     * the test below rely on that stored value.
     */
    private String resolveAfresh(String advertisingId, String androidId) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        return AdIdResolver.resolve(context, advertisingId, androidId);
    }

    @Test
    public void adIdPrefersTheAdvertisingIdThenThePaddedAndroidIdAndKeepsIt() {
        assertEquals(UUID, resolveAfresh(UUID, "abc12345"));
        // Without clearing, a null advertising id still yields the UUID stored by the previous
        // call.
        assertEquals(UUID, AdIdResolver.resolve(RuntimeEnvironment.getApplication(), null, "abc12345"));
        // A value that is not a UUID is rejected, and the android id "abc12345" is left-padded
        // with zeros to 16 characters: 8 zeros plus its 8 characters.
        assertEquals("00000000abc12345", resolveAfresh("not-a-uuid", "abc12345"));
        // When neither input is accepted, a fresh UUID-shaped id is generated. The next call
        // returns that stored id even though it is given a valid advertising id.
        String fresh = resolveAfresh("00000000-0000-0000-0000-000000000000", "00000000");
        assertTrue(fresh.matches("^[0-9a-f-]{36}$"));
        assertNotEquals("00000000-0000-0000-0000-000000000000", fresh);
        assertEquals(fresh, AdIdResolver.resolve(RuntimeEnvironment.getApplication(), UUID, null));
    }

    @Test
    public void advertisingIdFallsBackWhereTheServiceIsAbsent() {
        // No advertising service is present in the test environment, yet an id still comes back
        // and is saved under "tapadid".
        String adId = app.core.MonetizeUtils.getAdvertisingId(RuntimeEnvironment.getApplication()).adId;
        assertEquals(adId, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("tapadid", null));
    }

    @Test
    public void notchHeightPadsThePortraitDialogFromTheDisplayCutout() throws Exception {
        // Resetting the singleton makes selectImpl choose again for this test's SDK level, where
        // the chosen implementation reads the DisplayCutout.
        NotchHelper.instance = null;
        NotchHelper.getInstance().selectImpl();
        assertTrue(NotchHelper.getInstance().impl instanceof PieNotch);
        assertEquals(0, showDialog().rootLayout.getPaddingTop());

        // A cutout with a 90-pixel top inset becomes 90 pixels of top padding in portrait; after
        // switching to landscape the padding is back to 0.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 90, 0, 0), null, new Rect(400, 0, 680, 90), null, null));
        assertEquals(90, showDialog().rootLayout.getPaddingTop());
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(0, showDialog().rootLayout.getPaddingTop());
    }

    private RewardedVideoDialog showDialog() throws Exception {
        // Each call starts a fresh harness, loads and shows an ad, and stops the harness in
        // finally, so the returned dialog outlives its harness.
        TestSupport t = TestSupport.start();
        try {
            t.load();
            return t.show();
        } finally {
            t.stop();
        }
    }

    @Test
    public void systemPropertyIsNeverNull() {
        SystemPropertyReader reader = SystemPropertyReader.getInstance();
        // Both a null key and an unknown key give "", while a real key returns its value from the
        // emulated build.
        assertEquals("", reader.getProperty(null));
        assertEquals("", reader.getProperty("ro.no.such.property"));
        assertEquals("35", reader.getProperty("ro.build.version.sdk"));
    }
}
