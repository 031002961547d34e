package com.norvabex.util.logging;

import java.util.Arrays;
import java.util.Collection;

/**
 * Builds a log message from text, and from labels with their values.
 */
public final class ToString {

	private final StringBuilder message = new StringBuilder();

	public ToString append(String text) {
		message.append(text);
		return this;
	}

	public ToString append(String label, Object[] values) {
		return append(label, Arrays.asList(values));
	}

	public ToString append(String label, Collection<?> values) {
		message.append(label).append(": ").append(values);
		return this;
	}

	@Override
	public String toString() {
		return message.toString();
	}
}
