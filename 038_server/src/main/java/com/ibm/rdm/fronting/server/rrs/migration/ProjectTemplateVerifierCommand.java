/*
 * Reads a project template jar, assigns each entry to a service by the prefix of its name, and
 * parses it as XML. Entries of RDF storage services are also rewritten, loaded into Jena models
 * and collected in an in-memory type system. After all entries are read, each collected model is
 * validated and handled by the migration delegate. Depending on its validity before and after
 * handling and on the resulting action, the model is written as RDF/XML-ABBREV under a fresh
 * directory named after the archive and a message is recorded. The type system indexes models by
 * id and owl:sameAs URI, so the delegate resolves types from the archive itself rather than from a
 * live project.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.bootstrap.RRSAppInitializer;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseRRSMilestoneMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseMigrationDelegate;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command whose execute does the whole verification; results accumulate in this instance and are
 * read afterwards through getVerificationErrors.
 */
public class ProjectTemplateVerifierCommand extends RRSHttpCommandBase {
	private final static Log log=LogFactory.getLog(ProjectTemplateVerifierCommand.class);
	/**
	 * Built once and shared; execute calls newDocumentBuilder on it for every entry instead of
	 * reusing one builder.
	 */
	private final static DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = createDocumentBuilderFactory();

	/**
	 * Filled by execute with one localized message for each model that failed validation before
	 * the delegate handled it; models that were valid beforehand are only logged.
	 */
	private final List<String> verificationErrors = new ArrayList<String>();

	private final BaseMigrationDelegate migrationDelegate;
	private final InputStream fileInputStream;
	/**
	 * Used as a directory name inside the application data directory; ensureInside rejects names
	 * that resolve elsewhere.
	 */
	private final String archiveName;


	public ProjectTemplateVerifierCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, BaseMigrationDelegate migrationDelegate,
			InputStream fileInputStream, String archiveName) {
		super(context, domainService);
		this.migrationDelegate = migrationDelegate;
		this.fileInputStream = fileInputStream;
		this.archiveName = archiveName;
	}

	/*
	 * archive entries are untrusted, so external entities and DTDs are not resolved
	 */
	private static DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// If one feature is unsupported, the features set before it stay set, the rest are
			// skipped, and the factory is still returned.
			log.warn("Could not disable external entity resolution", e);
		}
		factory.setXIncludeAware(false);
		return factory;
	}

	/**
	 * Performs no checks; all failures surface from execute.
	 */
	protected void validate() throws Exception {
	}

    protected void execute() throws Exception {

        // Entries are read strictly in sequence, and each entry's bytes must be drained before
        // getNextJarEntry moves on.
        JarInputStream jarInputStream = new JarInputStream(fileInputStream);
    
        // The execution context doubles as the service provider for the in-memory type system.
        ProjectTemplateTypeSystem projectTypeSystem = new ProjectTemplateTypeSystem(httpContext);

        /*
         * Save to server dir
         */
        File applicationDataDir = RRSAppInitializer.getAppStaticContextInfo().getAppDataDir();
        File archiveDataDir = new File(applicationDataDir.getAbsoluteFile() + File.separator + archiveName);
        // Runs before anything is deleted, so a name such as "../x" fails with an IOException and
        // leaves existing directories untouched.
        ensureInside(applicationDataDir, archiveDataDir);

        try {
            /*
             * delete the archive dir if it happens to exist already
             */
            FileUtils.deleteDirectory(archiveDataDir);

            // mkdir returns false rather than throwing, so failure is turned into a
            // RuntimeException here.
            boolean created = archiveDataDir.mkdir();
            if (!created) {
                throw new RuntimeException(NLS.bind(Messages.ProjectTemplateVerifierCommand_0, new String[]{archiveDataDir.getAbsolutePath()}));
            }
        } catch (IOException e) {
            log.error(Messages.ProjectTemplateVerifierCommand_1, e);
            throw e;
        }

        byte[] buffer = new byte[1024];
        JarEntry entry;

        // populate project type system
        while ((entry = jarInputStream.getNextJarEntry()) != null) {
            if ("META-INF/MANIFEST.MF".equals(entry.getName())) {//skip
                continue;
            }
        	
            // A name without "/" yields one segment and is skipped; a directory entry such as
            // "FOLDER/" also yields one segment, because split drops trailing empty strings.
            String[] nameSegments = entry.getName().split("/");
            if (nameSegments.length == 1) {//skip
                continue;
            }
            
            RRCConstants.Service service = null;

            // Prefix tests run in order, so longer prefixes must come first: "REQUIREMENT_TYPE/r1"
            // reaches Types before the "REQUIREMENT" test, "TAG_ASSOCIATIONS" is tested before
            // "TAG", and "LINK_TYPE" before "LINK".
            if (entry.getName().startsWith("ATTRIBUTE")
                    || entry.getName().startsWith("REQUIREMENT_TYPE")
                    || entry.getName().startsWith("LINK_TYPE_WELL_KNOWN")
                    || entry.getName().startsWith("LINK_TYPE")) {

                service = RRCConstants.Service.Types;
            } else if (entry
                    .getName()
                    .startsWith("FOLDER")
                    || entry.getName().startsWith("ROOT_FOLDER")) {

                service = RRCConstants.Service.Folders;
            } else if (entry
                    .getName()
                    .startsWith("VIEW")) {

                service = RRCConstants.Service.Views;
            } else if (entry
                    .getName()
                    .startsWith("REQUIREMENT")) {

                service = RRCConstants.Service.Resources;
            } else if (entry
                    .getName()
                    .startsWith("TAG_ASSOCIATIONS")) {

                service = RRCConstants.Service.Bookmarks;

            } else if (entry
                    .getName()
                    .startsWith("TAG")) {

                service = RRCConstants.Service.Tags;

            } else if (entry
                    .getName()
                    .startsWith("LINK")) {

                service = RRCConstants.Service.Links;

            }

            // Names matching no prefix, such as "OTHER/x", are ignored entirely, including their
            // XML.
            if (service == null) {
                continue;
            }

            // Only services in RDF_STORAGE_AREAS become models for the type system; other entries
            // are just checked as XML.
            if (BaseRRSMilestoneMigrationCommand.RDF_STORAGE_AREAS.contains(service)) {
                ByteArrayOutputStream modelStream = new ByteArrayOutputStream();

                try {
                    int read;

                    // read returns -1 at the end of the current entry, not of the whole jar, so
                    // modelStream holds exactly this entry's bytes.
                    while ((read = jarInputStream.read(buffer)) != -1) {
                        modelStream.write(buffer, 0, read);
                    }
                    
                    Document resourceDocument = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().
                        parse(new ByteArrayInputStream(modelStream.toByteArray()));
                    NodeList nodeList = resourceDocument.getChildNodes();
                    
                    String frontSideUrl = httpContext.getService(IConfig.class).getRDMFrontSideURL();
                    
                    // Rewrites rdf:resource references in place before the document is serialized
                    // and read as RDF.
                    doNodes(nodeList, frontSideUrl);
                    
                    // Serialized back to text so the rewritten DOM can be fed to the Jena reader.
                    String updatedResource = BaseRRSMilestoneMigrationCommand.domToString(resourceDocument);

                    // Base URI is front-side URL, service name and the second path segment; for
                    // "ATTRIBUTE/a1" it ends in "/a1", and deeper segments do not appear in it.
                    String baseUri =  httpContext.getService(IConfig.class).getRDMFrontSideURL() + "/"
                            + service.getName() + "/"
                            + nameSegments[1];
                    Model resourceModel = ModelFactory.createDefaultModel();
                    
                    // The base URI resolves relative references in the RDF/XML, and the UTF-8
                    // encoding here matches how the string is turned back into bytes.
                    resourceModel.read(new ByteArrayInputStream(updatedResource.getBytes(CharSet.Utf8.getJavaCanonicalForm())), baseUri);

                	Map<String, DescribeEntry> describeMap = new HashMap<String, DescribeEntry>();
                	// The single "resourceContext" entry travels with the model into the migration
                	// resource built later.
                	describeMap.put("resourceContext", new DescribeEntry());
                	ProjectTemplateModel projectTemplateModel = new ProjectTemplateModel(baseUri, describeMap, resourceModel, service, nameSegments);
                	projectTypeSystem.addTypeModel(projectTemplateModel);

                } catch (Exception e) {
                    // Any parse or read failure aborts execute for the whole archive, with the
                    // cause wrapped.
                    throw new RuntimeException(e);
                }

            } else {

                try {

                    ByteArrayOutputStream modelStream = new ByteArrayOutputStream();

                    int read;

                    while ((read = jarInputStream.read(buffer)) != -1) {

                        modelStream.write(buffer, 0, read);
                    }

                    String subject = httpContext.getService(IConfig.class).getRDMFrontSideURL()
                            + "/"
                            + service.getName() + "/"
                            + nameSegments[1];

                    Map<String, DescribeEntry> describeMap = new HashMap<String, DescribeEntry>();

                    // only checks that the entry is well-formed XML
                    DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
                    documentBuilder.parse(new ByteArrayInputStream(modelStream.toByteArray()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Runs only after every entry is loaded, so a model can refer to types from entries later
        // in the jar.
        for (ProjectTemplateModel projectTemplateModel : projectTypeSystem) 
        {
            BaseMigrationCommand.MigrationResource migrationResource = projectTemplateModel.asMigrationResource();
        	
        	// A null result means the model passed validation before handling.
        	String errorsBefore = migrationDelegate.validateModel(projectTemplateModel.service, projectTemplateModel.model, projectTemplateModel.baseUri, projectTypeSystem);
        	boolean validBefore = errorsBefore == null;
        	// handleModel records its outcome on migrationResource: the validated flag, the action
        	// and the replacement model used below.
        	migrationDelegate.handleModel(projectTemplateModel.model, migrationResource, projectTypeSystem);
        	boolean validAfter = migrationResource.isValidated();

            boolean writeUpdatedResource = false;
            StringBuilder stringBuilder = new StringBuilder();
            // Rebuilds the entry path for messages, e.g. segments ["ATTRIBUTE", "a1"] give
            // "ATTRIBUTE/a1".
            for (int i = 0; i < projectTemplateModel.nameSegments.length; i++) 
            {
            	stringBuilder.append(projectTemplateModel.nameSegments[i]);
            	if(i != projectTemplateModel.nameSegments.length - 1) 
            	{
            		stringBuilder.append("/");
            	}
            }
            
            // Invalid before and valid after: write the result, log it and record a message.
            if(!validBefore && validAfter)
            {
				writeUpdatedResource = true;
				log.info(NLS.bind(Messages.ProjectTemplateVerifierCommand_17, stringBuilder.toString()));
                verificationErrors.add(NLS.bind(Messages.ProjectTemplateVerifierCommand_18, stringBuilder.toString()));
            }
            else if(!validBefore && !validAfter)
            {
            	if(BaseMigrationCommand.MigrationResource.Action.UPDATE==migrationResource.getAction()) 
            	{
					writeUpdatedResource = true;
	                verificationErrors.add(NLS.bind(Messages.ProjectTemplateVerifierCommand_19, stringBuilder.toString()));
            	}
            	else
            	{
					writeUpdatedResource = true;
	                verificationErrors.add(NLS.bind(Messages.ProjectTemplateVerifierCommand_20, stringBuilder.toString()));
            	}
            }
            else if(validBefore)
            {
            	if(BaseMigrationCommand.MigrationResource.Action.UPDATE==migrationResource.getAction()) 
            	{
	                log.info(Messages.ProjectTemplateVerifierCommand_21 + stringBuilder.toString());
	               	writeUpdatedResource = true;
            	}
            }
            
            if(writeUpdatedResource)
            {
            	File currDir = null;
            	// Segments before the last name directories and the last names the file; for
            	// "ATTRIBUTE/a1" the directory ATTRIBUTE is created under archiveDataDir and the
            	// file a1 is written into it.
            	for (int i = 0; i < projectTemplateModel.nameSegments.length; i++) 
            	{
					if(i == projectTemplateModel.nameSegments.length -1) 
					{
						// Single-segment names were skipped while reading, so currDir is set by
						// the time the last segment is reached.
						if(currDir == null)
						{
							throw new IllegalStateException(Messages.ProjectTemplateVerifierCommand_22);
						}

						File newFile = new File(currDir.getAbsolutePath() + File.separator + projectTemplateModel.nameSegments[i]);
						ensureInside(currDir, newFile);
	                    // createNewFile returns false when the file exists; since the archive
	                    // directory was emptied at the start, this happens when two models share a
	                    // path.
	                    boolean touch = newFile.createNewFile();
	                    if (!touch) {
	                        throw new RuntimeException(NLS.bind(Messages.ProjectTemplateVerifierCommand_23, new String[]{newFile.getAbsolutePath()}));
	                    }
	                    
						FileOutputStream fileOutputStream = new FileOutputStream(newFile);
						// The cast relies on handleModel having stored a Jena Model as the
						// replacement object.
						Model updatedModel = (Model) migrationResource.getReplacementObject();
						updatedModel.getWriter("RDF/XML-ABBREV").write(updatedModel, fileOutputStream, "RDF/XML-ABBREV");
						log.info(NLS.bind(Messages.ProjectTemplateVerifierCommand_24, newFile.getAbsolutePath()));
						fileOutputStream.close();
					}
					else
					{
						// Each directory is built from archiveDataDir and one segment and checked
						// against it, so a segment such as ".." is rejected.
						currDir = new File(archiveDataDir + File.separator + projectTemplateModel.nameSegments[i]);
						ensureInside(archiveDataDir, currDir);
						if(!currDir.exists()) 
						{
	                        boolean mkdir = currDir.mkdir();
	                        if (!mkdir) {
	                            throw new RuntimeException(NLS.bind(Messages.ProjectTemplateVerifierCommand_25, new String[]{currDir.getAbsolutePath()}));
	                        }
						}
					}
				}
            	
            }
        }
        
    }

    private static void ensureInside(File baseDir, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparison.
        String basePath = baseDir.getCanonicalPath();
        // Appending the separator means base "/data/arch" does not accept "/data/archive2/x", and
        // base itself is rejected because "/data/arch" does not start with "/data/arch/".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Path " + file.getPath() + " is outside of " + baseDir.getPath());
        }
    }

    /**
     * Walks the DOM depth-first and points rdf:resource values at the front-side URL. Values
     * already under the front-side URL or the two listed namespace prefixes stay as they are.
     */
    private void doNodes(NodeList nodeList, String frontsideUrl) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Node type 1 is a DOM element, the only kind with attributes to inspect; the
            // attribute is looked up by the literal qualified name "rdf:resource".
            if (1 == node.getNodeType()) {
                Node rdfResource = node.getAttributes().getNamedItem("rdf:resource");
                if (rdfResource != null) {
                    String uri = rdfResource.getNodeValue();
                    if (!uri.startsWith(frontsideUrl) && 
                        !uri.startsWith("http://www.w3.org/") &&
                        !uri.startsWith("http://www.ibm.com/xmlns/")) {
                        String segments[] = uri.split("/");
                        StringBuilder stringBuilder = new StringBuilder(frontsideUrl);
                        
                        if (segments.length > 2 && segments[0].startsWith("http")) {
                            //For an absolute URL only the last two path segments are kept
                            stringBuilder.append("/");
                            stringBuilder.append(segments[segments.length-2]);
                            stringBuilder.append("/");
                            stringBuilder.append(segments[segments.length-1]);               
                        } 
                        rdfResource.setNodeValue(stringBuilder.toString());
                    }
                }
            }
            // Recursion covers children of every node, not only of elements.
            if (node.hasChildNodes()) {
                NodeList childNodes = node.getChildNodes();
                doNodes(childNodes, frontsideUrl);
            }
        }
    }

		
	/**
	 * Pairs a parsed model with its base URI, service and entry path segments for the validation
	 * pass.
	 */
	private static class ProjectTemplateModel{
		
		final String baseUri;
		final Map<String, DescribeEntry> describeMap;
		final Model model;
		final RRCConstants.Service service;
		final String[] nameSegments;
		
		public ProjectTemplateModel(String baseUri, Map<String, DescribeEntry> describeMap, Model model, RRCConstants.Service service, String[] nameSegments) {
			this.baseUri = baseUri;
			this.describeMap = describeMap;
			this.model = model;
			this.service = service;
			this.nameSegments = nameSegments;
		}
		
		BaseMigrationCommand.MigrationResource asMigrationResource()
		{
			// The base URI is passed for both URI parameters, with the describe map from reading.
			return new BaseMigrationCommand.MigrationResource(service, baseUri, baseUri, null, null, describeMap);
		}
	}
	
  	/**
  	 * an in memory type system built from the contents of the project archive
  	 *
  	 */
  	private static class ProjectTemplateTypeSystem extends ProjectTypeSystem implements IProjectTypeSystem, Iterable<ProjectTemplateModel>{
  		/**
  		 * A model's position in this list is the index stored in both maps below.
  		 */
  		private final List<ProjectTemplateModel> typeModels = new ArrayList<ProjectTemplateModel>();

  		/*
  		 * map service to index of id
  		 */
  		private final Map<RRCConstants.Service, Map<String, Integer>> idIndex = new HashMap<RRCConstants.Service, Map<String, Integer>>();
  		
  		/*
  		 * map service to index of well known id
  		 */
  		private final Map<RRCConstants.Service, Map<String, Integer>> sameAsIndex = new HashMap<RRCConstants.Service, Map<String, Integer>>();

  	
  		public ProjectTemplateTypeSystem(IInternalServiceProvider internalServiceProvider) {
  			// Constructed with null as the first argument and the caller's service provider.
  			super(null, internalServiceProvider);
  		}
  		
  		// read-only view of the collected models
  		public Iterator<ProjectTemplateModel> iterator() {
  			return Collections.unmodifiableList(typeModels).iterator();
  		}
  		
  		public void addTypeModel(ProjectTemplateModel projectTemplateModel) 
  		{
  			int modelIndex = typeModels.size();
  			
  			// The id is the text after the last "/", i.e. the entry's second path segment; a later
  			// model with the same id in the same service replaces the earlier index.
  			String id = projectTemplateModel.baseUri.substring(projectTemplateModel.baseUri.lastIndexOf('/') + 1);
  			// Both per-service maps are created together, so a service seen here has entries in
  			// both.
  			if(idIndex.get(projectTemplateModel.service) == null)
			{
  				idIndex.put(projectTemplateModel.service, new HashMap<String, Integer>());
	  			sameAsIndex.put(projectTemplateModel.service, new HashMap<String, Integer>());
			}
  			idIndex.get(projectTemplateModel.service).put(id, modelIndex);
  			
  			// Each subject carrying owl:sameAs adds its object URI to the index; getProperty
  			// yields one statement per subject, and literal objects are ignored.
  			ResIterator resIterator = projectTemplateModel.model.listResourcesWithProperty(OWL.sameAs);
  			while(resIterator.hasNext())
  			{
  				Resource resource = resIterator.next();
  				Statement statement = resource.getProperty(OWL.sameAs);
  				if(statement != null && statement.getObject().isResource())
  				{
  					sameAsIndex.get(projectTemplateModel.service).put(statement.getObject().asResource().getURI(), modelIndex);
  				}
  			}
  			
  			typeModels.add(projectTemplateModel);
  		}

  		@Override
		public Resource getTypeSystemResourceByWellKnownUri(String wellKnownResourceUri,	IInternalHttpServiceExecutionContext context) throws Exception
		{
  			// Looks only among Types models and returns the resource with the well-known URI
  			// itself, taken from the model that declared it as sameAs.
  			Integer index = sameAsIndex.get(RRCConstants.Service.Types).get(wellKnownResourceUri);
  			if(index != null)
  			{
  				ProjectTemplateModel model = typeModels.get(index);
  				return model.model.getResource(wellKnownResourceUri);
  			}
  			return null;
		}

  		@Override
  		public Model getAttributeDefinition(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, String attributeDeifnitionUrl) throws Exception {
  			return getTypeById(attributeDeifnitionUrl, context);
  		}

		private Model getTypeById(String attributeDefinitionUri, IInternalHttpServiceExecutionContext context) throws Exception
		{
  			// Only the last path segment is compared, so the lookup matches the id stored in
  			// addTypeModel whatever host or service precedes it; "x/types/a1" looks up "a1".
  			String id = attributeDefinitionUri.substring(attributeDefinitionUri.lastIndexOf('/') + 1);
  			Integer index = idIndex.get(RRCConstants.Service.Types).get(id);
  			// An unknown id gives a null index, so null is returned.
  			if(index == null)
  			{
  				return null;
  			}
  			ProjectTemplateModel model = typeModels.get(index);
			return model.model;
  			
		}

		@Override
		public Resource getTypeResource(String typeUri,	IInternalHttpServiceExecutionContext context) throws Exception {
			// Passes false for useCache, which the overload below ignores.
			Model typeModel = getTypeResource(typeUri, context, false);
			return typeModel.getResource("http://emptyAboutUrlWorkaround");
		}

		@Override
		public Model getTypeResource(String typeUri, IInternalHttpServiceExecutionContext context, boolean useCache) throws Exception {
			return getTypeById(typeUri, context);
		}

		@Override
		public Resource getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition attributeDef, IInternalHttpServiceExecutionContext context)	throws Exception
		{
			String uri = attributeDef.getResource().getURI();
			// Resolves a well-known attribute definition through the same sameAs index.
			return getTypeSystemResourceByWellKnownUri(uri, context);
		}

  	}

    
    /**
     * Returns the live list that execute fills, not a copy.
     */
    public List<String> getVerificationErrors() {
        return verificationErrors;
    }
}
