/*
 * Tests Win32FileSystem's shell features on an SWT display: attaching a context menu for a set of
 * files, and fetching thumbnails. All tests share one display and shell, which are disposed after
 * the last test. Each test gets a fresh pop-up menu and two empty files, a.txt and b.txt, in its
 * own temporary folder. The tests check what a call returns, which exception each bad argument
 * raises, and that a refused or failed attach leaves the next attach free.
 */
package com.norvabex.internal.io.win32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs under Xvfb, with SWT's GTK build in place of SWT on Windows.
 */
class Win32FileSystemShellTest {

	private static Display display;

	private static Shell shell;

	@TempDir
	Path dir;

	private final Win32FileSystem fileSystem = new Win32FileSystem();

	private Menu menu;

	private Set<File> files;

	@BeforeAll
	static void openShell() {
		display = new Display();
		shell = new Shell(display);
	}

	@AfterAll
	static void closeShell() {
		// Disposing the display also disposes the shell and any menu still on it.
		display.dispose();
	}

	@BeforeEach
	void makeMenuAndFiles() throws IOException {
		menu = new Menu(shell, SWT.POP_UP);
		// Both files exist and lie in the same folder, so together they form a valid set for
		// attaching.
		files = Set.of(Files.createFile(dir.resolve("a.txt")).toFile(), Files.createFile(dir.resolve("b.txt")).toFile());
	}

	@Test
	void contextMenuIsAttachedOneAtATime() throws Exception {
		// The result is a new drop-down menu on the shell, not the pop-up that was passed in.
		Menu attached = fileSystem.attachContextMenu(shell, menu, files);
		assertNotSame(menu, attached);
		assertFalse(attached.isDisposed());
		assertEquals(shell, attached.getShell());
		assertNotEquals(0, attached.getStyle() & SWT.DROP_DOWN);
		// While the first attached menu lives, a second attach is refused.
		assertThrows(IllegalArgumentException.class, () -> fileSystem.attachContextMenu(shell, menu, files));
		attached.dispose();
		// Once the first menu is disposed, attaching works again.
		fileSystem.attachContextMenu(shell, menu, files).dispose();
	}

	@Test
	void contextMenuRefusesBadInput() throws Exception {
		Set<File> twoFolders = Set.of(dir.resolve("a.txt").toFile(), dir.resolve("sub/b.txt").toFile());
		Button disposed = new Button(shell, SWT.PUSH);
		disposed.dispose();
		assertThrows(NullPointerException.class, () -> fileSystem.attachContextMenu(shell, menu, null));
		// Collections.singleton is used here because Set.of itself rejects a null element.
		assertThrows(NullPointerException.class,
				() -> fileSystem.attachContextMenu(shell, menu, Collections.singleton(null)));
		assertThrows(IllegalArgumentException.class, () -> fileSystem.attachContextMenu(shell, menu, Set.of()));
		// Files that lie in different folders are refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> fileSystem.attachContextMenu(shell, menu, twoFolders));
		// A disposed control is refused as well.
		assertThrows(IllegalArgumentException.class, () -> fileSystem.attachContextMenu(disposed, menu, files));
		// A native failure comes back as IOException and leaves the next attach free.
		Set<File> missing = Set.of(dir.resolve("missing.txt").toFile());
		assertThrows(IOException.class, () -> fileSystem.attachContextMenu(shell, menu, missing));
		fileSystem.attachContextMenu(shell, menu, files).dispose();
	}

	@Test
	void thumbnailIsNullWhereTheShellHasNone() {
		// Both calls give null: an existing file yields no thumbnail here, and a missing file is
		// not treated as an error.
		assertNull(fileSystem.getThumbnail(display, dir.resolve("a.txt").toFile(), 64, 64));
		assertNull(fileSystem.getThumbnail(display, dir.resolve("missing.txt").toFile(), 64, 64));
	}

	@Test
	void thumbnailRefusesBadArguments() {
		File file = dir.resolve("a.txt").toFile();
		assertThrows(NullPointerException.class, () -> fileSystem.getThumbnail(null, file, 64, 64));
		assertThrows(NullPointerException.class, () -> fileSystem.getThumbnail(display, null, 64, 64));
		// Width and height must lie within bounds: 0 and 2049 are refused, while 64 passes in the
		// other tests.
		assertThrows(IllegalArgumentException.class, () -> fileSystem.getThumbnail(display, file, 0, 64));
		assertThrows(IllegalArgumentException.class, () -> fileSystem.getThumbnail(display, file, 64, 2049));
	}
}
