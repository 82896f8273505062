package com.ibm.rdm.fronting.server.core.request.xhtml;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves XML external entities for SAX parsers, loading each one once through the subclass's
 * load method and serving later lookups from memory. The cache is static, so every resolver
 * instance and subclass shares it. No code here ever removes an entry.
 */
public abstract class CachingEntityResolver implements EntityResolver 
{
	
	private static Map<String, byte[]> cache = new HashMap<String, byte[]>();
	
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		byte[] bytes = null;
		// String concatenation keeps null parts, so a null public id produces a key that starts
		// with "null#".
		String key = publicId + "#" + systemId;
		// Lookup, load and insert all happen under one lock, so two threads never load the same
		// key twice. Loads for different keys are serialized as well.
		synchronized (cache) {
			bytes = cache.get(key);
			if (bytes == null) {
				InputStream in = load(publicId,systemId);
				// A null from load goes to the parser without being cached, so the next request
				// for that key calls load again.
				if (in == null) {
					return null;
				}
				bytes = StreamUtil.toBytes(in);
				cache.put(key, bytes);
			}
		}
		// a fresh stream per call, a cached stream could only be read once
		return new InputSource (new ByteArrayInputStream(bytes));
	}
	
	abstract InputStream load(String publicId, String systemId) throws SAXException, IOException;
}
