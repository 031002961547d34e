package com.norvabex.internal.io.win32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.norvabex.internal.io.AbstractFileSystem.Feature;
import com.norvabex.io.IStorageListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Win32FileSystemTest {

	@TempDir
	Path dir;

	private final Win32FileSystem fileSystem = new Win32FileSystem();

	/**
	 * Keeps only each event's type; add on an unbounded LinkedBlockingQueue never blocks the
	 * thread that delivers the event.
	 */
	private static IStorageListener listener(BlockingQueue<Integer> types) {
		return event -> types.add(event.getType());
	}

	/** Waits some seconds for an event of the type, passing over the others. */
	private static void awaitType(BlockingQueue<Integer> types, int type) throws InterruptedException {
		// Each poll waits up to 10 seconds, so the wait starts over after every unrelated event,
		// and the test fails only after 10 seconds of silence.
		for (Integer got; (got = types.poll(10, TimeUnit.SECONDS)) != null;) {
			// got is an Integer and type an int, so == unboxes got and compares the values.
			if (got == type) {
				return;
			}
		}
		fail("No event of type " + type);
	}

	@Test
	void listenerIsToldWhenItsFileIsMadeAndDeleted() throws Exception {
		Path file = dir.resolve("watched.txt");
		BlockingQueue<Integer> types = new LinkedBlockingQueue<>();
		fileSystem.addStorageListenerImpl(file.toFile(), listener(types));
		Files.createFile(file);
		// Creating the file must bring a type 2 event, and deleting it a type 4 event; any other
		// events in between are skipped.
		awaitType(types, 2);
		Files.delete(file);
		awaitType(types, 4);
	}

	@Test
	void removedListenerHearsNothingWhileItsFolderStaysWatched() throws Exception {
		BlockingQueue<Integer> removed = new LinkedBlockingQueue<>();
		BlockingQueue<Integer> kept = new LinkedBlockingQueue<>();
		IStorageListener removedListener = listener(removed);
		fileSystem.addStorageListenerImpl(dir.resolve("a").toFile(), removedListener);
		fileSystem.addStorageListenerImpl(dir.resolve("b").toFile(), listener(kept));
		fileSystem.removeStorageListenerImpl(dir.resolve("a").toFile(), removedListener);
		// Nobody listens for c, yet b's listener shares the folder and must hear the change, with
		// type 4 because b does not exist.
		Files.createFile(dir.resolve("c"));
		awaitType(kept, 4);
		// This is checked only after kept got its event, so the removed listener has had the same
		// chance to hear it.
		assertTrue(removed.isEmpty());
	}

	@Test
	void changeIsToldOnceAndOnlyToItsFolder() throws Exception {
		Path first = Files.createDirectory(dir.resolve("first"));
		Path second = Files.createDirectory(dir.resolve("second"));
		BlockingQueue<Integer> firstTypes = new LinkedBlockingQueue<>();
		BlockingQueue<Integer> secondTypes = new LinkedBlockingQueue<>();
		fileSystem.addStorageListenerImpl(first.resolve("x").toFile(), listener(firstTypes));
		fileSystem.addStorageListenerImpl(second.resolve("y").toFile(), listener(secondTypes));
		Files.createFile(first.resolve("x"));
		// Exactly one event, of type 2, must reach first: a second poll of 1 second finds nothing,
		// and second's queue stays empty.
		assertEquals(2, firstTypes.poll(10, TimeUnit.SECONDS));
		assertNull(firstTypes.poll(1, TimeUnit.SECONDS));
		assertTrue(secondTypes.isEmpty());
	}

	@Test
	void lastListenerOfAFolderClosesItsWatch() throws Exception {
		// This baseline counts the descriptors that are already open, so only the change caused by
		// this test is measured.
		long open = inotifyHandles();
		IStorageListener listener = listener(new LinkedBlockingQueue<>());
		fileSystem.addStorageListenerImpl(dir.resolve("a").toFile(), listener);
		// Adding the first listener for a folder must open exactly one descriptor.
		assertEquals(open + 1, inotifyHandles());
		fileSystem.removeStorageListenerImpl(dir.resolve("a").toFile(), listener);
		Files.createFile(dir.resolve("b"));
		// Allows up to 50 × 100 ms = 5 seconds for the count to fall back to the baseline.
		for (int i = 0; i < 50 && inotifyHandles() > open; i++) {
			Thread.sleep(100);
		}
		assertEquals(open, inotifyHandles());
	}

	/** Counts the process's inotify descriptors: the stand-in's change handles. */
	private static long inotifyHandles() throws IOException {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// An inotify descriptor links to anon_inode:inotify; other descriptors link to
					// files, sockets or pipes.
					return Files.readSymbolicLink(fd).toString().equals("anon_inode:inotify");
				} catch (IOException e) {
					return false; // closed while listed
				}
			}).count();
		}
	}

	@Test
	void folderThatDoesNotExistRegistersNothing() throws Exception {
		File folder = dir.resolve("later").toFile();
		File file = new File(folder, "file");
		BlockingQueue<Integer> early = new LinkedBlockingQueue<>();
		BlockingQueue<Integer> late = new LinkedBlockingQueue<>();
		// The folder later does not exist yet, so this listener is expected never to be
		// registered.
		fileSystem.addStorageListenerImpl(file, listener(early));
		assertTrue(folder.mkdir());
		// Now that the folder exists, this add registers, and the listener must hear the file
		// being created, while early stays empty.
		fileSystem.addStorageListenerImpl(file, listener(late));
		Files.createFile(file.toPath());
		awaitType(late, 2);
		assertTrue(early.isEmpty());
	}

	@Test
	void fileMovesToTheTrashUnderAFreeName() throws Exception {
		// The trash lies under XDG_DATA_HOME, in target/, and so do the files: one file system.
		Path trash = Paths.get(System.getenv("XDG_DATA_HOME"), "Trash");
		Path folder = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "trash");
		Path file = folder.resolve("doc.txt");
		// The same path is trashed twice, so the second move has to find a name in the trash other
		// than the first.
		for (int i = 0; i < 2; i++) {
			Files.createFile(file);
			assertTrue(fileSystem.deleteToTrash(file.toFile()));
			assertFalse(Files.exists(file));
		}
		Set<String> names = new HashSet<>();
		try (DirectoryStream<Path> infos = Files.newDirectoryStream(trash.resolve("info"))) {
			for (Path info : infos) {
				String text = Files.readString(info);
				// A matching .trashinfo holds the original path ending in folder/doc.txt plus a
				// DeletionDate line; its file name without .trashinfo is the item's name under
				// files/.
				if (text.contains("/" + folder.getFileName() + "/doc.txt\n") && text.contains("DeletionDate=")) {
					names.add(info.getFileName().toString().replace(".trashinfo", ""));
				}
			}
		}
		// Two distinct names show that the second move did not overwrite the first.
		assertEquals(2, names.size());
		for (String name : names) {
			assertTrue(Files.exists(trash.resolve("files").resolve(name)));
		}
		// Trashing a file that no longer exists answers false.
		assertFalse(fileSystem.deleteToTrash(file.toFile()));
	}

	@Test
	void symbolicLinkTargetsLoseTheirNtPrefix() throws Exception {
		// The prefix \??\ is dropped, \??\UNC\srv\share becomes \\srv\share, and a target without
		// the prefix comes back unchanged.
		assertEquals("C:\\dir", readLink("\\??\\C:\\dir"));
		assertEquals("\\\\srv\\share", readLink("\\??\\UNC\\srv\\share"));
		assertEquals("plain\\target", readLink("plain\\target"));
	}

	private String readLink(String target) throws IOException {
		Path link = dir.resolve("link");
		// Deleted first because every call in the test reuses the one link name.
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, Paths.get(target));
		return fileSystem.readSymbolicLink(link.toString());
	}

	@Test
	void symbolicLinksAreCreatedFromVistaOn() {
		String version = System.getProperty("os.version");
		try {
			// A new instance is built after each setting, because the feature is expected to
			// follow os.version at construction: 5.1 leaves CREATE_SYM_LINK off, and 10.0 turns it
			// on.
			System.setProperty("os.version", "5.1");
			assertFalse(new Win32FileSystem().isSupportedNative(Feature.CREATE_SYM_LINK));
			System.setProperty("os.version", "10.0");
			assertTrue(new Win32FileSystem().isSupportedNative(Feature.CREATE_SYM_LINK));
		} finally {
			// Restored in finally so that later tests see the real version even when an assertion
			// fails.
			System.setProperty("os.version", version);
		}
	}
}
