/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist from a file, expanding
 * the loaded playlist with tracks from string-array resources, and saving it to a file. The loaded
 * playlist is kept in a static field that all jobs share. Expand reads it and replaces it with the
 * result, and save writes it out. Each job records its progress through setStatus, which writes
 * both a volatile field and SharedPreferences, so other components can query it with the static
 * readers. Results go out as local broadcasts, and load and expand also notify AudioService. A
 * cancel request is caught in onStartCommand on the main thread and flags the loader or expander
 * of the job that is running.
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

/**
 * Handles loading, expanding and saving playlists.
 */
public class Audioplayer_1607617647_65e5c98d09_PlaylistManager extends IntentService {

    /**
     * Used for the action strings and the broadcast names, and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.ralronia.alkahff21.Audioplayer_1607617647_65e5c98d09.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /* ---------- */

    private static final String EXTRA_PREFIX = "com.ralronia.alkahff21.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * This and the next three resource ids are read with a default of 0 during expansion, so
     * callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * This is ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries the status name in the not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /* ---------- */

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in the same process see
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /* ---------- */

    private static final String PREFERENCES_PREFIX = "com.ralronia.alkahff21.Audioplayer_1607617647_65e5c98d09.PlaylistManager";

    /**
     * The value is a PlaylistStatus constant name written by setStatus, which readStatus parses
     * back with valueOf.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /* ---------- */

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load or save. onStartCommand and onDestroy read it from the main thread so
     * they can cancel the current one.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives one service instance. IntentService stops when its queue empties, and
     * a later expand or save in a new instance still finds the playlist as long as the process
     * lives.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate. Every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /* -------------------------------------------------- */

    public Audioplayer_1607617647_65e5c98d09_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1607617647_65e5c98d09_PlaylistManager");
    }

    /* -------------------------------------------------- */

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes this intent start this service with the load action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607617647_65e5c98d09_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age makes loadPlaylist accept a file of any age, so the one-day default in
        // onHandleIntent never applies to intents built here.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /* -------------------------------------------------- */

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Otherwise it parses the stored name, which setStatus
     * only ever writes from the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            String stringStatus = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stringStatus);
        }
        return status;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * without a service instance. Between jobs they see the last status set, such as FRESH or
     * SAVED.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /* -------------------------------------------------- */

    private void putStatus(String preferenceName, PlaylistStatus status) {
        // commit writes synchronously, so the new status is readable by readStatus before this
        // method returns.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(preferenceName, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The field feeds onDestroy and the broadcast extras. The preference feeds the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCE_STATUS, status);
    }

    /* -------------------------------------------------- */

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader replaces the previous one, so a cancel reaches only the current job.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // measured age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel no status is set here, so the LOADING status set in onHandleIntent
                // remains until onHandleIntent reports the cancel.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long playlistAge = (now - loader.timestamp);
                    // With maxAge 86400000 and a file timestamp two hours before now, the age is
                    // 7200000, which is within the limit, so the result is FRESH. A timestamp
                    // later than now gives a negative age, which counts as STALE unless maxAge is
                    // zero or less.
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // A stale file returns null, so onHandleIntent sends the not-loaded
                        // broadcast carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file also returns null, and the not-loaded broadcast carries
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename or a null playlist reports ERROR_SAVING without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set before writing so that onDestroy leaves the loader running until the write
            // ends.
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it. It is stored in the field so a cancel can
            // reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /* -------------------------------------------------- */

    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so setStatus must run before this broadcast.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Expansion passes null here, so the expanded broadcast usually has no filename extra.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A caller sets the error status before calling this, and that status travels with the
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /* -------------------------------------------------- */

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before delivering any intent, so the broadcast helpers never
        // see a null manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including while a save is running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked. The error branch then overwrites it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel can show up in three places: the service flag, the loader's own
                    // state, or the expander from an earlier job.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // The shared playlist is replaced only on success, so a failed or
                                // stale load keeps the previous one.
                                loadedPlaylist = playlist;
                                broadcastPlaylistLoaded(filename, playlist.id);
                            }
                        }
                        else {
                            // This covers stale, not found and failed loads. The status extra
                            // tells them apart.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                String playlistId = null;
                // A local copy, so the source stays the same throughout this job.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not caught here. If saving is requested, savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This check comes before any resources are read, so a cancel that is already
                    // pending skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The id and name come from the loaded playlist. Its tracks are
                            // handed on below, so the expander adds to them.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.items = sourcePlaylist.items;
                                expander.titles = sourcePlaylist.titles;
                                expander.descriptions = sourcePlaylist.descriptions;
                                expander.trackTypes = sourcePlaylist.trackTypes;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread while expand was
                    // running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the shared playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            loadedPlaylist = expandedPlaylist;
                            broadcastPlaylistExpanded(null, expandedPlaylist.id);
                        }

                        // Saving runs in the same job, so the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no loaded playlist to expand, so playlistId is still null in this
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If nothing has been loaded this is null, and savePlaylist reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the cancel reaches a job
            // already running in onHandleIntent. Unlike onDestroy, this marks the loader
            // cancelled even during a save.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // expander again.
                stopSelf();
            }
        }
        // The superclass queues every intent for the worker thread, including this cancel intent,
        // which then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
