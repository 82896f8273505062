package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IResourceValidator;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementChangeValidator;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeChangeValidator;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeDiffService;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A base delegate for migrating 2.0 services to the 3.0 respective services.
 * Provides default processing methods for various types of resources.
 */
public class BaseMigrationDelegate {
	private static final Log log = LogFactory
    		.getLog(BaseMigrationCommand.class);

	protected static final int STREAM_BUFFER_SIZE = 64;

	protected final String sourceRepositoryBaseUri;
	protected final String targetRepositoryBaseUri;
	protected String sourceRepositoryBaseContextRootRegex;
	protected String targetRepositoryBaseContextRootRegex;

	protected final String sourceFrontingBaseUri;
	protected final String targetFrontingBaseUri;

	protected IInternalHttpServiceExecutionContext httpContext;
	

	/**
	 * Constructor. Creates a new BaseMigrationDelegate with the variables
	 * needed by the child methods to do the processing and create the
	 * new migration resource.
	 * 
	 * @param httpContext the current context of the migration request
	 * @param sourceRepositoryBaseUri the base URI of the source repository server
	 * @param targetRepositoryBaseUri the base URI of the target repository server
	 * @param sourceFrontingBaseUri the base URI of the source fronting server
	 * @param targetFrontingBaseUri the base URI of the target fronting server
	 */
	public BaseMigrationDelegate(IInternalHttpServiceExecutionContext httpContext, 
			String sourceRepositoryBaseUri, String targetRepositoryBaseUri,
			String sourceFrontingBaseUri, String targetFrontingBaseUri) {
		this.sourceRepositoryBaseUri = sourceRepositoryBaseUri;
		this.targetRepositoryBaseUri = targetRepositoryBaseUri;
		this.sourceFrontingBaseUri = sourceFrontingBaseUri;
		this.targetFrontingBaseUri = targetFrontingBaseUri;
		// The context-root patterns are only derived when a source repository URI is given. Both
		// repository URIs must then parse as URLs, or construction fails with a RuntimeException.
		if(this.sourceRepositoryBaseUri != null){
			URL sourceRepositoryBaseUrl;
			URL targetRepositoryBaseUrl;
			try {
				sourceRepositoryBaseUrl = new URL(this.sourceRepositoryBaseUri);
				targetRepositoryBaseUrl = new URL(this.targetRepositoryBaseUri);
				this.sourceRepositoryBaseContextRootRegex = new StringBuilder("..").append(sourceRepositoryBaseUrl.getFile()).toString();
				this.targetRepositoryBaseContextRootRegex = new StringBuilder("..").append(targetRepositoryBaseUrl.getFile()).toString();
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
		
		this.httpContext = httpContext;

	}

	/**
	 * Hook for migration log messages; currently does nothing.
	 * 
	 * @param msg the message to write
	 */
	private void logMessage(String msg) {
	}

	/**
	 * Method to processes a Jena resource model in the migration context
	 * (handles 2.0-based resources, vocabularies, and services).
	 * Sub-classes should override this method to handle their specific needs
	 * should the default changes not be sufficient.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processResourceModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Processes a resource (handles 2.0-based artifacts or resources). Sub-classes should override
	 * this method to handle their specific needs should the default functionality differ from
	 * the resource.
	 * 
	 * @param is the resource stream to be processed
	 * @param mr a migration resource that can be modified during this processing
	 */
	public void processResourceStream(PushbackInputStream is,
			BaseMigrationCommand.MigrationResource mr) {
	}
	
	/**
	 * Processes a Jena template resource model (handles 2.0-based templates).
	 * Default implementation does no changes.
	 * 
	 * See references to 'processResourceModel'.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processTemplateModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
	}
	
	/**
	 * Processes a template resource stream (handles 2.0-based RDF templates).
	 * Default implementation does no changes.
	 * 
	 * See references to 'processResourceStream'.
	 * 
	 * @param is the resource stream to be processed
	 * @param mr a migration resource that can be modified during this processing
	 * 
	 */
	public void processTemplateStream(PushbackInputStream is,
			BaseMigrationCommand.MigrationResource mr) {
	}


	/**
	 * Default implementation does no changes; subclasses override it to process wrapper resources
	 * delivered as a plain stream.
	 */
	public void processWrapperResourceStream(InputStream is,
			BaseMigrationCommand.MigrationResource migrationResource) {
	}



	/**
	 * Processes a Jena type resource model (handles 2.0-based data types).
	 * Default implementation does no changes.
	 * 
	 * See references to 'processResourceModel'.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processTypeModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Processes a attribute group stream (handles 2.0-based data types).
	 * Walks the delta operations of the migration resource without changing them.
	 * 
	 * @param is the attribute group stream to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processAttributeGroupStream(InputStream is, BaseMigrationCommand.MigrationResource mr) {
		// Only RrcMigrationResource instances are accepted. Any other migration resource type
		// fails with a ClassCastException.
		RRC20toRRS30MigrationCommand.RrcMigrationResource rmr = (RRC20toRRS30MigrationCommand.RrcMigrationResource)mr;
		// Each delta operation is visited in iterator order. None of them is modified or removed.
		Iterator<IDeltaOperationExecutor.IDeltaOperation> deltaIt =  rmr.deltaIterator();
		while(deltaIt.hasNext()){
			IDeltaOperationExecutor.IDeltaOperation op = deltaIt.next();
		}
	}


	/**
	 * Processes a Jena tag resource model (handles 2.0-based tags).
	 * Default implementation does no changes.
	 * 
	 * See references to 'processResourceModel'.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processTagModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Processes a Jena link resource model (handles 2.0-based links).
	 * 
	 * See references to 'processResourceModel'.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processLinkModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Processes a link resource stream (handles 2.0-based links).
	 * Default implementation does no changes.
	 * 
	 * See references to 'processLinkModel'.
	 * 
	 * @param is the resource stream to be processed
	 * @param mr a migration resource that can be modified during this processing
	 */
	public void processLinkStream(PushbackInputStream is,
			BaseMigrationCommand.MigrationResource mr) {
	}


	/**
	 * Processes a Jena folder resource model.
	 * Default implementation does no changes.
	 * 
	 * See references to 'processResourceModel'.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processFolderModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Processes a folder resource stream (handles 2.0-based folders).
	 * Default implementation does no changes.
	 * 
	 *  See references to 'processFolderModel'.
	 * 
	 * @param is the resource stream to be processed
	 * @param mr a migration resource that can be modified during this processing
	 *
	 */
	public void processFolderStream(PushbackInputStream is,
			BaseMigrationCommand.MigrationResource mr) {
	}


	/**
	 * Default implementation does no changes; subclasses override it to process project resource
	 * streams.
	 */
	public void processProjectResourcesStream(PushbackInputStream is, BaseMigrationCommand.MigrationResource mr) {
	}


	/**
	 * Default implementation does no changes; it is the hook used by handleGlossary.
	 */
	public void processGlossaryStream(PushbackInputStream is, BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Default implementation does no changes; it is the hook used by handleSavedFilter.
	 */
	public void processSavedFilterStream(PushbackInputStream is, BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Processes a Jena baseline resource model (handles 2.0-based types).
	 * Default implementation does no changes.
	 * 
	 * See references to 'processResourceModel'.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processBaselineModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Processes a Jena bookmark resource model (handles 2.0-based consumer
	 * UIs).
	 * 
	 * See references to 'processResourceModel'.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processBookmarkModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Processes a bookmark resource stream (handles 2.0-based bookmarks).
	 * 
	 * See references to 'processBookmarkModel'.
	 * 
	 * @param is the resource stream to be processed
	 * @param mr a migration resource that can be modified during this processing
	 */
	public void processBookmarkStream(PushbackInputStream is,
			BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Processes basic XHTML w/XML documents (partially for RDF/XML handling of
	 * other files, Definitions).
	 * 
	 * See references to 'handleDocument'.
	 * 
	 * @param doc the document to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processGenericXml(Document doc,
			BaseMigrationCommand.MigrationResource mr) {
		NodeList nl = doc.getChildNodes();
		doNodes(nl, mr);
	}

	/**
	 * Default XHTML document processor for comments on resources.
	 * Default processing does nothing.
	 * 
	 * See references to 'handleDocument'.
	 * 
	 * @param doc the resource document to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processCommentDocument(Document doc,
			BaseMigrationCommand.MigrationResource mr) {
	}

	/**
	 * Process a Definition comments resource brought in as a raw stream.
	 * Default processing does nothing.
	 * 
	 * See references to 'processCommentDocument'.
	 * 
	 * @param is the resource stream to be processed
	 * @param mr a migration resource that can be modified during this processing
	 */
	public void processCommentStream(PushbackInputStream is,
			BaseMigrationCommand.MigrationResource mr) {
	}


	/**
	 * Process a review resource brought in as a raw stream.
	 * Default processing does nothing.
	 * 
	 * @param is the resource stream to be processed
	 * @param mr a migration resource that can be modified during this processing
	 */
	public void processReviewStream(PushbackInputStream is,
			BaseMigrationCommand.MigrationResource mr) {
	}
	
	/**
	 * Processes a 2.0 view resource brought in as a XHTML document.
	 * Default processing does nothing.
	 * 
	 * See references to 'handleDocument'.
	 * 
	 * @param doc the resource document to be processed
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	public void processViewDocument(Document doc,
			BaseMigrationCommand.MigrationResource mr) {		
	}

	/**
	 * Processes an existing review model resource coming in from the 2.0 
	 * format into the 3.0.
	 * Default processing does nothing.
	 * 
	 * See references to 'handleModel'.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this processing
	 */
	public void processReviewModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
		
	}

	/**
	 * Processes an existing view model resource coming in from the 2.0 
	 * format into the 3.0.
	 * Default processing does nothing.
	 * 
	 * See references to 'handleModel'.
	 * 
	 * @param model the Jena resource model to be processed
	 * @param mr a migration resource that can be modified during this processing
	 */
	public void processViewModel(Model model,
			BaseMigrationCommand.MigrationResource mr) {
		
	}
	
	/**
	 * Processes a set of XML document nodes and modifies the 2.0-based URLs
	 * to the 3.0 respective versions.
	 * 
	 * See references to 'processGenericXml'.
	 * 
	 * @param nl the list of nodes in the document to be checked
	 * @param mr a migration resource that can be modified during this
	 *            processing
	 */
	private void doNodes(NodeList nl, BaseMigrationCommand.MigrationResource mr) {
		// Walks the whole subtree. Only the "rdf:resource" and "href" attributes of elements and
		// the content of text nodes are rewritten; other attributes and node types are left alone.
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (Node.ELEMENT_NODE == n.getNodeType()) {
				Node attr = n.getAttributes().getNamedItem("rdf:resource");
				if (null != attr) {
					String url = attr.getNodeValue();
					// The three rewrites run in a fixed order on the same string: fronting base,
					// then repository base, then the relative context root. Each check sees the
					// output of the one before it, so a URL rewritten by one step can still be
					// matched by the next. Each match records its own change on the migration
					// resource.
					if (url.contains(sourceFrontingBaseUri)) {
						url = url.replace(sourceFrontingBaseUri,
								targetFrontingBaseUri);
						attr.setNodeValue(url);
						mr.addChange(Messages.BaseMigrationDelegate_3);
					}
					if (url.contains(sourceRepositoryBaseUri)) {
						url = url.replace(sourceRepositoryBaseUri,
								targetRepositoryBaseUri);
						attr.setNodeValue(url);
						mr.addChange(Messages.BaseMigrationDelegate_3);
					}
					if(url.contains(sourceRepositoryBaseContextRootRegex)){
						url = url.replace(sourceRepositoryBaseContextRootRegex, targetRepositoryBaseContextRootRegex);
						attr.setNodeValue(url);
						mr.addChange(Messages.BaseMigrationDelegate_5);
					}
				}
				attr = n.getAttributes().getNamedItem("href");
				if (null != attr) {
					String url = attr.getNodeValue();
					if (url.contains(sourceFrontingBaseUri)) {
						url = url.replace(sourceFrontingBaseUri,
								targetFrontingBaseUri);
						attr.setNodeValue(url);
						mr.addChange(Messages.BaseMigrationDelegate_7);
					}
					if (url.contains(sourceRepositoryBaseUri)) {
						url = url.replace(sourceRepositoryBaseUri,
								targetRepositoryBaseUri);
						attr.setNodeValue(url);
						mr.addChange(Messages.BaseMigrationDelegate_8);
					}
					if(url.contains(sourceRepositoryBaseContextRootRegex)){
						url = url.replace(sourceRepositoryBaseContextRootRegex, targetRepositoryBaseContextRootRegex);
						attr.setNodeValue(url);
						mr.addChange(Messages.BaseMigrationDelegate_9);
					}
				}
			} else if (Node.TEXT_NODE == n.getNodeType()) {
				String text = n.getTextContent();
				// Every occurrence in the text is replaced, not just the first, and a change is
				// logged once per kind of rewrite, not once per occurrence.
				if (text.contains(sourceFrontingBaseUri)) {
					text = text.replaceAll(sourceFrontingBaseUri,
							targetFrontingBaseUri);
					n.setTextContent(text);
					mr.addChange(Messages.BaseMigrationDelegate_10);
				}
				if (text.contains(sourceRepositoryBaseUri)) {
					text = text.replace(sourceRepositoryBaseUri,
							targetRepositoryBaseUri);
					n.setTextContent(text);
					mr.addChange(Messages.BaseMigrationDelegate_3);
				}
				if(text.contains(sourceRepositoryBaseContextRootRegex)){
					text = text.replace(sourceRepositoryBaseContextRootRegex, targetRepositoryBaseContextRootRegex);
					n.setTextContent(text);
					mr.addChange(Messages.BaseMigrationDelegate_5);
				}

			}
			// Recursion runs for every node with children, not only elements, so nested markup at
			// any depth is reached.
			if (n.hasChildNodes()) {
				NodeList childNl = n.getChildNodes();
				doNodes(childNl, mr);
			}
		}
	}

	/**
	 * This method is used in handling of stream results from the old repository
	 * (Text and Binary).
	 * 
	 * See references to 'processResourceStream', 'processCommentStream', 
	 * 'processLinkStream', and 'processBookmarkStream'
	 * 
	 * @param is the input stream from the old repository
	 * @param mr the migration resource to be updated to the 3.0 imported
	 *            version
	 * @throws Exception on any error
	 */
	public void handleStream(InputStream is,
			BaseMigrationCommand.MigrationResource mr, IProjectTypeSystem projectTypeSystem)
			throws Exception {

		StringBuilder sb = new StringBuilder();
		sb.append(Messages.BaseMigrationDelegate_0); 
		sb.append(";");  //$NON-NLS-1$
		sb.append(mr.service.name());
		sb.append("; ");  //$NON-NLS-1$
		sb.append(mr.resourceUri);
		sb.append("\n"); //$NON-NLS-1$
		logMessage(sb.toString());
		
		// The pushback buffer of STREAM_BUFFER_SIZE bytes (64) lets a stream processor read ahead
		// up to that many bytes and unread them, for example to sniff the content before choosing
		// how to parse it.
		PushbackInputStream pis = createPushbackInputStream(is);
		switch (mr.service) {
		case Resources:
			processResourceStream(pis, mr);
			break;
		case Folders:
			processFolderStream(pis, mr);
			break;
		case Links:
			processLinkStream(pis, mr);
			break;
		case Comments:
			processCommentStream(pis, mr);
			break;
		case Reviews:
			processReviewStream(pis, mr);
			break;
		case Bookmarks:
			processBookmarkStream(pis, mr);
			break;
		case Templates:
			processTemplateStream(pis, mr);
			break;
		case ProjectResources:
			processProjectResourcesStream(pis, mr);
			break;
		// Services with no stream hook return here, before the delete check, and nothing is
		// processed.
		default:
			return;
		}
		// A processor may mark the resource as deleted or deferred-deleted. Such resources need no
		// further handling.
		if (BaseMigrationCommand.MigrationResource.Action.DELETE == mr.getAction() || BaseMigrationCommand.MigrationResource.Action.DEFERRED_DELETE == mr.getAction())
			return;

		// TODO: need to validate the result for comments and bookmarks (but
		// Definitions?)
	}

	/**
	 * Subclasses may override this to wrap the stream differently. Callers expect a stream they
	 * can push back at least STREAM_BUFFER_SIZE bytes into.
	 */
	protected PushbackInputStream createPushbackInputStream(InputStream is){
		return new PushbackInputStream(is,BaseMigrationDelegate.STREAM_BUFFER_SIZE);
	}
	
	
	public void handleGlossary(InputStream is,
			BaseMigrationCommand.MigrationResource mr, IProjectTypeSystem projectTypeSystem)
			throws Exception {

		StringBuilder sb = new StringBuilder();
		sb.append(Messages.BaseMigrationDelegate_0); 
		sb.append(";");  //$NON-NLS-1$
		sb.append(mr.service.name());
		sb.append("; ");  //$NON-NLS-1$
		sb.append(mr.resourceUri);
		sb.append("\n"); //$NON-NLS-1$
		logMessage(sb.toString());
		
		// Glossaries are always sent to the glossary hook, whatever the migration resource's
		// service is.
		PushbackInputStream pis = createPushbackInputStream(is);
		processGlossaryStream(pis, mr);
		
		// Resources marked as deleted or deferred-deleted by the hook need no further handling.
		if (BaseMigrationCommand.MigrationResource.Action.DELETE == mr.getAction() || BaseMigrationCommand.MigrationResource.Action.DEFERRED_DELETE == mr.getAction())
			return;

		// TODO: need to validate the result for comments and bookmarks (but
		// Definitions?)
	}
	
	
	public void handleSavedFilter(InputStream is,
			BaseMigrationCommand.MigrationResource mr, IProjectTypeSystem projectTypeSystem)
			throws Exception {

		// Saved filters are always sent to the saved-filter hook. Unlike the other handlers, no
		// entry is logged first.
		PushbackInputStream pis = createPushbackInputStream(is);
		this.processSavedFilterStream(pis, mr);
		
		// Resources marked as deleted or deferred-deleted by the hook need no further handling.
		if (BaseMigrationCommand.MigrationResource.Action.DELETE == mr.getAction() || BaseMigrationCommand.MigrationResource.Action.DEFERRED_DELETE == mr.getAction())
			return;

		// TODO: need to validate the result for comments and bookmarks (but
		// Definitions?)
	}

	/**
	 * Processes a Jena model (unbound) that exists in the old repository
	 * (e.g., text or UUID query).
	 * 
	 * See references 'processResourceModel', 'processTypeModel', 
	 * 'processTagModel', 'processLinkModel' 'processBaselineModel',
	 * 'processBookmarkModel'.
	 * 
	 * @param model the model of resources to be processed
	 * @param mr the migration resource that represents the resource
	 *            imported to the 3.0 environment
	 * @throws Exception on any processing error
	 */
	public void handleModel(Model model,
			BaseMigrationCommand.MigrationResource mr,
			IProjectTypeSystem projectTypeSystem) throws Exception {

		StringBuilder sb = new StringBuilder();
		sb.append(Messages.BaseMigrationDelegate_0); 
		sb.append(";");  //$NON-NLS-1$
		sb.append(mr.service.name());
		sb.append("; ");  //$NON-NLS-1$
		sb.append(mr.resourceUri);
		sb.append("\n"); //$NON-NLS-1$
		logMessage(sb.toString());
		
		
		// Services not listed fall through without processing, but they still reach validation
		// below. validateModel returns null for services it has no validator for.
		switch (mr.service) {
		case Resources:
			processResourceModel(model, mr);
			break;
		case Types:
			processTypeModel(model, mr);
			break;
		case Links:
			processLinkModel(model,mr);
			break;
		case Tags:
			processTagModel(model, mr);
			break;
		case Baselines:
			processBaselineModel(model, mr);
			break;
		case Bookmarks:
			processBookmarkModel(model, mr);
			break;
		case Folders:
			processFolderModel(model, mr);
			break;
		case Reviews:
			processReviewModel(model,mr);
			break;
		case Views:
			processViewModel(model,mr);
			break;
		default:
			break;
		}
		// don't validate models that are backing deleted resources
		if(BaseMigrationCommand.MigrationResource.Action.DELETE != mr.getAction() && BaseMigrationCommand.MigrationResource.Action.DEFERRED_DELETE != mr.getAction()) {
			// Only resources that are not being deleted get a validation result.
			Model validationModel; 

			// validate the replacement model if the delegate produced one, otherwise the original
			if(null == mr.getReplacementObject())
				validationModel = model;
			else
				validationModel = (Model) mr.getReplacementObject();
			
			// The result is stored even when it is null, which clears any earlier error on the
			// resource.
			String validationErrorMessage = validateModel(mr.service, validationModel, mr.resourceUri, projectTypeSystem);
			mr.setValidationErrorMessage(validationErrorMessage);
		}
	}
	

	/**
	 * Returns null when the model is valid, when every error is the ignored "POSTed or DELETEd"
	 * kind, or when no diff service and validator exist for the service. Otherwise it returns the
	 * joined error text. A failure inside the diff or validation step is rethrown as a
	 * RuntimeException.
	 */
	public String validateModel(RRCConstants.Service service, Model model, String uri, IProjectTypeSystem projectTypeSystem) throws Exception {
		String errorMessage;
		IResourceDiffService diffService = null;
		IResourceChangeValidator validator = null;
		switch (service) {
			case Resources:
				diffService = new RequirementDiffService();
				// isSystemProperty is overridden to answer false, so no attribute is treated as a
				// system property during migration validation, and every attribute is checked like
				// a user attribute.
				validator = new RequirementChangeValidator(httpContext, projectTypeSystem) {
							protected boolean isSystemProperty(String attrDefURL) throws Exception {
								return false;
							}
						}; 
			break;
			case Types:
				diffService = new TypeDiffService();
				validator = new TypeChangeValidator(httpContext, projectTypeSystem); 
			break;
			case Links:
				diffService = httpContext.getService(IResourceDiffService.class);
				validator = httpContext.getService(IResourceChangeValidator.class);
			break;
			// Views are checked by a registered resource validator for the view class instead of a
			// diff against an empty state. This case returns directly and skips the shared diff
			// step below.
			case Views:
				IValidatorRegistry validatorRegistry = httpContext.getService(IValidatorRegistry.class);
				IResourceValidator resourceValidator = validatorRegistry.getResourceValidator(RRS30.viewClass);
				Resource viewResource = model.getResource(uri);
				List<ValidationError> diffs = resourceValidator.validateResource(viewResource, httpContext);
				errorMessage = processValidationErrors(diffs, uri);
				return errorMessage;
			default:
			break;
		}
		
		if (diffService != null && validator != null) {
			// perform the validation
			try {
				// The model is validated as if it were being created, so all of its content is
				// checked, not a change against an existing version.
				IResourceDiffDescriptor diffs = diffService.getCreationDescriptor(model);
				List<ValidationError> errors = validator.validateChanges(diffs);
				errorMessage = processValidationErrors(errors, uri);
				return errorMessage;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}
	
	/**
	 * An empty list yields null. Messages are concatenated in list order with no separator.
	 */
	protected String processValidationErrors(List<ValidationError> errors ,String uri) {
		String errorMessage;
		if(errors.size() > 0){
			StringBuilder sb = new StringBuilder();
			for(ValidationError ve : errors){
				sb.append(ve.getMessage());
			}
			errorMessage = sb.toString();
			// If any error message contains "POSTed or DELETEd", the whole set is ignored and null
			// is returned. Otherwise the error is logged together with the resource URI and
			// returned.
			if(!errorMessage.contains("POSTed or DELETEd")){
				sb = new StringBuilder();
				sb.append(NLS.bind(Messages.BaseMigrationDelegate_1,new String[]{uri}));  //$NON-NLS-1$
				sb.append(" ");
				sb.append(errorMessage);
				sb.append("\n");
				logMessage(sb.toString());			
				log.error(sb.toString());
				return errorMessage;
			}
		}
		return null;
	}

	/**
	 * This method is used in handling documents from the old repository (XHTML
	 * and XML tyoes).
	 * 
	 * See references to 'processGenericXml', 'processCommentDocument', and 
	 * 'processViewDocument'.
	 * 
	 * @param doc the resource document to be processed
	 * @param mr the migration resource to be updated
	 * @throws Exception on any error
	 */
	public void handleDocument(Document doc,
			BaseMigrationCommand.MigrationResource mr) throws Exception {

		StringBuilder sb = new StringBuilder();
		sb.append(Messages.BaseMigrationDelegate_0); 
		sb.append(";");  //$NON-NLS-1$
		sb.append(mr.service.name());
		sb.append("; ");  //$NON-NLS-1$
		sb.append(mr.resourceUri);
		sb.append("\n"); //$NON-NLS-1$
		logMessage(sb.toString());
		
		// Generic URL rewriting always runs before the service-specific document hook. The Views
		// and Comments processors therefore already see target URLs.
		processGenericXml(doc, mr);
		
		switch (mr.service) {
		case Views:
			processViewDocument(doc, mr);
			break;
		case Comments:
			processCommentDocument(doc, mr);
			break;
			default: 
				break;
		}
	}

	/**
	 * Serializes and reparses the content as UTF-8 both ways, so characters survive the round trip
	 * through the processor. Links are resolved against the URI of the current request.
	 */
	private String fixUrlsInMarkup(String content) throws Exception {

		String baseUri = RequestUtils.getRequestURI(httpContext.getRequest());
		XhtmlLinkFilter linkFilter = new XhtmlLinkFilter(baseUri, XhtmlLinkFilter.LinkStyle.absolute) {

			private final String xhtmlNs = XmlNamespaces.XHTML.getURL();

			@Override
			protected void processLinkElement(String uri, Attributes attrs,String elementName, String attributeName) {
				AttributesImpl writeableAttributes = (AttributesImpl) attrs;
				if(uri.equalsIgnoreCase(elementName) && xhtmlNs.equals(xhtmlNs)){
					for(int i=0; i < writeableAttributes.getLength(); i++){
						String qname = writeableAttributes.getLocalName(i);
						if(qname.equalsIgnoreCase(attributeName)){
							String val = writeableAttributes.getValue(i);
							// Only the fronting base URI is rewritten in link attributes.
							// Repository base URIs are not touched here.
							val = val.replace(sourceFrontingBaseUri, targetFrontingBaseUri);
							writeableAttributes.setValue(i,val);
						}
					}
				}
			}			
		};
		
		RrsXhtmlProcessor processor = new RrsXhtmlProcessor();
		processor.setDefaultLinkFilter(linkFilter);
		
		// The processor output is returned as a byte stream and decoded with the same UTF-8
		// charset used to encode the input.
		ByteArrayOutputStream os = processor.processRequest(new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaCanonicalForm())), baseUri);
		return os.toString(CharSet.Utf8.getJavaCanonicalForm());
	}

	
	/**
	 * Returns null when the validation service answers with status 200. For any other status it
	 * returns the response body as the error text, and for any exception it returns the exception
	 * message after logging it. Nothing is thrown to the caller.
	 */
	protected String validatedDocument(Document doc,BaseMigrationCommand.MigrationResource mr) {
		
		try{
		Source source = new DOMSource(doc);
		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		// The XML declaration is omitted because the markup is embedded as a literal inside the
		// RDF model below.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(source, result);

		// now wrap xhtml document with a model for validation
		Model xhtmlValidationModel = ModelFactory.createDefaultModel();
		Resource documentResource = xhtmlValidationModel.createResource(mr.resourceUri);
		Property rdfValue = RDF.value;
		// The second argument marks the literal as well-formed XML, so the XHTML is carried as
		// markup on rdf:value rather than as escaped plain text.
		Literal xhtmlContent = xhtmlValidationModel.createLiteral(stringWriter.toString(), true);
		xhtmlValidationModel.add(documentResource, rdfValue, xhtmlContent);
		
		ByteArrayOutputStream validationResponseStream = new ByteArrayOutputStream();
		// The wrapper model is written with the requirements writer, so the service receives the
		// same serialization it would accept from a normal request.
		RRMRequirements.getWriter(xhtmlValidationModel).write(xhtmlValidationModel,validationResponseStream, null);
				
		// The content type sent to the validation service is taken from the resource's described
		// "format" entry, which must be a DescribeEntry.
		HttpResponse requestResponse = doXhtmlValidation(mr.resourceUri,mr.describedMap.get("format").getValue(),validationResponseStream.toByteArray());
		
		// Only an exact 200 counts as success. Any other status, including other 2xx codes, is
		// reported as an error.
		if (200 == requestResponse.getStatusLine().getStatusCode()) {
			return null;
		} 
		HttpEntity entity = requestResponse.getEntity();
		InputStream stream = entity.getContent();
		return new String(StreamUtil.toBytes(stream));
		}catch(Exception e){
			log.error(e);
			return e.getMessage();
		}
	
	}
	
	/**
	 * Posts the serialized model to the validation service on the fronting server, using the
	 * access token of the current request, so validation runs with the caller's authority. The
	 * target is "<front side URL>/<validation service
	 * name>/request?processLinks=true&baseUri=<baseUri>".
	 */
	protected HttpResponse doXhtmlValidation(String baseUri, String contentType, byte[] bits) throws Exception {
		
		IInternalExecutionService executionService = httpContext.getService(IInternalExecutionService.class);
		OAuthAccessToken accessToken = executionService.getAccessTokenFromRequest(httpContext.getRequest());
		
		String uri = new StringBuilder()
				.append(httpContext.getService(IConfig.class).getRDMFrontSideURL()).append("/")
				.append(RRCConstants.Service.Validation.getName()).append("/")
				.append("request").append("?")
				.append("processLinks").append("=true").append("&")
				.append("baseUri").append("=").append(baseUri)
				.toString();

		IInternalHttpServiceExecutionContext requestContext = executionService.createCommandContextForPost(accessToken,
				RRCConstants.Service.Validation, uri, bits, 
				contentType, new HashMap<String, String>(), "");
		return executionService.doPost(requestContext, RRCConstants.Service.Validation);
	}
	
}
