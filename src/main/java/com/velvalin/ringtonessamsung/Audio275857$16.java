package com.velvalin.ringtonessamsung;

/**
 * Bound to one AudioItem, so the lookup result goes back with the item it was started for.
 */
final class Audio275857$16 implements RemoteTrackInfoLoader.TrackInfoCallback {
    final Audio275857 outer;
    final AudioItem item;

    Audio275857$16(final Audio275857 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only these error codes keep their message
        switch (code) {
            case -3:
            case -1:
                outer.errorMessage = message;
                break;
            // Other codes, including all non-negative ones, leave the previous errorMessage
            // unchanged.
            default:
                break;
        }
    }
}
