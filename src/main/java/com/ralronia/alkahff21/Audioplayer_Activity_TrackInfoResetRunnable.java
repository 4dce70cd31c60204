/*
 * Shows dialog 2 for an item without tags: the title and path come from the item, and the artist,
 * album, year and comment are blank, so nothing from the previous track stays. It takes the same
 * steps as the load callback given null info.
 */
package com.ralronia.alkahff21;

final class Audioplayer_Activity_TrackInfoResetRunnable implements Runnable {
    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_Activity_TrackInfoResetRunnable(Audioplayer_Activity activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.disableTrackInfoBoxFlag();
        this.outer.scrollDownTrackInfo();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        this.outer.applyTrackInfo();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
