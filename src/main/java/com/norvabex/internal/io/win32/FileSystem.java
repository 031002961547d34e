package com.norvabex.internal.io.win32;

import static com.norvabex.internal.io.AbstractFileSystem.Feature.*;

import com.norvabex.internal.io.AbstractFileSystem.Feature;
import com.norvabex.internal.io.BaseFileSystem;
import com.norvabex.io.DefaultFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;
import com.norvabex.util.OS;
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
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileSystem extends BaseFileSystem {

    /**
     * One shared array is given to every storage event as its causes.
     */
    private static final IPath[] EMPTY_PATH_CAUSES = { Path.EMPTY };

    /**
     * The pool is created only on macOS or Windows; on any other OS it is null.
     */
    private static final ExecutorService exec =
    (!OS.OSX && !OS.WIN) ? null : Executors.newCachedThreadPool();

    private static final class StorageSubscription {

        private long handle;

        public final String path;

        private final ConcurrentMap<String, List<IStorageListener>> name2listeners = new ConcurrentHashMap<String, List<IStorageListener>>();

        public StorageSubscription(String path) {
            super();
            this.path = path;
        }

        public void addListener(String name, IStorageListener listener) {

            // putIfAbsent decides which list wins when two threads add the first listener for a
            // name; the loser then uses the winner's list.
            List<IStorageListener> listeners = name2listeners.get(name);
            if (listeners == null) {
                // A copy-on-write list lets notifyListeners iterate while listeners are added or
                // removed.
                List<IStorageListener> list = new CopyOnWriteArrayList<IStorageListener>();
                List<IStorageListener> previous = name2listeners.putIfAbsent(name, list);
                listeners = previous == null ? list : previous;
            }

            // The same listener is stored only once per name.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public long getHandle() {
            return handle;
        }

        public void notifyListeners() {
            for (Map.Entry<String, List<IStorageListener>> entry : name2listeners.entrySet()) {
                // 2 when the watched file exists, 4 when it does not
                int type = new File(path, entry.getKey()).exists() ? 2 : 4;
                // The event's source is this subscription, and every event shares the same
                // one-element causes array.
                StorageEvent event = new StorageEvent(this, type, FileSystem.EMPTY_PATH_CAUSES);

                for (IStorageListener listener : entry.getValue()) {
                    listener.storageChanged(event);
                }
            }
        }

        /**
         * Returns how many names are still watched. 0 tells the caller the whole subscription can
         * be dropped.
         */
        public int removeListener(String name, IStorageListener listener) {
            List<IStorageListener> listeners = name2listeners.get(name);
            if (listeners != null) {
                listeners.remove(listener);
                // An empty name entry is removed so it no longer counts toward the size returned
                // below.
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

    private static final int FILE_NOTIFY_CHANGE_FILE_NAME = 0x1;

    private static final int FILE_NOTIFY_CHANGE_DIR_NAME = 0x2;

    private static final int FILE_NOTIFY_CHANGE_ATTRIBUTES = 0x4;

    private static final int FILE_NOTIFY_CHANGE_SIZE = 0x8;

    private static final int FILE_NOTIFY_CHANGE_LAST_WRITE = 0x10;

    private static final int NOTIFY_FILTER = FILE_NOTIFY_CHANGE_FILE_NAME | FILE_NOTIFY_CHANGE_DIR_NAME
            | FILE_NOTIFY_CHANGE_ATTRIBUTES | FILE_NOTIFY_CHANGE_SIZE | FILE_NOTIFY_CHANGE_LAST_WRITE;

    private static final long INVALID_HANDLE_VALUE = -1L;

    private static final int SUPPORTED_ATTRIBUTES = 0x9201A0;

    private static final Logger LOG = LoggerFactory.getLogger(FileSystem.class);

    private static final int MAX_THUMBNAIL_SIZE = 2048;

    private static final int WAIT_FAILED = -1;

    private static final int WAIT_FOR_MULTIPLE_OBJECTS_TIMEOUT = 30 * 1000;

    private static final int WAIT_OBJECT_0 = 0;

    private static final int WAIT_TIMEOUT = 0x102;

    private static final EnumSet<Feature> createFeatures() {
        EnumSet<Feature> result = EnumSet.of(
                COPY, COMPARE_BB, GET_FILE_INFO, SET_FILE_INFO,
                READ_SYM_LINK, MOVE_TO_TRASH, DIR_LIST, SHOW_CONTEXT_MENU, GET_USER, GET_GROUP);

        if (isVistaOrAbove()) {
            result.add(CREATE_SYM_LINK);
        }

        return result;
    }

    private static boolean isVistaOrAbove() {
        // The version is compared as a number, so "10.0" counts as newer than "6".
        return OS.isVersionEqualOrNewerThan(6.0);
    }

    /**
     * Removes the \??\ prefix that can lead a native link target. For example, \??\C:\dir becomes
     * C:\dir, and \??\UNC\srv\share becomes \\srv\share: index 7 is the last backslash of the
     * prefix, and one more is added in front.
     */
    private static String stripPrefix(String path) {
        if (path.startsWith("\\??\\")) {
            return path.startsWith("\\??\\UNC\\") ? '\\' + path.substring(7) : path.substring(4);
        } else {
            return path;
        }
    }

    /**
     * Buffer options for IShellItemImageFactory#GetImage
     */
    private static final int SIIGBF_RESIZETOFIT = 0;

    private static final int SIIGBF_THUMBNAILONLY = 0x8;

    private final AtomicBoolean cmShow = new AtomicBoolean();

    @SuppressWarnings("all")
    private final List<StorageSubscription> subscriptions = new CopyOnWriteArrayList<StorageSubscription>();

    /**
     * Handles of removed subscriptions, which the waiter closes when no wait of its own uses them.
     */
    private final Queue<Long> removedHandles = new ConcurrentLinkedQueue<Long>();

    private Runnable waitForMultipleObjects;

    private volatile int waitForMultipleObjectsCount;

    public FileSystem() {
        super(createFeatures(), SUPPORTED_ATTRIBUTES);
    }

    @Override
    public void addStorageListener(File path, IStorageListener listener) {

        // Locked as removeStorageListener is, so that a subscription is neither made twice nor
        // dropped while a listener is added to it.
        synchronized (subscriptions) {
            String parentPath = path.getParent();
            // One subscription watches each parent directory, and listeners are grouped under the
            // file's name within it.
            StorageSubscription subscription = getStorageSubscription(parentPath);
            String name = path.getName();

            // If the directory cannot be watched, addStorageSubscription returns null and the
            // listener is not registered.
            if (subscription == null) {
                subscription = addStorageSubscription(parentPath);
                if (subscription != null) {
                    subscription.addListener(name, listener);
                }
            } else {
                subscription.addListener(name, listener);
            }
        }
    }

    /**
     * Watches specified directory.
     * 
     * @param lpPathName
     *            pathname of the directory for which change notification handles are to be returned.
     * 
     * @return if function succeeds, the return value is the handle of the change notification object. Otherwise, returns
     *         INVALID_HANDLE_VALUE and GetLastError() returns the error code.
     */
    @SuppressWarnings("unused")
    private native long nFindFirstChangeNotification(String lpPathName, boolean bWatchSubtree, int dwNotifyFilter);

    /**
     * Closes subscription
     * 
     * @param hChangeHandle
     *            the handle of the change notification object to close.
     * 
     * @return if the function succeeds, the return value is nonzero. If the function fails, the return value is zero.
     */
    @SuppressWarnings("unused")
    private native boolean nFindCloseChangeNotification(long hChangeHandle);

    /**
     * Requests the next change notification for a directory.
     * 
     * @param hChangeHandle
     *            the handle of the change notification object.
     * 
     * @return if function succeeds, the return value is nonzero. Otherwise, the return value is zero, and GetLastError()
     *         returns the error code.
     */
    @SuppressWarnings("unused")
    private native boolean nFindNextChangeNotification(long hChangeHandle);

    private synchronized void startWaitForMultipleObjects() {
        final int generation = ++waitForMultipleObjectsCount;
        exec.execute(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                try {
                    waitForMultipleObjects(generation);
                } finally {
                    // When the wait loop ends with subscriptions still present, the task is
                    // submitted again so watching goes on. Each new subscription also submits one
                    // more waiting task, which waits on all handles at once; an older task ends
                    // when its wait returns, so only the newest one notifies.
                    if (!subscriptions.isEmpty() && generation == waitForMultipleObjectsCount) {
                        startWaitForMultipleObjects();
                    }
                }
            }
        });
    }

    private void closeRemovedHandles() {
        for (Long handle; (handle = removedHandles.poll()) != null;) {
            nFindCloseChangeNotification(handle);
        }
    }

    /**
     * Waits until one or all of the specified objects are in the signaled state or the time-out interval elapses.
     * <p>
     * To enter an alertable wait state, use the *Ex function that you call to perform the wait.
     * 
     * @param lpHandles
     *            pointer to an array of handles.
     * 
     * @param bWaitAll
     *            specifies the wait type.
     * 
     * @param dwTimeout
     *            Time-out interval, in milliseconds. The function returns if the interval elapses, even when conditions
     *            specified by the bWaitAll parameter are not met.
     * 
     * @return
     *         <p>
     *         WAIT_OBJECT_0: When usBwaitAll is <code>true</code> WAIT_OBJECT_0 means all objects specified in
     *         lphObjects array was signaled;<br>
     *         WAIT_OBJECT_0 + index (0 <= index < lphObjects.length): the return value indicates the lphObjects array
     *         index of the object that satisfied the wait. <br>
     *         If bWaitAll is <code>true</code> and the function time-out interval elapsed, WAIT_TIMEOUT is returned and
     *         any listened handle remain unsignaled.
     *         </p>
     *         <p>
     *         WAIT_FAILED: Function failed.
     *         </p>
     * 
     */
    @SuppressWarnings("unused")
    private native int nWaitForMultipleObjects(long[] lpHandles, boolean bWaitAll, int dwTimeout);

    private void stopWaitForMultipleObjects() {
        try {
            closeRemovedHandles();
            for (StorageSubscription s : subscriptions) {
                long handle = s.getHandle();
                if (handle != 0) {
                    nFindCloseChangeNotification(handle);
                }
            }
        } finally {
            subscriptions.clear();
        }
    }

    /**
     * This runs on a pool thread until no usable handles remain, the wait fails or a newer task
     * starts. On exit, unless a newer task runs, it closes every remaining handle and clears the
     * subscription list.
     */
    private void waitForMultipleObjects(int generation) {
        while (true) {
            // The array is sized before INVALID_HANDLE_VALUE entries are skipped, so only the
            // first index slots hold collected handles.
            long[] handles = new long[subscriptions.size()];
            int index = 0;
            for (StorageSubscription s : subscriptions) {
                long handle = s.getHandle();
                if (handle != INVALID_HANDLE_VALUE) {
                    handles[index++] = handle;
                }
            }

            if (index == 0) {
                break;
            }

            int code = nWaitForMultipleObjects(handles, false, WAIT_FOR_MULTIPLE_OBJECTS_TIMEOUT);

            synchronized (this) {
                if (generation != waitForMultipleObjectsCount) {
                    return;
                }
                closeRemovedHandles();
            }

            if (code == WAIT_FAILED || subscriptions.isEmpty()) {
                break;
            }

            // A timeout or an index outside 0..handles.length-1 is not a change; the loop then
            // rebuilds the handle array so new and removed subscriptions take effect at least
            // every 30 seconds.
            if (WAIT_TIMEOUT == code || (code < 0 || WAIT_OBJECT_0 + handles.length <= code)) {
                continue;
            }

            // Only the subscription of the signalled handle is notified. Each listener then checks
            // whether its own file exists.
            long handle = handles[code - WAIT_OBJECT_0];
            StorageSubscription s = getStorageSubscription(handle);
            // A handle whose subscription was removed during the wait is closed with the other
            // removed ones.
            if (s == null) {
                continue;
            }

            try {
                s.notifyListeners();
            } finally {
                // The handle is re-armed after listeners run, so changes made by a listener
                // can signal the handle again. If re-arming fails, the subscription is dropped.
                if (!nFindNextChangeNotification(handle)) {
                    removeStorageSubscription(s);
                }
            }
        }

        stopWaitForMultipleObjects();
    }

    @Override
    public String readSymbolicLink(String path) throws UnsupportedOperationException, IOException {
        String result = super.readSymbolicLink(path);
        return stripPrefix(result);
    }

    @Override
    public Menu attachContextMenu(Control parent, Menu host, Set<File> paths) throws UnsupportedOperationException,
            IOException {

        if (!isSupportedNative(SHOW_CONTEXT_MENU)) {
            throw new UnsupportedOperationException("attachContextMenu");
        }

        if (paths == null) {
            throw new NullPointerException("paths");
        }

        if (paths.size() <= 0) {
            throw new IllegalArgumentException("Empty paths");
        }

        // A null parent control passes handle 0 to the native call. A non-null control must have a
        // positive handle.
        long parentHwnd = 0;
        if (parent != null) {
            parentHwnd = parent.handle;
            if (parentHwnd <= 0) {
                throw new IllegalArgumentException("Invalid control handle " + parent);
            }
        }

        String[] pathAbsStrings = new String[paths.size()];

        int index = 0;
        File parentFile = null;

        for (File f : paths) {
            if (f == null) {
                throw new NullPointerException("path on " + index);
            }

            File curParent = f.getParentFile();

            if (index == 0) {
                parentFile = curParent;
            } else {
                // All paths must share one parent, and if the first parent is null every other
                // parent must be null too. For example, C:\a\x and C:\a\y pass, but C:\a\x and
                // C:\b\y throw.
                if (parentFile != null && !parentFile.equals(curParent) || parentFile == null && curParent != null) {
                    throw new IllegalArgumentException("Specified paths have different parents " + parentFile
                            + " <-> " + curParent);
                }
            }

            pathAbsStrings[index++] = f.getAbsolutePath();
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(new ToString().append(
                    ">>> Create shell context menu, control: " + parent + ", menu: " + host + ", for paths",
                    pathAbsStrings).toString());
        }

        // This flag is set only after every argument check has passed. It allows one shell context
        // menu at a time and is cleared again when that menu's native object is released.
        if (cmShow.getAndSet(true)) {
            throw new IllegalArgumentException("Context menu already created");
        }

        ContextMenu localResult = null;
        ContextMenu cm = new ContextMenu(host);

        boolean includeStatic = true;
        boolean includeEx = false;

        try {
            long nativeObject = nShellMenuAttach(parentHwnd, cm.handle, pathAbsStrings, includeStatic, includeEx);
            cm.initNativeObject(nativeObject);

            localResult = cm;
            return localResult;
        } catch (UnsatisfiedLinkError e) {
            onNativeError(e, SHOW_CONTEXT_MENU);
            // Continue on Pure Java (local variable localResult is NULL).
        } catch (IOException e) {
            throw new IOException(new ToString().append(
                    "Create context menu failed because of '" + e.getMessage() + "'. Paths", paths).toString());
        } finally {
            if (LOG.isInfoEnabled()) {
                LOG.info(new ToString().append(
                        "<<< Create context menu " + (localResult == null ? "Failed" : "Succeeded")
                                + ", control: " + parent + ", menu: " + host + ", for paths", pathAbsStrings).toString());
            }

            // A failed attach disposes the menu, and releaseHandle then clears cmShow, so a later
            // attempt is not refused.
            if (localResult == null && cm != null) {
                cm.dispose();
            }
        }

        return DefaultFileSystem.getInstance().attachContextMenu(parent, host, paths);
    }

    private final native long nShellMenuAttach(long parent, long host, String[] paths, boolean includeStandard,
            boolean includeExtra) throws IOException;

    private final native void nShellMenuDestroy(long nativeObject) throws IOException;

    @Override
    public boolean deleteToTrash(File path) {
        return nMoveToTrash(path.getAbsolutePath());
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
            // Case is ignored because Windows paths are case-insensitive, so C:\Dir and c:\dir
            // share one subscription.
            if (subscription.path.equalsIgnoreCase(path)) {
                return subscription;
            }
        }

        return null;
    }

    @Override
    public void removeStorageListener(File path, IStorageListener listener) {
        synchronized (subscriptions) {
            StorageSubscription s = getStorageSubscription(path.getParent());
            // The subscription is dropped when its last watched name goes away.
            if (s != null && s.removeListener(path.getName(), listener) <= 0) {
                removeStorageSubscription(s);
            }
        }

    }

    /**
     * Deletes the specified file or directory moving it to Recycle Bin. This function does not support wildcard
     * characters either in the path or file name of the file to be deleted.
     * 
     * @param filePath
     *            pathname of the file or directory to be deleted.
     * 
     * @return {@code true} if the function succeeds, otherwise {@code false}.
     */
    @SuppressWarnings("unused")
    private native boolean nMoveToTrash(String filePath);

    private void removeStorageSubscription(StorageSubscription s) {
        if (subscriptions.remove(s)) {
            removedHandles.add(s.getHandle());
        }
    }

    private StorageSubscription addStorageSubscription(String path) {
        StorageSubscription subscription = null;
        // false means the watch covers only this directory, not its subtree.
        long handle = nFindFirstChangeNotification(path, false, NOTIFY_FILTER);
        if (handle != INVALID_HANDLE_VALUE) {
            subscription = new StorageSubscription(path);
            subscription.setHandle(handle);
            subscriptions.add(subscription);

            startWaitForMultipleObjects();
        }
        return subscription;
    }

    private final class ContextMenu extends Menu {

        private final AtomicLong nativeObject = new AtomicLong();

        private ContextMenu(Menu parent) {
            super(parent);
        }

        @Override
        protected void checkSubclass() {
            /* Workaround to allow subclassing of Menu */
        }

        private void initNativeObject(long nativeObject) {
            // The native object can be set only once, and only while it is still 0.
            if (!this.nativeObject.compareAndSet(0, nativeObject)) {
                throw new IllegalStateException("Already set");
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("+++ Create context menu: " + this);
            }
        }

        @Override
        protected void releaseHandle() {
            // The native menu object is destroyed before SWT releases the menu handle it was
            // attached to.
            releaseNative();
            super.releaseHandle();
        }

        private void releaseNative() {

            if (LOG.isInfoEnabled()) {
                LOG.info("--- Dispose context menu: " + this);
            }

            // getAndSet(0) lets release run more than once while destroying the native object only
            // once.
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

    @Override
    public Image getThumbnail(Device display, File sourceImage, int maxWidth, int maxHeight)
            throws NullPointerException, IllegalArgumentException {

        if (display == null) {
            throw new NullPointerException("display");
        }

        if (sourceImage == null) {
            throw new NullPointerException("path");
        }

        // Each side must be between 1 and MAX_THUMBNAIL_SIZE (2048), inclusive.
        if (maxWidth <= 0 || maxWidth > MAX_THUMBNAIL_SIZE || maxHeight <= 0 || maxHeight > MAX_THUMBNAIL_SIZE) {
            throw new IllegalArgumentException("Invalid max size: " + maxWidth + 'x' + maxHeight);
        }

        long thumbnailBitmapHandle = 0;

        try {
            // With the thumbnail-only flag, the call returns no bitmap when the shell has no
            // thumbnail for the file.
            thumbnailBitmapHandle = nGetThumbnail(sourceImage.getAbsolutePath(), maxWidth, maxHeight,
                    SIIGBF_THUMBNAILONLY);
        } catch (Exception e) {
            LOG.warn("Cannot creates thumbnail of '" + sourceImage + "': " + e);
            return null;
        }

        // A 0 handle means no bitmap was produced, and the result is null.
        if (thumbnailBitmapHandle == 0) {
            LOG.info("Cannot creates thumbnail of '" + sourceImage + "'");
            return null;
        }

        Image result = Image.createFromHBitmap(display, thumbnailBitmapHandle);

        if (LOG.isInfoEnabled()) {
            LOG.info("Creates thumbnail of '" + sourceImage + "': " + result);
        }

        return result;
    }

    private final native long nGetThumbnail(String sourceImagePaths, int maxWidth, int maxHeight, int flags)
            throws IOException;

}
