/*
 * Builds the merged PDF export options for a user in a project area. activate creates the shared
 * Xalan transformer factory and the JAXB context, and compiles four stylesheets. It also loads
 * three fixed option sets: the general defaults, the configuration-management defaults, and
 * server-wide values read from configuration properties. The factory methods and getOptionsByUser
 * all read these fields, so activate must run before either. Each request builds a fresh
 * OptionsBuildManager and ExportPreferencesRepository. It collects project-area options, user
 * table defaults and user options, and merges all layers in a fixed array order.
 */
package com.ibm.rqm.export.pdf.option.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.rqm.common.file.IFileLocator;
import com.ibm.rqm.common.file.impl.FileFactory;
import com.ibm.rqm.common.json.JSONFactory;
import com.ibm.rqm.common.service.IOptionService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.common.xml.transform.Results;
import com.ibm.rqm.common.xml.transform.Sources;
import com.ibm.rqm.common.xml.transform.Transformation;
import com.ibm.rqm.export.common.exception.ExportRuntimeException;
import com.ibm.rqm.export.common.exception.OptionsConstructionException;
import com.ibm.rqm.export.pdf.option.IOptionKey;
import com.ibm.rqm.export.pdf.option.IOptionKeyValuePair;
import com.ibm.rqm.export.pdf.option.IOptions;
import com.ibm.rqm.export.pdf.option.IPdfExportOptionsService;
import com.ibm.rqm.export.pdf.option.bean.Preferences;
import com.ibm.rqm.export.pdf.option.bean.TableDefaultsBean;
import com.ibm.rqm.export.pdf.option.bean.UserPreferenceBean;
import com.ibm.rqm.export.pdf.option.build.IOptionsBuildManager;
import com.ibm.rqm.export.pdf.option.build.impl.BuildFactory;
import com.ibm.rqm.export.pdf.option.build.impl.OptionsBuildManager;
import com.ibm.rqm.export.pdf.option.parse.impl.ParserFactory;
import com.ibm.rqm.export.pdf.option.repo.ExportPreferencesRepository;
import com.ibm.rqm.export.pdf.option.repo.PreferencesRepository;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.AbstractService;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class PdfExportOptionsService extends AbstractService implements IPdfExportOptionsService {

    private Log logger;
    private ObjectMapper objectMapper;
    private SAXTransformerFactory transformerFactory;
    private JAXBContext jaxbContext;
    
    /**
     * Stylesheets compiled once in activate. JAXP Templates can be reused for many
     * transformations, so every BuildFactory and ExportPreferencesRepository created later shares
     * these instances.
     */
    private Templates buildXSL;
    private Templates correctDefaultTablesXSL;
    private Templates jaxbToPreferencesXSL;
    private Templates mergeXSL;

    /**
     * Fixed option layers loaded once at activation. They are placed first in every merge array
     * built by getOptionsByUser.
     */
    private IOptions defaultOptions;
    private IOptions cmEnabledOptions;
    private IOptions serverWideOptions;
    
    /**
     * Configuration property keys read by initServerWideOptions. The header and footer texts are
     * read as strings, and the two render flags are read as booleans.
     */
    protected static final String CONFIG_DOCUMENT_HEADER_TEXT = "com.ibm.rqm.export.pdf.option.IPdfExportOptionsService.docHeaderText"; //$NON-NLS-1$
    protected static final String CONFIG_DOCUMENT_FOOTER_TEXT = "com.ibm.rqm.export.pdf.option.IPdfExportOptionsService.docFooterText"; //$NON-NLS-1$
    protected static final String CONFIG_RENDER_EMPTY_SECTIONS = "com.ibm.rqm.export.pdf.option.IPdfExportOptionsService.renderEmptySections"; //$NON-NLS-1$
    protected static final String CONFIG_RENDER_EMPTY_TABLES = "com.ibm.rqm.export.pdf.option.IPdfExportOptionsService.renderEmptyTables"; //$NON-NLS-1$
    
    @Override
    protected void activate() {
        try {
            logger = LogFactory.getLog(PdfExportOptionsService.class);
            
            objectMapper = newObjectMapper();
            transformerFactory = newSaxTransformerFactory();
            
            jaxbContext = JAXBContext.newInstance(TableDefaultsBean.class, Preferences.class);
            
            buildXSL = newTemplates("com.ibm.rqm.print.render.fop", "resources/preferences/build.xsl"); //$NON-NLS-1$ //$NON-NLS-2$

            // Unlike the other three stylesheets, this one comes from this class's class loader as
            // a stream, not as a file located in the named bundle.
            jaxbToPreferencesXSL = transformerFactory.newTemplates(new StreamSource(
                    PdfExportOptionsService.class.getClassLoader().getResourceAsStream("preferences/jaxb-to-preferences.xsl"))); //$NON-NLS-1$

            correctDefaultTablesXSL = newTemplates("com.ibm.rqm.print.render.fop", "resources/preferences/correct-default-tables.xsl"); //$NON-NLS-1$ //$NON-NLS-2$
            
            mergeXSL = newTemplates("com.ibm.rqm.print.render.fop", "resources/preferences/merge.xsl"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // Both default option files are read from classpath resources through the
            // Transformation helper in toOptions.
            defaultOptions = toOptions("resources/preferences/defaults.xml"); //$NON-NLS-1$
            cmEnabledOptions = toOptions("resources/preferences/config-management-enabled-defaults.xml"); //$NON-NLS-1$
            
            serverWideOptions = initServerWideOptions();
        } catch (Exception e) {
            throw new ExportRuntimeException(new StringBuilder("Fatal error while trying to activate the service: ") //$NON-NLS-1$
                    .append(getClass().getCanonicalName()).toString(), e);
        }
    }
    
    @Override
    protected void deactivate() {
        logger = null;
        transformerFactory = null;
        buildXSL = null;
        mergeXSL = null;
        defaultOptions = null;
        cmEnabledOptions = null;
        serverWideOptions = null;
    }  
    
    /**
     * Turns an XML file on the classpath into an instance of IOptions.
     * 
     * @param path The path of the file.
     * @return The item representing the file's content.
     */
    IOptions toOptions(String path) throws ParserConfigurationException {
        // Each call gets its own build manager. The file is read from this class's class loader,
        // run through the Transformation helper with the interpreter enabled into a DOM result,
        // and the resulting Document is then turned into options.
        IOptionsBuildManager buildManager = newOptionsBuildManager();
        
        DOMResult result = Results.makeDomResult();
        
        //@formatter:off
        Transformation.builder(transformerFactory)
                      .setUseInterpreter(true)
                      .setLogger(logger)
                      .setSource(Sources.fromClasspath(
                              path, 
                              getClass().getClassLoader()))
                      .setResult(result).build().transform();
        //@formatter:on

        return buildManager.buildOptions((Document) result.getNode());
    }

    /**
     * The server-wide layer holds four key/value pairs taken from the configuration properties
     * named by the CONFIG_ constants, built into options in the order they are added.
     */
    IOptions initServerWideOptions() throws ParserConfigurationException {
        IOptionsBuildManager buildManager = newOptionsBuildManager();
        
        List<IOptionKeyValuePair> pairs = new ArrayList<IOptionKeyValuePair>();
        pairs.add(newKeyValuePair(OptionKey.DOCUMENT_HEADER_TEXT,
                getStringConfigProperty(CONFIG_DOCUMENT_HEADER_TEXT)));
        pairs.add(newKeyValuePair(OptionKey.DOCUMENT_FOOTER_TEXT,
                getStringConfigProperty(CONFIG_DOCUMENT_FOOTER_TEXT)));
        pairs.add(newKeyValuePair(OptionKey.RENDER_EMPTY_SECTIONS,
                getBooleanConfigProperty(CONFIG_RENDER_EMPTY_SECTIONS)));
        pairs.add(newKeyValuePair(OptionKey.RENDER_EMPTY_TABLES,
                getBooleanConfigProperty(CONFIG_RENDER_EMPTY_TABLES)));

        return buildManager.buildOptions(pairs);
    }
    
    private ISettingsService getSettingsService() {
        return (ISettingsService) getService(ISettingsService.class);
    }
    
    private IOptionService getOptionService() {
        return (IOptionService) getService(IOptionService.class);
    }
    
    protected LogFactory getLogFactory() {
        return LogFactory.getFactory();
    }
    
    protected Source newSource(File file) {
        return new StreamSource(file);
    }

    protected DOMResult newDomResult() {
        return new DOMResult();
    }
    
    protected FileFactory newFileFactory() {
        return new FileFactory();
    }
    
    protected JSONFactory newJsonFactory() {
        return new JSONFactory();
    }
    
    protected IFileLocator newFileLocator(String bundleName) {
        return newFileFactory().newEclipseFileLocator(bundleName);
    }
    
    private ObjectMapper newObjectMapper() {
        return new ObjectMapper();
    }
    
    /**
     * Asks JAXP for Xalan's factory by class name. The cast relies on that implementation being a
     * SAXTransformerFactory. A null class loader makes JAXP use the thread context class loader.
     */
    protected SAXTransformerFactory newSaxTransformerFactory() {
        //@formatter:off
        return (SAXTransformerFactory) TransformerFactory.newInstance(
                "org.apache.xalan.processor.TransformerFactoryImpl", null);//$NON-NLS-1$
        //@formatter:on
    }
    
    /**
     * Finds the stylesheet as a File inside the named bundle through the Eclipse file locator,
     * then compiles it with the shared factory. The locator's IO or URI errors propagate to
     * activate.
     */
    protected Templates newTemplates(String bundleName, String stylesheetPath) throws Exception {
        File file = getFile(bundleName, stylesheetPath);  
        return transformerFactory.newTemplates(newSource(file));
    }
    
    /**
     * Each call returns a new OptionFactory. One call to newOptionsBuildManager creates four of
     * them: one for the parser factory, one for the build factory nested in the parser factory,
     * one for the second build factory, and one passed directly. All four share the same JAXB
     * context and transformer factory.
     */
    protected OptionFactory newOptionFactory() {
        return new OptionFactory(jaxbContext, transformerFactory);
    }
    
    protected ParserFactory newParserFactory() throws ParserConfigurationException {
        return new ParserFactory(
                XMLParsers.createDocumentBuilder(false),
                newOptionFactory(),
                newBuildFactory(),
                newJsonFactory(),
                getLogFactory());
    }
    
    protected BuildFactory newBuildFactory() {
        return new BuildFactory(buildXSL, 
                correctDefaultTablesXSL, 
                mergeXSL, 
                newOptionFactory(),
                transformerFactory,
                getLogFactory());
    }
    
    private IOptionsBuildManager newOptionsBuildManager() throws ParserConfigurationException {
        // A fresh manager is built for every toOptions, initServerWideOptions and getOptionsByUser
        // call; no build manager is kept between calls.
        return new OptionsBuildManager(objectMapper, newParserFactory(), newBuildFactory(),
                newOptionFactory(),getOptionService());
    }
    
    protected IOptionKeyValuePair newKeyValuePair(IOptionKey option, Object value) {
        return new OptionKeyValuePair(option, value);
    }
    
    /**
     * Combines stored user preferences from the option service with table-default beans and the
     * jaxb-to-preferences stylesheet. The beans are read with the shared ObjectMapper and
     * serialized with the shared JAXB context.
     */
    private ExportPreferencesRepository newExportPreferencesRepository() throws JAXBException, TransformerConfigurationException {
        PreferencesRepository repository = new PreferencesRepository(new UserPreferenceBean.Factory(objectMapper), getOptionService());
        OptionFactory optionFactory = newOptionFactory();

        TableDefaultsBean.Factory defaultsFactory = new TableDefaultsBean.Factory(objectMapper);
        TableDefaultsBean.Serializer defaultsSerializer = new TableDefaultsBean.Serializer(jaxbContext);
        return new ExportPreferencesRepository(repository, optionFactory, defaultsFactory, defaultsSerializer, jaxbToPreferencesXSL);
    }
    
    File getFile(String bundleName, String filePath) throws IOException, URISyntaxException {
        IFileLocator fileLocator = newFileLocator(bundleName);
        return fileLocator.asFile(filePath);
    }
    
    /**
     * newTransformer() with no stylesheet is the JAXP identity transform, so this copies the file
     * unchanged into a DOM Document.
     */
    Document toDOM(File file) throws TransformerException {
        Source source = newSource(file);
        DOMResult result = newDomResult();
        transformerFactory.newTransformer().transform(source, result);
        
        return (Document) result.getNode();
    }

    @Override
    public IOptions getOptionsByUser(IProjectAreaHandle projectArea, IContributorHandle contributor) {
        try {
            IOptionsBuildManager buildManager = newOptionsBuildManager();
            ExportPreferencesRepository preferencesRepo = newExportPreferencesRepository();
            
            IOptions projectAreaOptions = buildManager.buildOptions(projectArea);
            IOptions userSpecificTableDefaults = preferencesRepo.fetchTableDefaults(projectArea, contributor);
            IOptions userSpecificOptions = buildManager.buildOptions(projectArea, contributor);

            // The multi-stream setting is checked per project area on every call, so toggling it
            // changes the next merge without reactivating the service.
            if (getSettingsService().isPLEMultiStreamEnabled(projectArea)) {
                return buildManager.mergeOptions(
                        new IOptions[] { defaultOptions, cmEnabledOptions, serverWideOptions, projectAreaOptions,
                                userSpecificTableDefaults, userSpecificOptions });
            } else {
                return buildManager.mergeOptions(new IOptions[] { defaultOptions, serverWideOptions, projectAreaOptions,
                        userSpecificTableDefaults, userSpecificOptions });
            }
        } catch (Exception e) {
            throw new OptionsConstructionException("An unexpected exception was thrown while trying to get the requested options.", e); //$NON-NLS-1$
        }
    }
    
}
