/*
 * Starts the Audioplayer activity under Robolectric, waits until its track list shows titles and
 * prints them. When the tap property is set, it clicks that row and waits until AudioService
 * reports the matching playlist item as playing, or a toast appears. It then prints the toast text
 * if there is one, otherwise the title of the service's last foreground notification.
 */
package com.ralronia.alkahff21;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example of the README (left out of the test run): launches Audioplayer in Robolectric,
 * lets it load or build its playlist and prints the titles that its track list shows. With
 * -Dtap=N it taps track N and prints what plays, or the message that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAudioplayer {

	@Test
	public void start() {
		Host.reset();
		Host.serveBinding(AudioCacheService.class);
		// Every media source reports a 60000 ms duration and no preparation delay, so playback can
		// start without real audio files.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		Audioplayer player = Robolectric.buildActivity(Audioplayer.class).setup().get();
		Host.runUntil(() -> !PlayerScreensTest.titles(player).isEmpty());
		System.out.println("Tracks:");
		for (String title : PlayerScreensTest.titles(player)) System.out.println("  " + title);

		String tap = System.getProperty("tap");
		if (tap == null || tap.isEmpty()) return;
		RecyclerView trackList = player.findViewById(R.id.track_list);
		// The tap value is 1-based, so -Dtap=1 clicks child 0.
		trackList.getChildAt(Integer.parseInt(tap) - 1).performClick();
		// The toast check lets an error message end the wait as well as playback does.
		Host.runUntil(() -> AudioService.playlist != null && AudioService.isPlaying(AudioService.playlist.items.get(Integer.parseInt(tap) - 1))
				|| ShadowToast.getTextOfLatestToast() != null);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
		} else {
			Notification playing = shadowOf(Host.service(AudioService.class)).getLastForegroundNotification();
			System.out.println("Playing: " + playing.extras.getString(Notification.EXTRA_TITLE));
		}
	}
}
