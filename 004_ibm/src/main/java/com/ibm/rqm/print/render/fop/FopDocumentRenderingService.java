/*
 * Turns a print job into a rendered byte array using Apache FOP. Activation caches the
 * collaborating services, builds one FopFactory, and fills two static maps that link lower-case
 * language tags to configured font and page size names. Each renderDocument call first finds the
 * requester of the job's root print job and loads that user's export options. It then builds a
 * fresh HistoryXmlBuilder and PrinterFactory and asks the resulting printer to print. The static
 * getFontName and getPageSizeName read the maps, which are null before activate and after
 * deactivate.
 */
package com.ibm.rqm.print.render.fop;

import com.google.common.collect.ImmutableList;
import com.ibm.rqm.common.exception.RqmRuntimeException;
import com.ibm.rqm.common.file.impl.FileFactory;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.export.pdf.option.IOptions;
import com.ibm.rqm.export.pdf.option.IPdfExportOptionsService;
import com.ibm.rqm.integration.service.history.IHistoryRestService;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.service.integration.IAttachmentUtilService;
import com.ibm.rqm.print.common.IPrintJob;
import com.ibm.rqm.print.common.exception.PrintException;
import com.ibm.rqm.print.common.exception.PrintRuntimeException;
import com.ibm.rqm.print.common.rest.dto.PrintJobDTO;
import com.ibm.rqm.print.common.service.IDocumentRenderingService;
import com.ibm.rqm.print.render.fop.config.Config;
import com.ibm.rqm.print.render.fop.printer.AbstractPrinter;
import com.ibm.rqm.print.render.fop.printer.PrinterFactory;
import com.ibm.rqm.print.render.fop.repo.AttachmentRepository;
import com.ibm.rqm.print.render.fop.xml.build.impl.HistoryXmlBuilder;
import com.ibm.rqm.print.render.fop.xml.uri.AttachmentResourceResolver;
import com.ibm.rqm.print.render.fop.xml.uri.FileResourceResolver;
import com.ibm.rqm.print.render.fop.xml.uri.QmResourceResolver;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.xml.sax.SAXException;

public class FopDocumentRenderingService extends AbstractService implements IDocumentRenderingService {
	
	
	/**
	 * Created once in activate and handed to every PrinterFactory built by newPrinterFactory, so
	 * all printers share this one factory.
	 */
	private DocumentBuilderFactory docBuilderFactory;
	private PlanningPackage planningPackage;
	private ExecutionPackage executionPackage;
	private ProcessPackage processPackage;
	private IPdfExportOptionsService optionsService;
	private IHistoryRestService historyService;
	private IRepositoryItemService repositoryItemService;
	private IArtifactPriorityConfigRestService    artifactPriorityConfigRestService;
	private IWorkflowService workflowService;
	
	/**
	 * Caches the looked-up services in fields, builds the single shared FopFactory, and then fills
	 * the static locale maps; none of the render paths work before this has run.
	 */
	protected void activate() {
		docBuilderFactory = XMLParsers.createDocumentBuidlerFactory();
		planningPackage = PlanningPackage.eINSTANCE;
		executionPackage = ExecutionPackage.eINSTANCE;
		processPackage = ProcessPackage.eINSTANCE;
		optionsService = (IPdfExportOptionsService) getService(IPdfExportOptionsService.class);
		historyService = (IHistoryRestService) getService(IHistoryRestService.class);
		repositoryItemService = getRepositoryItemService();
		artifactPriorityConfigRestService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		workflowService = (IWorkflowService) getService(IWorkflowService.class);
		// If the FOP configuration cannot be loaded or parsed, newFopFactory throws an unchecked
		// RqmRuntimeException, so activation itself fails.
		fopFactory = FopDocumentRenderingService.this.newFopFactory();
		
		// Rebuilds the static maps from the current config properties, replacing any maps left by
		// an earlier activation.
		initConfigPropMaps();
	}
	
	@Override
	protected void configurationChanged() {
		super.configurationChanged();
		// Config.INSTANCE is a shared singleton, so these two flags are rewritten for all users
		// whenever the service configuration changes.
		Config.INSTANCE.setDebugMode(super.getBooleanConfigProperty(PRINT_CONFIG_DEBUG_MODE));
		Config.INSTANCE.setProjectAreaItemIdMode(super.getBooleanConfigProperty(PRINT_CONFIG_PROJECT_AREA_ITEM_ID_MODE));
	}

	private IRepositoryItemService getRepositoryItemService(){
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}
	
	private static final String PRINT_CONFIG_DEBUG_MODE = "renderService.config.debugMode";
	private static final String PRINT_CONFIG_PROJECT_AREA_ITEM_ID_MODE = "renderService.config.projectAreaItemIdMode";
	/**
	 * Static and shared across instances: written only by initConfigPropMaps and read by the
	 * static lookup methods, so calling those methods while the maps are null throws a
	 * NullPointerException.
	 */
	private static Map<String, String> fontMap;
	private static Map<String, String> pageSizeMap;

	/**
	 * Map keys are lower-case tags even where the property names use mixed case (pt-BR, zh-HK,
	 * zh-TW), so callers of getFontName and getPageSizeName must pass lower-case tags for a direct
	 * hit.
	 */
	private final void initConfigPropMaps(){
		// Create the font name map with the lower-case language tag as the map key. 
		fontMap = new HashMap<String, String>(30);
		fontMap.put("en", super.getStringConfigProperty(FONT_ENGLISH));
		fontMap.put("cs", super.getStringConfigProperty(FONT_CZECH));
		fontMap.put("de", super.getStringConfigProperty(FONT_GERMAN));
		fontMap.put("es", super.getStringConfigProperty(FONT_SPANISH));
		fontMap.put("fr", super.getStringConfigProperty(FONT_FRENCH));
		fontMap.put("hu", super.getStringConfigProperty(FONT_HUNGARIAN));
		fontMap.put("iw", super.getStringConfigProperty(FONT_HEBREW));
		fontMap.put("it", super.getStringConfigProperty(FONT_ITALIAN));
		fontMap.put("ja", super.getStringConfigProperty(FONT_JAPANESE));
		fontMap.put("ko", super.getStringConfigProperty(FONT_KOREAN));
		fontMap.put("pl", super.getStringConfigProperty(FONT_POLISH));
		// The key is stored as "pt-br" while the value comes from the "pt-BR" property, so a
		// lookup with "pt-BR" would miss this entry.
		fontMap.put("pt-br", super.getStringConfigProperty(FONT_PORTUGUESE_BRAZIL));
		fontMap.put("tr", super.getStringConfigProperty(FONT_TURKISH));
		fontMap.put("ru", super.getStringConfigProperty(FONT_RUSSIAN));
		fontMap.put("zh-hk", super.getStringConfigProperty(FONT_CHINESE_HONG_KONG));
		fontMap.put("zh-tw", super.getStringConfigProperty(FONT_CHINESE_TAIWAN));
		// Besides serving "zh" directly, this entry is the fallback for any "zh-xx" tag without
		// its own entry, such as "zh-cn".
		fontMap.put("zh", super.getStringConfigProperty(FONT_CHINESE));
		
		// Create the default page size map with the lower-case language tag as the map key. 
		pageSizeMap = new HashMap<String, String>(30);
		pageSizeMap.put("en", super.getStringConfigProperty(PAGESIZE_ENGLISH));
		pageSizeMap.put("cs", super.getStringConfigProperty(PAGESIZE_CZECH));
		pageSizeMap.put("de", super.getStringConfigProperty(PAGESIZE_GERMAN));
		pageSizeMap.put("es", super.getStringConfigProperty(PAGESIZE_SPANISH));
		pageSizeMap.put("fr", super.getStringConfigProperty(PAGESIZE_FRENCH));
		pageSizeMap.put("hu", super.getStringConfigProperty(PAGESIZE_HUNGARIAN));
		pageSizeMap.put("iw", super.getStringConfigProperty(PAGESIZE_HEBREW));
		pageSizeMap.put("it", super.getStringConfigProperty(PAGESIZE_ITALIAN));
		pageSizeMap.put("ja", super.getStringConfigProperty(PAGESIZE_JAPANESE));
		pageSizeMap.put("ko", super.getStringConfigProperty(PAGESIZE_KOREAN));
		pageSizeMap.put("pl", super.getStringConfigProperty(PAGESIZE_POLISH));
		pageSizeMap.put("pt-br", super.getStringConfigProperty(PAGESIZE_PORTUGUESE_BRAZIL));
		pageSizeMap.put("tr", super.getStringConfigProperty(PAGESIZE_TURKISH));
		pageSizeMap.put("ru", super.getStringConfigProperty(PAGESIZE_RUSSIAN));
		pageSizeMap.put("zh-hk", super.getStringConfigProperty(PAGESIZE_CHINESE_HONG_KONG));
		pageSizeMap.put("zh-tw", super.getStringConfigProperty(PAGESIZE_CHINESE_TAIWAN));
		pageSizeMap.put("zh", super.getStringConfigProperty(PAGESIZE_CHINESE));
	}
	
	/**
	 * Config properties for the language/font map - key is the language tag (and possibly region)
	 * - value is the name of the font to be used by the renderer.
	 */
	private static final String FONT_ENGLISH = "renderService.font.en";
	private static final String FONT_CZECH = "renderService.font.cs";
	private static final String FONT_GERMAN = "renderService.font.de";
	private static final String FONT_SPANISH = "renderService.font.es";
	private static final String FONT_FRENCH = "renderService.font.fr";
	private static final String FONT_HUNGARIAN = "renderService.font.hu";
	private static final String FONT_HEBREW = "renderService.font.iw";
	private static final String FONT_ITALIAN = "renderService.font.it";
	private static final String FONT_JAPANESE = "renderService.font.ja";
	private static final String FONT_KOREAN = "renderService.font.ko";
	private static final String FONT_POLISH = "renderService.font.pl";
	private static final String FONT_PORTUGUESE_BRAZIL = "renderService.font.pt-BR";
	private static final String FONT_TURKISH = "renderService.font.tr";
	private static final String FONT_RUSSIAN = "renderService.font.ru";
	private static final String FONT_CHINESE_HONG_KONG = "renderService.font.zh-HK";
	private static final String FONT_CHINESE_TAIWAN = "renderService.font.zh-TW";
	private static final String FONT_CHINESE = "renderService.font.zh";
	
	/**
	 * Config properties for the default page size map - key is the language tag - value is 
	 * the string specifying the default page size to use.
	 */
	private static final String PAGESIZE_ENGLISH = "renderService.pageSize.en";
	private static final String PAGESIZE_CZECH = "renderService.pageSize.cs";
	private static final String PAGESIZE_GERMAN = "renderService.pageSize.de";
	private static final String PAGESIZE_SPANISH = "renderService.pageSize.es";
	private static final String PAGESIZE_FRENCH = "renderService.pageSize.fr";
	private static final String PAGESIZE_HUNGARIAN = "renderService.pageSize.hu";
	private static final String PAGESIZE_HEBREW = "renderService.pageSize.iw";
	private static final String PAGESIZE_ITALIAN = "renderService.pageSize.it";
	private static final String PAGESIZE_JAPANESE = "renderService.pageSize.ja";
	private static final String PAGESIZE_KOREAN = "renderService.pageSize.ko";
	private static final String PAGESIZE_POLISH = "renderService.pageSize.pl";
	private static final String PAGESIZE_PORTUGUESE_BRAZIL = "renderService.pageSize.pt-BR";
	private static final String PAGESIZE_TURKISH = "renderService.pageSize.tr";
	private static final String PAGESIZE_RUSSIAN = "renderService.pageSize.ru";
	private static final String PAGESIZE_CHINESE_HONG_KONG = "renderService.pageSize.zh-HK";
	private static final String PAGESIZE_CHINESE_TAIWAN = "renderService.pageSize.zh-TW";
	private static final String PAGESIZE_CHINESE = "renderService.pageSize.zh";

	/**
	 * A new builder is made on every render, so no history state carries over between print jobs;
	 * it gets the cached model packages and services from activate.
	 */
	protected HistoryXmlBuilder newHistoryXmlBuilder() {
	    Log log = LogFactory.getLog(HistoryXmlBuilder.class);
		return new HistoryXmlBuilder(planningPackage,
									 executionPackage,
									 processPackage,
									 historyService,
									 repositoryItemService,
									 workflowService,
									 artifactPriorityConfigRestService,
									 log);
	}
	
	/**
	 * Also made per call. It receives this server's public URL together with the full list from
	 * fetchAllPublicRepositoryUrls, plus the shared document builder factory and FOP factory.
	 */
	protected PrinterFactory newPrinterFactory() {
	    return new PrinterFactory(getPublicRepositoryURL(),
	    						  this.fetchAllPublicRepositoryUrls(),
	    						  docBuilderFactory,
	    						  fopFactory);
	}
	
	/**
	 * Collects the OAuth domain URIs of every configured friend and appends this server's own
	 * public URL last; duplicates are kept, and a malformed entry makes URI.create throw
	 * IllegalArgumentException.
	 */
	private ImmutableList<URI>  fetchAllPublicRepositoryUrls() {
	    ImmutableList.Builder<URI> builder = ImmutableList.builder();
	    for(IFriend friend: FriendsConfig.getFriendsConfig().getFriends()) {
    	    for (String uri: friend.getOAuthDomainUris()) {
    	        builder.add(URI.create(uri));
    	    }
	    }
	    builder.add(URI.create(getPublicRepositoryURL()));
        return builder.build();
	}
	
	/**
	 * Built once in activate and reused by every printer factory rather than being rebuilt for
	 * each job.
	 */
	private FopFactory fopFactory;
	private FopFactory newFopFactory() {
		
	    try {
            ResourceResolver defaultResolver = ResourceResolverFactory.createDefaultResourceResolver();
            AttachmentRepository attachmentRepository = AttachmentRepository.make((IAttachmentUtilService) getService(IAttachmentUtilService.class), (IProjectAliasService) getService(IProjectAliasService.class), getRepositoryItemService());
            FileResourceResolver fileResolver = new FileResourceResolver(new FileFactory());
            AttachmentResourceResolver attachmentResolver = new AttachmentResourceResolver(attachmentRepository, (IContentService) getService(IContentService.class));
            // Combines the default FOP resolver with the file-based and attachment-based
            // resolvers, so resources referenced from the generated document can come from any of
            // these sources.
            ResourceResolver resolver = new QmResourceResolver(defaultResolver, fileResolver, attachmentResolver);
            // Loaded from the classpath through this class's loader, not from the file system.
            Configuration config = loadFopConfiguration("config/fop-config.xconf");
            // Relative URIs resolve against the process working directory. The source and target
            // resolutions are read from child elements of the loaded configuration; if either is
            // missing or not a number, getValueAsFloat throws ConfigurationException, which is
            // wrapped below.
            return new FopFactoryBuilder(new File(".").toURI(), resolver)
                                                    .setConfiguration(config)
                                                    .setSourceResolution(config.getChild("source-resolution").getValueAsFloat())
                                                    .setTargetResolution(config.getChild("target-resolution").getValueAsFloat())
                                                    .build();
        } catch (ConfigurationException | SAXException | IOException e) {
            // Turns the checked configuration, parsing and I/O failures into an unchecked
            // exception so that activate need not declare them.
            throw new RqmRuntimeException(e);
        }
	}

    private Configuration loadFopConfiguration(String filePath) throws SAXException, IOException, ConfigurationException {
        // getResourceAsStream returns null when the resource is absent, and the stream is not
        // closed in this method.
        InputStream config = this.getClass().getClassLoader().getResourceAsStream(filePath);
        return new DefaultConfigurationBuilder().build(config);
    }

	/**
	 * Every call builds a new history builder and a new printer factory, so the printer gets fresh
	 * collaborators for each job.
	 */
	protected AbstractPrinter newPrinter(PrintJobDTO printJob, IOptions options) throws PrintException {
		HistoryXmlBuilder historyXmlBuilder = this.newHistoryXmlBuilder();
		return this.newPrinterFactory().newPrinter(printJob, options, historyXmlBuilder);
	}
	
	/**
	 * Tries the exact tag first, then the part before the first hyphen. For example, "zh-cn"
	 * misses, indexOf("-") is 2, so "zh" is looked up. A tag that starts with "-" gets no
	 * fallback, a null locale throws, and the result is null when neither lookup matches.
	 */
	public static final String getFontName(String locale) {
		String font = fontMap.get(locale);
		// Fall back to the language part of a tag like "xx-yy"
		if (font == null && locale.indexOf("-") > 0) {
			font = fontMap.get(locale.substring(0, locale.indexOf("-")));
		}
		return font;
	}
	
	/**
	 * Works the same way as getFontName: for example, "de-at" misses and falls back to the "de"
	 * entry; the result is null when no entry matches.
	 */
	public static final String getPageSizeName(String locale) {
		String pageSize = pageSizeMap.get(locale);
		// Fall back to the language part of a tag like "xx-yy"
		if (pageSize == null && locale.indexOf("-") > 0) {
			pageSize = pageSizeMap.get(locale.substring(0, locale.indexOf("-")));
		}
		return pageSize;
	}
	
	@Override
	public byte[] renderDocument(PrintJobDTO printJob) throws PrintException {
		// Options are chosen for the user who requested the root print job, not for whoever owns
		// this job, so every job in one tree is rendered with the same user's settings.
		IOptions options = this.optionsService.getOptionsByUser(printJob.getProjectArea(), this.findOriginalRequester(printJob));
		return this.newPrinter(printJob, options).print();
	}

	private IContributorHandle findOriginalRequester(PrintJobDTO printJob) {
		try {
			// Fetches the complete root print job item in order to read its requestor.
			IPrintJob rootPrintJob = (IPrintJob) this.repositoryItemService.fetchItem(printJob.getRoot(), IRepositoryItemService.COMPLETE);
			return rootPrintJob.getRequestor();
		} catch (TeamRepositoryException e) {
			// Repository failures are rethrown unchecked, so they escape renderDocument without
			// being declared.
			throw new PrintRuntimeException(e);
		}
	}
	
	@Override
	protected void deactivate() {
		// Clearing the static maps makes later static lookups fail instead of returning settings
		// from the deactivated instance.
		fontMap = null;
		pageSizeMap = null;
		super.deactivate();
	}
	
}
