package com.norvabex.io;

import com.norvabex.internal.io.AbstractFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * The pure-Java file system, for what no native code serves.
 */
public final class DefaultFileSystem extends AbstractFileSystem {

	private static final DefaultFileSystem INSTANCE = new DefaultFileSystem();

	public static DefaultFileSystem getInstance() {
		return INSTANCE;
	}

	private DefaultFileSystem() {
	}

	/**
	 * Pure Java has no shell context menu.
	 */
	public Menu attachContextMenu(Control control, Menu menu, Set<File> paths)
			throws UnsupportedOperationException, IOException {
		throw new UnsupportedOperationException("attachContextMenu");
	}
}
