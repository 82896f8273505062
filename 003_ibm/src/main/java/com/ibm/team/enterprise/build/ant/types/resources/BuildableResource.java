package com.ibm.team.enterprise.build.ant.types.resources;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.enterprise.build.ant.IBuildableResource;
import com.ibm.team.enterprise.build.ant.IFileSystemUtil;
import com.ibm.team.enterprise.build.ant.internal.utils.BuildFileUtil;
import com.ibm.team.enterprise.build.ant.internal.utils.FileSystemUtilFactory;
import com.ibm.team.enterprise.build.ant.tasks.AbstractCompileTask;
import com.ibm.team.enterprise.build.ant.tasks.InitTask;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapSerializer;
import com.ibm.team.enterprise.build.common.buildreport.BuildFileXMLModel;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Resource;
import org.eclipse.emf.common.util.URI;

/**
 * Implements a build specific Ant resource class.
 */
public class BuildableResource extends Resource implements IBuildableResource {

	private final static String NUMBER_OF_SOURCES = "NUMBER_OF_SOURCES"; //$NON-NLS-1$

	private final static String ZERO = "0"; //$NON-NLS-1$

	private final static String DOT = "."; //$NON-NLS-1$

	private final static String ZERO_LENGTH_STRING = ""; //$NON-NLS-1$

	private static final String JAVA_IO_TMPDIR = "java.io.tmpdir"; //$NON-NLS-1$

	private static final String BUILDMAP_XML = "buildmap.xml"; //$NON-NLS-1$

	private static final String MVS_NAME_SUFFIX = "'"; //$NON-NLS-1$

	private static final String MVS_NAME_PREFIX = "//'"; //$NON-NLS-1$

	private static final String RIGHT_PARENTHESIS = ")"; //$NON-NLS-1$

	private static final String LEFT_PARENTHESIS = "("; //$NON-NLS-1$

	private static final String BUILD_LABEL = "buildLabel"; //$NON-NLS-1$

	private static final String COLON = ":"; //$NON-NLS-1$

	public static final String GENERATED_OUTPUTS_LIST = "generatedOutputs.properties"; //$NON-NLS-1$

	private String buildPath;

	private String buildFile;

	private String projectName;

	private String componentName;

	private String buildMacro;

	private String langDefName;

	private String text;

	private String uuid;

	private String languageCode;

	private String inputType;

	private String srcLib;

	private String objLib;

	private boolean rebuild;

	private String langDefStateId;

	private String versionId;

	private boolean hfs;

	private static final int DEFAULT_SIZE = 10;

	private Set<BuildFileXMLModel> fInputFiles = new HashSet<BuildFileXMLModel>(DEFAULT_SIZE);

	private Set<BuildFileXMLModel> fOutputFiles;

	private Set<BuildFileXMLModel> fParserOutputFiles;

	private Set<BuildFileXMLModel> fResolvedInputFiles;

	private Set<String> fWorkItems;

	private Map<String, String> fVariables;

	private static IFileSystemUtil util;

	public BuildableResource() {
	}

	/**
	 * Constructs a BuildableResource from supplied file parameters.
	 *
	 * @param buildPath
	 *            path for an HFS file or DS name for MVS files
	 * @param buildFile
	 *            physical file name. null for HFS files
	 * @param uuid
	 *            file uuid
	 * @param inputType
	 *            the input type
	 * @param srcLib
	 *            source library
	 * @param objLib
	 *            object library
	 */
	public BuildableResource(
			String buildPath, String buildFile, String componentName,
			String projectName, String buildMacro, String langDefName,
			String uuid, String languageCode, String inputType,
			String srcLib, String objLib, boolean rebuild,
			String langDefStateId, String versionId, boolean hfs) {
		setBuildPath(buildPath);
		setBuildFile(buildFile);
		this.componentName = componentName;
		this.projectName = projectName;
		this.buildMacro = buildMacro;
		this.langDefName = langDefName;
		this.uuid = uuid;
		this.languageCode = languageCode;
		this.inputType = inputType;
		this.srcLib = srcLib;
		this.objLib = objLib;
		this.rebuild = rebuild;
		this.langDefStateId = langDefStateId;
		this.versionId = versionId;
		this.hfs = hfs;

		// The name is the build path, with the member in parentheses for data set files, e.g.
		// "A.B" and "M" give "A.B(M)"; buildPath must be non-null.
		StringBuffer name = new StringBuffer(this.buildPath);
		if (this.buildFile != null) {
			name.append(LEFT_PARENTHESIS).append(this.buildFile).append(RIGHT_PARENTHESIS);
		}
		setName(name.toString());
	}

	/**
	 *
	 * @see org.apache.tools.ant.types.Resource#isExists()
	 * @return true if file exists, else returns false
	 */
	public boolean isExists() {
		// Existence is tested with java.io.File on the composed name, which includes any member in
		// parentheses.
		return new File(this.getName()).exists();
	}

	/**
	 * Gets the resource name in MVS data set notation.
	 *
	 * @return the name quoted as //'name'
	 */

	public String getMvsName() {
		StringBuilder s = new StringBuilder();

		s.append(MVS_NAME_PREFIX);
		s.append(this.getName());
		s.append(MVS_NAME_SUFFIX);

		return (s.toString());
	}

	/**
	 * @see org.apache.tools.ant.types.Resource#getInputStream()
	 * @return input stream from the appropriate file
	 */
	public InputStream getInputStream() throws IOException {
		// A reference resource delegates to its target; otherwise the name is opened as a local
		// file.
		return isReference() ? ((Resource) getCheckedRef()).getInputStream() :
			   new FileInputStream(new File(this.getName()));
	}

	/**
	 *
	 * @return the buildPath
	 */
	public String getBuildPath() {
		return buildPath;
	}

	/**
	 * @param buildPath the path to set
	 */
	public void setBuildPath(String buildPath) {
		// One file system utility is created lazily and shared by all instances for yen sign
		// substitution.
		if (util == null)
			util = FileSystemUtilFactory.createFileSystemUtil();
		this.buildPath = util.substituteYenSignIfNeeded(buildPath);
	}

	/**
	 * @return the buildFile
	 */
	public String getBuildFile() {
		return buildFile;
	}

	/**
	 * @param buildFile the buildFile to set
	 */
	public void setBuildFile(String buildFile) {
		if (util == null)
			util = FileSystemUtilFactory.createFileSystemUtil();
		this.buildFile = util.substituteYenSignIfNeeded(buildFile);
	}

	/**
	 * @return project name
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @param projectName project name
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @return The name of the build macro that should be used to build a file
	 */
	public String getBuildMacro() {
		return buildMacro;
	}

	/**
	 * @param buildMacro the name of the build macro that should be used to build a file
	 */
	public void setBuildMacro(String buildMacro) {
		this.buildMacro = buildMacro;
	}

	/**
	 * Determine the size of the file represented by this resource.
	 *
	 * @return The size, always returns -1L!! which indicates unknown
	 */
	public long getSize() {
		// -1 is Ant's unknown-size value.
		return -1L;
	}

	/**
	 * @see org.apache.tools.ant.types.Resource#getLastModified()
	 * @return Zero always!!!
	 */
	public long getLastModified() {
		// Zero is Ant's unknown modification time, so Ant's own date-based selection cannot tell
		// these resources apart.
		return 0L;
	}

	/**
	 * Provide a readable representation of this object.
	 */
	@Override
	public String toString() {
		return "Resource name: " + this.getName() + " project: "
				+ this.getProjectName() + " mvsName: " + this.getMvsName()
				+ " buildMacro: " + this.getBuildMacro() + " rebuild: "
				+ this.isRebuild();
	}

	/**
	 * @return the componentName
	 */
	public String getComponentName() {
		return componentName;
	}

	/**
	 * @param componentName the componentName to set
	 */
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	/**
	 * @return the langDefName
	 */
	public String getLangDefName() {
		return langDefName;
	}

	/**
	 * @param langDefName the langDefName to set
	 */
	public void setLangDefName(String langDefName) {
		this.langDefName = langDefName;
	}

	/**
	 * @return the languageCode
	 */
	public String getLanguageCode() {
		return languageCode;
	}

	/**
	 * @param languageCode the languageCode to set
	 */
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	/**
	 * @param text the text to add
	 */
	public void addText(String text) {
		this.text = text;
	}

	/**
	 * @return the nested text
	 */
	public String getNestedText() {
		// Ant properties in the nested text are expanded on every call, so the result follows the
		// current project properties.
		return (text == null ? null : getProject().replaceProperties(text));
	}

	/**
	 * Test whether resource is set for inclusion in build
	 *
	 * @return true if resource is set for inclusion in build
	 */
	public boolean isRebuild() {
		return rebuild;
	}

	/**
	 * If set to true, the resource will be processed by the language build
	 * scripts.
	 *
	 * @param rebuild
	 *            set to true if resource will be rebuilt in the build
	 */
	public void setRebuild(boolean rebuild) {
		this.rebuild = rebuild;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid
	 *            the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return inputType
	 */
	public String getInputType() {
		return inputType;
	}

	/**
	 * @param inputType
	 *            the inputType to set
	 */
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	/**
	 * @return the srcLib
	 */
	public String getSrcLib() {
		return srcLib;
	}

	/**
	 * @param srcLib
	 *            the srcLib to set
	 */
	public void setSrcLib(String srcLib) {
		this.srcLib = srcLib;
	}

	/**
	 * @return the objLib
	 */
	public String getObjLib() {
		return objLib;
	}

	/**
	 * @param objLib
	 *            the objLib to set
	 */
	public void setObjLib(String objLib) {
		this.objLib = objLib;
	}

	/**
	 * Collection of input files being set on a <BuildableResource>.
	 * @param inputBuildFile - the input file
	 */
	public void addInputFile(BuildFileXMLModel inputBuildFile) {
		fInputFiles.add(inputBuildFile);
	}

	/**
	 * Gets the input files for this BuildableResource.
	 * @return the input file set
	 */
	public Set<BuildFileXMLModel> getInputFiles() {
		return fInputFiles;
	}


	/**
	 * Collection of output files being set on a <BuildResource>.
	 * @param outputFiles - the output files
	 */
	public void setOutputFiles(Set<BuildFileXMLModel> outputFiles) {
		fOutputFiles = outputFiles;
	}

	/**
	 * Gets the output files for this BuildableResource.
	 * @return the output file set
	 */
	public Set<BuildFileXMLModel> getOutputFiles() {
		return fOutputFiles;
	}

	public void setParserOutputFiles(Set<BuildFileXMLModel> parserOutputFiles) {
		fParserOutputFiles = parserOutputFiles;
	}

	public Set<BuildFileXMLModel> getParserOutputFiles() {
		return fParserOutputFiles;
	}

	public void setResolvedInputFiles(Set<BuildFileXMLModel> resolvedInputFiles) {
		fResolvedInputFiles = resolvedInputFiles;
	}

	public Set<BuildFileXMLModel> getResolvedInputFiles() {
		return fResolvedInputFiles;
	}

	public File getBuildMap(Task task) {
		Project project = task.getProject();
		// No input files means no build map: the method returns null and writes no file.
		if (fInputFiles.size() == 0) {
			return null;
		}

		try {
			IBuildMap buildMap = (IBuildMap) IBuildMap.ITEM_TYPE.createItem();


			//build definition
			String buildDefUUID = project.getProperty("team.enterprise.buildDefinitionUUID"); //$NON-NLS-1$
			if (buildDefUUID != null && !buildDefUUID.isEmpty()) {
				buildMap.setBuildDefinition(
						(IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildDefUUID), null));
			}

			//build result UUID
			String buildResultUUID = project.getProperty("buildResultUUID"); //$NON-NLS-1$
			if (buildResultUUID != null && !buildResultUUID.isEmpty()) {
				buildMap.setBuildResult(
						(IBuildResultHandle) IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(buildResultUUID), null));
			}

			//build label
			buildMap.setBuildLabel(project.getProperty(BUILD_LABEL));

			// enterprise build resource prefix property
			String prefix = project.getProperty("team.enterprise.scm.resourcePrefix"); //$NON-NLS-1$
			buildMap.setResourcePrefix(prefix);

			//Fetch destination
			buildMap.setFetchDestination(project.getProperty("team.enterprise.scm.fetchDestination")); //$NON-NLS-1$

			//snapshot
			buildMap.setSnapshot(project.getProperty("team.enterprise.scm.snapshotId")); //$NON-NLS-1$

			//workspace
			String workspaceUUID = project.getProperty("team.enterprise.scm.workspaceUUID"); //$NON-NLS-1$
			if (workspaceUUID != null && !workspaceUUID.isEmpty()) {
				buildMap.setWorkspace(
						(IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUID), null));
			}

			// Language definition ID
			if (buildMacro != null && !buildMacro.isEmpty()) {
				buildMap.setLanguageDefinitionUUID(UUID.valueOf(buildMacro));
			}
			if (langDefStateId != null && !langDefStateId.isEmpty()) {
				buildMap.setLanguageDefinitionStateUUID(UUID.valueOf(langDefStateId));
			}

			// Store input files
			List<IInputBuildFileHandle> inputs = buildMap.getInputs();
			IFileSystemUtil util = FileSystemUtilFactory.createFileSystemUtil();
			util.setPrefix(prefix);

			for (BuildFileXMLModel file : fInputFiles) {
				// the build paths may contain system symbols that need to be substituted
				file.setBuildPath(util.substituteSystemSymbols(file.getBuildPath()));
				file.setPromotionBuildPath(util.substituteSystemSymbols(file.getPromotionBuildPath()));
				IInputBuildFile inputFile = BuildFileUtil.getInputFileFromXMLModel(file);
				inputs.add(inputFile);

				String type = inputFile.getType();
				// The input of type SELF is recorded as the buildable file of the map; if several
				// are SELF the last one wins.
				if ("SELF".equals(type)) { //$NON-NLS-1$
					buildMap.setBuildableFile(inputFile.getFile());
					file.getBuildFile();
				}
			}

			// Store parser outputs added to resolved input files
			if (fResolvedInputFiles != null) {
				List<IOutputBuildFileHandle> parserOutputs = buildMap.getParserOutputs();
				for (BuildFileXMLModel file : fResolvedInputFiles) {
					IOutputBuildFile bf = BuildFileUtil.getOutputFileFromXMLModel(file);
					// Normalization runs before the prefix test, so the test sees the normalized
					// build path.
					util.normalize(task, bf);
					// test for resourceprefix
					String promotionBuildPath = bf.getBuildPath();

					// Prefix plus dot is tested first so the dot survives after the placeholder;
					// e.g. prefix "A" and path "A.SRC" become
					// "${team.enterprise.scm.resourcePrefix}.SRC".
					if (promotionBuildPath.startsWith(prefix + DOT)) {
						promotionBuildPath = "${team.enterprise.scm.resourcePrefix}" + DOT //$NON-NLS-1$
								+ promotionBuildPath.substring(prefix.length() + DOT.length());
					} else if (promotionBuildPath.startsWith(prefix)) {
						promotionBuildPath = "${team.enterprise.scm.resourcePrefix}" //$NON-NLS-1$
								+ promotionBuildPath.substring(prefix.length());
					}
					bf.setPromotionBuildPath(promotionBuildPath);

					parserOutputs.add(bf);
				}
			}


			// add work items
			if (fWorkItems != null) {
				List<IWorkItemHandle> wiList = buildMap.getWorkitems();

				List<Integer> workItemIds = new ArrayList<Integer>(fWorkItems.size());
				for (String workItem : fWorkItems) {
					try {
						Integer integer = Integer.valueOf(workItem);
						workItemIds.add(integer);
					} catch (NumberFormatException e) {
						project.log("Invalid number found in workItem List", e, Project.MSG_DEBUG); //$NON-NLS-1$
					}
				}

				if (!workItemIds.isEmpty()) {
					IWorkItemClient workItemClient = (IWorkItemClient) InitTask.getInstance().getTeamRepository().getClientLibrary(IWorkItemClient.class);
					wiList.addAll(workItemClient.findWorkItemsById(workItemIds, null));
				}
			}


			// personal builds and full or binary rebuilds produce a temporary build map
			boolean isBuildTemporary =
				Boolean.parseBoolean(project.getProperty(IBuildResult.PROPERTY_PERSONAL_BUILD)) ||
				Boolean.parseBoolean(project.getProperty("team.enterprise.build.dependency.rebuild.full")) || //$NON-NLS-1$
				Boolean.parseBoolean(project.getProperty("team.enterprise.build.dependency.rebuild.binary")); //$NON-NLS-1$
			buildMap.setTemporary(isBuildTemporary);


			// The file name is the resource uuid followed by buildmap.xml, so two resources with
			// the same uuid overwrite each other's map in the temporary directory.
			File f = new File(getTmpDir(project), getUuid() + BUILDMAP_XML);

			BuildMapSerializer ser = new BuildMapSerializer();
			URI bmURI = URI.createURI(f.toURI().toString());
			ser.serialize(bmURI, buildMap);

			return f;
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Get the temporary directory
	 * @param project the Ant project
	 * @return directory
	 */
	public static String getTmpDir(Project project) {

		// enterprise build - use the dynamic fetch destination
		String tmpDir = project.getProperty("team.enterprise.scm.fetchDestination"); //$NON-NLS-1$
		// The fetch destination is preferred so that generated files and build maps sit with the
		// fetched sources; the JVM temporary directory is the fallback.
		if(tmpDir == null){
			tmpDir = System.getProperty(JAVA_IO_TMPDIR);
		}

		return tmpDir;
	}

	/**
	 * - files that do not exist will not be part of the build map
	 **/
	public void resolvePhysicalDependencies(Task task) throws Exception {
        Project project = task.getProject();
        PropertyHelper propertyHelper = PropertyHelper.getPropertyHelper(project);
        Hashtable<String, String> buildProperties = project.getProperties();
		if (this.fInputFiles != null) {

			IFileSystemUtil util = FileSystemUtilFactory.createFileSystemUtil();

			// enterprise build resource prefix property
			String prefix = buildProperties.get("team.enterprise.scm.resourcePrefix"); //$NON-NLS-1$
			util.setPrefix(prefix);
			util.setWorkspaceUuid(buildProperties.get("team.enterprise.scm.workspaceUUID")); //$NON-NLS-1$

			for (BuildFileXMLModel inputFile : this.fInputFiles) {
				// when present and not empty use the parser output build path for resolution
				String buildPath = (inputFile.getParserOutputBuildPath() != null
						&& !inputFile.getParserOutputBuildPath().isEmpty()) ? inputFile.getParserOutputBuildPath() : inputFile
								.getBuildPath();

				task.log("Attemp to resolve " + inputFile.getBuildFile() + " with the following build path '" + buildPath + "'",
						Project.MSG_DEBUG);

				if (buildPath != null) {
					String dsn = replaceProperties(buildPath, propertyHelper, buildProperties);
					// skip a single path that already has a timestamp
					if (dsn.contains(COLON) || inputFile.getTimestamp() == 0) {
						// Each colon-separated data set is tried in order and the first one that
						// holds the member wins, so the order of the list decides which copy
						// becomes the dependency.
						String[] dsns = dsn.split(COLON);
						IInputBuildFile fileFound = null;
						IInputBuildFile f = BuildFileUtil.getInputFileFromXMLModel(inputFile);
						for (String d : dsns) {
							// Data sets excluded from parser output, or not valid partitioned data
							// sets, are skipped before any existence check.
							if (!BuildFileUtil.isDsNameExcludedFromParserOutput(d, f.getBuildFile(), task)
									&& util.isPDSValid(task, d)) {
								task.log("PDS " + d + " is a valid PDS, trying to resolve " + f.getBuildFile());
								f.setBuildPath(d);
								// exists() consults and fills the task's physical dependency
								// cache, so a member found missing once is never probed again
								// during the same task.
								if (exists(task, f, util)) {
									fileFound = f;
									break;
								}
							}
						}

						// if file was found
						if (fileFound != null) {

							task.log("fileFound = " + getDataSetNameWithMember(fileFound), Project.MSG_DEBUG);
							HashMap<String, IInputBuildFile> physicalDependencyCache = ((AbstractCompileTask) task)
									.getPhysicalDependencyCache();
							IInputBuildFile cachedInputFile = null;
							// Only a first sighting reads the file system timestamp; later
							// resources reuse the cached clone, so every resource sees the same
							// timestamp for one member.
							if (!physicalDependencyCache.containsKey(getDataSetNameWithMember(fileFound))) {
								// reset timestamp if dependency was found and add it to the resolvedInputFiles set
								long timestamp = util.lastModified(task, fileFound);
								// A timestamp of zero or less is not cached and not added, so such
								// a member never reaches the resolved input files.
								if (0 < timestamp) {
									// A clone is cached rather than the found file itself, because
									// f is rebuilt for every input and its build path is rewritten
									// while searching.
									cachedInputFile = BuildFileUtil.cloneInputBuildFile(fileFound);
									cachedInputFile.setTimestamp(new java.sql.Timestamp(timestamp));
									physicalDependencyCache.put(getDataSetNameWithMember(fileFound), cachedInputFile);
								}
							} else {
								task.log("using clone from physical dependency cache "
											+ getDataSetNameWithMember(fileFound), Project.MSG_DEBUG);
								cachedInputFile = physicalDependencyCache.get(getDataSetNameWithMember(fileFound));
							}

							if (cachedInputFile != null) {
								// The resolved set is created lazily; it stays null until a first
								// dependency is found, and getBuildMap skips parser outputs while
								// it is null.
								if (getResolvedInputFiles() == null)
									setResolvedInputFiles(new HashSet<BuildFileXMLModel>(10));
								task.log("Adding " + getDataSetNameWithMember(cachedInputFile) + " to resolvedInputFiles", Project.MSG_DEBUG);
								getResolvedInputFiles().add(BuildFileUtil.getXMLModelFromInputBuildFile(cachedInputFile));
							}
						}
					}
				}
			}
		}
	}

	/**
	 *
	 * @param project the Ant project
	 * @return the generated output properties, empty if the file does not exist
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static Properties loadGeneratedOutputProperties(Project project) throws IOException, FileNotFoundException {
		Properties outputsProperties = new Properties();
		// The file lives in the same directory as the build maps and is shared by all resources of
		// the build.
		File outputsPropertiesFile = new File(getTmpDir(project) + File.separator + GENERATED_OUTPUTS_LIST);
		if (outputsPropertiesFile.exists()) {
			try (FileInputStream in = new FileInputStream(outputsPropertiesFile)) {
				outputsProperties.load(in);
			}
		}
		return outputsProperties;
	}

	/**
	 *
	 * @param project the Ant project
	 * @param p the properties to store
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void storeGeneratedOutputProperties(Project project, Properties p) throws FileNotFoundException, IOException {
		if (p != null) {
			// Each store increases NUMBER_OF_SOURCES by one, starting from 0 when absent, e.g. a
			// stored "3" is written back as "4".
			int numberOfSources = Integer.parseInt(p.getProperty(NUMBER_OF_SOURCES, ZERO)) + 1;
			p.put(NUMBER_OF_SOURCES, Integer.toString(numberOfSources));
			File outputsPropertiesFile = new File(getTmpDir(project) + File.separator + GENERATED_OUTPUTS_LIST);
			try (FileOutputStream out = new FileOutputStream(outputsPropertiesFile)) {
				p.store(out, ZERO_LENGTH_STRING);
			}
		}
	}


	/**
	 *
	 * @param project the Ant project
	 * @return the number of sources processed
	 */
	public static int getNumberOfSourcesProcessed(Project project) {
		int n = 0;
		try {
			Properties p = loadGeneratedOutputProperties(project);
			// A missing file yields empty properties and so 0; read errors are swallowed and also
			// give 0, while a non-numeric count throws NumberFormatException.
			n = ( (p == null) ? 0 : Integer.parseInt(p.getProperty(NUMBER_OF_SOURCES, ZERO)) );
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		return n;
	}
	/**
	 * - A parser can create new input files, e.g. copybooks and this artifact needs to be built
	 * - Element physical input file may have changed
	 **/
	public boolean needsRebuild(Task task) {

		boolean rebuildFlag = isRebuild();

		if (rebuildFlag) {
			task.log("Rebuild flag is set for " + this.getName(), Project.MSG_DEBUG); //$NON-NLS-1$
            return rebuildFlag;
		}

		String nestedText = getNestedText();
		if (nestedText != null) {
			// Inline source always builds, unless the rebuild flag already returned above.
			task.log("An inline source is always going to be built: " + nestedText, Project.MSG_DEBUG); //$NON-NLS-1$
			return true;
		}


		Project project = task.getProject();
		// when outputs are trusted, they are only checked for a binary rebuild
		String trustOutputs = project.getProperty("team.enterprise.build.dependency.trustOutputs"); //$NON-NLS-1$
		// With trusted outputs and no binary rebuild, outputs and parser outputs are not checked
		// and false is returned.
		if (Boolean.parseBoolean(trustOutputs)) { 
			String binaryRebuild = project.getProperty("team.enterprise.build.dependency.rebuild.binary"); //$NON-NLS-1$
			if (!Boolean.parseBoolean(binaryRebuild)) {
				return rebuildFlag;
			}
		}
		
        PropertyHelper propertyHelper = PropertyHelper.getPropertyHelper(project);
        Hashtable<String, String> buildProperties = project.getProperties();

		// proceed to check build map if needsRebuild flag is false
		if (!rebuildFlag) {

			String resourcePrefix = buildProperties.get("team.enterprise.scm.resourcePrefix"); //$NON-NLS-1$
			String resourceTeamPrefix = buildProperties.get("team.enterprise.scm.resourceTeamPrefix"); //$NON-NLS-1$
			IFileSystemUtil util = FileSystemUtilFactory.createFileSystemUtil();
			util.setPrefix(resourcePrefix);
			util.setWorkspaceUuid(buildProperties.get("team.enterprise.scm.workspaceUUID")); //$NON-NLS-1$

			boolean isPersonalBuild = Boolean.parseBoolean(task.getProject().getProperty(IBuildResult.PROPERTY_PERSONAL_BUILD));

			if( fOutputFiles != null ) {
				for (BuildFileXMLModel bf : fOutputFiles) {
					long timestamp = bf.getTimestamp();
					String buildPath = bf.getBuildPath();
					if (buildPath != null) {
						// In a personal build an output under the personal resource prefix is
						// checked under the team prefix instead; resourcePrefix must be non-null
						// here.
						if( isPersonalBuild && buildPath.startsWith(resourcePrefix)) {
							buildPath = resourceTeamPrefix + buildPath.substring(resourcePrefix.length());
						}

						String expandedBuildPath = replaceProperties(buildPath, propertyHelper, buildProperties);

						// detect if the file does not exist
						IOutputBuildFile f = BuildFileUtil.getOutputFileFromXMLModel(bf);
						String originalBuildPath = bf.getBuildPath();
						// the build path may contain system symbols that need to be substituted
						expandedBuildPath = util.substituteSystemSymbols(expandedBuildPath);
						f.setBuildPath(expandedBuildPath);
						// A missing output forces a rebuild and stops the scan at once.
						rebuildFlag = !util.exists(task, f);
						if (rebuildFlag) {
							task.log(expandedBuildPath + (f.isHFS() ? "" : "(" + f.getBuildFile() + ")") + " does not exist. It needs to be rebuilt.", Project.MSG_DEBUG); //$NON-NLS-1$
							break;
						}

						// detect change
						f.setBuildPath(originalBuildPath);
						long fileSystemTimestamp = util.lastModified(task, f);
						if (timestamp != 0) {
							task.log("Output=" + expandedBuildPath + (f.isHFS() ? "" : "(" + f.getBuildFile() + ")") + " timestamp (build map)=" + timestamp + " timestamp (file system)=" + fileSystemTimestamp, Project.MSG_DEBUG);
						} else {
							task.log("Output=" + expandedBuildPath + (f.isHFS() ? "" : "(" + f.getBuildFile() + ")") + " timestamp (file system)=" + fileSystemTimestamp, Project.MSG_DEBUG);
						}

						// Timestamps are compared only when both are positive; an unknown or zero
						// timestamp on either side never triggers a rebuild.
						if (0 < fileSystemTimestamp && 0 < timestamp) {
							rebuildFlag = timestamp != fileSystemTimestamp; // check if we have different time stamps
							if (rebuildFlag) {
								task.log("A timestamp of an input does not match to the one stored in the dependency set. " + getName() + " needs to be rebuilt.", Project.MSG_DEBUG);
								break;
							}
						}
					}
				}
			}

			// check generated input files (e.g. copybook parser outputs)
			if (!rebuildFlag && fParserOutputFiles != null) {
				for (BuildFileXMLModel parserFile : fParserOutputFiles) {
					long timestamp = parserFile.getTimestamp();
					long fileSystemTimestamp = util.lastModified(task, BuildFileUtil.getOutputFileFromXMLModel(parserFile));

					// Parser outputs such as copybooks force a rebuild only when both timestamps
					// are positive and differ.
					if (0 < fileSystemTimestamp && 0 < timestamp && timestamp != fileSystemTimestamp) {
						rebuildFlag = true;
						task.log(
								String.format("Timestamp of a generated input (%s/%s) has changed + (%d -> %d).",
										parserFile.getBuildPath(), parserFile.getBuildFile(),
										timestamp,
										fileSystemTimestamp),
								Project.MSG_DEBUG);
						break;
					}
				}
			}

		}
		return rebuildFlag;
	}

	/**
	 * Replace Ant property templates for resource prefix, etc.
	 *
	 * @param s - the input string
	 * @param propertyHelper - the helper doing the replacement
	 * @param buildProperties - the properties to replace with
	 * @return the result string
	 */
	private String replaceProperties(String s, PropertyHelper propertyHelper, Hashtable<String, String> buildProperties) {
		// A null namespace uses the default; properties come from the given table.
		return propertyHelper.replaceProperties(null, s, buildProperties);
	}


	/**
	 * helper method to check file existence but also ensure the file was not already processed
	 * @param task the running task
	 * @param f the file to check
	 * @param util the file system utility
	 * @return true if the file exists
	 */
	private boolean exists(Task task, IBuildFile f, IFileSystemUtil util) {
		String fullName = getDataSetNameWithMember(f);
		boolean fileExists = false;
		HashMap<String, IInputBuildFile> cache = ((AbstractCompileTask) task).getPhysicalDependencyCache();
		IBuildFile cachedFile = cache.get(fullName);
		// A key mapped to null marks a member already known to be missing, which is why
		// containsKey and the null value are both tested.
		if (cache.containsKey(fullName)) {
			task.log(fullName + " is in the cache", Project.MSG_DEBUG);
			if (cachedFile != null) {
				fileExists = true;
			} else {
				fileExists = false;
			}
		} else {
			task.log(fullName + " is not in the cache", Project.MSG_DEBUG);
			fileExists = util.exists(task, f);
			if (!fileExists) {
				// Only misses are cached here; hits are cached by the caller together with their
				// timestamp.
				cache.put(fullName, null);
			}
		}
		return fileExists;
	}

	/**
	 * @param workItemsSet
	 */
	public void setWorkItems(Set<String> workItemsSet) {
		this.fWorkItems = workItemsSet;
	}

	/**
	 * @param variables
	 */
	public void setVariables(Map<String, String> variables) {
		fVariables = variables;
	}

	/**
	 * @return the variables
	 */
	public Map<String, String> getVariables() {
		return fVariables;
	}

	/**
	 * @param buildFile - the input build file
	 * @return the fully qualified data set name with member name, e.g. buildPath(buildFileName)
	 */
	private String getDataSetNameWithMember(IBuildFile buildFile) {
		// E.g. path "A.B" and member "M" give "A.B(M)"; this key is used for the dependency cache.
		return buildFile.getBuildPath() + LEFT_PARENTHESIS + buildFile.getBuildFile() + RIGHT_PARENTHESIS;
	}

	/**
	 * Get version ID.
	 * @return version ID
	 */
	public String getVersionId() {
		return versionId;
	}

	/**
	 * Set Version ID.
	 * @param id
	 */
	public void setVersionId(String id) {
		this.versionId = id;
	}

	/**
	 * Check if the backing file is located in HFS.
	 * @return hfs flag
	 */
	public boolean isHFS() {
		return hfs;
	}

	/**
	 * Set backing file location.
	 * @param hfs
	 */
	public void setHFS(boolean hfs) {
		this.hfs = hfs;
	}
}
