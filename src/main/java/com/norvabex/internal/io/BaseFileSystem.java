package com.norvabex.internal.io;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A file system that does part of its work through the native library {@value #LIBRARY}, which is
 * loaded once. A feature whose native code failed is off from then on.
 */
public abstract class BaseFileSystem extends AbstractFileSystem {

	private static final String LIBRARY = "norvabexio";

	private static final Logger LOG = LoggerFactory.getLogger(BaseFileSystem.class);

	static {
		try {
			System.loadLibrary(LIBRARY);
		} catch (UnsatisfiedLinkError e) {
			LOG.warn("Native library '" + LIBRARY + "' not loaded: " + e.getMessage());
		}
	}

	private final Set<Feature> nativeFeatures;

	protected final int supportedAttributes;

	protected BaseFileSystem(EnumSet<Feature> nativeFeatures, int supportedAttributes) {
		this.nativeFeatures = Collections.synchronizedSet(EnumSet.copyOf(nativeFeatures));
		this.supportedAttributes = supportedAttributes;
	}

	public boolean isSupportedNative(Feature feature) {
		return nativeFeatures.contains(feature);
	}

	protected void onNativeError(UnsatisfiedLinkError error, Feature feature) {
		LOG.error("Native code of " + feature + " failed, the feature is off from now on", error);
		nativeFeatures.remove(feature);
	}

	public String readSymbolicLink(String path) throws UnsupportedOperationException, IOException {
		return Files.readSymbolicLink(Paths.get(path)).toString();
	}
}
