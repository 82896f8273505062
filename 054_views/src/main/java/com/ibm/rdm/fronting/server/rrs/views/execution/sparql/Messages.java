/*
 * An NLS subclass whose static initializer calls NLS.initializeMessages to fill each public static
 * String field, matched by field name, from the resource bundle named by BUNDLE_NAME.
 * LinksOpSparqlGenerator reads SparqlRqlVisitor_100 from it for an error message. The private
 * constructor means the class is used only through its static fields.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.rrs.views.execution.sparql.messages"; //$NON-NLS-1$
	public static String BuildEnvRqlVisitor_0;
	public static String BuildEnvRqlVisitor_1;
	public static String QueryUtil_1;
	public static String QueryUtil_11;
	public static String QueryUtil_12;
	public static String QueryUtil_3;
	public static String QueryUtil_4;
	public static String QueryUtil_5;
	public static String QueryUtil_7;
	public static String QueryUtil_8;
	public static String QueryUtil_9;
	public static String SparqlExecutor_0;
	public static String SparqlRqlVisitor_0;
	public static String SparqlRqlVisitor_100;
	public static String SparqlRqlVisitor_104;
	public static String SparqlRqlVisitor_152;
	public static String SparqlRqlVisitor_186;
	public static String SparqlRqlVisitor_19;
	public static String SparqlRqlVisitor_20;
	public static String SparqlRqlVisitor_21;
	public static String SparqlRqlVisitor_99;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
