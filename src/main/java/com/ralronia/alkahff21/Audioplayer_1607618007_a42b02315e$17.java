package com.ralronia.alkahff21;

/**
 * Fills the activity's info fields from the track's metadata, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1607618007_a42b02315e$17 implements TrackInfoCallback {
  final Audioplayer_1607618007_a42b02315e activity;
  final AudioItem item;

  Audioplayer_1607618007_a42b02315e$17(Audioplayer_1607618007_a42b02315e activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
    this.activity.removeDialog(3);
    Audioplayer_1607618007_a42b02315e.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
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
    Audioplayer_1607618007_a42b02315e.access$5100(this.activity);
    this.activity.trackInfoShown = true;
    Audioplayer_1607618007_a42b02315e.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
