package com.ibm.rdm.ui.reporting.utils;

/**
 * Element and attribute names expected in the template library XML that TemplateLibraryResource
 * parses.
 */
public class ReportingConstants {
	/**
     * Template libraries return a snippet xml doc wrapping a list of "resource" items 
     */
    public static final String TEMPLATE_ELEMENT = "resource";
    /**
     * Child label element
     */
    public static final String TEMPLATE_LABEL_ELEMENT = "label";
    /**
     * Child description element
     */
    public static final String TEMPLATE_DESCRIPTION_ELEMENT = "description";
    /**
     * Child URL element
     */
    public static final String TEMPLATE_URL_ELEMENT = "url";
    /**
     * Path to the publish template library within the RRC application
     */
    public static final String LIBRARY_URL_CTXT = "publish/templateLibrary"; //$NON-NLS-1$
    
    /**
     * "seedContentType attribute of the "resource" element
     */
    public static final String TEMPLATE_SEEDCONTENTTYPE_ATTRIBUTE = "seedContentType";
    								
    /**
     * "dataSource attribute of the "resource" element
     */	    					
    public static final String TEMPLATE_DATASOURCE_ATTRIBUTE = "dataSource";
    
    /**
     * "active" attribute of the "resource" element
     */						
    public static final String TEMPLATE_ACTIVE_ATTRIBUTE = "active";

 	
    /**
     * Publish context path segment.
     */
    public static final String PUBLISH_CONTEXT = "publish";
    
    /**
     * Timestamp pattern, e.g. "20240131_154500" for 15:45:00 on 31 January 2024.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyyMMdd_HHmmss";
}
