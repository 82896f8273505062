/*
 * Exposes the plug-in's user-visible texts as public static String fields that the Eclipse NLS
 * class fills in by reflection when this class is first loaded. The static initializer hands the
 * bundle base name and this class to NLS.initializeMessages, which reads the matching properties
 * files and copies each key's text into the field of exactly the same name. Callers read a value
 * as Messages.Some_Key and, where a text holds {0}-style slots, fill them through NLS.bind.
 * Nothing here changes a field after loading, and the private constructor leaves the static fields
 * as the whole surface.
 */
package com.ibm.team.enterprise.smpe.ui.nls;

import org.eclipse.osgi.util.NLS;

/**
 * Messages subclasses NLS and passes itself to NLS.initializeMessages, which scans the declared
 * fields and assigns only those that are public, static and not final; a final or non-public
 * String here would keep its initial value. Matching is by name alone: a field and a properties
 * key pair up only when they are spelled identically, case included, so renaming one side without
 * the other breaks the pair. Declaration order is never consulted, so the few runs below that
 * leave strict alphabetical order behave exactly like the sorted ones.
 */
public class Messages extends NLS {

	/**
	 * The dotted base name is turned into a resource path, so the texts come from
	 * messages.properties in this package's directory, found through this class's class loader.
	 * For a default locale such as de_CH the library tries messages_de_CH.properties, then
	 * messages_de.properties, then messages.properties, and the first file that defines a key
	 * supplies its value; a key absent from the translated files falls back to the base file. The
	 * constant is read once, during class initialization, so changing it relocates every text at
	 * once and takes effect only on the next load of this class.
	 */
	private static final String BUNDLE_NAME = "com.ibm.team.enterprise.smpe.ui.nls.messages"; //$NON-NLS-1$

    /**
     * AbstractSystemDefinitionEditorSmpe has two Error keys, CurrentVersion and ProjectArea. If
     * none of the candidate properties files defines a key, NLS does not leave its field null: it
     * stores a generated missing-message text that names the key and the bundle and reports the
     * gap, so a misspelled key shows up as that text wherever the field is displayed rather than
     * as a NullPointerException. The same holds for every field declared in this class, which is
     * why callers never need a null check on these values.
     */
    public static String AbstractSystemDefinitionEditorSmpe_Error_CurrentVersion;

    public static String AbstractSystemDefinitionEditorSmpe_Error_ProjectArea;

    /**
     * Four keys end in Pending, each under a different prefix: this one,
     * LanguageDefinitionLabelProvider_Pending, VersionDefinitionLabelProvider_Pending and
     * FunctionDefinition_LabelProvider_Label_Pending, the last with an extra LabelProvider_Label
     * layer. Because lookup is by exact field name, the differing shapes cause no trouble at load
     * time, but a text search for one shape will not find all four. Each stays a separate key, so
     * the four texts can be worded independently in every properties file, and changing one never
     * changes the others.
     */
    public static String DataSetDefinitionLabelProvider_Pending;

    /**
     * Description, Tooltip_Refresh and Title form a trio that recurs under
     * PackagingLanguageSelectionDialog and PackagingVersionSelectionDialog further down. Keeping
     * the suffixes identical across the three prefixes means another selection dialog of the same
     * shape needs the trio under a fresh prefix plus matching entries in every properties file. A
     * trio whose fields exist but whose entries are missing still loads, only with generated
     * missing-message texts in place of the wording.
     */
    public static String DataSetDefinitionSelectionDialog_Description;

    public static String DataSetDefinitionSelectionDialog_Tooltip_Refresh;

    public static String DataSetDefinitionSelectionDialog_Title;

    /**
     * Confirm_Delete and Label_Job sit under the DeleteSystemDefinitionActionDelegate prefix.
     * EditSystemDefinitionActionDelegate further down also has a Label_Job key, so the two texts
     * are looked up independently and can differ although the suffix is the same. Java requires
     * each field name in a class to be unique, and the class-like prefix is what keeps repeated
     * suffixes such as Label_Job, Title or Description from colliding across the many groups in
     * this file.
     */
    public static String DeleteSystemDefinitionActionDelegate_Confirm_Delete;

    public static String DeleteSystemDefinitionActionDelegate_Label_Job;

    /**
     * Seven short labels, Add, Browse, Clear, Down, Edit, Remove and Up, live under the DialogItem
     * prefix with no section or page segment. Several sections later declare their own
     * Table_Button_Add, Down, Edit, Remove and Up keys instead of these, so the same word can have
     * one text here and another per section. Browse and Clear have no per-section copies among the
     * fields of this class, so DialogItem is the only source for those two words.
     */
    public static String DialogItem_Label_Add;

    public static String DialogItem_Label_Browse;

    public static String DialogItem_Label_Clear;

    public static String DialogItem_Label_Down;

    public static String DialogItem_Label_Edit;

    public static String DialogItem_Label_Remove;

    public static String DialogItem_Label_Up;

    /**
     * The DuplicateSystemDefinitionAction keys split into two error texts, Failed and Invalid,
     * then HelpLbl and HelpTxt pairs for four inputs, Function_Id, Function_Name, Version_Id and
     * Version_Name, then plain labels for Action, Id, Job and Name. Every HelpLbl here has a
     * HelpTxt for the same input, which is the pairing the larger pages below extend with Label
     * and Tooltip keys. The underscores inside Function_Id and Version_Name are part of the key,
     * unlike the FunctionId and FunctionName inputs of the FMID item page.
     */
    public static String DuplicateSystemDefinitionAction_Dialog_Error_Failed;

    public static String DuplicateSystemDefinitionAction_Dialog_Error_Invalid;

    public static String DuplicateSystemDefinitionAction_Dialog_HelpLbl_Function_Id;

    public static String DuplicateSystemDefinitionAction_Dialog_HelpLbl_Function_Name;

    public static String DuplicateSystemDefinitionAction_Dialog_HelpLbl_Version_Id;

    public static String DuplicateSystemDefinitionAction_Dialog_HelpLbl_Version_Name;

    public static String DuplicateSystemDefinitionAction_Dialog_HelpTxt_Function_Id;

    public static String DuplicateSystemDefinitionAction_Dialog_HelpTxt_Function_Name;

    public static String DuplicateSystemDefinitionAction_Dialog_HelpTxt_Version_Id;

    public static String DuplicateSystemDefinitionAction_Dialog_HelpTxt_Version_Name;

    public static String DuplicateSystemDefinitionAction_Dialog_Label_Action;

    public static String DuplicateSystemDefinitionAction_Dialog_Label_Id;

    public static String DuplicateSystemDefinitionAction_Dialog_Label_Job;

    public static String DuplicateSystemDefinitionAction_Dialog_Label_Name;

    /**
     * A separate DuplicateSystemDefinitionDialog prefix holds Prefix, Title and Title_Message,
     * plus three validation texts, Alphanum_Id, Required_Id and Required_Name. Validation keys
     * throughout this class follow the shape kind then input, with kinds such as Required,
     * Alphanum, LengthIs, MemberNm, NotValid, OneOfSet and Original, so the check a text belongs
     * to can be read straight from the field name without opening the properties file. The Dialog
     * segment appears twice in these names, and that doubled form is the key as it must be
     * spelled.
     */
    public static String DuplicateSystemDefinitionDialog_Dialog_Prefix;

    public static String DuplicateSystemDefinitionDialog_Dialog_Title;

    public static String DuplicateSystemDefinitionDialog_Dialog_Title_Message;

    public static String DuplicateSystemDefinitionDialog_Dialog_Validation_Alphanum_Id;

    public static String DuplicateSystemDefinitionDialog_Dialog_Validation_Required_Id;

    public static String DuplicateSystemDefinitionDialog_Dialog_Validation_Required_Name;

    /**
     * Two Error keys, ProjectArea and SystemDefinition, plus Label_Job. The ProjectArea error here
     * is a different key from AbstractSystemDefinitionEditorSmpe_Error_ProjectArea at the top of
     * the class, so rewording one in a properties file leaves the other unchanged, and both need
     * entries in the base file to avoid the missing-message text.
     */
    public static String EditSystemDefinitionActionDelegate_Error_ProjectArea;

    public static String EditSystemDefinitionActionDelegate_Error_SystemDefinition;

    public static String EditSystemDefinitionActionDelegate_Label_Job;

    /**
     * A single key under its own prefix. Reading it, or any other field here, from another class
     * forces this class to be initialized first, so the static initializer has already assigned
     * the value before the read returns; there is no window in which normal code sees the field
     * unassigned.
     */
    public static String FetchBuildDefinitionsJob_Title;

    /**
     * The FileMetadata_PropertiesPage prefix covers the largest block in the class, running
     * through Title_Description. It opens with two Action keys, GetFunctions and GetLanguage; the
     * FolderMetadata page block has these two plus a third, GetFolder. Every key in the block is
     * independent of its FolderMetadata counterpart even where the suffix matches.
     */
    public static String FileMetadata_PropertiesPage_Action_GetFunctions;

    public static String FileMetadata_PropertiesPage_Action_GetLanguage;

    /**
     * DetailsSection opens with Description and Header, then lists eleven inputs, Alias, Class,
     * Csect, Disttype, Fmid, Folders, Hfsdata, Hfspath, Leparm, Mcsclass and Module, four times
     * over: as HelpLbl, HelpTxt, Label and Tooltip. That gives 44 per-input keys laid out as four
     * runs in the same input order rather than four keys grouped per input. Another input
     * therefore means one new field in each run and one new entry per run in every properties
     * file, four in all.
     */
    public static String FileMetadata_PropertiesPage_DetailsSection_Description;

    public static String FileMetadata_PropertiesPage_DetailsSection_Header;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Alias;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Class;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Csect;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Disttype;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Fmid;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Folders;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Hfsdata;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Hfspath;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Leparm;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Mcsclass;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Module;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Alias;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Class;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Csect;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Disttype;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Fmid;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Folders;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Hfsdata;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Hfspath;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Leparm;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Mcsclass;

    public static String FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Module;

    /**
     * The Label run repeats the eleven inputs in the same order as the HelpLbl and HelpTxt runs
     * above it. Keeping the orders aligned only helps the reader compare runs; NLS pairs each
     * field with its key by name, so a field placed out of step with the others still receives its
     * own text.
     */
    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Alias;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Class;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Csect;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Disttype;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Fmid;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Folders;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Hfsdata;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Hfspath;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Leparm;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Mcsclass;

    public static String FileMetadata_PropertiesPage_DetailsSection_Label_Module;

    /**
     * Tooltip keys close the DetailsSection family. The FolderMetadata and LanguageExtension
     * details sections reuse eight of these eleven inputs and drop Alias, Csect and Module, so
     * help, label and tooltip texts for those three inputs exist only under this FileMetadata
     * prefix, and the FileMetadata_Validation group below is the only one with MemberNm checks for
     * them.
     */
    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Alias;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Class;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Csect;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Disttype;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Fmid;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Folders;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Hfsdata;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Hfspath;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Leparm;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Mcsclass;

    public static String FileMetadata_PropertiesPage_DetailsSection_Tooltip_Module;

    /**
     * GeneralSection again has Description and Header, then sixteen inputs in the four runs
     * HelpLbl, HelpTxt, Label and Tooltip, 64 per-input keys in all. Two inputs, Description and
     * Name, each come in PFile, PFold and PLang variants, so those six are separate texts although
     * they share a base input name. Each of the six needs its own entry in every run; there is no
     * fallback from Name_PFile to Name_PFold or to a plain Name key.
     */
    public static String FileMetadata_PropertiesPage_GeneralSection_Description;

    public static String FileMetadata_PropertiesPage_GeneralSection_Header;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Deleted;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PFile;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PFold;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PLang;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Ignore;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Itemtype;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Jclin;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Jclincs;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PFile;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PFold;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PLang;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_NonImpacting;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Shipped;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Updated;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Transform;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Vpl;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Deleted;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PFile;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PFold;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PLang;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Ignore;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Itemtype;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Jclin;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Jclincs;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PFile;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PFold;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PLang;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_NonImpacting;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Shipped;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Updated;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Transform;

    public static String FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Vpl;

    /**
     * Within every run of this section the order leaves alphabetical sorting at the end, where
     * Updated precedes Transform and Vpl. The FolderMetadata and LanguageExtension general
     * sections use the same tail in all their runs as well. None of this affects which text a
     * field receives, because assignment is by name.
     */
    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Deleted;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Description_PFile;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Description_PFold;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Description_PLang;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Ignore;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Itemtype;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Jclin;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Jclincs;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Name_PFile;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Name_PFold;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Name_PLang;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_NonImpacting;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Shipped;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Updated;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Transform;

    public static String FileMetadata_PropertiesPage_GeneralSection_Label_Vpl;

    /**
     * Jclin and Jclincs are separate inputs here. The FolderMetadata general section keeps only
     * Jclincs, and the LanguageExtension general section has neither Jclin nor Ignore, so texts
     * written for those inputs on this page are not reachable through any field of the other two
     * pages.
     */
    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Deleted;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PFile;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PFold;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PLang;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Ignore;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Itemtype;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Jclin;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Jclincs;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PFile;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PFold;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PLang;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_NonImpacting;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Shipped;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Updated;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Transform;

    public static String FileMetadata_PropertiesPage_GeneralSection_Tooltip_Vpl;

    /**
     * Ten Initialization keys: the bare Initialization key, then Error and Failed, then
     * NoExtension, NoFolder, NoLanguage, NoMetadata, NoProjectArea, NotShared and NotZLanguage. A
     * key with no suffix and keys that extend its name coexist without conflict because each full
     * name is distinct; NLS never treats FileMetadata_PropertiesPage_Initialization as a prefix of
     * the others, and removing the bare key leaves the longer ones untouched.
     */
    public static String FileMetadata_PropertiesPage_Initialization;

    public static String FileMetadata_PropertiesPage_Initialization_Error;

    public static String FileMetadata_PropertiesPage_Initialization_Failed;

    public static String FileMetadata_PropertiesPage_Initialization_NoExtension;

    public static String FileMetadata_PropertiesPage_Initialization_NoFolder;

    public static String FileMetadata_PropertiesPage_Initialization_NoLanguage;

    public static String FileMetadata_PropertiesPage_Initialization_NoMetadata;

    public static String FileMetadata_PropertiesPage_Initialization_NoProjectArea;

    public static String FileMetadata_PropertiesPage_Initialization_NotShared;

    public static String FileMetadata_PropertiesPage_Initialization_NotZLanguage;

    /**
     * PackageSection mixes one error key, Error_InvalidUuid, with thirteen Label keys and a table
     * described by five Table_Button keys and two Table_Column keys. Unlike the details and
     * general sections, its labels have no HelpLbl, HelpTxt or Tooltip companions among the
     * fields, so there is one text per input here, and rewording a label needs only one properties
     * entry per locale file.
     */
    public static String FileMetadata_PropertiesPage_PackageSection_Description;

    public static String FileMetadata_PropertiesPage_PackageSection_Error_InvalidUuid;

    public static String FileMetadata_PropertiesPage_PackageSection_Header;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Binary;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Distlib;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Distname;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Extension;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Fmidoverride;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Folder;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Id;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Location;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Mcstype;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Process;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_RelfileOverride;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Shipalias;

    public static String FileMetadata_PropertiesPage_PackageSection_Label_Syslib;

    public static String FileMetadata_PropertiesPage_PackageSection_Table_Button_Add;

    public static String FileMetadata_PropertiesPage_PackageSection_Table_Button_Down;

    public static String FileMetadata_PropertiesPage_PackageSection_Table_Button_Edit;

    public static String FileMetadata_PropertiesPage_PackageSection_Table_Button_Remove;

    public static String FileMetadata_PropertiesPage_PackageSection_Table_Button_Up;

    public static String FileMetadata_PropertiesPage_PackageSection_Table_Column_Description;

    public static String FileMetadata_PropertiesPage_PackageSection_Table_Column_Name;

    /**
     * Title and Title_Description close the FileMetadata page keys. Title_Description is a key of
     * its own and is not derived from Title, so each needs its own entry in the properties files.
     */
    public static String FileMetadata_PropertiesPage_Title;

    public static String FileMetadata_PropertiesPage_Title_Description;

    /**
     * File-metadata validation keys sit outside the PropertiesPage prefix: three MemberNm checks
     * for Alias, Csect and Module, one NotValid check for Fmid and four Required checks for
     * Details, Disttype, Mcsclass and Name. The three MemberNm inputs are exactly the ones that
     * appear only in the FileMetadata details section, and the FolderMetadata validation group
     * below has the remaining five keys with the same suffixes.
     */
    public static String FileMetadata_Validation_MemberNm_Alias;

    public static String FileMetadata_Validation_MemberNm_Csect;

    public static String FileMetadata_Validation_MemberNm_Module;

    public static String FileMetadata_Validation_NotValid_Fmid;

    public static String FileMetadata_Validation_Required_Details;

    public static String FileMetadata_Validation_Required_Disttype;

    public static String FileMetadata_Validation_Required_Mcsclass;

    public static String FileMetadata_Validation_Required_Name;

    /**
     * FmidItemDefinition_HistoryHelper holds only Label keys, one per recorded attribute, from
     * Alias through Scp. Six of them come as File and Text pairs, McsDel, McsNpr, McsPre, McsReq,
     * McsSup and McsVer, the same pairs that form the six DetailsSectionMcs groups of the version
     * editor's FMID item page. The history labels and the editor labels are still different keys,
     * so the same attribute can carry different captions in the two places.
     */
    public static String FmidItemDefinition_HistoryHelper_Label_Alias;

    public static String FmidItemDefinition_HistoryHelper_Label_Base;

    public static String FmidItemDefinition_HistoryHelper_Label_Fesn;

    public static String FmidItemDefinition_HistoryHelper_Label_Function;

    public static String FmidItemDefinition_HistoryHelper_Label_Ignore;

    public static String FmidItemDefinition_HistoryHelper_Label_InitialRevision;

    public static String FmidItemDefinition_HistoryHelper_Label_JclinCalllibs;

    public static String FmidItemDefinition_HistoryHelper_Label_JclinDistlib;

    public static String FmidItemDefinition_HistoryHelper_Label_JclinId;

    public static String FmidItemDefinition_HistoryHelper_Label_JclinInSource;

    public static String FmidItemDefinition_HistoryHelper_Label_JclinLocation;

    public static String FmidItemDefinition_HistoryHelper_Label_Label;

    public static String FmidItemDefinition_HistoryHelper_Label_McsDelFile;

    public static String FmidItemDefinition_HistoryHelper_Label_McsDelText;

    public static String FmidItemDefinition_HistoryHelper_Label_McsNprFile;

    public static String FmidItemDefinition_HistoryHelper_Label_McsNprText;

    public static String FmidItemDefinition_HistoryHelper_Label_McsPreFile;

    public static String FmidItemDefinition_HistoryHelper_Label_McsPreText;

    public static String FmidItemDefinition_HistoryHelper_Label_McsReqFile;

    public static String FmidItemDefinition_HistoryHelper_Label_McsReqText;

    public static String FmidItemDefinition_HistoryHelper_Label_McsSupFile;

    public static String FmidItemDefinition_HistoryHelper_Label_McsSupText;

    public static String FmidItemDefinition_HistoryHelper_Label_McsVerFile;

    public static String FmidItemDefinition_HistoryHelper_Label_McsVerText;

    /**
     * Mcscpyrt covers three attributes, Id, Location and Text, and Jclin covers five, Calllibs,
     * Distlib, Id, InSource and Location. The FMID item page's general section has the same eight
     * inputs, each there with its own HelpLbl, HelpTxt, Label and Tooltip keys, so a caption
     * change made for one of these attributes has to be repeated in both groups to keep them
     * consistent.
     */
    public static String FmidItemDefinition_HistoryHelper_Label_McscpyrtId;

    public static String FmidItemDefinition_HistoryHelper_Label_McscpyrtLocation;

    public static String FmidItemDefinition_HistoryHelper_Label_McscpyrtText;

    public static String FmidItemDefinition_HistoryHelper_Label_OsPlatform;

    public static String FmidItemDefinition_HistoryHelper_Label_Relfile;

    public static String FmidItemDefinition_HistoryHelper_Label_RfDsnPfx;

    public static String FmidItemDefinition_HistoryHelper_Label_Scp;

    /**
     * FMID item validation uses eight kinds: AllowOne, Alphanum, LengthIs, MemberNm, NotValid,
     * OneOfSet, Original and Required. OneOfSet appears for five inputs, JclinDistlib, JclinId,
     * JclinLocation, McscpyrtId and McscpyrtLocation, Original for Alias and Name, and Required
     * for six inputs ending with Relfiles. Fesn has both Alphanum and LengthIs keys, and
     * InitialRevision and RfDsnPfx each have both NotValid and Required keys.
     */
    public static String FmidItemDefinition_Validation_AllowOne_Base;

    public static String FmidItemDefinition_Validation_Alphanum_Alias;

    public static String FmidItemDefinition_Validation_Alphanum_Fesn;

    public static String FmidItemDefinition_Validation_Alphanum_Name;

    public static String FmidItemDefinition_Validation_LengthIs_Fesn;

    public static String FmidItemDefinition_Validation_MemberNm_JclinId;

    public static String FmidItemDefinition_Validation_MemberNm_McscpyrtId;

    public static String FmidItemDefinition_Validation_NotValid_InitialRevision;

    public static String FmidItemDefinition_Validation_NotValid_RfDsnPfx;

    public static String FmidItemDefinition_Validation_OneOfSet_JclinDistlib;

    public static String FmidItemDefinition_Validation_OneOfSet_JclinId;

    public static String FmidItemDefinition_Validation_OneOfSet_JclinLocation;

    public static String FmidItemDefinition_Validation_OneOfSet_McscpyrtId;

    public static String FmidItemDefinition_Validation_OneOfSet_McscpyrtLocation;

    public static String FmidItemDefinition_Validation_Original_Alias;

    public static String FmidItemDefinition_Validation_Original_Name;

    public static String FmidItemDefinition_Validation_Required_InitialRevision;

    public static String FmidItemDefinition_Validation_Required_McscpyrtText;

    public static String FmidItemDefinition_Validation_Required_Name;

    public static String FmidItemDefinition_Validation_Required_Platform;

    public static String FmidItemDefinition_Validation_Required_RfDsnPfx;

    public static String FmidItemDefinition_Validation_Required_Relfiles;

    /**
     * The FolderMetadata_PropertiesPage block follows the FileMetadata one section by section with
     * fewer inputs: three Action keys, eight details inputs, thirteen general inputs and a package
     * section with ten labels instead of thirteen. Each key is independent of its FileMetadata
     * counterpart, so wording shared between the two pages has to be kept in step by hand in every
     * properties file.
     */
    public static String FolderMetadata_PropertiesPage_Action_GetFolder;

    public static String FolderMetadata_PropertiesPage_Action_GetFunctions;

    public static String FolderMetadata_PropertiesPage_Action_GetLanguage;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Description;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Header;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Class;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Disttype;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Fmid;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Folders;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Hfsdata;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Hfspath;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Leparm;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Mcsclass;

    /**
     * The details runs use the eight inputs Class, Disttype, Fmid, Folders, Hfsdata, Hfspath,
     * Leparm and Mcsclass in the same order in all four runs, the same eight that
     * LanguageExtension_EditorPage_DetailsSection declares.
     */
    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Class;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Disttype;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Fmid;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Folders;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Hfsdata;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Hfspath;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Leparm;

    public static String FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Mcsclass;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Label_Class;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Label_Disttype;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Label_Fmid;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Label_Folders;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Label_Hfsdata;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Label_Hfspath;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Label_Leparm;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Label_Mcsclass;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Class;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Disttype;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Fmid;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Folders;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Hfsdata;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Hfspath;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Leparm;

    public static String FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Mcsclass;

    /**
     * The general section here has no PFile variants and no Jclin input, keeping Description and
     * Name only in their PFold and PLang forms. In the HelpTxt run Jclincs is declared before
     * Itemtype while the other three runs put Itemtype first; the swap changes nothing at load
     * time because each field is matched to its key by name.
     */
    public static String FolderMetadata_PropertiesPage_GeneralSection_Description;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Header;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Deleted;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PFold;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PLang;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Ignore;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Itemtype;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Jclincs;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PFold;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PLang;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_NonImpacting;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Shipped;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Updated;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Transform;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Vpl;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Deleted;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PFold;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PLang;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Ignore;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Jclincs;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Itemtype;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PFold;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PLang;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_NonImpacting;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Shipped;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Updated;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Transform;

    public static String FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Vpl;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Deleted;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Description_PFold;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Description_PLang;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Ignore;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Itemtype;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Jclincs;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Name_PFold;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Name_PLang;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_NonImpacting;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Shipped;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Updated;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Transform;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Label_Vpl;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Deleted;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PFold;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PLang;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Ignore;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Itemtype;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Jclincs;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PFold;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PLang;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_NonImpacting;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Shipped;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Updated;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Transform;

    public static String FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Vpl;

    /**
     * Fifteen Initialization keys here against ten on the file page. The extra six are Filter,
     * Message, NoDataset, NoResource, NoProject and NotDefined, while NoFolder from the file page
     * has no counterpart. Error, Failed, NoExtension, NoLanguage, NoMetadata, NoProjectArea,
     * NotShared and NotZLanguage match the file page's suffixes but are looked up as separate
     * keys.
     */
    public static String FolderMetadata_PropertiesPage_Initialization;

    public static String FolderMetadata_PropertiesPage_Initialization_Error;

    public static String FolderMetadata_PropertiesPage_Initialization_Failed;

    public static String FolderMetadata_PropertiesPage_Initialization_Filter;

    public static String FolderMetadata_PropertiesPage_Initialization_Message;

    public static String FolderMetadata_PropertiesPage_Initialization_NoDataset;

    public static String FolderMetadata_PropertiesPage_Initialization_NoExtension;

    public static String FolderMetadata_PropertiesPage_Initialization_NoLanguage;

    public static String FolderMetadata_PropertiesPage_Initialization_NoMetadata;

    public static String FolderMetadata_PropertiesPage_Initialization_NoResource;

    public static String FolderMetadata_PropertiesPage_Initialization_NoProject;

    public static String FolderMetadata_PropertiesPage_Initialization_NoProjectArea;

    public static String FolderMetadata_PropertiesPage_Initialization_NotDefined;

    public static String FolderMetadata_PropertiesPage_Initialization_NotShared;

    public static String FolderMetadata_PropertiesPage_Initialization_NotZLanguage;

    /**
     * The folder package section lacks the Distname, RelfileOverride and Shipalias labels of the
     * file page but keeps Error_InvalidUuid, the same five buttons and the same two columns,
     * Description and Name, under its own prefix.
     */
    public static String FolderMetadata_PropertiesPage_PackageSection_Description;

    public static String FolderMetadata_PropertiesPage_PackageSection_Error_InvalidUuid;

    public static String FolderMetadata_PropertiesPage_PackageSection_Header;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Binary;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Distlib;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Extension;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Fmidoverride;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Folder;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Id;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Location;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Mcstype;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Process;

    public static String FolderMetadata_PropertiesPage_PackageSection_Label_Syslib;

    public static String FolderMetadata_PropertiesPage_PackageSection_Table_Button_Add;

    public static String FolderMetadata_PropertiesPage_PackageSection_Table_Button_Down;

    public static String FolderMetadata_PropertiesPage_PackageSection_Table_Button_Edit;

    public static String FolderMetadata_PropertiesPage_PackageSection_Table_Button_Remove;

    public static String FolderMetadata_PropertiesPage_PackageSection_Table_Button_Up;

    public static String FolderMetadata_PropertiesPage_PackageSection_Table_Column_Description;

    public static String FolderMetadata_PropertiesPage_PackageSection_Table_Column_Name;

    public static String FolderMetadata_PropertiesPage_Title;

    public static String FolderMetadata_PropertiesPage_Title_Description;

    /**
     * Folder validation has NotValid_Fmid and four Required keys, Details, Disttype, Mcsclass and
     * Name, and no MemberNm keys.
     */
    public static String FolderMetadata_Validation_NotValid_Fmid;

    public static String FolderMetadata_Validation_Required_Details;

    public static String FolderMetadata_Validation_Required_Disttype;

    public static String FolderMetadata_Validation_Required_Mcsclass;

    public static String FolderMetadata_Validation_Required_Name;

    /**
     * FunctionDefinition keys span an editor with a general page and a history page, a history
     * helper, a label provider, reference-search texts and validation. The general page's
     * GeneralSection has four inputs, Description, Id, McsDescription and NonImpacting, each in
     * the HelpLbl, HelpTxt, Label and Tooltip runs, sixteen per-input keys plus Description and
     * Header.
     */
    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Description;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Header;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_Description;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_Id;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_McsDescription;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_NonImpacting;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_Description;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_Id;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_McsDescription;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_NonImpacting;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Label_Description;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Label_Id;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Label_McsDescription;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Label_NonImpacting;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Tooltip_Description;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Tooltip_Id;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Tooltip_McsDescription;

    public static String FunctionDefinition_EditorGeneralPage_GeneralSection_Tooltip_NonImpacting;

    /**
     * The PropertySection describes a table with Condition, Property and Value columns and the
     * five Add, Down, Edit, Remove and Up buttons.
     * VersionDefinition_EditorGeneralPage_PropertySection has the identical suffix set, yet each
     * is its own key with its own properties entry, so the two tables can be captioned differently
     * and a change to one does not reach the other.
     */
    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Description;

    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Header;

    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Table_Button_Add;

    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Table_Button_Down;

    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Table_Button_Edit;

    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Table_Button_Remove;

    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Table_Button_Up;

    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Table_Column_Condition;

    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Table_Column_Property;

    public static String FunctionDefinition_EditorGeneralPage_PropertySection_Table_Column_Value;

    /**
     * Each editor page has a TabId key next to its Title. TabId is loaded from the properties
     * files like every other field here, so a locale file that defines it supplies a different
     * value for that locale, and one that omits it inherits the base file's value.
     */
    public static String FunctionDefinition_EditorGeneralPage_TabId;

    public static String FunctionDefinition_EditorGeneralPage_Title;

    public static String FunctionDefinition_EditorHistoryPage_TabId;

    public static String FunctionDefinition_EditorHistoryPage_Title;

    public static String FunctionDefinition_Editor_Action_Save;

    public static String FunctionDefinition_Editor_Title;

    /**
     * The function history helper has three Label keys, Id, McsDescription and ScopedProperties;
     * the version history helper also declares a ScopedProperties label under its own prefix, so
     * the two captions are separate texts.
     */
    public static String FunctionDefinition_HistoryHelper_Label_Id;

    public static String FunctionDefinition_HistoryHelper_Label_McsDescription;

    public static String FunctionDefinition_HistoryHelper_Label_ScopedProperties;

    public static String FunctionDefinition_LabelProvider_Label_Pending;

    /**
     * Reference texts come in layers: a top Label, NoResults_Label, Results_Label and SearchQuery,
     * then ReReference outcomes and Resolver steps. ReReference has four Error keys, Internal,
     * Language, TargetNew and TargetOld, and matching Failure and Success sets over six targets,
     * IFile, IFiles, IFolder, IFolders, ILanguage and IVersion, with singular and plural forms
     * kept as separate keys so each count can be worded on its own.
     */
    public static String FunctionDefinition_References_Label;

    public static String FunctionDefinition_References_NoResults_Label;

    public static String FunctionDefinition_References_ReReference_Error_Internal;

    public static String FunctionDefinition_References_ReReference_Error_Language;

    public static String FunctionDefinition_References_ReReference_Error_TargetNew;

    public static String FunctionDefinition_References_ReReference_Error_TargetOld;

    public static String FunctionDefinition_References_ReReference_Failure_IFile;

    public static String FunctionDefinition_References_ReReference_Failure_IFiles;

    public static String FunctionDefinition_References_ReReference_Failure_IFolder;

    public static String FunctionDefinition_References_ReReference_Failure_IFolders;

    public static String FunctionDefinition_References_ReReference_Failure_ILanguage;

    public static String FunctionDefinition_References_ReReference_Failure_IVersion;

    /**
     * Every Success key has a Failure key with the same target suffix, and the reverse holds too;
     * keeping that symmetry when adding a target means one new field in each set and one
     * properties entry for each field.
     */
    public static String FunctionDefinition_References_ReReference_Success_IFile;

    public static String FunctionDefinition_References_ReReference_Success_IFiles;

    public static String FunctionDefinition_References_ReReference_Success_IFolder;

    public static String FunctionDefinition_References_ReReference_Success_IFolders;

    public static String FunctionDefinition_References_ReReference_Success_ILanguage;

    public static String FunctionDefinition_References_ReReference_Success_IVersion;

    /**
     * The bare Resolver key has three more specific siblings, Languages, Projects and Versions.
     * VersionDefinition_References later has a single Resolver key with no such siblings, plus a
     * TreeNode key of its own.
     */
    public static String FunctionDefinition_References_Resolver;

    public static String FunctionDefinition_References_Resolver_Languages;

    public static String FunctionDefinition_References_Resolver_Projects;

    public static String FunctionDefinition_References_Resolver_Versions;

    public static String FunctionDefinition_References_Results_Label;

    public static String FunctionDefinition_References_SearchQuery;

    /**
     * Function validation covers Id with Alphanum, Original and Required, Name with Original and
     * Required, and McsDescription with NotValid and Required. Name has no Alphanum key here,
     * while FmidItemDefinition_Validation does declare Alphanum_Name under its own prefix.
     */
    public static String FunctionDefinition_Validation_Alphanum_Id;

    public static String FunctionDefinition_Validation_NotValid_McsDescription;

    public static String FunctionDefinition_Validation_Original_Id;

    public static String FunctionDefinition_Validation_Original_Name;

    public static String FunctionDefinition_Validation_Required_Id;

    public static String FunctionDefinition_Validation_Required_McsDescription;

    public static String FunctionDefinition_Validation_Required_Name;

    /**
     * The function node group holds two Action texts, GetIds and Refresh, and a label.
     * VersionDefinitionsNodeEE at the end of the class has the same shape plus a GetFunctions
     * action.
     */
    public static String FunctionDefinitionsNodeEE_Action_GetIds;

    public static String FunctionDefinitionsNodeEE_Action_Refresh;

    public static String FunctionDefinitionsNodeEE_Label_FunctionDefinitions;

    /**
     * JclinGenerationJob keys are a bare Begin, eight Begin variants, BuildItems, BuildJclin,
     * CacheSynch, Components, Connection, CSLanguage, GetContent and Initialize, two errors, Finis
     * and Title. The variants are declared in alphabetical order, so nothing about the order in
     * which any of them is used can be read from their position here.
     */
    public static String JclinGenerationJob_Begin;

    public static String JclinGenerationJob_Begin_BuildItems;

    public static String JclinGenerationJob_Begin_BuildJclin;

    public static String JclinGenerationJob_Begin_CacheSynch;

    public static String JclinGenerationJob_Begin_Components;

    public static String JclinGenerationJob_Begin_Connection;

    public static String JclinGenerationJob_Begin_CSLanguage;

    public static String JclinGenerationJob_Begin_GetContent;

    public static String JclinGenerationJob_Begin_Initialize;

    /**
     * Both errors reuse the Error then kind then input shape of the wizard pages,
     * External_Workspace and NotFound_Languages.
     */
    public static String JclinGenerationJob_Error_External_Workspace;

    public static String JclinGenerationJob_Error_NotFound_Languages;

    public static String JclinGenerationJob_Finis;

    public static String JclinGenerationJob_Title;

    /**
     * ItemTypeContentProvider has one NotFound key. ItemTypeSelectionDialog keys come as Header
     * and Prompt pairs, one pair for BuildDefinition and one for Workspace, so each of the two has
     * its own heading text and its own prompt text.
     */
    public static String ItemTypeContentProvider_NotFound;

    public static String ItemTypeSelectionDialog_BuildDefinition_Header;

    public static String ItemTypeSelectionDialog_BuildDefinition_Prompt;

    public static String ItemTypeSelectionDialog_Workspace_Header;

    public static String ItemTypeSelectionDialog_Workspace_Prompt;

    /**
     * LanguageDataset_Dialog has three error keys for the Dataset input, Original, Required and
     * ZDataset, HelpLbl, HelpTxt and Label keys for Dataset and ZFolder, and four titles: Title,
     * Title_Add, Title_Edit and Title_Message. PackagingDetails_Dialog declares the same four
     * title suffixes under its own prefix, so the two dialogs' titles are separate texts.
     */
    public static String LanguageDataset_Dialog_Error_Original_Dataset;

    public static String LanguageDataset_Dialog_Error_Required_Dataset;

    public static String LanguageDataset_Dialog_Error_ZDataset_Dataset;

    public static String LanguageDataset_Dialog_HelpLbl_Dataset;

    public static String LanguageDataset_Dialog_HelpLbl_ZFolder;

    public static String LanguageDataset_Dialog_HelpTxt_Dataset;

    public static String LanguageDataset_Dialog_HelpTxt_ZFolder;

    public static String LanguageDataset_Dialog_Label_Dataset;

    public static String LanguageDataset_Dialog_Label_ZFolder;

    public static String LanguageDataset_Dialog_Title;

    public static String LanguageDataset_Dialog_Title_Add;

    public static String LanguageDataset_Dialog_Title_Edit;

    public static String LanguageDataset_Dialog_Title_Message;

    public static String LanguageDefinitionLabelProvider_Pending;

    /**
     * LanguageExtension_EditorPage keeps its sections directly under EditorPage with no General or
     * History page segment, and the group ends in a single Title with no TabId. Its details
     * section carries the same eight inputs as the folder page, in the same four runs, with
     * Description and Header keys of its own.
     */
    public static String LanguageExtension_EditorPage_DetailsSection_Description;

    public static String LanguageExtension_EditorPage_DetailsSection_Header;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpLbl_Class;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpLbl_Disttype;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpLbl_Fmid;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpLbl_Folders;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpLbl_Hfsdata;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpLbl_Hfspath;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpLbl_Leparm;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpLbl_Mcsclass;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpTxt_Class;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpTxt_Disttype;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpTxt_Fmid;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpTxt_Folders;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpTxt_Hfsdata;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpTxt_Hfspath;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpTxt_Leparm;

    public static String LanguageExtension_EditorPage_DetailsSection_HelpTxt_Mcsclass;

    public static String LanguageExtension_EditorPage_DetailsSection_Label_Class;

    public static String LanguageExtension_EditorPage_DetailsSection_Label_Disttype;

    public static String LanguageExtension_EditorPage_DetailsSection_Label_Fmid;

    public static String LanguageExtension_EditorPage_DetailsSection_Label_Folders;

    public static String LanguageExtension_EditorPage_DetailsSection_Label_Hfsdata;

    public static String LanguageExtension_EditorPage_DetailsSection_Label_Hfspath;

    public static String LanguageExtension_EditorPage_DetailsSection_Label_Leparm;

    public static String LanguageExtension_EditorPage_DetailsSection_Label_Mcsclass;

    public static String LanguageExtension_EditorPage_DetailsSection_Tooltip_Class;

    public static String LanguageExtension_EditorPage_DetailsSection_Tooltip_Disttype;

    public static String LanguageExtension_EditorPage_DetailsSection_Tooltip_Fmid;

    public static String LanguageExtension_EditorPage_DetailsSection_Tooltip_Folders;

    public static String LanguageExtension_EditorPage_DetailsSection_Tooltip_Hfsdata;

    public static String LanguageExtension_EditorPage_DetailsSection_Tooltip_Hfspath;

    public static String LanguageExtension_EditorPage_DetailsSection_Tooltip_Leparm;

    public static String LanguageExtension_EditorPage_DetailsSection_Tooltip_Mcsclass;

    /**
     * The general section here has ten inputs with plain Description and Name, no PFile, PFold or
     * PLang variants, and no Ignore or Jclin inputs; its four runs each end with Updated,
     * Transform and Vpl.
     */
    public static String LanguageExtension_EditorPage_GeneralSection_Description;

    public static String LanguageExtension_EditorPage_GeneralSection_Header;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_Deleted;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_Description;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_Itemtype;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_Jclincs;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_Name;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_NonImpacting;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_Shipped;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_Updated;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_Transform;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpLbl_Vpl;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_Deleted;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_Description;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_Itemtype;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_Jclincs;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_Name;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_NonImpacting;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_Shipped;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_Updated;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_Transform;

    public static String LanguageExtension_EditorPage_GeneralSection_HelpTxt_Vpl;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_Deleted;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_Description;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_Itemtype;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_Jclincs;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_Name;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_NonImpacting;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_Shipped;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_Updated;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_Transform;

    public static String LanguageExtension_EditorPage_GeneralSection_Label_Vpl;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_Deleted;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_Description;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_Itemtype;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_Jclincs;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_Name;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_NonImpacting;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_Shipped;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_Updated;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_Transform;

    public static String LanguageExtension_EditorPage_GeneralSection_Tooltip_Vpl;

    /**
     * This package section has no Label keys and describes a wider table: twelve Table_Column
     * keys, Binary, Description, Distlib, FMID, ID, Loader, Location, Mcs, ModelDs, Name, Source
     * and Syslib. FMID and ID are in capitals while other groups write Fmid and Id; case matters
     * in field names and keys alike, so a properties key spelled with Fmid would never reach the
     * FMID column field.
     */
    public static String LanguageExtension_EditorPage_PackageSection_Description;

    public static String LanguageExtension_EditorPage_PackageSection_Header;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Button_Add;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Button_Down;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Button_Edit;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Button_Remove;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Button_Up;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_Binary;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_Description;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_Distlib;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_FMID;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_ID;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_Loader;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_Location;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_Mcs;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_ModelDs;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_Name;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_Source;

    public static String LanguageExtension_EditorPage_PackageSection_Table_Column_Syslib;

    public static String LanguageExtension_EditorPage_Title;

    /**
     * LanguageExtension history labels form two sets: Language with twenty sub-labels and
     * Packaging with fourteen. Several come with an Original twin, Fmid and OriginalFmid under
     * Language, and Distlib, Fmidoverride and Syslib with their Original forms under Packaging;
     * OriginalStateId has no plain twin. In this set Transform comes before Updated, unlike the
     * page runs.
     */
    public static String LanguageExtension_HistoryHelper_Label_Language;

    public static String LanguageExtension_HistoryHelper_Label_Language_Alias;

    public static String LanguageExtension_HistoryHelper_Label_Language_Class;

    public static String LanguageExtension_HistoryHelper_Label_Language_Csect;

    public static String LanguageExtension_HistoryHelper_Label_Language_Deleted;

    public static String LanguageExtension_HistoryHelper_Label_Language_Disttype;

    public static String LanguageExtension_HistoryHelper_Label_Language_Fmid;

    public static String LanguageExtension_HistoryHelper_Label_Language_Folders;

    public static String LanguageExtension_HistoryHelper_Label_Language_Hfsdata;

    public static String LanguageExtension_HistoryHelper_Label_Language_Hfspath;

    public static String LanguageExtension_HistoryHelper_Label_Language_Itemtype;

    public static String LanguageExtension_HistoryHelper_Label_Language_Label;

    public static String LanguageExtension_HistoryHelper_Label_Language_Leparm;

    public static String LanguageExtension_HistoryHelper_Label_Language_Mcsclass;

    public static String LanguageExtension_HistoryHelper_Label_Language_Module;

    public static String LanguageExtension_HistoryHelper_Label_Language_OriginalFmid;

    public static String LanguageExtension_HistoryHelper_Label_Language_OriginalStateId;

    public static String LanguageExtension_HistoryHelper_Label_Language_Shipped;

    public static String LanguageExtension_HistoryHelper_Label_Language_Transform;

    public static String LanguageExtension_HistoryHelper_Label_Language_Updated;

    public static String LanguageExtension_HistoryHelper_Label_Language_Vpl;

    /**
     * Label appears as a sub-label under both Language and Packaging as two distinct fields, and
     * the Packaging set names Processor where the page and dialog label keys use Process; each
     * spelling is its own key.
     */
    public static String LanguageExtension_HistoryHelper_Label_Packaging;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Binary;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Distlib;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Distname;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Fmidoverride;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Id;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Label;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Location;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Mcstype;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_OriginalDistlib;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_OriginalFmidoverride;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_OriginalSyslib;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Processor;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Shipalias;

    public static String LanguageExtension_HistoryHelper_Label_Packaging_Syslib;

    /**
     * Language-extension validation has five Required keys: Details, Disttype, Itemtype, Mcsclass
     * and Name. Itemtype is the one not found among the Required keys of the file and folder
     * validation groups, which otherwise share the same four inputs.
     */
    public static String LanguageExtension_Validation_Required_Details;

    public static String LanguageExtension_Validation_Required_Disttype;

    public static String LanguageExtension_Validation_Required_Itemtype;

    public static String LanguageExtension_Validation_Required_Mcsclass;

    public static String LanguageExtension_Validation_Required_Name;

    /**
     * Wizard titles are numbered Title_0, Title_2 and Title_3 with no Title_1 field; since NLS
     * binds by exact name, a Title_1 entry in a properties file would have no field to land in.
     * NewVersionDefinitionWizard uses the same 0, 2, 3 numbering but has no SmpeNotEnabled key.
     */
    public static String NewFunctionDefinitionWizard_Action;

    public static String NewFunctionDefinitionWizard_SmpeNotEnabled;

    public static String NewFunctionDefinitionWizard_Title_0;

    public static String NewFunctionDefinitionWizard_Title_2;

    public static String NewFunctionDefinitionWizard_Title_3;

    /**
     * The wizard page groups share one scheme: Description and Title for the page, Error then kind
     * then input for checks, HelpLbl, HelpTxt and Label per input, and Select_Project keys for a
     * project chooser. Here the inputs are EngineDesc, EngineId and ProjectName; EngineDesc has
     * help and label keys but no error key, and ProjectName has the most, External, HasSpace,
     * NonEmpty, NotExist and NotValid.
     */
    public static String NewPackagingEngineWizardPage00_Description;

    public static String NewPackagingEngineWizardPage00_Error_External_ProjectName;

    public static String NewPackagingEngineWizardPage00_Error_HasSpace_EngineId;

    public static String NewPackagingEngineWizardPage00_Error_HasSpace_ProjectName;

    public static String NewPackagingEngineWizardPage00_Error_NonEmpty_EngineId;

    public static String NewPackagingEngineWizardPage00_Error_NonEmpty_ProjectName;

    public static String NewPackagingEngineWizardPage00_Error_NotExist_ProjectName;

    public static String NewPackagingEngineWizardPage00_Error_NotValid_ProjectName;

    public static String NewPackagingEngineWizardPage00_HelpLbl_EngineDesc;

    public static String NewPackagingEngineWizardPage00_HelpLbl_EngineId;

    public static String NewPackagingEngineWizardPage00_HelpLbl_ProjectName;

    public static String NewPackagingEngineWizardPage00_HelpTxt_EngineDesc;

    public static String NewPackagingEngineWizardPage00_HelpTxt_EngineId;

    public static String NewPackagingEngineWizardPage00_HelpTxt_ProjectName;

    public static String NewPackagingEngineWizardPage00_Label_EngineDesc;

    public static String NewPackagingEngineWizardPage00_Label_EngineId;

    public static String NewPackagingEngineWizardPage00_Label_ProjectName;

    /**
     * The Select_Project trio, Label, Descritpion and Empty, recurs with this exact spelling under
     * the Engine, JclinGen, Language and Metadata wizard pages. The spelling is part of the key:
     * renaming the field in any of the four groups without the same change in every properties
     * file would leave that field holding the missing-message text.
     */
    public static String NewPackagingEngineWizardPage00_Select_Project_Label;

    public static String NewPackagingEngineWizardPage00_Select_Project_Descritpion;

    public static String NewPackagingEngineWizardPage00_Select_Project_Empty;

    public static String NewPackagingEngineWizardPage00_Title;

    /**
     * The wizard-level keys, Error, Error_Project and Title, are separate from the page-level ones
     * above; page prefixes carry the Page00 number and wizard prefixes do not.
     */
    public static String NewPackagingEngineWizard_Error;

    public static String NewPackagingEngineWizard_Error_Project;

    public static String NewPackagingEngineWizard_Title;

    /**
     * The JclinGen page has ten inputs, BuildDefinition, ExcludeList, IgnoreFiles, IncludeList,
     * JclinFolder, ProjectName, SortContent, SysoutClass, VersionName and WorkspaceName, each with
     * HelpLbl, HelpTxt and Label keys. NonEmpty errors exist for JclinFolder, ProjectName,
     * SysoutClass, VersionName and WorkspaceName; the other five inputs have no error key on this
     * page.
     */
    public static String NewPackagingJclinGenWizardPage00_Description;

    public static String NewPackagingJclinGenWizardPage00_Error_External_ProjectName;

    public static String NewPackagingJclinGenWizardPage00_Error_HasSpace_ProjectName;

    public static String NewPackagingJclinGenWizardPage00_Error_NonEmpty_JclinFolder;

    public static String NewPackagingJclinGenWizardPage00_Error_NonEmpty_ProjectName;

    public static String NewPackagingJclinGenWizardPage00_Error_NonEmpty_SysoutClass;

    public static String NewPackagingJclinGenWizardPage00_Error_NonEmpty_VersionName;

    public static String NewPackagingJclinGenWizardPage00_Error_NonEmpty_WorkspaceName;

    public static String NewPackagingJclinGenWizardPage00_Error_NotExist_ProjectName;

    public static String NewPackagingJclinGenWizardPage00_Error_NotValid_ProjectName;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_BuildDefinition;

    /**
     * HelpDlg_VersionName is this page's only HelpDlg key and is declared inside the HelpLbl run;
     * other HelpDlg keys appear in PackagingDetails_Dialog and the FMID item general section. Its
     * position in the run has no bearing on lookup.
     */
    public static String NewPackagingJclinGenWizardPage00_HelpDlg_VersionName;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_ExcludeList;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_IgnoreFiles;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_IncludeList;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_JclinFolder;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_ProjectName;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_SortContent;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_SysoutClass;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_VersionName;

    public static String NewPackagingJclinGenWizardPage00_HelpLbl_WorkspaceName;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_BuildDefinition;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_ExcludeList;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_IgnoreFiles;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_IncludeList;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_JclinFolder;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_ProjectName;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_SortContent;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_SysoutClass;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_VersionName;

    public static String NewPackagingJclinGenWizardPage00_HelpTxt_WorkspaceName;

    public static String NewPackagingJclinGenWizardPage00_Label_BuildDefinition;

    public static String NewPackagingJclinGenWizardPage00_Label_ExcludeList;

    public static String NewPackagingJclinGenWizardPage00_Label_IgnoreFiles;

    public static String NewPackagingJclinGenWizardPage00_Label_IncludeList;

    public static String NewPackagingJclinGenWizardPage00_Label_JclinFolder;

    public static String NewPackagingJclinGenWizardPage00_Label_ProjectName;

    public static String NewPackagingJclinGenWizardPage00_Label_SortContent;

    public static String NewPackagingJclinGenWizardPage00_Label_SysoutClass;

    public static String NewPackagingJclinGenWizardPage00_Label_VersionName;

    public static String NewPackagingJclinGenWizardPage00_Label_WorkspaceName;

    public static String NewPackagingJclinGenWizardPage00_Select_Project_Label;

    public static String NewPackagingJclinGenWizardPage00_Select_Project_Descritpion;

    public static String NewPackagingJclinGenWizardPage00_Select_Project_Empty;

    public static String NewPackagingJclinGenWizardPage00_Title;

    /**
     * JclinGen wizard-level keys include a Dialog title and message pair, four failure keys,
     * NotFound for ProjectArea, Repository and Workspace and NotLogin for Repository, a separate
     * Error_Title, a Fetch_ProjectArea key and the wizard Title.
     */
    public static String NewPackagingJclinGenWizard_Error_Dialog_Message;

    public static String NewPackagingJclinGenWizard_Error_Dialog_Title;

    public static String NewPackagingJclinGenWizard_Error_NotFound_ProjectArea;

    public static String NewPackagingJclinGenWizard_Error_NotFound_Repository;

    public static String NewPackagingJclinGenWizard_Error_NotFound_Workspace;

    public static String NewPackagingJclinGenWizard_Error_NotLogin_Repository;

    public static String NewPackagingJclinGenWizard_Error_Title;

    public static String NewPackagingJclinGenWizard_Fetch_ProjectArea;

    public static String NewPackagingJclinGenWizard_Title;

    /**
     * The Language wizard's first page has fourteen inputs, from LanguageDefaults to ProjectName,
     * each with HelpLbl, HelpTxt and Label keys, plus two Pattern keys for LanguageDescription and
     * LanguageName and two Subtitle keys, Options and Dataset. Besides External, HasSpace and
     * NotExist checks on ProjectName there are five Alphanum, six NonEmpty and four NotValid error
     * keys; NonEmpty covers LanguageFolderPrimary but not LanguageFolderAdditional, while Alphanum
     * covers both.
     */
    public static String NewPackagingLanguageWizardPage00_Description;

    public static String NewPackagingLanguageWizardPage00_Error_Alphanum_LanguageFolderAdditional;

    public static String NewPackagingLanguageWizardPage00_Error_Alphanum_LanguageFolderPrimary;

    public static String NewPackagingLanguageWizardPage00_Error_Alphanum_LanguageId;

    public static String NewPackagingLanguageWizardPage00_Error_Alphanum_LanguagePatternAdditional;

    public static String NewPackagingLanguageWizardPage00_Error_Alphanum_LanguagePatternPrimary;

    public static String NewPackagingLanguageWizardPage00_Error_External_ProjectName;

    public static String NewPackagingLanguageWizardPage00_Error_HasSpace_ProjectName;

    public static String NewPackagingLanguageWizardPage00_Error_NonEmpty_LanguageDefaultsFileName;

    public static String NewPackagingLanguageWizardPage00_Error_NonEmpty_LanguageFolderPrimary;

    public static String NewPackagingLanguageWizardPage00_Error_NonEmpty_LanguageId;

    public static String NewPackagingLanguageWizardPage00_Error_NonEmpty_LanguageSize;

    public static String NewPackagingLanguageWizardPage00_Error_NonEmpty_LanguageType;

    public static String NewPackagingLanguageWizardPage00_Error_NonEmpty_ProjectName;

    public static String NewPackagingLanguageWizardPage00_Error_NotExist_ProjectName;

    public static String NewPackagingLanguageWizardPage00_Error_NotValid_LanguageDefaultsFileName;

    public static String NewPackagingLanguageWizardPage00_Error_NotValid_LanguageDefaultsPrefix;

    public static String NewPackagingLanguageWizardPage00_Error_NotValid_LanguageType;

    public static String NewPackagingLanguageWizardPage00_Error_NotValid_ProjectName;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageDefaults;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageDefaultsFileName;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageDefaultsFromFile;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageDefaultsPrefix;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageDescription;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageFolderAdditional;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageFolderPrimary;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageId;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageName;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguagePatternAdditional;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguagePatternPrimary;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageSize;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_LanguageType;

    public static String NewPackagingLanguageWizardPage00_HelpLbl_ProjectName;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageDefaults;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageDefaultsFileName;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageDefaultsFromFile;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageDefaultsPrefix;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageDescription;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageFolderAdditional;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageFolderPrimary;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageId;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageName;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguagePatternAdditional;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguagePatternPrimary;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageSize;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_LanguageType;

    public static String NewPackagingLanguageWizardPage00_HelpTxt_ProjectName;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageDefaults;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageDefaultsFileName;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageDefaultsFromFile;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageDefaultsPrefix;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageDescription;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageFolderAdditional;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageFolderPrimary;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageId;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageName;

    public static String NewPackagingLanguageWizardPage00_Label_LanguagePatternAdditional;

    public static String NewPackagingLanguageWizardPage00_Label_LanguagePatternPrimary;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageSize;

    public static String NewPackagingLanguageWizardPage00_Label_LanguageType;

    public static String NewPackagingLanguageWizardPage00_Label_ProjectName;

    public static String NewPackagingLanguageWizardPage00_Pattern_LanguageDescription;

    public static String NewPackagingLanguageWizardPage00_Pattern_LanguageName;

    public static String NewPackagingLanguageWizardPage00_Select_Project_Label;

    public static String NewPackagingLanguageWizardPage00_Select_Project_Descritpion;

    public static String NewPackagingLanguageWizardPage00_Select_Project_Empty;

    public static String NewPackagingLanguageWizardPage00_Subtitle_Options;

    public static String NewPackagingLanguageWizardPage00_Subtitle_Dataset;

    public static String NewPackagingLanguageWizardPage00_Title;

    /**
     * Pages 01ASM to 05ASM each run Description, NonEmpty errors, HelpLbl, HelpTxt and Label runs,
     * Table_Column keys and Title. Page01ASM has six CompilerOption inputs, Adata, Other, Rent,
     * Term, Using and Xref, and five Compiler inputs, Sysin, Syslib, Syslin, Sysprint and Tasklib.
     * NonEmpty errors cover four of those five, all but Tasklib, plus Syslib_zFolder, whose
     * lower-case z is part of the key.
     */
    public static String NewPackagingLanguageWizardPage01ASM_Description;

    public static String NewPackagingLanguageWizardPage01ASM_Error_NonEmpty_CompilerSysin;

    public static String NewPackagingLanguageWizardPage01ASM_Error_NonEmpty_CompilerSyslib;

    public static String NewPackagingLanguageWizardPage01ASM_Error_NonEmpty_CompilerSyslin;

    public static String NewPackagingLanguageWizardPage01ASM_Error_NonEmpty_CompilerSysprint;

    public static String NewPackagingLanguageWizardPage01ASM_Error_NonEmpty_Syslib_zFolder;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerOptionAdata;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerOptionOther;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerOptionRent;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerOptionTerm;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerOptionUsing;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerOptionXref;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerSysin;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerSyslib;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerSyslin;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerSysprint;

    public static String NewPackagingLanguageWizardPage01ASM_HelpLbl_CompilerTasklib;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerOptionAdata;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerOptionOther;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerOptionRent;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerOptionTerm;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerOptionUsing;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerOptionXref;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerSysin;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerSyslib;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerSyslin;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerSysprint;

    public static String NewPackagingLanguageWizardPage01ASM_HelpTxt_CompilerTasklib;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerOptionAdata;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerOptionOther;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerOptionRent;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerOptionTerm;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerOptionUsing;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerOptionXref;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerSysin;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerSyslib;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerSyslin;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerSysprint;

    public static String NewPackagingLanguageWizardPage01ASM_Label_CompilerTasklib;

    /**
     * Page01ASM declares three Table_Column keys, SyslibName, SyslibFolder and TasklibName. Each
     * later ASM page declares only TasklibName under its own prefix, so there are five TasklibName
     * texts in all, each resolved separately.
     */
    public static String NewPackagingLanguageWizardPage01ASM_Table_Column_SyslibName;

    public static String NewPackagingLanguageWizardPage01ASM_Table_Column_SyslibFolder;

    public static String NewPackagingLanguageWizardPage01ASM_Table_Column_TasklibName;

    public static String NewPackagingLanguageWizardPage01ASM_Title;

    /**
     * Page02ASM has LinkeditOption inputs Call, Let, Other, Reus and Xref and Linkedit inputs
     * Syslmod, Sysprint and Tasklib, with NonEmpty errors on Syslmod and Sysprint only.
     */
    public static String NewPackagingLanguageWizardPage02ASM_Description;

    public static String NewPackagingLanguageWizardPage02ASM_Error_NonEmpty_LinkeditSyslmod;

    public static String NewPackagingLanguageWizardPage02ASM_Error_NonEmpty_LinkeditSysprint;

    public static String NewPackagingLanguageWizardPage02ASM_HelpLbl_LinkeditOptionCall;

    public static String NewPackagingLanguageWizardPage02ASM_HelpLbl_LinkeditOptionLet;

    public static String NewPackagingLanguageWizardPage02ASM_HelpLbl_LinkeditOptionOther;

    public static String NewPackagingLanguageWizardPage02ASM_HelpLbl_LinkeditOptionReus;

    public static String NewPackagingLanguageWizardPage02ASM_HelpLbl_LinkeditOptionXref;

    public static String NewPackagingLanguageWizardPage02ASM_HelpLbl_LinkeditSyslmod;

    public static String NewPackagingLanguageWizardPage02ASM_HelpLbl_LinkeditSysprint;

    public static String NewPackagingLanguageWizardPage02ASM_HelpLbl_LinkeditTasklib;

    public static String NewPackagingLanguageWizardPage02ASM_HelpTxt_LinkeditOptionCall;

    public static String NewPackagingLanguageWizardPage02ASM_HelpTxt_LinkeditOptionLet;

    public static String NewPackagingLanguageWizardPage02ASM_HelpTxt_LinkeditOptionOther;

    public static String NewPackagingLanguageWizardPage02ASM_HelpTxt_LinkeditOptionReus;

    public static String NewPackagingLanguageWizardPage02ASM_HelpTxt_LinkeditOptionXref;

    public static String NewPackagingLanguageWizardPage02ASM_HelpTxt_LinkeditSyslmod;

    public static String NewPackagingLanguageWizardPage02ASM_HelpTxt_LinkeditSysprint;

    public static String NewPackagingLanguageWizardPage02ASM_HelpTxt_LinkeditTasklib;

    public static String NewPackagingLanguageWizardPage02ASM_Label_LinkeditOptionCall;

    public static String NewPackagingLanguageWizardPage02ASM_Label_LinkeditOptionLet;

    public static String NewPackagingLanguageWizardPage02ASM_Label_LinkeditOptionOther;

    public static String NewPackagingLanguageWizardPage02ASM_Label_LinkeditOptionReus;

    public static String NewPackagingLanguageWizardPage02ASM_Label_LinkeditOptionXref;

    public static String NewPackagingLanguageWizardPage02ASM_Label_LinkeditSyslmod;

    public static String NewPackagingLanguageWizardPage02ASM_Label_LinkeditSysprint;

    public static String NewPackagingLanguageWizardPage02ASM_Label_LinkeditTasklib;

    public static String NewPackagingLanguageWizardPage02ASM_Table_Column_TasklibName;

    public static String NewPackagingLanguageWizardPage02ASM_Title;

    /**
     * Pages 03ASM, 04ASM and 05ASM share one small shape: a single NonEmpty error, then an
     * OptionOther input, a second named input and a Tasklib input, each with HelpLbl, HelpTxt and
     * Label keys. The named inputs are Sldlogic under Sldlogic, Sysexec under Sldcsect and Sysexec
     * under Sysprint, so two pages carry a Sysexec input under different stems, and the error key
     * on each page names that second input.
     */
    public static String NewPackagingLanguageWizardPage03ASM_Description;

    public static String NewPackagingLanguageWizardPage03ASM_Error_NonEmpty_SldlogicSldlogic;

    public static String NewPackagingLanguageWizardPage03ASM_HelpLbl_SldlogicOptionOther;

    public static String NewPackagingLanguageWizardPage03ASM_HelpLbl_SldlogicSldlogic;

    public static String NewPackagingLanguageWizardPage03ASM_HelpLbl_SldlogicTasklib;

    public static String NewPackagingLanguageWizardPage03ASM_HelpTxt_SldlogicOptionOther;

    public static String NewPackagingLanguageWizardPage03ASM_HelpTxt_SldlogicSldlogic;

    public static String NewPackagingLanguageWizardPage03ASM_HelpTxt_SldlogicTasklib;

    public static String NewPackagingLanguageWizardPage03ASM_Label_SldlogicOptionOther;

    public static String NewPackagingLanguageWizardPage03ASM_Label_SldlogicSldlogic;

    public static String NewPackagingLanguageWizardPage03ASM_Label_SldlogicTasklib;

    public static String NewPackagingLanguageWizardPage03ASM_Table_Column_TasklibName;

    public static String NewPackagingLanguageWizardPage03ASM_Title;

    public static String NewPackagingLanguageWizardPage04ASM_Description;

    public static String NewPackagingLanguageWizardPage04ASM_Error_NonEmpty_SldcsectSysexec;

    public static String NewPackagingLanguageWizardPage04ASM_HelpLbl_SldcsectOptionOther;

    public static String NewPackagingLanguageWizardPage04ASM_HelpLbl_SldcsectSysexec;

    public static String NewPackagingLanguageWizardPage04ASM_HelpLbl_SldcsectTasklib;

    public static String NewPackagingLanguageWizardPage04ASM_HelpTxt_SldcsectOptionOther;

    public static String NewPackagingLanguageWizardPage04ASM_HelpTxt_SldcsectSysexec;

    public static String NewPackagingLanguageWizardPage04ASM_HelpTxt_SldcsectTasklib;

    public static String NewPackagingLanguageWizardPage04ASM_Label_SldcsectOptionOther;

    public static String NewPackagingLanguageWizardPage04ASM_Label_SldcsectSysexec;

    public static String NewPackagingLanguageWizardPage04ASM_Label_SldcsectTasklib;

    public static String NewPackagingLanguageWizardPage04ASM_Table_Column_TasklibName;

    public static String NewPackagingLanguageWizardPage04ASM_Title;

    public static String NewPackagingLanguageWizardPage05ASM_Description;

    public static String NewPackagingLanguageWizardPage05ASM_Error_NonEmpty_SysprintSysexec;

    public static String NewPackagingLanguageWizardPage05ASM_HelpLbl_SysprintOptionOther;

    public static String NewPackagingLanguageWizardPage05ASM_HelpLbl_SysprintSysexec;

    public static String NewPackagingLanguageWizardPage05ASM_HelpLbl_SysprintTasklib;

    public static String NewPackagingLanguageWizardPage05ASM_HelpTxt_SysprintOptionOther;

    public static String NewPackagingLanguageWizardPage05ASM_HelpTxt_SysprintSysexec;

    public static String NewPackagingLanguageWizardPage05ASM_HelpTxt_SysprintTasklib;

    public static String NewPackagingLanguageWizardPage05ASM_Label_SysprintOptionOther;

    public static String NewPackagingLanguageWizardPage05ASM_Label_SysprintSysexec;

    public static String NewPackagingLanguageWizardPage05ASM_Label_SysprintTasklib;

    public static String NewPackagingLanguageWizardPage05ASM_Table_Column_TasklibName;

    public static String NewPackagingLanguageWizardPage05ASM_Title;

    /**
     * Language wizard-level keys: a Dialog title and message pair, Error_Project,
     * Error_ProjectName, Error_Unknown and Title.
     */
    public static String NewPackagingLanguageWizard_Error_Dialog_Message;

    public static String NewPackagingLanguageWizard_Error_Dialog_Title;

    public static String NewPackagingLanguageWizard_Error_Project;

    public static String NewPackagingLanguageWizard_Error_ProjectName;

    public static String NewPackagingLanguageWizard_Error_Unknown;

    public static String NewPackagingLanguageWizard_Title;

    /**
     * The Metadata page has one input, ProjectName, with External, HasSpace, NonEmpty, NotExist
     * and NotValid errors, plus Error_External_Languages, and a two-column table keyed Folder and
     * zFolder. Its wizard-level group below has the same Dialog title and message pair,
     * Error_Project and Title shape as the language wizard.
     */
    public static String NewPackagingMetadataWizardPage00_Description;

    public static String NewPackagingMetadataWizardPage00_Error_External_Languages;

    public static String NewPackagingMetadataWizardPage00_Error_External_ProjectName;

    public static String NewPackagingMetadataWizardPage00_Error_HasSpace_ProjectName;

    public static String NewPackagingMetadataWizardPage00_Error_NonEmpty_ProjectName;

    public static String NewPackagingMetadataWizardPage00_Error_NotExist_ProjectName;

    public static String NewPackagingMetadataWizardPage00_Error_NotValid_ProjectName;

    public static String NewPackagingMetadataWizardPage00_HelpLbl_ProjectName;

    public static String NewPackagingMetadataWizardPage00_HelpTxt_ProjectName;

    public static String NewPackagingMetadataWizardPage00_Label_ProjectName;

    public static String NewPackagingMetadataWizardPage00_Select_Project_Label;

    public static String NewPackagingMetadataWizardPage00_Select_Project_Descritpion;

    public static String NewPackagingMetadataWizardPage00_Select_Project_Empty;

    public static String NewPackagingMetadataWizardPage00_Table_Column_Folder;

    public static String NewPackagingMetadataWizardPage00_Table_Column_zFolder;

    public static String NewPackagingMetadataWizardPage00_Title;

    public static String NewPackagingMetadataWizard_Error_Dialog_Message;

    public static String NewPackagingMetadataWizard_Error_Dialog_Title;

    public static String NewPackagingMetadataWizard_Error_Project;

    public static String NewPackagingMetadataWizard_Title;

    /**
     * The Project page has eight inputs, Password, ProductDescription, ProductId, ProductName,
     * ProjectArea, ProjectName, Repository and UserId, each with HelpLbl, HelpTxt and Label keys.
     * NonEmpty errors cover all of them except ProductDescription and ProductName, ProductId also
     * has an Alphanum error, and this is the only page with an Error_Original_ProjectName key; it
     * has no Select_Project keys.
     */
    public static String NewPackagingProjectWizardPage00_Description;

    public static String NewPackagingProjectWizardPage00_Error_Alphanum_ProductId;

    public static String NewPackagingProjectWizardPage00_Error_HasSpace_ProjectName;

    public static String NewPackagingProjectWizardPage00_Error_NonEmpty_Password;

    public static String NewPackagingProjectWizardPage00_Error_NonEmpty_ProductId;

    public static String NewPackagingProjectWizardPage00_Error_NonEmpty_ProjectArea;

    public static String NewPackagingProjectWizardPage00_Error_NonEmpty_ProjectName;

    public static String NewPackagingProjectWizardPage00_Error_NonEmpty_Repository;

    public static String NewPackagingProjectWizardPage00_Error_NonEmpty_UserId;

    public static String NewPackagingProjectWizardPage00_Error_NotExist_ProjectName;

    public static String NewPackagingProjectWizardPage00_Error_NotValid_ProjectName;

    public static String NewPackagingProjectWizardPage00_Error_Original_ProjectName;

    public static String NewPackagingProjectWizardPage00_HelpLbl_Password;

    public static String NewPackagingProjectWizardPage00_HelpLbl_ProductDescription;

    public static String NewPackagingProjectWizardPage00_HelpLbl_ProductId;

    public static String NewPackagingProjectWizardPage00_HelpLbl_ProductName;

    public static String NewPackagingProjectWizardPage00_HelpLbl_ProjectArea;

    public static String NewPackagingProjectWizardPage00_HelpLbl_ProjectName;

    public static String NewPackagingProjectWizardPage00_HelpLbl_Repository;

    public static String NewPackagingProjectWizardPage00_HelpLbl_UserId;

    public static String NewPackagingProjectWizardPage00_HelpTxt_Password;

    public static String NewPackagingProjectWizardPage00_HelpTxt_ProductDescription;

    public static String NewPackagingProjectWizardPage00_HelpTxt_ProductId;

    public static String NewPackagingProjectWizardPage00_HelpTxt_ProductName;

    public static String NewPackagingProjectWizardPage00_HelpTxt_ProjectArea;

    public static String NewPackagingProjectWizardPage00_HelpTxt_ProjectName;

    public static String NewPackagingProjectWizardPage00_HelpTxt_Repository;

    public static String NewPackagingProjectWizardPage00_HelpTxt_UserId;

    public static String NewPackagingProjectWizardPage00_Label_Password;

    public static String NewPackagingProjectWizardPage00_Label_ProductDescription;

    public static String NewPackagingProjectWizardPage00_Label_ProductId;

    public static String NewPackagingProjectWizardPage00_Label_ProductName;

    public static String NewPackagingProjectWizardPage00_Label_ProjectArea;

    public static String NewPackagingProjectWizardPage00_Label_ProjectName;

    public static String NewPackagingProjectWizardPage00_Label_Repository;

    public static String NewPackagingProjectWizardPage00_Label_UserId;

    public static String NewPackagingProjectWizardPage00_Title;

    public static String NewPackagingProjectWizard_Error;

    public static String NewPackagingProjectWizard_Title;

    public static String NewVersionDefinitionWizard_Action;

    public static String NewVersionDefinitionWizard_Title_0;

    public static String NewVersionDefinitionWizard_Title_2;

    public static String NewVersionDefinitionWizard_Title_3;

    /**
     * PackagingDetails_Dialog error keys use seven kinds: Alphanum, MemberNm, NotAllow, NotFound,
     * NotValid, Original and Required. NotAllow alone covers nine inputs, Binary, Distlib,
     * Distname, Fmidoverride, Parttype, Process, RelfileOverride, Shipalias and Syslib, and
     * MemberNm covers Distname and Shipalias. Extension and Folder each have both NotFound and
     * NotValid keys.
     */
    public static String PackagingDetails_Dialog_Error_Alphanum_Name;

    public static String PackagingDetails_Dialog_Error_MemberNm_Distname;

    public static String PackagingDetails_Dialog_Error_MemberNm_Shipalias;

    public static String PackagingDetails_Dialog_Error_NotAllow_Binary;

    public static String PackagingDetails_Dialog_Error_NotAllow_Distlib;

    public static String PackagingDetails_Dialog_Error_NotAllow_Distname;

    public static String PackagingDetails_Dialog_Error_NotAllow_Fmidoverride;

    public static String PackagingDetails_Dialog_Error_NotAllow_Parttype;

    public static String PackagingDetails_Dialog_Error_NotAllow_Process;

    public static String PackagingDetails_Dialog_Error_NotAllow_RelfileOverride;

    public static String PackagingDetails_Dialog_Error_NotAllow_Shipalias;

    public static String PackagingDetails_Dialog_Error_NotAllow_Syslib;

    public static String PackagingDetails_Dialog_Error_NotFound_Extension;

    public static String PackagingDetails_Dialog_Error_NotFound_Folder;

    public static String PackagingDetails_Dialog_Error_NotValid_Extension;

    public static String PackagingDetails_Dialog_Error_NotValid_Folder;

    public static String PackagingDetails_Dialog_Error_NotValid_RelfileOverride;

    public static String PackagingDetails_Dialog_Error_Original_Name;

    /**
     * Required errors exist for seven inputs, Distlib, Id, Location, Name, Parttype, Process and
     * Syslib; the remaining inputs of this dialog have no Required key.
     */
    public static String PackagingDetails_Dialog_Error_Required_Distlib;

    public static String PackagingDetails_Dialog_Error_Required_Id;

    public static String PackagingDetails_Dialog_Error_Required_Location;

    public static String PackagingDetails_Dialog_Error_Required_Name;

    public static String PackagingDetails_Dialog_Error_Required_Parttype;

    public static String PackagingDetails_Dialog_Error_Required_Process;

    public static String PackagingDetails_Dialog_Error_Required_Syslib;

    /**
     * HelpDlg_DsDef is the single HelpDlg key of this dialog. The HelpLbl and HelpTxt runs that
     * follow each list the same fifteen inputs in the same order, Binary through Syslib.
     */
    public static String PackagingDetails_Dialog_HelpDlg_DsDef;

    public static String PackagingDetails_Dialog_HelpLbl_Binary;

    public static String PackagingDetails_Dialog_HelpLbl_Description;

    public static String PackagingDetails_Dialog_HelpLbl_Distlib;

    public static String PackagingDetails_Dialog_HelpLbl_Distname;

    public static String PackagingDetails_Dialog_HelpLbl_Extension;

    public static String PackagingDetails_Dialog_HelpLbl_Fmidoverride;

    public static String PackagingDetails_Dialog_HelpLbl_Folder;

    public static String PackagingDetails_Dialog_HelpLbl_Id;

    public static String PackagingDetails_Dialog_HelpLbl_Location;

    public static String PackagingDetails_Dialog_HelpLbl_Name;

    public static String PackagingDetails_Dialog_HelpLbl_Parttype;

    public static String PackagingDetails_Dialog_HelpLbl_Process;

    public static String PackagingDetails_Dialog_HelpLbl_RelfileOverride;

    public static String PackagingDetails_Dialog_HelpLbl_Shipalias;

    public static String PackagingDetails_Dialog_HelpLbl_Syslib;

    public static String PackagingDetails_Dialog_HelpTxt_Binary;

    public static String PackagingDetails_Dialog_HelpTxt_Description;

    public static String PackagingDetails_Dialog_HelpTxt_Distlib;

    public static String PackagingDetails_Dialog_HelpTxt_Distname;

    public static String PackagingDetails_Dialog_HelpTxt_Extension;

    public static String PackagingDetails_Dialog_HelpTxt_Fmidoverride;

    public static String PackagingDetails_Dialog_HelpTxt_Folder;

    public static String PackagingDetails_Dialog_HelpTxt_Id;

    public static String PackagingDetails_Dialog_HelpTxt_Location;

    public static String PackagingDetails_Dialog_HelpTxt_Name;

    public static String PackagingDetails_Dialog_HelpTxt_Parttype;

    public static String PackagingDetails_Dialog_HelpTxt_Process;

    public static String PackagingDetails_Dialog_HelpTxt_RelfileOverride;

    public static String PackagingDetails_Dialog_HelpTxt_Shipalias;

    public static String PackagingDetails_Dialog_HelpTxt_Syslib;

    public static String PackagingDetails_Dialog_Label_Binary;

    public static String PackagingDetails_Dialog_Label_Description;

    public static String PackagingDetails_Dialog_Label_Distlib;

    public static String PackagingDetails_Dialog_Label_Distname;

    public static String PackagingDetails_Dialog_Label_Extension;

    public static String PackagingDetails_Dialog_Label_Fmidoverride;

    public static String PackagingDetails_Dialog_Label_Folder;

    public static String PackagingDetails_Dialog_Label_Id;

    public static String PackagingDetails_Dialog_Label_Location;

    public static String PackagingDetails_Dialog_Label_Name;

    public static String PackagingDetails_Dialog_Label_Mcstype;

    public static String PackagingDetails_Dialog_Label_Process;

    public static String PackagingDetails_Dialog_Label_RelfileOverride;

    public static String PackagingDetails_Dialog_Label_Shipalias;

    public static String PackagingDetails_Dialog_Label_Syslib;

    public static String PackagingDetails_Dialog_Title;

    public static String PackagingDetails_Dialog_Title_Add;

    public static String PackagingDetails_Dialog_Title_Edit;

    public static String PackagingDetails_Dialog_Title_Message;

    /**
     * A lone label-provider error key, separate from the dialog's own error keys, so its text can
     * differ from any dialog message.
     */
    public static String PackagingDetails_LabelProvider_Error_Invalid;

    public static String PackagingLanguageSelectionDialog_Description;

    public static String PackagingLanguageSelectionDialog_Tooltip_Refresh;

    public static String PackagingLanguageSelectionDialog_Title;

    public static String PackagingVersionSelectionDialog_Description;

    public static String PackagingVersionSelectionDialog_Tooltip_Refresh;

    public static String PackagingVersionSelectionDialog_Title;

    /**
     * ScopedPropertyDialog splits its duplicate error into Description, Reason and Title keys
     * rather than one combined text, and has Title_Add and Title_Edit without a plain Title or
     * Title_Message.
     */
    public static String ScopedPropertyDialog_Error_Duplicate_Description;

    public static String ScopedPropertyDialog_Error_Duplicate_Reason;

    public static String ScopedPropertyDialog_Error_Duplicate_Title;

    public static String ScopedPropertyDialog_Title_Add;

    public static String ScopedPropertyDialog_Title_Edit;

    /**
     * System definition history labels: Archived, Description, IgnoreOnce, Migrated with
     * MigratedItemId and MigratedStateId, Name, NonImpacting, ProjectArea, Type and Uuid. The
     * three Migrated keys are independent texts; NLS never builds one from another.
     */
    public static String SystemDefinition_HistoryHelper_Label_Archived;

    public static String SystemDefinition_HistoryHelper_Label_Description;

    public static String SystemDefinition_HistoryHelper_Label_IgnoreOnce;

    public static String SystemDefinition_HistoryHelper_Label_Migrated;

    public static String SystemDefinition_HistoryHelper_Label_MigratedItemId;

    public static String SystemDefinition_HistoryHelper_Label_MigratedStateId;

    public static String SystemDefinition_HistoryHelper_Label_Name;

    public static String SystemDefinition_HistoryHelper_Label_NonImpacting;

    public static String SystemDefinition_HistoryHelper_Label_ProjectArea;

    public static String SystemDefinition_HistoryHelper_Label_Type;

    public static String SystemDefinition_HistoryHelper_Label_Uuid;

    /**
     * AddFunctionDialog and DeleteFunctionDialog carry the same four suffixes, Description,
     * Table_Column_Id, Table_Column_Name and Title, as independent keys.
     */
    public static String VersionDefinition_AddFunctionDialog_Description;

    public static String VersionDefinition_AddFunctionDialog_Table_Column_Id;

    public static String VersionDefinition_AddFunctionDialog_Table_Column_Name;

    public static String VersionDefinition_AddFunctionDialog_Title;

    public static String VersionDefinition_DeleteFunctionDialog_Description;

    public static String VersionDefinition_DeleteFunctionDialog_Table_Column_Id;

    public static String VersionDefinition_DeleteFunctionDialog_Table_Column_Name;

    public static String VersionDefinition_DeleteFunctionDialog_Title;

    /**
     * Six DetailsSectionMcs groups, Del, Npr, Pre, Req, Sup and Ver, each hold exactly ten keys:
     * Description, Header, and HelpLbl, HelpTxt, Label and Tooltip for a File input and a Text
     * input, both named after the group, such as McsDelFile and McsDelText. Another group of this
     * shape means ten new fields under a new stem; entries missing from a locale file fall back to
     * the base file.
     */
    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_Description;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_Header;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_HelpLbl_McsDelFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_HelpLbl_McsDelText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_HelpTxt_McsDelFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_HelpTxt_McsDelText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_Label_McsDelFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_Label_McsDelText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_Tooltip_McsDelFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsDel_Tooltip_McsDelText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_Description;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_Header;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_HelpLbl_McsNprFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_HelpLbl_McsNprText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_HelpTxt_McsNprFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_HelpTxt_McsNprText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_Label_McsNprFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_Label_McsNprText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_Tooltip_McsNprFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsNpr_Tooltip_McsNprText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_Description;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_Header;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_HelpLbl_McsPreFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_HelpLbl_McsPreText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_HelpTxt_McsPreFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_HelpTxt_McsPreText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_Label_McsPreFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_Label_McsPreText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_Tooltip_McsPreFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsPre_Tooltip_McsPreText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_Description;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_Header;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_HelpLbl_McsReqFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_HelpLbl_McsReqText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_HelpTxt_McsReqFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_HelpTxt_McsReqText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_Label_McsReqFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_Label_McsReqText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_Tooltip_McsReqFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsReq_Tooltip_McsReqText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_Description;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_Header;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_HelpLbl_McsSupFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_HelpLbl_McsSupText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_HelpTxt_McsSupFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_HelpTxt_McsSupText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_Label_McsSupFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_Label_McsSupText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_Tooltip_McsSupFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsSup_Tooltip_McsSupText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_Description;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_Header;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_HelpLbl_McsVerFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_HelpLbl_McsVerText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_HelpTxt_McsVerFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_HelpTxt_McsVerText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_Label_McsVerFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_Label_McsVerText;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_Tooltip_McsVerFile;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionMcsVer_Tooltip_McsVerText;

    /**
     * DetailsSectionRelFls describes a table with five buttons and two columns, DLIB and ID,
     * written in capitals like the LanguageExtension package columns.
     */
    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionRelFls_Description;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionRelFls_Header;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionRelFls_Table_Button_Add;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionRelFls_Table_Button_Down;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionRelFls_Table_Button_Edit;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionRelFls_Table_Button_Remove;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionRelFls_Table_Button_Up;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionRelFls_Table_Column_DLIB;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSectionRelFls_Table_Column_ID;

    /**
     * The plain DetailsSection of the FMID item page has three inputs, InitialRevision, Platform
     * and RfDsnPfx, in the four-run layout. FmidItemDefinition_Validation has NotValid and
     * Required keys for InitialRevision and RfDsnPfx and a Required key for Platform.
     */
    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_Description;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_Header;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_HelpLbl_InitialRevision;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_HelpLbl_Platform;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_HelpLbl_RfDsnPfx;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_HelpTxt_InitialRevision;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_HelpTxt_Platform;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_HelpTxt_RfDsnPfx;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_Label_InitialRevision;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_Label_Platform;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_Label_RfDsnPfx;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_Tooltip_InitialRevision;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_Tooltip_Platform;

    public static String VersionDefinition_EditorFmidItemPage_DetailsSection_Tooltip_RfDsnPfx;

    /**
     * The FMID item general section has three HelpDlg keys, JclinDistlib, JclinLocation and
     * McscpyrtLocation, and eighteen inputs in the four runs, 72 per-input keys plus Description
     * and Header. The three HelpDlg inputs are also three of the five OneOfSet inputs in
     * FmidItemDefinition_Validation.
     */
    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Description;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Header;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpDlg_JclinDistlib;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpDlg_JclinLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpDlg_McscpyrtLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_Alias;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_Base;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_Description;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_Fesn;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_FunctionId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_FunctionName;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_Ignore;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_JclinCalllibs;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_JclinDistlib;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_JclinId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_JclinInSource;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_JclinLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_McscpyrtId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_McscpyrtLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_McscpyrtText;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_Name;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_NonImpacting;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpLbl_Scp;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_Alias;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_Base;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_Description;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_Fesn;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_FunctionId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_FunctionName;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_Ignore;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_JclinCalllibs;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_JclinDistlib;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_JclinId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_JclinInSource;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_JclinLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_McscpyrtId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_McscpyrtLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_McscpyrtText;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_Name;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_NonImpacting;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_HelpTxt_Scp;

    /**
     * FunctionId and FunctionName here are distinct keys from the Function_Id and Function_Name
     * help keys of DuplicateSystemDefinitionAction; both the prefix and the underscore placement
     * differ.
     */
    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_Alias;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_Base;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_Description;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_Fesn;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_FunctionId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_FunctionName;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_Ignore;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_JclinCalllibs;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_JclinDistlib;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_JclinId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_JclinInSource;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_JclinLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_McscpyrtId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_McscpyrtLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_McscpyrtText;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_Name;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_NonImpacting;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Label_Scp;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_Alias;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_Base;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_Description;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_Fesn;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_FunctionId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_FunctionName;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_Ignore;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_JclinCalllibs;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_JclinDistlib;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_JclinId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_JclinInSource;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_JclinLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_McscpyrtId;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_McscpyrtLocation;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_McscpyrtText;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_Name;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_NonImpacting;

    public static String VersionDefinition_EditorFmidItemPage_GeneralSection_Tooltip_Scp;

    /**
     * Miscellaneous_InvalidUuid is a third InvalidUuid text beside the
     * PackageSection_Error_InvalidUuid keys of the file and folder pages; each is resolved
     * separately.
     */
    public static String VersionDefinition_EditorFmidItemPage_Miscellaneous_InvalidUuid;

    public static String VersionDefinition_EditorFmidItemPage_TabId;

    public static String VersionDefinition_EditorFmidItemPage_Title;

    /**
     * The version editor's general page repeats the McsSup group with the same ten suffixes used
     * on the FMID item page, under its own prefix, so both sets need entries.
     */
    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_Description;

    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_Header;

    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_HelpLbl_McsSupFile;

    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_HelpLbl_McsSupText;

    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_HelpTxt_McsSupFile;

    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_HelpTxt_McsSupText;

    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_Label_McsSupFile;

    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_Label_McsSupText;

    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_Tooltip_McsSupFile;

    public static String VersionDefinition_EditorGeneralPage_DetailsSectionMcsSup_Tooltip_McsSupText;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Description;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Header;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpLbl_BaseFunction;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpLbl_ChangeTeam;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpLbl_ComponentId;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpLbl_Copyright;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpLbl_DefaultFunction;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpLbl_SystemRelease;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpLbl_UsermodPrefix;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpTxt_BaseFunction;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpTxt_ChangeTeam;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpTxt_ComponentId;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpTxt_Copyright;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpTxt_DefaultFunction;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpTxt_SystemRelease;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_HelpTxt_UsermodPrefix;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Label_BaseFunction;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Label_ChangeTeam;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Label_ComponentId;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Label_Copyright;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Label_DefaultFunction;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Label_SystemRelease;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Label_UsermodPrefix;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Tooltip_BaseFunction;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Tooltip_ChangeTeam;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Tooltip_ComponentId;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Tooltip_Copyright;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Tooltip_DefaultFunction;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Tooltip_SystemRelease;

    public static String VersionDefinition_EditorGeneralPage_DetailsSection_Tooltip_UsermodPrefix;

    /**
     * Nine general inputs, Description, ExtendedService, GenerallyAvailable, Id, NeverSupersede,
     * NonImpacting, OutOfService, ReleaseId and SingleFunction, each across the four runs.
     * ReleaseId also has Alphanum, LengthIs and Required validation keys.
     */
    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Description;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Header;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_Description;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_ExtendedService;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_GenerallyAvailable;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_Id;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_NeverSupersede;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_NonImpacting;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_OutOfService;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_ReleaseId;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpLbl_SingleFunction;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_Description;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_ExtendedService;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_GenerallyAvailable;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_Id;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_NeverSupersede;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_NonImpacting;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_OutOfService;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_ReleaseId;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_HelpTxt_SingleFunction;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Label_Description;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Label_ExtendedService;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Label_GenerallyAvailable;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Label_Id;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Label_NeverSupersede;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Label_NonImpacting;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Label_OutOfService;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Label_ReleaseId;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Label_SingleFunction;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Tooltip_Description;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Tooltip_ExtendedService;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Tooltip_GenerallyAvailable;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Tooltip_Id;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Tooltip_NeverSupersede;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Tooltip_NonImpacting;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Tooltip_OutOfService;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Tooltip_ReleaseId;

    public static String VersionDefinition_EditorGeneralPage_GeneralSection_Tooltip_SingleFunction;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Description;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Header;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Table_Button_Add;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Table_Button_Down;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Table_Button_Edit;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Table_Button_Remove;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Table_Button_Up;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Table_Column_Condition;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Table_Column_Property;

    public static String VersionDefinition_EditorGeneralPage_PropertySection_Table_Column_Value;

    /**
     * TabId and Title for the general and history pages, then editor-level keys: add and delete
     * actions for FMID items, a confirm title and text for deletion, Save and the editor Title.
     */
    public static String VersionDefinition_EditorGeneralPage_TabId;

    public static String VersionDefinition_EditorGeneralPage_Title;

    public static String VersionDefinition_EditorHistoryPage_TabId;

    public static String VersionDefinition_EditorHistoryPage_Title;

    public static String VersionDefinition_Editor_Action_Add_FmidItem;

    public static String VersionDefinition_Editor_Action_Delete_FmidItem;

    public static String VersionDefinition_Editor_Action_Delete_FmidItem_Confirm_Text;

    public static String VersionDefinition_Editor_Action_Delete_FmidItem_Confirm_Title;

    public static String VersionDefinition_Editor_Action_Save;

    public static String VersionDefinition_Editor_Title;

    /**
     * Version history labels include attributes with no editor-page keys, ComponentPrefix and the
     * Level set, Created, CreatedBy, Status, SupFile, SupList and Type, alongside
     * ScopedProperties.
     */
    public static String VersionDefinition_HistoryHelper_Label_BaseFunction;

    public static String VersionDefinition_HistoryHelper_Label_ChangeTeam;

    public static String VersionDefinition_HistoryHelper_Label_ComponentId;

    public static String VersionDefinition_HistoryHelper_Label_ComponentPrefix;

    public static String VersionDefinition_HistoryHelper_Label_Copyright;

    public static String VersionDefinition_HistoryHelper_Label_DefaultFunction;

    public static String VersionDefinition_HistoryHelper_Label_Description;

    public static String VersionDefinition_HistoryHelper_Label_ExtendedService;

    public static String VersionDefinition_HistoryHelper_Label_GenerallyAvailable;

    public static String VersionDefinition_HistoryHelper_Label_Id;

    public static String VersionDefinition_HistoryHelper_Label_LevelCreated;

    public static String VersionDefinition_HistoryHelper_Label_LevelCreatedBy;

    public static String VersionDefinition_HistoryHelper_Label_LevelStatus;

    public static String VersionDefinition_HistoryHelper_Label_LevelSupFile;

    public static String VersionDefinition_HistoryHelper_Label_LevelSupList;

    public static String VersionDefinition_HistoryHelper_Label_LevelType;

    public static String VersionDefinition_HistoryHelper_Label_NeverSup;

    public static String VersionDefinition_HistoryHelper_Label_NonImpacting;

    public static String VersionDefinition_HistoryHelper_Label_OutOfService;

    public static String VersionDefinition_HistoryHelper_Label_ReleaseId;

    public static String VersionDefinition_HistoryHelper_Label_ScopedProperties;

    public static String VersionDefinition_HistoryHelper_Label_SingleFunction;

    public static String VersionDefinition_HistoryHelper_Label_SystemRelease;

    public static String VersionDefinition_HistoryHelper_Label_UsermodPrefix;

    /**
     * Version reference keys share the Label, NoResults_Label, Resolver, Results_Label and
     * SearchQuery suffixes of the function reference keys and add TreeNode; there are no
     * ReReference keys here.
     */
    public static String VersionDefinition_References_Label;

    public static String VersionDefinition_References_NoResults_Label;

    public static String VersionDefinition_References_Resolver;

    public static String VersionDefinition_References_Results_Label;

    public static String VersionDefinition_References_SearchQuery;

    public static String VersionDefinition_References_TreeNode;

    /**
     * Version validation uses Alphanum, LengthIs, Original and Required. Required_Base and
     * Required_BaseFmid are two keys, and FmidItemDefinition_Validation_AllowOne_Base is a third;
     * none shares text with another.
     */
    public static String VersionDefinition_Validation_Alphanum_ComponentId;

    public static String VersionDefinition_Validation_Alphanum_Id;

    public static String VersionDefinition_Validation_Alphanum_ReleaseId;

    public static String VersionDefinition_Validation_Alphanum_SystemRelease;

    public static String VersionDefinition_Validation_Alphanum_UsermodPrefix;

    public static String VersionDefinition_Validation_LengthIs_ComponentId;

    public static String VersionDefinition_Validation_LengthIs_ReleaseId;

    public static String VersionDefinition_Validation_LengthIs_SystemRelease;

    public static String VersionDefinition_Validation_LengthIs_UsermodPrefix;

    public static String VersionDefinition_Validation_Original_Id;

    public static String VersionDefinition_Validation_Original_Name;

    public static String VersionDefinition_Validation_Required_Base;

    public static String VersionDefinition_Validation_Required_BaseFmid;

    public static String VersionDefinition_Validation_Required_ComponentId;

    public static String VersionDefinition_Validation_Required_Id;

    public static String VersionDefinition_Validation_Required_ReleaseId;

    public static String VersionDefinition_Validation_Required_Name;

    public static String VersionDefinition_Validation_Required_SystemRelease;

    public static String VersionDefinition_Validation_Required_UsermodPrefix;

    /**
     * Node keys for versions: GetFunctions, GetIds and Refresh actions and a label, one action
     * more than the function node group.
     */
    public static String VersionDefinitionsNodeEE_Action_GetFunctions;

    public static String VersionDefinitionsNodeEE_Action_GetIds;

    public static String VersionDefinitionsNodeEE_Action_Refresh;

    public static String VersionDefinitionsNodeEE_Label_VersionDefinitions;

    /**
     * Last key field. The static initializer after it runs NLS.initializeMessages once, when the
     * JVM initializes this class, so every field above is assigned before normal code can read any
     * of them.
     */
    public static String VersionDefinitionLabelProvider_Pending;

    static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
		new Messages();
	}

	/**
	 * The private constructor keeps other classes from creating instances; every value is reached
	 * through the static fields, and the class holds no instance state.
	 */
	private Messages() {}

}
