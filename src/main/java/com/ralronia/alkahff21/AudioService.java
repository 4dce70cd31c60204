/*
 * Started through createPlayIntent, each PLAY releases any earlier player and prepares a new one
 * asynchronously, so only one track plays at a time. onPrepared starts playback; onCompletion
 * releases the player and stops the service. The static running and playlist fields let screens
 * ask what plays, and let the notification take its title from the last playlist, without binding.
 */
package com.ralronia.alkahff21;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * The playback service: plays a track's local file with MediaPlayer, in the foreground with a
 * notification that names the track. The PlaylistManagers hand it each playlist they load or
 * expand; it keeps the last one and takes the track's title from it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final String ACTION_PLAY = "com.ralronia.alkahff21.AudioService.action.PLAY";
	private static final String EXTRA_ITEM = "com.ralronia.alkahff21.extra.ITEM";
	private static final String EXTRA_FILE = "com.ralronia.alkahff21.extra.FILE";
	private static final String CHANNEL = "playback";

	/**
	 * volatile, so a playlist assigned on any thread is seen when titleOf reads it.
	 */
	static volatile Playlist playlist;

	/** The running instance, so that the screens can ask what plays. Main thread only. */
	private static AudioService running;

	private MediaPlayer player;
	/** The playlist item (file path or URL) that plays. */
	private String playingItem;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/** Plays the local file of the playlist item (the item's file path or URL). */
	static Intent createPlayIntent(Context context, String item, String file) {
		return new Intent(ACTION_PLAY, null, context, AudioService.class)
				.putExtra(EXTRA_ITEM, item)
				.putExtra(EXTRA_FILE, file);
	}

	/** Whether the playlist item is playing now. */
	static boolean isPlaying(String item) {
		// True only once the player has been prepared and started, so while prepareAsync is still
		// working it returns false even for the item that was just requested.
		return item != null && running != null && item.equals(running.playingItem) && running.player.isPlaying();
	}

	/** The playback position of what plays, in milliseconds. */
	static int getCurrentPosition() {
		// setTrackInfo calls this only after isPlaying returned true, which means running is set.
		return running.player.getCurrentPosition();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		// Channels exist only from API 26 on; creating one that already exists changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_ITEM), intent.getStringExtra(EXTRA_FILE));
		}
		// If the process is killed, the system does not restart the service with a null intent.
		return START_NOT_STICKY;
	}

	private void play(String item, String file) {
		// The old player goes first, so its resources are freed and its callbacks cannot stop the
		// new track.
		release();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			// An unreadable file stops the service before it ever enters the foreground.
			player.setDataSource(file);
		} catch (IOException e) {
			e.printStackTrace();
			release();
			stopSelf();
			return;
		}
		// Returns at once; onPrepared starts playback when preparing is done.
		player.prepareAsync();
		playingItem = item;
		// The same notification id on every play, so the new title replaces the old one.
		startForeground(R.id.playback_notification, new NotificationCompat.Builder(this, CHANNEL)
				.setContentTitle(titleOf(item, file))
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.build());
	}

	/** The item's title in the kept playlist, or else the file's name. */
	private static String titleOf(String item, String file) {
		Playlist kept = playlist;
		// titles must run parallel to items: an item at index 2 is titled titles.get(2). An item
		// not in the list, for example a file "/sdcard/Music/x.mp3", is titled "x.mp3".
		int index = kept != null ? kept.items.indexOf(item) : -1;
		return index >= 0 ? kept.titles.get(index) : new File(file).getName();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
			playingItem = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		release();
		// true also removes the playback notification.
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		release();
		// Cleared so that isPlaying returns false once the service is gone.
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
