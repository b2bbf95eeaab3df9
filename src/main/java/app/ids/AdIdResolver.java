/*
 * Picks a device advertising ID and persists it in the default shared preferences under "tapadid".
 * A previously stored value of an accepted shape is returned first. Otherwise a valid UUID wins
 * over a valid Android ID, which wins over a new random UUID, and the choice is written back.
 */
package app.ids;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.UUID;

public class AdIdResolver {

	public static String xifaUuidInvalid[] = {
			"00000000-0000-0000-0000-000000000000",
			"ffffffff-ffff-ffff-ffff-ffffffffffff"
	};

	public static String androidIdInvalid[] = {
			"0000000000000000",
			"ffffffffffffffff"
	};

	public static String resolve(Context context, String xifaUUID, String androidId) {
		/* read AD ID set in Preference */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String adId = prefs == null ? null : prefs.getString("tapadid", null);
		// These two shapes also cover every value this method stores, so a later call returns the
		// saved ID unchanged.
		if (adId != null && (adId.matches("^[0-9a-fA-F-]{36}$")
				|| adId.matches("^[0-9a-zA-Z]{8,16}$"))) {
			return adId;
		}

		/* validate and left-pad the Android ID to 16 characters */
		if (androidId != null) {
			if (androidId.matches("^[0-9a-zA-Z]{8,16}$")) {
				int length = androidId.length();
				// Example: "1a2b3c4d5e" (10 characters) gets six zeros prepended and becomes
				// "0000001a2b3c4d5e". Padding runs before the blocklist check, so short IDs are
				// compared at full length.
				if (length < 16) {
					for (int i = 0; i < 16 - length; i++) {
						androidId = "0" + androidId;
					}
				}
				if (Arrays.asList(androidIdInvalid).contains(androidId)) {
					androidId = null;
				}
			} else {
				androidId = null;
			}
		}

		if (xifaUUID != null) {
			/* drop a malformed or placeholder UUID */
			if (!xifaUUID.matches("^[0-9a-fA-F-]{36}$")
					|| Arrays.asList(xifaUuidInvalid).contains(xifaUUID)) {
				xifaUUID = null;
			}
		}

		if (xifaUUID != null) {
			adId = xifaUUID;
		} else if (androidId != null) {
			adId = androidId;
		} else {
			adId = UUID.randomUUID().toString();
		}

		if (prefs != null) {
			// commit() writes synchronously, so the value is saved before it is returned.
			prefs.edit().putString("tapadid", adId).commit();
		}

		return adId;
	}
}
