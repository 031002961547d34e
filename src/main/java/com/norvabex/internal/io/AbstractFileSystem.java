package com.norvabex.internal.io;

/**
 * The root of the file systems: names the features that a file system may support.
 */
public abstract class AbstractFileSystem {

	public enum Feature {
		COMPARE_BB, COPY, CREATE_SYM_LINK, DIR_LIST, GET_FILE_INFO, GET_GROUP, GET_USER, MOVE_TO_TRASH,
		READ_SYM_LINK, SET_FILE_INFO, SHOW_CONTEXT_MENU
	}
}
