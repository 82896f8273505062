/*
 * Builds a promotion information XML document for a promotion build, writes it to a temporary
 * file, and returns a file-transfer command block that moves that file to a computed destination
 * path. generateCmds drives a fixed sequence: it fills fPromotionInfo either by simulation or by
 * real generation, turns fPromotionInfo into a DOM document in fPromotionInfoDoc, then serializes
 * that document into fPromotionInfoFile, so each step reads the field the step before it wrote.
 * Real generation either promotes baselines of selected components from the snapshot of the latest
 * completed, successful, non-preview source build, or, in work item mode, hands a parsed list of
 * buildable files to the promotion service. The file is also published to the current build
 * result, with a link, unless isIBMi is set and the build is neither a preview nor a simulation.
 */
package com.ibm.team.enterprise.internal.promotion.service.build;

import com.ibm.rational.buildforge.buildagent.service.BFACmdBlockType;
import com.ibm.rational.buildforge.buildagent.service.BuildAgentCmdBlock;
import com.ibm.team.build.common.TeamBuildException;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.build.common.model.query.IBaseBuildResultQueryModel;
import com.ibm.team.build.internal.service.IInternalTeamBuildService;
import com.ibm.team.enterprise.build.common.DependencyBuildPropertyFactory;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.internal.promotion.service.report.WorkItemReport;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.promotion.common.build.ComponentListPropertyParser;
import com.ibm.team.enterprise.promotion.common.build.IComponentListProperty;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.util.PromotionBuildUtil;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfoUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.teamz.internal.build.preprocess.service.utils.DownloadPublisher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * This class is responsible generating the promotionInfo.xml file and publishing
 * the file to the Jazz server.
 */
public class PromotionInfoFileGenerator {
	public static final String PROMOTION_INFO_FILE_NAME = "promotionInfo.xml"; //$NON-NLS-1$
	public static final String FILE_SEPARATOR_ZOS = "/"; //$NON-NLS-1$
	/**
	 * Used both as the temporary file name prefix and as the file name part of the concurrent
	 * destination path.
	 */
	public static final String PROMOTION_INFO_FILE_PREFIX = "promotionInfo"; //$NON-NLS-1$
	
	/**
	 * Together with XSL_INSTRUCTION, forms the processing instruction that links the generated XML
	 * to a stylesheet file next to it.
	 */
	private static final String XML_STYLESHEET = "xml-stylesheet"; //$NON-NLS-1$
	private static final String XSL_INSTRUCTION = "type=\"text/xsl\" href=\"promotionInfo.xsl\""; //$NON-NLS-1$
	private static final String XML_SUFFIX = ".xml"; //$NON-NLS-1$
	
	private IPromotionService fPromotionService;
    private IInternalTeamBuildService fInternalTeamBuildService;
	private IQueryService fQueryService;
	private IContentService fContentService;
	private IRepositoryItemService fRepositoryItemService;
	
	private Map<String, String> fBuildProperties;
	private IBuildRequest fBuildRequest;
	private PromotionInfo fPromotionInfo;
	/**
	 * Written by createPromotionInfoDocument and read by createPromotionInfoFile, so the document
	 * must be built before the file is written.
	 */
	private Document fPromotionInfoDoc;
	/**
	 * Temporary file holding the serialized document; the returned command block is marked to
	 * delete it after transfer.
	 */
	private File fPromotionInfoFile;
	/**
	 * Set by the snapshot path of generatePromotionInfo or by generateSimulatePromotionInfo; stays
	 * null in work item mode.
	 */
	private IBuildResult fSourceBuildResult;
	private WorkItemReport fSummary;
	private String fBuildLabel;
	private boolean isIBMi;
	/**
	 * Preview flag of this promotion request, not of the source build; it is passed to the
	 * promotion service and forces publishing in createPromotionInfoFile.
	 */
	private boolean isPreviewBuild;
    private final static String BUILD_PROPERTIES = "build.properties"; //$NON-NLS-1$
	
	public PromotionInfoFileGenerator(IPromotionService promotionService, IInternalTeamBuildService buildService, IQueryService queryService, 
			IRepositoryItemService repositoryItemService, IContentService contentService, 
			IBuildRequest buildRequest, 
			Map<String, String> buildProperties,
			WorkItemReport summaryWI,
			String buildLabel) {
		fPromotionService = promotionService;
		fInternalTeamBuildService = buildService;
		fQueryService = queryService;
		fRepositoryItemService = repositoryItemService;
		fContentService = contentService;
		fBuildRequest = buildRequest;
		fBuildProperties = buildProperties;
		fSummary = summaryWI;
		fBuildLabel = buildLabel;
		// True only for an exact lowercase match; a missing filesystem property yields false
		// because equals on null returns false, but buildProperties itself must not be null.
		this.isIBMi = "ibmi".equals(buildProperties.get("team.promotion.filesystem")); //$NON-NLS-1$ //$NON-NLS-2$
		// Boolean.parseBoolean yields false for a null or absent value and for anything other than
		// "true" in any case.
		this.isPreviewBuild = Boolean.parseBoolean(PromotionBuildPropertyFactory.getInstance()
				.getBuildPropertyValue("teamz.build.dependency.previewBuild", buildProperties)); //$NON-NLS-1$
	}
	
	/**
	 * @param isSimulation whether the promotion is only simulated
	 * @return a build command block that can be executed in a BuildForge execution context.
	 */
	public BuildAgentCmdBlock generateCmds(boolean isSimulation) throws Exception {
		BuildAgentCmdBlock cmdBlock;

   	// Simulation and real generation both leave their result in fPromotionInfo, which the next two
   	// calls depend on.
   	if(isSimulation){
  	  generateSimulatePromotionInfo();
   	} else {
		  generatePromotionInfo();
    }
		
		createPromotionInfoDocument();
		createPromotionInfoFile(isSimulation);
		
		cmdBlock = new BuildAgentCmdBlock(BFACmdBlockType.FILE, true);
		cmdBlock.setWorkingDir(FILE_SEPARATOR_ZOS);
		cmdBlock.setFilePath(fPromotionInfoFile.getCanonicalPath());
		// The temporary file is only a transfer vehicle, so the block asks for its removal once it
		// has been copied.
		cmdBlock.setNeedDeleteFile(true);
		String destinationPath = PROMOTION_INFO_FILE_NAME;
  	
		// The promotion configuration element must exist in the build definition instance, or the
		// call on promotionElement fails with a NullPointerException.
		String elementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", //$NON-NLS-1$
                fBuildRequest.getBuildDefinitionInstance());
		IBuildConfigurationElement promotionElement = fBuildRequest.getBuildDefinitionInstance().getConfigurationElement(elementId);
		IConfigurationProperty path = promotionElement.getConfigurationProperty("team.enterprise.promotion.destinationPath"); //$NON-NLS-1$
        	// A missing destinationPath property is passed as null, and the final path is derived
        	// from it together with the build label, the file prefix, the .xml suffix and the "/"
        	// separator.
        	destinationPath = PromotionBuildUtil.getConcurrentFilePath(path != null ? path.getValue() : null, fBuildLabel, PROMOTION_INFO_FILE_PREFIX, XML_SUFFIX, FILE_SEPARATOR_ZOS);
		cmdBlock.setDestinationPath(destinationPath);
		
		cmdBlock.setActivity(Messages.ACTIVITY_LABEL_TransferPromotionInfoFile);

			return cmdBlock;
	}
	
	private void createPromotionInfoDocument() throws ParserConfigurationException, Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		fPromotionInfoDoc = factory.newDocumentBuilder().newDocument();
		// Appended before the root element so that the stylesheet instruction precedes the root in
		// the serialized file.
		fPromotionInfoDoc.appendChild(fPromotionInfoDoc.createProcessingInstruction(XML_STYLESHEET, XSL_INSTRUCTION));
		fPromotionInfoDoc.appendChild(PromotionInfoUtil.getPromotionInfoElement(fPromotionInfo, fPromotionInfoDoc));
	}
	
	/**
	 * Generates and parses the promotion information, then stores it in the <code>fPromotionInfo</code> member
	 * @throws Exception
	 */
	private void generatePromotionInfo() throws Exception {
		String xmlPromotionInfo;
		// Boolean.valueOf returns false for a null value, so a missing property selects the
		// snapshot path.
		boolean workitemPromotion = Boolean.valueOf(fBuildProperties.get("team.enterprise.promotion.workitemPromotion")); //$NON-NLS-1$
		
		if (!workitemPromotion) {
            String elementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", //$NON-NLS-1$
                    fBuildRequest.getBuildDefinitionInstance());
			IBuildConfigurationElement promotionElement = fBuildRequest.getBuildDefinitionInstance().getConfigurationElement(elementId);
			// The sourceDefinition configuration property must be present; getValue is called on
			// it without a null check.
			String sourceBuildDefinitionUUID = promotionElement.getConfigurationProperty("team.enterprise.promotion.sourceDefinition").getValue(); //$NON-NLS-1$
		
			IBaseBuildResultQueryModel.IBuildResultQueryModel queryModel = IBaseBuildResultQueryModel.IBuildResultQueryModel.ROOT;
			IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
			IPredicate definitionPredicate = queryModel.buildDefinition()._eq(itemQuery.newItemHandleArg());
			IPredicate personalPredicate = queryModel.personalBuild()._isFalse();
			// In-progress and not-started builds are included deliberately, so a newer running
			// build is picked and then rejected by the state check below instead of being silently
			// skipped in favor of an older one.
			IPredicate statePredicate = queryModel.buildState()._in(new String[] { BuildState.COMPLETED.name(), BuildState.IN_PROGRESS.name(), BuildState.NOT_STARTED.name() });
			itemQuery.filter(definitionPredicate._and(personalPredicate)._and(statePredicate));
			// Descending start time with a limit of one returns only the newest matching build.
			itemQuery.orderByDsc(queryModel.buildStartTime());
			itemQuery.setResultLimit(1);

			IBuildResult buildResult = null;
			// The source definition handle binds to the single item handle argument created by
			// newItemHandleArg.
			IItemQueryPage queryPage = fQueryService.queryItems(itemQuery, new Object[] { IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildDefinitionUUID), null) }, 1);
			IItemHandle[] itemHandles = queryPage.handlesAsArray();
			if (itemHandles.length > 0) {
				buildResult = (IBuildResult) fRepositoryItemService.fetchItem(itemHandles[0], IRepositoryItemService.COMPLETE);
				// Walk back past preview builds to the latest regular build
				while (true) {
					if (buildResult.getState() != BuildState.COMPLETED) {
						throw new PromotionException(Messages.getCommonString("PromotionService_37")); //$NON-NLS-1$
					}
					if (buildResult.getStatus() == BuildStatus.OK) {
						// Reads the build.properties artifact of the candidate build;
						// getBuildProperties returns null when that build published no such
						// artifact.
						Properties resultProperties = getBuildProperties(buildResult);
						boolean isPreviewBuild = Boolean.parseBoolean(DependencyBuildPropertyFactory.getInstance()
								.getBuildPropertyValue("teamz.build.dependency.previewBuild", resultProperties)); //$NON-NLS-1$
						if (isPreviewBuild) {
							itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
							definitionPredicate = queryModel.buildDefinition()._eq(itemQuery.newItemHandleArg());
							personalPredicate = queryModel.personalBuild()._isFalse();
							// Start time strictly before the current candidate's, bound by the
							// second query argument, so each step moves to an older build and
							// never revisits the same one.
							IPredicate startTimePredicate = queryModel.buildStartTime()._lt(itemQuery.newLongArg());
							IPredicate stateFilterPredicate = queryModel.buildState()._in(new String[] { BuildState.COMPLETED.name(), BuildState.IN_PROGRESS.name(), BuildState.NOT_STARTED.name() });
							itemQuery.filter(definitionPredicate._and(personalPredicate)._and(startTimePredicate)._and(stateFilterPredicate));
							itemQuery.orderByDsc(queryModel.buildStartTime());
							itemQuery.setResultLimit(1);

							queryPage = fQueryService.queryItems(itemQuery, new Object[] { IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildDefinitionUUID), null), buildResult.getBuildStartTime() }, 1);
							itemHandles = queryPage.handlesAsArray();
							if (itemHandles.length > 0) {
								buildResult = (IBuildResult) fRepositoryItemService.fetchItem(itemHandles[0], IRepositoryItemService.COMPLETE);
							} else {
								throw new TeamBuildException(Messages.PromotionInfoFileGenerator_4);
							}
						} else {
							break;
						}
					} else {
						throw new PromotionException(Messages.getCommonString("PromotionService_38")); //$NON-NLS-1$
					}
				}
			} else {
				throw new TeamBuildException(Messages.PromotionInfoFileGenerator_4);
			}
			
			if (buildResult == null) {
				throw new TeamBuildException(Messages.PromotionInfoFileGenerator_4);
			}
			
			// Stored before the snapshot overload runs because that overload passes
			// fSourceBuildResult to the promotion service.
			fSourceBuildResult = buildResult;
			
			// The source build must have an associated snapshot; without one, promotion fails with
			// the snapshot message.
			IBaselineSetHandle buildSnapshotHandle = fPromotionService.getBaselineSetForBuildResult(fSourceBuildResult);
			if (buildSnapshotHandle != null)
				xmlPromotionInfo = generatePromotionInfo(buildSnapshotHandle);
			else
				throw new TeamBuildException(Messages.PromotionInfoFileGenerator_5);
			
		} else {
			// Work item mode skips the source build lookup entirely and takes its file list from
			// the buildable file list property.
			IVersionableHandle buildableFiles[] = Util
					.parseVersionaleHandleFromProperties(fBuildProperties, "team.enterprise.promotion.buildableFileList"); //$NON-NLS-1$
			xmlPromotionInfo = generatePromotionInfo(buildableFiles);
		}

		// Both branches produce an XML string, which is parsed here into the model that
		// createPromotionInfoDocument serializes.
		fPromotionInfo = PromotionInfoUtil.parsePromotionInfo(xmlPromotionInfo);
	}
	
	private String generatePromotionInfo(IBaselineSetHandle buildSnapshotHandle) throws TeamRepositoryException{
		// Selects baselines from the snapshot whose components appear in the component list and
		// asks the promotion service to build promotion XML for them against the target
		// definition.
		String elementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", fBuildRequest.getBuildDefinitionInstance()); //$NON-NLS-1$
		IBuildConfigurationElement promotionElement = fBuildRequest.getBuildDefinitionInstance().getConfigurationElement(elementId);
		String targetBuildDefinitionUUID = promotionElement.getConfigurationProperty("team.enterprise.promotion.targetDefinition").getValue(); //$NON-NLS-1$

		// If the custom component list build property is present,
		// we overwrite the component list defined in the promotion build configuration
		String componentList = ""; //$NON-NLS-1$
		// A component list set as a build property on the definition instance takes precedence
		// over the one in the promotion configuration element.
		IBuildProperty componentListBuildProperty = fBuildRequest.getBuildDefinitionInstance().getProperty(
				"team.enterprise.promotion.componentList"); //$NON-NLS-1$
		
		if (componentListBuildProperty != null) {
			componentList = componentListBuildProperty.getValue();
		} else {
			IConfigurationProperty componentListProp = promotionElement.getConfigurationProperty("team.enterprise.promotion.componentList"); //$NON-NLS-1$
			// With no build property override, the configuration property must exist, because
			// getValue is called on it without a null check.
			componentList = componentListProp.getValue();
		}
		
		List<IBaselineHandle> baselineHandles = null;
		// get the baseline set to be promoted
		if (buildSnapshotHandle != null) {
			IBaselineSet baselineSet = (IBaselineSet) fRepositoryItemService.fetchItem(buildSnapshotHandle, IRepositoryItemService.COMPLETE);
			baselineHandles = baselineSet.getBaselines();
		} else {
			throw new TeamRepositoryException(Messages.PromotionInfoFileGenerator_5);
		}
		
		List<String> componentUUIDs = new ArrayList<String>();
		// Each decoded entry contributes its component UUID; these UUIDs are the only filter
		// applied to the snapshot's baselines.
		List<IComponentListProperty> propertyList = ComponentListPropertyParser.getInstance().decodeString(componentList);
		for (IComponentListProperty componentListProperty : propertyList) {
			String uuid = componentListProperty.getComponentUUID();
			componentUUIDs.add(uuid);
		}
		
		// The work item report is optional; when one is present it records which components were
		// requested.
		if (fSummary != null) {
			fSummary.reportPromotingComponents(componentUUIDs);
		}
		
		List<IBaselineHandle> toPromote = new ArrayList<IBaselineHandle>();
		// Every baseline is fetched in full to read its component, so the cost grows with the
		// snapshot size; for example, a snapshot covering components A, B and C with a list naming
		// A and C keeps A's and C's baselines in snapshot order, and a listed component absent
		// from the snapshot adds nothing.
		for (IBaselineHandle baselineHandle : baselineHandles) {
			IBaseline baseline = (IBaseline) fRepositoryItemService.fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
			String baselineComponentUUID = baseline.getComponent().getItemId().getUuidValue();
			if (componentUUIDs.contains(baselineComponentUUID)){
				toPromote.add(baselineHandle);
			}		 
		}
		
		// Passes the source build, the target definition handle, the filtered baselines, this
		// request's preview flag and the definition instance properties, and returns the service's
		// XML string.
		return fPromotionService.processBuildMapsforPromotion2(fSourceBuildResult, 
				(IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionUUID), null),
				toPromote.toArray(new IBaselineHandle[toPromote.size()]),
				isPreviewBuild, 
				fBuildRequest.getBuildDefinitionInstance().getProperties());
	}

	private String generatePromotionInfo(IVersionableHandle buildableFiles[]) throws TeamRepositoryException {
		// Resolves handles for the source and target definitions from their configured UUID
		// properties, both of which must be present, and delegates XML generation for the given
		// files to the promotion service along with the request build properties.
		String elementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", //$NON-NLS-1$
                fBuildRequest.getBuildDefinitionInstance());
		IBuildConfigurationElement promotionElement = fBuildRequest.getBuildDefinitionInstance().getConfigurationElement(elementId);
		String sourceBuildDefinitionUUID = promotionElement.getConfigurationProperty("team.enterprise.promotion.sourceDefinition").getValue(); //$NON-NLS-1$
		IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildDefinitionUUID), null);
		String targetBuildDefinitionUUID = promotionElement.getConfigurationProperty("team.enterprise.promotion.targetDefinition").getValue(); //$NON-NLS-1$
		IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionUUID), null);
		return fPromotionService.generatePromotionInfoXml(buildableFiles, sourceBuildDefinitionHandle, targetBuildDefinitionHandle, fBuildProperties);

	}

	private void createPromotionInfoFile(boolean isSimulation) throws TransformerConfigurationException, TransformerException,
			IllegalArgumentException, IOException, TeamRepositoryException {
		
		Source source = new DOMSource(fPromotionInfoDoc);
		
		// Created in the default temporary directory with a name formed from the prefix, a
		// generated middle part and the .xml suffix.
		fPromotionInfoFile = File.createTempFile(PROMOTION_INFO_FILE_PREFIX, XML_SUFFIX);
		Result result = new StreamResult(fPromotionInfoFile.toURI().getPath());
		Transformer transformer = TransformerFactory.newInstance().newTransformer();

		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		// The property key lies in the Xalan namespace, so the three-space indent applies only
		// when the transformer in use recognizes that key.
		transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "3"); //$NON-NLS-1$ //$NON-NLS-2$

		transformer.transform(source, result);
			
		// Publishing is skipped only when isIBMi is true and the build is neither a preview nor a
		// simulation; for example, isIBMi true with a preview build still publishes.
		if( !isIBMi || isPreviewBuild || isSimulation){
			// Publish the file into the Jazz server
			DownloadPublisher publisher = new DownloadPublisher();
			publisher.publishDownload(fBuildRequest.getBuildResult(), fInternalTeamBuildService, 
					fContentService, fPromotionInfoFile, PROMOTION_INFO_FILE_NAME, Messages.PROMOTION_INFO_FILE_LABEL);
			
			// An empty or missing web application URL falls back to repositoryAddress as the root
			// of the link.
			String publicUriRoot = fBuildProperties.get("server.webapp.url"); //$NON-NLS-1$
			if (publicUriRoot == null || publicUriRoot.length() == 0) {
				publicUriRoot = fBuildProperties.get("repositoryAddress"); //$NON-NLS-1$
			}
			// The link names the current promotion build result's UUID, not the source build's.
			String url = PromotionInfoUtil.getPromotionInfoURIRoot(publicUriRoot) + "promotionInfo/_buildResultUUID=" + //$NON-NLS-1$
					fBuildRequest.getBuildResult().getItemId().getUuidValue();
			publisher.publishLink(fBuildRequest.getBuildResult(), fInternalTeamBuildService, fContentService, url, PROMOTION_INFO_FILE_NAME,
					com.ibm.team.enterprise.build.common.Messages.REPORTS_LABEL);
		}
	}

	public IBuildResult getSourceBuildResult() {
		return fSourceBuildResult;
	}
	
    /**
     * Scans the build result's extended artifact contributions for one whose file name is
     * build.properties, loads the first match into a Properties object, and returns null when none
     * match.
     */
    private Properties getBuildProperties(IBuildResultHandle buildResultHandle) throws TeamRepositoryException, IOException {
        IBuildResultContribution[] buildResultContributions = 
                fInternalTeamBuildService.getBuildResultContributions(buildResultHandle, 
                                        new String[] {IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID});
        for (IBuildResultContribution buildResultContribution : buildResultContributions) {
            if (BUILD_PROPERTIES.equals(buildResultContribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME))) {
                IContent content = buildResultContribution.getExtendedContributionData();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                fContentService.retrieveContent(content, baos);
                Properties properties = new Properties();
                // Properties.load on a byte stream decodes the content as ISO-8859-1.
                properties.load(new ByteArrayInputStream(baos.toByteArray()));
                baos.close();
                return properties;
            }
        }
        return null;
    }

	/**
	 * Finds the newest completed, successful, non-preview build of the given definition using the
	 * same query and backward walk as the snapshot path of generatePromotionInfo; a newer build
	 * that is still running or that failed throws rather than being skipped.
	 */
	private IBuildResult getLastSuccessfulBuildResult(IBuildDefinitionHandle buildDefinitionHandle) throws Exception {		
		IBaseBuildResultQueryModel.IBuildResultQueryModel queryModel = IBaseBuildResultQueryModel.IBuildResultQueryModel.ROOT;
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate definitionPredicate = queryModel.buildDefinition()._eq(itemQuery.newItemHandleArg());
		IPredicate personalPredicate = queryModel.personalBuild()._isFalse();
		IPredicate statePredicate = queryModel.buildState()._in(new String[] { BuildState.COMPLETED.name(), BuildState.IN_PROGRESS.name(), BuildState.NOT_STARTED.name() });
		itemQuery.filter(definitionPredicate._and(personalPredicate)._and(statePredicate));
		itemQuery.orderByDsc(queryModel.buildStartTime());
		itemQuery.setResultLimit(1);
		IItemQueryPage queryPage = fQueryService.queryItems(itemQuery, new Object[] { buildDefinitionHandle }, 1);
		IItemHandle[] itemHandles = queryPage.handlesAsArray();
		if (itemHandles.length == 0)
			throw new TeamBuildException(Messages.PromotionInfoFileGenerator_4);
		IBuildResult buildResult = (IBuildResult) fRepositoryItemService.fetchItem(itemHandles[0], IRepositoryItemService.COMPLETE);
		boolean found = false;
		
		while(!found) {
			if(buildResult.getState() == BuildState.COMPLETED){
				if (buildResult.getStatus() == BuildStatus.OK) {
					Properties resultProperties = getBuildProperties(buildResult);
					boolean isPreviewBuild = Boolean.parseBoolean(DependencyBuildPropertyFactory.getInstance()
							.getBuildPropertyValue("teamz.build.dependency.previewBuild", resultProperties)); //$NON-NLS-1$
					// Only a build whose properties do not mark it as a preview ends the loop; a
					// preview build triggers a query for the next older build.
					found = !isPreviewBuild;
					if (!found) {
						itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
						definitionPredicate = queryModel.buildDefinition()._eq(itemQuery.newItemHandleArg());
						personalPredicate = queryModel.personalBuild()._isFalse();
						IPredicate startTimePredicate = queryModel.buildStartTime()._lt(itemQuery.newLongArg());
						IPredicate stateFilterPredicate = queryModel.buildState()._in(new String[] { BuildState.COMPLETED.name(), BuildState.IN_PROGRESS.name(), BuildState.NOT_STARTED.name() });
						itemQuery.filter(definitionPredicate._and(personalPredicate)._and(startTimePredicate)._and(stateFilterPredicate));
						itemQuery.orderByDsc(queryModel.buildStartTime());
						itemQuery.setResultLimit(1);

						// The definition handle and the current candidate's start time fill the
						// two query arguments in the order they were created.
						queryPage = fQueryService.queryItems(itemQuery, new Object[] { buildDefinitionHandle, buildResult.getBuildStartTime() }, 1);
						itemHandles = queryPage.handlesAsArray();
						if (itemHandles.length > 0) {
							buildResult = (IBuildResult) fRepositoryItemService.fetchItem(itemHandles[0], IRepositoryItemService.COMPLETE);
						} else {
							throw new TeamBuildException(Messages.PromotionInfoFileGenerator_4);
						}
					}
				} else {
					throw new PromotionException(Messages.getCommonString("PromotionService_38")); //$NON-NLS-1$
				}
			}else{
				throw new PromotionException(Messages.getCommonString("PromotionService_37")); //$NON-NLS-1$
		    }

		}
		if(found && buildResult != null){
			return buildResult;			
		}
		
		throw new TeamBuildException(Messages.PromotionInfoFileGenerator_4);
	}
	private void generateSimulatePromotionInfo() throws TeamRepositoryException{		
		// The filesystem flag selects which promotion build type the simulation runs for.
		PromotionInfo.PromotionBuildType promotionBuildType = isIBMi ? PromotionInfo.PromotionBuildType.ibmi : PromotionInfo.PromotionBuildType.zos;
		
		String promotionInfoXml = fPromotionService.simulateComponentPromotion(fBuildRequest, promotionBuildType);
		
		// Any failure below, including promotion and build exceptions, is rethrown wrapped in
		// TeamRepositoryException so callers see a single exception type.
		try{
			// Assigned before the source build lookup, so fPromotionInfo stays set even if that
			// lookup then fails.
			fPromotionInfo=PromotionInfoUtil.parsePromotionInfo(promotionInfoXml);
			
			IBuildDefinitionInstance promotionBuildDefinitionInstance = fBuildRequest.getBuildDefinitionInstance();
			String promotionConfigurationId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinitionInstance); //$NON-NLS-1$
			IBuildConfigurationElement promotionConfigurationElement = promotionBuildDefinitionInstance.getConfigurationElement(promotionConfigurationId);
			String sourceBuildDefinitionUuid = promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.sourceDefinition").getValue(); //$NON-NLS-1$
			IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildDefinitionUuid), null);
		
			// The simulated XML does not supply the source build, so it is looked up separately
			// from the configured source definition.
			fSourceBuildResult = getLastSuccessfulBuildResult(sourceBuildDefinitionHandle);
		}catch(Exception e){
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Returns null until generateCmds has run its generation step.
	 */
	public PromotionInfo getPromotionInfo() {
		return fPromotionInfo;
	}
}
