package com.norvabex.io;

import java.util.EventObject;

import org.eclipse.core.runtime.IPath;

/**
 * A change of a watched file; its type tells what the file is now (2 when it exists, 4 when it
 * does not).
 */
public class StorageEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int type;

	private final transient IPath[] causes;

	public StorageEvent(Object source, int type, IPath[] causes) {
		super(source);
		this.type = type;
		this.causes = causes;
	}

	public int getType() {
		return type;
	}
}
