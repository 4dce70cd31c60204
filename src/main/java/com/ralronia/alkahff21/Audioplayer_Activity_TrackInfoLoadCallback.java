/*
 * Fills the track fields from the tags TrackInfo read and shows them in dialog 2. The title and
 * path come from the item, and the artist, album and year come from the tags. Dialog 3 is closed
 * first so it is not left up behind dialog 2.
 */
package com.ralronia.alkahff21;

final class Audioplayer_Activity_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_Activity_TrackInfoLoadCallback(Audioplayer_Activity activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.disableTrackInfoBoxFlag();
        // The title comes from the item and not from the tags, so it is set whether or not a tag
        // was found.
        this.outer.trackTitle = this.item.title;
        // Without info, artist, album and year become empty strings rather than null. This keeps
        // earlier values from showing.
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        // The comment is always cleared; TrackInfo supplies no value for it here.
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        this.outer.applyTrackInfo();
        // Fields are filled and applied before the ready flag is set and the dialog is prepared
        // and shown.
        this.outer.trackInfoReady = true;
        this.outer.scrollDownTrackInfo();
        this.outer.showDialog(2);
    }
}
