package com.norvabex.io;

/**
 * Is told when a watched file changes.
 */
public interface IStorageListener {

	void storageChanged(StorageEvent event);
}
