/*
 * Gives up on track info: closes dialog 3 and shows a long toast saying the info could not be had,
 * changing no track fields.
 */
package com.ralronia.alkahff21;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_Activity outer;

    Audioplayer_Activity_TrackInfoErrorRunnable(Audioplayer_Activity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
