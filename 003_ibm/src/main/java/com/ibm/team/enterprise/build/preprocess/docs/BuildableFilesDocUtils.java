/*
 * Turns named elements from a buildable-files XML document into setter calls on input and output
 * build-file models, and defines the element, attribute, prefix and namespace names used for those
 * documents. addInputInfo and addOutputInfo each resolve a simple element name to a constant of
 * their own enum by linear search, then switch on that constant to convert the text value (plain
 * string, timestamp, UUID, item handle or boolean) and store it. The class is abstract: subclasses
 * supply the enter and exit tracing hooks, which getPropertyName calls around its work, while the
 * object-library and build-path methods here are empty defaults. No state is shared beyond static
 * constants and the logger.
 */
package com.ibm.team.enterprise.build.preprocess.docs;

import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.common.docs.IEnterpriseBuildDoc;
import com.ibm.team.enterprise.build.preprocess.service.utils.IBuildableFilesUtil;
import com.ibm.team.enterprise.services.common.IBuildableFile;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.IVariable;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BuildableFilesDocUtils implements IBuildableFilesUtil, IEnterpriseBuildDoc
{
	public static final Log logger			= LogFactory.getLog(BuildableFilesDocUtils.class);
	
	public static final String BUILDABLE_FILES_PREFIX = "buildableFiles"; //$NON-NLS-1$
	public static final String BUILDABLE_FILES_2_PREFIX = "buildableFiles2"; //$NON-NLS-1$
	/**
	 * Joins the prefix with the extension, giving "buildableFiles.xml"; the constant below gives
	 * "buildableFiles2.xml" the same way.
	 */
	public static final String BUILDABLE_FILES_FILE_NAME = BUILDABLE_FILES_PREFIX + ".xml"; //$NON-NLS-1$
	public static final String BUILDABLE_FILES_FILE_NAME2 = BUILDABLE_FILES_2_PREFIX + ".xml"; //$NON-NLS-1$
	public static final String BUILDABLE_NS = "http://www.ibm.com/team/enterprise/build/buildablefiles/1.0/"; //$NON-NLS-1$
	/**
	 * Unlike the inputs, outputs and parserOutputs prefixes, this one already carries its trailing
	 * colon, so callers append a name to it directly.
	 */
	public static final String BF_PREFIX = "bf:"; //$NON-NLS-1$
	public static final String INPUTS_PREFIX = "inputs"; //$NON-NLS-1$
	public static final String OUTPUTS_PREFIX = "outputs"; //$NON-NLS-1$
	public static final String PARSEROUTPUTS_PREFIX = "parserOutputs"; //$NON-NLS-1$
	public static final String RDF_PREFIX = "rdf"; //$NON-NLS-1$

	public static final String DEPENDENCY_SET_PREFIX = "ds"; //$NON-NLS-1$
	public static final String DEPENDENCY_SET_NAMESPACE = "http://www.ibm.com/team/enterprise/build/dependencyset/1.0/"; //$NON-NLS-1$

	public static final String USER_VARIABLE_PREFIX = "team.enterprise.build.var."; //$NON-NLS-1$
	
	public static final String ELEMENT_COMPONENT = "component"; //$NON-NLS-1$
	public static final String ELEMENT_PROJECT = "project"; //$NON-NLS-1$
	public static final String ELEMENT_FILE = "file"; //$NON-NLS-1$
	public static final String ELEMENT_DEPSET = "dependency-set"; //$NON-NLS-1$
	public static final String ELEMENT_WORKITEMS = "workItems"; //$NON-NLS-1$
	public static final String ELEMENT_WORKITEM = "workItem"; //$NON-NLS-1$
	public static final String ELEMENT_PARSER_OUTPUTS = "parserOutputs"; //$NON-NLS-1$
	public static final String ELEMENT_OUTPUTS = "outputs"; //$NON-NLS-1$
	public static final String ELEMENT_VBLES = "variables"; //$NON-NLS-1$
	public static final String ELEMENT_VBLE = "variable"; //$NON-NLS-1$
	public static final String ELEMENT_VBLE_NAME = "name"; //$NON-NLS-1$
	public static final String ELEMENT_VBLE_VALUE = "value"; //$NON-NLS-1$

	public static final String ATT_NAME = "name"; //$NON-NLS-1$
	public static final String ATT_UUID = "uuid"; //$NON-NLS-1$
	public static final String ATT_PARSETYPE = "parseType"; //$NON-NLS-1$

	
	/**
	 * Sets the value of the named XML element on the input build file.
	 * Unknown element names are ignored.
	 */
	public static void addInputInfo(final String elemName, final String value, final IInputBuildFile inputFile)
	{
		// The lookup returns null for an unknown or null name, and the check below keeps that null
		// out of the switch, where switching on a null enum would throw a NullPointerException.
		InputFile_Element inputEl = BuildableFilesDocUtils.getInputElementFromName(elemName);
		
		if(inputEl != null)
		{
			// COMP_NAME has no case here, so a componentName element reaches the default branch
			// and sets nothing.
			switch(inputEl)
			{
				case BUILDFILE:
					inputFile.setBuildFile(value);
					break;
					
				case BUILDPATH:
					inputFile.setBuildPath(value);
					break;

				case PROMO_BUILDPATH:
					inputFile.setPromotionBuildPath(value);
					break;
					
				case TYPE:
					inputFile.setType(value);
					break;

				case TIMESTAMP:
					// Timestamp.valueOf accepts only the JDBC escape form yyyy-[m]m-[d]d
					// hh:mm:ss[.f...]; any other text throws IllegalArgumentException, which
					// propagates to the caller and leaves this field unset.
					inputFile.setTimestamp(Timestamp.valueOf(value));
					break;

				case INPUT_TYPE:
					inputFile.setInputType(value);
					break;

				case UUID:
					// Builds a file item handle from the UUID text alone; the file's state is
					// stored separately when a stateUuid element is processed.
					IVersionableHandle vh = (IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(value), null);
					inputFile.setFile(vh);
					break;

				case STATE_UUID:
					inputFile.setFileStateUUID(UUID.valueOf(value));
					break;

				case MODULE:
					inputFile.setModule(value);
					break;

				case SRVC_PROGRAM:
					inputFile.setServiceProgram(value);
					break;

				case COMP_UUID:
					// The component is likewise recorded as a handle built from its UUID, not as a
					// name.
					IComponentHandle ch = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(value), null);
					inputFile.setComponent(ch);					
					break;

				case PATH_NAME:
					inputFile.setPathName(value);
					break;

				case RES_DEF_ID:
					inputFile.setResourceDefinitionUUID(UUID.valueOf(value));
					break;
				
				case RES_DEF_STATE_ID:
					inputFile.setResourceDefinitionStateUUID(UUID.valueOf(value));
					break;

				case SCM_LOCATION:
					inputFile.setSCMLocation(value);
					break;

				case HFS:
					// Boolean.valueOf yields true only for "true" in any letter case; every other
					// string, and null, yields false.
					inputFile.setHFS(Boolean.valueOf(value));
					break;
					
				case PARSEROUTPUT_BUILDPATH:
					inputFile.setParserOutputBuildPath(value);
					break;
				
				default: 
					break;
			}
		}
	}
	


	/**
	 * Sets the value of the named XML element on the output build file.
	 * Unknown element names are ignored.
	 */
	public static void addOutputInfo(final String elemName, final String value, final IOutputBuildFile outFile)
	{
		// Although named inputEl, this holds an OutputFile_Element, resolved against the output
		// enum's names.
		OutputFile_Element inputEl = BuildableFilesDocUtils.getOutputElementFromName(elemName);
		
		if(inputEl != null)
		{
			// DEPLOY_TYPE has no case here, so a deployType element reaches the default branch and
			// sets nothing.
			switch(inputEl)
			{
				case BUILDFILE:
					outFile.setBuildFile(value);
					break;
					
				case BUILDPATH:
					outFile.setBuildPath(value);
					break;
					
				case PROMO_BUILDPATH:
					outFile.setPromotionBuildPath(value);
					break;
					
				case TYPE:
					outFile.setType(value);
					break;

				case TIMESTAMP:
					outFile.setTimestamp(Timestamp.valueOf(value));
					break;

				case OUTPUT_TYPE:
					outFile.setOutputType(value);
					break;

				case SEQUENTIAL:
					// As with hfs, only "true" in any letter case sets the flag; any other text
					// sets it to false.
					outFile.setSequential(Boolean.valueOf(value));
					break;
				
				case RES_DEF_ID:
					outFile.setResourceDefinitionUUID(UUID.valueOf(value));
					break;
				
				case RES_DEF_STATE_ID:
					outFile.setResourceDefinitionStateUUID(UUID.valueOf(value));
					break;
				case HFS:
					outFile.setHFS(Boolean.valueOf(value));
					break;
								
				default: 
					break;
			}
		}
	}	
	


	/**
	 * @param elemName
	 * @return the InputFile_Element for an XML simpleName.
	 */
	private static InputFile_Element getInputElementFromName(final String elemName)
	{
		// The match is exact and case-sensitive, so "BuildFile" does not match "buildFile". Simple
		// names are unique within this enum, so the first match is the only possible one.
		for(InputFile_Element inputEl : InputFile_Element.values())
		{
			if(inputEl.getSimpleName().equals(elemName))
			{
				return inputEl;
			}
		}
		
		return null;
	}

	/**
	 * @param elemName
	 * @return the OutputFile_Element for an XML simpleName.
	 */
	private static OutputFile_Element getOutputElementFromName(
			final String elemName)
	{
		// Same exact, case-sensitive search over the output names, with null returned when nothing
		// matches.
		for(OutputFile_Element outEl : OutputFile_Element.values())
		{
			if(outEl.getSimpleName().equals(elemName))
			{
				return outEl;
			}
		}
		
		return null;
	}

	/**
	 * Attribute names for a buildable-file element; getQName prefixes them with BF_PREFIX, for
	 * example REBUILD gives "bf:rebuild".
	 */
	public static enum BFile_Attribute
	{
		NAME("name"), //$NON-NLS-1$ 
        UUID("uuid"), //$NON-NLS-1$
        STATE_ID("stateID"), //$NON-NLS-1$
		SOURCE_LIB("srcLib"), //$NON-NLS-1$
		OBJECT_LIB("objLib"), //$NON-NLS-1$
		REBUILD("rebuild"), //$NON-NLS-1$
		REASON("reason"), // Reason For Build //$NON-NLS-1$
		BUILD_PATH("buildPath"), //$NON-NLS-1$
		BUILD_MACRO("buildMacro"), //$NON-NLS-1$
		SEQUENTIAL("sequential"), //$NON-NLS-1$
		LANG_DEF_NAME("langDefName"), //$NON-NLS-1$
		LANG_DEF_STATE_ID("langDefStateId"), //$NON-NLS-1$
		INPUT_TYPE("inputType"), //$NON-NLS-1$
		LANG_CODE("languageCode"), //$NON-NLS-1$
		COMPONENT_UUID("componentUUID"), //$NON-NLS-1$
		CHANGE_DEP_UUID("changedDependencyUUIDs"); //$NON-NLS-1$

		// Fields
		String fAttName;
		
		// Methods
		private BFile_Attribute(String attName)
		{
			this.fAttName = attName;
		}
		
		public String getSimpleName()
		{
			return this.fAttName;
		}
		public String getQName()
		{
			// BF_PREFIX already ends in a colon, so it is joined directly, e.g.
			// "bf:name".
			return BF_PREFIX + this.fAttName;
		}		

	}
	
	public static enum InputFile_Element
	{
		BUILDFILE("buildFile"), //$NON-NLS-1$
		BUILDPATH("buildPath"), //$NON-NLS-1$
		PROMO_BUILDPATH("promotionBuildPath"), //$NON-NLS-1$
		TYPE("type"), //$NON-NLS-1$
		TIMESTAMP("timestamp"), //$NON-NLS-1$
		INPUT_TYPE("inputType"), //$NON-NLS-1$
		UUID("uuid"), //$NON-NLS-1$
		STATE_UUID("stateUuid"), //$NON-NLS-1$
		MODULE("module"), //$NON-NLS-1$
		SRVC_PROGRAM("serviceProgram"), //$NON-NLS-1$
		COMP_UUID("componentUUID"), //$NON-NLS-1$
		COMP_NAME("componentName"), //$NON-NLS-1$
		PATH_NAME("pathName"), //$NON-NLS-1$
		RES_DEF_ID("resourceDefinitionID"), //$NON-NLS-1$
		RES_DEF_STATE_ID("resourceDefinitionStateID"), //$NON-NLS-1$
		SCM_LOCATION("scmLocation"), //$NON-NLS-1$
		HFS("hfs"), //$NON-NLS-1$
	    PARSEROUTPUT_BUILDPATH("parserOutputBuildPath"); //$NON-NLS-1$
		// Fields
		String fElemName;
		
		// Methods
		private InputFile_Element(String attName)
		{
			this.fElemName = attName;
		}
		
		public String getSimpleName()
		{
			return this.fElemName;
		}

		public String getQName()
		{
			// The prefix is fixed to the same text as INPUTS_PREFIX, so BUILDPATH gives
			// "inputs:buildPath".
			return "inputs" + ":" + this.fElemName; //$NON-NLS-1$
		}		


	}
	
	public static enum OutputFile_Element
	{
		BUILDFILE("buildFile"), //$NON-NLS-1$
		BUILDPATH("buildPath"), //$NON-NLS-1$
		PROMO_BUILDPATH("promotionBuildPath"), //$NON-NLS-1$
		TYPE("type"), //$NON-NLS-1$
		TIMESTAMP("timestamp"), //$NON-NLS-1$
		OUTPUT_TYPE("outputType"), //$NON-NLS-1$
		SEQUENTIAL("sequential"), //$NON-NLS-1$
		DEPLOY_TYPE("deployType"), //$NON-NLS-1$
		RES_DEF_ID("resourceDefinitionID"), //$NON-NLS-1$
		RES_DEF_STATE_ID("resourceDefinitionStateID"), //$NON-NLS-1$
		HFS("hfs");  //$NON-NLS-1$

		// Fields
		String fElemName;
		
		// Methods
		private OutputFile_Element(String attName)
		{
			this.fElemName = attName;
		}
		
		public String getSimpleName()
		{
			return this.fElemName;
		}

		/**
		 * Unlike the input enum, the caller chooses the prefix: getQName(OUTPUTS_PREFIX) on
		 * BUILDPATH gives "outputs:buildPath", and getQName(PARSEROUTPUTS_PREFIX) gives
		 * "parserOutputs:buildPath".
		 */
		public String getQName(String prefix)
		{
			return prefix + ":" + this.fElemName; //$NON-NLS-1$
		}		


	}
	
	
	
	/**
	 * @return the value of the translator variable with the given name, or null if there is none.
	 */
	public String getVariableValueFromTranslator(final ITranslator translator, final String name)
	{
		// Names are compared exactly and case-sensitively, and the first variable with a matching
		// name wins.
		List<IVariable> variables = translator.getVariables();
		
		for(IVariable variable : variables)
		{
			if(variable.getName().equals(name))
			{
				return variable.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * Tracing hooks supplied by subclasses; getPropertyName calls enter once on entry and exit
	 * once on each of its return paths.
	 */
	protected abstract void enter(String msg);

	protected abstract void exit(String msg);	

	/**
	 * Default implementation that resolves nothing and returns null; a subclass must override it
	 * to produce an object library.
	 */
	public String resolveObjectLibrary(ILanguageDefinition ld,
			Map<String, String> buildProperties, String buildDefinitionId,
			ISystemDefinitionModelService systemDefinitionService,
			String objectLibUUID) throws TeamRepositoryException
	{
		return null;
	}
	
	public void clearObjectLibraryCache()
	{
		// no-op
	}
	
	public void resolveBuildPath(IBuildableFile buildableFile) {
		// no-op
	}
	

	/**
	 * A utility method to strip the extra cruft from a property name.
	 * @param propertyName
	 * @return the property name without the prepended '${' and the 
	 * 		trailing '}'. 
	 */
	protected String getPropertyName(String propertyName)
	{
		// The input is traced before the null check, so a null name is logged as "null" rather
		// than causing an error.
		enter("getPropertyName - " + propertyName); //$NON-NLS-1$
		if(propertyName == null)
		{
			final String msg = "getPropertyName(1) - " + propertyName; //$NON-NLS-1$
			exit(msg);
			return propertyName;
		}
		// Trimming first lets surrounding whitespace not block the prefix and suffix checks: "
		// ${build.dir} " becomes "${build.dir}" and then "build.dir".
		propertyName = propertyName.trim();

		// The prefix and suffix are removed independently, so "${abc" gives "abc" and "abc}" gives
		// "abc". Each is removed at most once: "${${x}}" gives "${x}".
		if(propertyName.startsWith("${")) //$NON-NLS-1$
		{
			propertyName = propertyName.substring(2);					
		}
		
		if(propertyName.endsWith("}")) //$NON-NLS-1$
		{
			// Only a single closing brace is cut from the end; text inside is left as it is.
			propertyName = propertyName.substring(0, propertyName.length()-1);
		}

		final String msg = "getPropertyName(2) - " + propertyName; //$NON-NLS-1$
		exit(msg);
		return propertyName;
	}	
}
