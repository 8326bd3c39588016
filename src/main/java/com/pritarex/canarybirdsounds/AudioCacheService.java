/*
 * Keeps an in-memory map of audio items keyed by source URI and drives downloading, deleting,
 * saving and loading of that map through other started services, reacting to the broadcasts those
 * services send back. Interface calls forward to the `cache` field, which onCreate fills and
 * onDestroy clears; while it is null, getters return empty values and setters do nothing. Work
 * arrives either as onStartCommand actions or as direct calls from a bound client, and each
 * outcome is re-announced as an AudioCache broadcast. Save and load each track one in-flight
 * filename, and any pending load filename is handed to loadCache once the running save answers.
 * onDestroy unregisters the receivers and saves the map under the last loaded filename.
 */
package com.pritarex.canarybirdsounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding to the map in `cache`, on which it installs its own
 * listener that turns every status change into a STATUS_CHANGE broadcast before notifying the
 * client's listener.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Starts with empty filenames and a fresh map, so interface calls work before onCreate;
	 * onCreate only replaces a null or EMPTY map.
	 */
	public AudioCacheService() {
		loadedFilename = "";
		pendingLoadFilename = "";
		cache = new AudioCacheMap();
	}

	private final Handler handler = new Handler();
	/**
	 * Client listener kept on the service rather than on the map, so it survives the map being
	 * swapped by a load; it is called after the status broadcast.
	 */
	private StoreListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Set by saveCache and cleared by every matching saver reply or by onDestroy; savingFilename
	 * also stops a second save of the same name while one is in flight.
	 */
	private boolean saving;
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Loader counterpart of savingFilename: only loader replies naming this file are acted on, and
	 * a load of the same name is not restarted while it is set.
	 */
	private String loadingFilename;
	private boolean loading;

	/**
	 * Set only by a matching LOADED reply and used by onDestroy as the save target; if no load
	 * ever finished it stays empty and that save is skipped.
	 */
	String loadedFilename;
	/**
	 * Filename waiting to be loaded; each saver reply passes it to loadCache and then empties it.
	 */
	String pendingLoadFilename;
	/**
	 * Declared as the interface, but saveCache and the loader receiver cast it to AudioCacheMap,
	 * so it must hold that class or be null.
	 */
	AudioCacheStore cache;

	// START
	// AudioCacheStore Interface
	@Override public final boolean hasItem(String key) {
		// Each getter below returns a neutral value when the map is gone (false,
		// CacheItem.empty(), Status.NONE or ""), so callers after onDestroy see "not present"
		// instead of failing.
		return (cache != null) ? cache.hasItem(key) : false;
	}
	@Override public final boolean isCached(String key) {
		return (cache != null) ? cache.isCached(key) : false;
	}
	@Override public final CacheItem getItem(String key) {
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}
	@Override public final CacheItem.Status getStatus(String key) {
		return (cache != null)  ? cache.getStatus(key) : CacheItem.Status.NONE;
	}
	@Override public final String getPath(String key) {
		return (cache != null)  ? cache.getPath(key) : "";
	}
	@Override public final String getTempPath(String key) {
		return (cache != null)  ? cache.getTempPath(key) : "";
	}
	@Override public final String getCachePath() {
		return (cache != null)  ? cache.getCachePath() : "";
	}
	@Override public final String createTempPath(String key) {
		return (cache != null)  ? cache.createTempPath(key) : "";
	}
	/**
	 * Stores the client listener on the service only; the map keeps the service's wrapper
	 * listener, which forwards to whatever is stored here at call time.
	 */
	@Override public final void setListener(StoreListener listener) {
		this.listener = listener;
	}
	/**
	 * This setter and the ones below are silently dropped when the map has been cleared.
	 */
	@Override public final void setProgress(String key, int bytesDownloaded) {
		if (cache != null)
			cache.setProgress(key, bytesDownloaded);
	}
	@Override public final void updateItem(String key, int bytesDownloaded, CacheItem.Status status) {
		if (cache != null)
			cache.updateItem(key, bytesDownloaded, status);
	}
	@Override public final void setStatus(String key, CacheItem.Status status) {
		if (cache != null)
			cache.setStatus(key, status);
	}
	@Override public final void setPath(String key, String path) {
		if (cache != null)
			cache.setPath(key, path);
	}
	@Override public final void setDownloaded(String key, boolean isDownloaded) {
		if (cache != null)
			cache.setDownloaded(key, isDownloaded);
	}
	// END
	// AudioCacheStore Interface

	// START
	// Broadcast-related functions
	final void broadcastStatus(String key, CacheItem.Status status)
	{
		// Sends the status as its enum name together with the item key in the FILE extra.
		Intent intent = new Intent();
		intent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pritarex.canarybirdsounds.extra.STATUS", status.name());
		intent.putExtra("com.pritarex.canarybirdsounds.extra.FILE", key);
		sendBroadcast(intent);
	}

	/**
	 * Shared by the saver and loader receivers; unlike the other broadcasts it carries the name in
	 * FILENAME, not FILE.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pritarex.canarybirdsounds.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastError()
	{
		// Generic error with an empty FILE and no ERROR_MESSAGE, used when a worker reports
		// failure without detail.
		Intent intent = new Intent();
		intent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pritarex.canarybirdsounds.extra.FILE", "");
		sendBroadcast(intent);
	}
	// END
	// Broadcast-related functions

	final void saveCache(String filename)
	{
		// Needs a non-empty name, a map, and a name other than the one already being saved. A
		// different name while a save runs starts another save and replaces savingFilename, so
		// replies for the earlier name then fail the match and are dropped.
		if ((filename != null) &&
				(filename.length() > 0) &&
				(cache != null) &&
				!filename.equals(savingFilename)) {

			final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The cast requires the live store to be an AudioCacheMap so it can travel as a
			// Parcelable extra.
			saverIntent.putExtra("com.pritarex.canarybirdsounds.extra.AUDIO_CACHE", ((AudioCacheMap) cache));
			saverIntent.putExtra("com.pritarex.canarybirdsounds.extra.FILENAME", filename);
			saving = true;
			savingFilename = filename;
			// The result comes back as an AudioCacheSaver broadcast handled by
			// AudioCacheSaverReceiver.
			startService(saverIntent);
		}
	}

	final void loadCache(String filename)
	{
		// Same guards as saveCache, against loadingFilename; the reply arrives at
		// AudioCacheLoaderReceiver.
		if ((filename != null) &&
				(filename.length() > 0) &&
				(cache != null) &&
				!filename.equals(loadingFilename)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.pritarex.canarybirdsounds.extra.FILENAME", filename);
			loading = true;
			loadingFilename = filename;
			startService(loaderIntent);

			// Clears the pending name once its load has started, so a later saver reply does not
			// start the same load a second time.
			if (filename.equals(pendingLoadFilename))
				pendingLoadFilename = "";
		}
	}

	/**
	 * Returns true whenever the item is cached and storage is writable, even if the path is empty
	 * or the file is already gone, so the result means a delete was handled, not that a file was
	 * removed. Example: a cached item whose file was removed elsewhere returns true, becomes not
	 * downloaded and READY at once, and no DELETED broadcast is sent.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		boolean deleting = false;

		if ((cache != null) &&
				(fromUri != null) &&
				(fromUri.length() > 0) &&
				(CacheSettings.isStorageWritable()) &&
				cache.isCached(fromUri)) {

			deleting = true;

			final String path = cache.getPath(fromUri);

			if ((path != null) && (path.length() > 0)) {

				if (new File(path).exists()) {

					// The outcome is reported only through this callback; the method has already
					// decided its return value.
					new FileDeleteTask(
							new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onDeleted(boolean deleted) {
									if (deleted) {
										// Update our cache; the service's own setters do nothing once
										// onDestroy has cleared it.
										setDownloaded(fromUri, false);
										// Status goes back to READY, which fires the map listener
										// and a STATUS_CHANGE broadcast before the DELETED
										// broadcast below.
										setStatus(fromUri, CacheItem.Status.READY);
										// Broadcast delete event
										Intent deletedIntent = new Intent();
										deletedIntent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.DELETED");
										deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
										deletedIntent.putExtra("com.pritarex.canarybirdsounds.extra.FROM_URI", fromUri);
										deletedIntent.putExtra("com.pritarex.canarybirdsounds.extra.TO_PATH", path);
										sendBroadcast(deletedIntent);
									} else {
										// On failure the item stays marked downloaded; the error
										// broadcast carries a message built from the path plus the
										// URI in FILE.
										String errorMsg = getString(R.string.unable_to_delete_file, path);
										Intent errorIntent = new Intent();
										errorIntent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.ERROR");
										errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
										errorIntent.putExtra("com.pritarex.canarybirdsounds.extra.ERROR_MESSAGE", errorMsg);
										errorIntent.putExtra("com.pritarex.canarybirdsounds.extra.FILE", fromUri);
										sendBroadcast(errorIntent);
									}
								}
							}
					).execute(path);
				} else {
					// Update our cache
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
		}

		return deleting;
	}

	/**
	 * Maps FileDownloader broadcasts onto item statuses and re-broadcasts them under AudioCache
	 * actions; URIs that the map has no item for are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context ctxt, Intent intent)
		{
			final String intentAction = intent.getAction();

			// DOWNLOADING
			if ("com.pritarex.canarybirdsounds.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {

				final String fromUri = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {

					if (cache.hasItem(fromUri)) {

						final String toPath = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.TO_PATH");
						// Update our status
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Broadcast the download event
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.pritarex.canarybirdsounds.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.pritarex.canarybirdsounds.extra.TO_PATH", toPath);
						sendBroadcast(downloadingIntent);
					}
				}
			}

			// DOWNLOADED
			if ("com.pritarex.canarybirdsounds.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {

				final String fromUri = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {

					if (cache.hasItem(fromUri)) {

						final String toPath = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.TO_PATH");
						// Update our cache
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// Passes the autoplay flag on unchanged, defaulting to false when the
						// downloader's broadcast has none.
						final boolean autoplay = intent.getBooleanExtra("com.pritarex.canarybirdsounds.extra.AUTOPLAY", false);
						// Broadcast the downloaded event
						Intent downloadedIntent = new Intent();
						downloadedIntent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.DOWNLOADED");
						downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadedIntent.putExtra("com.pritarex.canarybirdsounds.extra.FROM_URI", fromUri);
						downloadedIntent.putExtra("com.pritarex.canarybirdsounds.extra.TO_PATH", toPath);
						downloadedIntent.putExtra("com.pritarex.canarybirdsounds.extra.AUTOPLAY", autoplay);
						sendBroadcast(downloadedIntent);
					}
				}

			} else if ("com.pritarex.canarybirdsounds.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {

				final String fromUri = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {

					// A cancelled download only changes the status; the status listener's
					// broadcast is the only notice sent.
					if (cache.hasItem(fromUri))
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
				}

			} else if ("com.pritarex.canarybirdsounds.FileDownloader.broadcast.ERROR".equals(intentAction)) {

				final String fromUri = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {

					if (cache.hasItem(fromUri)) {

						// Status becomes ERROR first, then either the downloader's own message or
						// the generic error is broadcast.
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						// See if our downloader provided any information about the error
						final String errorMsg = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.ERROR_MESSAGE");
						// If we received a specific error message let's send it on to our parent
						if ((errorMsg != null) && (errorMsg.length() > 0)) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.pritarex.canarybirdsounds.extra.ERROR_MESSAGE", errorMsg);
							errorIntent.putExtra("com.pritarex.canarybirdsounds.extra.FILE", fromUri);
							sendBroadcast(errorIntent);
						} else {
							// Otherwise just send a generic error
							broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on replies naming the file being saved; each of SAVED, CANCELLED and ERROR clears
	 * the saving state and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context ctxt, Intent intent)
		{
			final String intentAction = intent.getAction();

			// SAVED
			if ("com.pritarex.canarybirdsounds.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
				final String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.pritarex.canarybirdsounds.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					saving = false;
					savingFilename = "";

					if ((pendingLoadFilename != null) &&
							(pendingLoadFilename.length() > 0)) {
						loadCache(pendingLoadFilename);
						// loadCache already empties the pending name when it starts; this also
						// drops it when loadCache declines, for example when the same name is
						// already loading or the map is gone.
						pendingLoadFilename = "";
					}
				}
				// CANCELLED
			} else if ("com.pritarex.canarybirdsounds.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
				final String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";
					if ((pendingLoadFilename != null) &&
							(pendingLoadFilename.length() > 0)) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				// ERROR
			} else if ("com.pritarex.canarybirdsounds.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
				final String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastError();
					saving = false;
					savingFilename = "";
					if ((pendingLoadFilename != null) &&
							(pendingLoadFilename.length() > 0)) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Acts only on replies naming the file being loaded; LOADED swaps in the loaded map, while
	 * CANCELLED and ERROR only report and clear the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context ctxt, Intent intent)
		{
			final String intentAction = intent.getAction();

			// LOADED
			if ("com.pritarex.canarybirdsounds.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {

				final String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");

				if ((filename != null) && filename.equals(loadingFilename)) {

					loadedFilename = filename;
					// Replaces the whole map with the one from the reply; the previous map and its
					// listener are discarded.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.pritarex.canarybirdsounds.extra.AUDIO_CACHE");

					// A load that finishes for the pending name also settles that request, so it
					// is not loaded again after a save.
					if (filename.equals(pendingLoadFilename))
						pendingLoadFilename = "";

					// Since the Loader creates a new cache object we must set our listener again
					cache.setListener(
							new StoreListener() {
								@Override
								public final void onStatusChanged(String key, CacheItem.Status status) {
									// If someone has set a status listener for this service let's pass it on
									broadcastStatus(key, status);
									if (listener != null)
										listener.onStatusChanged(key, status);
								}
							}
					);
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.pritarex.canarybirdsounds.extra.FILENAME", filename);
					sendBroadcast(loadedIntent);
					// Loading state is cleared last, after the new map is installed and the LOADED
					// broadcast sent.
					loading = false;
					loadingFilename = "";
				}
				// CANCELLED
			} else if ("com.pritarex.canarybirdsounds.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
				final String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
				// ERROR
			} else if ("com.pritarex.canarybirdsounds.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
				final String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Returns true when the item is already cached with its file present (no download,
	 * ALREADY_IN_CACHE broadcast) or when a download request is sent; false with no map, an empty
	 * URI, or unwritable storage. Example: a cached item whose file was deleted elsewhere skips
	 * the early return and is downloaded again.
	 */
	public final boolean download(String fromUri, boolean overwriteFile, boolean autoplay)
	{
		boolean downloading = false;

		if ((cache != null) &&
				(fromUri != null) &&
				(fromUri.length() > 0)) {

			// If file is already cached, don't cache it again unless the caller wants to overwrite the file
			if (!overwriteFile && cache.isCached(fromUri)) {
				// Our cache has this file; just make sure we're synced, and broadcast
				String toPath = cache.getPath(fromUri);
				File audioFile = new File(toPath);
				if (audioFile.exists()) {
					// Resetting to READY keeps the map in step with a file that is known to exist.
					cache.setStatus(fromUri, CacheItem.Status.READY);
					Intent alreadyInCacheIntent = new Intent();
					alreadyInCacheIntent.setAction("com.pritarex.canarybirdsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyInCacheIntent.putExtra("com.pritarex.canarybirdsounds.extra.FROM_URI", fromUri);
					alreadyInCacheIntent.putExtra("com.pritarex.canarybirdsounds.extra.TO_PATH", toPath);
					alreadyInCacheIntent.putExtra("com.pritarex.canarybirdsounds.extra.AUTOPLAY", autoplay);
					sendBroadcast(alreadyInCacheIntent);
					return true;
				}
			}

			// Otherwise (or if the cached file is missing) download it
			if (CacheSettings.isStorageWritable()) {

				// Update our map
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);

				// Make sure the parent directory exists
				new File(cache.getCachePath()).mkdirs();

				// Get a temp path for writing
				String tempPath = cache.createTempPath(fromUri);
				// Stores the temp path on the item first, so the TO_PATH extra below reads it back
				// from the map.
				cache.setPath(fromUri, tempPath);

				// Execute downloader service
				final Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloaderIntent.putExtra("com.pritarex.canarybirdsounds.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.pritarex.canarybirdsounds.extra.TO_PATH", cache.getPath(fromUri));
				downloaderIntent.putExtra("com.pritarex.canarybirdsounds.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.pritarex.canarybirdsounds.extra.AUTOPLAY", autoplay);
				downloaderIntent.putExtra("com.pritarex.canarybirdsounds.extra.OVERWRITE", false); // We'll handle this ourselves
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.pritarex.canarybirdsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloaderIntent);
				downloading = true;
			}
		}

		return downloading;
	}

	// START
	// Lifecycle methods
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action; START and SET_ITEM do nothing beyond having the service
		// started, SAVE_CACHE and LOAD_CACHE fall back to the default file name when none is
		// given.
		final String intentAction = intent.getAction();

		// START
		if (intentAction.equals("com.pritarex.canarybirdsounds.AudioCache.action.START")) {
			// Don't do anything
		// SAVE_CACHE
		} else if (intentAction.equals("com.pritarex.canarybirdsounds.AudioCache.action.SAVE_CACHE")) {
			final String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");
			saveCache((filename != null) && (filename.length() > 0) ? filename : "com.pritarex.canarybirdsounds_cache.dat");
		// LOAD_CACHE
		} else if (intentAction.equals("com.pritarex.canarybirdsounds.AudioCache.action.LOAD_CACHE")) {
			final String filename = intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FILENAME");
			loadCache((filename != null) && (filename.length() > 0) ? filename : "com.pritarex.canarybirdsounds_cache.dat");
		// SET_ITEM
		} else if (intentAction.equals("com.pritarex.canarybirdsounds.AudioCache.action.SET_ITEM")) {
			// Don't do anything
		// DOWNLOAD
		} else if (intentAction.equals("com.pritarex.canarybirdsounds.AudioCache.action.DOWNLOAD")) {
			download(
				intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FROM_URI"),
				intent.getBooleanExtra("com.pritarex.canarybirdsounds.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.pritarex.canarybirdsounds.extra.AUTOPLAY", false)
			);
		// DELETE
		} else if (intentAction.equals("com.pritarex.canarybirdsounds.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.pritarex.canarybirdsounds.extra.FROM_URI"));
		}

		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are delivered.
		return Service.START_NOT_STICKY;
	}

	// START
	// Binding
	@Override public IBinder onBind(Intent intent)
	{
		// Bound clients get a binder holding this service and call its public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all had
		// unbound.
		return true;
	}
	// END
	// Binding

	@Override public void onCreate()
	{
		// Keeps the map made by the constructor unless it is missing or the EMPTY instance.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap();

		// Same wrapper as the loader receiver installs: each status change is broadcast, then
		// passed to the client listener if one is set.
		cache.setListener(
			new StoreListener() {
				@Override
				public final void onStatusChanged(String key, CacheItem.Status status) {
					// If someone has set a status listener for this service let's pass it on
					broadcastStatus(key, status);
					if (listener != null)
						listener.onStatusChanged(key, status);
				}
			}
		);

		// Each receiver is registered once; the null checks pair with onDestroy setting the fields
		// back to null.
		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.pritarex.canarybirdsounds.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pritarex.canarybirdsounds.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.pritarex.canarybirdsounds.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.pritarex.canarybirdsounds.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.pritarex.canarybirdsounds.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.pritarex.canarybirdsounds.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.pritarex.canarybirdsounds.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver(saverReceiver, intentFilter);
			saving = false;
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.pritarex.canarybirdsounds.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.pritarex.canarybirdsounds.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.pritarex.canarybirdsounds.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(loaderReceiver, intentFilter);
			loading = false;
			loadingFilename = "";
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out of
		// these receivers; older versions use the overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}

	/**
	 * Receivers are unregistered first, so this instance does not handle the reply to the final
	 * save.
	 */
	@Override public void onDestroy()
	{
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		// Save our loaded cache if we have one
		saveCache(loadedFilename);

		if (cache != null)
			cache.setListener(null);

		// Detaching the listener and dropping the map turns later interface calls, such as a late
		// delete callback, into no-ops.
		cache = null;
	}
	// END
	// Lifecycle methods
}
