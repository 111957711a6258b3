// Stand-in for Intertrust Wasabi's Runtime (the Marlin licence service on the device). It holds no keys and reaches
// no licence server: initialize and personalize only record their state (personalization as a marker file in the
// runtime directory), and processServiceToken refuses every token, so encrypted content never gets a licence.
package com.intertrust.wasabi;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;

public final class Runtime {

	/** Runtime settings. */
	public enum Property {
		/** Whether the runtime may run on a rooted device. */
		ROOTED_OK
	}

	/** The runtime is not initialized. */
	public static final int ERROR_NOT_INITIALIZED = -1;
	/** The runtime directory cannot be used. */
	public static final int ERROR_DIRECTORY = -2;
	/** No licence: the stand-in refuses every service token. */
	public static final int ERROR_LICENSE_REFUSED = -3;

	private static final String PERSONALIZED_MARKER = "personalized";

	private static final EnumMap<Property, Object> sProperties = new EnumMap<>(Property.class);
	private static File sDirectory;

	private Runtime() {
	}

	public static synchronized void setProperty(Property property, Object value) throws ErrorCodeException {
		sProperties.put(property, value);
	}

	/**
	 * @param directory where the runtime keeps its state; made if it does not exist
	 */
	public static synchronized void initialize(String directory) throws ErrorCodeException {
		final File dir = new File(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new ErrorCodeException(ERROR_DIRECTORY, "Cannot use the runtime directory " + directory, null);
		}
		sDirectory = dir;
	}

	public static synchronized boolean isPersonalized() throws ErrorCodeException {
		checkInitialized();
		return new File(sDirectory, PERSONALIZED_MARKER).isFile();
	}

	public static synchronized void personalize() throws ErrorCodeException {
		checkInitialized();
		try {
			final File marker = new File(sDirectory, PERSONALIZED_MARKER);
			if (!marker.isFile() && !marker.createNewFile()) {
				throw new IOException("cannot create " + marker);
			}
		} catch (IOException e) {
			throw new ErrorCodeException(ERROR_DIRECTORY, "Cannot personalize: " + e.getMessage(), null);
		}
	}

	/**
	 * Would acquire the licence a service token stands for. The stand-in refuses every token.
	 *
	 * @throws ErrorCodeException always
	 */
	public static void processServiceToken(String token) throws ErrorCodeException {
		synchronized (Runtime.class) {
			checkInitialized();
		}
		throw new ErrorCodeException(ERROR_LICENSE_REFUSED, "Service token refused",
				new ErrorCodeExplanation("This build has no licence service: no service token is accepted.",
						"Only content that is not encrypted can be played."));
	}

	private static void checkInitialized() throws ErrorCodeException {
		if (sDirectory == null) {
			throw new ErrorCodeException(ERROR_NOT_INITIALIZED, "Runtime not initialized", null);
		}
	}
}
