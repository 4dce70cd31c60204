/*
 * A background IntentService that loads, saves and expands a Playlist on its worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through Playlist.PlaylistLoader, SAVE writes the static loadedPlaylist, and
 * EXPAND builds a new playlist with Playlist.PlaylistExpander from the loaded one plus
 * string-array resources. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static helpers such as isLoading can check progress from any context. A
 * CANCEL intent is acted on in onStartCommand, on the main thread, where it flags the running
 * loader and expander and stops the service.
 */
package com.ralronia.alkahff21;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607617648_f366ef4492_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME=
        "com.ralronia.alkahff21";
    /**
     * Besides prefixing the actions and broadcasts, NAMESPACE is also the name of the shared
     * preferences file that holds the status.
     */
    private static final String NAMESPACE=
        "com.ralronia.alkahff21.Audioplayer_1607617648_f366ef4492."
            +"PlaylistManager";
    public static String getPrefsPrefix() {
        return NAMESPACE +".";
    }

    // intent actions
    private static final String ACTION_LOAD=
        NAMESPACE +".action.LOAD";
    private static final String ACTION_SAVE=
        NAMESPACE +".action.SAVE";
    private static final String ACTION_EXPAND=
        NAMESPACE +".action.EXPAND";
    private static final String ACTION_CANCEL=
        NAMESPACE +".action.CANCEL";

    // intent extra keys
    private static final String EXTRA_FILENAME=
        PACKAGE_NAME +".PlaylistManager.extra.FILENAME";
    /**
     * The value is in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE=
        PACKAGE_NAME +".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus constant name, so a receiver can learn why a load failed or an
     * error was broadcast.
     */
    public static final String EXTRA_STATUS=
        PACKAGE_NAME +".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID=
        PACKAGE_NAME +".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID=
        PACKAGE_NAME +".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID=
        PACKAGE_NAME +".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID=
        PACKAGE_NAME +".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID=
        PACKAGE_NAME +".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING=
        PACKAGE_NAME +".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // intent broadcasts
    public static final String BROADCAST_PLAYLIST_SAVED=
        NAMESPACE +".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED=
        NAMESPACE +".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED=
        NAMESPACE +".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED=
        NAMESPACE +".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR=
        NAMESPACE +".broadcast.ERROR";

    // shared preference keys
    public static final String PREF_STATUS="STATUS";

    /**
     * The loader for the current load or save. It is volatile because onStartCommand and onDestroy
     * run on the main thread and set its cancel state while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * This field is static, so it survives across service instances. SAVE and EXPAND read it, and
     * each successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus. broadcastError and the NOT_LOADED broadcast
     * read it to report the cause.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class. Every later intent handled by
     * the same instance therefore takes the cancelled path.
     */
    private volatile boolean cancelled;

    public Audioplayer_1607617648_f366ef4492_PlaylistManager() {
        super("Audioplayer_1607617648_f366ef4492_PlaylistManager");
    }

    /**
     * The max age is set to 0, so a load started from this intent accepts the file however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent=new Intent(ACTION_LOAD, null,
                                 context, Audioplayer_1607617648_f366ef4492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status is left unchanged, so it stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist=null;
        playlistFile=new Playlist.PlaylistLoader();
        if (playlistFile!=null) {
            PlaylistStatus loadedStatus;
            try {
                // The time is taken before the read, so the time spent loading does not count
                // toward the file's age.
                long now=System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return playlist;

                long age=now-playlistFile.timestamp;
                // Example: with maxAge 86,400,000 and a file written 3,600,000 ms ago, age is
                // within range and the playlist is FRESH. A timestamp later than now gives a
                // negative age, which is STALE unless maxAge is zero or less.
                if (maxAge<=0l || (age>=0l && age<=maxAge)) {
                    playlist=playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of it; in the reverse order, a missing file would be reported as
                // ERROR_LOADING.
                loadedStatus=PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadedStatus=PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadedStatus);
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING and an error broadcast. On success the method returns early, after SAVED and
     * the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile points any cancel from onStartCommand at this save rather
            // than at an earlier load.
            playlistFile=new Playlist.PlaylistLoader(playlist);
            if (playlistFile!=null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when the key is absent. A stored
     * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=context.getSharedPreferences(NAMESPACE,
            MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREF_STATUS)) {
            status=PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, status.name()));
        }
        return status;
    }

    private void saveStatusPref(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs=getSharedPreferences(NAMESPACE,
            MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * The field is assigned before the preference is written, and callers broadcast only
     * afterwards, so broadcastError always sends the status just set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status=newStatus;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and the playlist ID are added only when non-null, so receivers must accept
     * either one missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist=playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        // EXPANDING counts both as loading here and as saving in isSaving, so callers treat an
        // expand as busy in both senses.
        return (status==PlaylistStatus.LOADING
                || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return (status==PlaylistStatus.SAVING
                || status==PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcastManager. It is set here, before any intent reaches
        // onHandleIntent.
        broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not flagged while the status is SAVING, so a write in progress can finish;
        // the expander is cancelled regardless.
        if (status!=PlaylistStatus.SAVING) {
            if (playlistFile!=null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.cancelState=Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        }

        if (playlistExpander!=null && (playlistExpander.isPending()
                                       || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (one day) applies only when the extra is absent;
                // createLoadIntent always puts 0.
                final long maxAge=intent.getLongExtra(EXTRA_MAX_AGE,
                    24*3600*1000);
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist=loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. A cancelled load leaves the
                    // status at LOADING inside loadPlaylist and is reported here as
                    // CANCELLED_LOADING.
                    if (cancelled
                        || (playlistFile!=null && playlistFile.isCancelled())
                        || (playlistExpander!=null
                            && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist!=null) {
                        if (playlist!=null) {
                            Intent resultIntent=new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so receivers that
                            // call getLoadedPlaylist see the new one.
                            loadedPlaylist=playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent=new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells listeners why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that the null check and the expansion below use the
                // same playlist.
                Playlist src=loadedPlaylist;
                if (src==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist=null;
                String playlistId=src.id;
                int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
                int typesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. With the flag true, savePlaylist then rejects
                // the null name and ends in ERROR_SAVING after EXPANDED.
                boolean saveAfterExpanding=(!"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                    return;
                } else {
                    Resources res=getResources();
                    if (res!=null) {
                        playlistExpander=new Playlist.PlaylistExpander(src.id, src.name);
                        if (playlistExpander!=null) {
                            String[] files=res.getStringArray(filesResId);
                            String[] titles=res.getStringArray(titlesResId);
                            String[] descrs=res.getStringArray(descrsResId);
                            String[] types=res.getStringArray(typesResId);
                            // The expander starts from the source playlist's items, titles,
                            // descriptions and track types, and expand receives the four arrays
                            // read from resources.
                            playlistExpander.items=src.items;
                            playlistExpander.titles=src.titles;
                            playlistExpander.descriptions=src.descriptions;
                            playlistExpander.trackTypes=src.trackTypes;
                            playlist=playlistExpander.expand(files, titles, descrs, types)
                                .build();
                        }
                    }
                }

                // A cancel that reaches the expander during expand is reported as
                // CANCELLED_EXPANDING even if a playlist was built.
                if (playlistExpander!=null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the static playlist is replaced and the
                    // EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist!=null) {
                        Intent resultIntent=new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist=playlist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save overwrites the EXPANDED status with SAVED or ERROR_SAVING and
                        // sends its own broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent handles queued intents one at a time. Catching CANCEL here lets it reach
        // a job that is already running. The intent is still passed to super, and onHandleIntent
        // ignores it. stopSelf leads to onDestroy, which cancels anything still pending.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled=true;
            if (playlistFile!=null)
                playlistFile.cancelState=Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            if (playlistExpander!=null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }

}
