package com.ibm.rdm.repository.client.cache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lets a cache hold up to a number of bytes of content. The size is written as a number with an
 * optional unit, e.g. "8388608", "512K", "8MB" or "1.5G" (units of 1024); that text is the memento.
 */
public class CachedBytesEvictionPolicy extends EvictionPolicy {

	/**
	 * The number may have a fraction. The unit letter is case-insensitive and the trailing B is
	 * optional, e.g. "2kb" or "0.5 M".
	 */
	private static final Pattern SIZE = Pattern.compile("([0-9]*\\.?[0-9]+)\\s*([kKmMgG]?)[bB]?"); //$NON-NLS-1$

	private final String size;
	private final long maxBytes;

	public CachedBytesEvictionPolicy(long maxBytes) {
		this.maxBytes = maxBytes;
		// The memento is the plain byte count, so it parses back to the same limit.
		this.size = Long.toString(maxBytes);
	}

	/**
	 * @throws IllegalArgumentException when the text is no size
	 */
	public CachedBytesEvictionPolicy(String size) {
		this.size = size.trim();
		this.maxBytes = parseSize(this.size);
	}

	static long parseSize(String size) {
		Matcher matcher = SIZE.matcher(size);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Not a cache size: " + size); //$NON-NLS-1$
		}
		double value = Double.parseDouble(matcher.group(1));
		switch (matcher.group(2).toUpperCase()) {
		case "K": //$NON-NLS-1$
			value *= 1024;
			break;
		case "M": //$NON-NLS-1$
			value *= 1024 * 1024;
			break;
		case "G": //$NON-NLS-1$
			value *= 1024 * 1024 * 1024;
			break;
		default:
			break;
		}
		// Fractions of a byte are cut off: "1.5K" gives 1536, "0.1K" gives 102, and "1.5G" gives
		// 1610612736.
		return (long) value;
	}

	public long getMaxBytes() {
		return maxBytes;
	}

	public boolean isExceeded(long cachedBytes, int entryCount) {
		// Only bytes count; the entry count is ignored.
		return cachedBytes > maxBytes;
	}

	public String getMememto() {
		return size;
	}
}
