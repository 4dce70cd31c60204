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

/**
 * Loads, expands and saves audio playlists (using a Playlist.PlaylistLoader and a Playlist.PlaylistExpander)
 */
public class PlaylistManager extends IntentService
{
	// Intent actions etc.
	
	private static final String ACTION_PREFIX = "com.example.alkahff21.Audioplayer_1607617648_e29e1f3854.PlaylistManager.";
	
	/**
	 * Task actions and broadcast actions use different sub-prefixes, so a receiver filtering on
	 * the broadcast prefix never matches a task request.
	 */
	private static final String INTENT_ACTION_START_TASK_PREFIX = ACTION_PREFIX + "action.";
	private static final String INTENT_ACTION_START_LOAD = INTENT_ACTION_START_TASK_PREFIX + "LOAD";
	private static final String INTENT_ACTION_START_EXPAND = INTENT_ACTION_START_TASK_PREFIX + "EXPAND";
	private static final String INTENT_ACTION_START_SAVE = INTENT_ACTION_START_TASK_PREFIX + "SAVE";
	private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_START_TASK_PREFIX + "CANCEL";
	
	private static final String INTENT_ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String INTENT_ACTION_BROADCAST_ERROR = INTENT_ACTION_BROADCAST_PREFIX + "ERROR";
	private static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// Intent extras use a shorter prefix than the actions
	private static final String EXTRA_PREFIX = "com.example.alkahff21.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * The status is persisted under this file and key so that readStatus can report it from any
	 * component, even when no service instance is running.
	 */
	private static final String SP_NAME = "com.example.alkahff21.Audioplayer_1607617648_e29e1f3854.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	
	// Static reference to the most recently loaded or expanded playlist
	private static Playlist loadedPlaylist;
	
	// Current status of the playlist handling process
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local broadcast manager used to send broadcasts to audioplayer activities etc.
	private LocalBroadcastManager broadcastManager;
	
	// Playlist loader (also used for saving) and expander used by this class
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Specifies whether load, save or expand request has been cancelled
	private volatile boolean cancelRequested;
	
	
	/**
	 * This constructor is required, and calls the super (IntentService)
	 * constructor with the name for a worker thread.
	 */
	public PlaylistManager()
	{
		// IntentService runs onHandleIntent on this single named worker thread, so load, expand
		// and save requests run one at a time in arrival order.
		super("Audioplayer_1607617648_e29e1f3854_PlaylistManager");
	}
	
	
	/**
	 * Can be used to create / configure a playlist load intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit component intent, so it is delivered only to this service.
		Intent intent = new Intent(
				INTENT_ACTION_START_LOAD,
				null,
				context,
				PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 means no age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	
	/**
	 * Can be used to create / configure a playlist expand intent that adds the app's example
	 * tracks (the files, titles, descriptions and track_types arrays) to the loaded playlist and
	 * then saves it to the given file.
	 */
	static Intent createExpandIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				INTENT_ACTION_START_EXPAND,
				null,
				context,
				PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		
		return intent;
	}
	
	
	/**
	 * Loads a playlist from a playlist data file.
	 * 
	 * @param filename the file to load
	 * @param maxAgeMillis the maximum allowed age of the file in milliseconds (0 for no max age)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stays null on stale, not found, I/O error or cancellation; callers tell these apart by
		// the stored status.
		Playlist playlist = null;
		
		// Stored in the field so onStartCommand and onDestroy can flag the load that is currently
		// running.
		loader = new Playlist.PlaylistLoader();
		
		try
		{
			// Taken before loading, so the load's own duration does not count towards the file's
			// age.
			final long timeBeforeLoading = System.currentTimeMillis();
			
    		// This call will load the playlist into memory
    		loader.load(this, filename);
	    	
    		// If loading has not been cancelled
    		if (!loader.isCancelled() && !loader.isCancelling())
    		{
    			// Example: timestamp 1,000 ms before the load started gives an age of 1,000 ms,
    			// well inside a 86,400,000 ms limit.
    			final long playlistAge = timeBeforeLoading - loader.timestamp;
    			
    			// If there's a max age defined for this playlist and it's been exceeded
    			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
    			
    			playlist = loader.getPlaylist(this);
    			
    			setStatus(PlaylistStatus.FRESH);
    			
    			// AudioService is notified before the loaded broadcast is sent by onHandleIntent.
    			AudioService.onPlaylistLoaded(playlist);
    		}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so this catch must stay before
			// the general one.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads a playlist load/save/expand status stored in a preference.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Reads the same file and key that storeStatus writes.
		SharedPreferences prefs = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(SP_KEY_STATUS))
		{
			// valueOf throws on any string that is not a PlaylistStatus name; only setStatus
			// writes this key, and it stores enum names.
			status = PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}


	/**
	 * Returns a prefix used by this class for action strings.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	/**
	 * Stores a reference to a loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * Returns the reference to the loaded playlist.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	
	/**
	 * Indicates if an expand playlist task is active.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reflects the last persisted status, not whether the service is actually running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Indicates if a load or expand playlist task is already in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Indicates if a playlist is already being saved or expanded and thus cannot be saved.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast needs this; onCreate always runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * The system calls this to perform clean up.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel loading / saving / expanding
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			// Just set the cancel state to CANCELLING; loader will terminate when it checks the status again
			loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLING;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// Just set the cancel state to CANCELLING; expander will terminate when it checks the status again
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * The system calls this to perform work for each incoming request
	 * passed to it as an Intent. Executes on a single worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		// If playlist loading has been requested
		if (INTENT_ACTION_START_LOAD.equals(action))
		{
			// Stored before validation so isLoadingOrExpanding reports the load immediately.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24 h (24 × 3600 × 1000 = 86,400,000 ms) applies only when the extra
			// is absent; createLoadIntent always sends 0, meaning no limit.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// If a load cancel has been requested by the user or if the loader was cancelled by onDestroy by stopService
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
			}
			
			if (playlist != null)
			{
        		Intent broadcastIntent;
        		
        		if (playlist != null)
        		{
    				broadcastIntent = new Intent();
        			broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			
        			// Static, so the playlist outlives this service instance and is what later
        			// expand and save requests use.
        			loadedPlaylist = playlist;
        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			
        			broadcastManager.sendBroadcast(broadcastIntent);
        		}
			}
			else
			{
				// Broadcast an intent specifying that the playlist was stale or not found or not loaded
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why nothing was
        		// loaded.
        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		// If playlist expanding has been requested, we do it here in the worker
		// thread so that it will block any subsequent playlist load etc. intents
		// in the service queue
		else if (INTENT_ACTION_START_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expand the playlist
			Playlist expandedPlaylist = null;
			// Expanding requires an earlier successful load or a call to setLoadedPlaylist.
			Playlist playlist = loadedPlaylist;
			
			// Nothing to expand if no playlist has been loaded
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = (playlist != null ? playlist.id : null);
        	// All four ids must be supplied: a missing extra yields 0, which is no valid resource
        	// id, and getStringArray throws for it.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding needs both the flag and a non-empty filename.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// If expand cancellation has been requested by the user (before even starting)
			if (cancelRequested)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlist.id);
    			return;
			}
			// Expand the list of items and store this playlist instance with the reference to the loaded playlist instance
			else if (playlist != null)
			{
    			Resources res = getResources();
    			
    			if (res != null)
    			{
    				this.expander = new Playlist.PlaylistExpander(
    						playlist.id,
    						playlist.name);
    				
    				if (expander != null)
    				{
		        		final String[] resourceFilenames = res.getStringArray(filesResId);
				    	final String[] resourceTitles = res.getStringArray(titlesResId);
				    	final String[] resourceDescriptions = res.getStringArray(descriptionsResId);
				    	final String[] resourceTrackTypes = res.getStringArray(trackTypesResId);
		
						// Pass the loaded playlist's data on to the expander
						expander.items = playlist.items;
		        		expander.descriptions = playlist.descriptions;
		        		expander.titles = playlist.titles;
		        		expander.trackTypes = playlist.trackTypes;
		        		
		        		expandedPlaylist = expander.expand(
		        				resourceFilenames,
		        				resourceTitles,
		        				resourceDescriptions,
		        				resourceTrackTypes)
		        				.build();
    				}
    			}
			}
			
			// If an expand cancel was requested by the user or if the expander was cancelled by onDestroy by stopService
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
			}
			
			if (expandedPlaylist != null)
			{
        		setStatus(PlaylistStatus.EXPANDED);
        		
        		AudioService.onPlaylistExpanded(expandedPlaylist);
        		
        		Intent broadcastIntent;
        		
        		if (expandedPlaylist != null)
        		{
    				broadcastIntent = new Intent();
        			broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			
        			// Replaces the loaded playlist, so later save requests write the expanded
        			// version.
        			loadedPlaylist = expandedPlaylist;
        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        			
        			broadcastManager.sendBroadcast(broadcastIntent);
        		}
        		
        		// The EXPANDED broadcast has already gone out; the save then moves the status on
        		// to SAVED or ERROR_SAVING.
        		if (saveAfterExpanding)
        		{
        			// Call a helper method to do the actual save
        			savePlaylist(expandedPlaylist, filename);
        			return;
        		}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
			}
		}
		// If playlist saving has been requested
		else if (INTENT_ACTION_START_SAVE.equals(action))
		{
			// Saves whatever playlist is loaded at the moment this request reaches the queue.
			setStatus(PlaylistStatus.SAVING);
			
			// Call a helper method to do the actual save
			savePlaylist(loadedPlaylist,
        			intent.getStringExtra(EXTRA_FILENAME));
		}
    	else if (INTENT_ACTION_CANCEL.equals(action))
    	{
    		// Cancel requests are handled in onStartCommand
    	}
	}


	/**
	 * Saves a Playlist to a file.
	 */
	private void savePlaylist(Playlist playlist,
			String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		
		// Set again here because the save-after-expand path arrives with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field so a cancel request can flag it; onDestroy leaves it alone while
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		try
		{
    		// This call will save the playlist in memory to the specified file
    		loader.save(this, filename);
    		
			// Reached only if save returned without throwing.
			setStatus(PlaylistStatus.SAVED);
			
    		// Broadcast an intent specifying that the playlist was saved
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}


	/**
	 * Saves the playlist load/save/expand status as a preference so that it can
	 * later be determined by what state this service was in.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is read by broadcasts in this instance; the preference is read by other
		// components through readStatus.
		this.status = status;
		storeStatus(SP_KEY_STATUS, status);
	}

	
	/**
	 * Stores the status as a preference.
	 */
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		
		if (prefs == null) return;
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		if (prefsEditor == null) return;
		
		prefsEditor.putString(
				key,
				status.name());
		
		// commit writes synchronously, so readStatus sees the new value once setStatus returns.
		prefsEditor.commit();
	}


	/**
	 * Broadcast an error intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast an intent specifying that an error has occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current field value, so setStatus must be called before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * The system calls this method when an Activity, such as an Audioplayer, calls startService method
	 * and provides, in an Intent, the details of the service to start. Stops the PlaylistManager
	 * if the INTENT_ACTION_CANCEL action is specified in the intent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
		// running task can be flagged while it works.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelRequested = true;
		    
    		if (loader != null)
    		{
    			// Just set the cancel state to CANCELLING; loader will terminate when it checks the status again
    			loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLING;
    		}
    		
    		if (expander != null)
    		{
    			// Just set the cancel state to CANCELLING; expander will terminate when it checks the status again
    			expander.cancel();
    		}
    		
    		// Stop the service
    		stopSelf();
    	}
		
    	// The cancel intent is still queued by super; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
