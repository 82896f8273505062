/*
 * Turns a print job into rendered document bytes by streaming source XML through a chain of XSLT
 * transformer handlers that ends in an Apache FOP handler. The constructor resolves platform
 * services from the team service registry and builds one transformation factory whose URI resolver
 * sends stylesheet lookups to REST, classpath, attachment and file resolvers. print() picks one of
 * three pipelines by print type. Each pipeline builds its handlers from the job's locale, project
 * area, first target item and options, and passes them in as stylesheet parameters. Subclasses
 * supply the two render stylesheets and may replace the inputs, rendering details and prep
 * handlers.
 */
package com.ibm.rqm.print.render.fop.printer;

import com.google.common.collect.ImmutableList;
import com.ibm.rqm.common.exception.RqmRuntimeException;
import com.ibm.rqm.common.http.IHttpClient;
import com.ibm.rqm.common.http.build.HttpBuildFactory;
import com.ibm.rqm.common.http.impl.HttpFactory;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.xml.transform.Cache;
import com.ibm.rqm.common.xml.transform.Transformation;
import com.ibm.rqm.export.pdf.option.IOptions;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.http.client.impl.ClientFactory;
import com.ibm.rqm.planning.service.integration.IAttachmentUtilService;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.print.common.IPrintJob;
import com.ibm.rqm.print.common.exception.InvalidPrintRequestException;
import com.ibm.rqm.print.common.exception.PrintException;
import com.ibm.rqm.print.common.exception.PrintRuntimeException;
import com.ibm.rqm.print.common.rest.dto.PrintJobDTO;
import com.ibm.rqm.print.common.rest.dto.TargetItemDTO;
import com.ibm.rqm.print.common.util.PrintUtils;
import com.ibm.rqm.print.render.fop.FopDocumentRenderingService;
import com.ibm.rqm.print.render.fop.config.Config;
import com.ibm.rqm.print.render.fop.repo.AttachmentRepository;
import com.ibm.rqm.print.render.fop.xml.build.impl.Attachments;
import com.ibm.rqm.print.render.fop.xml.build.impl.HistoryXmlBuilder;
import com.ibm.rqm.print.render.fop.xml.uri.AttachmentUriResolver;
import com.ibm.rqm.print.render.fop.xml.uri.ClasspathFileUriResolver;
import com.ibm.rqm.print.render.fop.xml.uri.FileUriResolver;
import com.ibm.rqm.print.render.fop.xml.uri.QmUriResolver;
import com.ibm.rqm.print.render.fop.xml.uri.RestUriResolver;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.xml.util.FileReference;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base for printers that share the transformation setup and pipeline order; concrete printers only
 * choose stylesheets and inputs through the protected hooks.
 */
public abstract class AbstractPrinter {

	/**
	 * Singleton configuration, read only to map a locale to the FO page master id used by the
	 * render stylesheets.
	 */
	private Config config;
	protected final PrintJobDTO printJob;
	private final String publicRepositoryURL;
	/**
	 * Handed as a Java list to the append-configuration stylesheet, and only when that stage is
	 * not the identity transform.
	 */
	private final ImmutableList<URI> allPublicRepositoryUrls;
	/**
	 * Shared by the constructor's callers and this printer; passed to stylesheets as a parameter
	 * and used to create the empty rendering-details documents.
	 */
	protected final DocumentBuilder docBuilder;
	private final IOptions options;
	private final HistoryXmlBuilder historyXmlBuilder;
	private TeamServiceRegistry teamServiceRegistry;
	private HttpFactory httpFactory;
	private HttpBuildFactory httpBuildFactory;
	private ClientFactory clientFactory;
	private final FopFactory fopFactory;
	/**
	 * Built once per printer; every handler and every pipeline builder use it, so they share its
	 * cache and the composite URI resolver.
	 */
	private Transformation.Factory transformationFactory;
	private IIntegrationService integrationService;
	private IOptionRestService optionRestService;
	private IRepositoryItemService repoService;
	private ISettingsService settingsService;
	private Log log;
	private final IProjectAliasService aliasService;
	private final IAttachmentUtilService attachmentService;

	/**
	 * Field order matters here: the registry must be set before any getService call, httpFactory
	 * before httpBuildFactory, and all services before the transformation factory, because
	 * newTransformerFactory reads them. newHttpFactory and newClientFactory are overridable but
	 * run inside this constructor, so an override sees the subclass before its own fields are
	 * initialized.
	 */
	AbstractPrinter(PrintJobDTO printJob, String publicRepositoryURL,
			ImmutableList<URI> allPublicRepositoryUrls,
			DocumentBuilder docBuilder, IOptions options,
			HistoryXmlBuilder historyXmlBuilder, FopFactory fopFactory) {
		this.config = Config.INSTANCE;
		this.printJob = printJob;
		this.publicRepositoryURL = publicRepositoryURL;
		this.allPublicRepositoryUrls = allPublicRepositoryUrls;
		this.docBuilder = docBuilder;
		this.options = options;
		this.historyXmlBuilder = historyXmlBuilder;

		teamServiceRegistry = TeamServiceRegistry.INSTANCE;
		httpFactory = newHttpFactory();
		httpBuildFactory = new HttpBuildFactory(httpFactory);
		clientFactory = newClientFactory();
		this.fopFactory = fopFactory;
		this.attachmentService = getService(IAttachmentUtilService.class);
		this.integrationService = getService(IIntegrationService.class);
		this.optionRestService = getService(IOptionRestService.class);
		this.aliasService= getService(IProjectAliasService.class);
		this.repoService= getService(IRepositoryItemService.class);
		this.settingsService= getService(ISettingsService.class);
		this.log = LogFactory.getLog(AbstractPrinter.class);
		// Must stay last: newTransformerFactory builds resolvers from aliasService, repoService,
		// integrationService and attachmentService, which would still be null if this ran earlier.
		this.transformationFactory = Transformation.Factory.create(
				Cache.create(), newTransformerFactory());
	}

	/**
	 * The Xalan factory is requested by class name so the JAXP lookup cannot hand back another
	 * implementation; the cast to SAXTransformerFactory is what lets the pipelines create
	 * TransformerHandler stages.
	 */
	private SAXTransformerFactory newTransformerFactory()
			throws TransformerFactoryConfigurationError {
		RestUriResolver restUriResolver = new RestUriResolver(aliasService,
				repoService, integrationService);
		ClasspathFileUriResolver classpathFileUriResolver = new ClasspathFileUriResolver();
		AttachmentUriResolver attachmentUriResolver = new AttachmentUriResolver(
				AttachmentRepository.make(attachmentService, aliasService,
						repoService), new Attachments.XmlWriter());
		FileUriResolver fileUriResolver = new FileUriResolver();
		QmUriResolver qmUriResolver = new QmUriResolver(restUriResolver,
				classpathFileUriResolver, attachmentUriResolver,
				fileUriResolver);

		// With a null class loader, JAXP loads the named class through the thread's context class
		// loader.
		SAXTransformerFactory f = (SAXTransformerFactory) TransformerFactory
				.newInstance(
						"org.apache.xalan.processor.TransformerFactoryImpl",
						null);
		// Every stylesheet compiled by this factory resolves its include, import and document()
		// references through this composite resolver.
		f.setURIResolver(qmUriResolver);
		return f;
	}

	/**
	 * The cast is unchecked, so a service registered under a different type only fails where the
	 * result is first used.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getService(Class<T> clazz) {
		return (T) teamServiceRegistry.getService(clazz);
	}

	/**
	 * The whole string becomes the language, so "en_US" yields a locale whose language is "en_us"
	 * with no country, not English in the United States.
	 */
	protected Locale newLocale(String locale) {
		return new Locale(locale);
	}

	/**
	 * The clone has its id cleared so it points at the base resource, and the global configuration
	 * context is set again from the original so requests keep the caller's configuration.
	 */
	protected IIntegrationServiceURI newURI(IIntegrationServiceURI iuri) {
		IIntegrationServiceURI uri = iuri.clone();
		uri.setId(null);
		uri.setGlobalConfigurationContext(iuri.getGlobalConfigurationContext());
		return uri;
	}

	protected ClientFactory newClientFactory() {
		return ClientFactory.INSTANCE;
	}

	protected HttpFactory newHttpFactory() {
		return HttpFactory.INSTANCE;
	}

	/**
	 * Each call builds a new client for a single locale on the id-less base URI and wraps it with
	 * request logging; the artifact-summary pipeline creates two of these and the table-summary
	 * pipeline one.
	 */
	protected IHttpClient newHttpClient(String locale, IIntegrationServiceURI iuri) {
		IIntegrationServiceURI baseIURI = newURI(iuri);
		List<Locale> localeList = Arrays.asList(newLocale(locale));
		IHttpClient httpClient = clientFactory
				.newIntegrationServiceHttpClient(localeList, baseIURI,
						integrationService);
		httpClient = httpFactory.enhanceWithLogging(httpClient);
		return httpClient;
	}

	protected TransformerHandler newTranslateToExecScriptHandler() {
		return newTransformerHandler("stylesheets/prep/translate-to-executionscript.xsl");
	}

	/**
	 * Stylesheets load through the class loader of the runtime subclass, so a subclass packaged
	 * elsewhere finds paths from its own loader.
	 */
	protected TransformerHandler newTransformerHandler(FileReference file) {
		return transformationFactory.transformerHandler(file.path, getClass()
				.getClassLoader());
	}

	protected TransformerHandler newTransformerHandler(String path) {
		return transformationFactory.transformerHandler(path, getClass()
				.getClassLoader());
	}

	protected TransformerHandler newVirtualAttachmentHandler() {
		return newTransformerHandler(FileReference.PRINT_VIRTUAL_ATTACHMENTS);
	}

	/**
	 * When the project-area setting is off, an identity stage stands in, so the pipeline keeps the
	 * same stages and order either way.
	 */
	private TransformerHandler newAppendConfigurationToUrisHandler()
			throws TeamRepositoryException {
		return isPleEnabled() ? _newAppendConfigurationToUrisHandler()
				: transformationFactory.identityTransformerHandler();
	}

	/**
	 * The configuration parameter comes from determineConfiguration, so it is the root job's
	 * global configuration or, failing that, the job's own configuration id.
	 */
	private TransformerHandler _newAppendConfigurationToUrisHandler()
			throws TeamRepositoryException {
		TransformerHandler handler = newTransformerHandler("render/_util/append-configuration-to-uris.xsl");
		Transformer transformer = handler.getTransformer();
		transformer.setParameter("configuration", determineConfiguration());
		transformer.setParameter("publicRepositoryUrls",
				allPublicRepositoryUrls);
		return handler;
	}

	protected TransformerHandler newEncodeUrlsHandler() {
		return newTransformerHandler(FileReference.PRINT_ENCODE_URLS);
	}

	protected TransformerHandler newUpdateFontNamesHandler() {
		return newTransformerHandler(FileReference.PRINT_UPDATE_FONT_NAMES);
	}

	protected TransformerHandler newAbstractPrepHandler() {
		return newTransformerHandler(FileReference.PRINT_ABSTRACT_PREP_XSL);
	}

	protected TransformerHandler newRowSpanHandler() {
		return newTransformerHandler(FileReference.PRINT_UPDATE_ROWSPAN_AMOUNT);
	}

	protected TransformerHandler newIdRemovalHandler() {
		return newTransformerHandler(FileReference.PRINT_REMOVE_IDS);
	}

	/**
	 * The default ignores the target and uses the shared prep stylesheet; subclasses can choose a
	 * prep stylesheet per target.
	 */
	protected TransformerHandler newSummaryPrepHandler(TargetItemDTO target){
		return newAbstractPrepHandler();
	}

	protected TransformerHandler newBidiTextDirHandler() {
		TransformerHandler bidiHandler = newTransformerHandler(FileReference.PRINT_BIDI_TEXTDIR);
		Transformer transformer = bidiHandler.getTransformer();
		String textDir = printJob.getTextDir().getLiteral();
		transformer.setParameter("textDir", textDir);
		return bidiHandler;
	}

	/**
	 * Only the first target item is used; an empty target list throws IndexOutOfBoundsException
	 * here. The HTTP client, build factory and document builder are passed as Java objects, not
	 * strings.
	 */
	private TransformerHandler newSummaryPrepHandler()
			throws ParserConfigurationException, TeamRepositoryException {
		TargetItemDTO target = printJob.getTargetItems().get(0);
		TransformerHandler prepHandler = newSummaryPrepHandler(target);
		Transformer transformer = prepHandler.getTransformer();
		IHttpClient httpClient = newHttpClient(printJob.getLocale(),
				target.getUri());

		transformer.setParameter("projectArea", printJob.getProjectArea());
		transformer.setParameter("publicRepositoryURL", publicRepositoryURL);
		transformer.setParameter("httpBuildFactory", httpBuildFactory);
		transformer.setParameter("httpClient", httpClient);
		transformer.setParameter("docBuilder", docBuilder);
		transformer.setParameter("preferencesDOM", options.toDOM());

		// The globalConfig parameter is set only when the root job has a global configuration, so
		// otherwise the stylesheet keeps its own default.
		setGlobalConfigurationParameter(transformer);

		return prepHandler;
	}

	protected abstract TransformerHandler newSummaryRenderHandler();

	/**
	 * Adds the page layout from the locale, the channel flag and the optional configuration name
	 * on top of the subclass's render stylesheet; the target URL is built with toString(true).
	 */
	private TransformerHandler newSummaryRenderHandler(Node renderingDetails)
			throws PrintException, TeamRepositoryException {
		TransformerHandler renderHandler = newSummaryRenderHandler();
		Transformer transformer = renderHandler.getTransformer();
		String locale = printJob.getLocale();
		String url = printJob.getTargetItems().get(0).getUri().toString(true);
		String pageMasterId = config.getPageMasterId(locale);
		String textDir = printJob.getTextDir().getLiteral();

		transformer.setParameter("projectArea", printJob.getProjectArea());
		transformer.setParameter("font", FopDocumentRenderingService.getFontName(locale));
		transformer.setParameter("page-layout", pageMasterId);
		transformer.setParameter("locale", locale);
		transformer.setParameter("url", url);
		// A failure while checking channels is logged and counts as false, so rendering still goes
		// on.
		transformer.setParameter("channelsEnabled", isChannelsEnabled(printJob.getProjectArea()));
		transformer.setParameter("renderingDetails", renderingDetails);
		transformer.setParameter("preferencesDOM", options.toDOM());
		transformer.setParameter("textDir", textDir);

		setConfigurationParameter(transformer);

		return renderHandler;
	}

	protected TransformerHandler newExpandTablesHandler() {
		return newTransformerHandler(FileReference.PRINT_EXPAND_TABLES_XSL);
	}

	/**
	 * Receives the same renderingDetails node as the summary render stage, so both stages see the
	 * same details.
	 */
	private TransformerHandler newExpandTablesHandler(Node renderingDetails)
			throws ParserConfigurationException, TeamRepositoryException {
		TransformerHandler tablePrepHandler = newExpandTablesHandler();
		Transformer transformer = tablePrepHandler.getTransformer();
		String locale = printJob.getLocale();
		IIntegrationServiceURI iuri = printJob.getTargetItems().get(0).getUri();

		transformer.setParameter("projectArea", printJob.getProjectArea());
		transformer.setParameter("httpBuildFactory", httpBuildFactory);
		transformer.setParameter("httpClient", newHttpClient(locale, iuri));
		transformer.setParameter("docBuilder", docBuilder);
		transformer.setParameter("renderingDetails", renderingDetails);
		transformer.setParameter("preferencesDOM", options.toDOM());

		setGlobalConfigurationParameter(transformer);

		return tablePrepHandler;
	}

	protected TransformerHandler getTableSummaryPrepHandler() {
		return newAbstractPrepHandler();
	}



	/**
	 * Unlike the summary prep stage, this one also receives the plain httpFactory along with the
	 * build factory and a client for the first target.
	 */
	private TransformerHandler newTableSummaryPrepHandler(Node renderingDetails)
			throws ParserConfigurationException, TeamRepositoryException {
		TransformerHandler prepHandler = getTableSummaryPrepHandler();
		Transformer transformer = prepHandler.getTransformer();
		String locale = printJob.getLocale();
		IIntegrationServiceURI iuri = printJob.getTargetItems().get(0).getUri();

		transformer.setParameter("projectArea", printJob.getProjectArea());
		transformer.setParameter("httpFactory", httpFactory);
		transformer.setParameter("httpBuildFactory", httpBuildFactory);
		transformer.setParameter("httpClient", newHttpClient(locale, iuri));
		transformer.setParameter("docBuilder", docBuilder);
		transformer.setParameter("renderingDetails", renderingDetails);
		transformer.setParameter("preferencesDOM", options.toDOM());

		setGlobalConfigurationParameter(transformer);

		return prepHandler;
	}

	protected abstract TransformerHandler getTableSummaryRenderHandler();



	/**
	 * Sets the same font, page layout, locale and options as the summary render stage, but no URL
	 * or channel flag, since the input covers several targets.
	 */
	private TransformerHandler newTableSummaryRenderHandler(Node renderingDetails)
			throws PrintException, TeamRepositoryException {
		TransformerHandler tableSummaryHandler = getTableSummaryRenderHandler();
		Transformer transformer = tableSummaryHandler.getTransformer();
		String locale = printJob.getLocale();
		IProjectAreaHandle projectArea = printJob.getProjectArea();
		String pageMasterId = config.getPageMasterId(locale);

		transformer.setParameter("projectArea", printJob.getProjectArea());
		transformer.setParameter("font", FopDocumentRenderingService.getFontName(locale));
		transformer.setParameter("page-layout", pageMasterId);
		transformer.setParameter("locale", locale);
		transformer.setParameter("projectArea", projectArea);
		transformer.setParameter("renderingDetails", renderingDetails);
		transformer.setParameter("preferencesDOM", options.toDOM());
		transformer.setParameter("textDir", printJob.getTextDir().getLiteral());

		setConfigurationParameter(transformer);

		return tableSummaryHandler;
	}

	/**
	 * History prep needs only the public repository URL; it gets no HTTP client or configuration
	 * parameters.
	 */
	private TransformerHandler newHistoryPrepHandler() {
		TransformerHandler prepHandler = newAbstractPrepHandler();
		Transformer transformer = prepHandler.getTransformer();

		transformer.setParameter("publicRepositoryURL", publicRepositoryURL);

		return prepHandler;
	}

	/**
	 * History rendering uses the first target's URI via plain toString() and never sets the
	 * project area or configuration name.
	 */
	private TransformerHandler newHistoryRenderHandler() throws PrintException {
		TransformerHandler historyHandler = newTransformerHandler(FileReference.PRINT_HISTORY_XSL);
		Transformer transformer = historyHandler.getTransformer();
		TargetItemDTO target = printJob.getTargetItems().get(0);
		String locale = printJob.getLocale();
		String pageMasterId = config.getPageMasterId(locale);
		String url = target.getUri().toString();

		transformer.setParameter("font", FopDocumentRenderingService.getFontName(locale));
		transformer.setParameter("page-layout", pageMasterId);
		transformer.setParameter("locale", locale);
		transformer.setParameter("url", url);
		transformer.setParameter("preferencesDOM", options.toDOM());
		transformer.setParameter("textDir", printJob.getTextDir().getLiteral());

		return historyHandler;
	}

	/**
	 * The job's mime type selects FOP's output format and the bytes go into resultBytes;
	 * FOPException is wrapped unchecked so the call can sit inline in a builder chain.
	 */
	protected DefaultHandler newFopHandler(ByteArrayOutputStream resultBytes) {
		try {
			String mimeType = printJob.getMimeType().getName();
			Fop fop = fopFactory.newFop(mimeType, resultBytes);
			return fop.getDefaultHandler();
		} catch (FOPException e) {
			throw new RqmRuntimeException(e);
		}
	}

	private boolean isPleEnabled() throws TeamRepositoryException {
		return settingsService.isPLEEnabled(printJob.getProjectArea());
	}

	/**
	 * The project area's item id is what the channel check is keyed on.
	 */
	private boolean isChannelsEnabled(IProjectAreaHandle projectArea) {

		try {
			return PlanningRestUtil.isChannelEnabled(optionRestService ,
				projectArea.getItemId());
		} catch (TeamRepositoryException t) {
			log.error("An error occurred while checking if channels are enabled.", t);
		}

		return false;
	}

	/**
	 * Each listed print type returns its pipeline's bytes; any other type falls through to the
	 * exception, and a null print type fails in the switch itself with NullPointerException.
	 */
	public byte[] print() {
		switch (printJob.getPrintType()) {
		case ARTIFACT_SUMMARY:
				return printArtifactSummary();
		case SUMMARY_TABLE:
			return printTableSummary();
		case HISTORY:
				return printHistory();
		}
		throw new InvalidPrintRequestException(
				"the FopDocumentRenderingService does not support the PrintType \""
						+ printJob.getTargetItemType() + "\"");
	}

	/**
	 * Every handler and the source string are built eagerly as builder arguments, so REST fetches
	 * and repository lookups happen before any transform runs, and a failure there aborts before
	 * FOP writes anything. Order: strip ids, expand virtual attachments, translate, prep,
	 * translate again so prep's output passes through too, expand tables, render to FO, then
	 * post-process the FO.
	 */
	private byte[] printArtifactSummary() throws PrintRuntimeException {
		TargetItemDTO target = printJob.getTargetItems().get(0);

		try {
			// One details node, empty by default, is shared by the expand-tables and render
			// stages.
			Node renderingDetails = getArtifactSummaryRenderingDetails();
			ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
			Transformation.builder(transformationFactory)
					.setUseInterpreter(true)
					.setLogger(log)
					.setSource(getArtifactSummaryInput(target))
					.setResult(newFopHandler(resultBytes))
					.addTransform(newIdRemovalHandler())
					.addTransform(newVirtualAttachmentHandler())
					.addTransform(newTranslateToExecScriptHandler())
					.addTransform(newSummaryPrepHandler())
					.addTransform(newTranslateToExecScriptHandler())
					.addTransform(newExpandTablesHandler(renderingDetails))
					.addTransform(newSummaryRenderHandler(renderingDetails))
					.addTransform(newRowSpanHandler())
					.addTransform(newAppendConfigurationToUrisHandler())
					.addTransform(newEncodeUrlsHandler())
					.addTransform(newUpdateFontNamesHandler())
					.addTransform(newBidiTextDirHandler()).build().transform();

			// Flush and close have no effect on a ByteArrayOutputStream; toByteArray still returns
			// the full content afterwards.
			resultBytes.flush();
			resultBytes.close();

			return resultBytes.toByteArray();
		} catch (Exception e) {
			throw new PrintRuntimeException(
					"A fatal exception was thrown while trying to create the requested artifact-summary report for the artifact with uri='"
							+ target.getUri() + "'.  Aborting print job.", e);
		}
	}

	protected String getArtifactSummaryInput(TargetItemDTO artifact)
			throws PrintException {

		return PrintUtils.restGet(artifact.getUri(),
				integrationService);

	}

	/**
	 * The new parameters are turned into a URI and resolved against the old one; the global
	 * configuration context and link-label mode are copied so the derived URI behaves like the old
	 * one.
	 */
	protected IIntegrationServiceURI createNewIntegrationServiceURIWithParameters(
			IIntegrationServiceURI oldURI, Map<String, String[]> newParams)
					throws IntegrationServiceURIException {
		URI newUri = oldURI.toURI(newParams);
		IIntegrationServiceURI newIntegrationURI = oldURI.resolve(newUri);
		newIntegrationURI.setGlobalConfigurationContext(oldURI
				.getGlobalConfigurationContext());
		newIntegrationURI.setResolveLinkLabelMode(oldURI
				.isResolveLinkLabelMode());
		return newIntegrationURI;
	}

	/**
	 * Default details are an empty document; subclasses can return a populated node that the
	 * expand and render stages read.
	 */
	protected Node getArtifactSummaryRenderingDetails()
			throws ParserConfigurationException {
		return docBuilder.newDocument();
	}

	/**
	 * Same pattern as the artifact summary but shorter: prep, render, then post-processing, with
	 * the row-span stage last rather than right after render.
	 */
	private byte[] printTableSummary() throws PrintRuntimeException {
		try {
			ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
			Node renderingDetails = getTableSummaryRenderingDetails();
			Transformation.builder(transformationFactory)
			.setUseInterpreter(true)
			.setLogger(log)
			.setSource(buildTableListXML())
			.setResult(newFopHandler(resultBytes))
			.addTransform(
					newTableSummaryPrepHandler(renderingDetails))
					.addTransform(
							newTableSummaryRenderHandler(renderingDetails))
							.addTransform(newAppendConfigurationToUrisHandler())
							.addTransform(newEncodeUrlsHandler())
							.addTransform(newUpdateFontNamesHandler())
							.addTransform(newBidiTextDirHandler())
							.addTransform(newRowSpanHandler()).build().transform();

			resultBytes.flush();
			resultBytes.close();

			return resultBytes.toByteArray();
		} catch (Exception e) {
			throw new PrintRuntimeException(
					"A fatal exception was thrown while trying to create the requested table-summary report.  Aborting print job.",
					e);
		}
	}

	protected String getTableSummaryInput(TargetItemDTO target) throws Exception {

		return PrintUtils.restGet(target.getUri(),
				integrationService);
	}

	protected Node getTableSummaryRenderingDetails()
			throws ParserConfigurationException {
		return docBuilder.newDocument();

	}

	/**
	 * Concatenates each target's REST response under one table-list root. A target whose fetch
	 * fails is logged and skipped, so the report covers the rest; if every fetch fails, the input
	 * is just an empty table-list element.
	 */
	private String buildTableListXML() {
		StringBuilder xmlBuilder = new StringBuilder();

		xmlBuilder.append("<table-list>");

		for (TargetItemDTO target : printJob.getTargetItems()) {
			try {
				xmlBuilder.append(getTableSummaryInput(target));
			} catch (Exception e) {
				log.error("", e);

			}
		}

		xmlBuilder.append("</table-list>");

		return xmlBuilder.toString();
	}

	/**
	 * The history XML is built before the pipeline, and only the first target's URI appears in the
	 * error message.
	 */
	private byte[] printHistory() throws PrintRuntimeException {
		TargetItemDTO target = printJob.getTargetItems().get(0);

		try {
			ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();

			Transformation.builder(transformationFactory)
			.setUseInterpreter(true)
			.setLogger(log)
			.setSource(getHistoryXML())
			.setResult(newFopHandler(resultBytes))
			.addTransform(newHistoryPrepHandler())
			.addTransform(newHistoryRenderHandler())
			.addTransform(newAppendConfigurationToUrisHandler())
			.addTransform(newEncodeUrlsHandler())
			.addTransform(newUpdateFontNamesHandler())
			.addTransform(newBidiTextDirHandler())
			.addTransform(newRowSpanHandler()).build().transform();

			resultBytes.flush();
			resultBytes.close();

			return resultBytes.toByteArray();
		} catch (Exception e) {
			throw new PrintRuntimeException(
					"An unexpected exception was thrown while trying to print history for the artifact with uri='"
							+ target.getUri() + "'", e);
		}
	}

	/**
	 * The history builder receives the first target and the job's history parameters; other
	 * targets are ignored.
	 */
	private String getHistoryXML() throws TeamRepositoryException {
		TargetItemDTO target = printJob.getTargetItems().get(0);

		return historyXmlBuilder.getHistoryXML(target,
				printJob.getHistoryParams());
	}

	/**
	 * Looks up the item service on each call, fetches the root job in full and returns its global
	 * configuration URI, which may be null.
	 */
	private String getGlobalConfigurationForRootJob()
			throws TeamRepositoryException {
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IPrintJob rootJob = (IPrintJob) itemService.fetchItem(printJob.getRoot(),
				IRepositoryItemService.COMPLETE);
		return rootJob.getGlobalConfigurationURI();
	}

	private void setGlobalConfigurationParameter(Transformer transformer)
			throws TeamRepositoryException {
		String globalConfigURI = getGlobalConfigurationForRootJob();
		if (globalConfigURI != null) {
			transformer.setParameter("globalConfig", globalConfigURI);
		}
	}

	/**
	 * Does nothing unless the multi-stream setting is on; otherwise it fetches the job, then its
	 * configuration, and passes only the configuration's name.
	 */
	private void setConfigurationParameter(Transformer transformer)
			throws TeamRepositoryException {
		if (!settingsService.isPLEMultiStreamEnabled(printJob
				.getProjectArea())) {
			return;
		}

		IPrintJob job = (IPrintJob) repoService.fetchItem(
				printJob.getJobHandle(), IRepositoryItemService.COMPLETE);
		IConfiguration configuration = (IConfiguration) repoService.fetchItem(
				job.getConfiguration(), IRepositoryItemService.COMPLETE);
		transformer.setParameter("configurationName", configuration.getName());
	}

	/**
	 * Prefers the root job's global configuration; when that is null or empty, it falls back to
	 * the UUID string of the current job's configuration item.
	 */
	private String determineConfiguration() throws TeamRepositoryException {
		String configuration = getGlobalConfigurationForRootJob();
		if (configuration == null || configuration.isEmpty()) {
			IPrintJob job = (IPrintJob) repoService.fetchItem(
					printJob.getJobHandle(),
					IRepositoryItemService.COMPLETE);
			configuration = job.getConfiguration().getItemId()
					.getUuidValue();
		}
		return configuration;
	}

}
