package de.evlator.player_library.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileManager's directories: a directory that cannot be made is undone without touching what was there before.
 */
public class FileManagerTest
{
	@Rule
	public final TemporaryFolder aFolder = new TemporaryFolder();

	@Test
	public void aFailedMkdirKeepsTheExistingParent() throws Exception
	{
		final File cache = aFolder.newFolder("cache");
		final File icon = new File(cache, "icon.png");
		Files.write(icon.toPath(), new byte[] { 1, 2, 3 });
		// a name longer than the file system takes, so mkdirs fails
		final char[] name = new char[300];
		Arrays.fill(name, 'x');
		assertFalse(FileManager.mkdir(new File(new File(cache, new String(name)), "tmp")));
		assertTrue("the existing directory was deleted", icon.exists());
	}
}
