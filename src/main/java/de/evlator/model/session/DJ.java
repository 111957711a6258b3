/*
 * Downloads an announcer sound for a station and train, then plays it through one shared
 * MediaPlayer and marks the calling view as activated while it plays. callForAnnouncer hands the
 * inputs to loadAnnouncerSound. That method either answers from the in-memory cache of downloaded
 * files or queues a download on a background HandlerThread. The worker posts the result back to
 * the main looper, which moves the entry from the in-flight map into the cache and calls the
 * listener. Both maps are guarded by sSoundLock and keyed by the URL's hashCode. initialize must
 * run first, because it stores the context and creates both handlers.
 */
package de.evlator.model.session;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;

import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.net.http.HttpClient;
import de.evlator.player_library.net.http.HttpClientFileDownloadTask;
import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class DJ {
	private static final String TAG = "DJ";

	/**
	 * The first code goes to the background handler; the other two come back to the foreground
	 * handler.
	 */
	private static final int MSG_LOAD_ANNOUNCER_SOUND         = 1;
	private static final int MSG_LOAD_ANNOUNCER_SOUND_SUCCESS = 2;
	private static final int MSG_LOAD_ANNOUNCER_SOUND_FAILED  = 3;

	/**
	 * Bit in sFlags that records that initialize has run.
	 */
	private static final int FLAG_INITIALIZED = 1;

	/**
	 * Set to IDLE after each create or reset, PREPARED when preparation finishes and ERROR from
	 * the error listener. NUM_STATES is only the starting value before any player exists.
	 */
	private enum State {
   		IDLE,
   		PREPARED,
	   	ERROR,
	   	NUM_STATES
	}

	private static State sPlayerState = State.NUM_STATES;

	private static volatile int sFlags;

	/**
	 * One player is reused for every announcement; initOrResetPlayer creates it on first use.
	 */
	private static MediaPlayer sPlayer;
	private static Context sContext;
	private static BackgroundHandler sBackgroundHandler;
	private static ForegroundHandler sForegroundHandler;

	/**
	 * Guards sSounds and sSoundsOnLoad. The worker thread only writes the file field of a Sound
	 * object, which is also held in sSoundsOnLoad.
	 */
	private static ReentrantLock sSoundLock = new ReentrantLock();
	@NonNull
	private static final SparseArrayCompat<Sound> sSounds = new SparseArrayCompat<>();
	@NonNull
	private static final SparseArrayCompat<Sound> sSoundsOnLoad = new SparseArrayCompat<>();

	/**
	 * View from the latest callForAnnouncer, which may be null; its activation is switched on at
	 * start and off at completion or stop.
	 */
	private static View sCallingView;

	private DJ() {
		//
	}

	/**
	 * Only the first call does any work; later calls are ignored, even with a different context.
	 * Downloads run on a single HandlerThread's looper, so they are processed one at a time in
	 * queue order.
	 */
	@MainThread
	public static void initialize(@NonNull Context context) {
		if ((sFlags & FLAG_INITIALIZED) == 0) {
			// initialize the context
			sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

	        final HandlerThread thread = new HandlerThread(TAG);
	        thread.start();
	        final Looper looper = thread.getLooper();
	        // getLooper blocks until the thread's looper exists and returns null only if the
	        // thread is no longer alive.
	        if (looper == null) {
	        	throw new RuntimeException("Failed to create da dj handler");
	        }
	        sBackgroundHandler = new BackgroundHandler(looper);
	        sForegroundHandler = new ForegroundHandler();


			sFlags |= FLAG_INITIALIZED;
		}
	}

	/**
	 * Brings the player to the idle state. On first use it creates the player and installs its
	 * listeners. Otherwise it resets it, first clearing the view's activation and stopping it if
	 * it is playing. Any throwable is logged and leaves sPlayerState unchanged, which the caller
	 * treats as failure.
	 */
	private static void initOrResetPlayer(final View btn) {
		try {
			if (sPlayer == null) {
				sPlayer = new MediaPlayer();
				sPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						// Playback starts as soon as async preparation completes, and the calling
						// view is marked active.
						DJ.sPlayerState = State.PREPARED;
						try {
							sPlayer.start();
							DJ.activateCallingView(true);
						} catch (IllegalStateException e) {
							Log.e(TAG, e);
						}
					}
				};
				sPlayer.setOnPreparedListener(preparedListener);

				sPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						DJ.activateCallingView(false);
					}
				});

				// The error codes are mapped to names only for the log; unknown codes print as
				// "!". Returning false makes MediaPlayer also call the completion listener, which
				// clears the view's activation.
				sPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
						String strWhat;
						switch (what) {
							case MediaPlayer.MEDIA_ERROR_UNKNOWN:
								strWhat = "MEDIA_ERROR_UNKNOWN";
								break;
							case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
								strWhat = "MEDIA_ERROR_SERVER_DIED";
								break;
							default:
								strWhat = "!";
								break;
						}
						String strExtra;
						switch (extra) {
							case MediaPlayer.MEDIA_ERROR_IO:
								strExtra = "MEDIA_ERROR_IO";
								break;
							case MediaPlayer.MEDIA_ERROR_MALFORMED:
								strExtra = "MEDIA_ERROR_MALFORMED";
								break;
							case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
								strExtra = "MEDIA_ERROR_TIMED_OUT";
								break;
							case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
								strExtra = "MEDIA_ERROR_UNSUPPORTED";
								break;
							default:
								strExtra = "!";
						}
						Log.e("MediaPlayer", "Error occurred: " + strWhat + " / " + strExtra);
						DJ.sPlayerState = State.ERROR;
						return false;
					}
				});
			} else if (sPlayer.isPlaying()) {
				DJ.activateCallingView(false);
				sPlayer.stop();
				sPlayer.reset();
			} else {
				sPlayer.reset();
			}

			// Reached only when nothing above threw.
			sPlayerState = State.IDLE;
		} catch (Throwable t) {
			Log.e(TAG, "Error init media player, " + t);
		}
	}

	private static void activateCallingView(boolean activate) {
		if (DJ.sCallingView != null) {
			DJ.sCallingView.setActivated(activate);
		}
	}

	/**
	 * Stores btn as the view to highlight, then loads the sound. On success it resets the player
	 * and starts async preparation; on failure nothing is played. A later call replaces
	 * sCallingView even while an earlier sound is still playing.
	 */
	@MainThread
	public static void callForAnnouncer(int idStation, String nameStation,
	                                    String idTrain, String trainType,
	                                    @Nullable final View btn) {
		sCallingView = btn;

		loadAnnouncerSound(idStation, nameStation, idTrain, trainType, new LoadAnnouncerSoundListener() {

			@Override
			public void onLoadAnnouncerSoundSuccess(@NonNull final File sound) {
				initOrResetPlayer(btn);
				// The state stays IDLE only if initOrResetPlayer finished without error; any other
				// state means the player could not be readied.
				if (DJ.sPlayerState != State.IDLE) {
					return; // dead player = no talking
				}

				try {
					sPlayer.setDataSource(sContext, Uri.fromFile(sound));
					// prepareAsync returns at once; playback begins in the prepared listener.
					sPlayer.prepareAsync();
				} catch (final Throwable t) {
					Log.e(TAG, "Error set media file");
				}
			}

			@Override
			public void onLoadAnnouncerSoundFailed(@Nullable final String message) {
			}
		});
	}

	/**
	 * Validates the input, builds the URL and its hash key, then either calls the listener from
	 * the cache or queues a download. For example, a cached sound whose file still exists gets
	 * onLoadAnnouncerSoundSuccess before this method returns. A URL already in sSoundsOnLoad
	 * returns without calling the listener at all, so only the first caller hears back.
	 */
	@MainThread
	private static void loadAnnouncerSound(final int idStation, final String nameStation,
	                                       final String idTrain, final String trainType,
	                                       @Nullable final LoadAnnouncerSoundListener listener) {
		Log.d(TAG, "loadAnnouncerSound(...)");
		try {
			sSoundLock.lock();
			// Station name, train id and train type must be valid strings. idStation is not
			// checked.
			if (!Helper.ensureValidString(idTrain) ||
					!Helper.ensureValidString(nameStation) ||
					!Helper.ensureValidString(trainType)) {
				if (listener != null) {
					listener.onLoadAnnouncerSoundFailed("Missing data");
				}
				return;
			}

			final String sUrl = createSoundUrl(idStation, nameStation, idTrain, trainType);
			if (!Helper.ensureValidString(sUrl)) {
				if (listener != null) {
					listener.onLoadAnnouncerSoundFailed("Invalid data");
				}
				return;
			}
			// This key is used for both maps; the same four inputs always give the same URL and
			// therefore the same key.
			final int idSound = sUrl.hashCode();

			Sound sound = sSounds.get(idSound);
			if (sound != null) {
				// A cached entry whose file has gone from disk is taken out of sSounds and reused,
				// with its file cleared, as the Sound for a new download.
				if (sound.file != null) {
					if (sound.file.exists()) {
						if (listener != null) {
							listener.onLoadAnnouncerSoundSuccess(sound.file);
						}
						return;
					} else {
						//noinspection ResultOfMethodCallIgnored
						sound.file.delete();
						sound.file = null;
						sSounds.remove(idSound);
					}
				}
			} else if (sSoundsOnLoad.get(idSound) != null) {
				return;
			}
			if (sound == null) {
				sound = new Sound();
				sound.url = sUrl;
			}

			final AnnouncerSoundData data = new AnnouncerSoundData();
			data.inListener = listener;
			data.inStationId = idStation;
			data.inStationName = nameStation;
			data.inTrainId = idTrain;
			data.inTrainType = trainType;
			data.inUrl = sUrl;
			data.inSound = sound;

			// Registered before the message is sent, so a repeat request that arrives during the
			// download is ignored.
			sSoundsOnLoad.put(idSound, sound);

			Message.obtain(sBackgroundHandler, MSG_LOAD_ANNOUNCER_SOUND, data).sendToTarget();
		} finally {
			sSoundLock.unlock();
		}
	}

	/**
	 * Runs on the background thread, so the blocking HttpClient.execute call does not hold up the
	 * main thread. It downloads to a file named by getLocalFileName and then posts success or
	 * failure to the main thread. On success it sets inSound.file before posting, so the handler
	 * sees it. Both the normal path and the exception path end with HttpClient.release.
	 */
	@WorkerThread
	private static void handleLoadAnnouncerSound(final Message message) {
		Log.d(TAG, "handleLoadAnnouncerSound(...)");
		final AnnouncerSoundData data = (AnnouncerSoundData) message.obj;
		if (data.inSound.file != null) {
			Log.w(TAG, "Found file, but there should no file exists");
		}
		try {
			final File file = getFile(getLocalFileName(data.inStationId, data.inStationName, data.inTrainId, data.inTrainType));

			final HttpClient client = HttpClient.acquire(sContext);
			final HttpClientFileDownloadTask task = new HttpClientFileDownloadTask(file);

			HttpClient.execute(sContext, data.inSound.url, task, client, 0);

			// On failure the partial file is deleted, so it never reaches the cache.
			if (task.getState().isFailure()){
				Log.e(TAG, "Sound loading failed: " + data.inSound.url);
				try {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				} catch (Throwable ignore) {
				}
				data.outMessage = "Sound loading failed";
				Message.obtain(sForegroundHandler, MSG_LOAD_ANNOUNCER_SOUND_FAILED, data).sendToTarget();
			} else {
				Log.w(TAG, "Sound loaded: " + data.inSound.url);
				data.inSound.file = file;
				Message.obtain(sForegroundHandler, MSG_LOAD_ANNOUNCER_SOUND_SUCCESS, data).sendToTarget();
			}
		} catch (Throwable t){
			HttpClient.release();
			Message.obtain(sForegroundHandler, MSG_LOAD_ANNOUNCER_SOUND_FAILED, data).sendToTarget();
			return;
		}
		HttpClient.release();
	}

	/**
	 * Runs on the main looper under sSoundLock. It moves the sound from the in-flight map into the
	 * cache and then calls the listener, so the listener runs while the lock is held. The key is
	 * recomputed from inSound.url, which is the URL used when the download was queued.
	 */
	@MainThread
	private static void handleLoadAnnouncerSoundSuccess(final Message msg) {
		Log.d(TAG, "handleLoadAnnouncerSoundSuccess(...)");
		final AnnouncerSoundData data = (AnnouncerSoundData) msg.obj;

		try {
			sSoundLock.lock();
			final int idSound = data.inSound.url.hashCode();

			final Sound sound = sSoundsOnLoad.get(idSound);
			if (sound == null) {
				Log.w(TAG, "Error, cannot find sound in processing map");
			} else {
				sSoundsOnLoad.remove(idSound);
			}

			// If an entry already exists it is kept and the new Sound is not stored, but the
			// listener still receives the new file.
			if (sSounds.get(idSound) != null) {
				Log.w(TAG, "Error, sound already exists in downloaded map");
			} else {
				sSounds.put(idSound, data.inSound);
			}

			if (data.inListener != null) {
				data.inListener.onLoadAnnouncerSoundSuccess(data.inSound.file);
			}
		} finally {
			sSoundLock.unlock();
		}

	}
	
	/**
	 * Clears the in-flight entry so the same URL can be requested again, then passes outMessage to
	 * the listener. Nothing is added to the cache.
	 */
	@MainThread
	private static void handleLoadAnnouncerSoundFailed(final Message msg) {
		Log.d(TAG, "handleLoadAnnouncerSoundFailed(...)");
		final AnnouncerSoundData data = (AnnouncerSoundData) msg.obj;

		try {
			sSoundLock.lock();
			final int idSound = data.inSound.url.hashCode();

			final Sound sound = sSoundsOnLoad.get(idSound);
			if (sound == null) {
				Log.w(TAG, "Error, cannot find sound in processing map");
			} else {
				sSoundsOnLoad.remove(idSound);
			}

			if (data.inListener != null) {
				data.inListener.onLoadAnnouncerSoundFailed(data.outMessage);
			}
		} finally {
			sSoundLock.unlock();
		}
	}

	@Nullable
	private static File getFile(@NonNull final String filename){
		// Sounds are kept in a "sounds" directory beside FileManager's root, under the root's
		// parent.
		return new File(new File(FileManager.getInstance().getRoot().getParentFile(), "sounds"), filename);
	}

	/**
	 * Example: station 12, name "Hbf", train "ICE 5" and type "ICE" give "s12_Hbf_ICE 5_ICE".
	 */
	@NonNull
	private static String getLocalFileName(final int idStation, @NonNull final String nameStation,
	                                       @NonNull final String idTrain, @NonNull final String trainType){
		final StringBuilder sb = new StringBuilder();
		sb.append("s");
		sb.append(idStation);
		sb.append("_");
		sb.append(nameStation);
		sb.append("_");
		sb.append(idTrain);
		sb.append("_");
		sb.append(trainType);
		return sb.toString();
	}

	/**
	 * Appends the four values as query parameters to SessionHandler.sUrlAnnouncerSound, and
	 * Uri.Builder encodes them. Returns null if building throws, which loadAnnouncerSound reports
	 * as "Invalid data".
	 */
	@Nullable
	private static String createSoundUrl(final int idStation, @NonNull final String nameStation,
	                                     @NonNull final String idTrain, @NonNull final String trainType) {
		String target = null;
		try {
			target = Uri.parse(SessionHandler.sUrlAnnouncerSound).buildUpon()
					.appendQueryParameter("stationID", String.valueOf(idStation))
					.appendQueryParameter("trainID", idTrain)
					.appendQueryParameter("stationName", nameStation)
					.appendQueryParameter("trainType", trainType)
					.toString();
		} catch (Throwable t) {
			Log.e(TAG, "Error creating url from sound");
		}
		return target;
	}

	/**
	 * Both callbacks run on the main thread, either synchronously inside loadAnnouncerSound or
	 * later from the foreground handler.
	 */
	public interface LoadAnnouncerSoundListener {
		void onLoadAnnouncerSoundSuccess(@NonNull final File file);
		void onLoadAnnouncerSoundFailed(@Nullable final String message);
	}

	/**
	 * Carries one request to the background thread and its result back. The in-fields are set on
	 * the main thread before sending; the worker sets outMessage when a download fails.
	 */
	private static class AnnouncerSoundData {
		private String  inStationName;
		private int     inStationId;
		private String  inUrl;
		private String  inTrainId;
		private String  inTrainType;
		private Sound   inSound;
		private LoadAnnouncerSoundListener inListener;

		private String outMessage;
	}

	/**
	 * Cache entry holding the request URL and, once it is downloaded, its local file.
	 */
	private static class Sound {
		String url;
		File file;
	}

	/**
	 * Runs on the DJ HandlerThread and ignores every code except MSG_LOAD_ANNOUNCER_SOUND.
	 */
	private static class BackgroundHandler extends Handler {
		private BackgroundHandler(@NonNull Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			final int what = msg.what;
			switch (what){
				case MSG_LOAD_ANNOUNCER_SOUND:
					handleLoadAnnouncerSound(msg);
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Bound to the main looper, so results and listener calls reach the main thread.
	 */
	private static class ForegroundHandler extends Handler {
		ForegroundHandler(){
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(final Message msg) {
			final int what = msg.what;
			switch (what){
				case MSG_LOAD_ANNOUNCER_SOUND_SUCCESS:
					handleLoadAnnouncerSoundSuccess(msg);
				break;

				case MSG_LOAD_ANNOUNCER_SOUND_FAILED:
					handleLoadAnnouncerSoundFailed(msg);
					break;

				default:
					return;
			}
		}
	}
}
