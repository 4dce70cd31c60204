/*
 * Builds dialog 2 from the tags that TrackInfo read. The title and path come from the item, the
 * artist, album and comment come from the tags, and the notes stay blank.
 */
package com.ralronia.alkahff21;

/**
 * Fills the activity's info fields from the track's metadata, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1607618007_a42b02315e_TrackInfoLoadCallback implements TrackInfoCallback {
  final Audioplayer_1607618007_a42b02315e activity;
  final AudioItem item;

  Audioplayer_1607618007_a42b02315e_TrackInfoLoadCallback(Audioplayer_1607618007_a42b02315e activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
    this.activity.removeDialog(3);
    this.activity.disableTrackInfoBoxFlag();
    this.activity.infoTitle = this.item.title;
    // A null trackInfo means the file has no ID3v1 tag. The three tag fields are then blanked, so
    // a previous track's tags do not show.
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoComment = trackInfo.comment;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
    } 
    this.activity.infoNotes = "";
    this.activity.infoPath = this.item.path;
    // Every field is set before applyTrackInfo reads them.
    this.activity.applyTrackInfo();
    this.activity.trackInfoShown = true;
    this.activity.scrollDownTrackInfo();
    this.activity.showDialog(2);
  }
}
