/*
 * Manages a scratch directory for the app and offers static file helpers used around it.
 * prepareInstance must run first to place the root as a freshly wiped "tmp" folder in the external
 * cache, or in the internal cache as fallback. getInstance without it creates an instance whose
 * root is later made lazily in the default temp directory. Temp files and directories are created
 * under the root, which cleanup deletes, triggered by destroy, the shutdown hook or finalization.
 * Icon and pdf caches sit beside the root, in its parent, so wiping the root leaves them intact.
 */
package de.evlator.player_library.io;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import de.evlator.player_library.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public final class FileManager
{
	/**
	 * Singleton set by prepareInstance or getInstance and cleared by destroy.
	 */
	private static FileManager instance;

	/**
	 * Scratch directory; null until prepared or lazily created, and again after cleanup.
	 */
	private File root;

	private Thread shutdownHook;

	private FileManager()
	{
		// Deletes the root directory when the runtime shuts down; destroy removes the hook again.
		Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				cleanup();
			}
		}));
	}

	public synchronized static void prepareInstance(final Context ctx)
	{
		if (instance == null)
		{
			boolean rv = false;

			try
			{
				// External cache is used when storage is mounted or not removable; any exception
				// there only falls through to the internal cache.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
				{
					final File extCacheDir = ctx.getExternalCacheDir();
					if (extCacheDir != null)
					{
						rv = prepareInstance(extCacheDir) || rv;
					}
				}
			}
			catch (Throwable t)
			{
				Log.e(FileManager.class, t);
			}

			if (!rv)
			{
				try
				{
					final File cache = ctx.getCacheDir();
					rv = prepareInstance(cache) || rv;
				}
				catch (Throwable t)
				{
					Log.e(FileManager.class, t);
				}
			}

			if (!rv) throw new RuntimeException("failed to prepare root tmp directory");

			// Keep media in the cache directory out of the media gallery
			putContent(new File(instance.root.getParentFile(), ".nomedia"), "");
		}
	}

	/**
	 * Creates cache/tmp, first deleting any leftovers from earlier runs, and installs the
	 * singleton. Returns true without changes when an instance already exists, false when the
	 * directory cannot be wiped or created.
	 */
	private synchronized static boolean prepareInstance(final File cache)
	{
		boolean rv = true;

		if (instance == null)
		{
			if (cache == null) return false;

			final File internalTmpDir = new File(cache, "tmp");
			if (!internalTmpDir.exists() || deleteRecursive(internalTmpDir))
			{
				if (mkdir(internalTmpDir))
				{
					instance = new FileManager();
					instance.root = internalTmpDir;
				}
				else
				{
					rv = false;
					Log.w(FileManager.class, "failed to prepare root tmp directory");
				}
			}
			else
			{
				rv = false;
				Log.w(FileManager.class, "failed to prepare root tmp directory");
			}
		}

		return rv;
	}

	public synchronized static FileManager getInstance()
	{
		// Without prepareInstance the instance starts with no root, and getRoot makes one in the
		// default temp directory.
		if (instance == null) instance = new FileManager();
		return instance;
	}

	public synchronized static void destroy()
	{
		if (instance != null)
		{
			instance.cleanup();
			// The hook references this instance, so removing it lets the instance be collected.
			Runtime.getRuntime().removeShutdownHook(instance.shutdownHook);
			instance = null;
		}
	}

	/**
	 * Deletes children depth first and stops at the first failure; a missing file counts as
	 * deleted, a null file as a failure.
	 */
	public static boolean deleteRecursive(final File f)
	{
		boolean rv = false;

		if (f != null)
		{
			if (!f.exists())
			{
				rv = true;
			}
			else
			{
				if (f.isDirectory())
				{
					final File[] files = f.listFiles();
					// listFiles gives null on an I/O error; the children are then skipped and the
					// final delete decides the result.
					if (files != null)
					{
						for (File file : files)
						{
							if (!deleteRecursive(file)) return false;
						}
					}
				}

				rv = f.delete();
			}
		}

		return rv;
	}

	public static boolean mkdir(final File target)
	{
		boolean rv = false;

		if (target != null)
		{
			if (!target.exists())
			{
				// the topmost ancestor that does not exist yet, i.e. the first directory mkdirs creates
				File remove = target;

				while (remove.getParentFile() != null && !remove.getParentFile().exists()) remove = remove.getParentFile();

				// On failure the chain from the topmost new ancestor is removed, so a partly
				// created path is not left behind; for target a/b/c with only a existing, a/b is
				// deleted.
				if (!target.mkdirs())
				{
					// undo
					if (remove != null) deleteRecursive(remove);
				}
				else
				{
					rv = true;
				}
			}
			else
			{
				// An existing path counts as success even if it is a plain file.
				rv = true;
			}
		}

		return rv;
	}

	public static File createRandomDirectory(String prefix, String suffix, File directory)
	{
		if (mkdir(directory))
		{
			try
			{
				// createTempFile only reserves a unique name; the file is deleted and the path
				// recreated as a directory, or null is returned.
				final File f = File.createTempFile(prefix, suffix, directory);
				final File ret = new File(f.getPath());
				f.delete();
				if (ret.mkdir()) return ret;
			}
			catch (IOException ignore)
			{
			}
		}

		return null;
	}

	public static File createRandomFile(String prefix, String suffix, File directory)
	{
		if (mkdir(directory))
		{
			try
			{
				final File f = File.createTempFile(prefix, suffix, directory);
				final File ret = new File(f.getPath());
				f.delete();
				if (ret.createNewFile()) return ret;
			}
			catch (IOException ignore)
			{
			}
		}

		return null;
	}

	public static CharSequence getContent(final File file) throws IOException
	{
		return getContent(file, Charset.defaultCharset());
	}

	public static CharSequence getContent(final File file, final Charset charset) throws IOException
	{
		final FileInputStream fis = new FileInputStream(file);
		try
		{
			final FileChannel fc = fis.getChannel();
			try
			{
				final long size64 = fc.size();
				final int size = (int) size64;
				// The whole file is decoded in memory, so its size must fit an int; a 3 GB file
				// fails the cast check and raises IOException.
				if (size64 == size)
				{
					final ByteBuffer bb = ByteBuffer.allocateDirect(size);

					// a single read may not fill the whole buffer
					long len = size;
					while (len > 0)
					{
						len -= fc.read(bb);
					}
					bb.flip();

					final CharBuffer result = charset.decode(bb);
					return result;
				}
				else
				{
					throw new IOException("file is too large");
				}
			}
			finally
			{
				fc.close();
			}
		}
		finally
		{
			fis.close();
		}
	}

	public static boolean putContent(final File file, final String data)
	{
		if (mkdir(file.getParentFile()))
		{
			try
			{
				final FileOutputStream os = new FileOutputStream(file);
				try
				{
					// Encodes with the platform default charset; a file without a parent path
					// makes mkdir(null) fail and returns false.
					os.write(data.getBytes());
				}
				finally
				{
					os.close();
				}

				return true;
			}
			catch (IOException e)
			{
				Log.e(FileManager.class, e);
			}
		}

		return false;
	}

	public static boolean putContent(final File file, final InputStream input)
	{
		if (file != null && mkdir(file.getParentFile()))
		{
			try
			{
				final FileOutputStream os = new FileOutputStream(file);

				boolean success = false;
				try
				{
					StreamUtil.pump(input, os);
					success = true;
				}
				finally
				{
					try
					{
						os.close();
					}
					catch (IOException e)
					{
						file.delete();
						throw e;
					}

					// A failed pump or close deletes the partial file; an IOException from pump is
					// then logged by the outer catch and gives false.
					if (!success) file.delete();
				}

				return true;
			}
			catch (IOException e)
			{
				Log.e(FileManager.class, e);
			}
		}

		return false;
	}

	public static boolean copy(final File src, final File dst)
	{
		boolean rv = false;

		if (src.exists() && (dst.exists() || mkdir(dst.getParentFile())))
		{
			try
			{
				final FileInputStream fis = new FileInputStream(src);
				try
				{
					final FileChannel fic = fis.getChannel();
					final FileOutputStream fos = new FileOutputStream(dst);
					boolean transferred = false;
					try
					{
						final FileChannel foc = fos.getChannel();
						// The target is opened anew and truncated; the source is copied in one
						// transferTo call from position 0.
						fic.transferTo(0, fic.size(), foc);
						transferred = true;
					}
					catch (IOException e)
					{
						Log.e(FileManager.class, e);
					}
					finally
					{
						fos.close();
					}

					if (transferred)
					{
						rv = true;
					}
					else
					{
						// drop the partially written target
						dst.delete();
					}
				}
				finally
				{
					fis.close();
				}
			}
			catch (IOException e)
			{
				Log.e(FileManager.class, e);
				rv = false;
			}
		}

		return rv;
	}

	/**
	 * Checks run in order: the source must exist, an existing target needs overwrite and must be
	 * deletable, and the target's parent must be creatable. Only then is renaming tried, falling
	 * back to a copy and a recursive delete of the source when renaming fails, as across file
	 * systems.
	 */
	public static boolean move(final File src, final File dst, boolean overwrite)
	{
		boolean rv = false;

		if (!src.exists())
		{
			Log.d(FileManager.class.getSimpleName(), ".move(" + src + ", " + dst + ") - source does not exist");
		}
		else if (dst.exists() && !overwrite)
		{
			Log.d(FileManager.class.getSimpleName(), ".move(" + src + ", " + dst + ") - target already exists");
		}
		else if (dst.exists() && !dst.delete())
		{
			Log.d(FileManager.class.getSimpleName(), ".move(" + src + ", " + dst + ") - couldn't remove old target");
		}
		else if (!mkdir(dst.getParentFile()))
		{
			Log.d(FileManager.class.getSimpleName(), ".move(" + src + ", " + dst + ") - failed to create target parent directory");
		}
		else if (rv = src.renameTo(dst))
		{
			// ok
		}
		else
		{
			// fallback
			if (rv = copy(src, dst))
			{
				deleteRecursive(src);
			}
			else
			{
				Log.d(FileManager.class.getSimpleName(), ".move(" + src + ", " + dst + ") - move to copy fallback failed");
			}
		}

		return rv;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Covers instances dropped without destroy; cleanup can run repeatedly because it nulls
		// root.
		cleanup();
		super.finalize();
	}

	public synchronized void cleanup()
	{
		if (root != null)
		{
			deleteRecursive(root);

			root = null;
		}
	}

	/**
	 * Lazily creates a root when none exists, by reserving a temp-file name in the default temp
	 * directory and turning it into a directory; elapsedRealtime in the suffix varies the name.
	 * Returns null when that fails, which callers must handle.
	 */
	public synchronized File getRoot()
	{
		if (root == null)
		{
			try
			{
				final File temp = File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime());

				if (!temp.delete() || !temp.mkdir()) throw new IOException("failed to prepare root tmp directory");

				root = temp;
			}
			catch (IOException e)
			{
				Log.e(this, e);
			}
		}

		return root;
	}

	public File createTempFile()
	{
		return createTempFile("tmp_");
	}

	public File createTempFile(String prefix)
	{
		return createTempFile(prefix, "");
	}


	public synchronized File createTempFile(String prefix, String suffix)
	{
		final File r = getRoot();

		// mkdir recreates the root if it was removed from outside since it was set.
		if (r != null && mkdir(r))
		{
			try
			{
				return File.createTempFile(prefix, suffix, r);
			}
			catch (IOException e)
			{
				Log.e(this, e);
			}
		}

		return null;
	}

	public File createTempDirectory()
	{
		return createTempDirectory("tmp_");
	}

	public File createTempDirectory(String prefix)
	{
		return createTempDirectory(prefix, "");
	}

	public synchronized File createTempDirectory(String prefix, String suffix)
	{
		final File r = getRoot();

		if (r != null)
		{
			try
			{
				final File temp = File.createTempFile(prefix, suffix, r);

				if (!temp.delete() || !temp.mkdir()) throw new IOException("failed to prepare root tmp directory");

				return temp;
			}
			catch (IOException e)
			{
				Log.e(FileManager.class, e);
			}
		}

		return null;
	}

	public static File getSubtitleStorageDir(final Context ctx)
	{
		// The context is not used; the directory is only named, not created.
		final File basePath = getInstance().getRoot();

		return new File(basePath + File.separator, "subtitle");
	}

	public static String getImageCacheRoot(final String image)
	{
		final File root = getInstance().getRoot();

		return root + File.separator + "poster_images" + File.separator + image;
	}

	public static String getImageCacheRoot()
	{
		final File root = getInstance().getRoot();
		return root + File.separator + "poster_images";
	}

	/**
	 * The downloaded icon for a server image path or name, in "icons" beside the tmp root, so it
	 * outlives the tmp root that prepareInstance wipes. Null for an empty name.
	 */
	public static File getIconFile(final String name)
	{
		return getCacheFile("icons", name);
	}

	/**
	 * Deletes all downloaded icons. False if some could not be deleted.
	 */
	public static boolean clearIcons()
	{
		final File root = getInstance().getRoot();

		// Without a root nothing can be located, which counts as success.
		return root == null || deleteRecursive(new File(root.getParentFile(), "icons"));
	}

	/**
	 * The local copy of a pdf, in "pdf" beside the tmp root. Null for an empty name.
	 */
	public static File getPdfFile(final String fileName)
	{
		return getCacheFile("pdf", fileName);
	}

	/**
	 * A file in the directory dirName beside the tmp root. The name may be a whole path: it is
	 * URI-encoded, so distinct names give distinct files in one flat directory.
	 */
	private static File getCacheFile(final String dirName, final String name)
	{
		final File root = getInstance().getRoot();

		// Uri.encode leaves dots unescaped, so "." and ".." would name the directory itself or its
		// parent; they are rejected along with empty names. Slashes are escaped, e.g. "a/b.png"
		// becomes "a%2Fb.png".
		if (root == null || name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) return null;

		return new File(new File(root.getParentFile(), dirName), Uri.encode(name));
	}
}
