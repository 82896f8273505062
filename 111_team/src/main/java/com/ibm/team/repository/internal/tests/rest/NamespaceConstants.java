/*
 * Groups namespace URI strings and short prefix strings as constants, where each prefix shares a
 * name stem with a URI, such as RDF_PREFIX with RDF_URI.
 */
package com.ibm.team.repository.internal.tests.rest;

public interface NamespaceConstants
{
	/**
	 * Interface fields are implicitly public static final, and these are compile-time constants,
	 * so classes that reference them hold copies of the values and must be rebuilt if a value
	 * changes.
	 */
	public static final String RDF_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String DC_URI = "http://purl.org/dc/terms/";
	public static final String OSLC_URI = "http://open-services.net/xmlns/discovery/1.0/";
	public static final String JD_URI = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";
	public static final String JFS_URI = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
	public static final String CM_URI = "http://open-services.net/xmlns/cm/1.0/";
	public static final String QM_URI = "http://open-services.net/xmlns/qm/1.0/";
	public static final String RM_URI = "http://open-services.net/xmlns/rm/1.0/";
	public static final String SCM_URI = "http://open-services.net/xmlns/scm/1.0/";
	public static final String AM_URI = "http://open-services.net/xmlns/am/1.0/";
	public static final String FOAF_URI = "http://xmlns.com/foaf/0.1/";
	public static final String JP_URI = "http://galbenia.net/xmlns/prod/jazz/process/1.0/";
	/**
	 * A separate process namespace from JP_URI, so a match on one of these URIs never matches the
	 * other.
	 */
	public static final String JP_06_URI = "http://galbenia.net/xmlns/prod/jazz/process/0.6/";
	public static final String PRES_URI = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/";
	public static final String FRONTINGAPP_PROCESS_URI = "http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/";


	/**
	 * There are prefixes for eleven of the fifteen URIs above; RM_URI, SCM_URI, AM_URI and
	 * FRONTINGAPP_PROCESS_URI have no prefix constant here.
	 */
	public static final String RDF_PREFIX = "rdf";
	public static final String DC_PREFIX = "dc";
	public static final String OSLC_PREFIX = "oslc";
	public static final String JD_PREFIX = "jd";
	public static final String JFS_PREFIX = "jfs";
	public static final String CM_PREFIX = "cm";
	public static final String QM_PREFIX = "qm";
	public static final String FOAF_PREFIX = "foaf";
	public static final String JP_PREFIX = "jp";
	public static final String JP_06_PREFIX = "jp06";
	public static final String PRES_PREFIX = "pres";
}
