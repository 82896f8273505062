/*
 * Holds the option key that stores a resource's media type in its save options. It also builds,
 * once in a static initializer, shared default load and save option maps for XML resources, plus
 * the encoding and flush threshold those maps use. Both maps end up read-only, so callers copy
 * their entries into a resource's own option maps rather than changing them.
 */
package com.ibm.rdm.base.resource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.xmi.XMLOptions;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLOptionsImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLParserPoolImpl;

/**
 * Constants for the Base package.
 */
public interface BaseConstants { 
	
    // Resource options
    
    /**
     * Option key for the OPTION_MEDIA_TYPE property of the resource. Apply to the save options map.
     */
    public static final String OPTION_MEDIA_TYPE = "com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE"; //$NON-NLS-1$
    
    
    public static class ResourceDefaults {
    	/**
    	 * 1024 * 1024 = 1048576; stored below as the save flush threshold.
    	 */
    	public static final Integer FLUSH_THRESHOLD = new Integer(1024 * 1024); // 1 MB
    	public static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$
    	/**
    	 * Not final: the static block assigns each map twice, first a HashMap to fill and then its
    	 * unmodifiable wrapper.
    	 */
    	public static Map<Object, Object> DEFAULT_LOAD_OPTIONS;
    	public static Map<Object, Object> DEFAULT_SAVE_OPTIONS;
    	
    	static {
    		// A single XMLOptions instance, shared by every load that uses these defaults.
    		XMLOptions xmlOptions = new XMLOptionsImpl();
    		xmlOptions.setProcessAnyXML(true);
    		xmlOptions.setProcessSchemaLocations(true);
    		
    		DEFAULT_LOAD_OPTIONS = new HashMap<Object, Object>();
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_XML_OPTIONS, xmlOptions);
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_EXTENDED_META_DATA, true);
    		// One parser pool object; copying this map copies the reference, so every resource
    		// seeded from it shares the pool.
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_USE_PARSER_POOL, new XMLParserPoolImpl(true));
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_USE_LEXICAL_HANDLER, true);
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, true);
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, true);
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_USE_DEPRECATED_METHODS, false);
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_CONFIGURATION_CACHE, true);
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, true);
    		DEFAULT_LOAD_OPTIONS.put(XMLResource.OPTION_LAX_FEATURE_PROCESSING, true);    		
    		// From here on, put or putAll on the map throws UnsupportedOperationException, and the
    		// filled HashMap is reachable only through the wrapper.
    		DEFAULT_LOAD_OPTIONS = Collections.unmodifiableMap(DEFAULT_LOAD_OPTIONS);
    		
    		DEFAULT_SAVE_OPTIONS = new HashMap<Object, Object>();
    		DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_EXTENDED_META_DATA, true);
    		DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, true);
    		DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_LINE_WIDTH, 80);
    		DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_SCHEMA_LOCATION, true);
    		DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_USE_DEPRECATED_METHODS, false);
    		DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_CONFIGURATION_CACHE, true);
    		DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_FLUSH_THRESHOLD, FLUSH_THRESHOLD);
    		DEFAULT_SAVE_OPTIONS.put(XMLResource.OPTION_ENCODING, DEFAULT_ENCODING);
    		DEFAULT_SAVE_OPTIONS = Collections.unmodifiableMap(DEFAULT_SAVE_OPTIONS);
    	}
    }
}
