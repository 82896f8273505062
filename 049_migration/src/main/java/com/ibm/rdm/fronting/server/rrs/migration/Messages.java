/*
 * Holds the localised texts for the migration code. When the class is first loaded, each public
 * static String field is filled from the key of the same name in this package's messages bundle.
 * Code such as BaseTransformationTask then reads the fields directly, for example as log text.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import org.eclipse.osgi.util.NLS;

/**
 * NLS.initializeMessages, run from the static block, assigns the fields by reflection, which is
 * why they are public, static and not final.
 */
public class Messages extends NLS {
	/**
	 * Base name of the bundle: NLS resolves it to messages.properties in this package, and to
	 * locale-suffixed variants such as messages_fr.properties for the default locale. Moving the
	 * class or the file means changing this string.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.rrs.migration.messages"; //$NON-NLS-1$
	
	/**
	 * Each field name must match a bundle key exactly, case included. Renaming a field without its
	 * key leaves the field with NLS's missing-message text instead of the intended wording, and
	 * adding a message needs both a field here and a key in the bundle.
	 */
	public static String TextResourceXMLFilter_1;	
	public static String SavedFilterXMLFilter_collectionSavedFilterTitle;
	
	public static String TextResourceXMLFilter_0;
	/**
	 * Read by BaseTransformationTask.registerStatus as the log text when writing to the status
	 * writer fails.
	 */
	public static String BaseTransformationTask_0;
	public static String RRMMigrationServiceInternal_0;
	public static String BaseRRMMigrationTask_0;
	public static String BaseRRMMigrationTask_1;
	public static String BaseRRMMigrationTask_2;
	public static String BaseRRMMigrationTask_3;
	public static String BaseRRMMigrationTask_4;
	public static String IDeltaOperationExecutor_0;
	public static String BaseMigrationCommand_0;
	public static String BaseMigrationCommand_1;
	public static String BaseMigrationCommand_2;
	public static String BaseMigrationCommand_3;
	public static String BaseMigrationCommand_4;
	public static String BaseMigrationCommand_5;
	public static String BaseMigrationCommand_6;
	public static String BaseMigrationCommand_7;
	public static String BaseMigrationCommand_8;
	public static String BaseMigrationCommand_9;
	public static String BaseMigrationCommand_10;
	public static String BaseMigrationCommand_11;
	public static String BaseMigrationCommand_12;
	public static String BaseMigrationCommand_13;
	public static String BaseMigrationCommand_14;
	public static String BaseMigrationCommand_15;
	public static String BaseMigrationCommand_16;
	public static String BaseMigrationCommand_17;
	public static String BaseMigrationCommand_18;
	public static String BaseMigrationCommand_19;
	public static String BaseMigrationCommand_20;
	public static String BaseMigrationDelegate_0;
	public static String BaseMigrationDelegate_1;
	public static String RRCToRRMMigrationCommand_0;
	public static String RRCToRRMMigrationCommand_1;
	public static String RRCToRRMMigrationCommand_2;
	public static String RRCToRRMMigrationCommand_3;
	public static String RRCToRRMMigrationCommand_4;
	public static String RRCToRRMMigrationCommand_5;
	public static String RRCToRRMMigrationCommand_6;
	public static String TypeSystemMigrationTask_0;
	/**
	 * Numeric suffixes need not be contiguous; they only have to match the keys in the bundle.
	 */
	public static String TypeSystemMigrationTask_90;
	public static String BaseMigrationDelegate_3;
	public static String BaseMigrationDelegate_5;
	public static String BaseMigrationDelegate_7;
	public static String BaseMigrationDelegate_8;
	public static String BaseMigrationDelegate_9;
	public static String BaseMigrationDelegate_10;
	public static String RRCProjectMigrationTask_0;
	public static String RRCProjectMigrationTask_1;
	public static String RRCProjectMigrationTask_2;
	public static String RRCProjectMigrationTask_3;
	public static String RRCProjectMigrationTask_38;
	public static String RRCProjectMigrationTask_82;
	public static String ProjectTemplateVerificationServiceInternal_0;
	public static String ProjectTemplateVerifierCommand_0;
	public static String ProjectTemplateVerifierCommand_1;
	public static String ProjectTemplateVerifierCommand_17;
	public static String ProjectTemplateVerifierCommand_18;
	public static String ProjectTemplateVerifierCommand_19;
	public static String ProjectTemplateVerifierCommand_20;
	public static String ProjectTemplateVerifierCommand_21;
	public static String ProjectTemplateVerifierCommand_22;
	public static String ProjectTemplateVerifierCommand_23;
	public static String ProjectTemplateVerifierCommand_24;
	public static String ProjectTemplateVerifierCommand_25;
	public static String RRCRepositoryDataProvider_0;
	public static String RRCRepositoryDataProvider_2;
	public static String RRCRepositoryDataProvider_3;
	public static String RRCRepositoryDataProvider_5;
	public static String RRCRepositoryDataProvider_6;
	public static String RRCRepositoryDataProvider_7;
	public static String RRCRepositoryDataProvider_8;
	public static String RRCRepositoryDataProvider_9;
	public static String RRCRepositoryDataProvider_10;
	public static String RRCRepositoryDataProvider_11;
	public static String RRCRepositoryDataProvider_12;
	public static String RRCRepositoryDataProvider_13;
	public static String RRCRepositoryDataProvider_17;
	public static String MigrationStateManager_0;
	public static String RRC20toRRS30MigrationCommand_0;
	public static String RRC20toRRS30MigrationCommand_1;
	public static String RRC20toRRS30MigrationCommand_UseCaseObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_RequirementObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_UseCaseDiagramObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_RichTextObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_DefaultObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_DefaultCollectionTypeTitle;
	public static String RRC20toRRS30MigrationCommand_DefaultWrapperResourceTypeTitle;
	public static String RRC20toRRS30MigrationCommand_SketchObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_StoryboardObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_PartObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_ActorObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_TermObjectTypeLabel;
	public static String RRC20toRRS30MigrationCommand_BusinessProcessObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_ScreenFlowObjectTypeTitle;
	public static String RRC20toRRS30MigrationCommand_SimpleFlowObjectTypeTitle;
	public static String RRCProjectMigrationTask_61;
	public static String RRCProjectMigrationTask_124;
	public static String XhtmlXMLFilter_unknownLinkText;
	public static String MigrationProgressRecord_0;
	public static String MigrationProgressRecord_1;
	public static String MigrateView_0;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated; it only holds the static fields.
	 */
	private Messages() {
	}

}
