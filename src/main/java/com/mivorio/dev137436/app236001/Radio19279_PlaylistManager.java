package com.mivorio.dev137436.app236001;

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

/**
 *  A service to manage the loading, expansion, and saving of playlists
 *  in the background using the following actions:
 *
 *  - {@link #ACTION_LOAD}: load a playlist file and parse it into memory
 *  - {@link #ACTION_EXPAND}: expand (resolve) the tracks in a loaded playlist
 *  - {@link #ACTION_SAVE}: save a (loaded/expanded) playlist from memory to a file
 *  - {@link #ACTION_CANCEL}: cancel loading, expanding, or saving
 *
 */
public class Radio19279_PlaylistManager extends IntentService {

    /**
     * Default used only when a load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private final static long DEFAULT_MAX_AGE_IN_MILLISECS = DateUtils.DAY_IN_MILLIS; // playlists over 24 hrs old are stale.

	/**
	 *
	 * Action to load a playlist file from storage and parse it into memory
	 *
	 * The parameters must contain {@link #EXTRA_FILENAME}.  Optionally, they can also
	 * include {@link #EXTRA_MAX_AGE_MILLISECS}; if provided, it is the number of millisecs
	 * after which a file is considered stale (and is not loaded).
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 *
	 * Creates an Intent to asynchronously load a playlist file from storage with all of the parameters preset
	 * that would be used in the ACTION_LOAD intent.
	 *
	 * @param context a context
	 * @param filename name of the playlist file to load
	 * @return intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio19279_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off in loadPlaylist, so this intent loads a
		// file of any age. The 24-hour default applies only when the extra is absent. It is put as
		// a long extra, which getLongExtra can read back.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 *
	 * Loads a playlist and returns it
	 *
	 * @param filename the short filename of the playlist to load
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Returns null when the file is missing, unreadable, stale, cancelled or in ERROR state.
		// The status says which, except for ERROR and cancelled files, which set none here.
		Playlist pl = null;

		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// CANCELLED while the load runs.
		playlistFile = new Playlist.PlaylistFile();

		try {
			// Taken before the load so the time spent reading does not count toward the file's
			// age.
			final long now = System.currentTimeMillis();

			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.ERROR) {
				final long age = now - playlistFile.timestamp;

				// A negative age (timestamp in the future) is also stale, but only when a positive
				// max age is given. Example: max age 86400000, timestamp 90000000 ms before now
				// gives age 90000000, so the file is stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// Playlist is stale
					setStatus(LoadStatus.STALE);
				} else {
					pl = new Playlist(playlistFile, this);
					setStatus(LoadStatus.FRESH);

                    // AudioService hears of the playlist before it becomes current;
                    // broadcastLoadedPlaylist sets that later.
                    AudioService.onPlaylistLoaded(pl);
                }
			}
		} catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}

		return pl;
	}

	/**
	 *
	 * Reads the current load status from the preferences file.
	 *
	 * @param context a context
	 */
	static LoadStatus readStatus(final ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;

		// The same file and mode that setStatus writes to.
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS)) {
			// setStatus stores status.name(), which valueOf maps back; any other stored string
			// makes valueOf throw.
			status = LoadStatus.valueOf(settings.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

    /**
     * Only actions and broadcasts use this prefix. The EXTRA_ keys and the preferences file name
     * are spelled out in full below.
     */
    private final static String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev137436.app236001.Radio19279.PlaylistManager.";

    /**
	 *
	 * Broadcast upon error loading a playlist
	 *
	 * The parameters will contain {@link #EXTRA_STATUS}; if known, it will also
	 * include {@link #EXTRA_FILENAME} or {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String PLAYLIST_BROADCAST_ERROR =  getActionPrefix() + "broadcast.ERROR";

	/**
	 *
	 * Action to cancel the expanding, loading, or saving of a playlist
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 *
	 * Action to expand a loaded playlist in memory
	 *
	 * The parameters for this action must include FILES_RES_ID and TITLES_RES_ID.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 *
	 * Broadcast upon expanding a playlist file
	 *
	 * The parameters will contain {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String PLAYLIST_BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 *
	 * Broadcast upon saving a playlist file
	 *
	 * The parameters will contain {@link #EXTRA_FILENAME}.
	 */
    private static final String PLAYLIST_BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 *
	 * Broadcast upon completely loading a playlist file
	 *
	 * The parameters will contain {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
	 */
    private static final String PLAYLIST_BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 *
	 * Broadcast upon not completely loading a playlist file for any reason
	 *
	 * The parameters will contain {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
	 */
	private static final String PLAYLIST_BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 *
	 * Action to save an expanded playlist in memory to a file
	 *
	 * The parameters for this action must include {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// The following are used with the ACTION_LOAD and ACTION_SAVE intents
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app236001.PlaylistManager.extra.FILENAME";

	// The following are used with the PLAYLIST_BROADCAST* intents
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app236001.PlaylistManager.extra.PLAYLIST_ID";

	// The status name sent with the error and not-loaded broadcasts
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app236001.PlaylistManager.extra.STATUS";

	/**
	 * Read with getLongExtra, so it must be put as a long. An int extra of the same name is not
	 * returned, and the 24-hour default applies instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app236001.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// The following are used with the ACTION_EXPAND intent
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app236001.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app236001.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app236001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app236001.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Ignored when EXTRA_FILENAME is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app236001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The following are used for preferences saved in the preferences file
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev137436.app236001.Radio19279.PlaylistManager";

	/**
	 * Key in the PREFERENCES_FILENAME file holding the LoadStatus name.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * The {@link LocalBroadcastManager} that we use for broadcasting
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 *
	 * The status of the playlist currently being loaded, expanded, or saved
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Static, so it outlives a service instance and is what getCurrentPlaylist returns to other
	 * components. It is set by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The playlist expander being driven by an action invocation
	 */
	private volatile Playlist.Builder playlistExpander;

	/**
	 * The playlist file being driven by this action invocation
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * True when a cancel has been requested or not
	 */
	private volatile boolean cancelRequested;

    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread.
     */
    public Radio19279_PlaylistManager() {
		super("Radio19279_PlaylistManager");
	}

	/**
	 *
	 *	Returns a non-empty prefix for playlist actions that is used by all playlist actions,
     *	which guarantees that if another app does the same, those actions represent different intents
	 *
	 *	@return a unique-to-this-app prefix for playlist actions
	 */
	public static String getActionPrefix() {
		return PLAYLIST_ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 *
	 * Returns true if the manager is currently expanding
	 *
	 * @param context a context
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Status comes from preferences, so it can be read from outside the service instance.
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 *
	 * Returns true if the manager is currently loading
	 *
	 * @param context a context
	 */
	static boolean isLoading(final ContextWrapper context) {
		final LoadStatus status = readStatus(context);

		// EXPANDING counts as loading.
		return status == LoadStatus.LOADING
				|| status == LoadStatus.EXPANDING;
	}

	/**
	 *
	 * Returns true if this manager is currently saving
	 *
	 * @param context a context
	 */
	static boolean isSaving(final ContextWrapper context) {
		final LoadStatus status = readStatus(context);

		// EXPANDING counts as saving too, since an expand can end in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == LoadStatus.SAVING
				|| status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a save is running, mark a playlist file still in progress as cancelled,
		// and cancel an expansion still in progress.
		if (status != LoadStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
					|| playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.Builder.ExpanderState.PENDING
					|| playlistExpander.state == Playlist.Builder.ExpanderState.EXPANDING) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// LOAD
		// A request to load a playlist file from storage (and parse it into memory)

		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is checked, so LOADING is visible for the whole request.
			setStatus(LoadStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);

			// Load the playlist here and make it the current one.
			Playlist pl = null;
			// A null or empty filename reads no file and ends in ERROR_LOADING plus an error
			// broadcast.
			if (filename != null && !"".equals(filename)) {
				pl = loadPlaylist(filename, maxAgeInMillisecs);
				// Checked after the load returns. A cancelled load broadcasts an error even if a
				// playlist was parsed, and that playlist is not made current.
				if (cancelRequested
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (pl != null) {
					broadcastLoadedPlaylist(filename, pl);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist set, such as STALE or NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}

		// EXPAND
		// Requested expansion of a (presumably) loaded playlist in memory.

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);
			final String playlistId;

			// Expand the current playlist and return it (whether or not the calling activity and/or
			//	fragment are still active)
			final Playlist pl = getCurrentPlaylist();
			final Playlist expandedPl;

            if (pl != null) {
				playlistId = pl.id;
				// All four resource IDs must be supplied. A missing one defaults to 0, which
				// getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ! "".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before expansion starts skips it entirely.
				if (cancelRequested) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					expandedPl = null;
				} else {
					final Resources res = getResources();
					if (res != null) {
						// Held in the field so onStartCommand and onDestroy can cancel it
						// during addTracks or build.
						playlistExpander = new Playlist.Builder(pl.id, pl.name);
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						// Carries these over from the loaded playlist so the expanded one
						// keeps them.
						playlistExpander.settings = pl.settings;
						playlistExpander.metadata = pl.metadata;
						playlistExpander.attributes = pl.attributes;
						playlistExpander.extras = pl.extras;
						expandedPl = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						expandedPl = null;
					}
				}

				// A cancel during expansion wins over any result that build returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPl != null) {
						setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPl);

                        // broadcastExpandedPlaylist makes expandedPl current before the save below
                        // runs.
                        broadcastExpandedPlaylist(expandedPl);

                        if (saveAfterExpanding) {
							savePlaylist(expandedPl, filename);
                        }
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				// No playlist is current, so nothing can be expanded.
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}

		// SAVE
		// Save an expanded playlist to storage.

		else if (ACTION_SAVE.equals(action)) {
			setStatus(LoadStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Save the playlist here.
			final Playlist pl = getCurrentPlaylist();

			// Saves whatever is current. A null playlist or a null or empty filename ends in
			// ERROR_SAVING.
			savePlaylist(pl, filename);
		}

		// CANCEL
		// A request to cancel the current request

		else if (ACTION_CANCEL.equals(action)) {
			// This cancel request is handled in onStartCommand(), not onHandleIntent().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker
			// thread. A cancel therefore takes effect during the running request instead of
			// waiting in the queue behind it.
			if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Volatile fields, so the worker thread sees this flag and the state changes
				// below.
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 *
	 * Saves a playlist in memory to a file in storage
	 *
	 * @param pl the playlist to save
	 * @param filename the short file name of the playlist file
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		// Anything failing this check falls through to ERROR_SAVING below.
		if (pl != null && filename != null && !"".equals(filename)) {
			// Save the playlist here.
			setStatus(LoadStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pl);
			try {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
				DataOutputStream s = null;
				try {
					// MODE_PRIVATE writes the file in app-private storage and replaces any
					// existing file of that name.
					s = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
							Context.MODE_PRIVATE)));
					playlistFile.write(s);
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.COMPLETED;
				} catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
					// Rethrown so the outer catch skips SAVED and the code falls through to
					// ERROR_SAVING.
					throw e;
				} finally {
					if (s != null) {
						// Runs on failure too; an IOException from flush or close also ends in
						// ERROR_SAVING, and the stream is closed even when flush fails.
						try {
							s.flush();
						} finally {
							s.close();
						}
					}
				}
				setStatus(LoadStatus.SAVED);
				broadcastSavedPlaylist(filename);
				// Returns early so the error path below runs only on failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 *
	 * Sets the current load status and records it in persistent storage
	 *
	 * @param status the new status
	 */
	private void setStatus(final LoadStatus status) {
		// The field is set first because broadcasts read it. commit writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 *
	 * Broadcasts an error
	 *
	 * @param filename the short filename of the playlist, if known
	 * @param playlistId the unique play list ID, if known
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The name of the status most recently passed to setStatus.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 *
	 * Broadcasts that the playlist was loaded into memory
	 *
	 * @param filename the short filename of the playlist
	 * @param pl the playlist in memory
	 */
	private void broadcastLoadedPlaylist(final String filename, final Playlist pl) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Made current before the broadcast so receivers calling getCurrentPlaylist get this
		// playlist.
		setCurrentPlaylist(pl);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 *
	 * Broadcasts that the playlist was expanded in memory
	 *
	 * @param pl the playlist in memory
	 */
	private void broadcastExpandedPlaylist(final Playlist pl) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_BROADCAST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Made current before the broadcast so receivers, and a save after expanding, use the
		// expanded playlist.
		setCurrentPlaylist(pl);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 *
	 * Broadcast that the playlist file was saved
	 *
	 * @param filename the short filename of the playlist
	 */
	private void broadcastSavedPlaylist(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
