/*
 * Wraps a java.util.logging logger, with warn going to WARNING and error to SEVERE with its
 * throwable; the package-private constructor lets instances be made only inside this package.
 */
package com.norvabex.util.logging;

import java.util.logging.Level;

/**
 * The product's logger, on java.util.logging.
 */
public final class Logger {

	private final java.util.logging.Logger logger;

	Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	/**
	 * Asks the wrapped logger's effective level, so a caller can skip building an INFO message
	 * that would be dropped.
	 */
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warning(message);
	}

	public void error(String message, Throwable error) {
		logger.log(Level.SEVERE, message, error);
	}
}
