/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * rebuilds the loaded playlist from string-array resources, and SAVE writes it to a private file,
 * while CANCEL is acted on earlier in onStartCommand. Each step goes through setState, which
 * updates the in-memory field and commits its name to shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any context. Outcomes go out as local
 * broadcasts whose STATUS extra is the current state. The static loadedPlaylist links the calls:
 * LOAD or setLoadedPlaylist must fill it before EXPAND or SAVE can work.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488399_PlaylistManager extends IntentService {
    /**
     * Last state passed to setState; broadcastError and the NOT_LOADED broadcast report its name,
     * and onDestroy reads it to leave a save in progress alone.
     */
    private volatile PlaylistState state = PlaylistState.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, builder and cancelled flag are volatile because onStartCommand touches them on
     * the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.Builder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent; nothing here clears it, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /** the loaded playlist */
    private static Playlist loadedPlaylist;

    /**
     * Replaces this.loader with a fresh one and reads the file; returns null with state NOT_FOUND,
     * ERROR_LOADING or STALE on those outcomes, and also returns null, leaving the state the
     * caller set, when the loader ends busy or FAILED.
     */
    private Playlist loadPlaylist(String plFileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (this.loader != null) {
            PlaylistState newState;
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                this.loader.load(this, plFileName);
                // only store the playlist for a non-cancelled async load
                if (!this.loader.isBusy() && this.loader.loadState != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // don't return a playlist that was loaded too long ago
                    long playlistAge = now - this.loader.dbTimeStamp;
                    // A maxAgeMillis of 0 or less turns the age check off; a negative age means
                    // the stored timestamp is in the future and counts as stale too. Example: with
                    // the one-day default of 86,400,000 ms, a playlist stored two days ago has age
                    // 172,800,000 and is rejected.
                    if (maxAgeMillis > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setState(PlaylistState.STALE);
                        return null;
                    }
                    playlist = new Playlist(this.loader, this);
                    setState(PlaylistState.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.publishPlaylist(playlist);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                // A missing file becomes NOT_FOUND; any other read error is logged and becomes
                // ERROR_LOADING, and both fall through to return null.
                newState = PlaylistState.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newState = PlaylistState.ERROR_LOADING;
            }
            setState(newState);
        }

        return playlist;
    }

    public Audio488399_PlaylistManager() {
        super("Audio488399_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still reading or writing is marked CANCELLED unless the state is SAVING, so a
        // save under way is not interrupted by this check.
        if (this.state != PlaylistState.SAVING && loader != null) {
            if (loader.loadState == Playlist.PlaylistLoader.LoadState.READING
                    || loader.loadState == Playlist.PlaylistLoader.LoadState.WRITING) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null) {
            // Only a builder that is running or queued is cancelled; a finished one keeps its
            // state.
            if (builder.state == Playlist.Builder.BuildState.RUNNING
                    || builder.state == Playlist.Builder.BuildState.QUEUED) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    static PlaylistState getState(ContextWrapper context) {
        PlaylistState returnVal = PlaylistState.UNKNOWN;
        // Reads the state stored by setState, so it reflects the last committed step even after
        // the service has stopped; with no STATUS entry it returns UNKNOWN. Enum.valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistState name.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            returnVal = PlaylistState.valueOf(prefs.getString("STATUS",
                    PlaylistState.UNKNOWN.name()));
        }
        return returnVal;
    }

    private void setState(PlaylistState state) {
        this.state = state;

        // save the new state in preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", state.name());
                // commit writes synchronously, so a getState call made right after this returns
                // sees the new value.
                ed.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file is touched, so isLoading reports true for the
                // whole load.
                setState(PlaylistState.LOADING);

                final String plFileName = intent.getStringExtra(
                        "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is one day.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (plFileName != null && !"".equals(plFileName)) {
                    Playlist pl = loadPlaylist(plFileName, maxAgeMillis);
                    // Cancellation is checked after the load and wins over a loaded playlist: the
                    // result is dropped, the state becomes CANCELLED_LOADING and an ERROR
                    // broadcast is sent instead of LOADED.
                    if (cancelled
                            || (loader != null && loader.isBusy())
                            || (this.builder != null && this.builder.isBusy())) {
                        // cancelled, exiting
                        setState(PlaylistState.CANCELLED_LOADING);
                        broadcastError(plFileName, null);
                        return;
                    } else if (pl == null) {
                        // no playlist was loaded
                        Intent response = new Intent();
                        response.setAction(
                                "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason set during loading, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, or LOADING when the loader ended FAILED.
                        response.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.STATUS",
                                state.name());
                        response.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME",
                                plFileName);
                        broadcastManager.sendBroadcast(response);
                        return;
                    } else {
                        // broadcast the good news
                        Intent response = new Intent();
                        response.setAction(
                                "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is set before sending, so a receiver can call
                        // getLoadedPlaylist as soon as the broadcast arrives.
                        loadedPlaylist = pl;
                        response.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME",
                                plFileName);
                        response.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.PLAYLIST_ID",
                                pl.playlistId);
                        broadcastManager.sendBroadcast(response);
                        return;
                    }
                } else {
                    // no filename
                    setState(PlaylistState.ERROR_LOADING);
                    broadcastError(plFileName, null);
                    return;
                }
            } else if ("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.action.EXPAND".equals(action)) {
                // all this needs to be done here in case the service is killed
                // in the middle of expanding the playlist.
                setState(PlaylistState.EXPANDING);

                // EXPAND works on the static playlist, so LOAD or setLoadedPlaylist must have
                // filled it; otherwise it reports ERROR_EXPANDING.
                Playlist pl = getLoadedPlaylist();
                if (pl == null) {
                    setState(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPl = null;
                // The id is kept apart so later error broadcasts can name the playlist even when
                // no new playlist was built.
                String dbPlaylistId = pl.playlistId;
                Resources r;
                String plFileName;
                String[] plFiles, plTitles, plDescriptions, plTrackTypes;
                int plFilesId, plTitlesId, plDescriptionsId, plTrackTypesId;
                boolean saveAfterExpanding = false;

                // Each resource id extra defaults to 0 when absent; the four arrays are read
                // together and handed to the builder side by side.
                plFilesId = intent.getIntExtra(
                        "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILES_RES_ID", 0);

                plTitlesId = intent.getIntExtra(
                        "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.TITLES_RES_ID", 0);

                plDescriptionsId = intent
                        .getIntExtra(
                                "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);

                plTrackTypesId = intent.getIntExtra(
                        "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                plFileName = intent.getStringExtra(
                        "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME");

                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(plFileName)
                        && intent.getBooleanExtra(
                                "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                if (this.cancelled) {
                    setState(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, pl.playlistId);
                    return;
                } else if (pl != null && (r = getResources()) != null) {
                    // The builder reuses the playlist's id and source, and the fields copied below
                    // keep owner, name, tag and version, so only the tracks change.
                    builder = new Playlist.Builder(pl.playlistId, pl.source);
                    if (builder != null) {
                        // read the resources (this happens here in order to
                        // support
                        // generating the playlist from another context,
                        // eg: from a service
                        plFiles = r.getStringArray(plFilesId);
                        plTitles = r.getStringArray(plTitlesId);
                        plDescriptions = r.getStringArray(plDescriptionsId);
                        plTrackTypes = r.getStringArray(plTrackTypesId);
                        // need to take the name, tag, and owner ID from the
                        // existing playlist
                        builder.ownerId = pl.ownerId;
                        builder.name = pl.name;
                        builder.tag = pl.tag;
                        builder.version = pl.version;
                        newPl = builder.setTracks(plFiles, plTitles,
                                plDescriptions, plTrackTypes).build();
                    }
                }

                // A builder that still reports busy after build is treated as cancelled, and the
                // ERROR broadcast names the original playlist id.
                if (builder != null && builder.isBusy()) {
                    setState(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, dbPlaylistId);
                    return;
                }

                if (newPl != null) {
                    // AudioService hears about the new playlist before the EXPANDED broadcast, and
                    // loadedPlaylist is swapped before sending so receivers read the expanded
                    // copy.
                    setState(PlaylistState.EXPANDED);
                    AudioService.notifyExpanded(newPl);
                    if (newPl != null) {
                        // successful expansion
                        Intent response = new Intent();
                        response.setAction(
                                "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPl;
                        response.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.PLAYLIST_ID",
                                newPl.playlistId);
                        broadcastManager.sendBroadcast(response);
                    }
                    // An optional save runs last and moves the state on to SAVED or ERROR_SAVING,
                    // with its own broadcast after the EXPANDED one.
                    if (saveAfterExpanding) {
                        this.savePlaylist(newPl, plFileName);
                    }
                } else {
                    // broadcast the broken news
                    setState(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, dbPlaylistId);
                }
                return;
            } else if ("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is loaded to the FILENAME extra; savePlaylist
                // checks both and reports ERROR_SAVING if either is missing.
                setState(PlaylistState.SAVING);
                savePlaylist(getLoadedPlaylist(),
                        intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME"));
            } else if ("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, ahead of queued work, so a CANCEL
        // can reach a load or build that onHandleIntent is running; the CANCEL intent is still
        // queued afterwards and does nothing there.
        if (intent != null && "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a new loader that wraps the playlist, tracking WRITING, WRITTEN or FAILED on
     * it, and ends with SAVED plus a PLAYLIST_SAVED broadcast or ERROR_SAVING plus an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist pl, final String plFileName) {
        if (pl == null || plFileName == null || "".equals(plFileName)) {
            setState(PlaylistState.ERROR_SAVING);
            broadcastError(plFileName, null);
            return;
        }

        setState(PlaylistState.SAVING);

        // this.loader now points at the writer, so a CANCEL arriving during the save can mark it
        // CANCELLED, while onDestroy leaves it alone because the state is SAVING.
        this.loader = new Playlist.PlaylistLoader(pl);

        if (this.loader == null) {
            return;
        }

        try {
            this.loader.loadState = Playlist.PlaylistLoader.LoadState.WRITING;
            DataOutputStream out = null;
            try {
                // openFileOutput with MODE_PRIVATE writes into the app's private files directory
                // and replaces any file of that name.
                out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(plFileName, MODE_PRIVATE)));
                this.loader.write(out);
                this.loader.loadState = Playlist.PlaylistLoader.LoadState.WRITTEN;
            } catch (IOException ioe) {
                // The loader is marked FAILED before rethrowing, and the outer catch turns the
                // error into ERROR_SAVING.
                this.loader.loadState = Playlist.PlaylistLoader.LoadState.FAILED;
                throw ioe;
            } finally {
                if (out != null) {
                    try {
                        try {
                            // close sits in a finally so the stream is closed even if flush
                            // throws; an error from either also ends in the outer catch.
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } catch (IOException ioe) {
                        throw ioe;
                    }
                }
            }

            // Reached only when write, flush and close all succeeded.
            setState(PlaylistState.SAVED);
            // broadcast the good news
            Intent response = new Intent();
            response.setAction(
                    "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME", plFileName);
            broadcastManager.sendBroadcast(response);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setState(PlaylistState.ERROR_SAVING);
            broadcastError(plFileName, null);
        }
    }

    /**
     * STATUS is taken from the current state, so callers set the failure state first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String plFileName, String dbPlaylistId) {
        // broadcast the broken news
        Intent response = new Intent();
        response.setAction("com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.STATUS", state.name());
        if (plFileName != null) {
            response.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME",
                    plFileName);
        }
        if (dbPlaylistId != null) {
            response.putExtra(
                    "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.PLAYLIST_ID",
                    dbPlaylistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    /**
     * static method to return the currently loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * static method to set the currently loaded playlist
     */
    static void setLoadedPlaylist(Playlist pl) {
        // Lets other components supply the playlist that EXPAND and SAVE use without running LOAD.
        loadedPlaylist = pl;
    }

    /**
     * action to generate the Intent to start an async. load of a playlist file
     */
    static Intent createLoadIntent(Context context, final String plFileName) {
        // Builds an explicit intent to this service; the max age of 0 switches off the staleness
        // check, unlike a LOAD intent without that extra, which gets a one-day limit.
        Intent intent = new Intent(
                "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.action.LOAD", null, context,
                Audio488399_PlaylistManager.class);

        // the playlist filename
        intent.putExtra("com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.FILENAME", plFileName);
        // the maximum age of the playlist
        intent.putExtra(
                "com.velsafen.ta3alom.logha.alfarancia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * static method of checking if the playlist manager is currently loading
     * data
     * 
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading too; since the state is persisted, a service stopped
        // mid-load leaves LOADING or EXPANDING stored and this keeps returning true until the next
        // setState.
        PlaylistState state = getState(context);
        return state == PlaylistState.LOADING
                || state == PlaylistState.EXPANDING;
    }

    /**
     * static method for checking if the playlist manager is currently expanding
     * a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistState state = getState(context);
        return state == PlaylistState.EXPANDING;
    }

    /**
     * static method for checking if the playlist manager is currently saving a
     * playlist
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistState state = getState(context);
        // EXPANDING counts as saving here as well as SAVING itself.
        return state == PlaylistState.EXPANDING
                || state == PlaylistState.SAVING;
    }

    /**
     * Returns the prefix shared by the playlist manager's actions
     */
    public static String getActionPrefix() {
        // Action strings start with this prefix, but the extra keys use a shorter prefix without
        // Audio488399, so they cannot be built from it.
        return "com.velsafen.ta3alom.logha.alfarancia.Audio488399.PlaylistManager.";
    }
}
