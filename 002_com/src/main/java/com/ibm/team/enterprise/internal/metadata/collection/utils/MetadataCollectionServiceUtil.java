package com.ibm.team.enterprise.internal.metadata.collection.utils;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.query.IBaseBuildResultQueryModel;
import com.ibm.team.build.internal.common.ITeamBuildService;
import com.ibm.team.enterprise.jfs.commons.ResourceUtil;
import com.ibm.team.enterprise.metadata.collection.common.transport.TransportFile;
import com.ibm.team.enterprise.metadata.collection.common.transport.TransportProperty;
import com.ibm.team.enterprise.metadata.collection.common.transport.TransportPropertyValue;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MetadataCollectionServiceUtil {
	public static final String REVISION = "?revision=";
	
	private static final String PROPERTY_PREVIEW_BUILD = "teamz.build.dependency.previewBuild"; //$NON-NLS-1$
	
	private static final String BUILD_PROPERTIES  = "build.properties"; //$NON-NLS-1$

	/**
	 * Removes the "?revision=bcg_xxxx" portion from a URI
	 * @param uri the original uri to strip revision info 
	 * @return the URI with out extra revision info i.e scm versioning
	 */
	public static String removeRevision(String uri) {
		if (uri != null) {
			int index = uri.indexOf(REVISION);
			// Everything from the first "?revision=" onward is dropped; a URI without it, or a
			// null URI, is returned unchanged.
			if (index >= 0)
				return uri.substring(0, index);
		}
		return uri;
	}
	
	
	public static TransportFile createTransportFileFromRDF(String rdf, String fileItemId, String format) throws Exception {
		TransportFile transportFile = null;
		if (rdf != null) {
			// read the RDF into a default model
			Model model = ModelFactory.createDefaultModel();
			model.read((InputStream) new ByteArrayInputStream(rdf.getBytes("UTF-8")), null, format);
			
			// locate the source file resource by the index of its file URI
			int beginIdx = 0;
			int endIdx = 0;
			// When the prefix is absent, beginIdx is -1 and indexOf treats a negative start as 0,
			// so endIdx may still be positive; the beginIdx check below is what rejects this case.
			beginIdx = rdf.indexOf("http://www.ibm.com/xmlns/prod/rational/rtc/scd/file/");
			endIdx = rdf.indexOf(">", beginIdx);
			// The URI is cut from the raw text up to the next '>', so this only finds a subject
			// written in angle brackets, as in Turtle or N-Triples, and only the first such
			// occurrence in the text is used.
			if(beginIdx > -1 && endIdx > -1) {	
				String resourceURI = rdf.substring(beginIdx, endIdx);
				Resource resource = model.getResource(resourceURI);
				// getResource creates a resource node when none exists, so this branch is taken
				// whenever a URI was found, even if the model has no statements about it; the
				// TransportFile then has an empty property list.
				if (resource != null) {
					transportFile = new TransportFile(resourceURI);
					
					// read the properties of the resource from the model
					ResourceSelector selector = new ResourceSelector(resource);
					StmtIterator statements = model.listStatements(selector);
					while(statements.hasNext()) {
						Statement statement = statements.next();
						transportFile.getProperties().add(createMetadataProperty(statement.getPredicate(), statement.getObject(), model));
					}
					return transportFile;
				}
			}
		}
		// Null when rdf is null or no file URI is found in the text.
		return transportFile;
	}



	public static String convertTransportFileToRDF(TransportFile metadata, String streamId, String fileItemId, String format) throws Exception {
		if (metadata != null) {
			
			// create model with prefix mappings
			Model model = ModelFactory.createDefaultModel();
			model.setNsPrefix("scm", "http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/scm/");
			model.setNsPrefix("dep", "http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/dependency/");
			model.setNsPrefix("xsd", "http://www.w3.org/2001/XMLSchema#");

			//create metadata resource
			Resource resource = model.createResource("http://www.ibm.com/xmlns/prod/rational/rtc/scd/file/"+ResourceUtil.getSCDSlug(fileItemId, null, null));
			Iterator<TransportProperty> properties = metadata.getProperties().iterator();
			int namespaceCounter = 0;
			while (properties.hasNext()) {
				TransportProperty transportProperty = properties.next();
				// update the prefix map with mappings for all new namespaces
				namespaceCounter = updatePrefixMap(transportProperty, model, namespaceCounter);
				
				//add statements to resource
				addStatement(transportProperty, resource, model);
			}
			

			// The result is always Turtle, regardless of the format argument.
			return modelToString(model, "TURTLE");
		}

		return null;
	}
	
	
	private static int updatePrefixMap(TransportProperty property, Model model, int namespaceCounter) {
		String namespace = property.getNamespace();
		// The scm and dependency namespaces are already registered by the caller, so they never
		// get a generated prefix.
		if (!(namespace.equals("http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/scm/")  || namespace.equals("http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/dependency/"))) {
			//check map
			if(model.getNsURIPrefix(namespace) == null) { 
				//add mapping
				++namespaceCounter;
				model.setNsPrefix(("scanns" + namespaceCounter), namespace);
			}
		}
		// The caller must pass the returned counter back in, or a later namespace would reuse a
		// prefix and replace an earlier mapping.
		return namespaceCounter;
	}
	
	private static TransportProperty createMetadataProperty(Property property, RDFNode object, Model model) {	
		TransportProperty prop = new TransportProperty(property.getNameSpace(), property.getLocalName());	
		TransportPropertyValue value = null;
		if (object.isLiteral()) {
			Object litValue = (((Literal)object).getValue());
			if (litValue instanceof String)
				value = new TransportPropertyValue((String)litValue);
			else if (litValue instanceof Boolean)
				value = new TransportPropertyValue((Boolean)litValue);
			else if (litValue instanceof Number)
				value = new TransportPropertyValue((Number)litValue);
			else
				value = new TransportPropertyValue((((Literal)object).getLexicalForm()));
		}
		else if (object.isAnon()) {
			ArrayList<TransportProperty> properties = new ArrayList<TransportProperty>();
			Resource resource = ((Resource)object);
			ResourceSelector selector = new ResourceSelector(resource);
			StmtIterator statements = model.listStatements(selector);
			while(statements.hasNext()) {
				Statement statement = statements.next();
				properties.add(createMetadataProperty(statement.getPredicate(), statement.getObject(), model));
			}	
			value = new TransportPropertyValue(properties);

		}
		// Non-literal, non-blank objects such as named resources leave the value null, and
		// addStatement skips null values, so such properties do not survive a round trip back to
		// RDF.
		prop.setValue(value);	
		return prop;
	}	
	
	
	public static void addStatement(TransportProperty property, Resource resource, Model model) {
		Property prop = model.createProperty(property.getNamespace(), property.getLocalName());
		TransportPropertyValue value = property.getValue();
		if (value != null) {
			RDFNode object = null;
			// The case numbers are the value type codes of TransportPropertyValue; any other code
			// adds no statement at all.
			switch (value.getValueType()) {
			case 0: // string
				// Strings are written as plain untyped literals, so reading them back gives a
				// String value again.
				object = model.createLiteral(value.getStringValue());
				break;
			case 1: // boolean
				object = model.createTypedLiteral(value.getBooleanValue().booleanValue());
				break;
			case 2: // number
				Number number = value.getNumberValue();
				if (number instanceof Integer) {
					object = model.createTypedLiteral(number.intValue());
				} else if (number instanceof Long) {
					object = model.createTypedLiteral(number.longValue());
				} else if (number instanceof Short) {
					object = model.createTypedLiteral(number.shortValue());
				} else if (number instanceof Float) {
					object = model.createTypedLiteral(number.floatValue());
				} else if (number instanceof Double) {
					object = model.createTypedLiteral(number.doubleValue());
				} else {
					// Other Number types, such as BigDecimal, are widened to double and may lose
					// precision.
					object = model.createTypedLiteral(number.doubleValue());
				}
				break;
			case 3: // nested property list
				Iterator<TransportProperty> properties = value.getPropertyList().iterator();
				// Nested lists are written as a fresh blank node, which createMetadataProperty
				// reads back through its isAnon branch.
				object = model.createResource();
				while (properties.hasNext()) {
					addStatement(properties.next(), (Resource)object, model);
				}
				break;
			default:
				return;
			}
			model.add(model.createStatement(resource, prop, object));
		}
	}	

	private static String modelToString(Model model, String format) throws Exception {	
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, format);
		InputStream is = new ByteArrayInputStream(out.toByteArray());
		return getStringFromStream(is);
	}
	
	private static String getStringFromStream(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			// readLine drops the line endings and a newline is appended after each line, so the
			// output uses '\n' and always ends with one when the model wrote anything.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Helper method to allow scanner to generate keys for scanlock property to control concurrency for each of its runs.
	 * @param stream the stream being scanned.
	 * @return key made of the stream id and the current timestamp.
	 */
	public static String createScanlockKey(IWorkspaceHandle stream) {
		// A null stream causes a NullPointerException here.
		StringBuffer key = new StringBuffer("streamId=" + stream.getItemId().getUuidValue());
		// add timestamp for debugging
		key.append("_timestamp=" + new Timestamp(System.currentTimeMillis()).toString().replace(' ', 'T').replace(':', '-'));
		return key.toString();
	}
	
	public static String readInputStream(InputStream readStream) throws IOException {
		ByteArrayOutputStream accumulator = new ByteArrayOutputStream();

		byte[] buffer = new byte[4096];
		// The loop runs until read returns -1; the stream is not closed here, so the caller keeps
		// ownership of it.
		for (int readSize = readStream.read(buffer, 0, 4096); readSize >= 0; readSize = readStream.read(buffer, 0, 4096)) {
			accumulator.write(buffer, 0, readSize);
		}

		// The whole stream is buffered in memory and decoded as UTF-8.
		return accumulator.toString("UTF-8");
	}

	
	/**
	 * Return the in-progress team build results for the specified team build
	 * definition.
	 * 
	 * @param buildDefinitionHandle the team build definition
	 * @param queryService item query service for executing queries
	 * @param repositoryItemService repository item service for retrieving the result items
	 * @return Returns the in-progress build results for the team build
	 *         definition, an empty list if there are none
	 * @throws TeamRepositoryException if error occurs
	 */
	public static List<IBuildResult> getInProgressBuildResults(IBuildDefinitionHandle buildDefinitionHandle,
			IQueryService queryService, IRepositoryItemService repositoryItemService)
			throws TeamRepositoryException {
		IBaseBuildResultQueryModel.IBuildResultQueryModel queryModel = IBaseBuildResultQueryModel.IBuildResultQueryModel.ROOT;
		IItemQuery itemQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		// Build the query --------------------------------------------------------
		// filter for the same buildDefinition
		IPredicate sameBuildDefinition = queryModel.buildDefinition()._eq(itemQuery.newItemHandleArg());
		// filter for an in progrss build result
		IPredicate inProgress = queryModel.buildState()._eq(BuildState.IN_PROGRESS.name());
		
		// Put together all filter expressions in the query
		itemQuery.filter(sameBuildDefinition._and(inProgress));
		
		// Execute the query --------------------------------------------------------
		IItemQueryPage queryPage = queryService.queryItems(itemQuery,
			new Object[] { buildDefinitionHandle }, Integer.MAX_VALUE);
		
		IItemHandle[] itemHandles = queryPage.handlesAsArray();
		// The cast below assumes every fetched item is a build result, which holds because the
		// query runs over the build result model.
		IItem[] items = repositoryItemService.fetchItems(itemHandles, IRepositoryItemService.COMPLETE);	
		List<IBuildResult> buildResults = new ArrayList<IBuildResult>(items.length);
		
		for (IItem item : items) {
			buildResults.add((IBuildResult) item);
		}
		
		return buildResults;
	}
		
	/**
	 * Return the latest completed, non-personal, non-error and non-preview
	 * team build result for the specified team build definition.
	 * 
	 * @param buildDefinitionHandle the team build definition
	 * @param queryService item query service for executing queries
	 * @param repositoryItemService repository item service for retrieving the result item
	 * @param teamBuildService team build service
	 * @param contentService content service for reading content
	 * @return Returns the appropriate completed build result (i.e. no longer
	 *         in-progress) for the team build definition, or null if there is
	 *         no matching build results
	 * @throws TeamRepositoryException if error occurs
	 */
	public static IBuildResult getLastSuccessfulTeamBuildResult(IBuildDefinitionHandle buildDefinitionHandle,
			IQueryService queryService, IRepositoryItemService repositoryItemService,
			ITeamBuildService teamBuildService, IContentService contentService)
			throws TeamRepositoryException {
		IBaseBuildResultQueryModel.IBuildResultQueryModel queryModel = IBaseBuildResultQueryModel.IBuildResultQueryModel.ROOT;
		IItemQuery itemQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		// Build the query --------------------------------------------------------
		// filter for the same buildDefinition
		IPredicate sameBuildDefinition = queryModel.buildDefinition()._eq(itemQuery.newItemHandleArg());
		// filter for not personal build result
		IPredicate nonePersonalBuild = queryModel.personalBuild()._isFalse();
		// filter for a completed build result
		IPredicate completed = queryModel.buildState()._eq(BuildState.COMPLETED.name());
		// filter for not error build result
		IPredicate nonError = queryModel.buildStatus()._notEq(BuildStatus.ERROR.name());

		// Put together all filter expressions in the query
		itemQuery.filter(sameBuildDefinition._and(nonePersonalBuild)._and(completed)._and(nonError));
		// order by descending build start time
		itemQuery.orderByDsc(queryModel.buildStartTime());
		// make query only return the latest result
		itemQuery.setResultLimit(1);
		
		// Execute the query --------------------------------------------------------
		IBuildResult buildResult = null;
		IItemQueryPage queryPage = queryService.queryItems(itemQuery,
			new Object[] { buildDefinitionHandle }, 1);
		
		IItemHandle[] itemHandles = queryPage.handlesAsArray();
		if (itemHandles.length == 0) {
			// No results, return null result
			return null;
		}
		// Get the latest build result
		buildResult = (IBuildResult) repositoryItemService.fetchItem(itemHandles[0], IRepositoryItemService.COMPLETE);	
		
		// Continue the process until a non-preview build result is found
		IBaseBuildResultQueryModel.IBuildResultQueryModel queryModel2;
		// Each pass either returns or replaces the candidate with one whose start time is strictly
		// earlier, so the walk ends when a non-preview result is found or no older matching result
		// remains; every preview result costs one extra query and fetch.
		while (true) {
			// check if candidate is a preview build
			Properties resultProperties = getBuildProperties(buildResult, teamBuildService, contentService);		
			// A missing property, or a result without a build.properties contribution, gives an
			// empty Properties, and parseBoolean(null) is false, so such a result counts as
			// non-preview.
			boolean isPreviewBuild = Boolean.parseBoolean(resultProperties.getProperty(PROPERTY_PREVIEW_BUILD));
			if (!isPreviewBuild) {
				return buildResult; // successfully find the non-preview build result, return the resulting candidate
			}
			// build the query to find an older candidate
			queryModel2 = IBaseBuildResultQueryModel.IBuildResultQueryModel.ROOT;
			itemQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel2);
			
			// Build the query --------------------------------------------------------
			// filter for the same buildDefinition
			IPredicate olderSameBuildDefinition = queryModel2.buildDefinition()._eq(itemQuery.newItemHandleArg());
			// filter for not personal build result
			IPredicate olderNonePersonalBuild = queryModel2.personalBuild()._isFalse();
			// filter for a completed build result
			IPredicate olderCompleted = queryModel2.buildState()._eq(BuildState.COMPLETED.name());
			// filter for not error build result
			IPredicate olderNonError = queryModel2.buildStatus()._notEq(BuildStatus.ERROR.name());
			// started before the current candidate
			IPredicate olderStartTime = queryModel2.buildStartTime()._lt(itemQuery.newLongArg());

			// Put together all filter expressions in the query
			itemQuery.filter(olderSameBuildDefinition._and(olderNonePersonalBuild)._and(olderCompleted)._and(olderNonError)._and(olderStartTime));
			// order by descending build start time
			itemQuery.orderByDsc(queryModel2.buildStartTime());
			// make query only return the latest result
			itemQuery.setResultLimit(1);
			
			// Execute the query --------------------------------------------------------
			queryPage = queryService.queryItems(itemQuery,
				new Object[] { buildDefinitionHandle, buildResult.getBuildStartTime() }, 1);
			
			itemHandles = queryPage.handlesAsArray();
			if (itemHandles.length == 0) {
				// No more results, return the null result
				return null;
			}
			// Get the next (older) build result
			buildResult = (IBuildResult) repositoryItemService.fetchItem(itemHandles[0], IRepositoryItemService.COMPLETE);	
			// Loop and test again
		}			
	}	
	
	/**
	 * Load the properties from the build result.
	 * 
	 * @param buildResultHandle a build result
	 * @param teamBuildService team build service
	 * @param contentService content service for reading content
	 * @return Returns the properties from the build result
	 * @throws TeamRepositoryException if error occurs
	 */
	private static Properties getBuildProperties(IBuildResultHandle buildResultHandle,
			ITeamBuildService teamBuildService, IContentService contentService)
			throws TeamRepositoryException {
		Properties properties = new Properties();
		try {
			// Get extended contributions of the build result 
			IBuildResultContribution[] buildResultContributions = teamBuildService.getBuildResultContributions(
				buildResultHandle,
				new String[] { IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });

			// Find the build.properties extended contribution
			for (IBuildResultContribution buildResultContribution : buildResultContributions) {
				// Only the first contribution named build.properties is loaded; any later ones are
				// ignored.
				if (BUILD_PROPERTIES.equals(buildResultContribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME))) {
					IContent content = buildResultContribution.getExtendedContributionData();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					contentService.retrieveContent(content, baos);
					// load properties from stream
					properties.load(new ByteArrayInputStream(baos.toByteArray()));
					baos.close();
					break;
				}
			}
		}
		catch(IOException e) {
			// IO failures from loading the content are rethrown as TeamRepositoryException, so
			// callers handle a single exception type.
			throw new TeamRepositoryException(e);
		}
		return properties;
	}
}
