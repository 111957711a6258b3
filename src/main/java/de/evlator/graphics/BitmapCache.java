/*
 * Caches decoded images by the hash of their File and hands out EntryDrawable objects that draw
 * them. Each Entry moves between EMPTY, LOADING, LOADED and BROKEN. An image is decoded on the
 * calling thread, on first draw, or on a background HandlerThread. Images wider or taller than
 * 2048 pixels are kept as a row-major grid of tiles at most 2048 pixels on a side. Entries track
 * their drawables through weak references: purge frees loaded entries that no drawable holds, and
 * a finished load pulses the holders on the pulse looper so they redraw and relayout. Where both
 * are taken, the aEntries map is locked before an entry.
 */
package de.evlator.graphics;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import de.evlator.player_library.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class BitmapCache {
	public static final int FLAG_IMMEDIATE = 0x00; // wait until bitmap is fully decoded
	public static final int FLAG_ON_DRAW = 0x01; // decode bitmap on first draw
	public static final int FLAG_QUEUED = 0x02; // decode bitmap in background
	public static final int FLAG_ON_DRAW_QUEUED = FLAG_ON_DRAW + FLAG_QUEUED; // on first draw if not available, decode bitmap in background
	public static final int FLAG_PREFETCH_SIZE = 0x04; // read the image size without loading image data
	public static final int FLAG_QUEUED_PREFETCH_SIZE = FLAG_PREFETCH_SIZE + FLAG_QUEUED; // prefetch size and queue background decoding
	public static final int FLAG_ON_DRAW_QUEUED_PREFETCH_SIZE = FLAG_PREFETCH_SIZE + FLAG_ON_DRAW_QUEUED; // prefetch size and decode later
	/**
	 * The flag bits are distinct, so the sums above equal bitwise ORs. FLAG_CROP asks for drawing
	 * only the bounding box of non-transparent pixels. FLAG_FIT_ASPECT scales the image uniformly
	 * and centres it in the bounds instead of stretching it.
	 */
	public static final int FLAG_CROP = 0x08;
	public static final int FLAG_FIT_ASPECT = 0x10;
	/**
	 * Set once by getInstance and cleared by destroy when destroy is called on this instance.
	 */
	private static BitmapCache sInstance = null; // singleton
	/**
	 * Values of Message.what for the queue handler; LOAD and CROP carry the entry key in arg1.
	 */
	private static final int MESSAGE_LOAD = 0x01;
	private static final int MESSAGE_PURGE = 0x02;
	private static final int MESSAGE_CROP = 0x03;
	/**
	 * Maps file.hashCode() to its Entry and is guarded by its own monitor. A key can map to null
	 * after a failed immediate load or size prefetch, or after an entry is found BROKEN. Lookups
	 * for that key then return null without trying again.
	 */
	private SparseArray<Entry> aEntries = new SparseArray<Entry>();

	// reuse decoded bitmaps instead of recycling them
	private static boolean BITMAP_REUSE_ENABLED = false;
	/**
	 * Guards the pool array and its fill count. Only the first aReuseableBitmapSize slots of
	 * aReuseableBitmaps hold bitmaps.
	 */
	private Object aReuseableBitmapMutex = new Object();
	private Bitmap[] aReuseableBitmaps = new Bitmap[0];
	private int aReuseableBitmapSize;
	/**
	 * Soft reference to a Finalizer whose finalize() empties the pool, so the pool is flushed when
	 * the collector clears it under memory pressure.
	 */
	private SoftReference<Finalizer> aReuseableBitmapsFinalizer;

	/**
	 * Supplies the display density for UI sizes and the AssetManager for asset entries.
	 */
	Resources aResources;
	private BitmapCacheQueueHandler aBackgroundHandler;
	private PulseHandler aPulseHandler;
	/**
	 * Scratch output for sizeOf. It is written only inside getEntry under the aEntries lock.
	 */
	private Point aSize = new Point();
	boolean aUseDP = true;
	/**
	 * Nesting depth of holdLoading calls. While it is non-zero, immediate requests create
	 * drawables without decoding.
	 */
	private int aHoldImmediate = 0;
	/**
	 * Decode buffer for loads that run on the caller's thread. The queue handler has its own
	 * buffer, so the two threads never share one.
	 */
	byte[] aTempStorage = new byte[16 * 1024 * 2];
	/**
	 * Shared zero-length start value for every Entry. addHolder always replaces it with a new
	 * array rather than writing into it.
	 */
	private static final WeakReference<EntryDrawable>[] EMPTY_HOLDERS = new WeakReference[0];
	private static final Bitmap.Config DEFAULT_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;
	private static final boolean DEFAULT_DITHER = false;
	/**
	 * Entry flag bits: the alpha scan has run; a pixel with alpha below 255 was found; a crop is
	 * pending; the crop bounds are computed.
	 */
	static final int ENTRY_FLAG_ALPHA_TESTED = 0x01;
	static final int ENTRY_FLAG_HAS_ALPHA = 0x02;
	static final int ENTRY_FLAG_CROP_REQUEST = 0x04;
	static final int ENTRY_FLAG_CROP_PASSED = 0x08;

	/**
	 * Starts a background-priority thread for queued loads, crops and purges. pulseLooper must
	 * belong to the thread that owns the views, because pulses invalidate drawables and request
	 * layouts there.
	 */
	public BitmapCache(Resources resources, Looper pulseLooper) {
		aResources = resources;
		HandlerThread queueThread = new HandlerThread("BitmapCacheQueue", Process.THREAD_PRIORITY_BACKGROUND);
		queueThread.start();
		Looper lQueueLooper = queueThread.getLooper();
		// getLooper() returns null when the thread has died before its looper was ready.
		if ( lQueueLooper == null )
			throw new RuntimeException("failed to create bitmap cache queue");
		aBackgroundHandler = new BitmapCacheQueueHandler(lQueueLooper, this);
		aPulseHandler = new PulseHandler(pulseLooper);
	}

	/**
	 * Double-checked creation under the class lock. Once an instance exists, later calls ignore
	 * their arguments and return it.
	 */
	public static BitmapCache getInstance(Resources resources, Looper pulseLooper) {
		if ( sInstance == null )
			synchronized(BitmapCache.class) {
				if ( sInstance == null )
					sInstance = new BitmapCache(resources, pulseLooper);
			}
		return sInstance;
	}

	/**
	 * Looks for a pooled bitmap of exactly width x height and removes it by moving the last pooled
	 * bitmap into its slot. With three pooled bitmaps and a match at index 0, slot 0 takes slot 2,
	 * the count drops to 2 and slot 2 is cleared. If none matches, it returns null, so the decoder
	 * allocates a new bitmap.
	 */
	private Bitmap requestBitmap(int width, int height) {
		if ( BITMAP_REUSE_ENABLED )
			synchronized (aReuseableBitmapMutex) {
				int i = 0;
				while ( i < aReuseableBitmapSize ) {
					Bitmap lBitmap = aReuseableBitmaps[i];
					if ( lBitmap.getWidth() == width && lBitmap.getHeight() == height ) {
						if ( i + 1 < aReuseableBitmapSize )
							aReuseableBitmaps[i] = aReuseableBitmaps[aReuseableBitmapSize - 1];
						aReuseableBitmapSize--;
						aReuseableBitmaps[aReuseableBitmapSize] = null;
						Log.d(this, ".requestBitmap(" + width + ", " + height + ") " + aReuseableBitmapSize + " entries remaining");
						return lBitmap;
					}
					++i;
				}
				Runtime runtime = Runtime.getRuntime();
				// Flushes the pool when free heap is below twice the ARGB_8888 size of the
				// request; a 1024 x 1024 request needs 1024*1024*4*2 = 8,388,608 free bytes.
				if ( runtime.freeMemory() < width * height * 4 * 2 ) {
					Log.d(this, ".requestBitmap(" + width + ", " + height + ") kick in recycling (" + runtime.freeMemory() + " / " + runtime.totalMemory() + ")");
					recycleBitmaps();
				}
			}
		return null;
	}

	/**
	 * Takes the first size bitmaps of values. With reuse on, they are appended to the pool, which
	 * grows by whole blocks of 16 slots: 5 more bitmaps add 16 slots, 20 add 32. With reuse off,
	 * each is recycled and its slot in the caller's array is set to null.
	 */
	private void offerBitmaps(Bitmap[] values, int size) {
		if ( BITMAP_REUSE_ENABLED )
			synchronized (aReuseableBitmapMutex) {
				if ( aReuseableBitmapSize + size > aReuseableBitmaps.length ) {
					Bitmap[] temp = new Bitmap[aReuseableBitmaps.length + (size / 16 + 1) * 16];
					System.arraycopy(aReuseableBitmaps, 0, temp, 0, aReuseableBitmapSize);
					aReuseableBitmaps = temp;
				}
				for ( int i = 0; i < size; ++i )
					aReuseableBitmaps[aReuseableBitmapSize++] = values[i];
				// A new Finalizer is created whenever the old one has been collected, so a filled
				// pool always has a trigger for flushing it.
				if ( aReuseableBitmapsFinalizer == null || aReuseableBitmapsFinalizer.get() == null )
					aReuseableBitmapsFinalizer = new SoftReference(new Finalizer());
				Log.d(this, ".offerBitmaps(...) " + aReuseableBitmapSize + " entries remaining");
			}
		else
			for ( int i = 0; i < size; ++i ) {
				if ( values[i] != null )
					values[i].recycle();
				values[i] = null;
			}
	}

	/**
	 * Recycles every pooled bitmap and requests a collection. It returns true only if the pool
	 * held something, and the out-of-memory handlers in load use that result to decide whether a
	 * retry is worth trying.
	 */
	private boolean recycleBitmaps() {
		boolean result = false;
		if ( BITMAP_REUSE_ENABLED )
			synchronized (aReuseableBitmapMutex) {
				if ( aReuseableBitmapSize > 0 ) {
					for ( int i = 0; i < aReuseableBitmapSize; ++i ) {
						aReuseableBitmaps[i].recycle();
						aReuseableBitmaps[i] = null;
					}
					aReuseableBitmapSize = 0;
					Runtime runtime = Runtime.getRuntime();
					long size = runtime.totalMemory();
					System.gc();
					Log.d(this, ".recycleBitmaps() 0 entries remaining");
					result = true;
				}
			}
		return result;
	}

	@SuppressWarnings("ResultOfObjectAllocationIgnored")
	private Entry getEntry(File file, int flags, int width, int height, byte[] tempStorage, boolean assetManager) {
		synchronized(aEntries) {
			Entry lEntry = null;
			int key = file.hashCode();
			int i = aEntries.indexOfKey(key);
			if ( i >= 0 )
				lEntry = aEntries.valueAt(i);
			else {
				if ( (flags & (FLAG_ON_DRAW + FLAG_QUEUED)) == 0 ) {
					lEntry = new Entry();
					lEntry.key = key;
					lEntry.file = file;
					lEntry.asset = assetManager;
					lEntry.flags = (flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
					// The immediate load runs while the map lock is held, so other threads that
					// need the map wait for the decode to finish.
					if (aHoldImmediate == 0) {
						if (!load(lEntry, tempStorage) && lEntry.state == EntryState.BROKEN) {
							// NOT available for immediate loading
							lEntry = null;
						}
					} else if ( width > 0 && height > 0 ) {
						lEntry.width = width;
						lEntry.height = height;
					}
				} else if ( (flags & FLAG_PREFETCH_SIZE) != 0 ) {
					if (sizeOf(file, aSize, assetManager)) {
						lEntry = new Entry();
						lEntry.key = key;
						lEntry.file = file;
						lEntry.asset = assetManager;
						lEntry.flags = (flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
						// Converts the header size into UI pixels, so a deferred drawable reports
						// its final size before any pixels are decoded.
						lEntry.setSize(this, aSize.x, aSize.y);
					}
				} else {
					lEntry = new Entry();
					lEntry.key = key;
					lEntry.file = file;
					lEntry.asset = assetManager;
					lEntry.flags = (flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
					if ( width > 0 && height > 0 ) {
						lEntry.width = width;
						lEntry.height = height;
					}
				}
				// Null results are stored too, which is how a failed file keeps returning null.
				aEntries.put(key, lEntry);
			}
			return lEntry;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	boolean load(Entry entry, byte[] tempStorage) {
		boolean result = true;
		if ( entry.state == EntryState.BROKEN )
			result = false;
		else if ( entry.state == EntryState.LOADED )
			result = true;
		else {
			// loadIsActive is set for the duration of a decode, so a second load of the same entry
			// while one is running gets logged.
			if ( entry.loadIsActive )
				Log.e(this, "EY, DA L\u00c4UFT NOCH EINER!!!!");
			entry.loadIsActive = true;
			try {
				boolean done = false;
				boolean outOfMemory = false;
				// && binds tighter than ||: the region path is taken when both real sizes are
				// still -1, or when either side exceeds 2048.
				if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && !entry.asset && (entry.realWidth < 0 && entry.realHeight < 0 || entry.realWidth > 2048 || entry.realHeight > 2048) ) {
					BitmapRegionDecoder lRegionDecoder = null;
					try {
						// done is set before the decoder is created, so if newInstance yields null
						// rather than throwing, the entry is marked BROKEN below. An IOException
						// clears done instead and falls back to BitmapFactory.
						done = true;
						try {
							lRegionDecoder = BitmapRegionDecoder.newInstance(entry.file.toString(), false);
						} catch ( OutOfMemoryError error ) {
							// With reuse disabled this reduces to giving up unless purge(false)
							// freed at least one unheld entry. With reuse enabled, a non-empty
							// pool, or a successful purge followed by a pool flush, allows the
							// retry.
							if ( (!BITMAP_REUSE_ENABLED || !recycleBitmaps()) && (!purge(false) || BITMAP_REUSE_ENABLED && !recycleBitmaps()) ) {
								Log.e(this, error);
								return false;
							}
							try {
								lRegionDecoder = BitmapRegionDecoder.newInstance(entry.file.toString(), false);
								// on API 21 and 22 images up to 2048 x 2048 are decoded with the standard decoder
								if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M && lRegionDecoder.getWidth() <= 2048 && lRegionDecoder.getHeight() <= 2048) {
									done = false;
									lRegionDecoder.recycle();
									lRegionDecoder = null;
								}
							} catch ( OutOfMemoryError error1 ) {
								Log.e(this, error1);
								return false;
							}
						}
					} catch ( IOException error ) {
						Log.e(this, entry.file.toString(), error);
						done = false; // use standard
					}

					if (done) {
						if (lRegionDecoder == null) {
							synchronized(entry) {
								entry.state = EntryState.BROKEN;
								entry.file = null;
							}
							return false;
						}

						try {
							// done stays false until a decoded result is stored, so any path that
							// produces no bitmap ends up in the BitmapFactory branch.
							done = false;

							// The true size is known only now. setSize also drops a previous crop
							// result when the size differs.
							entry.setSize(this, lRegionDecoder.getWidth(), lRegionDecoder.getHeight());
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
							options.inDither = DEFAULT_DITHER;
							options.inPreferQualityOverSpeed = true;
							options.inSampleSize = 1;
							options.inTempStorage = tempStorage;
							if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
								options.inMutable = true;

							// larger images are split into tiles of at most 2048 x 2048 pixels
							if ( entry.realWidth <= 2048 && entry.realHeight <= 2048 ) {
								// An image no larger than 2048 on either side is decoded as one
								// region covering the whole image.
								Rect lRegion = new Rect(0, 0, entry.realWidth, entry.realHeight);
								if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
									options.inBitmap = requestBitmap(lRegion.width(), lRegion.height());
								Bitmap bitmap = null;
								try {
									bitmap = lRegionDecoder.decodeRegion(lRegion, options);
								} catch (OutOfMemoryError error) {
									if ((!BITMAP_REUSE_ENABLED || !recycleBitmaps()) && (!purge(false) || BITMAP_REUSE_ENABLED && !recycleBitmaps())) {
										Log.e(this, error);
										return false;
									}
									try {
										bitmap = lRegionDecoder.decodeRegion(lRegion, options);
									} catch (OutOfMemoryError error1) {
										Log.e(this, error1);
										return false;
									}
								}
								// When the decode returned null, or a bitmap that sameAs reports
								// as different from the offered one, the offered bitmap is
								// recycled instead of being kept for the pool.
								if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && options.inBitmap != null )
									// Check if requested bitmap has been recycled internally - useless to try again in that case repeatedly
									if ( bitmap == null ) {
										options.inBitmap.recycle();
										Log.d(this, ".load(...) recycled requested bitmap");
									} else if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !bitmap.sameAs(options.inBitmap) ) {
										options.inBitmap.recycle();
										Log.d(this, ".load(...) recycled requested bitmap");
									}
								// Before API 21 a null single-region decode marks the entry
								// BROKEN; from API 21 on it falls back to BitmapFactory.
								if ( bitmap == null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
									// fall back to the standard decoder
									done = false;
								} else {
									if ( bitmap == null ) {
										entry.state = EntryState.BROKEN;
										entry.file = null;
										return false;
									}
									entry.columns = 1;
									entry.bitmaps = new Bitmap[1];
									entry.bitmaps[0] = bitmap;
									// With a single tile, only index 0 is drawn, at position 0, so
									// the tile size only needs to cover that one bitmap.
									entry.tileSize = bitmap.getWidth();
									done = true;
								}
							} else {
								Rect lRegion = new Rect(0, 0, 2048, Math.min(2048, entry.realHeight));

								// create bitmap array
								int columns = entry.realWidth / 2048 + (entry.realWidth % 2048 != 0 ? 1 : 0);
								entry.columns = columns;
								Bitmap[] bitmaps = new Bitmap[(entry.realHeight / 2048 + (entry.realHeight % 2048 != 0 ? 1 : 0)) * columns];

								// Read images in parts, e.g. 2 x 2 parts
								done = true;
								int i = 0;
								// Tiles are decoded row by row, left to right, so index i lines up
								// with the i % columns and i / columns that draw uses. Setting
								// bitmaps to null on a fallback ends the outer loop.
								while (bitmaps != null && i < bitmaps.length) {
									// Each row starts again at the left edge, with the first
									// column clamped to the image width.
									lRegion.left = 0;
									lRegion.right = Math.min(2048, entry.realWidth);
									while (lRegion.left < entry.realWidth) {
										if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
											options.inBitmap = requestBitmap(lRegion.width(), lRegion.height());
										try {
											bitmaps[i] = lRegionDecoder.decodeRegion(lRegion, options);
										} catch (OutOfMemoryError error) {
											if ((BITMAP_REUSE_ENABLED && recycleBitmaps()) || (purge(false) && (!BITMAP_REUSE_ENABLED || recycleBitmaps())))
												try {
													bitmaps[i] = lRegionDecoder.decodeRegion(lRegion, options);
												} catch (OutOfMemoryError error1) {
													Log.e(this, error1);
													outOfMemory = true;
												}
											else {
												Log.e(this, error);
												outOfMemory = true;
											}
										}
										if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && options.inBitmap != null)
											// Check if requested bitmap has been recycled internally - useless to try again in that case repeatedly
											if ( bitmaps[i] == null ) {
												options.inBitmap.recycle();
												Log.d(this, ".load(...) recycled requested bitmap");
											} else if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !bitmaps[i].sameAs(options.inBitmap) ) {
												options.inBitmap.recycle();
												Log.d(this, ".load(...) recycled requested bitmap");
											}
										// When a tile fails, the tiles decoded so far go to
										// offerBitmaps and the entry keeps no bitmaps. Before API
										// 21 the load returns false, marking BROKEN only when
										// memory was not the cause; from API 21 on it falls back
										// to BitmapFactory.
										if ( bitmaps[i] == null ) {
											offerBitmaps(bitmaps, i);
											entry.columns = 0;
											entry.bitmaps = null;
											if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
												if ( !outOfMemory ) {
													entry.state = EntryState.BROKEN;
													entry.file = null;
												}
												return false;
											}
											// fall back to the standard decoder
											done = false;
											bitmaps = null;
											break;
										}
										++i;
										// The window moves one tile right and its right edge is
										// clamped. Once left reaches the width, the row is done;
										// with width 5000 the third window is 4096-5000.
										lRegion.offset(2048, 0);
										lRegion.right = Math.min(lRegion.right, entry.realWidth);
									}
									// The window moves down one tile and its bottom is clamped.
									// With height 3000 the second row spans 2048-3000.
									lRegion.offset(0, 2048);
									lRegion.bottom = Math.min(lRegion.bottom, entry.realHeight);
								}
								// On a fallback this stores null, which the BitmapFactory branch
								// then replaces.
								entry.bitmaps = bitmaps;
								entry.tileSize = 2048;
							}
						} finally {
							// The decoder is released on every way out of the try, including the
							// early returns.
							if ( lRegionDecoder != null )
								lRegionDecoder.recycle();
						}
					}
				}
				// Decodes assets, images known to fit in 2048, older API levels and region
				// fallbacks in one piece.
				if ( !done ) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = tempStorage;
					options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
					options.inDither = DEFAULT_DITHER;
					options.inSampleSize = 1;
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						options.inPreferQualityOverSpeed = true;
						if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
							options.inMutable = true;
					}

					Bitmap lBitmap = null;
					if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
						options.inBitmap = requestBitmap(entry.realWidth, entry.realHeight);
					// Asset entries hold a path relative to the asset root and are opened through
					// the AssetManager.
					if (entry.asset) {
						AssetManager assetManager = aResources.getAssets();
						if (assetManager != null) {
							try {
								InputStream is = assetManager.open(entry.file.toString());
								try {
									try {
										lBitmap = BitmapFactory.decodeStream(is, null, options);
									} catch (OutOfMemoryError error) {
										if ((!BITMAP_REUSE_ENABLED || !recycleBitmaps()) && (!purge(false) || BITMAP_REUSE_ENABLED && !recycleBitmaps())) {
											Log.e(this, error);
											return false;
										}
										// The first decode has consumed the stream, so it is
										// closed and reopened before the retry. The finally block
										// closes the reopened stream.
										is.close();
										is = assetManager.open(entry.file.toString());
										try {
											lBitmap = BitmapFactory.decodeStream(is, null, options);
										} catch (OutOfMemoryError error1) {
											Log.e(this, error1);
											return false;
										}
									}
								} finally {
									is.close();
								}
							} catch (IOException error) {
								Log.e(this, error);
							}
						}
					} else
						try {
							lBitmap = BitmapFactory.decodeFile(entry.file.toString(), options);
						} catch (OutOfMemoryError error) {
							if ((!BITMAP_REUSE_ENABLED || !recycleBitmaps()) && (!purge(false) || BITMAP_REUSE_ENABLED && !recycleBitmaps())) {
								Log.e(this, error);
								return false;
							}
							try {
								lBitmap = BitmapFactory.decodeFile(entry.file.toString(), options);
							} catch (OutOfMemoryError error1) {
								Log.e(this, error1);
								return false;
							}
						}
					if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && options.inBitmap != null )
						// Check if requested bitmap has been recycled internally - useless to try again in that case repeatedly
						if ( lBitmap == null ) {
							options.inBitmap.recycle();
							Log.d(this, ".load(...) recycled requested bitmap");
						} else if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !lBitmap.sameAs(options.inBitmap) ) {
							options.inBitmap.recycle();
							Log.d(this, ".load(...) recycled requested bitmap");
						}
					// A BROKEN entry with no file makes every later load return false at once.
					if (lBitmap == null) {
						synchronized(entry) {
							entry.state = EntryState.BROKEN;
							entry.file = null;
						}
						return false;
					}

					// create cropped size
					entry.setSize(this, lBitmap.getWidth(), lBitmap.getHeight());

					// A decoded image with a side over 2048 is cut into copies of at most 2048 x
					// 2048 with the same row-major layout as the region path. The full bitmap is
					// recycled afterwards.
					if (entry.realWidth > 2048 || entry.realHeight > 2048) {
						Bitmap.Config lConfig = lBitmap.getConfig();
						if ( lConfig == null )
							lConfig = Bitmap.Config.RGB_565;

						// create bitmap array
						int columns = entry.realWidth / 2048 + (entry.realWidth % 2048 != 0 ? 1 : 0);
						entry.columns = columns;
						Bitmap[] bitmaps = new Bitmap[(entry.realHeight / 2048 + (entry.realHeight % 2048 != 0 ? 1 : 0)) * columns];
						entry.bitmaps = bitmaps;

						// Read images in parts, e.g. 2 x 2 parts
						for (int i = 0, y = 0; i < bitmaps.length; y += 2048) {
							for (int x = 0; x < entry.realWidth; x += 2048, ++i) {
								try {
									bitmaps[i] = Bitmap.createBitmap(lBitmap, x, y, x + 2048 > entry.realWidth ? entry.realWidth - x : 2048, y + 2048 > entry.realHeight ? entry.realHeight - y : 2048);
								} catch (OutOfMemoryError error) {
									if ((BITMAP_REUSE_ENABLED && recycleBitmaps()) || (purge(false) && (!BITMAP_REUSE_ENABLED || recycleBitmaps())))
										try {
											bitmaps[i] = Bitmap.createBitmap(lBitmap, x, y, x + 2048 > entry.realWidth ? entry.realWidth - x : 2048, y + 2048 > entry.realHeight ? entry.realHeight - y : 2048);
										} catch (OutOfMemoryError error1) {
											Log.e(this, error1);
											outOfMemory = true;
										}
									else {
										Log.e(this, error);
										outOfMemory = true;
									}
								}
								// On failure the source and the earlier tiles are released. An
								// out-of-memory failure leaves the state unchanged so the load can
								// be retried. Any other null tile marks the entry BROKEN.
								if (bitmaps[i] == null) {
									lBitmap.recycle();
									offerBitmaps(bitmaps, i);
									entry.columns = 0;
									entry.bitmaps = null;
									if ( !outOfMemory ) {
										entry.state = EntryState.BROKEN;
										entry.file = null;
									}
									return false;
								}
							}
						}
						// Only the tile copies are kept.
						lBitmap.recycle();
						entry.tileSize = 2048;
					}
					else {
						// The whole image fits in one bitmap, and a tile size of 2048 is at least
						// as large as either of its sides.
						entry.columns = 1;
						entry.bitmaps = new Bitmap[1];
						entry.bitmaps[0] = lBitmap;
						entry.tileSize = 2048;
					}
				}

				// Find out if alpha is used for pixel blending
				if ( (entry.flags & ENTRY_FLAG_ALPHA_TESTED) != ENTRY_FLAG_ALPHA_TESTED ) {
					int[] pixels = new int[0];
					Bitmap[] bitmaps = entry.bitmaps;
					for ( int i = 0; i < bitmaps.length; ++i )
						if ( bitmaps[i].hasAlpha() ) {
							boolean exception = false;
							final Bitmap bitmap = bitmaps[i];
							int tempSize = bitmap.getWidth() * bitmap.getHeight();
							// The pixel buffer only grows, to the largest tile scanned so far.
							if ( tempSize > pixels.length )
								pixels = new int[tempSize];
							bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
							for ( int j = 0; j < pixels.length; ++j ) {
								if ((pixels[j] & 0xFF000000) != 0xFF000000) {
									entry.flags |= ENTRY_FLAG_HAS_ALPHA;
									exception = true;
									break;
								}
							}
							if ( exception )
								break;
						}
					entry.flags |= ENTRY_FLAG_ALPHA_TESTED;
				}

				// A crop requested before or during the load is computed here, on the loading
				// thread.
				if ( (entry.flags & ENTRY_FLAG_CROP_REQUEST) == ENTRY_FLAG_CROP_REQUEST )
					entry.crop(this);

				// When the load ran on the pulse thread and the entry was not LOADING, as with a
				// load called from acquire or draw on the UI thread, the holders are pulsed
				// directly. In every other case the pulse is posted to the pulse handler, so
				// drawables are only touched on their own thread.
				synchronized(entry) {
					if ( entry.state != EntryState.LOADING && aPulseHandler.getLooper().getThread() == Thread.currentThread() ) {
						entry.state = EntryState.LOADED;
						pulseHolders(entry);
					} else {
						entry.state = EntryState.LOADED;
						Message.obtain(aPulseHandler, 0, entry).sendToTarget();
					}
				}
			} finally {
				// Cleared on every exit, including early returns and thrown errors.
				entry.loadIsActive = false;
			}
		}
		return result;
	}

	/**
	 * Creates a drawable for the entry and registers it as a holder according to the state. A
	 * BROKEN entry has its map slot nulled and yields null. An EMPTY entry gets a drawable without
	 * decoding while loading is held or a deferred flag is set, and is queued at once only for
	 * FLAG_QUEUED without FLAG_ON_DRAW. An EMPTY immediate request decodes now and yields null if
	 * that fails. A LOADING entry gets a holder, and enqueue adds nothing twice.
	 */
	private EntryDrawable acquire(Entry entry, int flags) {
		EntryDrawable result = null;
		// The map is locked before the entry, in the order that purge, pushLoading and destroy use.
		synchronized(aEntries) {
			synchronized(entry) {
				switch(entry.state) {
				case BROKEN:
					aEntries.put(entry.key, null);
					break;
				case EMPTY:
					if (aHoldImmediate != 0 || (flags & (FLAG_ON_DRAW + FLAG_QUEUED)) != 0) {
						result = new EntryDrawable(this, entry, flags);
						addHolder(entry, result);
						if (aHoldImmediate == 0 && (flags & FLAG_ON_DRAW) == 0 && (flags & FLAG_QUEUED) != 0)
							enqueue(entry, result);
					} else if (load(entry, aTempStorage)) {
						result = new EntryDrawable(this, entry, flags);
						addHolder(entry, result);
					}
					break;
				case LOADING:
					result = new EntryDrawable(this, entry, flags);
					addHolder(entry, result);
					enqueue(entry, result);
					break;
				case LOADED:
					result = new EntryDrawable(this, entry, flags);
					addHolder(entry, result);
					break;
				default:
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Only finds entries created earlier through a File; an unknown key gives null.
	 */
	public EntryDrawable acquire(int key, int flags) {
		Entry lEntry = aEntries.get(key);
		return lEntry == null ? null : acquire(lEntry, flags);
	}

	public EntryDrawable acquire(File file, int flags) {
		return acquire(file, flags, -1, -1, false);
	}

	public EntryDrawable acquire(File file, int flags, int width, int height, boolean assetManager) {
		if ( file == null )
			return null;
		else {
			Entry lEntry = getEntry(file, flags, width, height, aTempStorage, assetManager);
			return lEntry == null ? null : acquire(lEntry, flags);
		}
	}

	/**
	 * Swaps in a new drawable only when it differs from the current one, and releases the old one
	 * after the view has dropped it. Returns whether the view now shows a drawable.
	 */
	public boolean acquire(ImageView imageView, File file, int flags) {
		boolean result = false;
		if ( imageView != null && file != null ) {
			Drawable currentDrawable = imageView.getDrawable();
			Drawable newDrawable = acquire(currentDrawable, file, flags);
			if (currentDrawable != newDrawable) {
				imageView.setImageDrawable(newDrawable);
				release(currentDrawable);
			}
			result = newDrawable != null;
		}
		return result;
	}

	public Drawable acquire(Drawable currentDrawable, File file, int flags) {
		return acquire(currentDrawable, file, flags, -1, -1, false);
	}

	public Drawable acquire(Drawable currentDrawable, File file, int flags, boolean assetManager) {
		return acquire(currentDrawable, file, flags, -1, -1, assetManager);
	}

	/**
	 * An EntryDrawable already showing the same file hash is returned unchanged, even when the
	 * flags or the asset choice differ.
	 */
	public Drawable acquire(Drawable currentDrawable, File file, int flags, int width, int height, boolean assetManager) {
		if ( file == null )
			return null;
		else if ( currentDrawable instanceof EntryDrawable) {
			EntryDrawable currentEntryDrawable = (EntryDrawable) currentDrawable;
			Entry currentEntry = currentEntryDrawable.aEntry;
			if (currentEntry.key == file.hashCode())
				return currentDrawable;
		}
		return acquire(file, flags, width, height, assetManager);
	}

	/**
	 * Detaching the drawable before releasing it keeps the view from drawing a drawable that no
	 * longer counts as a holder.
	 */
	public void release(ImageView imageView) {
		Drawable currentDrawable = imageView.getDrawable();
		if ( currentDrawable != null ) {
			imageView.setImageDrawable(null);
			release(currentDrawable);
		}
	}

	/**
	 * Only unregisters holders, recursing into each layer of a ScaleLevelDrawable. Bitmaps are
	 * freed later by purge, once an entry has no live holder.
	 */
	public static void release(Drawable drawable) {
		if (drawable != null)
			if (drawable instanceof EntryDrawable) {
				EntryDrawable entryDrawable = (EntryDrawable) drawable;
				removeHolder(entryDrawable.aEntry, entryDrawable);
			} else if (drawable instanceof ScaleLevelDrawable)
				for ( Drawable current: ((ScaleLevelDrawable) drawable).getDrawables() )
					release(current);
	}

	/**
	 * inJustDecodeBounds reads only the header. A missing file, an unreadable asset or an unknown
	 * format leaves outWidth or outHeight at zero or below, so the method returns false and leaves
	 * size unchanged.
	 */
	private boolean sizeOf(File file, Point size, boolean assetManager) {
		boolean result = true;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (assetManager) {
			AssetManager lAssetManager = aResources.getAssets();
			if (lAssetManager != null)
				try {
					InputStream is = lAssetManager.open(file.toString());
					try {
						BitmapFactory.decodeStream(is, null, options);
					} finally {
						is.close();
					}
				} catch (IOException error) {
					Log.e(this, error);
				}
		} else
			BitmapFactory.decodeFile(file.toString(), options);
		if (options.outWidth > 0 && options.outHeight > 0) {
			size.x = options.outWidth;
			size.y = options.outHeight;
		} else
			result = false;

		return result;
	}

	/**
	 * Returns false only for BROKEN entries. The EMPTY to LOADING change and the MESSAGE_LOAD post
	 * happen together under the entry lock, so a LOADING entry already has one load pending and
	 * only gains a holder here.
	 */
	boolean enqueue(Entry entry, EntryDrawable drawable) {
		boolean result = true;
		synchronized(entry) {
			if ( entry.state == EntryState.LOADED )
				addHolder(entry, drawable);
			else if ( entry.state == EntryState.BROKEN )
				result = false;
			else {
				addHolder(entry, drawable);
				if ( entry.state == EntryState.EMPTY ) {
					entry.state = EntryState.LOADING;
					Message.obtain(aBackgroundHandler, MESSAGE_LOAD, entry.key, 0).sendToTarget();
				}
			}
		}
		return result;
	}

	public boolean purge() {
		return purge(true);
	}

	/**
	 * In async mode it returns true if a purge is already pending. Otherwise it posts
	 * MESSAGE_PURGE at the first loaded entry without holders and returns whether the post
	 * succeeded, or false if it finds none. In sync mode it drops pending purge messages, frees
	 * every unheld loaded entry and returns whether any was freed.
	 */
	public boolean purge(boolean async) {
		boolean result;
		synchronized(aEntries) {
			if ( async ) {
				if ( aBackgroundHandler.hasMessages(MESSAGE_PURGE) )
					return true;
			} else
				aBackgroundHandler.removeMessages(MESSAGE_PURGE);
			result = false;
			int i = 0;
			int j = aEntries.size();
			while ( i < j ) {
				Entry entry = aEntries.valueAt(i);
				if ( entry != null ) {
					synchronized(entry) {
						if ( entry.state == EntryState.LOADED && !hasHolders(entry) ) {
							if ( !BITMAP_REUSE_ENABLED ) {
								if (async)
									return aBackgroundHandler.sendEmptyMessage(MESSAGE_PURGE);
								// Recycling the tiles and setting the entry back to EMPTY lets a
								// later acquire, draw or enqueue decode it again. The size fields
								// are kept, so intrinsic sizes stay known.
								for ( int k = 0; k < entry.bitmaps.length; ++k ) {
									entry.bitmaps[k].recycle();
									entry.bitmaps[k] = null;
								}
								entry.bitmaps = null;
								entry.state = EntryState.EMPTY;
								result = true;
							} else
								offerBitmaps(entry.bitmaps, entry.bitmaps.length);
						}
					}
				}
				++i;
			}
			result = !async && result;
		}
		return result;
	}

	/**
	 * Runs pulseHolders for the Entry in msg.obj on the looper given to the cache.
	 */
	private static class PulseHandler extends Handler {
		public PulseHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			pulseHolders((Entry) msg.obj);
		}
	}

	/**
	 * Runs queued crops, loads and purges one at a time, in order, on the background thread.
	 */
	private static class BitmapCacheQueueHandler extends Handler {
		private BitmapCache aBitmapCache;
		private byte[] aTempStorage = new byte[16 * 1024 * 2];
		
		private BitmapCacheQueueHandler(Looper looper, BitmapCache bitmapCache) {
			super(looper);
			aBitmapCache = bitmapCache;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// The crop runs only while the entry is loaded and still held. crop locks the
				// entry itself, and the pulse posted by the EntryDrawable constructor runs after
				// it because both go through this queue.
				case MESSAGE_CROP:
					Entry lEntry;
					// The map is read under its lock, as the UI thread may be adding entries.
					synchronized(aBitmapCache.aEntries) {
						lEntry = aBitmapCache.aEntries.get(msg.arg1);
					}
					if ( lEntry != null ) {
						synchronized(lEntry) {
							if ( lEntry.state != EntryState.LOADED || !hasHolders(lEntry) )
								break;
						}

						lEntry.crop(aBitmapCache);
					}
					break;
				// A load is skipped once the state is no longer LOADING. An entry that lost all
				// holders goes back to EMPTY, so a later request queues it again.
				case MESSAGE_LOAD:
					synchronized(aBitmapCache.aEntries) {
						lEntry = aBitmapCache.aEntries.get(msg.arg1);
					}
					if ( lEntry != null ) {
						synchronized(lEntry) {
							if ( lEntry.state != EntryState.LOADING )
								break;
							else if ( !hasHolders(lEntry) ) {
								lEntry.state = EntryState.EMPTY;
								break;
							}
						}
						// The decode runs without the entry lock, so UI-thread calls that lock the
						// entry are not held up for its whole length. A failure that left the
						// state LOADING resets it to EMPTY; BROKEN is kept.
						if ( !aBitmapCache.load(lEntry, aTempStorage) ) {
							synchronized(lEntry) {
								if ( lEntry.state == EntryState.LOADING )
									lEntry.state = EntryState.EMPTY;
							}
						}
					}
					break;
				case MESSAGE_PURGE:
					aBitmapCache.purge(false);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Also clears slots whose drawable has been collected.
	 */
	private static boolean hasHolders(Entry entry) {
		synchronized(entry) {
			for ( int j = 0; j < entry.holders.length; ++j ) {
				WeakReference<EntryDrawable> reference = entry.holders[j];
				if ( reference != null ) {
					EntryDrawable drawable = reference.get();
					if ( drawable != null )
						return true;
					entry.holders[j] = null;
				}
			}
			return false;
		}
	}

	/**
	 * Ignores a drawable that is already registered. It reuses the first empty or collected slot
	 * and otherwise grows the array by 4: four live holders give a new array of length 8 with the
	 * new holder at index 4.
	 */
	static void addHolder(Entry entry, EntryDrawable drawable) {
		synchronized(entry) {
			int j = -1;
			for ( int i = 0; i < entry.holders.length; ++i ) {
				WeakReference<EntryDrawable> temp = entry.holders[i];
				if ( temp != null ) {
					EntryDrawable current = temp.get();
					if (current == null) {
						if (j == -1)
							j = i;
						entry.holders[i] = null;
					} else if (current == drawable)
						return;
				} else if ( j == -1 )
					j = i;
			}
			if ( j == -1 ) {
				j = entry.holders.length;
				WeakReference<EntryDrawable>[] expand = new WeakReference[j + 4];
				System.arraycopy(entry.holders, 0, expand, 0, j);
				entry.holders = expand;
			}
			entry.holders[j] = new WeakReference<EntryDrawable>(drawable);
		}
	}

	/**
	 * Clears the slot of the given drawable, and any collected slots before it.
	 */
	private static void removeHolder(Entry entry, EntryDrawable drawable) {
		synchronized(entry) {
			for (int i = 0; i < entry.holders.length; ++i) {
				WeakReference<EntryDrawable> temp = entry.holders[i];
				if (temp != null) {
					EntryDrawable current = temp.get();
					if (current == null)
						entry.holders[i] = null;
					else if (current == drawable) {
						entry.holders[i] = null;
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs while holding the entry lock; pulse reads the intrinsic size, which locks the same
	 * entry again on the same thread.
	 */
	private static void pulseHolders(Entry entry) {
		synchronized(entry) {
			for ( int j = 0; j < entry.holders.length; ++j ) {
				WeakReference<EntryDrawable> reference = entry.holders[j];
				if ( reference != null ) {
					EntryDrawable drawable = reference.get();
					if ( drawable == null )
						entry.holders[j] = null;
					else
						drawable.pulse();
				}
			}
		}
	}

	/**
	 * Quitting the looper discards pending loads, crops and purges. Loaded entries have their
	 * tiles recycled and holders dropped and become BROKEN, so they are never decoded again and
	 * their drawables stop drawing. Entries in other states are left as they are.
	 */
	public void destroy() {
		synchronized(BitmapCache.class) {
			if ( this == sInstance )
				sInstance = null;
		}
		aBackgroundHandler.getLooper().quit();
		recycleBitmaps();
		synchronized(aEntries) {
			int i = 0;
			int j = aEntries.size();
			while ( i < j ) {
				final Entry entry = aEntries.valueAt(i);
				if ( entry != null ) {
					synchronized(entry) {
						if ( entry.state == EntryState.LOADED ) {
							entry.holders = EMPTY_HOLDERS;
							for (int k = 0; k < entry.bitmaps.length; ++k) {
								entry.bitmaps[k].recycle();
								entry.bitmaps[k] = null;
							}
							entry.bitmaps = null;
							entry.state = EntryState.BROKEN;
						}
					}
				}
				++i;
			}
		}
	}

	/**
	 * Calls nest; each must be matched by pushLoading.
	 */
	public void holdLoading() {
		++aHoldImmediate;
	}

	/**
	 * Only the outermost push does work. First it decodes, synchronously, every EMPTY entry that a
	 * live holder requested for immediate loading; further holders of an entry already loaded
	 * return at once. Then it queues EMPTY entries whose holders asked for FLAG_QUEUED without
	 * FLAG_ON_DRAW. A push with no matching hold does nothing.
	 */
	public void pushLoading() {
		if ( aHoldImmediate != 0 ) {
			if ( aHoldImmediate == 1 )
				synchronized(aEntries) {
					int i = 0;
					int j = aEntries.size();
					while ( i < j ) {
						final Entry entry = aEntries.valueAt(i);
						if ( entry != null )
							synchronized(entry) {
								if ( entry.state == EntryState.EMPTY )
									for ( int k = 0; k < entry.holders.length; ++k ) {
										WeakReference<EntryDrawable> weak = entry.holders[k];
										if ( weak != null ) {
											EntryDrawable drawable = weak.get();
											if ( drawable != null ) {
												if ( (drawable.aFlags & (FLAG_ON_DRAW + FLAG_QUEUED)) == 0 )
													load(entry, aTempStorage);
											} else
												entry.holders[k] = null;
										}
									}
							}
						++i;
					}
					i = 0;
					j = aEntries.size();
					while ( i < j ) {
						final Entry entry = aEntries.valueAt(i);
						if ( entry != null )
							synchronized(entry) {
								if ( entry.state == EntryState.EMPTY )
									for ( int k = 0; k < entry.holders.length; ++k ) {
										WeakReference<EntryDrawable> weak = entry.holders[k];
										if ( weak != null ) {
											EntryDrawable drawable = weak.get();
											if ( drawable != null ) {
												if ( (drawable.aFlags & FLAG_ON_DRAW) == 0 && (drawable.aFlags & FLAG_QUEUED) != 0 )
													enqueue(entry, drawable);
											} else
												entry.holders[k] = null;
										}
									}
							}
						++i;
					}
				}
			--aHoldImmediate;
		}
	}

	/**
	 * The looper of the background queue thread, not the pulse looper.
	 */
	public Looper getLooper() {
		return aBackgroundHandler.getLooper();
	}

	/**
	 * One per key, shared by every drawable for that file and read by the UI thread and the queue
	 * thread. The drawable reads it under the entry's monitor.
	 */
	static class Entry {
		int key;
		File file;
		boolean asset;
		int flags;
		Bitmap[] bitmaps;
		/**
		 * Weak, so a drawable that becomes unreachable without release stops counting as a holder.
		 */
		private WeakReference<EntryDrawable>[] holders = EMPTY_HOLDERS;
		EntryState state = EntryState.EMPTY;
		/** real width regardless tiles **/
		int realWidth = -1;
		/** real height regardless tiles **/
		int realHeight = -1;
		/** real width regardless tiles and cropping **/
		int realCropWidth = -1;
		/** real height regardless tiles and cropping **/
		int realCropHeight = -1;
		/** column count of tiles, 0 = nothing **/
		int columns;
		/** size regarding UI context, realWidth scaled for @2x files and screen density **/
		int width = -1;
		/** size regarding UI context, realHeight scaled for @2x files and screen density **/
		int height = -1;
		/** real left margin for cropped image **/
		int cropX;
		/** real top margin for cropped image **/
		int cropY;
		/** pixel width regarding UI context, 0 = nothing **/
		int cropWidth = -1;
		/** pixel height regarding UI context, 0 = nothing **/
		int cropHeight = -1;
		/** pixel size, maximal width/height of tiles **/
		int tileSize;
		/**
		 * True only while load is running for this entry.
		 */
		private boolean loadIsActive;

		private void setSize(BitmapCache bitmapCache, int sizeX, int sizeY) {
			if (sizeX != realWidth || sizeY != realHeight) {
				int density = file != null && file.getName().contains("@2x") ? 2 : 1;
				if (bitmapCache.aUseDP) {
					Resources lResources = bitmapCache.aResources;
					float scale = lResources.getDisplayMetrics().density;
					realWidth = sizeX;
					width = Math.round(sizeX / density * scale);
					realHeight = sizeY;
					height = Math.round(sizeY / density * scale);
				} else {
					realWidth = sizeX;
					width = sizeX / density;
					realHeight = sizeY;
					height = sizeY / density;
				}

				flags &= ~ENTRY_FLAG_CROP_PASSED;
				cropWidth = -1;
				cropHeight = -1;
			}
		}

		// find out and crop a transparent border
		private synchronized void crop(BitmapCache bitmapCache) {
			if ((flags & ENTRY_FLAG_CROP_PASSED) != ENTRY_FLAG_CROP_PASSED) {
				if ( bitmaps != null && bitmaps.length == 1 ) {
					Bitmap lBaseTile = bitmaps[0];
					boolean passed = false;
					int i;
					for (i = 0; i < realHeight; ++i) {
						for (int j = 0; j < realWidth; ++j) {
							if ((lBaseTile.getPixel(j, i) & 0xFF000000) != 0) {
								passed = true;
								break;
							}
						}
						if (passed)
							break;
					}
					cropY = i;

					if (!passed) {
						cropX = 0;
						cropWidth = 0;
						cropHeight = 0;
						realCropWidth = 0;
						realCropHeight = 0;
						flags &= ~ENTRY_FLAG_CROP_REQUEST;
						flags |= ENTRY_FLAG_CROP_PASSED;
						return;
					}

					passed = false;
					for (i = realHeight - 1; i >= 0; --i) {
						for (int j = 0; j < realWidth; ++j) {
							if ((lBaseTile.getPixel(j, i) & 0xFF000000) != 0) {
								passed = true;
								break;
							}
						}
						if (passed)
							break;
					}
					// i stops at the last row with a visible pixel, and the top scan guarantees
					// there is one.
					realCropHeight = i - cropY + 1;

					passed = false;
					int j;
					for (j = 0; j < realWidth; ++j) {
						// Only rows inside the vertical bounds found above are checked for the
						// side edges.
						for (i = cropY; i < cropY + realCropHeight; ++i) {
							if ((lBaseTile.getPixel(j, i) & 0xFF000000) != 0) {
								passed = true;
								break;
							}
						}
						if (passed)
							break;
					}
					cropX = j;

					passed = false;
					for (j = realWidth - 1; j >= 0; --j) {
						for (i = cropY; i < cropY + realCropHeight; ++i) {
							if ((lBaseTile.getPixel(j, i) & 0xFF000000) != 0) {
								passed = true;
								break;
							}
						}
						if (passed)
							break;
					}
					realCropWidth = j - cropX + 1;

					// The same UI scaling as in setSize, applied to the cropped size.
					int density = file != null && file.getName().contains("@2x") ? 2 : 1;
					if (bitmapCache.aUseDP) {
						Resources lResources = bitmapCache.aResources;
						float scale = lResources.getDisplayMetrics().density;
						cropWidth = Math.round(realCropWidth / density * scale);
						cropHeight = Math.round(realCropHeight / density * scale);
					} else {
						cropWidth = realCropWidth / density;
						cropHeight = realCropHeight / density;
					}
				} else {
					// Multi-tile images are not scanned; the crop covers the whole image.
					cropX = 0;
					cropWidth = width;
					cropHeight = height;
					realCropWidth = realWidth;
					realCropHeight = realHeight;
				}
				flags |= ENTRY_FLAG_CROP_PASSED;
			}
			// The request is cleared even when the crop was already computed, so it is never run
			// twice.
			flags &= ~ENTRY_FLAG_CROP_REQUEST;
		}
	}

	/**
	 * EMPTY has no pixels, LOADING has a queued load, LOADED has bitmaps, and BROKEN means the
	 * file is unusable or the cache was destroyed.
	 */
	enum EntryState {
		EMPTY, LOADING, LOADED, BROKEN
	}

	/**
	 * Inner class that keeps the cache alive. It is reachable only through the soft reference, so
	 * finalize flushes the pool once that reference is cleared.
	 */
	class Finalizer {
		@Override
		protected void finalize() throws Throwable {
			Log.d(this, ".finalize()");
			recycleBitmaps();
			super.finalize();
		}
	}

	/**
	 * What the cache hands out for an entry. It draws the entry's tiles into its bounds, cut to the
	 * non-transparent area with FLAG_CROP and centred in the image's aspect ratio with
	 * FLAG_FIT_ASPECT. An entry that is not loaded yet is loaded on the first draw with
	 * FLAG_ON_DRAW, in the background when FLAG_QUEUED is set as well. Its intrinsic size is the
	 * entry's size in UI pixels, -1 while unknown. Alpha and colour filter belong to the drawable,
	 * not to the entry that several drawables share.
	 */
	public static class EntryDrawable extends Drawable {
		private final BitmapCache aCache;
		final Entry aEntry;
		final int aFlags;
		/**
		 * Bitmap filtering smooths tiles that are drawn scaled.
		 */
		private final Paint aPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		/**
		 * Scratch rectangles reused by every draw, so drawing allocates nothing.
		 */
		private final Rect aSrc = new Rect();
		private final RectF aDst = new RectF();
		private final Rect aTile = new Rect();
		private final RectF aTileDst = new RectF();
		/**
		 * Makes draw start a load at most once per drawable.
		 */
		private boolean aLoadRequested = false;
		/**
		 * The last reported intrinsic size, compared in pulse to decide whether a layout is
		 * needed.
		 */
		private int aKnownWidth;
		private int aKnownHeight;

		/**
		 * Called by the cache with the entry locked. A crop wanted for an entry that is already
		 * loaded uncropped runs on the queue thread, and the holders are pulsed after it.
		 */
		EntryDrawable(final BitmapCache cache, final Entry entry, int flags) {
			aCache = cache;
			aEntry = entry;
			aFlags = flags;
			synchronized(entry) {
				// A crop is requested only when none is computed or pending. For a loaded entry,
				// the crop message and a Runnable go into the same queue, so the pulse follows the
				// crop. For an entry not yet loaded, load performs the crop.
				if ( (flags & FLAG_CROP) == FLAG_CROP && (entry.flags & (ENTRY_FLAG_CROP_PASSED | ENTRY_FLAG_CROP_REQUEST)) == 0 ) {
					entry.flags |= ENTRY_FLAG_CROP_REQUEST;
					if ( entry.state == EntryState.LOADED ) {
						Message.obtain(cache.aBackgroundHandler, MESSAGE_CROP, entry.key, 0).sendToTarget();
						cache.aBackgroundHandler.post(new Runnable() {
							@Override
							public void run() {
								Message.obtain(cache.aPulseHandler, 0, entry).sendToTarget();
							}
						});
					}
				}
			}
			// Records the starting size, so the first pulse requests a layout only if the size
			// actually changed.
			aKnownWidth = getIntrinsicWidth();
			aKnownHeight = getIntrinsicHeight();
		}

		/**
		 * Until the entry's crop is computed, a cropping drawable draws and measures the whole
		 * image.
		 */
		private boolean isCropped() {
			return (aFlags & FLAG_CROP) == FLAG_CROP && (aEntry.flags & ENTRY_FLAG_CROP_PASSED) == ENTRY_FLAG_CROP_PASSED;
		}

		@Override
		public int getIntrinsicWidth() {
			synchronized(aEntry) {
				return isCropped() ? aEntry.cropWidth : aEntry.width;
			}
		}

		@Override
		public int getIntrinsicHeight() {
			synchronized(aEntry) {
				return isCropped() ? aEntry.cropHeight : aEntry.height;
			}
		}

		@Override
		public void draw(Canvas canvas) {
			boolean lLoad;
			synchronized(aEntry) {
				lLoad = !aLoadRequested && (aFlags & FLAG_ON_DRAW) == FLAG_ON_DRAW && aEntry.state == EntryState.EMPTY;
			}
			// The load is triggered once, outside the entry lock. A load on this thread pulses
			// this drawable when it is done.
			if ( lLoad ) {
				aLoadRequested = true;
				if ( (aFlags & FLAG_QUEUED) == FLAG_QUEUED )
					aCache.enqueue(aEntry, this);
				else
					aCache.load(aEntry, aCache.aTempStorage);
			}

			final Rect lBounds = getBounds();
			synchronized(aEntry) {
				final Bitmap[] lBitmaps = aEntry.bitmaps;
				if ( aEntry.state != EntryState.LOADED || lBitmaps == null || aEntry.columns <= 0 || lBounds.isEmpty() )
					return;
				if ( isCropped() )
					aSrc.set(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
				else
					aSrc.set(0, 0, aEntry.realWidth, aEntry.realHeight);
				// a crop of a fully transparent image leaves nothing to draw
				if ( aSrc.isEmpty() )
					return;

				aDst.set(lBounds);
				// Uses the smaller scale and centres the result. A 400 x 200 source in 300 x 300
				// bounds gives min(0.75, 1.5) = 0.75, so it is drawn 300 x 150 between y 75 and
				// 225. Without this flag the source is stretched to fill the bounds.
				if ( (aFlags & FLAG_FIT_ASPECT) == FLAG_FIT_ASPECT ) {
					final float lScale = Math.min(aDst.width() / aSrc.width(), aDst.height() / aSrc.height());
					final float lWidth = aSrc.width() * lScale;
					final float lHeight = aSrc.height() * lScale;
					aDst.set(aDst.centerX() - lWidth / 2, aDst.centerY() - lHeight / 2, aDst.centerX() + lWidth / 2, aDst.centerY() + lHeight / 2);
				}
				final float lScaleX = aDst.width() / aSrc.width();
				final float lScaleY = aDst.height() / aSrc.height();

				// Tiles are stored row by row, each tileSize apart; only their part inside the
				// source rectangle is drawn.
				for ( int i = 0; i < lBitmaps.length; ++i ) {
					final Bitmap lBitmap = lBitmaps[i];
					if ( lBitmap == null || lBitmap.isRecycled() )
						continue;
					// Tile position in image pixels. With 3 columns and a tile size of 2048, tile
					// 4 starts at x 2048, y 2048.
					final int x = (i % aEntry.columns) * aEntry.tileSize;
					final int y = (i / aEntry.columns) * aEntry.tileSize;
					aTile.set(x, y, x + lBitmap.getWidth(), y + lBitmap.getHeight());
					// intersect shrinks aTile to its overlap with the source rectangle and skips
					// tiles outside it.
					if ( !aTile.intersect(aSrc) )
						continue;
					// The overlap is mapped into destination coordinates through its offset from
					// the source's top-left corner.
					aTileDst.set(aDst.left + (aTile.left - aSrc.left) * lScaleX, aDst.top + (aTile.top - aSrc.top) * lScaleY,
							aDst.left + (aTile.right - aSrc.left) * lScaleX, aDst.top + (aTile.bottom - aSrc.top) * lScaleY);
					// Moves the overlap into the tile's own coordinates for use as the drawBitmap
					// source rectangle.
					aTile.offset(-x, -y);
					canvas.drawBitmap(lBitmap, aTile, aTileDst, aPaint);
				}
			}
		}

		/**
		 * Called on the pulse looper after the entry was loaded. Redraws, and asks the view for a
		 * new layout when the intrinsic size has changed, e.g. from unknown to known.
		 */
		void pulse() {
			final int lWidth = getIntrinsicWidth();
			final int lHeight = getIntrinsicHeight();
			invalidateSelf();
			if ( lWidth != aKnownWidth || lHeight != aKnownHeight ) {
				aKnownWidth = lWidth;
				aKnownHeight = lHeight;
				Callback lCallback = getCallback();
				// Walks up through wrapping drawables to find the view that hosts them.
				while ( lCallback instanceof Drawable )
					lCallback = ((Drawable) lCallback).getCallback();
				if ( lCallback instanceof View )
					((View) lCallback).requestLayout();
			}
		}

		@Override
		public void setAlpha(int alpha) {
			// The paint alpha applies only to this drawable, and a redraw is requested only when
			// it changes.
			if ( aPaint.getAlpha() != alpha ) {
				aPaint.setAlpha(alpha);
				invalidateSelf();
			}
		}

		@Override
		public int getAlpha() {
			return aPaint.getAlpha();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			// A non-null filter also makes getOpacity report TRANSLUCENT.
			aPaint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		/**
		 * Opaque only for a loaded image tested to have no transparent pixel, drawn unfiltered at
		 * full alpha over all of its bounds.
		 */
		@Override
		public int getOpacity() {
			synchronized(aEntry) {
				if ( aEntry.state == EntryState.LOADED && (aEntry.flags & (ENTRY_FLAG_ALPHA_TESTED | ENTRY_FLAG_HAS_ALPHA)) == ENTRY_FLAG_ALPHA_TESTED
						&& aPaint.getAlpha() == 255 && aPaint.getColorFilter() == null && (aFlags & (FLAG_FIT_ASPECT | FLAG_CROP)) == 0 )
					return PixelFormat.OPAQUE;
			}
			return PixelFormat.TRANSLUCENT;
		}
	}
}
