// Stand-in for the GameWorks core SDK, the host that loads this plug-in and cannot be had here.
package com.brineria.gameworks_adsdk.gwadsdkcore;

/** The host's event-tracking listener; the plug-in calls none of its members. */
public interface IGameworksAdEventTrackListener {
}
