/*
 * Holds an advertising ID string in a final field set by the constructor.
 */
package app.ids;

public final class AdIdInfo {

	public final String adId;

	public AdIdInfo(String adId, boolean limitAdTrackingEnabled) {
		this.adId = adId;
	}
}
