/*
 * Holds string constants shared by the deployment plug-in: its ids, encoding names, the XHTML, VML
 * and Office namespace URIs with their xmlns declaration names, XHTML element names and
 * non-breaking space entities. The class is final with a private constructor, so it is used only
 * through its static fields.
 */
package com.ibm.rqm.process.deployment.internal;

/**
 * This class is needed to define constants for this plug-in.
 */
public final class Constants {

    /**
     * PLUGIN_ID and COMPONENT_ID hold the same string.
     */
    public static final String PLUGIN_ID = "com.ibm.rqm.process.deployment";
    
    public static final String COMPONENT_ID = "com.ibm.rqm.process.deployment";
    
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final String ENCODING_UTF16 = "UTF-16";
    
    public static final String NAMESPACE_PREFIX_XHTML = "xhtml";
    public static final String NAMESPACE_URI_XHTML = "http://www.w3.org/1999/xhtml";
    
    public static final String NAMESPACE_URI_VML = "urn:schemas-microsoft-com:vml";
    
    public static final String NAMESPACE_URI_OFFICE = "urn:schemas-microsoft-com:office:office";
    public static final String NAMESPACE_URI_WORD = "urn:schemas-microsoft-com:office:word";
    public static final String NAMESPACE_URI_SMART_TAGS = "urn:schemas-microsoft-com:office:smarttags";
    
    public static final String NAMESPACE_PREFIX = "xmlns";
    /**
     * These are full declaration attribute names such as "xmlns:v", unlike the bare prefix "xhtml"
     * used in XPath expressions.
     */
    public static final String NAMESPACE_PREFIX_VML = "xmlns:v";
    
    public static final String NAMESPACE_PREFIX_OFFICE = "xmlns:o";
    public static final String NAMESPACE_PREFIX_WORD = "xmlns:w";
    public static final String NAMESPACE_PREFIX_SMART_TAGS = "xmlns:st1";
    public static final String CONTEXT_TYPE_APPLICATION_XHTML_XML = "application/xhtml+xml";
    
    public static final String YES = "yes";
    public static final String XML = "xml";
    public static final String XHTML_ELEMENT_BODY = "body";
    public static final String XHTML_ELEMENT_DIV = "div";
    public static final String ENTITY_HTML_NON_BREAKING_SPACE = "&nbsp;";
    /**
     * The named entity is undefined in plain XML, while this numeric form parses without a DTD.
     */
    public static final String ENTITY_XML_NON_BREAKING_SPACE = "&#160;";
    public static final String HISTORY_COMPONENT_ID = "com.ibm.rqm.history";

    /**
     * Prevents creation of an instance of this class.
     */
    private Constants() {
        // Do nothing.
        // Do not remove. Not to be used.
    }
}
