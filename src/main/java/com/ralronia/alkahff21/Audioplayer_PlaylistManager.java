/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist file with an optional
 * freshness limit, appends tracks from string-array resources, and saves to a file. Each job
 * records its progress as a PlaylistStatus, both in a field and in private shared preferences, so
 * readStatus and the static is... queries can follow it from any context. Results go out as local
 * broadcasts carrying the file name, playlist id or status. The loaded or expanded playlist is
 * kept in a static field that later expand and save jobs read. A CANCEL intent is caught in
 * onStartCommand, ahead of the queue, and flags the running loader or expander.
 */
package com.ralronia.alkahff21;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_PlaylistManager extends IntentService 
{
	/**
	 * Every action and broadcast string below begins with this prefix, which getActionPrefix
	 * exposes so receivers can match on it; the extra keys use a different, shorter prefix.
	 */
	private static final String ACTION_BASE = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.";
	
	private static final String ACTION_LOAD = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.action.CANCEL";
	
	/**
	 * These are sent only through the local broadcast manager, so they stay inside the app
	 * process; NOT_LOADED and ERROR also carry the status name under EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	private static final String ACTION_PLAYLIST_SAVED = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	
	private static final String ACTION_ERROR = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager.broadcast.ERROR";	
	
	private static final String EXTRA_FILENAME = "com.ralronia.alkahff21.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS = "com.ralronia.alkahff21.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.ralronia.alkahff21.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronia.alkahff21.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronia.alkahff21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronia.alkahff21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronia.alkahff21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = "com.ralronia.alkahff21.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = "com.ralronia.alkahff21.PlaylistManager.extra.STATUS";
	
	/**
	 * setStatus writes the status name under this key in the PREFS_NAME preferences, and
	 * readStatus reads it back.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	private static final String PREFS_NAME = "com.ralronia.alkahff21.Audioplayer_1607618007_a42b02315e.PlaylistManager";
	
	/**
	 * Static, so the playlist outlives a single service instance: load and expand jobs replace it,
	 * and expand and save jobs read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and the cancel path touches these objects across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only a CANCEL intent sets this, and nothing clears it, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
		
	public Audioplayer_PlaylistManager() 
	{
		// IntentService gives this name to its worker thread.
		super("Audioplayer_1607618007_a42b02315e_PlaylistManager");
	}
	
	/** Creates an intent for loading the playlist at the given file location. */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_PlaylistManager.class);		
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file is accepted
		// however old it is; without this extra, onHandleIntent falls back to one day.
		i.putExtra(EXTRA_MAX_AGE_MS, 0l);
		
		return i;
	}
	
	/** If the playlist is fresh based on the parameter, builds the playlist and returns it. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		// Each call replaces the field with a new loader, so onStartCommand and onDestroy cancel
		// the load now running.
		loader = new Playlist.PlaylistLoader();
		
		try
		{
			long loadStart = System.currentTimeMillis();
			loader.load(this, filename);
			
			// A load that was cancelled but did not fail sets no status here, leaving LOADING
			// until onHandleIntent sees the cancel and sets CANCELLED_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
			
				// Example: a timestamp 1000 ms before loadStart with maxAgeMillis 500 gives 1000 >
				// 500, so the status is STALE and null is returned. A negative age, where the
				// timestamp is after the start, also counts as stale, and a maxAgeMillis of 0 or
				// less skips the check.
				long timePassed = loadStart - loader.timestamp;
				
				if ((maxAgeMillis > 0) && ((timePassed < 0) || (timePassed > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the playlist before onHandleIntent stores it and
					// broadcasts ACTION_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;		
	}
	
	/** Returns the status of the playlist manager, based on the values stored in preferences. */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned while the preferences hold no status yet, for example before any
		// intent has been handled.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		String defaultName = PlaylistStatus.UNKNOWN.name();
		
		SharedPreferences prefs = null;
		if ((prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				String statusName = prefs.getString(STATUS_KEY, defaultName);			
				// valueOf needs the exact constant name; saveStatus writes status.name(), so
				// values written by this class read back unchanged.
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return result;
	}
	
	/** Returns the prefix shared by this service's actions and broadcasts. */
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
	/** Sets the currently loaded playlist. */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/** Saves the playlist to the given filename and broadcasts that its status is "saved". */
	private void savePlaylist(Playlist list, String filename)
	{
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
		// error broadcast, and no loader is created.
		if ((list == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Wrapping the playlist in a loader reuses its save routine and puts it in the loader
			// field, where onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(list);
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}			
		}
	}
	
	/** Sets and persists the current status, so the static status queries can read it. */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first and then the preferences: the field feeds broadcastError and the
		// NOT_LOADED broadcast, and the stored copy feeds readStatus and the static queries.
		this.status = status;		
		
		saveStatus(STATUS_KEY, status);
	}
	
	/** Broadcasts an intent letting the receiver know that the current playlist has been saved to disk. */ 
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);		
	
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Persists the given status as the given key. */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = null;
		if ((prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so a readStatus after
				// setStatus returns sees the new value.
				editor.commit();
			}				
		}
	}
	
	/** Broadcasts the given error, but also includes current playlist status and the filename that was being laded/saved to as/if available. */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		// The status is read from the field, so callers set it with setStatus before calling
		// broadcastError, letting receivers see the cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);			
	}
	
	/** Returns the currently loaded playlist. */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/** Returns whether the playlist manager state is currently set to "expanding". */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Returns whether the playlist manager state is currently set to "loading" or "expanding". */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Returns whether the playlist manager state is currently set to "saving" or "expanding". */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// onCreate runs before any onHandleIntent, so the broadcast methods can rely on this being
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// An active load or save is cancelled unless the status is SAVING, so a save started by
		// savePlaylist runs to the end; a pending or running expander is cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);		
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // Intents built without EXTRA_MAX_AGE_MS default to one day (86400000 ms);
			    // createLoadIntent passes 0 instead.
			    final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Any of the three cancel sources takes precedence over a returned playlist,
					// which is then neither stored in currentPlaylist nor broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
												
							// The playlist is stored before the broadcast is sent, so a receiver
							// calling getCurrentPlaylist gets the new one.
							currentPlaylist = loadedPlaylist;
													
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{					
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);				
						// Status is NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy of the static reference, so a setCurrentPlaylist call from another
				// thread during the expand does not change the source.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = sourcePlaylist.id;
					
					// Each id must name a string-array resource for getStringArray below; 0 is the
					// value when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// With a null filename, "".equals is false, so the flag alone decides, and
					// savePlaylist then rejects the null name with ERROR_SAVING. Only an empty
					// string turns saving off outright.
					boolean saveAfterExpanding = !("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// This is checked before the resource arrays are read, so a cancel received
					// earlier skips the expansion, and the return skips the result checks below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
						
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
									
								// The expander adds to the source playlist's tracks.
								expander.items = sourcePlaylist.items;
								expander.titles = sourcePlaylist.titles;
								expander.descriptions = sourcePlaylist.descriptions;
								expander.trackTypes = sourcePlaylist.trackTypes;
									
								// If cancel() takes effect during the expansion, the isCancelled
								// check below takes precedence over this result.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();										
							}
						}
					}
					
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// The status becomes EXPANDED and AudioService is told before the
						// broadcast and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// savePlaylist moves the status on to SAVING, then SAVED or ERROR_SAVING,
						// and sends its own broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);										
					}
				}					
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is recorded before savePlaylist checks its inputs; with no current
				// playlist or filename, the status moves straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// CANCEL is handled here because IntentService queues intents and handles them one at a
		// time, so in onHandleIntent it would run only after the current job. The flag and cancel
		// calls reach the running loader or expander, and stopSelf stops the service.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			
			if (loader != null)
				loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// super queues every intent for the worker thread, CANCEL included, where onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
		
}
