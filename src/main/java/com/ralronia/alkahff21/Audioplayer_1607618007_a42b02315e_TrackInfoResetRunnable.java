/*
 * Shows dialog 2 for an item without usable tags, the same as the load callback given a null
 * TrackInfo, except that the scroll comes before the fields are filled.
 */
package com.ralronia.alkahff21;

/**
 * Shows dialog 2 using only the item's title and path. Every metadata field is blank.
 */
final class Audioplayer_1607618007_a42b02315e_TrackInfoResetRunnable implements Runnable {
  final Audioplayer_1607618007_a42b02315e activity;
  final AudioItem item;

  Audioplayer_1607618007_a42b02315e_TrackInfoResetRunnable(Audioplayer_1607618007_a42b02315e activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.disableTrackInfoBoxFlag();
    this.activity.scrollDownTrackInfo();
    // Fields are reset here so values from a previously shown track do not carry over.
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoComment = "";
    this.activity.infoNotes = "";
    this.activity.infoPath = this.item.path;
    // applyTrackInfo runs only after every field is set, so it always gets this item's values and
    // none from the previous one.
    this.activity.applyTrackInfo();
    this.activity.trackInfoShown = true;
    this.activity.showDialog(2);
  }
}
