/* Stand-in for the Supersonic mediation SDK rewarded video bookkeeping (not available here): counts the videos shown in
 * this session against the limit; a video is available only when one is loaded and the limit is not reached. Setters
 * answer whether availability changed. */
package com.supersonic.mediationsdk.model;

public class RewardedVideoHelper {
    private int mMaxVideos = Integer.MAX_VALUE;
    private int mCurrentVideo = 0;
    private boolean mVideoLoaded = false;
    private String mPlacementName = null;

    /** Starts a new session: nothing shown, nothing loaded, no limit. */
    public synchronized void reset() {
        mMaxVideos = Integer.MAX_VALUE;
        mCurrentVideo = 0;
        mVideoLoaded = false;
        mPlacementName = null;
    }

    public synchronized void setMaxVideo(int maxVideos) {
        mMaxVideos = maxVideos;
    }

    public synchronized boolean canShowVideoInCurrentSession() {
        return mCurrentVideo < mMaxVideos;
    }

    public synchronized boolean isVideoAvailable() {
        return mVideoLoaded && canShowVideoInCurrentSession();
    }

    /** Records a loaded (true) or used/failed (false) video; answers whether availability changed. */
    public synchronized boolean setVideoAvailability(boolean loaded) {
        boolean before = isVideoAvailable();
        mVideoLoaded = loaded;
        return before != isVideoAvailable();
    }

    /** Counts one shown video; answers whether reaching the limit changed availability. */
    public synchronized boolean increaseCurrentVideo() {
        boolean before = isVideoAvailable();
        mCurrentVideo++;
        return before != isVideoAvailable();
    }

    public synchronized String getPlacementName() {
        return mPlacementName;
    }

    public synchronized void setPlacementName(String placementName) {
        mPlacementName = placementName;
    }
}
