/*
 * Holds the localized names and descriptions of report templates, which Eclipse NLS loads from the
 * templateMessages bundle when the class initializes. Each template has a title field and a
 * matching field with the _Description suffix, and each field name must equal its key in the
 * bundle.
 */
package com.ibm.rdm.fronting.server.rrs.publish;

import org.eclipse.osgi.util.NLS;

public class TemplateMessages extends NLS {
	private static final String BUNDLE_NAME = "templateMessages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, TemplateMessages.class);
	}
	
	public static String AuditHistory;
	public static String AuditHistory_Description;
	public static String RequirementsSpecification;
	public static String RequirementsSpecification_Description;
	public static String Reviews;
	public static String Reviews_Description;
	public static String TraceabilityReport;
	public static String TraceabilityReport_Description;
	public static String UseCaseDiagramSpecification;
	public static String UseCaseDiagramSpecification_Description;
	public static String UISpecificationSketches;
	public static String UISpecificationSketches_Description;
	public static String UISpecificationScreenflows;
	public static String UISpecificationScreenflows_Description;
	public static String UISpecificationStoryboards;
	public static String UISpecificationStoryboards_Description;
	
}
