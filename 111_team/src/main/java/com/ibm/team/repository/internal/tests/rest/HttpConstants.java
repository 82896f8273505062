package com.ibm.team.repository.internal.tests.rest;

/**
 * Base constants used for Rest testing
 *
 */
public class HttpConstants {
    /**
     * This combines constants declared below it. Because they are compile-time constants, the
     * value is "application/xml;charset=UTF-8" and not "null;charset=null".
     */
    public final static String HEADER_CONTENT_TYPE_APPLICATION_XML_UTF8 =
        HttpConstants.CONTENT_TYPE_APPLICATION_XML + ";charset=" + HttpConstants.ENCODING_UTF8;

    public final static String ENCODING_UTF8 = "UTF-8";
    public final static String CONTENT_TYPE_TEXT_HTML = "text/html";
    public final static String CONTENT_TYPE_APPLICATION_XML = "application/xml";
}
