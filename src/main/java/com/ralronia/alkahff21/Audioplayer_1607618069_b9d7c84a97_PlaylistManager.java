/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and in shared preferences, so the static helpers at the end can tell other components what is
 * under way. A loaded or expanded playlist is kept in a static field. A later expand request grows
 * that playlist and a later save request writes it out, so both need a successful load or
 * expansion first. Cancel requests are acted on in onStartCommand, because the worker would reach
 * them only after the current job.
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

import static com.ralronia.alkahff21.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1607618069_b9d7c84a97_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can build matching filters.
     */
    private static final String ACTION_PREFIX =
            "com.ralronia.alkahff21.Audioplayer_1607618069_b9d7c84a97.PlaylistManager.";

    // IntentService can perform the tasks below.
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Broadcasts sent by this class.
    protected static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    protected static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    // Extras passed to IntentService.
    protected static final String EXTRA_FILENAME =
            "com.ralronia.alkahff21.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID =
            "com.ralronia.alkahff21.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID =
            "com.ralronia.alkahff21.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralronia.alkahff21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralronia.alkahff21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ralronia.alkahff21.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras broadcast by this class.
    protected static final String EXTRA_STATUS =
            "com.ralronia.alkahff21.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID =
            "com.ralronia.alkahff21.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralronia.alkahff21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences file and keys.
    private static final String PREFERENCES_NAME =
            "com.ralronia.alkahff21.Audioplayer_1607618069_b9d7c84a97.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance. It is set by a successful load or
     * expansion and by setLastPlaylist, and it is read by the expand and save requests.
     */
    private static Playlist sLastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, yet they flip cancel
     * state on objects that the worker thread created and is still using.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Set only by a cancel request and never cleared in this class, so later load and expand
     * requests on the same instance report as cancelled.
     */
    private volatile boolean mCancelled;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mBroadcastManager;

    public Audioplayer_1607618069_b9d7c84a97_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1607618069_b9d7c84a97_PlaylistManager.class.
                getSimpleName());
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1607618069_b9d7c84a97_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 switches off the staleness check in loadPlaylist, so a load built
        // here accepts the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If it's saving the playlist now, let it finish.
        if (mStatus != SAVING && mLoader != null && (mLoader.isLoading() || mLoader.isSaving())) {
            mLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. Setting the flags here lets
        // the job already running on the worker see the cancel, since onHandleIntent would reach
        // it only after that job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel any running load or expansion and stop the service.
            mCancelled = true;
            if (mLoader != null) {
                mLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true while the file is read.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a load that finished but was
                    // cancelled meanwhile is reported as an error, not as loaded.
                    if (mCancelled || (mLoader != null && mLoader.isCancelled()) ||
                            (mExpander != null && mExpander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Loading failed. Send a broadcast.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, for example STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why no playlist came back.
                        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Loading succeeded.
                        broadcastLoaded(playlist, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expand the last playlist.
                Playlist base = sLastPlaylist;
                Playlist expansion = null;
                String basePlaylistId = null;
                if (base != null) {
                    basePlaylistId = base.id;
                    Resources res = getResources();
                    final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descresId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. In that case savePlaylist later rejects it
                    // and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (mCancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (res != null) {
                        mExpander = new Playlist.PlaylistExpander(base.id, base.name);
                        if (mExpander != null) {
                            String[] filenames = res.getStringArray(filenamesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descresId);
                            String[] trackTypes = res.getStringArray(typesResId);

                            // The expander starts from the base playlist's tracks, and the
                            // resource arrays are appended by expand. Every resource id defaults
                            // to 0 when its extra is absent.
                            mExpander.items = base.items;
                            mExpander.titles = base.titles;
                            mExpander.descriptions = base.descriptions;
                            mExpander.trackTypes = base.trackTypes;
                            expansion = mExpander.expand(filenames, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation takes precedence over a null expansion, so a cancel() during
                    // expand reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (mExpander != null && mExpander.isCancelled()) {
                        // cancel() got called.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expansion == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        setStatus(EXPANDED);
                        // AudioService is told before the broadcast, and broadcastExpanded then
                        // replaces sLastPlaylist, so a later save writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expansion);
                        broadcastExpanded(expansion);

                        if (saveAfterExpanding) {
                            savePlaylist(expansion, filename);
                        }
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist lastPlaylist = sLastPlaylist;
                // Saves whatever playlist was last loaded or expanded. A null playlist or a null
                // or empty filename ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                long startTimeMillisecs = System.currentTimeMillis();
                mLoader.load(this, filename);
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    long lastModifiedMillisecs = mLoader.timestamp;
                    // Age is measured from before the load began. For example, with
                    // maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms earlier, the age
                    // exceeds the limit, so the status is STALE and null is returned. A negative
                    // age, a timestamp after the start, also counts as stale.
                    long ageMillisecs = startTimeMillisecs - lastModifiedMillisecs;
                    if (maxAgeMillisecs > 0 &&
                            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // The cached file is too old.
                        setStatus(STALE);
                    } else {
                        playlist = mLoader.getPlaylist(this);
                        setStatus(FRESH);
                        // Only this branch returns a playlist. Every other path returns null with
                        // the reason left in the status.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (mLoader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status another instance or component last persisted. It returns UNKNOWN if nothing
     * was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        sLastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // The save gets its own loader, which also lets onDestroy and cancel requests reach it
            // through mLoader.
            mLoader = new Playlist.PlaylistLoader(playlist);
            try {
                mLoader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        // The field serves this instance, and the preference lets the static helpers read the
        // status from any context.
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(CATEGORY_DEFAULT);
            // Storing the playlist here makes it the base for later expand and save requests.
            sLastPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(CATEGORY_DEFAULT);
        // Receivers read the failure reason from this extra. The filename and playlist id are
        // added only when known, so either may be absent.
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist expansion) {
        if (expansion != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(CATEGORY_DEFAULT);
            sLastPlaylist = expansion;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
            mBroadcastManager.sendBroadcast(broadcast);
        }
    }

    static Playlist getLastPlaylist() {
        return sLastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }
}
