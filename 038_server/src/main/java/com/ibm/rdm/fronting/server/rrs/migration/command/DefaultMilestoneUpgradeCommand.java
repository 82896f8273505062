/*
 * Upgrades stored resources from one milestone release to the next by re-reading each resource
 * from the local repository and streaming its XML through a SAX filter chain that rewrites URI
 * attributes. The chain's result decides the next step for the resource: update, delete or leave
 * as is. preMigration builds the UrlFixer that fixUrl relies on, and makeDelegate builds the
 * delegate that processHistory calls through the migrationDelegate field. Inside the delegate,
 * UriFilter wraps a ContextFilter sitting on the parser; any rewritten attribute marks the
 * resource UPDATE, and handleDelta dispatches on that action.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XmlProcessingErrorListener;
import com.ibm.rdm.fronting.server.rrs.migration.IMigrationResourceProvider;
import com.ibm.rdm.fronting.server.rrs.migration.LocalMigrationResourceProvider;
import com.ibm.rdm.fronting.server.rrs.migration.ResourceDelta;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.AbstractMigrationFilter;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseMigrationDelegate;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.ContextFilter;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.IResourceMigrationFilter;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.UrlFixer;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.migration.JRSFeedEntry;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class DefaultMilestoneUpgradeCommand extends BaseRRSMilestoneMigrationCommand {
	public DefaultMilestoneUpgradeCommand(IConfig.ReleaseInfo fromRelease, IConfig.ReleaseInfo toRelease, IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(fromRelease, toRelease, context, domainService);
	}
	
	@Override
	protected void processHistory(BaseMigrationDelegate migrationDelegate, IMigrationResourceProvider resourceProvider,
		RRCConstants.Service service, String child) throws Exception {
		// These areas are skipped because the delegate parses every resource as XML.
		if (NON_XML_STORAGE_AREAS.contains(service) || BINARY_STORAGE_AREAS.contains(service))
			return;
		
		IConfig configServices = httpContext.getService(IConfig.class);
		
		ArrayList<JRSFeedEntry> entries = resourceProvider.getHistory(child);				
		// isProcessHistory is false here, so a history of three entries has index 0 removed twice,
		// leaving only the last entry.
		if (!isProcessHistory()) {
			// Only the last history entry is kept.
			int numEntries = entries.size();
			while (numEntries > 1) {
				entries.remove(0);
				numEntries = entries.size();
			}
		}

		for (JRSFeedEntry entry : entries) {
			String resourceHistoryUri = configServices
					.getJFSServerURL().replace("/jazz", "").replace("/jts", "") + entry.getSelf();
			// The resource is fetched by child, not by the history URI, so each pass reads the
			// same current content.
			HttpResponse response = resourceProvider.getResource(child);
			InputStream stream = response.getEntity().getContent();
			IDataMigrationTransformer.RevisionInfo info = new IDataMigrationTransformer.RevisionInfo(null, child, null, null, null, null, null, null, "", null, false, true, 0, 0);
			Header contextHeader = response.getFirstHeader("X-Jazz-Owning-Context");
			String context = contextHeader.getValue();
			// A PUBLIC owning context returns from the whole method, so any remaining entries are
			// not processed.
			if (context.contains("PUBLIC")) {
				return;
			}
			IProjectTypeSystem projectTypeSystem = httpContext.getProjectTypeSystem(context);
			Map<String, DescribeEntry> describedMap = resourceProvider.getResourceDescribeMap(child);
			// The history URI must contain a query string; for ".../res?revision=5" the revision
			// becomes "5".
			String [] resourceUriBits = resourceHistoryUri.split("\\?");
			String revision = resourceUriBits[1].replace("revision=", "");
			RRC20toRRS30MigrationCommand.RrcMigrationResource res = new RRC20toRRS30MigrationCommand.RrcMigrationResource(service, child, resourceHistoryUri, revision, stream, describedMap, info);
			// The delegate reads the resource's bytes field, not the original response stream.
			this.migrationDelegate.handleStream(new ByteArrayInputStream(res.bytes), res, projectTypeSystem);
			handleDelta(res);
		}
	}
	
	/**
	 * Dispatches on the action that the filter chain left on the resource; an UPDATE's replacement
	 * is the ByteArrayInputStream set in handleStream, hence the cast, and it is decoded as UTF-8.
	 */
	private void handleDelta(BaseMigrationCommand.MigrationResource res) throws Exception {
		if(BaseMigrationCommand.MigrationResource.Action.UPDATE == res.getAction()) {
			byte[] replacement = StreamUtil.toBytes((ByteArrayInputStream)res.getReplacementObject());
			handleUpdate(res, new String(replacement, CharSet.Utf8.getJavaCanonicalForm()));
		} else if(BaseMigrationCommand.MigrationResource.Action.DELETE == res.getAction()) {
			handleDelete(res);
		} else {
			handleNonUpdate(res);
		}
	}
	
	
	@Override
	public void concludeMigration() {
		// Reports full progress once all resources have been handled.
		publishStatus("Migration complete", 100);
	}
	
	/**
	 * Set by makeDelegate and preMigration; both must run before processHistory or fixUrl use
	 * them.
	 */
	private volatile BaseMigrationDelegate migrationDelegate;
	private volatile UrlFixer urlFixer;
	
	@Override
	public void preMigration() throws Exception {
		super.preMigration();
		
		boolean frontingAndRepositoryServersCoLocated = false;
		IConfig config = httpContext.getService(IConfig.class);
		String jazzContextRoot = config.getJazzContextRoot();
		String rrsContextRoot = config.getRDMContextRoot();
		
		try {
			// Compare the Repository URI and the Fronting Server URI.
			URL frontingUrl = new URL(this.targetFrontingBaseUri);			
			URL repositoryUrl = new URL(this.targetRepositoryBaseUri);
			URL targetRepositoryUrl = new URL(repositoryUrl.getProtocol(), repositoryUrl.getHost(), repositoryUrl.getPort(), "");
			
			frontingAndRepositoryServersCoLocated = frontingUrl.getProtocol().equals(targetRepositoryUrl.getProtocol()) && 
													frontingUrl.getHost().equals(targetRepositoryUrl.getHost()) &&
													frontingUrl.getPort() == targetRepositoryUrl.getPort();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		
		// If the fronting and repository server exist on the same machine, we can simply use a partial URI.
		// The prefix is derived from the specified repository URI, not the currently set URI. 
		this.urlFixer = new UrlFixer(frontingAndRepositoryServersCoLocated, jazzContextRoot, this.targetRepositoryBaseUri, rrsContextRoot);
	}
	
    @Override
    public Map<String, String> getProjectAreaMap() {
      // No project-area mapping is provided; callers receive null.
      return null;
    }

	@Override
	protected IMigrationResourceProvider getResourceProvider() {
		// Resources are read from the local provider against the target repository URI.
		return new LocalMigrationResourceProvider(httpContext, this.targetRepositoryBaseUri);
	}
	
	@Override
	protected boolean isProcessHistory() {
		// Returning false makes processHistory keep only the last history entry.
		return false;
	}
	
	@Override
	public BaseMigrationDelegate getDelegate() {
		return migrationDelegate;
	}
	
	@Override
	protected List<RRCConstants.Service> getExcludedStorageAreas() {
		// An empty list means no storage area is excluded.
		return new ArrayList<RRCConstants.Service>();
	}
	
	@Override
	public void makeDelegate() throws Exception {
		// The delegate is rebuilt on each call, and processHistory always uses this field rather
		// than its parameter.
		this.migrationDelegate = new BaseMigrationDelegate(httpContext,
				sourceRepositoryBaseUri,
				targetRepositoryBaseUri,
				sourceFrontingBaseUri,
				targetFrontingBaseUri) {			
			@Override
			public void handleStream(final InputStream stream, BaseMigrationCommand.MigrationResource res, IProjectTypeSystem projectTypeSystem) throws Exception {
				ByteArrayOutputStream results = new ByteArrayOutputStream();
				StreamResult target = new StreamResult(results);
				
				// Wrap the migration filter pipeline for this resource with additional filters.
				IResourceMigrationFilter xmlPipeline = createMigrationPipeline(res);
				
				// UriFilter's parent is the ContextFilter, so parser events pass through
				// ContextFilter first and then reach UriFilter before the transformer.
				xmlPipeline = new UriFilter(xmlPipeline);
				
				try {
					// The XML declaration is omitted so that the rewritten content can replace the
					// stored body directly.
					doSAXTransformation(xmlPipeline, stream, target, true);
					byte[] bytesToUse = results.toByteArray();
					res.setReplacementObject(new ByteArrayInputStream(bytesToUse),bytesToUse.length);
				} catch (Exception e) {
					System.out.println("ERROR " + e.getMessage() + "\t" + res.service);
					resourceError(res, MigrationError.Unknown, e);
					if (res.getAction() == BaseMigrationCommand.MigrationResource.Action.UPDATE)
						res.setAction(BaseMigrationCommand.MigrationResource.Action.NONE);
				}
			}
			
			/**
			 * Runs the input through the given filter chain and writes the
			 * transformed content to the result.
			 * 
			 * @param xmlFilter
			 * @param inputStream
			 * @param result
			 * @param omitXMLDeclaration true to omit the XML declaration from the output
			 */
			public void doSAXTransformation(IResourceMigrationFilter xmlFilter, InputStream inputStream, Result result, 
					boolean omitXMLDeclaration) {

				try {
					XmlProcessingErrorListener xmlProcessingErrorListener = new XmlProcessingErrorListener();
					// A transformer made without a stylesheet copies its input, so the only
					// changes come from the filters feeding the SAXSource.
					SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
					Transformer contentTransform = saxTransformerFactory.newTransformer();
					contentTransform.setErrorListener(xmlProcessingErrorListener);
					InputSource contentSrc = new InputSource(inputStream);
					SAXSource transformSource = new SAXSource(xmlFilter, contentSrc);
					// Besides omitting the declaration, the standalone output property is set to
					// "no".
					if (omitXMLDeclaration) {
						contentTransform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
						contentTransform.setOutputProperty(OutputKeys.STANDALONE, "no");
					}
					contentTransform.transform(transformSource, result);
				} catch (TransformerException ex) {
					// Rethrown unchecked, so the failure reaches the catch in handleStream.
					throw new RuntimeException(ex);
				}
			}
			
			public IResourceMigrationFilter createMigrationPipeline(BaseMigrationCommand.MigrationResource res) {
				IResourceMigrationFilter xmlPipeline;

				try {
					SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
					// Namespace awareness is off, so prefixed names such as "rdf:resource" arrive
					// as literal qNames, which UriFilter matches.
					saxParserFactory.setNamespaceAware(false);
					// External general and parameter entities are not resolved while parsing
					// stored content.
					saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser saxParser;

					saxParser = saxParserFactory.newSAXParser();
					
					ContextFilter filter = new ContextFilter(res, httpContext, null);
										
					// The parser's reader becomes the source of events for the ContextFilter.
					filter.setParent( saxParser.getXMLReader() );
					xmlPipeline = filter;
				} catch (ParserConfigurationException e) {
					throw new RuntimeException(e);
				} catch (SAXException e) {
					throw new RuntimeException(e);
				}
				return xmlPipeline;
			}
		};
	}
	
    /**
     * Rewrites URI-valued attributes on every element before passing the element on to the next
     * handler.
     */
    protected class UriFilter extends AbstractMigrationFilter  {		
        UriFilter( XMLReader reader ) {
            super( reader );
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        	// SAX attributes are read-only, so a writable copy is edited and forwarded instead.
        	AttributesImpl writeableAttributes = new AttributesImpl(attributes);
		
        	// Each of the four attribute names is checked independently, so one element may have
        	// several values rewritten.
        	if (writeableAttributes.getValue("href") != null)
        		fixAttributeValueUri(getMigrationResource(), writeableAttributes, "href");
       		if (writeableAttributes.getValue("src") != null)
        		fixAttributeValueUri(getMigrationResource(), writeableAttributes, "src");
      		if (writeableAttributes.getValue("rdf:resource") != null)
        		fixAttributeValueUri(getMigrationResource(), writeableAttributes, "rdf:resource");
       		if (writeableAttributes.getValue("rdf:about") != null)
        		fixAttributeValueUri(getMigrationResource(), writeableAttributes, "rdf:about");
    		
    		super.startElement(uri, localName, qName, writeableAttributes);
    	}
    }
    
    private void fixAttributeValueUri(BaseMigrationCommand.MigrationResource migrationResource, AttributesImpl attributes, String qName) {
    	// Scans by qName so that a prefixed name like "rdf:about" matches exactly as written.
    	for (int i = 0;  i < attributes.getLength(); ++i) {
    		if (qName.equals(attributes.getQName(i))) {
    			String absoluteUri = attributes.getValue(qName);
    			String fixedUri = fixUrl(absoluteUri);
    			// Only a changed value records the uriTransformed delta; NONE is promoted to
    			// UPDATE, but an existing DELETE stays as it is.
    			if (!fixedUri.equals(absoluteUri)) {
    				attributes.setValue(i, fixedUri);
    				migrationResource.addThisDelta(ResourceDelta.uriTransformed);
    				if (migrationResource.getAction() == BaseMigrationCommand.MigrationResource.Action.NONE)
    					migrationResource.setAction(BaseMigrationCommand.MigrationResource.Action.UPDATE);
    			}
    		}
    	}
    }
    
    public String fixUrl(String rawUrl) {
    	// Needs urlFixer, which is only set once preMigration has run.
    	return this.urlFixer.fixUrl(rawUrl);
    }
}
