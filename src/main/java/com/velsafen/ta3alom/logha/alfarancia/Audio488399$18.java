/*
 * Shows track info for an audio item without metadata: it closes dialog 3, stops blinking, fills
 * only title and description from the item, blanks the rest and opens dialog 2.
 */
package com.velsafen.ta3alom.logha.alfarancia;

final class Audio488399$18 implements Runnable {
    Audio488399$18(final Audio488399 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    final Audio488399                                   outer;

    final AudioItem                                     item;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
        this.outer.refreshList();
        // Unlike the metadata callback, the list is refreshed here before the fields and
        // showingTrackInfo are set.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
