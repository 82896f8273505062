/*
 * Holds localized display strings for configuration titles, descriptions and link labels as public
 * static fields that the Eclipse NLS loader fills when the class is initialized. The static
 * initializer passes BUNDLE_NAME and this class to NLS.initializeMessages. That call reads the
 * matching properties resource and assigns each value to the field whose name equals its key.
 * Callers then read the fields directly, and touching any field first loads the class and so runs
 * that initializer.
 */
package com.ibm.rdm.fronting.server.services.configure;

import org.eclipse.osgi.util.NLS;

public class ConfigureMessages extends NLS {
	/**
	 * Base name of the properties resource, resolved through the class loader with locale
	 * variants, so moving the package means moving the resource too.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.services.configure.messages"; //$NON-NLS-1$

	/**
	 * Each field name is a key in the properties file and matching is by exact name, so renaming a
	 * field without renaming its key leaves the field without its text.
	 */
	public static String AlternateSpelling_title;
	public static String ArtifactFormat_title;
	public static String Contributor_title;
	public static String CreatedOn_title;
	public static String Creator_title;
	public static String Description_title;
	public static String Identifier_title;
	public static String ModifiedOn_title;
	public static String PrimaryText_title;
	public static String Title_title;

	/**
	 * Keys follow the pattern ArtifactFormats_<format>_title, so adding a format means adding both
	 * a field here and a same-named key in the resource.
	 */
	public static String ArtifactFormats_title;
	public static String ArtifactFormats_Collection_title;
	public static String ArtifactFormats_Document_title;
	public static String ArtifactFormats_Glossary_title;
	public static String ArtifactFormats_Term_title;
	public static String ArtifactFormats_Text_title;
	public static String ArtifactFormats_Part_title;
	public static String ArtifactFormats_Sketch_title;
	public static String ArtifactFormats_Screen_Flow_title;
	public static String ArtifactFormats_Storyboard_title;
	public static String ArtifactFormats_BPD_title;
	public static String ArtifactFormats_Flow_Diagram_title;
	public static String ArtifactFormats_Usecase_Diagram_title;
	public static String ArtifactFormats_File_title;
	public static String ArtifactFormats_Module_title;

	public static String Boolean_title;
	public static String Date_title;
	public static String DateTime_title;
	public static String Duration_title;
	public static String Float_title;
	public static String Integer_title;
	public static String String_title;
	public static String Time_title;
	public static String User_title;
	
	/**
	 * Link types carry a title plus two direction labels: subjectToObjectLabel reads the link from
	 * its subject and objectToSubjectLabel from the other end. Only GlossaryTermReference, Link
	 * and Synonym also carry a description.
	 */
	public static String Decomposition_title;
	public static String Decomposition_subjectToObjectLabel;
	public static String Decomposition_objectToSubjectLabel;
	public static String Embedding_title;
	public static String Embedding_subjectToObjectLabel;
	public static String Embedding_objectToSubjectLabel;
	public static String External_title;
	public static String External_subjectToObjectLabel;
	public static String External_objectToSubjectLabel;
	public static String Extraction_title;
	public static String Extraction_subjectToObjectLabel;
	public static String Extraction_objectToSubjectLabel;
	public static String GlossaryTermReference_title;
	public static String GlossaryTermReference_description;
	public static String GlossaryTermReference_subjectToObjectLabel;
	public static String GlossaryTermReference_objectToSubjectLabel;
	public static String Link_title;
	public static String Link_description;
	public static String Link_subjectToObjectLabel;
	public static String Link_objectToSubjectLabel;
	
	/**
	 * OSLC relationship types use the same title and two-label pattern, with an OSLC_ prefix on
	 * each key.
	 */
	public static String OSLC_AffectedBy_title;
	public static String OSLC_AffectedBy_subjectToObjectLabel;
	public static String OSLC_AffectedBy_objectToSubjectLabel;
	public static String OSLC_ElaboratedBy_title;
	public static String OSLC_ElaboratedBy_subjectToObjectLabel;
	public static String OSLC_ElaboratedBy_objectToSubjectLabel;
	public static String OSLC_ImplementedBy_title;
	public static String OSLC_ImplementedBy_subjectToObjectLabel;
	public static String OSLC_ImplementedBy_objectToSubjectLabel;
	public static String OSLC_SpecifiedBy_title;
	public static String OSLC_SpecifiedBy_subjectToObjectLabel;
	public static String OSLC_SpecifiedBy_objectToSubjectLabel;
	public static String OSLC_TrackedBy_title;
	public static String OSLC_TrackedBy_subjectToObjectLabel;
	public static String OSLC_TrackedBy_objectToSubjectLabel;
	public static String OSLC_ValidatedBy_title;
	public static String OSLC_ValidatedBy_subjectToObjectLabel;
	public static String OSLC_ValidatedBy_objectToSubjectLabel;
	
	public static String Synonym_title;
	public static String Synonym_description;
	public static String Synonym_subjectToObjectLabel;
	public static String Synonym_objectToSubjectLabel;

	
	

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ConfigureMessages.class);
	}
}
