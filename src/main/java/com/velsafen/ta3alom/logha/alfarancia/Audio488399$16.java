/*
 * Carries one audio item's metadata download results back to the activity: parsed track info goes
 * to showTrackInfo together with the captured item.
 */
package com.velsafen.ta3alom.logha.alfarancia;

final class Audio488399$16
        implements MetadataFetchTask.DownloadListener {
    Audio488399$16(final Audio488399 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    final Audio488399                                   outer;

    final AudioItem                                     item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onResponse(String rawResponse, int status) {
        // Only statuses -1 and -3 store the raw response in lastFetchedHtml, both in the same way;
        // any other status leaves it unchanged.
        if (status != -3) {
            if (status != -1) {
                return;
            } else {
                this.outer.lastFetchedHtml = rawResponse;
            }
        } else {
            this.outer.lastFetchedHtml = rawResponse;
        }
    }
}
