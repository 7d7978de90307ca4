/* Stand-in for the Supersonic mediation SDK placement store (not available here). There is no server to send placement
 * settings, so a rewarded video placement is made on first request: its reward is named after the placement and is worth 1. */
package com.supersonic.mediationsdk.model;

import java.util.HashMap;
import java.util.Map;

public class PlacementHolder {
    private final Map<String, Placement> mRewardedVideoPlacements = new HashMap<>();

    public synchronized Placement getRewardedVideoPlacement(String placementName) {
        Placement placement = mRewardedVideoPlacements.get(placementName);
        if (placement == null) {
            placement = new Placement(placementName, placementName, 1);
            mRewardedVideoPlacements.put(placementName, placement);
        }
        return placement;
    }
}
