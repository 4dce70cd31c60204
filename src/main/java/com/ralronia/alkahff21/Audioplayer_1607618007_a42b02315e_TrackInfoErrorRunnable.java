/*
 * Runs when no track info can be had: closes dialog 3 and shows a long toast, leaving the info
 * fields and dialog 2 as they were.
 */
package com.ralronia.alkahff21;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be obtained.
 */
final class Audioplayer_1607618007_a42b02315e_TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1607618007_a42b02315e activity;

  Audioplayer_1607618007_a42b02315e_TrackInfoErrorRunnable(Audioplayer_1607618007_a42b02315e activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
