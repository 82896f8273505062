/*
 * Declares the message-text holder for the ReqIF services, a subclass of Eclipse's NLS whose
 * public String fields each stand for one message key in the bundle named by BUNDLE_NAME. The
 * class has no methods of its own: it only gives message keys a typed name that code can reference
 * instead of a string literal. Fields are grouped by a prefix and then a numeric or word suffix,
 * and their meaning is not visible here; it lives in the properties files of the bundle.
 */
package com.ibm.rdm.fronting.server.services.reqif.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Any loading or binding of these fields goes through the inherited NLS machinery; this class
 * declares only the bundle name and the field list.
 */
public class ReqIFServiceMessages extends NLS {
	/**
	 * A fully qualified base name rather than a file path: NLS resolves it to properties files
	 * with optional locale suffixes, so it must stay in step with the package and file name of the
	 * bundle. The NON-NLS marker tells Eclipse tooling that this literal is not itself text to
	 * translate.
	 */
	public static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.services.reqif.internal.reqifServiceMessages";//$NON-NLS-1$
	/**
	 * Each field name is treated as a key, so renaming a field means renaming the same key in
	 * every locale file of the bundle. Suffixes are compared exactly, so _1, __1 and 2_0 are three
	 * unrelated keys.
	 */
	public String ReqIfImportArtifactsCommand_1;
	public String ReqIfImportArtifactsCommand_3;
	public String ReqIfImportArtifactsCommand_30;
	public String ReqIfImportArtifactsCommand_32;
	public String ReqIfImportArtifactsCommand_33;
	public String ReqIfImportArtifactsCommand_34;
	public String ReqIfImportArtifactsCommand_36;
	public String ReqIfImportArtifactsCommand_38;
	public String ReqIfImportArtifactsCommand_41;
	public String ReqIfImportArtifactsCommand_57;
	public String ReqIfImportArtifactsCommand_61;
	public String ReqIfImportArtifactsCommand_62;
	public String ReqIfImportArtifactsCommand_63;
	public String ReqIfImportArtifactsCommand_64;
	public String ReqIfImportArtifactsCommand_65;
	public String ReqIfImportArtifactsCommand_66;
	public String ReqIfImportArtifactsCommand_68;
	public String ReqIfImportArtifactsCommand_69;
	public String ReqIfImportArtifactsCommand_70;
	public String ReqIfImportArtifactsCommand_71;
	public String ReqIfImportArtifactsCommand_96;
	public String ReqIfImportArtifactsCommand_97;
	public String ReqIfImportArtifactsCommand_98;
	public String ReqIfImportArtifactsCommand_67;
	/**
	 * The double-underscore names form a key set separate from the single-underscore ones above;
	 * __12 and __12a, for example, are two distinct entries.
	 */
	public String ReqIfImportArtifactsCommand__0;
	public String ReqIfImportArtifactsCommand__1;
	public String ReqIfImportArtifactsCommand__11;
	public String ReqIfImportArtifactsCommand__12;
	public String ReqIfImportArtifactsCommand__12a;
	public String ReqIfImportArtifactsCommand__14;
	public String ReqIfImportArtifactsCommand__17;
	public String ReqIfImportArtifactsCommand__2;
	public String ReqIfImportArtifactsCommand__20;
	public String ReqIfImportArtifactsCommand__26;
	public String ReqIfImportArtifactsCommand__29;
	public String ReqIfImportArtifactsCommand__32;
	public String ReqIfImportArtifactsCommand__39;
	public String ReqIfImportArtifactsCommand__4;
	public String ReqIfImportArtifactsCommand__40;
	public String ReqIfImportArtifactsCommand__41;
	public String ReqIfImportArtifactsCommand__42;
	public String ReqIfImportArtifactsCommand__43;
	public String ReqIfImportArtifactsCommand__44;
	public String ReqIfImportArtifactsCommand__5;
	public String ReqIfImportArtifactsCommand__8;
	/**
	 * The Command2, Command3 and Command4 prefixes are separate key families, not versions of each
	 * other; gaps in their numbering carry no meaning and need no filling.
	 */
	public String ReqIfImportArtifactsCommand2_0;
	public String ReqIfImportArtifactsCommand2_100;
	public String ReqIfImportArtifactsCommand2_104;
	public String ReqIfImportArtifactsCommand2_109;
	public String ReqIfImportArtifactsCommand2_112;
	public String ReqIfImportArtifactsCommand2_113;
	public String ReqIfImportArtifactsCommand2_114;
	public String ReqIfImportArtifactsCommand2_115;
	public String ReqIfImportArtifactsCommand2_116;
	public String ReqIfImportArtifactsCommand2_119;
	public String ReqIfImportArtifactsCommand2_124;
	public String ReqIfImportArtifactsCommand2_128;
	public String ReqIfImportArtifactsCommand2_130;
	public String ReqIfImportArtifactsCommand2_132;
	public String ReqIfImportArtifactsCommand2_134;
	public String ReqIfImportArtifactsCommand2_137;
	public String ReqIfImportArtifactsCommand2_142;
	public String ReqIfImportArtifactsCommand2_145;
	public String ReqIfImportArtifactsCommand2_146;
	public String ReqIfImportArtifactsCommand2_147;
	public String ReqIfImportArtifactsCommand2_148;
	public String ReqIfImportArtifactsCommand2_149;
	public String ReqIfImportArtifactsCommand2_150;
	public String ReqIfImportArtifactsCommand2_151;
	public String ReqIfImportArtifactsCommand2_152;
	public String ReqIfImportArtifactsCommand2_160;
	public String ReqIfImportArtifactsCommand2_169;
	public String ReqIfImportArtifactsCommand2_170;
	public String ReqIfImportArtifactsCommand2_171;
	public String ReqIfImportArtifactsCommand2_172;
	public String ReqIfImportArtifactsCommand2_204;
	public String ReqIfImportArtifactsCommand2_205;
	public String ReqIfImportArtifactsCommand2_174;
	public String ReqIfImportArtifactsCommand2_175;
	public String ReqIfImportArtifactsCommand2_177;
	public String ReqIfImportArtifactsCommand2_179;
	public String ReqIfImportArtifactsCommand2_182;
	public String ReqIfImportArtifactsCommand2_184;
	public String ReqIfImportArtifactsCommand2_200;
	public String ReqIfImportArtifactsCommand2_26;
	public String ReqIfImportArtifactsCommand2_35;
	public String ReqIfImportArtifactsCommand2_43;
	public String ReqIfImportArtifactsCommand2_48;
	public String ReqIfImportArtifactsCommand2_51;
	public String ReqIfImportArtifactsCommand2_98;
	public String ReqIfImportArtifactsCommand2_53;
	public String ReqIfImportArtifactsCommand2_54;
	public String ReqIfImportArtifactsCommand2_55;
	public String ReqIfImportArtifactsCommand2_56;
	public String ReqIfImportArtifactsCommand2_58;
	public String ReqIfImportArtifactsCommand2_59;
	public String ReqIfImportArtifactsCommand2_60;
	public String ReqIfImportArtifactsCommand2_68;
	public String ReqIfImportArtifactsCommand2_69;
	public String ReqIfImportArtifactsCommand2_70;
	public String ReqIfImportArtifactsCommand2_71;
	public String ReqIfImportArtifactsCommand2_72;
	public String ReqIfImportArtifactsCommand2_75;
	public String ReqIfImportArtifactsCommand2_76;
	public String ReqIfImportArtifactsCommand2_77;
	public String ReqIfImportArtifactsCommand2_78;
	public String ReqIfImportArtifactsCommand2_82;
	public String ReqIfImportArtifactsCommand2_85;
	public String ReqIfImportArtifactsCommand2_90;
	public String ReqIfImportArtifactsCommand2_93;
	public String ReqIfImportArtifactsCommand2_96;
	public String ReqIfImportArtifactsCommand3_0;
	public String ReqIfImportArtifactsCommand3_1;
	public String ReqIfImportArtifactsCommand3_2;
	public String ReqIfImportArtifactsCommand3_3;
	public String ReqIfImportArtifactsCommand3_4;

	/**
	 * Export keys follow the same naming rule as the import keys; declaration order does not
	 * matter, as the exact names are what tie each field to its key.
	 */
	public String ReqIfExportArtifactsCommand_104;
	public String ReqIfExportArtifactsCommand_116;
	public String ReqIfExportArtifactsCommand_117;
	public String ReqIfExportArtifactsCommand_118;
	public String ReqIfExportArtifactsCommand_119;
	public String ReqIfExportArtifactsCommand_76;
	public String ReqIfExportArtifactsCommand_121;
	public String ReqIfExportArtifactsCommand_128;
	public String ReqIfExportArtifactsCommand_137;
	public String ReqIfExportArtifactsCommand_140;
	public String ReqIfExportArtifactsCommand_201;
	public String ReqIfExportArtifactsCommand_202;
	public String ReqIfExportArtifactsCommand_203;
	public String ReqIfExportArtifactsCommand_74;
	public String ReqIfExportArtifactsCommand_75;
	public String ReqIfExportArtifactsCommand_89;
	public String ReqIfExportArtifactsCommand_90;	
	public String ReqIfExportArtifactsCommand2_0;
	public String ReqIfExportArtifactsCommand2_1;
	public String ReqIfExportArtifactsCommand2_11;
	public String ReqIfExportArtifactsCommand2_13;
	public String ReqIfExportArtifactsCommand2_15;
	public String ReqIfExportArtifactsCommand2_18;
	public String ReqIfExportArtifactsCommand2_20;
	public String ReqIfExportArtifactsCommand2_21;
	public String ReqIfExportArtifactsCommand2_23;
	public String ReqIfExportArtifactsCommand2_3;
	public String ReqIfExportArtifactsCommand2_31;
	public String ReqIfExportArtifactsCommand2_32;
	public String ReqIfExportArtifactsCommand2_5;
	public String ReqIfExportArtifactsCommand2_7;
	public String ReqIfExportArtifactsCommand2_8;
	public String ReqIfExportArtifactsCommand2_9;
	public String ReqIfExportArtifactsCommand2_10;	


	/**
	 * Word suffixes instead of numbers; these four keys are kept apart from the numbered ones, so
	 * adding a similar key means choosing a name not already in use.
	 */
	public String ReqIfExportArtifactsCommand_UpdatedArtifacts;
	public String ReqIfExportArtifactsCommand_AddedArtifacts;
	public String ReqIfExportArtifactsCommand_UnchangedArtifacts;
	public String ReqIfExportArtifactsCommand_ExportedArtifacts;

	/**
	 * Each of the following single keys carries the name of a different class as its prefix; the
	 * prefix is only part of the key name and does not connect the field to that class in any way.
	 */
	public String ModelToReqIFXMLConverter_unsupported_type;

	public String PackageMetadataFeedRequest_0;

	public String ReqIfExecuteImportCommand_0;

	public String ReqIfExportCommand_0;
	public String ReqIfExportCommand_6;
	public String ReqIfParseCommand_0;
	public String ReqIfParseCommand_1;

	public String ReqIFExportServiceInternal_2;
	public String ReqIFExportServiceInternal_3;
	public String ReqIFExportServiceInternal_4;
	public String ReqIFPackageServiceInternal_27;
	public String ReqIFServiceInternal_5;

	public String XhtmlLinkImportReplaceFilter_0;	
	public String ReqIFReportGenerator_0;
	public String ReqIFReportGenerator_1;
	public String ReqIFReportGenerator_4;
	public String ReqIFReportGenerator_5;
	public String ReqIfExecuteImportCommand_1;
	public String ReqIfExecuteImportCommand_3;
	public String ReqIfExecuteImportCommand_4;

	/**
	 * Word-suffixed keys again, here mixed into the numbered import family; their text must be
	 * looked up in the bundle, not inferred from the name.
	 */
	public String ReqIfImportArtifactsCommand_defaultNameForAnArtifactAttribute;
	public String ReqIfImportArtifactsCommand_defaultNameForAnAttributeDateType;
	public String ReqIfImportArtifactsCommand_defaultNameForLinkType;
	public String ReqIfImportArtifactsCommand_typeNotFound;

	public String ReqIfExecuteImportCommand_2;

	/**
	 * Two related keys that differ only by the _export suffix, so each needs its own entry in
	 * every locale file.
	 */
	public String ReqIfExecuteImportCommand_waiting_for_tasks;
	public String ReqIfExecuteImportCommand_waiting_for_tasks_export;

	public String ReqIfImportArtifactsCommand_45;
	public String ReqIfImportArtifactsCommand_42;
	public String ReqIfImportArtifactsCommand_43;
	public String ReqIfImportArtifactsCommand_44;
	public String ReqIfImportArtifactsCommand_46;
	public String ReqIfImportArtifactsCommand_47;
	public String ReqIfImportArtifactsCommand_48;
	public String ReqIfImportArtifactsCommand_49;
	public String ReqIfImportArtifactsCommand_50;
	public String ReqIfImportArtifactsCommand_51;
	public String ReqIfImportArtifactsCommand_52;

	public String ReqIfPackageUploadPostRequest_1;
	public String ReqIfPackageUploadPostRequest_2;
	public String ReqIfPackageUploadPostRequest_3;
	public String ReqIfPackageUploadPostRequest_4;

	/**
	 * Keys under this prefix mix numeric suffixes with word suffixes such as _Modules; ordering
	 * here is by neither.
	 */
	public String BaseReqifImportExportStatusCommand_0;
	public String BaseReqifImportExportStatusCommand_1;
	public String BaseReqifImportExportStatusCommand_10;
	public String BaseReqifImportExportStatusCommand_11;
	public String BaseReqifImportExportStatusCommand_2;
	public String BaseReqifImportExportStatusCommand_3;
	public String BaseReqifImportExportStatusCommand_4;
	public String BaseReqifImportExportStatusCommand_5;
	public String BaseReqifImportExportStatusCommand_Modules;
	public String BaseReqifImportExportStatusCommand_7;
	public String BaseReqifImportExportStatusCommand_8;
	public String BaseReqifImportExportStatusCommand_9;
	public String ReqIfExportArtifactsCommand_46;
	public String ReqIfExportArtifactsCommand_49;
	public String ReqIfExportArtifactsCommand_6;
	public String ReqIfExportArtifactsCommand_7;
	public String ReqIfImportArtifactsCommand_15;
	public String ReqIfImportArtifactsCommand_16;
	public String ReqIfImportArtifactsCommand_17;
	public String ReqIfImportArtifactsCommand_35;
	public String ReqIfImportArtifactsCommand_85;
	public String ReqIfImportArtifactsCommand_91;
	public String ReqIfImportArtifactsCommand_92;
	/**
	 * Lettered pairs such as 99a and 99b are two separate keys, and each needs its own entry in
	 * the bundle.
	 */
	public String ReqIfImportArtifactsCommand_99a;
	public String ReqIfImportArtifactsCommand_99b;
	public String ReqIfImportArtifactsCommand_100a;
	public String ReqIfImportArtifactsCommand_100b;
	public String ReqIfImportArtifactsCommand_101a;
	public String ReqIfImportArtifactsCommand_101b;
	public String ReqIfImportArtifactsCommand_102a;
	public String ReqIfImportArtifactsCommand_102b;
	public String ReqIfImportArtifactsCommand_103a;
	public String ReqIfImportArtifactsCommand_103b;
	public String ReqIfImportArtifactsCommand_104;
	public String ReqIfImportArtifactsCommand_105a;
	public String ReqIfImportArtifactsCommand_105b;
	public String ReqIfImportArtifactsCommand_106a;
	public String ReqIfImportArtifactsCommand_106b;
	public String ReqIfImportArtifactsCommand_107;
	public String ReqIfImportArtifactsCommand_108;
	public String ReqIfImportArtifactsCommand_UpdatedModule;
	public String ReqIfImportArtifactsCommand_AddedModule;
	public String ReqIfImportArtifactsCommand_UnchangedModule;
	public String ReqIfImportArtifactsCommand_ExportedModule;
	public String ReqIfExportArtifactsCommand_204;
	public String ReqIfExportArtifactsCommand_205;
	public String ReqIfExportArtifactsCommand_exported;



	/**
	 * A second key with a word suffix in the double-underscore family, declared apart from the
	 * rest of that family; its place in the file has no effect.
	 */
	public String ReqIfImportArtifactsCommand__updated;
	public String BaseReqifImportExportStatusCommand_Module_Attribute_Def;
	public String BaseReqifImportExportStatusCommand_12;
	public String BaseReqifImportExportStatusCommand_Module;
	public String ReqIfImportArtifactsCommand_53;
	public String BaseReqifImportExportStatusCommand_13;
	public String BaseReqifImportExportStatusCommand_14;
	public String ReqIfImportArtifactsCommand3_5;
	
	/**
	 * A small Command4 family, numbered from 0 to 3 with no gaps.
	 */
	public String ReqIfImportArtifactsCommand4_0;
	public String ReqIfImportArtifactsCommand4_1;
	public String ReqIfImportArtifactsCommand4_2;
	public String ReqIfImportArtifactsCommand4_3;
	
	public String ReqIFOSLCImportService_1;	
	public String ReqIFOSLCImportService_2;	
	/**
	 * Last field of the class. Adding a message means both a new public String field here and a
	 * matching key in the bundle's properties files, with identical spelling in each.
	 */
	public String ReqIFCMImport_Parallel_Import_Not_Supported;
}
