/*
 * The launcher activity. onCreate registers for PlaylistManager broadcasts, binds
 * AudioCacheService and asks for the playlist file to be loaded; the receiver then fills the list.
 * A tap runs ItemLoader with the bound cache and a listener from createItemLoadListener, and
 * onItemLoaded starts AudioService. A long press runs showTrackInfo, which reads tags on a
 * background thread and hands them to objects from the create* factories, which a subclass may
 * override. Those objects fill fields, call setTrackInfo and show dialog 2; dialogs 2 and 3 are
 * managed dialogs built in onCreateDialog.
 */
package com.ralronia.alkahff21;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, and the launcher. Lists the tracks of the playlist that PlaylistManager
 * loads, or builds from the app's example tracks when none is saved yet. A tap gets the track onto
 * the device through ItemLoader and plays it with AudioService; a long press shows its tags.
 */
public class Audioplayer extends Activity
{
	/**
	 * Both the file PlaylistManager loads and the name of the playlist built on a first start.
	 */
	static final String PLAYLIST_FILE = "playlist";
	/**
	 * Given to the cache service as its current file once it connects.
	 */
	static final String AUDIO_CACHE_FILE = "audio_cache";
	
	// The track whose load failed with error -1 or -3, as the item load listener records it
	String errorMessage;
	
	// The track info that the track info callbacks set for dialog 2
	String itemTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String itemPath;
	boolean infoLoaded;
	
	// Set while a track's tags are being read; a long press meanwhile is ignored
	private boolean readingTrackInfo;
	private String trackInfoTitle;
	private String trackInfoText;
	
	/**
	 * Null until the service connects and again after it disconnects; showTrackInfo checks for
	 * that.
	 */
	AudioCacheService audioCache;
	
	/**
	 * Backs the adapter; showPlaylist refills it in place on the main thread.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// simple_list_item_1 has a TextView as its root, which is why onBindViewHolder casts
			// itemView. The empty subclass is needed because ViewHolder is abstract.
			return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {};
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			final AudioItem item = items.get(position);
			((TextView) holder.itemView).setText(item.title);
			// Views are recycled, so the listeners are set again on every bind to act on the row's
			// current item.
			holder.itemView.setOnClickListener(view -> loadItem(item));
			holder.itemView.setOnLongClickListener(view -> {
				showTrackInfo(item);
				// Returning true consumes the long press, so no click follows it.
				return true;
			});
		}
		
		@Override
		public int getItemCount()
		{
			return items.size();
		}
	};
	
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED both show what PlaylistManager holds now. NOT_LOADED for any
			// reason other than NOT_FOUND leaves the list unchanged.
			if (!intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
			{
				showPlaylist(PlaylistManager.getLoadedPlaylist());
			}
			else if (PlaylistManager.readStatus(Audioplayer.this) == PlaylistStatus.NOT_FOUND)
			{
				// A first start: build the playlist from the example tracks, and save it
				PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
				// The expanded playlist comes back as PLAYLIST_EXPANDED, which the first branch
				// above shows.
				startService(PlaylistManager.createExpandIntent(Audioplayer.this, PLAYLIST_FILE));
			}
		}
	};
	
	private final ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is taken to be a LocalBinder of AudioCacheService; any other binder would
			// fail here with a ClassCastException.
			audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
			audioCache.setCurrentFile(AUDIO_CACHE_FILE);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCache = null;
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setAdapter(trackAdapter);
		
		// CATEGORY_DEFAULT is listed because a broadcast carrying that category matches only
		// filters that list it.
		String broadcastPrefix = PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
		filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load request below, so the reply to it cannot be
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		
		// The audio cache keeps its downloads in the public Music directory
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A new layout manager on each return, so that its columns follow the grid setting as it is now
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, R.id.display_settings, Menu.NONE, R.string.display_settings);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.display_settings) return super.onOptionsItemSelected(item);
		
		startActivity(new Intent(this, DisplaySettings.class));
		return true;
	}
	
	
	@Override
	protected void onDestroy()
	{
		// Undoes the register and bind of onCreate, in the reverse order.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}
	
	
	private void showPlaylist(Playlist playlist)
	{
		items.clear();
		
		// A null playlist leaves the list empty. The three lists are read at the same index, so
		// they must be the same length.
		for (int i = 0; playlist != null && i < playlist.items.size(); i++)
		{
			items.add(new AudioItem(playlist.titles.get(i), playlist.descriptions.get(i), playlist.items.get(i)));
		}
		
		trackAdapter.notifyDataSetChanged();
	}
	
	
	// -------------------------------------------------------------------------
	// Playing a track
	// -------------------------------------------------------------------------
	
	/** The listener that records how loading the item went; each screen has its own. */
	ItemLoader.Listener createItemLoadListener(AudioItem item)
	{
		// Subclasses override this to supply their own listener; loadItem wraps whatever it
		// returns.
		return new AudioItemLoadListener(this, item);
	}
	
	
	/** The track whose load failed, as this screen's listener recorded it; clears the record. */
	String takeLoadError()
	{
		// Reading and clearing together means each recorded failure is shown at most once.
		String failed = errorMessage;
		errorMessage = null;
		return failed;
	}
	
	
	void loadItem(AudioItem item)
	{
		final ItemLoader.Listener listener = createItemLoadListener(item);
		
		new ItemLoader(this, audioCache, item.path, new ItemLoader.Listener()
		{
			@Override
			public void onLoaded(LoadedItem loaded)
			{
				listener.onLoaded(loaded);
			}
			
			@Override
			public void onError(String filename, int errorType)
			{
				// The screen's listener runs first, so any failure it records is there for
				// takeLoadError; there is a toast only when it recorded a name.
				listener.onError(filename, errorType);
				
				String failed = takeLoadError();
				if (failed != null)
				{
					Toast.makeText(Audioplayer.this, getString(R.string.unable_to_load, failed), Toast.LENGTH_LONG).show();
				}
			}
		}).load();
	}
	
	
	void onItemLoaded(AudioItem item, LoadedItem loaded)
	{
		// The playlist path is the key for isPlaying and for the notification title; the loaded
		// path is the local file that is played.
		startService(AudioService.createPlayIntent(this, item.path, loaded.path));
	}
	
	
	// -------------------------------------------------------------------------
	// Track info
	// -------------------------------------------------------------------------
	
	TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new TrackInfoLoadCallback(this, item);
	}
	
	
	Runnable createTrackInfoResetRunnable(AudioItem item)
	{
		return new TrackInfoResetRunnable(this, item);
	}
	
	
	Runnable createTrackInfoErrorRunnable()
	{
		return new TrackInfoErrorRunnable(this);
	}
	
	
	/**
	 * Shows dialog 3 while the track's tags are read off the main thread, then hands them to the
	 * track info callback; a track whose file is not on the device (a URL not cached yet) goes to
	 * the reset runnable, and a file that can't be read to the error runnable.
	 */
	void showTrackInfo(AudioItem item)
	{
		// Cleared through disableTrackInfoBoxFlag by whichever of callback, reset or error path
		// ends the read.
		if (readingTrackInfo) return;
		readingTrackInfo = true;
		showDialog(3);
		
		String localFile = item.path;
		// For a URL only a stored cached file counts; otherwise the file is null and the reset
		// runnable runs.
		if (ItemLoader.isUrl(item.path))
		{
			localFile = audioCache != null && audioCache.isStored(item.path) ? audioCache.getFilePath(item.path) : null;
		}
		final String file = localFile;
		final TrackInfoCallback callback = createTrackInfoCallback(item);
		final Runnable reset = createTrackInfoResetRunnable(item);
		final Runnable error = createTrackInfoErrorRunnable();
		
		// Only the file check and tag reading run on this thread; every dialog change goes back
		// through runOnUiThread.
		new Thread(() -> {
			if (file == null || !new File(file).exists())
			{
				runOnUiThread(reset);
				return;
			}
			
			try
			{
				final TrackInfo info = TrackInfo.read(file);
				runOnUiThread(() -> callback.onTrackInfo(info));
			}
			catch (IOException e)
			{
				runOnUiThread(() -> {
					// The flag is cleared here because the error runnable does not clear it.
					disableTrackInfoBoxFlag();
					error.run();
				});
			}
		}).start();
	}
	
	
	void disableTrackInfoBoxFlag()
	{
		readingTrackInfo = false;
	}
	
	
	/** Builds dialog 2 from this screen's track info fields. */
	void appendCurrentPosition()
	{
		// itemPath goes in both as the playing path and as the last listed value.
		setTrackInfo(itemTitle, itemPath, trackArtist, trackAlbum, trackYear, trackComment, itemPath);
	}
	
	
	/**
	 * Builds dialog 2, for every screen: the title, and the values that are not empty, one a line,
	 * then the playback position when the track at playingPath is the one that plays.
	 */
	void setTrackInfo(String title, String playingPath, String... values)
	{
		// For example, values "Artist", "", null and "1999" give "Artist\n1999\n"; the trim below
		// drops the trailing newline.
		StringBuilder text = new StringBuilder();
		
		for (String value : values)
		{
			if (value != null && value.length() > 0) text.append(value).append('\n');
		}
		
		if (AudioService.isPlaying(playingPath))
		{
			// For example, 125000 ms gives 125 seconds, and 2 and 5 are passed to the format
			// string as minutes and seconds.
			int seconds = AudioService.getCurrentPosition() / 1000;
			text.append(getString(R.string.track_info_position, seconds / 60, seconds % 60));
		}
		
		// Read only when dialog 2 is built, so callers drop the cached dialog first or the old
		// text stays.
		trackInfoTitle = title;
		trackInfoText = text.toString().trim();
	}
	
	
	/** Drops the last dialog 2, so that showDialog(2) builds it anew. */
	void scrollDownTrackInfo()
	{
		removeDialog(2);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			// Indeterminate, because a tag read gives no progress to report.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		
		if (id == 2)
		{
			return new AlertDialog.Builder(this)
					.setTitle(trackInfoTitle)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		
		return super.onCreateDialog(id);
	}
}
