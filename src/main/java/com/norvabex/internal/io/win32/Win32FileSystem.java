/*
 * Provides Windows-specific file system operations on top of BaseFileSystem: shell context menus
 * tied to SWT menus, thumbnails as SWT images, moving files to the trash, and symbolic link
 * targets without their prefix. It also watches parent directories for changes. Each watched
 * directory is a StorageSubscription that holds a change-notification handle and listeners keyed
 * by file name. A waiter thread from a shared cached pool waits on all handles at once, notifies
 * the subscription whose handle was signalled, and then re-arms that handle. Listener changes lock
 * the subscription list, and a generation counter makes only the newest waiter notify listeners
 * and close the handles of removed subscriptions.
 */
package com.norvabex.internal.io.win32;

import com.norvabex.internal.io.AbstractFileSystem;
import com.norvabex.internal.io.BaseFileSystem;
import com.norvabex.io.DefaultFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public final class Win32FileSystem extends BaseFileSystem {

	/**
	 * SWT menu that owns the native shell menu object and releases it when the SWT menu is
	 * disposed.
	 */
	private final class ContextMenu extends Menu implements DisposeListener {

		/**
		 * Holds the native pointer, where 0 means not yet set or already released, so
		 * compareAndSet and getAndSet let it be set once and released once.
		 */
		private final AtomicLong nativeObject = new AtomicLong();

		private ContextMenu(Menu parent) {
			super(parent);
		}

		/**
		 * SWT normally rejects subclasses of its widgets, and an empty checkSubclass allows this
		 * one.
		 */
		@Override
		protected void checkSubclass() {
			// do nothing
		}

		/**
		 * Registers the dispose listener only after the pointer is stored, so only a menu with a
		 * native object releases one on dispose.
		 */
		private void initNativeObject(long nativeObject) {
			if (!this.nativeObject.compareAndSet(0, nativeObject)) {
				throw new IllegalStateException("Already set");
			}
			if (LOG.isInfoEnabled()) {
				LOG.info("+++ Create context menu: " + this);
			}
			this.addDisposeListener(this);
		}

		@Override
		public void widgetDisposed(DisposeEvent e) {
			releaseNative();
		}

		/**
		 * Errors from nShellMenuDestroy are logged, not thrown, because this runs from a dispose
		 * event. Clearing cmShow afterwards lets the next attachContextMenu call create a menu.
		 */
		private void releaseNative() {
			if (LOG.isInfoEnabled()) {
				LOG.info("--- Dispose context menu: " + this);
			}
			long tmpNativeObject = nativeObject.getAndSet(0);
			if (tmpNativeObject != 0) {
				try {
					nShellMenuDestroy(tmpNativeObject);
				} catch (Throwable e) {
					LOG.error("Failed to dispose native context menu object", e);
				}
			} else {
				LOG.info("Not created or Already disposed native context menu object");
			}
			cmShow.set(false);
		}

		@Override
		public String toString() {
			return super.toString() + String.format(", nativeObject=0x%X", nativeObject.get());
		}
	}

	/**
	 * One watched directory: its path, its change-notification handle, and listeners keyed by the
	 * name of a file inside it.
	 */
	private static class StorageSubscription {

		private final ConcurrentMap<String, List<IStorageListener>> name2listeners;
		public final String path;
		/**
		 * Set by addStorageSubscription before the subscription is added to the shared list.
		 */
		private long handle;

		public StorageSubscription(String path) {
			name2listeners = new ConcurrentHashMap<>();
			this.path = path;
		}

		/**
		 * If another thread inserts a list between get and putIfAbsent, that list is used and the
		 * new one is dropped, so no listener is lost. Adding the same listener for the same name
		 * twice has no effect.
		 */
		public void addListener(String name, IStorageListener listener) {
			List<IStorageListener> listeners = name2listeners.get(name);
			if (listeners == null) {
				List<IStorageListener> value = new CopyOnWriteArrayList<>();
				listeners = name2listeners.putIfAbsent(name, value);
				if (listeners == null) {
					listeners = value;
				}
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		public long getHandle() {
			return handle;
		}

		/**
		 * A change anywhere in the directory calls every listener of every name, including files
		 * that did not change. The event type is 2 if the file exists now and 4 if it does not.
		 */
		public void notifyListeners() {
			for (Map.Entry<String, List<IStorageListener>> entry : name2listeners.entrySet()) {
				boolean fileExists = new File(path, entry.getKey()).exists();
				int eventType = fileExists ? 2 : 4;
				StorageEvent event = new StorageEvent(this, eventType, EMPTY_PATH_CAUSES);
				List<IStorageListener> listeners = entry.getValue();
				for (IStorageListener listener : listeners) {
					listener.storageChanged(event);
				}
			}
		}

		/**
		 * Returns how many names still have listeners. For example, with names a and b, removing
		 * the last listener of a returns 1, and 0 tells the caller to drop the subscription.
		 */
		public int removeListener(String name, IStorageListener listener) {
			List<IStorageListener> listeners = name2listeners.get(name);
			if (listeners != null) {
				listeners.remove(listener);
				if (listeners.isEmpty()) {
					name2listeners.remove(name);
				}
			}
			return name2listeners.size();
		}

		public void setHandle(long handle) {
			this.handle = handle;
		}
	}

	/**
	 * The one cause given to every StorageEvent.
	 */
	private static final IPath[] EMPTY_PATH_CAUSES = new IPath[] { Path.EMPTY };

	/**
	 * Runs waiter threads, each of which may block in the native wait for up to the 30 second
	 * timeout.
	 */
	private static final ExecutorService exec = Executors.newCachedThreadPool();

	private static final int FILE_NOTIFY_CHANGE_ATTRIBUTES = 0x4;

	private static final int FILE_NOTIFY_CHANGE_DIR_NAME = 0x2;

	private static final int FILE_NOTIFY_CHANGE_FILE_NAME = 0x1;

	private static final int FILE_NOTIFY_CHANGE_LAST_WRITE = 0x10;

	private static final int FILE_NOTIFY_CHANGE_SIZE = 0x8;

	private static final long INVALID_HANDLE_VALUE = -1;

	private static final Logger LOG = LoggerFactory.getLogger(Win32FileSystem.class);

	private static final int MAX_THUMBNAIL_SIZE = 2048;

	/**
	 * Passed to nFindFirstChangeNotification so that name, attribute, size and last-write changes
	 * in the directory all signal the handle.
	 */
	private static final int NOTIFY_FILTER = FILE_NOTIFY_CHANGE_FILE_NAME | FILE_NOTIFY_CHANGE_DIR_NAME
			| FILE_NOTIFY_CHANGE_ATTRIBUTES | FILE_NOTIFY_CHANGE_SIZE | FILE_NOTIFY_CHANGE_LAST_WRITE;

	private static final int SIIGBF_RESIZETOFIT = 0x00;

	private static final int SIIGBF_THUMBNAILONLY = 0x08;

	private static final int SUPPORTED_ATTRIBUTES = 0x9201A0;

	private static final int WAIT_FAILED = 0xFFFFFFFF;

	/**
	 * Wait timeout in milliseconds. After a timeout the waiter loops again, which rebuilds its
	 * handle array and closes removed handles.
	 */
	private static final int WAIT_FOR_MULTIPLE_OBJECTS_TIMEOUT = 30 * 1000;

	private static final int WAIT_OBJECT_0 = 0x00000000;

	private static final int WAIT_TIMEOUT = 0x00000102;

	/**
	 * The symbolic link creation feature is added only when the OS version is 6.0 or newer.
	 */
	private static final EnumSet<AbstractFileSystem.Feature> createFeatures() {
		EnumSet<AbstractFileSystem.Feature> set = EnumSet.of(AbstractFileSystem.Feature.COPY,
				AbstractFileSystem.Feature.COMPARE_BB, AbstractFileSystem.Feature.GET_FILE_INFO,
				AbstractFileSystem.Feature.SET_FILE_INFO, AbstractFileSystem.Feature.READ_SYM_LINK,
				AbstractFileSystem.Feature.MOVE_TO_TRASH, AbstractFileSystem.Feature.DIR_LIST,
				AbstractFileSystem.Feature.SHOW_CONTEXT_MENU, AbstractFileSystem.Feature.GET_USER,
				AbstractFileSystem.Feature.GET_GROUP);
		if (OS.isVersionEqualOrNewerThan(6.0)) {
			// Creating symbolic links requires at least Windows Vista
			set.add(AbstractFileSystem.Feature.CREATE_SYM_LINK);
		}
		return set;
	}

	/**
	 * "\??\C:\dir" becomes "C:\dir" through substring(4). "\??\UNC\srv\share" becomes "\srv\share"
	 * through substring(7), and the extra backslash turns it into "\\srv\share".
	 */
	private static String stripPrefix(String path) {
		if (path.startsWith("\\??\\")) {
			if (path.startsWith("\\??\\UNC\\")) {
				path = "\\" + path.substring(7);
			} else {
				path = path.substring(4);
			}
		}
		return path;
	}

	/**
	 * True while a shell context menu exists, so at most one exists at a time.
	 */
	private final AtomicBoolean cmShow = new AtomicBoolean();

	/**
	 * Waiter threads iterate this copy-on-write list without a lock, while adds and removes happen
	 * under synchronized (subscriptions).
	 */
	private final List<StorageSubscription> subscriptions = new CopyOnWriteArrayList<>();

	/** Handles of removed subscriptions, which the waiter closes when no wait of its own uses them. */
	private final Queue<Long> removedHandles = new ConcurrentLinkedQueue<>();

	private Runnable waitForMultipleObjects;

	/**
	 * Incremented under this object's lock, and read by waiters to learn whether a newer waiter
	 * has started.
	 */
	private volatile int waitForMultipleObjectsCount;

	public Win32FileSystem() {
		super(createFeatures(), SUPPORTED_ATTRIBUTES);
	}

	public void addStorageListenerImpl(File file, IStorageListener listener) {
		// Locked as removeStorageListenerImpl is, so that a subscription is neither made twice nor
		// dropped while a listener is added to it.
		synchronized (subscriptions) {
			// Watching is per parent directory, so two files in one directory share one
			// subscription and one handle.
			String path = file.getParent();
			StorageSubscription subscription = getStorageSubscription(path);
			String name = file.getName();
			if (subscription == null) {
				// If no handle can be obtained, null comes back and the listener is not
				// registered, with no error reported.
				subscription = addStorageSubscription(path);
				if (subscription != null) {
					subscription.addListener(name, listener);
				}
			} else {
				subscription.addListener(name, listener);
			}
		}
	}

	/**
	 * The subscription is in the list before the new waiter starts, so the waiter's handle array
	 * includes it.
	 */
	private StorageSubscription addStorageSubscription(String path) {
		long handle = nFindFirstChangeNotification(path, false, NOTIFY_FILTER);
		StorageSubscription subscription = null;
		if (handle != INVALID_HANDLE_VALUE) {
			subscription = new StorageSubscription(path);
			subscription.setHandle(handle);
			subscriptions.add(subscription);
			startWaitForMultipleObjects();
		}
		return subscription;
	}

	/**
	 * Checks that the feature is supported and that the set is non-empty, then requires all paths
	 * to share one parent before asking the native code for a shell menu under the given SWT menu.
	 */
	public Menu attachContextMenu(Control control, Menu menu, Set<File> paths)
			throws UnsupportedOperationException, IOException {
		if (!isSupportedNative(AbstractFileSystem.Feature.SHOW_CONTEXT_MENU)) {
			throw new UnsupportedOperationException("attachContextMenu");
		}
		if (paths == null) {
			throw new NullPointerException("paths");
		} else if (paths.size() <= 0) {
			throw new IllegalArgumentException("Empty paths");
		}

		long hControl;
		if (control != null) {
			// SWT's platform handle; a non-positive value is treated as a disposed control.
			hControl = control.handle;
			if (hControl <= 0) {
				// Control was disposed
				throw new IllegalArgumentException("Invalid control handle " + control);
			}
		} else {
			hControl = 0;
		}
		String[] strPaths = new String[paths.size()];
		File parent = null;
		int pos = 0;
		for (File path : paths) {
			if (path == null) {
				throw new NullPointerException("path on " + pos);
			}
			File curParent = path.getParentFile();
			if (pos == 0) {
				parent = curParent;
			} else if ((parent != null && !parent.equals(curParent) || (parent == null && curParent != null))) {
				throw new IllegalArgumentException(
						"Specified paths have different parents " + parent + " <-> " + curParent);
			}
			strPaths[pos] = path.getAbsolutePath();
			pos++;
		}
		if (LOG.isInfoEnabled()) {
			LOG.info(new ToString()
					.append(">>> Create shell context menu, control: " + control + ", menu: " + menu + ", for paths",
							strPaths)
					.toString());
		}
		// getAndSet claims the single menu slot atomically, so a second call while a menu exists
		// fails and leaves the first menu alone.
		if (cmShow.getAndSet(true)) {
			throw new IllegalArgumentException("Context menu already created");
		}
		ContextMenu ctxMenuOut = null;
		ContextMenu ctxMenu = new ContextMenu(menu);
		try {
			long nativeObject = nShellMenuAttach(hControl, ctxMenu.handle, strPaths, true, false);
			ctxMenu.initNativeObject(nativeObject);
			ctxMenuOut = ctxMenu;
			return ctxMenuOut;
		} catch (UnsatisfiedLinkError ex) {
			onNativeError(ex, AbstractFileSystem.Feature.SHOW_CONTEXT_MENU);
		} catch (IOException | RuntimeException | Error ex) {
			// Wrap all internal exceptions incl. RuntimeException and Error
			throw new IOException(new ToString().append("Create context menu failed because of '")
					.append(ex.getMessage()).append("'. Paths", paths).toString());
		} finally {
			if (LOG.isInfoEnabled()) {
				LOG.info(new ToString()
						.append("<<< Create context menu " + (ctxMenuOut == null ? "Failed" : "Succeeded")
								+ ", control: " + control + ", menu: " + menu + ", for paths", strPaths)
						.toString());
			}
			// ctxMenuOut is set only after initNativeObject succeeds, so every failure path
			// disposes the menu and frees the slot. On success the slot stays taken until the menu
			// is disposed.
			if (ctxMenuOut == null && ctxMenu != null) {
				// dispose partially created context menu
				ctxMenu.dispose();
				cmShow.set(false);
			}
		}
		return DefaultFileSystem.getInstance().attachContextMenu(control, menu, paths);
	}

	public boolean deleteToTrash(File file) {
		return nMoveToTrash(file.getAbsolutePath());
	}

	private StorageSubscription getStorageSubscription(long handle) {
		for (StorageSubscription subscription : subscriptions) {
			if (subscription.getHandle() == handle) {
				return subscription;
			}
		}
		return null;
	}

	private StorageSubscription getStorageSubscription(String path) {
		for (StorageSubscription subscription : subscriptions) {
			if (subscription.path.equalsIgnoreCase(path)) {
				return subscription;
			}
		}
		return null;
	}

	public Image getThumbnail(Device display, File path, int maxWidth, int maxHeight)
			throws NullPointerException, IllegalArgumentException {
		if (display == null) {
			throw new NullPointerException("display");
		}
		if (path == null) {
			throw new NullPointerException("path");
		}
		// Each dimension must be between 1 and 2048; for example, 4096x100 is rejected.
		if (maxWidth <= 0 || maxWidth > MAX_THUMBNAIL_SIZE || maxHeight <= 0 || maxHeight > MAX_THUMBNAIL_SIZE) {
			throw new IllegalArgumentException("Invalid max size: " + maxWidth + "x" + maxHeight);
		}
		long hBitmap;
		try {
			// Flags combine to 0x08. An exception or a zero bitmap handle gives null rather than
			// an error.
			hBitmap = nGetThumbnail(path.getAbsolutePath(), maxWidth, maxHeight,
					SIIGBF_RESIZETOFIT | SIIGBF_THUMBNAILONLY);
		} catch (Exception e) {
			LOG.warn("Cannot creates thumbnail of '" + path + "': " + e);
			return null;
		}
		if (hBitmap == 0) {
			LOG.info("Cannot creates thumbnail of '" + path + "'");
			return null;
		}
		// The bitmap handle is wrapped as an SWT image, which this method does not dispose.
		Image image = Image.win32_new(display, SWT.BITMAP, hBitmap);
		if (LOG.isInfoEnabled()) {
			LOG.info("Creates thumbnail of '" + path + "': " + image);
		}
		return image;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// native methods
	// ---------------------------------------------------------------------------------------------------------------

	private native boolean nFindCloseChangeNotification(long handle);

	private native long nFindFirstChangeNotification(String path, boolean watchSubtree, int filter);

	private native boolean nFindNextChangeNotification(long handle);

	private final native long nGetThumbnail(String path, int maxWidth, int maxHeight, int flags) throws IOException;

	private native boolean nMoveToTrash(String path);

	private final native long nShellMenuAttach(long hControl, long hMenu, String[] paths, boolean showExtended,
			boolean useDefault) throws IOException;

	private final native void nShellMenuDestroy(long nativeObject) throws IOException;

	private native int nWaitForMultipleObjects(long[] handles, boolean waitAll, int timeout);

	@Override
	public String readSymbolicLink(String path) throws UnsupportedOperationException, IOException {
		String target = super.readSymbolicLink(path);
		// The target read by the base class loses its prefix through stripPrefix.
		return stripPrefix(target);
	}

	public void removeStorageListenerImpl(File file, IStorageListener listener) {
		synchronized (subscriptions) {
			// Looked up by parent path, matched case-insensitively as in addStorageListenerImpl.
			StorageSubscription subscription = getStorageSubscription(file.getParent());
			if (subscription != null) {
				if (subscription.removeListener(file.getName(), listener) <= 0) {
					// The handle is only queued here, because a waiter may be blocked on it at
					// this moment.
					removeStorageSubscription(subscription);
				}
			}
		}
	}

	private void removeStorageSubscription(StorageSubscription subscription) {
		// Only a caller whose remove succeeds queues the handle, so a remover and the waiter
		// racing on the same subscription queue it once.
		if (subscriptions.remove(subscription)) {
			removedHandles.add(subscription.getHandle());
		}
	}

	/**
	 * Starts a waiter on all handles, so that a new subscription is watched at once. Only the waiter
	 * started last notifies and re-arms; an older one ends when its wait returns.
	 */
	private synchronized void startWaitForMultipleObjects() {
		// This value becomes the newest generation. Older waiters see the mismatch after their
		// wait returns and exit.
		final int generation = ++waitForMultipleObjectsCount;
		exec.execute(new Runnable() {

			@Override
			public void run() {
				// The finally block starts a new waiter while subscriptions remain and no newer
				// waiter runs, so watching continues after this one returns.
				try {
					waitForMultipleObjects(generation);
				} finally {
					if (!subscriptions.isEmpty() && generation == waitForMultipleObjectsCount) {
						startWaitForMultipleObjects();
					}
				}
			}
		});
	}

	private void closeRemovedHandles() {
		// Polls until the queue is empty, so handles queued during the drain are closed in the
		// same pass or in the next one.
		for (Long handle; (handle = removedHandles.poll()) != null;) {
			nFindCloseChangeNotification(handle);
		}
	}

	/**
	 * Closes queued and live handles, then empties the list even if a close throws. A later
	 * addStorageListenerImpl call starts from scratch with a new subscription and waiter.
	 */
	private void stopWaitForMultipleObjects() {
		try {
			closeRemovedHandles();
			for (StorageSubscription subscription : subscriptions) {
				long handle = subscription.getHandle();
				if (handle != 0) {
					nFindCloseChangeNotification(handle);
				}
			}
		} finally {
			subscriptions.clear();
		}
	}

	private void waitForMultipleObjects(int generation) {
		for (;;) {
			// Rebuilt every round, so subscriptions added or removed during the previous wait are
			// reflected.
			long[] handles = new long[subscriptions.size()];
			int handleCount = 0;
			for (StorageSubscription subscription : subscriptions) {
				long handle = subscription.getHandle();
				if (handle != INVALID_HANDLE_VALUE) {
					handles[handleCount++] = handle;
				}
			}
			if (handleCount == 0) {
				// No valid handles
				stopWaitForMultipleObjects();
				return;
			}
			// A result from 0 up to the number of handles minus one is read as the index of the
			// signalled handle. WAIT_TIMEOUT and WAIT_FAILED are checked separately.
			int event = nWaitForMultipleObjects(handles, false, WAIT_FOR_MULTIPLE_OBJECTS_TIMEOUT);
			synchronized (this) {
				// A newer waiter waits on all handles now, and this one leaves them to it.
				if (generation != waitForMultipleObjectsCount) {
					return;
				}
				// The removed handles are closed only here, after this waiter's wait has returned.
				closeRemovedHandles();
			}
			if (event == WAIT_FAILED) {
				break;
			}
			if (subscriptions.isEmpty()) {
				break;
			}
			// For example, with 3 handles the results 0 to 2 pick a handle, while 0x102 or any
			// value of 3 or more loops again.
			if (WAIT_TIMEOUT == event || event < 0 || WAIT_OBJECT_0 + handles.length <= event) {
				// No events occurred
				continue;
			}
			event -= WAIT_OBJECT_0;
			// Only the subscription of the signalled handle is notified.
			long handle = handles[event];
			StorageSubscription subscription = getStorageSubscription(handle);
			if (subscription == null) {
				// Subscription removed; its handle is closed with the other removed ones
				continue;
			}
			try {
				subscription.notifyListeners();
			} finally {
				// Re-arms the handle even if a listener threw. If re-arming fails, the
				// subscription is dropped and its handle is queued for closing.
				if (!nFindNextChangeNotification(handle)) {
					removeStorageSubscription(subscription);
				}
			}
		}
		// Reached on a failed wait or an empty list, so all handles are closed and the listeners
		// registered so far get no further events.
		stopWaitForMultipleObjects();
	}
}
