/*
 * Stand-in for the Windows DLL "norvabexio" behind the native methods of
 * com.norvabex.internal.io.win32.Win32FileSystem, built for Linux, where the Windows kernel and
 * shell are not. It does the same work by Linux's means:
 * - change notifications: a handle is an inotify instance watching one folder (not its subtree);
 *   the wait polls the handles and answers with Windows' codes. As on Windows, a wait leaves the
 *   handle signalled for every other wait on it; "next" takes the events that the last wait saw, and
 *   a change made after them is kept for the next wait.
 * - move to trash: into the freedesktop trash ($XDG_DATA_HOME/Trash, else ~/.local/share/Trash).
 * - the shell's context menu and thumbnails: plain stand-ins, as the Windows shell is a host
 *   program. A menu is a bare native object; the stand-in shell has no thumbnails.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/inotify.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_norvabex_internal_io_win32_Win32FileSystem_##name

#define INVALID_HANDLE_VALUE ((jlong) -1)
#define WAIT_TIMEOUT 0x102
#define WAIT_FAILED (-1)
#define MAXIMUM_WAIT_OBJECTS 64
#define SEEN_HANDLES 4096

/* Bytes of events that the last wait saw on each handle below SEEN_HANDLES */
static int seen[SEEN_HANDLES];

/* Windows' FILE_NOTIFY_CHANGE_* flags */
#define CHANGE_NAMES 0x3 /* FILE_NAME | DIR_NAME */
#define CHANGE_ATTRIBUTES 0x4
#define CHANGE_CONTENT 0x18 /* SIZE | LAST_WRITE */

static void throw_io(JNIEnv *env, const char *message, const char *path) {
	char text[PATH_MAX + 64];
	snprintf(text, sizeof text, "%s%s", message, path);
	jclass type = (*env)->FindClass(env, "java/io/IOException");
	if (type) {
		(*env)->ThrowNew(env, type, text);
	}
}

/* Answers whether the path names a file; throws IOException when it does not. */
static int check_exists(JNIEnv *env, jstring path) {
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	if (!cpath) {
		return 0;
	}
	struct stat st;
	int found = lstat(cpath, &st) == 0;
	if (!found) {
		throw_io(env, "No such file: ", cpath);
	}
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	return found;
}

/* A handle is an open descriptor; zero and negative handles are invalid, as on Windows. */
static int handle_fd(jlong handle) {
	return handle > 0 && handle <= INT_MAX ? (int) handle : -1;
}

JNIEXPORT jlong JNICALL FN(nFindFirstChangeNotification)(JNIEnv *env, jobject self, jstring path,
		jboolean watchSubtree, jint filter) {
	uint32_t mask = IN_ONLYDIR;
	if (filter & CHANGE_NAMES) {
		mask |= IN_CREATE | IN_DELETE | IN_MOVED_FROM | IN_MOVED_TO;
	}
	if (filter & CHANGE_ATTRIBUTES) {
		mask |= IN_ATTRIB;
	}
	if (filter & CHANGE_CONTENT) {
		mask |= IN_MODIFY;
	}
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	if (!cpath) {
		return INVALID_HANDLE_VALUE;
	}
	int fd = inotify_init1(IN_NONBLOCK | IN_CLOEXEC);
	if (fd >= 0 && inotify_add_watch(fd, cpath, mask) < 0) {
		close(fd);
		fd = -1;
	}
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (fd >= 0 && fd < SEEN_HANDLES) {
		seen[fd] = 0;
	}
	return fd >= 0 ? fd : INVALID_HANDLE_VALUE;
}

JNIEXPORT jboolean JNICALL FN(nFindNextChangeNotification)(JNIEnv *env, jobject self, jlong handle) {
	int fd = handle_fd(handle);
	if (fd < 0 || fcntl(fd, F_GETFD) == -1) {
		return JNI_FALSE;
	}
	char events[4096] __attribute__((aligned(__alignof__(struct inotify_event))));
	int left = fd < SEEN_HANDLES ? seen[fd] : INT_MAX;
	for (ssize_t got = 1; left > 0 && got > 0; left -= got) {
		got = read(fd, events, left < (int) sizeof events ? left : sizeof events);
	}
	if (fd < SEEN_HANDLES) {
		seen[fd] = 0;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nFindCloseChangeNotification)(JNIEnv *env, jobject self, jlong handle) {
	int fd = handle_fd(handle);
	return fd >= 0 && close(fd) == 0;
}

/* Waits for any of the handles: WAIT_OBJECT_0 (0) + the index of the first signalled one. */
JNIEXPORT jint JNICALL FN(nWaitForMultipleObjects)(JNIEnv *env, jobject self, jlongArray handles,
		jboolean waitAll, jint timeout) {
	jsize count = (*env)->GetArrayLength(env, handles);
	if (count <= 0 || count > MAXIMUM_WAIT_OBJECTS) {
		return WAIT_FAILED;
	}
	jlong values[MAXIMUM_WAIT_OBJECTS];
	struct pollfd fds[MAXIMUM_WAIT_OBJECTS];
	(*env)->GetLongArrayRegion(env, handles, 0, count, values);
	for (jsize i = 0; i < count; i++) {
		fds[i].fd = handle_fd(values[i]);
		fds[i].events = POLLIN;
		if (fds[i].fd < 0) {
			return WAIT_FAILED;
		}
	}
	int ready;
	do {
		ready = poll(fds, count, timeout);
	} while (ready < 0 && errno == EINTR);
	if (ready <= 0) {
		return ready == 0 ? WAIT_TIMEOUT : WAIT_FAILED;
	}
	for (jsize i = 0; i < count; i++) {
		if (fds[i].revents & (POLLNVAL | POLLERR)) {
			return WAIT_FAILED;
		}
		if (fds[i].revents & POLLIN) {
			int pending;
			if (fds[i].fd < SEEN_HANDLES && ioctl(fds[i].fd, FIONREAD, &pending) == 0) {
				seen[fds[i].fd] = pending;
			}
			return i;
		}
	}
	return WAIT_FAILED;
}

static int make_dirs(char *path) {
	for (char *p = path + 1; *p; p++) {
		if (*p == '/') {
			*p = '\0';
			mkdir(path, 0700);
			*p = '/';
		}
	}
	return mkdir(path, 0700) == 0 || errno == EEXIST;
}

/* Moves the file into files/ of the trash under a free name, with info/NAME.trashinfo beside it. */
static jboolean move_to_trash(const char *path) {
	struct stat st;
	const char *data = getenv("XDG_DATA_HOME");
	const char *home = getenv("HOME");
	char trash[PATH_MAX], files[PATH_MAX], info[PATH_MAX], name[NAME_MAX + 1];
	if (lstat(path, &st) != 0) {
		return JNI_FALSE;
	}
	if (data && *data) {
		snprintf(trash, sizeof trash, "%s/Trash", data);
	} else {
		snprintf(trash, sizeof trash, "%s/.local/share/Trash", home ? home : "");
	}
	snprintf(files, sizeof files, "%s/files", trash);
	snprintf(info, sizeof info, "%s/info", trash);
	if (!make_dirs(files) || !make_dirs(info)) {
		return JNI_FALSE;
	}
	const char *base = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
	for (int n = 1;; n++) {
		if (n == 1) {
			snprintf(name, sizeof name, "%s", base);
		} else {
			snprintf(name, sizeof name, "%s.%d", base, n);
		}
		snprintf(info, sizeof info, "%s/info/%s.trashinfo", trash, name);
		snprintf(files, sizeof files, "%s/files/%s", trash, name);
		/* Creating the info file first claims the name. */
		int fd = open(info, O_WRONLY | O_CREAT | O_EXCL, 0600);
		if (fd < 0) {
			if (errno == EEXIST) {
				continue;
			}
			return JNI_FALSE;
		}
		if (lstat(files, &st) == 0) {
			close(fd);
			unlink(info);
			continue;
		}
		FILE *out = fdopen(fd, "w");
		char date[32];
		time_t now = time(NULL);
		strftime(date, sizeof date, "%Y-%m-%dT%H:%M:%S", localtime(&now));
		/* Path holds the path's bytes escaped as in URLs. */
		fputs("[Trash Info]\nPath=", out);
		for (const unsigned char *p = (const unsigned char *) path; *p; p++) {
			if (isalnum(*p) || strchr("/-_.~", *p)) {
				fputc(*p, out);
			} else {
				fprintf(out, "%%%02X", *p);
			}
		}
		fprintf(out, "\nDeletionDate=%s\n", date);
		if (fclose(out) != 0 || rename(path, files) != 0) {
			unlink(info);
			return JNI_FALSE;
		}
		return JNI_TRUE;
	}
}

JNIEXPORT jboolean JNICALL FN(nMoveToTrash)(JNIEnv *env, jobject self, jstring path) {
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	if (!cpath) {
		return JNI_FALSE;
	}
	jboolean moved = move_to_trash(cpath);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	return moved;
}

/* The stand-in shell's menu object: it keeps how many files it was made for. */
JNIEXPORT jlong JNICALL FN(nShellMenuAttach)(JNIEnv *env, jobject self, jlong hControl, jlong hMenu,
		jobjectArray paths, jboolean showExtended, jboolean useDefault) {
	if (hMenu == 0) {
		throw_io(env, "No menu", "");
		return 0;
	}
	jsize count = (*env)->GetArrayLength(env, paths);
	for (jsize i = 0; i < count; i++) {
		jstring path = (*env)->GetObjectArrayElement(env, paths, i);
		int found = check_exists(env, path);
		(*env)->DeleteLocalRef(env, path);
		if (!found) {
			return 0;
		}
	}
	jsize *menu = malloc(sizeof *menu);
	if (!menu) {
		throw_io(env, "Out of memory", "");
		return 0;
	}
	*menu = count;
	return (jlong) (intptr_t) menu;
}

JNIEXPORT void JNICALL FN(nShellMenuDestroy)(JNIEnv *env, jobject self, jlong nativeObject) {
	free((void *) (intptr_t) nativeObject);
}

JNIEXPORT jlong JNICALL FN(nGetThumbnail)(JNIEnv *env, jobject self, jstring path, jint maxWidth,
		jint maxHeight, jint flags) {
	check_exists(env, path);
	return 0; /* the stand-in shell has no thumbnails */
}
