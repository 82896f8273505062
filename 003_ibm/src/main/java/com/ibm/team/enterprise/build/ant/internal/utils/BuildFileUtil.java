/*
 * Converts build-file records between the repository's input and output build-file items and the
 * BuildFileXMLModel used in build reports, and decides whether a dataset member is left out of
 * parser output. The XML model holds identifiers as UUID strings and times as epoch milliseconds.
 * The getXMLModel methods turn UUID objects and Timestamps into those forms, and the FromXMLModel
 * methods parse them back, setting only fields whose strings are non-empty. Each converter returns
 * null for a null argument and fills a freshly created item or model. The exclusion check reads an
 * Ant project property and hands it to the comma-separated wildcard matcher at the end.
 */
package com.ibm.team.enterprise.build.ant.internal.utils;

import com.ibm.team.enterprise.build.ant.tasks.InitTask;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.InputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.OutputBuildFile;
import com.ibm.team.enterprise.build.common.buildreport.BuildFileXMLModel;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Utility class for BuildFiles
 */
public class BuildFileUtil {
	
	public static final String TYPE_SELF = "SELF"; //$NON-NLS-1$
	public static final String TYPE_COPY = "COPY";	 //$NON-NLS-1$
	public static final String TYPE_OUTPUT = "OUTPUT"; //$NON-NLS-1$
	public static final String TYPE_OBJ = "OBJ"; //$NON-NLS-1$
	/**
	 * Separator between rules in the exclude name filter.
	 */
	private static final String COMMA = ","; //$NON-NLS-1$
	
	/**
	 * Given an IInputBuildFile, return a corresponding BuildFileXMLModel with the same values.
	 * @param IInputFile
	 * @return BuildFileXMLModel
	 */
	public static BuildFileXMLModel getXMLModelFromInputBuildFile(IInputBuildFile IInputFile) throws Exception {
		// Null in gives null out, so callers can pass optional entries straight through.
		if (IInputFile == null) {
			return null;
		}
		
		BuildFileXMLModel bfXML = new BuildFileXMLModel();
		
		bfXML.setBuildFile(IInputFile.getBuildFile());
		bfXML.setBuildPath(IInputFile.getBuildPath());
		bfXML.setParserOutputBuildPath(IInputFile.getParserOutputBuildPath());
		bfXML.setPromotionBuildPath(IInputFile.getPromotionBuildPath());
		// UUID-valued fields are copied as strings only when present; absent ones are left at the
		// model's default rather than dereferenced.
		if (IInputFile.getResourceDefinitionUUID() != null) {
			bfXML.setResourceDefinitionUUID(IInputFile.getResourceDefinitionUUID().getUuidValue());
		}
		if (IInputFile.getResourceDefinitionStateUUID() != null) {
			bfXML.setResourceDefinitionStateUUID(IInputFile.getResourceDefinitionStateUUID().getUuidValue());
		}
		if (IInputFile.getTimestamp() != null) {
			// Stored as epoch milliseconds; rebuilding with new Timestamp later keeps the
			// millisecond but drops any finer nanoseconds.
			bfXML.setTimestamp(IInputFile.getTimestamp().getTime());
		}
		bfXML.setInputType(IInputFile.getInputType());
		bfXML.setType(IInputFile.getType());
		
		bfXML.setModule(IInputFile.getModule());
		bfXML.setPathName(IInputFile.getPathName());
		bfXML.setScmLocation(IInputFile.getSCMLocation());
		bfXML.setServiceProgram(IInputFile.getServiceProgram());
		
		if (IInputFile.getComponent() != null) {
			// The component is fetched through the team repository held by the InitTask singleton,
			// so that task must already be initialized; the fetch can throw, which is why this
			// method declares throws Exception.
			IItemManager itemManager = InitTask.getInstance().getTeamRepository().itemManager();
			bfXML.setComponentUUID(IInputFile.getComponent().getItemId().getUuidValue());
			// A full fetch is needed only to read the component name; the UUID above comes from
			// the handle alone.
			IComponent component = (IComponent)itemManager.fetchCompleteItem(IInputFile.getComponent(), IItemManager.DEFAULT, null);
			bfXML.setComponentName(component.getName());
		}
		if (IInputFile.getFile() != null) {
			bfXML.setFileUUID(IInputFile.getFile().getItemId().getUuidValue());
		}
		if (IInputFile.getFileStateUUID() != null) {
			bfXML.setFileStateUUID(IInputFile.getFileStateUUID().getUuidValue());
		}
		
		// Reserved is reached through the concrete InputBuildFile, so the argument must be that
		// class or the cast throws ClassCastException.
		bfXML.setReserved(((InputBuildFile)IInputFile).getReserved());
		bfXML.setHFS(IInputFile.isHFS());
		
		return bfXML;
	}
	
	/**
	 * @param bfXML
	 * @return IOutputBuildFile
	 */
	public static IOutputBuildFile getOutputFileFromXMLModel(BuildFileXMLModel bfXML) {
		if (bfXML == null) {
			return null;
		}
		
		// createItem gives a new in-memory item of the output type; nothing is saved here.
		IOutputBuildFile obf = (IOutputBuildFile) IOutputBuildFile.ITEM_TYPE.createItem();
		
		obf.setType(bfXML.getType());
		obf.setBuildFile(bfXML.getBuildFile());
		obf.setBuildPath(bfXML.getBuildPath());
		obf.setPromotionBuildPath(bfXML.getPromotionBuildPath());
		
		// Only a non-empty string is parsed by UUID.valueOf; null or empty leaves the field unset
		// on the item.
		if (bfXML.getResourceDefinitionUUID() != null && bfXML.getResourceDefinitionUUID().length() > 0) {
			obf.setResourceDefinitionUUID(UUID.valueOf(bfXML.getResourceDefinitionUUID()));
		}
		if (bfXML.getResourceDefinitionStateUUID() != null && bfXML.getResourceDefinitionStateUUID().length() > 0) {
			obf.setResourceDefinitionStateUUID(UUID.valueOf(bfXML.getResourceDefinitionStateUUID()));
		}
		if (bfXML.getResourceDefinitionStateUUID() != null && bfXML.getResourceDefinitionStateUUID().length() > 0) {
			obf.setResourceDefinitionStateUUID(UUID.valueOf(bfXML.getResourceDefinitionStateUUID()));
		}
		if (bfXML.getResourceDefinitionUUID() != null && bfXML.getResourceDefinitionUUID().length() > 0) {
			obf.setResourceDefinitionUUID(UUID.valueOf(bfXML.getResourceDefinitionUUID()));
		}
		
		// Rebuilds the Timestamp from the millisecond value the getXMLModel methods wrote.
		obf.setTimestamp(new Timestamp(bfXML.getTimestamp()));
		obf.setOutputType(bfXML.getOutputType());
		obf.setDeployType(bfXML.getDeployType());
		// Sequential and consumable-as-source travel as strings. Boolean.valueOf gives true only
		// for "true" in any letter case, so "TRUE" is true while null, "yes" or "1" give false.
		// This pairs with Boolean.toString in getXMLModelFromOutputBuildFile.
		obf.setSequential(Boolean.valueOf(bfXML.getSequential()));
		obf.setHFS(bfXML.isHFS());
		obf.setConsumableAsSource(Boolean.valueOf(bfXML.getConsumableAsSource()));
		((OutputBuildFile)obf).setReserved(bfXML.getReserved());
		
		
		return obf;
	}
	
	/**
	 * @param bfXML
	 * @return IInputBuildFile
	 */
	public static IInputBuildFile getInputFileFromXMLModel(BuildFileXMLModel bfXML) {
		if (bfXML == null) {
			return null;
		}
		
		IInputBuildFile ibf = (IInputBuildFile) IInputBuildFile.ITEM_TYPE.createItem();
		
		ibf.setBuildFile(bfXML.getBuildFile());
		ibf.setBuildPath(bfXML.getBuildPath());
		ibf.setPromotionBuildPath(bfXML.getPromotionBuildPath());
		
	
		if (bfXML.getComponentUUID() != null && bfXML.getComponentUUID().length() > 0) {
			// Only a handle is built from the stored UUID, with no repository fetch; the component
			// name held in the model is not carried back onto the item.
			ibf.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(bfXML.getComponentUUID()), null));
		}
		if (bfXML.getFileUUID() != null && bfXML.getFileUUID().length() > 0) {
			// The handle is created with the file item type, so the stored UUID is treated as a
			// file item's id.
			ibf.setFile((IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(bfXML.getFileUUID()), null));
		}
		if (bfXML.getFileStateUUID() != null && bfXML.getFileStateUUID().length() > 0) {
			ibf.setFileStateUUID(UUID.valueOf(bfXML.getFileStateUUID()));
		}
		
		ibf.setInputType(bfXML.getInputType());
		ibf.setModule(bfXML.getModule());
		ibf.setPathName(bfXML.getPathName());
		if (bfXML.getResourceDefinitionStateUUID() != null && bfXML.getResourceDefinitionStateUUID().length() > 0) {
			ibf.setResourceDefinitionStateUUID(UUID.valueOf(bfXML.getResourceDefinitionStateUUID()));
		}
		if (bfXML.getResourceDefinitionUUID() != null && bfXML.getResourceDefinitionUUID().length() > 0) {
			ibf.setResourceDefinitionUUID(UUID.valueOf(bfXML.getResourceDefinitionUUID()));
		}
		ibf.setSCMLocation(bfXML.getScmLocation());
		ibf.setServiceProgram(bfXML.getServiceProgram());
		
		ibf.setTimestamp(new Timestamp(bfXML.getTimestamp()));
		ibf.setType(bfXML.getType());
		ibf.setHFS(bfXML.isHFS());
		((InputBuildFile)ibf).setReserved(bfXML.getReserved());
		return ibf;
	}
	
	/**
	 * Create a copy of an input build file
	 * @param oldInputBF
	 */
	public static IInputBuildFile cloneInputBuildFile(IInputBuildFile oldInputBF) throws Exception {
		if (oldInputBF == null) {
			return null;
		}
		
		// Field-by-field copy onto a new item, so the result has its own item identity while
		// carrying over the values the getters return.
		IInputBuildFile ibf = (IInputBuildFile) IInputBuildFile.ITEM_TYPE.createItem();
		ibf.setBuildFile(oldInputBF.getBuildFile());
		ibf.setBuildPath(oldInputBF.getBuildPath());
		ibf.setPromotionBuildPath(oldInputBF.getPromotionBuildPath());
		ibf.setComponent(oldInputBF.getComponent());
		ibf.setFile(oldInputBF.getFile());
		ibf.setFileStateUUID(oldInputBF.getFileStateUUID());
		ibf.setInputType(oldInputBF.getInputType());
		ibf.setModule(oldInputBF.getModule());
		ibf.setPathName(oldInputBF.getPathName());
		ibf.setResourceDefinitionStateUUID(oldInputBF.getResourceDefinitionStateUUID());
		ibf.setResourceDefinitionUUID(oldInputBF.getResourceDefinitionUUID());
		ibf.setSCMLocation(oldInputBF.getSCMLocation());
		ibf.setServiceProgram(oldInputBF.getServiceProgram());
		ibf.setTimestamp(oldInputBF.getTimestamp());
		ibf.setType(oldInputBF.getType());
		ibf.setHFS(oldInputBF.isHFS());
		
		((InputBuildFile)ibf).setReserved(((InputBuildFile)oldInputBF).getReserved());
		
		return ibf;
	}
	
	/**
	 * Given an IInputBuildFile, return a corresponding IOuputBuildFile with the same values.
	 * @param ibf
	 * @return IOutputBuildFile
	 */
	public static IOutputBuildFile convertInputBuildFileToOutputBuildFile(IInputBuildFile ibf) throws Exception{
		if (ibf == null) {
			return null;
		}
		
		// Only fields both item types have are carried over. Output-only fields such as output
		// type, deploy type, sequential and consumable-as-source are left as the new item defaults
		// them.
		IOutputBuildFile obf = (IOutputBuildFile) IOutputBuildFile.ITEM_TYPE.createItem();

		obf.setType(ibf.getType());
		obf.setBuildFile(ibf.getBuildFile());
		obf.setBuildPath(ibf.getBuildPath());
		obf.setPromotionBuildPath(ibf.getPromotionBuildPath());
		
		obf.setResourceDefinitionUUID(ibf.getResourceDefinitionUUID());
		obf.setResourceDefinitionStateUUID(ibf.getResourceDefinitionStateUUID());
		
		obf.setTimestamp(ibf.getTimestamp());
		
		((OutputBuildFile)obf).setReserved(((InputBuildFile)ibf).getReserved());
		
		obf.setHFS(ibf.isHFS());
		
		
		return obf;
	}
	
	/**
	 * Given an IOutputBuildFile, return a corresponding BuildFileXMLModel with the same values.
	 * @param outputFile
	 * @return BuildFileXMLModel
	 */
	public static BuildFileXMLModel getXMLModelFromOutputBuildFile(IOutputBuildFile outputFile) {
		if (outputFile == null) {
			return null;
		}
		
		// Output items have no component or file references, so those model fields stay unset. The
		// sequential and consumable flags become "true" or "false" strings below.
		BuildFileXMLModel bfXML = new BuildFileXMLModel();
		
		bfXML.setBuildFile(outputFile.getBuildFile());
		bfXML.setBuildPath(outputFile.getBuildPath());
		bfXML.setPromotionBuildPath(outputFile.getPromotionBuildPath());
		if (outputFile.getResourceDefinitionUUID() != null) {
			bfXML.setResourceDefinitionUUID(outputFile.getResourceDefinitionUUID().getUuidValue());
		}
		if (outputFile.getResourceDefinitionStateUUID() != null) {
			bfXML.setResourceDefinitionStateUUID(outputFile.getResourceDefinitionStateUUID().getUuidValue());
		}
		
		if (outputFile.getTimestamp() != null) {
			bfXML.setTimestamp(outputFile.getTimestamp().getTime());
		}
		
		bfXML.setSequential(Boolean.toString(outputFile.isSequential()));
		bfXML.setHFS(outputFile.isHFS());
		bfXML.setOutputType(outputFile.getOutputType());
		bfXML.setType(outputFile.getType());
		bfXML.setDeployType(outputFile.getDeployType());
		bfXML.setConsumableAsSource(Boolean.toString(outputFile.isConsumableAsSource()));
		bfXML.setReserved(((OutputBuildFile)outputFile).getReserved());

		return bfXML;
	}
	
	/**
	 * test if a dsname and member name following by the defined excluded dsname prefix
	 * the prefix format is  DS1.DS2.DS3.*.DS4
	 * exclude name filter use ',' as delimiter
	 *
	 * Example1: dsName: ANT.BUILD2.PCA1.LOAD1  member: Abc123
	 * Example2: dsName: ANT.BUILD2.PCA2.LOAD1 member: Abc123
	 *
	 * ExcludePrefix:ANT.*.LOAD1.Ab.*.com,ANT.*.IER*.LOAD,ANT.BUILD2.*.OBJ,ANT.BUILD2.ASDF.LOAD1.Abc123
	 *
	 * @param dsname
	 * @param member
	 * @param task
	 * @return true if the dsname be filtered
	 */	
	public static boolean isDsNameExcludedFromParserOutput(String dsname, String member, Task task) {
		
		// The filter comes from the Ant project the calling task belongs to, so task must not be
		// null.
		Project project = task.getProject();
	
		// Let's see if the user has set up an exclude name filter, and if so, see if we can exclude this dataset
		// from the List of parser output files
		String excludeFilter = project.getProperty("team.enterprise.build.toolkit.linkEditExcludeNameFilter"); //$NON-NLS-1$
		// No property set means nothing is excluded. A hit is logged with the filter text at debug
		// level only, so verbose logging is needed to see why a file left the parser output.
		if (excludeFilter != null && isExcludedByFilter(dsname, member, excludeFilter)) {
			task.log(dsname +
					"("+ member + //$NON-NLS-1$
					") was excluded from the parser output by user defined exclude name filter: " + //$NON-NLS-1$
					excludeFilter, Project.MSG_DEBUG);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * test if a datasetname and member name match the exclude filter
	 * @param dsname
	 * @param member
	 * @param filter
	 * @return true if the dsname matched by the exclude filter
	 */	
	public static boolean isExcludedByFilter(String dsname, String member, String filter) {
		// A null or blank filter excludes nothing.
		if (filter == null || filter.trim().length() == 0) {
			return false;
		}
		// Joining with a dot lets rules reach into the member name. For example, dsname
		// ANT.BUILD2.PCA1.OBJ and member X give ANT.BUILD2.PCA1.OBJ.X.
		String fullDsName = dsname + "." + member; //$NON-NLS-1$
		// The whole filter is trimmed before splitting, and each rule is trimmed again below. An
		// empty entry, such as the middle of "A,,B", becomes the pattern "^", which matches every
		// name.
		String[] filters = filter.trim().split(COMMA);
		for (String rawRule : filters) {
			String origRule = rawRule.trim();
			
			// Dots become literal, each * becomes .* and $ becomes literal; other regex characters
			// pass through unchanged, and matching is case-sensitive. Rule ANT.BUILD2.*.OBJ turns
			// into ^ANT\.BUILD2\..*\.OBJ.
			String dsNameRegEx = "^" + origRule.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*").replaceAll("\\$", "\\\\\\$");
			
			Pattern pattern = Pattern.compile(dsNameRegEx);
			Matcher matcher = pattern.matcher(fullDsName);
			// find with only a start anchor makes each rule a prefix match. ANT.BUILD2.PCA1.OBJ.X
			// matches the rule above, and so does ANT.BUILD2.PCA1.OBJX.Y, since nothing forces a
			// dot or the end after OBJ.
			if (matcher.find()) {
				// The first matching rule decides; later rules are not compiled.
				return true;
			}
		}
		return false;
	}
	
}
