/*
 * Fills the activity's track-info fields for one audio item once the metadata call returns, then
 * closes dialog 3, updates the track views and list, and opens dialog 2.
 */
package com.velsafen.ta3alom.logha.alfarancia;

final class Audio488399$17
    implements MetadataCallback {

    final Audio488399         outer;
    final AudioItem                           item;

    Audio488399$17(final Audio488399 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
        this.outer.trackInfoTitle = this.item.title;
        // With no metadata, artist, album and year are blanked so values from an earlier track do
        // not linger.
        if (null != trackMetadata) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and title and description always come from the
        // item, never from the metadata.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackViews();
        this.outer.showingTrackInfo = true;
        this.outer.refreshList();
        this.outer.showDialog(2);
    }
}
