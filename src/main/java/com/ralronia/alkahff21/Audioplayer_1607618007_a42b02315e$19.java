package com.ralronia.alkahff21;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be obtained.
 */
final class Audioplayer_1607618007_a42b02315e$19 implements Runnable {
  final Audioplayer_1607618007_a42b02315e activity;

  Audioplayer_1607618007_a42b02315e$19(Audioplayer_1607618007_a42b02315e activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
