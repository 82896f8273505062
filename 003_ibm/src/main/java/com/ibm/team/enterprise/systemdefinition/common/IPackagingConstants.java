/*
 * Holds the shared constants for the packaging code: template and output file names, folder names,
 * XML element and attribute names, placeholder tokens, and patterns for attribute fragments, data
 * set names and JCL lines. Many values are java.util.Formatter patterns, written with plain %s or
 * positional forms such as %1$s and %2$02d. Callers pass them to String.format and must supply at
 * least as many arguments as the highest position used, with the conversion type each one expects.
 * Families share name segments: the translator names compiler, linkedit, sysprint, sldlogic and
 * sldcsect recur in resource attributes, translator variables, element tags and data set name
 * patterns, so renaming one segment means editing every family that uses it. The interface
 * declares only fields, so it holds no state and needs no order of calls.
 */
package com.ibm.team.enterprise.systemdefinition.common;

public interface IPackagingConstants {

	// USAGE TYPE

	public static final String DATASET_USAGE_TYPE_ZFOLDER 		= Integer.toString(0); 
	/**
	 * Usage types are decimal strings made by Integer.toString, so ZFOLDER is "0" and this one is
	 * "1". Compare them with equals; they never equal an int of the same number, and == on strings
	 * built at runtime can fail.
	 */
	public static final String DATASET_USAGE_TYPE_NEW     		= Integer.toString(1); 
	public static final String DATASET_USAGE_TYPE_TEMPORARY		= Integer.toString(2); 
	public static final String DATASET_USAGE_TYPE_EXISTING 		= Integer.toString(3);

	// ENVIRONMENT

	public static final String ENVIRONMENT_PROD = "prod";
	/**
	 * Both environment names are lowercase, and String.equals is case-sensitive, so "PROD" or
	 * "Test" match neither.
	 */
	public static final String ENVIRONMENT_TEST = "test";

	// 1-PURPOSE GENERIC USE

	public static final boolean GENERAL_USE_TRUE         = true;
	public static final boolean GENERAL_USE_FALSE        = false;
	/**
	 * CYL and TRK in uppercase are the JCL space units that fit the first slot of the
	 * ZPACKAGING_PARAMETER_JCL_DD_SPACE patterns; the lowercase cyls and trks forms are separate
	 * values, so a compare between the two spellings fails.
	 */
	public static final String  GENERAL_USE_CYL          = "CYL";
	public static final String  GENERAL_USE_CYLS         = "cyls";
	public static final String  GENERAL_USE_DUPID        = "????";
	public static final String  GENERAL_USE_EMPTY        = "";
	/**
	 * This is the name of the standard Java system property for the platform line separator, not
	 * the separator itself; System.getProperty with this key returns the actual characters.
	 */
	public static final String  GENERAL_USE_LINE_SEPARATOR = "line.separator";
	public static final String  GENERAL_USE_PRODUCT      = "PRODUCT";
	public static final String  GENERAL_USE_TRK          = "TRK";
	public static final String  GENERAL_USE_TRKS         = "trks";
	/**
	 * "UTF8" is a charset name Java accepts as an alias of UTF-8, so it works with Charset.forName
	 * and with String and stream constructors that take a charset name.
	 */
	public static final String  GENERAL_USE_UTF8         = "UTF8";

	// 2-LOGGING LABELS

	public static final String LOG_LABEL_COMPONENT = "Component";
	public static final String LOG_LABEL_PKGFOLDER = "PkgFolder";
	public static final String LOG_LABEL_PKGFILE   = "PkgFile";

	// 2-LOGGING STRINGS

	public static final String LOG_STRING_NEWLINE  = "\n";
	/**
	 * Both log strings are a literal line feed, one or two of them, whatever the platform;
	 * NEWLINE2 leaves a blank line after the text.
	 */
	public static final String LOG_STRING_NEWLINE2 = "\n\n";

	// 3-PROPERTY SYNONYMS

	public static final String PROPERTY_SYNONYM_VERBOSELOGGING   = "verboseLogging";
	public static final String PROPERTY_SYNONYM_VERBOSESTATISTICS= "verboseStatistics";

	// 4-TEAM ENTERPRISE INFORMATION

	public static final String LANGUAGE_EXTENSION_ID      = "languageExtensionSmpe";
	/**
	 * Each TYPE value is the ID value in lowercase, for example languageExtensionSmpe becomes
	 * languageextensionsmpe. Compares are case-sensitive, so use the form the lookup expects.
	 */
	public static final String LANGUAGE_EXTENSION_TYPE    = "languageextensionsmpe";
	public static final String LANGUAGE_EXTENSIONDETAILS_ID  = "languageExtensionSmpeDetails";
	public static final String LANGUAGE_EXTENSIONDETAILS_TYPE= "languageextensionsmpedetails";
	public static final String LANGUAGE_EXTENSIONQUERY_UUID  = "uuid";
	public static final String LANGUAGE_EXTENSIONQUERY_QUERIES= "queries";

	
	// 5-TEMPLATE FILE NAMES
	
	public static final String TEMPLATE_ENGINE_JBE                 = "templates/engines/Engine.JBE.xml";
	public static final String TEMPLATE_ENGINE_JBE_lAUNCH          = "templates/engines/Engine.JBE.xml.launch";
	/**
	 * Template paths with %s take one argument. For example, String.format(TEMPLATE_BUILD, "ASM")
	 * gives templates/resources/Build.ASM.xml, and the LAUNCH form only appends .launch to the
	 * same name.
	 */
	public static final String TEMPLATE_BUILD                 = "templates/resources/Build.%s.xml";
	public static final String TEMPLATE_BUILD_LAUNCH          = "templates/resources/Build.%s.xml.launch";
	public static final String TEMPLATE_JCLIN_JOB                  = "templates/utilities/job.jclin";
	public static final String TEMPLATE_JCLIN_STEP_LINK            = "templates/utilities/step.link.jclin";
	public static final String TEMPLATE_LANGUAGE              = "templates/resources/Language.%s.xml";
	public static final String TEMPLATE_LANGUAGE_LAUNCH       = "templates/resources/Language.%s.xml.launch";
	public static final String TEMPLATE_METADATA              = "templates/resources/Metadata.xml";
	public static final String TEMPLATE_METADATA_LAUNCH       = "templates/resources/Metadata.xml.launch";
	public static final String TEMPLATE_METADATARESOLVE        = "templates/resources/MetadataResolve.xml";
	public static final String TEMPLATE_METADATARESOLVE_LAUNCH = "templates/resources/MetadataResolve.xml.launch";
	public static final String TEMPLATE_TRANSLATOR            = "templates/resources/Translator.%s.xml";
	public static final String TEMPLATE_TRANSLATOR_LAUNCH     = "templates/resources/Translator.%s.xml.launch";
	public static final String TEMPLATE_RESOURCE              = "templates/resources/Resource.%s.xml";
	public static final String TEMPLATE_RESOURCE_LAUNCH       = "templates/resources/Resource.%s.xml.launch";
	/**
	 * Unlike the other templates, this path has no placeholder; its file name equals
	 * ZPACKAGING_FILE_PROJECT_PROPERTIES.
	 */
	public static final String TEMPLATE_PROJECT_PROPERTIES              = "templates/config/project.properties";
	
	// 6-ZPACKAGING RESOURCE TYPES
	
	public static final String PACKAGING_TYPE      = "packagingdefinition";
	public static final String FMIDITEM_TYPE       = "fmiditemdefinition";
	
	// ZPACKAGING NATURES

	public static final String ZPACKAGING_NATURE_PROJECT         = "com.ibm.team.enterprise.smpe.client.zPackaging";
	public static final String ZPACKAGING_NATURE_RDZ_LOCAL       = "com.ibm.ftt.ui.views.project.navigator.local";
	
	// ZPACKAGING CONSTANTS

	public static final String ZPACKAGING_ATTR_INDENT              = "\n\t\t\t\t";
	/**
	 * INDENT and INDENT_INNER hold the same text, a newline and four tabs; OUTER has three tabs
	 * and INNER_INNER has five. Because the values are separate, changing one does not change the
	 * other.
	 */
	public static final String ZPACKAGING_ATTR_INDENT_INNER        = "\n\t\t\t\t";
	public static final String ZPACKAGING_ATTR_INDENT_INNER_INNER  = "\n\t\t\t\t\t";
	public static final String ZPACKAGING_ATTR_INDENT_OUTER        = "\n\t\t\t";
	/**
	 * Attribute fragments begin with a space so they can be appended straight after an element
	 * name or a previous attribute. For example, String.format(ZPACKAGING_ATTR_LANG_ID, "A1")
	 * gives  id="A1". String.format does no XML escaping, so values must not hold raw quotes,
	 * ampersands or angle brackets.
	 */
	public static final String ZPACKAGING_ATTR_LANG_DESC           = " description=\"%s\"";
	public static final String ZPACKAGING_ATTR_LANG_ID             = " id=\"%s\"";
	public static final String ZPACKAGING_ATTR_LANG_NAME           = " name=\"%s\"";
	public static final String ZPACKAGING_ATTR_LANG_PTRN           = " defaultpatterns=\"%s\"";
	public static final String ZPACKAGING_ATTR_RESC_ID             = " id=\"%s\"";
	public static final String ZPACKAGING_ATTR_RESC_SIZE           = " size=\"%s\"";
	/**
	 * Resource attributes are named translator.DDNAME. The translator part matches a
	 * ZPACKAGING_TRANSLATOR_* value and the DD part matches a ZPACKAGING_RESOURCE_* value, for
	 * example compiler with SYSIN here.
	 */
	public static final String ZPACKAGING_ATTR_RESC_ASM_CMP_SYSIN  = " compiler.SYSIN=\"%s\"";
	public static final String ZPACKAGING_ATTR_RESC_ASM_CMP_SYSLIN = " compiler.SYSLIN=\"%s\"";
	public static final String ZPACKAGING_ATTR_RESC_ASM_CMP_SYSPRINT = " compiler.SYSPRINT=\"%s\"";
	public static final String ZPACKAGING_ATTR_RESC_ASM_LNK_SYSLMOD= " linkedit.SYSLMOD=\"%s\"";
	public static final String ZPACKAGING_ATTR_RESC_ASM_LNK_SYSPRINT= " linkedit.SYSPRINT=\"%s\"";
	/**
	 * SLD fragments use the sldlogic prefix and SLX fragments use sldcsect, as the
	 * ZPACKAGING_TRANSLATOR_ASM_SLD and _SLX values do. Both the SLX and PRT fragments name the DD
	 * SYSEXEC, so only their prefixes tell them apart.
	 */
	public static final String ZPACKAGING_ATTR_RESC_ASM_SLD_SLDLOGIC  = " sldlogic.SLDLOGIC=\"%s\"";
	public static final String ZPACKAGING_ATTR_RESC_ASM_SLX_SYSEXEC= " sldcsect.SYSEXEC=\"%s\"";
	public static final String ZPACKAGING_ATTR_RESC_ASM_PRT_SYSEXEC= " sysprint.SYSEXEC=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ID             = " id=\"%s\"";
	/**
	 * Translator variables are named variable.translator.PARAMETER. The last part equals the
	 * matching ZPACKAGING_PARAMETER_ASM_* value, for example variable.compiler.CMPADATA pairs with
	 * ZPACKAGING_PARAMETER_ASM_CMP_ADATA.
	 */
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_CMPADATA= " variable.compiler.CMPADATA=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_CMPOTHER= " variable.compiler.CMPOTHER=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_CMPRENT= " variable.compiler.CMPRENT=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_CMPTERM= " variable.compiler.CMPTERM=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_CMPUSING= " variable.compiler.CMPUSING=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_CMPXREF= " variable.compiler.CMPXREF=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_LNKCALL= " variable.linkedit.LNKCALL=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_LNKLET = " variable.linkedit.LNKLET=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_LNKOTHER= " variable.linkedit.LNKOTHER=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_LNKREUS= " variable.linkedit.LNKREUS=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_LNKXREF= " variable.linkedit.LNKXREF=\"%s\"";
	/**
	 * This prefix is "sysprint", as the constant name says PRT. PRTOTHER therefore uses the same
	 * sysprint prefix as the resource pattern for PRT.
	 */
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_PRTOTHER=" variable.sysprint.PRTOTHER=\"%s\"";
	/**
	 * SLDOTHER sits under the sldlogic prefix and SLXOTHER under sldcsect, which keeps the same
	 * SLD and SLX split that the resource fragments use.
	 */
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_SLDOTHER=" variable.sldlogic.SLDOTHER=\"%s\"";
	public static final String ZPACKAGING_ATTR_TRAN_ASM_VAR_SLXOTHER=" variable.sldcsect.SLXOTHER=\"%s\"";
	
	/**
	 * Default values for the resource and translator fields. Some are a single qualifier such as
	 * ASM, others are names with several dot-separated parts. Several of them share a value:
	 * SLD_TASKLIB and SLX_TASKLIB are equal, and so are SLX_SYSEXEC and PRT_SYSEXEC.
	 */
	public static final String ZPACKAGING_DFLT_RESC_ASM_CMP_SYSIN   = "ASM";
	public static final String ZPACKAGING_DFLT_RESC_ASM_CMP_SYSLIB  = "MAC";
	public static final String ZPACKAGING_DFLT_RESC_ASM_CMP_SYSLIB1 = "SYS1.MACLIB";
	public static final String ZPACKAGING_DFLT_RESC_ASM_CMP_SYSLIB2 = "SYS1.MODGEN";
	public static final String ZPACKAGING_DFLT_RESC_ASM_CMP_SYSLIB3 = "SYS1.SASMMAC1";
	public static final String ZPACKAGING_DFLT_RESC_ASM_CMP_SYSLIB4 = "SYS1.SASMMAC2";
	public static final String ZPACKAGING_DFLT_RESC_ASM_CMP_SYSLIN  = "OBJ";
	public static final String ZPACKAGING_DFLT_RESC_ASM_CMP_SYSPRINT= "PRT.ASM";
	public static final String ZPACKAGING_DFLT_RESC_ASM_CMP_TASKLIB = "SYS1.SASMMOD1";
	public static final String ZPACKAGING_DFLT_RESC_ASM_LNK_SYSLMOD = "LIB";
	public static final String ZPACKAGING_DFLT_RESC_ASM_LNK_SYSPRINT= "PRT.LNK";
	public static final String ZPACKAGING_DFLT_RESC_ASM_SLD_SLDLOGIC= "SLD";
	public static final String ZPACKAGING_DFLT_RESC_ASM_SLD_TASKLIB = "SLD.LOAD";
	public static final String ZPACKAGING_DFLT_RESC_ASM_SLX_SYSEXEC = "BLZ.SBLZEXEC";
	public static final String ZPACKAGING_DFLT_RESC_ASM_SLX_TASKLIB = "SLD.LOAD";
	public static final String ZPACKAGING_DFLT_RESC_ASM_PRT_SYSEXEC = "BLZ.SBLZEXEC";
	
	/**
	 * Both arguments are positional. String.format with A and B gives <ld:dsdefrule match="^A\$"
	 * dataSetDefinition="B"/>: the Java literal \\ becomes a single backslash, and the formatter
	 * passes both the backslash and the dollar through unchanged. The first argument is inserted
	 * without regex quoting.
	 */
	public static final String ZPACKAGING_ELEMENT_METADATA_DSDEF     = "<ld:dsdefrule match=\"^%1$s\\$\" dataSetDefinition=\"%2$s\"/>";
	/**
	 * The two SYSLIB elements differ only in the zFolder="true" attribute. That attribute name
	 * equals ZPACKAGING_XML_RESOURCE_ZFOLDER.
	 */
	public static final String ZPACKAGING_ELEMENT_RESC_SYSLIB        = "<xt:syslibDsDef dsn=\"%s\"/>";
	public static final String ZPACKAGING_ELEMENT_RESC_SYSLIBZ       = "<xt:syslibDsDef dsn=\"%s\" zFolder=\"true\"/>";
	public static final String ZPACKAGING_ELEMENT_RESC_TASKLIB       = "<xt:tasklibDsDef dsn=\"%s\"/>";
	/**
	 * Constants ending in _S open an element and those ending in _E close the same element. Each
	 * pair must be written in order around its content, or the document will not be well formed.
	 */
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_CMP_SYSLIB_S   = "<dsn.compiler.SYSLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_CMP_SYSLIB_E   = "</dsn.compiler.SYSLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_CMP_TASKLIB_S  = "<dsn.compiler.TASKLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_CMP_TASKLIB_E  = "</dsn.compiler.TASKLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_LNK_TASKLIB_S  = "<dsn.linkedit.TASKLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_LNK_TASKLIB_E  = "</dsn.linkedit.TASKLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_PRT_TASKLIB_S  = "<dsn.sysprint.TASKLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_PRT_TASKLIB_E  = "</dsn.sysprint.TASKLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_SLD_TASKLIB_S  = "<dsn.sldlogic.TASKLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_SLD_TASKLIB_E  = "</dsn.sldlogic.TASKLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_SLX_TASKLIB_S  = "<dsn.sldcsect.TASKLIB>";
	public static final String ZPACKAGING_ELEMENT_RESC_ASM_SLX_TASKLIB_E  = "</dsn.sldcsect.TASKLIB>";
	/**
	 * The argument fills the dataSetDefinition attribute, the same attribute name that the
	 * dsdefrule element uses.
	 */
	public static final String ZPACKAGING_ELEMENT_TRAN_ALLOC         = "<ld:allocation dataSetDefinition=\"%s\"/>";
	/**
	 * The concatenation end tag is generic. It closes whichever ld:concatenation was last opened,
	 * so nested concatenations need one end tag for each start tag.
	 */
	public static final String ZPACKAGING_ELEMENT_TRAN_CONCAT_TASKLIB_S   = "<ld:concatenation name=\"TASKLIB\">";
	public static final String ZPACKAGING_ELEMENT_TRAN_CONCAT_TASKLIB_E   = "</ld:concatenation>";
	/**
	 * These allocation wrappers follow the same _S and _E pairing. Their tag names use a lowercase
	 * tasklib, while the dsn wrappers above use TASKLIB, and XML tag names are case-sensitive.
	 */
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_CMP_TASKLIB_S  = "<alloc.compiler.tasklib>";
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_CMP_TASKLIB_E  = "</alloc.compiler.tasklib>";
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_LNK_TASKLIB_S  = "<alloc.linkedit.tasklib>";
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_LNK_TASKLIB_E  = "</alloc.linkedit.tasklib>";
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_PRT_TASKLIB_S  = "<alloc.sysprint.tasklib>";
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_PRT_TASKLIB_E  = "</alloc.sysprint.tasklib>";
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_SLD_TASKLIB_S  = "<alloc.sldlogic.tasklib>";
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_SLD_TASKLIB_E  = "</alloc.sldlogic.tasklib>";
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_SLX_TASKLIB_S  = "<alloc.sldcsect.tasklib>";
	public static final String ZPACKAGING_ELEMENT_TRAN_ASM_SLX_TASKLIB_E  = "</alloc.sldcsect.tasklib>";

	/**
	 * Output file names take a prefix first and a type second. For example,
	 * String.format(ZPACKAGING_FILE_BUILD_XML, "P", "ASM") gives P.Build.ASM.xml, which is the
	 * template name with the folder replaced by P.
	 */
	public static final String ZPACKAGING_FILE_BUILD_XML                 = "%s.Build.%s.xml";
	public static final String ZPACKAGING_FILE_BUILD_XML_LAUNCH          = "%s.Build.%s.xml.launch";
	/**
	 * The engine file name has no placeholder, so every call gives the same name, Engine.JBE.xml.
	 */
	public static final String ZPACKAGING_FILE_ENGINE_JBE                = "Engine.JBE.xml";
	/**
	 * The Export.Language name has no TEMPLATE_* counterpart among these constants.
	 */
	public static final String ZPACKAGING_FILE_EXPORT_LANGUAGE           = "%s.Export.Language.%s.xml";
	public static final String ZPACKAGING_FILE_JCLIN                     = "%s.jclin";
	public static final String ZPACKAGING_FILE_LANGUAGE_XML              = "%s.Language.%s.xml";
	public static final String ZPACKAGING_FILE_LANGUAGE_XML_LAUNCH       = "%s.Language.%s.xml.launch";
	public static final String ZPACKAGING_FILE_METADATA_XML              = "%s.Metadata.xml";
	public static final String ZPACKAGING_FILE_METADATA_XML_LAUNCH       = "%s.Metadata.xml.launch";
	public static final String ZPACKAGING_FILE_METADATARESOLVE_XML       = "%s.MetadataResolve.xml";
	public static final String ZPACKAGING_FILE_METADATARESOLVE_XML_LAUNCH= "%s.MetadataResolve.xml.launch";
	public static final String ZPACKAGING_FILE_PROJECT_PROPERTIES        = "project.properties";
	public static final String ZPACKAGING_FILE_RESOURCE_XML              = "%s.Resource.%s.xml";
	public static final String ZPACKAGING_FILE_RESOURCE_XML_LAUNCH       = "%s.Resource.%s.xml.launch";
	public static final String ZPACKAGING_FILE_TRANSLATOR_XML            = "%s.Translator.%s.xml";
	public static final String ZPACKAGING_FILE_TRANSLATOR_XML_LAUNCH     = "%s.Translator.%s.xml.launch";
	/**
	 * A name that ends in .xml.launch does not end in .xml, so an endsWith test on XML_EXTENSION
	 * does not pick up launch files.
	 */
	public static final String ZPACKAGING_FILE_XML_EXTENSION             = ".xml";
	public static final String ZPACKAGING_FILE_XML_LAUNCH                = ".xml.launch";

	/**
	 * Folder names are relative segments with no slash; ZPACKAGING_PATH_PROJECT_PROPERTIES shows
	 * how they join into a path.
	 */
	public static final String ZPACKAGING_FOLDER_BUILDS                  = "builds";
	public static final String ZPACKAGING_FOLDER_CONFIG                  = "config";
	public static final String ZPACKAGING_FOLDER_ENGINES                 = "engines";
	public static final String ZPACKAGING_FOLDER_IMPORTS                 = "imports";
	public static final String ZPACKAGING_FOLDER_RESOURCES               = "resources";
	public static final String ZPACKAGING_FOLDER_SCRIPTS                 = "scripts";
	public static final String ZPACKAGING_FOLDER_UTILITIES               = "utilities";

	public static final String ZPACKAGING_LINE_JCLIN_DD_COMMENT             = "//* %s";
	/**
	 * %1$-8s left-justifies the DD name and pads it to eight characters. For example, SYSLIB and
	 * A.B give //SYSLIB   DD DISP=SHR,DSN=A.B. A name longer than eight characters is not cut
	 * short, so the columns after it shift.
	 */
	public static final String ZPACKAGING_LINE_JCLIN_DD_CONCAT              = "//%1$-8s DD DISP=SHR,DSN=%2$s";
	/**
	 * Two slashes plus nine spaces put DD in the same column as in the padded first line. The
	 * pattern refers only to %2$s, yet it still needs at least two arguments, or String.format
	 * throws MissingFormatArgumentException.
	 */
	public static final String ZPACKAGING_LINE_JCLIN_DD_CONCAT_NEXT         = "//         DD DISP=SHR,DSN=%2$s";
	/**
	 * This line has the same text as ZPACKAGING_LINE_JCLIN_DD_CONCAT; only the constant name
	 * differs.
	 */
	public static final String ZPACKAGING_LINE_JCLIN_DD_EXISTING            = "//%1$-8s DD DISP=SHR,DSN=%2$s";
	/**
	 * For a temporary DD the second argument is the UNIT value. Further parameters go on the PARM
	 * continuation lines that follow it.
	 */
	public static final String ZPACKAGING_LINE_JCLIN_DD_TEMPORARY           = "//%1$-8s DD UNIT=%2$s";
	public static final String ZPACKAGING_LINE_JCLIN_DD_TEMPORARY_PARM      = "//            %s";
	public static final String ZPACKAGING_LINE_JCLIN_DD_SYSLIN              = "//SYSLIN   DD *";
	public static final String ZPACKAGING_LINE_JCLIN_DD_SYSLIN_END          = "/*";
	public static final String ZPACKAGING_LINE_JCLIN_DD_SYSPRINT            = "//SYSPRINT DD SYSOUT=%s";
	/**
	 * A job ends with the JCL null statement, which is just // with nothing after it.
	 */
	public static final String ZPACKAGING_LINE_JCLIN_JOB_END                = "//";
	/**
	 * %1$04d needs an integer argument, since a String throws IllegalFormatConversionException,
	 * and pads it with zeros to four digits. For example, 7 and X give //STEP0007 EXEC PGM=X,.
	 * Keep step numbers at or below 9999, so the step name stays within the eight characters JCL
	 * allows. The trailing comma continues the statement onto the PARM line.
	 */
	public static final String ZPACKAGING_LINE_JCLIN_STEP                   = "//STEP%1$04d EXEC PGM=%2$s,";
	public static final String ZPACKAGING_LINE_JCLIN_PARM                   = "// PARM=(%s)";

	/**
	 * The parameter names are bare keys. They equal the last part of the matching
	 * ZPACKAGING_ATTR_TRAN_ASM_VAR_* attribute, and the first three letters tell which translator
	 * they belong to.
	 */
	public static final String ZPACKAGING_PARAMETER_ASM_CMP_ADATA= "CMPADATA";
	public static final String ZPACKAGING_PARAMETER_ASM_CMP_OTHER= "CMPOTHER";
	public static final String ZPACKAGING_PARAMETER_ASM_CMP_RENT = "CMPRENT";
	public static final String ZPACKAGING_PARAMETER_ASM_CMP_TERM = "CMPTERM";
	public static final String ZPACKAGING_PARAMETER_ASM_CMP_USING= "CMPUSING";
	public static final String ZPACKAGING_PARAMETER_ASM_CMP_XREF = "CMPXREF";
	public static final String ZPACKAGING_PARAMETER_ASM_LNK_CALL = "LNKCALL";
	public static final String ZPACKAGING_PARAMETER_ASM_LNK_LET  = "LNKLET";
	public static final String ZPACKAGING_PARAMETER_ASM_LNK_OTHER= "LNKOTHER";
	public static final String ZPACKAGING_PARAMETER_ASM_LNK_REUS = "LNKREUS";
	public static final String ZPACKAGING_PARAMETER_ASM_LNK_XREF = "LNKXREF";
	public static final String ZPACKAGING_PARAMETER_ASM_PRT_OTHER= "PRTOTHER";
	public static final String ZPACKAGING_PARAMETER_ASM_SLD_OTHER= "SLDOTHER";
	public static final String ZPACKAGING_PARAMETER_ASM_SLX_OTHER= "SLXOTHER";

	/**
	 * DD parameter fragments have no leading comma, so the caller adds separators when it joins
	 * several of them.
	 */
	public static final String ZPACKAGING_PARAMETER_JCL_DD_BLKSIZE= "BLKSIZE=%s";
	public static final String ZPACKAGING_PARAMETER_JCL_DD_DCB    = "DCB=(%s)";
	public static final String ZPACKAGING_PARAMETER_JCL_DD_DSORG  = "DSORG=%s";
	/**
	 * PO and PS are the values meant for the DSORG=%s fragment.
	 */
	public static final String ZPACKAGING_PARAMETER_JCL_DD_DSORG_PO = "PO";
	public static final String ZPACKAGING_PARAMETER_JCL_DD_DSORG_PS = "PS";
	public static final String ZPACKAGING_PARAMETER_JCL_DD_LRECL  = "LRECL=%s";
	public static final String ZPACKAGING_PARAMETER_JCL_DD_RECFM  = "RECFM=%s";
	/**
	 * The SPACE patterns place their arguments differently. SPACE_SPC with CYL, 5 and 1 gives
	 * SPACE=(CYL,(5,1)); SPACE_SPCDIR with CYL, 5, 1 and 10 gives SPACE=(CYL,(5,1,10)); SPACE_DIR
	 * puts its three values in one flat list with no inner parentheses.
	 */
	public static final String ZPACKAGING_PARAMETER_JCL_DD_SPACE  = "SPACE=(%1$s,%2$s)";
	public static final String ZPACKAGING_PARAMETER_JCL_DD_SPACE_DIR = "SPACE=(%1$s,%2$s,%3$s)";
	public static final String ZPACKAGING_PARAMETER_JCL_DD_SPACE_SPC = "SPACE=(%1$s,(%2$s,%3$s))";
	public static final String ZPACKAGING_PARAMETER_JCL_DD_SPACE_SPCDIR = "SPACE=(%1$s,(%2$s,%3$s,%4$s))";

	/**
	 * The path is built at compile time from the config folder and the properties file name,
	 * giving /config/project.properties with a leading slash.
	 */
	public static final String ZPACKAGING_PATH_PROJECT_PROPERTIES     = "/"+ZPACKAGING_FOLDER_CONFIG+"/"+ZPACKAGING_FILE_PROJECT_PROPERTIES;
	
	/**
	 * Data set name patterns start from a base name. The S forms add a two-digit index from an
	 * integer. For example, String.format(ZPACKAGING_PATTERN_DSN_ASM_CMP_SYSLIBS, "P", 3) gives
	 * P.compiler.SYSLIB.DSN03, and an index of 100 or more widens to three digits.
	 */
	public static final String ZPACKAGING_PATTERN_DSN_ASM_CMP_SYSLIB  = "%1$s.compiler.SYSLIB";
	/**
	 * Only the compiler SYSLIB patterns have a .personal variant; the TASKLIB patterns do not.
	 */
	public static final String ZPACKAGING_PATTERN_DSN_ASM_CMP_SYSLIB_P= "%1$s.compiler.SYSLIB.personal";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_CMP_SYSLIBS = "%1$s.compiler.SYSLIB.DSN%2$02d";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_CMP_SYSLIBS_P= "%1$s.compiler.SYSLIB.DSN%2$02d.personal";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_CMP_TASKLIB = "%1$s.compiler.TASKLIB";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_CMP_TASKLIBS= "%1$s.compiler.TASKLIB.DSN%2$02d";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_LNK_TASKLIB = "%1$s.linkedit.TASKLIB";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_LNK_TASKLIBS= "%1$s.linkedit.TASKLIB.DSN%2$02d";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_PRT_TASKLIB = "%1$s.sysprint.TASKLIB";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_PRT_TASKLIBS= "%1$s.sysprint.TASKLIB.DSN%2$02d";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_SLD_TASKLIB = "%1$s.sldlogic.TASKLIB";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_SLD_TASKLIBS= "%1$s.sldlogic.TASKLIB.DSN%2$02d";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_SLX_TASKLIB = "%1$s.sldcsect.TASKLIB";
	public static final String ZPACKAGING_PATTERN_DSN_ASM_SLX_TASKLIBS= "%1$s.sldcsect.TASKLIB.DSN%2$02d";
	/**
	 * The zFolder pattern takes one plain %s and appends .compiler.SYSIN.zFolder to it.
	 */
	public static final String ZPACKAGING_PATTERN_ZFOLDER_ASM         = "%s.compiler.SYSIN.zFolder";

	/**
	 * These are the property keys; their values are read elsewhere. Keys are case-sensitive, so
	 * debugOn and debugon are different keys.
	 */
	public static final String ZPACKAGING_PROPERTY_DBG_DEBUGON       = "debugOn";
	public static final String ZPACKAGING_PROPERTY_DBG_TIMERON       = "timerOn";
	public static final String ZPACKAGING_PROPERTY_DEBUG_DEBUG       = "debug";
	public static final String ZPACKAGING_PROPERTY_DEBUG_ITEMS       = "items";
	public static final String ZPACKAGING_PROPERTY_DEBUG_TIMER       = "timer";
	public static final String ZPACKAGING_PROPERTY_DEBUG_TRACE       = "trace";
	/**
	 * This constant is only the key name for the password property and holds no credential.
	 */
	public static final String ZPACKAGING_PROPERTY_PASSWORD          = "password";
	public static final String ZPACKAGING_PROPERTY_PRODUCT           = "product";
	public static final String ZPACKAGING_PROPERTY_PRODUCT_DESC      = "productDescription";
	public static final String ZPACKAGING_PROPERTY_PRODUCT_ID        = "productId";
	public static final String ZPACKAGING_PROPERTY_PRODUCT_NAME      = "productName";
	public static final String ZPACKAGING_PROPERTY_PROJECT_AREA      = "projectArea";
	public static final String ZPACKAGING_PROPERTY_REPOSITORY_ADDRESS= "repositoryAddress";
	public static final String ZPACKAGING_PROPERTY_USERID            = "userId";
	
	/**
	 * Resource names are DD names. The compiler and linkedit constants both equal SYSPRINT, and
	 * the SLX and PRT constants both equal SYSEXEC, so the value alone cannot tell which
	 * translator a resource belongs to.
	 */
	public static final String ZPACKAGING_RESOURCE_SYSLIB            = "SYSLIB";
	public static final String ZPACKAGING_RESOURCE_TASKLIB           = "TASKLIB";
	public static final String ZPACKAGING_RESOURCE_ASM_CMP_SYSIN     = "SYSIN";
	public static final String ZPACKAGING_RESOURCE_ASM_CMP_SYSLIN    = "SYSLIN";
	public static final String ZPACKAGING_RESOURCE_ASM_CMP_SYSPRINT  = "SYSPRINT";
	public static final String ZPACKAGING_RESOURCE_ASM_LNK_SYSLMOD   = "SYSLMOD";
	public static final String ZPACKAGING_RESOURCE_ASM_LNK_SYSPRINT  = "SYSPRINT";
	public static final String ZPACKAGING_RESOURCE_ASM_SLD_SLDLOGIC  = "SLDLOGIC";
	public static final String ZPACKAGING_RESOURCE_ASM_SLX_SYSEXEC   = "SYSEXEC";
	public static final String ZPACKAGING_RESOURCE_ASM_PRT_SYSEXEC   = "SYSEXEC";
		
	/**
	 * Tokens are literal placeholders wrapped in @ signs, replaced in template text by plain
	 * string search. A token whose text is changed here stops matching the templates that still
	 * use the old text.
	 */
	public static final String ZPACKAGING_TOKEN_ATTRIBUTES_LANGUAGE  = "@ATTRIBUTES_LANGUAGE@";
	public static final String ZPACKAGING_TOKEN_ATTRIBUTES_RESOURCE  = "@ATTRIBUTES_RESOURCE@";
	public static final String ZPACKAGING_TOKEN_ATTRIBUTES_TRANSLATOR= "@ATTRIBUTES_TRANSLATOR@";
	public static final String ZPACKAGING_TOKEN_ENGINE_ID            = "@ENGINE_ID@";
	public static final String ZPACKAGING_TOKEN_ENGINE_DESC          = "@ENGINE_DESC@";
	public static final String ZPACKAGING_TOKEN_JCLIN_CPYR           = "@JCLIN_CPYR@";
	public static final String ZPACKAGING_TOKEN_JCLIN_DD             = "@JCLIN_DD@";
	public static final String ZPACKAGING_TOKEN_JCLIN_IS             = "@JCLIN_IS@";
	public static final String ZPACKAGING_TOKEN_JCLIN_JOB            = "@JCLIN_JOB@";
	public static final String ZPACKAGING_TOKEN_JCLIN_PARM           = "@JCLIN_PARM@";
	public static final String ZPACKAGING_TOKEN_JCLIN_STEP           = "@JCLIN_STEP@";
	public static final String ZPACKAGING_TOKEN_LANGUAGE_ID          = "@LANGUAGE_ID@";
	/**
	 * The token text ends in DSDEFRULE even though the constant name ends in DSDEF, so search
	 * templates for the text, not for the constant name.
	 */
	public static final String ZPACKAGING_TOKEN_METADATA_DSDEF       = "@METADATA_DSDEFRULE@";
	public static final String ZPACKAGING_TOKEN_PASSWORD             = "@PASSWORD@";
	public static final String ZPACKAGING_TOKEN_PRODUCT              = "@PRODUCT@";
	public static final String ZPACKAGING_TOKEN_PRODUCT_DESC         = "@PRODUCT_DESC@";
	public static final String ZPACKAGING_TOKEN_PRODUCT_ID           = "@PRODUCT_ID@";
	public static final String ZPACKAGING_TOKEN_PRODUCT_NAME         = "@PRODUCT_NAME@";
	public static final String ZPACKAGING_TOKEN_PROJECT              = "@PROJECT@";
	public static final String ZPACKAGING_TOKEN_PROJECT_AREA         = "@PROJECT_AREA@";
	public static final String ZPACKAGING_TOKEN_REPOSITORY_ADDRESS   = "@REPOSITORY_ADDRESS@";
	public static final String ZPACKAGING_TOKEN_RESC_CMP_SYSLIB      = "@RESOURCE_COMPILER_SYSLIB@";
	public static final String ZPACKAGING_TOKEN_RESC_CMP_TASKLIB     = "@RESOURCE_COMPILER_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_RESC_LNK_TASKLIB     = "@RESOURCE_LINKEDIT_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_RESC_PRT_TASKLIB     = "@RESOURCE_SYSPRINT_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_RESC_SLD_TASKLIB     = "@RESOURCE_SLDLOGIC_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_RESC_SLX_TASKLIB     = "@RESOURCE_SLDCSECT_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_CMP_SYSLIB         = "@TRANSLATOR_COMPILER_SYSLIB@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_CMP_SYSLIB_COMPILE = "@TRANSLATOR_COMPILER_SYSLIB_COMPILE@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_CMP_SYSLIB_LIBRARY = "@TRANSLATOR_COMPILER_SYSLIB_LIBRARY@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_CMP_SYSLIB_PACKAGE = "@TRANSLATOR_COMPILER_SYSLIB_PACKAGE@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_CMP_SYSLIB_PRODUCT = "@TRANSLATOR_COMPILER_SYSLIB_PRODUCT@"; 
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_CMP_SYSLIB_REFRESH = "@TRANSLATOR_COMPILER_SYSLIB_REFRESH@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_CMP_SYSLIB_SERVICE = "@TRANSLATOR_COMPILER_SYSLIB_SERVICE@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_CMP_SYSLIB_UNITFVT = "@TRANSLATOR_COMPILER_SYSLIB_UNITFVT@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_CMP_TASKLIB        = "@TRANSLATOR_COMPILER_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_LNK_TASKLIB        = "@TRANSLATOR_LINKEDIT_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_PRT_TASKLIB        = "@TRANSLATOR_SYSPRINT_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_SLD_TASKLIB        = "@TRANSLATOR_SLDLOGIC_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_TRAN_ASM_SLX_TASKLIB        = "@TRANSLATOR_SLDCSECT_TASKLIB@";
	public static final String ZPACKAGING_TOKEN_USERID               = "@USERID@";
	
	/**
	 * Translator names are lowercase. They are the middle segment used by the resource attributes,
	 * the variable attributes, the element tags and the data set name patterns.
	 */
	public static final String ZPACKAGING_TRANSLATOR_ASM_CMP         = "compiler";
	public static final String ZPACKAGING_TRANSLATOR_ASM_LNK         = "linkedit";
	public static final String ZPACKAGING_TRANSLATOR_ASM_PRT         = "sysprint";
	public static final String ZPACKAGING_TRANSLATOR_ASM_SLD         = "sldlogic";
	public static final String ZPACKAGING_TRANSLATOR_ASM_SLX         = "sldcsect";

	/**
	 * The text begins with a newline and indents each line with a tab, so it can be used as the
	 * body of an XML comment. ZSERVICE_XML_COMMENT_COPYRIGHT holds the same text.
	 */
	public static final String ZPACKAGING_XML_COMMENT_COPYRIGHT         = "\n"
			+"	Licensed Materials - Property of Samplesoft\n"
			+"	(c) Copyright Samplesoft 2014, 2017. All Rights Reserved.\n\n"
			+"	Note to U.S. Government Users Restricted Rights:\n"
			+"	Use, duplication or disclosure restricted by GSA ADP Schedule\n"
			+"	Contract with Samplesoft.\n";
	/**
	 * Element names and attribute names of the language description document. Several of the NAME
	 * attributes share the value name, so the element they sit on is what sets them apart.
	 */
	public static final String ZPACKAGING_XML_ELEMENT_LANGUAGE           = "language";
	public static final String ZPACKAGING_XML_ELEMENT_LIBRARIES          = "libraries";
	public static final String ZPACKAGING_XML_ELEMENT_PARAMETER          = "parameter";
	public static final String ZPACKAGING_XML_ELEMENT_PROJECT            = "project";
	public static final String ZPACKAGING_XML_ELEMENT_PROPERTY           = "property";
	public static final String ZPACKAGING_XML_ELEMENT_RESOURCE           = "resource";
	public static final String ZPACKAGING_XML_ELEMENT_TRANSLATOR         = "translator";
	public static final String ZPACKAGING_XML_ELEMENT_ZPACKAGING         = "zPackaging";
	public static final String ZPACKAGING_XML_LANGUAGE_DESCRIPTION       = "description";
	/**
	 * The folder and pattern attributes come in primary and additional forms, and the additional
	 * ones carry the Additional suffix.
	 */
	public static final String ZPACKAGING_XML_LANGUAGE_FOLDER_ADDITIONAL = "folderAdditional";
	public static final String ZPACKAGING_XML_LANGUAGE_FOLDER_PRIMARY    = "folderPrimary";
	public static final String ZPACKAGING_XML_LANGUAGE_ID                = "id";
	public static final String ZPACKAGING_XML_LANGUAGE_NAME              = "name";
	public static final String ZPACKAGING_XML_LANGUAGE_PATTERN_ADDITIONAL= "patternAdditional";
	public static final String ZPACKAGING_XML_LANGUAGE_PATTERN_PRIMARY   = "patternPrimary";
	public static final String ZPACKAGING_XML_LANGUAGE_PREFIX            = "prefix";
	public static final String ZPACKAGING_XML_LANGUAGE_SIZE              = "size";
	public static final String ZPACKAGING_XML_LANGUAGE_TYPE              = "type";
	public static final String ZPACKAGING_XML_LANGUAGE_ZFOLDERNAME       = "zFolderName";
	public static final String ZPACKAGING_XML_LIBRARIES_NAME             = "name";
	public static final String ZPACKAGING_XML_PARAMETER_NAME             = "name";
	public static final String ZPACKAGING_XML_PROJECT_NAME               = "name";
	public static final String ZPACKAGING_XML_PROPERTY_NAME              = "name";
	public static final String ZPACKAGING_XML_TRANSLATOR_NAME            = "name";
	public static final String ZPACKAGING_XML_RESOURCE_NAME              = "name";
	public static final String ZPACKAGING_XML_RESOURCE_ZFOLDER           = "zFolder";
	/**
	 * The schema path is relative with no leading slash, and its file name matches the location
	 * half of the schemaLocation value.
	 */
	public static final String ZPACKAGING_XSD_LANGUAGE                   = "schema/zPackaging.language.xsd";
	
	/**
	 * The plain xmlns attribute takes the default namespace value, which is the same namespace
	 * that the schemaLocation value names first.
	 */
	public static final String ZPACKAGING_XML_ZPACKAGING_XMLNS            = "xmlns";
	public static final String ZPACKAGING_XML_ZPACKAGING_XMLNS_VALUE      = "com.ibm.team.enterprise.smpe.client.packaging.language";
	public static final String ZPACKAGING_XML_ZPACKAGING_XSI_NS           = "xmlns:xsi";
	/**
	 * This is the reserved namespace URI for namespace declarations, which DOM requires when
	 * setAttributeNS creates an xmlns:xsi attribute.
	 */
	public static final String ZPACKAGING_XML_ZPACKAGING_XSI_URI          = "http://www.w3.org/2000/xmlns/";
	/**
	 * XSI_VALUE and XSISCHEMA_URI hold the same schema-instance namespace: one is the value of the
	 * xmlns:xsi declaration, the other is the namespace URI under which xsi:schemaLocation is set.
	 */
	public static final String ZPACKAGING_XML_ZPACKAGING_XSI_VALUE        = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String ZPACKAGING_XML_ZPACKAGING_XSISCHEMA_NS     = "xsi:schemaLocation";
	public static final String ZPACKAGING_XML_ZPACKAGING_XSISCHEMA_URI    = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * schemaLocation holds a namespace and a location separated by one space. Here the namespace
	 * equals ZPACKAGING_XML_ZPACKAGING_XMLNS_VALUE and the location equals the file name of
	 * ZPACKAGING_XSD_LANGUAGE.
	 */
	public static final String ZPACKAGING_XML_ZPACKAGING_XSI_SCHEMA_VALUE = "com.ibm.team.enterprise.smpe.client.packaging.language zPackaging.language.xsd";

	// ZSERVICE CONSTANTS

	public static final String ZSERVICE_XML_COMMENT_COPYRIGHT         = "\n"
			+"	Licensed Materials - Property of Samplesoft\n"
			+"	(c) Copyright Samplesoft 2014, 2017. All Rights Reserved.\n\n"
			+"	Note to U.S. Government Users Restricted Rights:\n"
			+"	Use, duplication or disclosure restricted by GSA ADP Schedule\n"
			+"	Contract with Samplesoft.\n";

	/**
	 * Element names for the service document. They are lowercase, and XML tag names are
	 * case-sensitive.
	 */
	public static final String ZSERVICE_XML_ELEMENT_COMMENT         = "comment";
	public static final String ZSERVICE_XML_ELEMENT_DEL             = "del";
	public static final String ZSERVICE_XML_ELEMENT_FUNCTION        = "function";
	public static final String ZSERVICE_XML_ELEMENT_LEVEL           = "level";
	/**
	 * The constant is named NPR, but its value is npre.
	 */
	public static final String ZSERVICE_XML_ELEMENT_NPR             = "npre";
	public static final String ZSERVICE_XML_ELEMENT_PARTVERSION     = "partversion";
	public static final String ZSERVICE_XML_ELEMENT_PRE             = "pre";
	public static final String ZSERVICE_XML_ELEMENT_RELATIONSHIP    = "relationship";
	public static final String ZSERVICE_XML_ELEMENT_RELFILE         = "relfile";
	public static final String ZSERVICE_XML_ELEMENT_REQ             = "req";
	public static final String ZSERVICE_XML_ELEMENT_SUP             = "sup";
	public static final String ZSERVICE_XML_ELEMENT_SYSMOD          = "sysmod";
	public static final String ZSERVICE_XML_ELEMENT_TYPESELECTOR    = "typeselector";
	/**
	 * and, or and not are element names like the others here; the constants hold only the tag
	 * text.
	 */
	public static final String ZSERVICE_XML_ELEMENT_AND             = "and";
	public static final String ZSERVICE_XML_ELEMENT_OR              = "or";
	public static final String ZSERVICE_XML_ELEMENT_NOT             = "not";

	/**
	 * Attribute names on the function element. Several of them, such as dels, pres, reqs and sups,
	 * are plural forms of element names defined above.
	 */
	public static final String ZSERVICE_XML_FUNCTION_APARSFIXED     = "aparsfixed";
	public static final String ZSERVICE_XML_FUNCTION_COMMENT        = "comment";
	public static final String ZSERVICE_XML_FUNCTION_DELS           = "dels";
	public static final String ZSERVICE_XML_FUNCTION_DESCRIPTION    = "description";
	public static final String ZSERVICE_XML_FUNCTION_FESN           = "fesn";
	public static final String ZSERVICE_XML_FUNCTION_NAME           = "name";
	public static final String ZSERVICE_XML_FUNCTION_NPRES          = "npres";
	public static final String ZSERVICE_XML_FUNCTION_PARENT         = "parent";
	public static final String ZSERVICE_XML_FUNCTION_PLATFORM       = "platform";
	public static final String ZSERVICE_XML_FUNCTION_PRES           = "pres";
	public static final String ZSERVICE_XML_FUNCTION_REQS           = "reqs";
	public static final String ZSERVICE_XML_FUNCTION_RFDSNPFX       = "rfdsnpfx";
	public static final String ZSERVICE_XML_FUNCTION_SCP            = "scp";
	public static final String ZSERVICE_XML_FUNCTION_SREL           = "srel";
	public static final String ZSERVICE_XML_FUNCTION_SUPS           = "sups";
	/**
	 * Platform values are uppercase codes for the function platform attribute.
	 */
	public static final String ZSERVICE_XML_FUNCTION_PLATFORM_ZOS   = "ZOS";
	public static final String ZSERVICE_XML_FUNCTION_PLATFORM_VSE   = "VSE";
	public static final String ZSERVICE_XML_FUNCTION_PLATFORM_VM    = "VM";

	/**
	 * Attribute names on the level element. The constant NAME maps to levelname, not to name.
	 */
	public static final String ZSERVICE_XML_LEVEL_CHANGETEAM        = "changeteam";
	public static final String ZSERVICE_XML_LEVEL_LEVELSUPS         = "levelsups";
	public static final String ZSERVICE_XML_LEVEL_MIFURI            = "mifuri";
	public static final String ZSERVICE_XML_LEVEL_NAME              = "levelname";
	public static final String ZSERVICE_XML_LEVEL_NEVERSUP          = "neversup";
	public static final String ZSERVICE_XML_LEVEL_PAXURI            = "paxuri";
	public static final String ZSERVICE_XML_LEVEL_READMEURI         = "readmeuri";
	public static final String ZSERVICE_XML_LEVEL_RELEASE           = "release";
	public static final String ZSERVICE_XML_LEVEL_STATUS            = "status";
	public static final String ZSERVICE_XML_LEVEL_TIMESTAMP         = "timestamp";
	public static final String ZSERVICE_XML_LEVEL_TYPE              = "type";
	public static final String ZSERVICE_XML_LEVEL_URI               = "uri";
	public static final String ZSERVICE_XML_LEVEL_USER              = "user";
	public static final String ZSERVICE_XML_LEVEL_VRM               = "vrm";
	/**
	 * Level status values are uppercase and compared as exact strings, so a value in any other
	 * case matches none of them.
	 */
	public static final String ZSERVICE_XML_LEVEL_STATUS_BAD        = "BAD";
	public static final String ZSERVICE_XML_LEVEL_STATUS_CANCELLED  = "CANCELLED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_COMMITTED  = "COMMITTED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_COMMITTING = "COMMITTING";
	public static final String ZSERVICE_XML_LEVEL_STATUS_CREATED    = "CREATED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_DEFINED    = "DEFINED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_ERROR      = "ERROR";
	public static final String ZSERVICE_XML_LEVEL_STATUS_FINALIZED  = "FINALIZED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_IMPORTED   = "IMPORTED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_PACKAGED   = "PACKAGED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_RETURNED   = "RETURNED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_SHIPPED    = "SHIPPED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_STALE      = "STALE";
	public static final String ZSERVICE_XML_LEVEL_STATUS_TESTED     = "TESTED";
	public static final String ZSERVICE_XML_LEVEL_STATUS_TESTING    = "TESTING";
	/**
	 * Level types are a superset of the sysmod types further down: they also include APAR.
	 */
	public static final String ZSERVICE_XML_LEVEL_TYPE_APAR         = "APAR";
	public static final String ZSERVICE_XML_LEVEL_TYPE_FUNCTION     = "FUNCTION";
	public static final String ZSERVICE_XML_LEVEL_TYPE_PTF          = "PTF";
	public static final String ZSERVICE_XML_LEVEL_TYPE_RAW          = "RAW";
	public static final String ZSERVICE_XML_LEVEL_TYPE_USERMOD      = "USERMOD";

	/**
	 * Attribute names on the partversion element. The constant DISTYPE maps to the text disttype.
	 */
	public static final String ZSERVICE_XML_PARTVERSION_DELETED     = "deleted";
	public static final String ZSERVICE_XML_PARTVERSION_DISTYPE     = "disttype";
	public static final String ZSERVICE_XML_PARTVERSION_MCS         = "mcs";
	public static final String ZSERVICE_XML_PARTVERSION_MOVED       = "moved";
	public static final String ZSERVICE_XML_PARTVERSION_NAME        = "name";
	public static final String ZSERVICE_XML_PARTVERSION_REVISION    = "revision";
	public static final String ZSERVICE_XML_PARTVERSION_SIZE        = "size";
	public static final String ZSERVICE_XML_PARTVERSION_STATUS      = "status";
	public static final String ZSERVICE_XML_PARTVERSION_TYPE        = "type";
	/**
	 * VPL is one value of the partversion type attribute.
	 */
	public static final String ZSERVICE_XML_PARTVERSION_TYPE_VPL    = "VPL";
	public static final String ZSERVICE_XML_PARTVERSION_UPDATED     = "updated";
	public static final String ZSERVICE_XML_PARTVERSION_URI         = "uri";
	/**
	 * Partversion status values are the uppercase actions ADD, DELETE and MODIFY.
	 */
	public static final String ZSERVICE_XML_PARTVERSION_STATUS_ADD  = "ADD";
	public static final String ZSERVICE_XML_PARTVERSION_STATUS_DELETE= "DELETE";
	public static final String ZSERVICE_XML_PARTVERSION_STATUS_MODIFY= "MODIFY";

	/**
	 * Both relationship attributes are lowercase keys; srel also appears as a function attribute
	 * name.
	 */
	public static final String ZSERVICE_XML_RELATIONSHIP_FMID       = "fmid";
	public static final String ZSERVICE_XML_RELATIONSHIP_SREL       = "srel";

	/**
	 * Attribute names on the relfile element.
	 */
	public static final String ZSERVICE_XML_RELFILE_ALLOCATION      = "allocation";
	public static final String ZSERVICE_XML_RELFILE_BINDPARMS       = "bindparms";
	public static final String ZSERVICE_XML_RELFILE_DONOR           = "donor";
	public static final String ZSERVICE_XML_RELFILE_NUMBER          = "number";

	/**
	 * Attribute names on the sysmod element; several of them end in uri.
	 */
	public static final String ZSERVICE_XML_SYSMOD_APAR             = "apar";
	public static final String ZSERVICE_XML_SYSMOD_APARDESURI       = "apardesuri";
	public static final String ZSERVICE_XML_SYSMOD_COVERLETTER      = "coverletter";
	public static final String ZSERVICE_XML_SYSMOD_EDCURI           = "edcuri";
	public static final String ZSERVICE_XML_SYSMOD_NAME             = "name";
	public static final String ZSERVICE_XML_SYSMOD_SHIPPTFURI       = "shipptfuri";
	public static final String ZSERVICE_XML_SYSMOD_SMPMCS           = "smpmcs";
	public static final String ZSERVICE_XML_SYSMOD_TYPE             = "type";
	public static final String ZSERVICE_XML_SYSMOD_URI              = "uri";
	/**
	 * Sysmod types repeat four of the level types with the same text, so a value that matches one
	 * list also matches the other, except APAR.
	 */
	public static final String ZSERVICE_XML_SYSMOD_TYPE_FUNCTION    = "FUNCTION";
	public static final String ZSERVICE_XML_SYSMOD_TYPE_PTF         = "PTF";
	public static final String ZSERVICE_XML_SYSMOD_TYPE_RAW         = "RAW";
	public static final String ZSERVICE_XML_SYSMOD_TYPE_USERMOD     = "USERMOD";

	/**
	 * The typeselector element has one attribute, named type.
	 */
	public static final String ZSERVICE_XML_TYPESELECTOR_TYPE       = "type";

}
