/*
 * Forwards an ItemLoader's outcome to the player. A loaded track goes to onItemLoaded together
 * with the item that was asked for, and an error may be left in loadError.
 */
package com.ralronia.alkahff21;

/**
 * Passes a loaded item back to the activity together with the item that was requested.
 */
final class Audioplayer_1607618007_a42b02315e_AudioItemLoadListener implements ItemLoader.Listener {
  final Audioplayer_1607618007_a42b02315e activity;
  final AudioItem item;

  Audioplayer_1607618007_a42b02315e_AudioItemLoadListener(Audioplayer_1607618007_a42b02315e activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadedItem loadedItem) {
    // The item passed on is the one this listener was created for; loadedItem holds only the local
    // file to play.
    activity.onItemLoaded(this.item, loadedItem);
  }
  
  @Override
  public final void onError(String source, int code) {
    // Only codes -3 and -1 record the failing source. Other codes are ignored.
    if (code == -3 || code == -1)
      activity.loadError = source; 
  }
}
