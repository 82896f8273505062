package com.ibm.rdm.ba.infra.ui.render.factory;

import com.ibm.rdm.ba.infra.ui.render.RenderInfo;
import com.ibm.rdm.ba.infra.ui.render.RenderedImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes rendered images of SVG documents and raster images (PNG, GIF, JPEG, BMP...). Images of the
 * same data and render info are shared.
 */
public final class RenderedImageFactory {

	/**
	 * Entries go once the collector clears their keys; a later call then makes a new image.
	 */
	private static final Map<Object, RenderedImage> CACHE = Collections
			.synchronizedMap(new WeakHashMap<Object, RenderedImage>());

	private RenderedImageFactory() {
	}

	/**
	 * The image at the URL rendered at its own size; null when the URL is null or unreadable.
	 */
	public static RenderedImage getInstance(URL url) {
		return getInstance(url, new RenderedImageKey());
	}

	/**
	 * The image at the URL rendered as the info says; null when the URL is null or unreadable.
	 */
	public static RenderedImage getInstance(URL url, RenderInfo info) {
		if (url == null) {
			return null;
		}
		byte[] buffer;
		try {
			buffer = read(url);
		} catch (IOException e) {
			return null;
		}
		return getInstance(buffer, info);
	}

	/**
	 * The image of the data rendered at its own size.
	 */
	public static RenderedImage getInstance(byte[] buffer) {
		return getInstance(buffer, new RenderedImageKey());
	}

	/**
	 * The image of the data rendered as the info says.
	 */
	public static RenderedImage getInstance(byte[] buffer, RenderInfo info) {
		if (buffer == null) {
			return null;
		}
		// A copy, so later changes to the caller's info leave the cache key unchanged.
		RenderedImageKey key = new RenderedImageKey(info);
		CacheKey cacheKey = new CacheKey(buffer, key);
		// Lookup and insert are separate steps, so concurrent callers may each get their own
		// instance; the last put stays.
		RenderedImage image = CACHE.get(cacheKey);
		if (image == null) {
			image = isSVG(buffer) ? new SVGRenderedImage(buffer, key) : new RasterRenderedImage(buffer, key);
			CACHE.put(cacheKey, image);
		}
		return image;
	}

	/**
	 * Whether the data is an SVG (or other XML) document rather than a raster image.
	 */
	static boolean isSVG(byte[] buffer) {
		// Only the first 1024 bytes are looked at; ISO-8859-1 maps each byte to one character, so
		// any data decodes.
		int limit = Math.min(buffer.length, 1024);
		String head = new String(buffer, 0, limit, java.nio.charset.StandardCharsets.ISO_8859_1);
		// An XML prolog counts even when the svg element starts past the head.
		return head.contains("<svg") || head.trim().startsWith("<?xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static byte[] read(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			// Reads until end of stream.
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static final class CacheKey {
		private final byte[] buffer;
		private final RenderedImageKey key;
		private final int hash;

		CacheKey(byte[] buffer, RenderedImageKey key) {
			this.buffer = buffer;
			this.key = key;
			// Computed once from the contents, so equal arrays share an entry even when they are
			// different objects.
			this.hash = Arrays.hashCode(buffer) * 31 + key.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// Compares contents, not identity, in line with the hash.
			return obj instanceof CacheKey && ((CacheKey) obj).key.equals(key)
					&& Arrays.equals(((CacheKey) obj).buffer, buffer);
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}
}
