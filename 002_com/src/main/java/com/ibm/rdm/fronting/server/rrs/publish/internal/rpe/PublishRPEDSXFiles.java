/*
 * Builds an RPE document specification for one report request and can also run a saved
 * specification through the report engine. constructDocSpec loads the requested template, checks
 * the request against it and fills the template's external variables from request parameters and
 * from tags in each variable's description. It then rewrites every data source URI to point at
 * this server's publish endpoint with the request's query parameters, keeps one output section per
 * requested format, sets locale-dependent metadata and saves a .dsx file beside the outputs. The
 * reportRequest field is shared state: constructDocSpec replaces it, loadTemplate reads it, and
 * getReportRequest hands the last one to callers. A static lock makes all template loads, across
 * every instance, run one at a time.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEMetadata;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.api.docspec.RPERuntime;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.URIUtils;
import com.ibm.rational.rpe.engine.RRDGEngine;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.GlobalizationUtils;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.LegacyPublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PubResourceContext;
import com.ibm.rdm.fronting.server.rrs.publish.internal.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings ("restriction")
public class PublishRPEDSXFiles {

    private final IInternalDomainService domainService;
    // Held for this object's lifetime; inside constructDocSpec a parameter with the same name
    // shadows it, so there only the explicit this.context reaches this field.
    private final IDoNothingInterface context;
    // Null until constructDocSpec runs; each call replaces it, and both loadTemplate and
    // getReportRequest read whatever the latest call stored.
    private RPEReportRequest reportRequest = null;

    // Joins a tag to its value inside a variable description, so the tag "type" with the value
    // date is matched as the text "type:date".
    public static final String VARIABLE_SEPARATOR = ":";
    // Static, so one monitor is shared by every instance of this class.
    private static Object lock = new Object();

    public PublishRPEDSXFiles(IInternalDomainService domainService, IDoNothingInterface context) {
        this.domainService = domainService;
        this.context = context;
    }

    // Must run only after constructDocSpec has assigned reportRequest, because the template URL is
    // read from it.
    private RPETemplate loadTemplate(DocumentSpecificationBuilder docSpecBuilder, String configLocation, Credential credential) throws RPEException {
        // Template loading is serialized across all instances
        synchronized (lock) {
            return docSpecBuilder.loadTemplate(configLocation, null, reportRequest.getTemplateURL(), credential);
        }
    }

    // Order matters: the template is loaded and validated first, then variables are filled, then
    // data sources are addressed, then outputs and metadata are set. Validation failures become a
    // bad-request RRSException, while any failure on a single variable, data source or output is
    // logged and rethrown as IllegalArgumentException, so no partial specification is returned.
    public RPEDocumentSpecification constructDocSpec(String configLocation, HttpRequest request, JSONObject reportInfo, PubResourceContext context) throws RPEException, IOException, RRSException {
        IConfig configService = (IConfig) Activator.getInstance().getService(IConfig.class);
        IGlobalConfigurationService gcService = (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);

        reportRequest = new RPEReportRequest(reportInfo, context.getExecutionContext());
        DocumentSpecificationBuilder docSpecBuilder = new DocumentSpecificationBuilder();
        RPEDocumentSpecification newDocSpec = docSpecBuilder.create(configLocation);
        // User name and password are empty and only the OAuth cookies are carried; the same cookie
        // property later goes to the template, the data sources and the outputs.
        Credential credential = new Credential("", "", PublishRPEReportsUtils.getOAuthCookies(context.getExecutionContext()));
        // Turned on only when a DOC or PDF output is requested, and then used to cap image sizes
        // in the metadata.
        boolean setImageSize = false;
        final long start = System.currentTimeMillis();

        PublishService.logger.debug(new StringBuilder("Attempt to load template using: \n").append("Config folder: ").append(configLocation).append("\n").append(
                "Template URL: ").append(reportRequest.getTemplateURL()).toString());
        RPETemplate rpeTemplate = loadTemplate(docSpecBuilder, configLocation, credential);
        PublishService.logger.info(new StringBuilder().append(System.currentTimeMillis() - start).append(" ms ").append("to load template ").append(reportRequest.getTemplateURL()).toString());
        // Validation happens before the template is attached, so an invalid request leaves the new
        // specification without a template.
        if (!reportRequest.isValid(rpeTemplate)) {
            PublishService.logger.debug(new StringBuilder("Report request is not valid for template ").append(reportRequest.getTemplateURL()).toString());
            PublishService.logger.debug(new StringBuilder("Errors: ").append(reportRequest.getRequestErrors()).toString());

            throw RRSException.newBadRequestException(reportRequest.getRequestErrors());
        }
        newDocSpec.getRuntime().addTemplate(rpeTemplate);
        // Later edits go to the template object held in the runtime's list (its first entry),
        // which is the one the saved specification contains.
        rpeTemplate = newDocSpec.getRuntime().getTemplates().get(0);

        // Set credentials as property of the template
        Property cookieProperty = PropertyUtils.makeProperty("cookies", "", credential.getCookies());
        rpeTemplate.addProperty(cookieProperty);

        // Collects "&name=value" pairs from publish-parameter variables; these are appended to
        // every data source URI that this method builds.
        String requestURIParameters = "";
        // Ends up as the default of the last external variable tagged isMacroname:true, and is
        // passed to the DOC and PDF outputs as their macro.
        String macroname = "";
        String varName = "";

        Header localeHeader = request.getFirstHeader("Accept-Language");
        // The JVM default locale is used when the request has no Accept-Language header.
        Locale locale = Locale.getDefault();
        if (localeHeader != null) {
            locale = GlobalizationUtils.getLocaleForAcceptHeader(localeHeader.getValue());
        }
        String localeValue = null;

        // Determine the locale value for the report
        if (locale != null) {
            PublishService.logger.debug(new StringBuilder("Locale detected for report request ").append(locale.toString()).toString());
            localeValue = locale.toString();
            if (localeHeader != null) {
                // Locale.toString would give "zh_TW" or "zh_HK", so a header starting with these
                // tags (any case) forces the hyphenated form instead.
                if (localeHeader.getValue().toUpperCase().startsWith("ZH-TW")) {
                    localeValue = "zh-TW";
                }
                else if (localeHeader.getValue().toUpperCase().startsWith("ZH-HK")) {
                    localeValue = "zh-HK";
                }
            }
        }

        // The reportInfo value is used only when there is no header. It is cut at the first ";"
        // and then at the first ",", so "fr-FR,fr;q=0.8" becomes "fr-FR"; a value with a comma but
        // no semicolon is kept whole.
        if (reportInfo.containsKey("Accept-Language") && localeHeader == null) {
            PublishService.logger.debug(new StringBuilder("Locale detected for report request ").append(locale.toString()).toString());
            if (reportInfo.get("Accept-Language") != null) {
                localeValue = (String) reportInfo.get("Accept-Language");
                if (localeValue.indexOf(";") > 0) {
                    localeValue = localeValue.substring(0, localeValue.indexOf(";"));
                    if (localeValue.indexOf(",") > 0) {
                        localeValue = localeValue.substring(0, localeValue.indexOf(","));
                    }
                }
            }
        }

        // Only variables whose access property is "external" are changed; the rest keep what the
        // template defines.
        for (int var = 0; var < rpeTemplate.getVariables().size(); var++) {

            // Update all variables with values coming from the request
            try {

                RPEVariable rpeVar = rpeTemplate.getVariables().get(var);
                if (rpeVar.getProperty("access").getValue().getRawValue().equalsIgnoreCase("external")) {

                    varName = rpeVar.getProperty("name").getValue().getRawValue();
                    // May be null when the request does not name this variable; later steps can
                    // still supply or replace the value.
                    String varValue = reportRequest.getParam(varName);

                    // the macro name is passed on to the Word outputs
                    if (VariableProperty.IS_MACRO_NAME.hasValue(rpeVar, true)) {
                        macroname = rpeVar.getProperty("default").getValue().getRawValue();
                    }

                    // A leading underscore is dropped from the parameter name and the template
                    // default fills a missing value, so "_moduleURI" with value x adds
                    // "&moduleURI=x"; empty values add nothing.
                    if (VariableProperty.PUBLISH_PARAMETER.hasValue(rpeVar, true)) {
                        String varNameReplace = "";
                        if (varName.startsWith("_")) {
                            varNameReplace = varName.replaceFirst("_", "");
                        }
                        else {
                            varNameReplace = varName;
                        }
                        if (varValue == null) {
                            varValue = rpeVar.getProperty("default").getValue().getRawValue();
                        }
                        if (varValue != null && !varValue.equals("")) {
                            requestURIParameters = new StringBuilder(requestURIParameters).append("&").append(varNameReplace).append("=").append(varValue).toString();
                        }
                    }

                    // A date variable tagged time:current ignores the request value and takes the
                    // current UTC timestamp.
                    if (VariableProperty.TYPE.hasValue(rpeVar, VariableType.DATE) && VariableProperty.TIME.hasValue(rpeVar, Time.CURRENT)) {
                        // use the current time
                        varValue = PubUtils.getInstance().getCurrentTimestampUTC();
                    }
                    try {
                        int datePatterStyle = DateFormat.LONG;
                        boolean isDatePattern = false;

                        // A datePattern tag turns the value into a locale date pattern rather than
                        // a date: short is checked first, then long. datePatternElement:date or
                        // :time keeps only that part, and with neither tag both parts are joined.
                        if (VariableProperty.DATE_PATTERN.hasValue(rpeVar, DatePattern.SHORT)) {
                            datePatterStyle = DateFormat.SHORT;
                            isDatePattern = true;
                        }
                        else if (VariableProperty.DATE_PATTERN.hasValue(rpeVar, DatePattern.LONG)) {
                            datePatterStyle = DateFormat.LONG;
                            isDatePattern = true;
                        }

                        if (isDatePattern) {
                            boolean includeDate = true;
                            boolean includeTime = true;
                            if (VariableProperty.DATE_PATTERN_ELEMENT.hasValue(rpeVar, DatePattern.DATE)) {
                                includeDate = true;
                                includeTime = false;
                            }
                            else if (VariableProperty.DATE_PATTERN_ELEMENT.hasValue(rpeVar, DatePattern.TIME)) {
                                includeDate = false;
                                includeTime = true;
                            }
                            varValue = getDateTimePattern(datePatterStyle, locale, includeDate, includeTime);
                        }
                    }
                    catch (Exception ex) {
                        // Any failure while building the pattern falls back to this fixed pattern
                        // instead of aborting the variable.
                        varValue = "MMM dd, yyyy HH:mm:ss Z";
                    }

                    // A variable tagged locale:true takes the locale worked out above; if that is
                    // null, the value stays unset.
                    if (VariableProperty.LOCALE.hasValue(rpeVar, true)) {
                        varValue = localeValue;
                    }
                    
                    // This variable always takes the context configuration's URI, overriding both
                    // the request and the default.
                    if (varName.equals("_configurationURI")) {
                        varValue = context.getContextConfiguration().getUri();
                    }

                    // An empty or null value leaves the template's own value property untouched.
                    if (varValue != null && !varValue.equals("")) {

                        VariableType propertyType = getVariableType(rpeVar);
                        if (propertyType != null) {
                            switch (propertyType) {
                            case IMAGE:
                                // Image values get this query suffix appended, for example "pic"
                                // becomes "pic?private=true&accept".
                                varValue = new StringBuilder(varValue).append("?private=true&accept").toString();
                                break;
                            case USER:
                                // Each comma-separated user URL is resolved to a name, and the
                                // names are joined with ", "; the trailing separator is then cut,
                                // so two URLs give "Name1, Name2".
                                String[] userURLs = varValue.split(",");
                                StringBuilder userNameList = new StringBuilder();
                                for (int user = 0; user < userURLs.length; user++) {
                                    userNameList.append(LegacyPublishService.getUserNameFromURL(userURLs[user], context.getExecutionContext()));
                                    userNameList.append(", ");
                                }
                                userNameList.delete(userNameList.length() - 2, userNameList.length());
                                varValue = userNameList.toString();
                                break;
                            }
                        }
                        setPropertyValue(rpeVar, "value", varValue);
                    }

                }
            }
            catch (Exception ex) {
                // The name logged is that of the variable being processed when the failure
                // happened.
                PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Request_IncorrectParam, varName));
                throw new IllegalArgumentException(ex);
            }
        }

        // Each data source falls into one of three cases. A name with a leading "_" only loses its
        // prefix, so uri stays null and null is written as its URI. A source the request supplies
        // is used verbatim. Any other source gets a URI built on this server's /publish/ path.
        for (RPEDataSource dataSource : rpeTemplate.getDataSources()) {
            String dataSourceValue = null;
            String uri = null;
            try {
                // Update data source URI
                String dataSourceName = dataSource.getProperty("name").getValue().getRawValue();
                if (dataSourceName.startsWith("_")) {
                    // remove prefix
                    dataSourceName = dataSourceName.replaceFirst("_", "");
                }
                else if (reportRequest.containsSource(dataSourceName)) {
                    uri = reportRequest.getSource(dataSourceName);
                }
                else {
                    dataSourceValue = dataSourceName;
                    // For example, a source named "views" becomes "<front side
                    // URL>/publish/views", and the query that follows depends on which selection
                    // the request carries: artifacts, a view or view content.
                    uri = new StringBuilder(String.valueOf(configService.getRDMFrontSideURL())).append("/publish/").append(dataSourceValue).toString();
                    if (!reportRequest.getArtifacts().equals("")) {
                        uri = new StringBuilder(uri).append("?resourceURI=").append(reportRequest.getArtifacts()).toString();
                    }
                    else if (!reportRequest.getView().equals("")) {
                        uri = new StringBuilder(uri).append("?viewURI=").append(reportRequest.getView()).toString();

                        if (!reportRequest.getAddArtifacts().equals("")) {
                            uri = new StringBuilder(uri).append("&addResourceURI=").append(reportRequest.getAddArtifacts()).toString();
                        }
                        if (!reportRequest.getRemoveArtifacts().equals("")) {
                            uri = new StringBuilder(uri).append("&removeResourceURI=").append(reportRequest.getRemoveArtifacts()).toString();
                        }
                    }
                    else if (!reportRequest.getViewContent().equals("")) {
                        // For the "views" source, or when a moduleURI publish parameter exists,
                        // the URI ends with a bare "?" so the publish parameters alone choose the
                        // content.
                        if (dataSourceName.equals("views") || requestURIParameters.contains("moduleURI")) {
                            uri = new StringBuilder(uri).append("?").toString();
                        }
                        else {
                            String viewContent = reportRequest.getViewContent();
                            ViewExecutor viewRes = new ViewExecutor(domainService, context);
                            // Otherwise the view content is run now to resolve resource IDs, with
                            // the request's added and removed artifacts applied. The result is
                            // cached in the request and only the cache id goes on the URI.
                            String resourceQueryResult = viewRes.getResourceIds(context.getExecutionContext().getProjectContext(), context.getContextConfiguration(), viewContent,
                                    reportRequest.getAddArtifacts().split(","), reportRequest.getRemoveArtifacts().split(","));
                            String cachedId = reportRequest.addToCache(resourceQueryResult);
                            uri = new StringBuilder(uri).append("?resourceCacheId=").append(cachedId).toString();
                        }
                    }
                    else {
                        // A request with no artifacts, view or view content cannot address this
                        // source; the exception is caught below and rethrown as
                        // IllegalArgumentException.
                        throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Request_ValidationErrorOn, dataSourceValue));
                    }

                    // After a bare "?" the leading "&" is dropped, so ".../views?" plus
                    // "&moduleURI=x" gives ".../views?moduleURI=x"; otherwise the pairs are
                    // appended as they are.
                    if (uri.endsWith("?")) {
                        if (!requestURIParameters.equals("") && requestURIParameters.startsWith("&")) {
                            uri = new StringBuilder(uri).append(requestURIParameters.substring(1)).toString();
                        }
                    }
                    else {
                        uri = new StringBuilder(uri).append(requestURIParameters).toString();
                    }

                    String maximiseEmbeds = reportRequest.getParam("showEmbedMaximized");
                    if (maximiseEmbeds != null && maximiseEmbeds.length() > 0) {
                        uri = new StringBuilder(uri).append("&maximiseEmbeds=").append(maximiseEmbeds).toString();
                    }

                    // _snapshotURI wins over _snapshotId when both are present.
                    String snapshotId = reportRequest.getParam("_snapshotURI");
                    if (snapshotId == null) {
                        snapshotId = reportRequest.getParam("_snapshotId");
                    }
                    if (snapshotId != null && snapshotId.length() > 0) {
                        uri = new StringBuilder(uri).append("&snapshotId=").append(snapshotId).toString();
                    }

                    // Page size is added only when it is configured above zero.
                    if (configService.getRRDGReportsPageSize() > 0) {
                        uri = new StringBuilder(uri).append("&size=").append(configService.getRRDGReportsPageSize()).toString();
                    }

                    // check for excludeLinks variable
                    RPEVariable excludeLinksVar = rpeTemplate.getVariable("excludeLinks");
                    if (excludeLinksVar != null) {
                        Property defaultValueProperty = excludeLinksVar.getProperty("default");
                        if (defaultValueProperty != null) {
                            String defaultValue = defaultValueProperty.getValue().getRawValue();
                            if (defaultValue != null) {
                                boolean noLinks = Boolean.parseBoolean(defaultValue);
                                if (noLinks) {
                                    uri = new StringBuilder(uri).append("&nolinks=true").toString();
                                }
                            }
                        }
                    }

                    // The configuration parameter is named vvc.configuration for a local
                    // configuration and oslc_config.context otherwise, giving for example
                    // "&oslc_config.context=<uri>".
                    ReportingConfiguration config = context.getContextConfiguration();
                    if (config != null)
                    {
                        uri = new StringBuilder(uri).append("&").toString();
                        if (config.isLocal()) {
                            uri = new StringBuilder(uri).append("vvc.configuration").toString();
                        }
                        else {
                            uri = new StringBuilder(uri).append("oslc_config.context").toString();
                        }
                        uri = new StringBuilder(uri).append("=").toString();
                        uri = new StringBuilder(uri).append(config.getUri()).toString();
                    }
                }

                // Cookies go to every source whose name does not start with "_->", whichever of
                // the three branches above built its URI.
                if (!dataSource.getProperty("name").getValue().getRawValue().startsWith("_->")) {
                    dataSource.addProperty(cookieProperty);
                }

                setPropertyValue(dataSource, "URI", uri);
                if (gcService.isGcApplicationAvailable() && context.getContextConfiguration() != null) {
                    // Only set when the request has a context configuration, as checked above.
                    setPropertyValue(dataSource, "Configuration-Context", context.getContextConfiguration().getUri());
                }
            }
            catch (Exception ex) {
                // dataSourceValue is set only in the branch that builds a publish URL, so for
                // other sources the logged name is null.
                PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Request_ErrorOnSource, dataSourceValue));
                throw new IllegalArgumentException(ex);
            }
        }
        // handle outputs

        String uuid = UUID.randomUUID().toString();
        String tempFolder = PublishRPEReportsUtils.getTempFolder() + File.separator;

        boolean useBiDi = false;
        // ICU reports the locale's writing direction; a right-to-left locale such as Arabic
        // switches the document direction to rtl.
        if (locale != null && ULocale.forLocale(locale).getCharacterOrientation().equals("right-to-left")) {
            useBiDi = true;
        }

        for (OutputFormat output : reportRequest.getOutputFormat()) {
            try {

                // DOC and PDF only turn on image sizing. LEGACY_PDF first adds its own output
                // section and then falls through into default with no break, so it, like every
                // format other than DOC and PDF, sets _useWordDOT to true when the template has
                // that variable.
                switch (output) {
                case DOC:
                case PDF:
                    setImageSize = true;
                    break;
                case LEGACY_PDF:
                    // Add output section for the legacy PDF format
                    docSpecBuilder.addOutput(newDocSpec, OutputFormat.LEGACY_PDF.getRPEFormatName(), null);
                default:
                    RPEVariable useDOTVariable = rpeTemplate.getVariable("_useWordDOT");
                    if (useDOTVariable != null) {
                        setPropertyValue(useDOTVariable, "value", Boolean.toString(true));
                    }
                    break;
                }

                String fileName = new StringBuilder(tempFolder).append(output.getUploadFilename(uuid.trim())).toString();
                // Passes this object's context field rather than the parameter, and keeps in the
                // runtime only the output sections matching this format.
                setOutput(this.context, fileName, output, newDocSpec.getRuntime(), cookieProperty, reportRequest.isNumberedHeaders(), macroname);
                // Records the absolute output path in the request so the generated files can be
                // found later.
                reportRequest.addLocation(fileName);
            }
            catch (Exception ex) {

                PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Request_ErrorOnOutput, output), ex);
                throw new IllegalArgumentException(ex);
            }
        }

        // Set some values in the metadata
        RPEMetadata metadata = newDocSpec.getRuntime().getMetadata();

        // Replace RPE internal string that indicates missing or empty data
        setPropertyValue(metadata, "missing data text", "");
        // The date, date-time and time patterns all use the LONG style for the request locale, so
        // reports render dates in that locale's long form.
        setPropertyValue(metadata, "date pattern", getDateTimePattern(DateFormat.LONG, locale, true, false));
        setPropertyValue(metadata, "dateTime pattern", getDateTimePattern(DateFormat.LONG, locale, true, true));
        setPropertyValue(metadata, "time pattern", getDateTimePattern(DateFormat.LONG, locale, false, true));
        // The bidi flag is always on; only the document direction varies with the locale.
        setPropertyValue(metadata, "bidi", "true");
        setPropertyValue(metadata, "document direction", useBiDi ? "rtl" : "ltr");
        String textDirection = reportRequest.getTextDirection();
        // An empty text direction leaves the metadata unset, and "auto" is mapped to "contextual".
        if (!textDirection.isEmpty()) {
            setPropertyValue(metadata, "text direction", ("auto".equals(textDirection)) ? "contextual" : textDirection);
        }
        // The output locale is set only when one was found from the header or from reportInfo.
        if (localeValue != null) {
            setPropertyValue(metadata, "output locale", localeValue);
        }

        // Make the images smaller for DOC and PDF
        if (setImageSize && reportRequest.getTemplateURL() != null) {
            // The template name is the last path segment of the template URL; "printModuleTable"
            // gets the smaller 450 by 350 limit and every other template gets 500 by 550.
            String templateName = reportRequest.getTemplateURL().substring((reportRequest.getTemplateURL().lastIndexOf("/") + 1));
            if (!templateName.equals("printModuleTable")) {
                setPropertyValue(metadata, "image max width", "500");
                setPropertyValue(metadata, "image max height", "550");
            }
            else {
                setPropertyValue(metadata, "image max width", "450");
                setPropertyValue(metadata, "image max height", "350");
            }
        }

        // Save the dsx file next to the outputs; failures are only logged
        try {
            String dsxName = new StringBuilder(tempFolder).append(uuid).append(".dsx").toString();
            // The path is turned into a file: URI before saving, so the builder gets a URI rather
            // than a plain path.
            dsxName = new File(dsxName).toURI().toString();

            PublishService.logger.debug(new StringBuilder("Storing dsx file at :").append(dsxName).toString());
            docSpecBuilder.save(newDocSpec, dsxName);
        }
        catch (Exception ex) {
            PublishService.logger.debug(ex);
        }
        return newDocSpec;
    }

    // Returns the request built by the latest constructDocSpec call, or null before the first
    // call.
    public RPEReportRequest getReportRequest() {
        return reportRequest;
    }

    // Walks the runtime outputs and keeps only those whose type maps to the requested format,
    // setting format-specific properties plus cookies and path on each. Outputs with no type
    // property are neither changed nor removed. Mismatches are gathered and removed after the
    // loop, because removing during the for-each would break the iteration.
    private static void setOutput(IDoNothingInterface context, String fileNameAbsolute, OutputFormat outputFormat, RPERuntime rpeRuntime, Property cookieProperty,
            boolean numberedHeadings, String macroname) throws RPEException {
        List<RPEOutput> rpeOutputs = rpeRuntime.getOutputs();
        List<RPEOutput> rpeOutputToRemove = new ArrayList<RPEOutput>(4);

        for (RPEOutput rpeOutput : rpeOutputs) {
            Property rpeOutputTypeProperty = rpeOutput.getProperty("type");
            if (rpeOutputTypeProperty != null) {
                String outputType = rpeOutputTypeProperty.getValue().getRawValue();
                OutputFormat output = OutputFormat.getOutputFormat(outputType);
                if (output != outputFormat) {
                    rpeOutputToRemove.add(rpeOutput);
                    continue;
                }

                switch (output) {
                case PDF:
                    // PDF has no break, so after the substitution font it also receives every DOC
                    // setting below.
                    setPropertyValue(rpeOutput, "substitution font", ((IConfig) Activator.getInstance().getService(IConfig.class)).getPublishFont());
                case DOC:
                    setPropertyValue(rpeOutput, "stylesheet", outputFormat.getWordTemplateLocation());
                    setPropertyValue(rpeOutput, "update fields", Boolean.toString(((IConfig) Activator.getInstance().getService(IConfig.class)).useAutorefreshWordTOC()));
                    // The macro is set only when a variable tagged isMacroname:true supplied one.
                    if (!macroname.equals("")) {
                        setPropertyValue(rpeOutput, "macro", macroname);
                    }
                    break;
                case HTML:
                    setPropertyValue(rpeOutput, "stylesheet", outputFormat.getHTMLTemplateLocation());
                    // Only HTML and LEGACY_PDF outputs receive the numbered headings flag.
                    setPropertyValue(rpeOutput, "numbered headings", String.valueOf(numberedHeadings));
                    break;
                case LEGACY_PDF:
                    setPropertyValue(rpeOutput, "unicode output", "true");
                    setPropertyValue(rpeOutput, "default font", ((IConfig) Activator.getInstance().getService(IConfig.class)).getPublishFont());
                    setPropertyValue(rpeOutput, "numbered headings", String.valueOf(numberedHeadings));
                    break;
                }

                rpeOutput.addProperty(cookieProperty);
                setPropertyValue(rpeOutput, "path", fileNameAbsolute);
            }

        }
        rpeOutputs.removeAll(rpeOutputToRemove);
    }

    // Auxiliary method for setting properties in the API
    private static void setPropertyValue(Object obj, String propertyName, String propertyValueAsString) throws RPEException {

        Property property = null;

        // Only these four API types are accepted; any other object raises an RPEException before
        // anything is changed.
        if (obj instanceof RPEOutput) {
            property = ((RPEOutput) obj).getProperty(propertyName);
        }
        else if (obj instanceof RPEDataSource) {
            property = ((RPEDataSource) obj).getProperty(propertyName);
        }
        else if (obj instanceof RPEVariable) {
            property = ((RPEVariable) obj).getProperty(propertyName);
        }
        else if (obj instanceof RPEMetadata) {
            property = ((RPEMetadata) obj).getProperty(propertyName);
        }
        else {
            throw new RPEException(RRSNLS.getNLS(PublishMessages.class).RRDG_IncorrectProperty);
        }

        Value setValue = new Value(null, propertyValueAsString);
        // An existing property has its value replaced; otherwise a new property with this name is
        // created and attached to the same object.
        if (property != null) {
            property.setValue(setValue);
        }
        else {
            property = new Property(propertyName, setValue);
            if (obj instanceof RPEOutput) {
                ((RPEOutput) obj).addProperty(property);
            }
            else if (obj instanceof RPEDataSource) {
                ((RPEDataSource) obj).addProperty(property);
            }
            else if (obj instanceof RPEVariable) {
                ((RPEVariable) obj).addProperty(property);
            }
            else if (obj instanceof RPEMetadata) {
                ((RPEMetadata) obj).addProperty(property);
            }
        }
    }

    // Looks for "type:<lowercase enum name>" in the variable's description, trying IMAGE, BOOLEAN,
    // DATE, TEXT and USER in that order, and returns the first match. For example "type:user"
    // gives USER, and a description with no type tag gives null.
    public VariableType getVariableType(RPEVariable rpeVar) {
        String propertyDesc = rpeVar.getProperty("description").getValue().getRawValue();

        for (VariableType vType : VariableType.values()) {
            if (propertyDesc.contains(new StringBuilder("type").append(VARIABLE_SEPARATOR).append(vType.toString().toLowerCase()).toString())) {
                return vType;
            }
        }
        return null;
    }

    // toString gives the camel-case value, but hasValue lowercases it, so END_DAY is matched as
    // "time:endday" in a description.
    public static enum Time {
        END_DAY("endDay"), BEGIN_DAY("beginDay"), CURRENT("current");

        public String value;

        private Time(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }
    }

    // LONG and SHORT are matched under the datePattern tag, and DATE and TIME under
    // datePatternElement.
    public static enum DatePattern {
        LONG, SHORT, TIME, DATE;
    }

    // Each constant is a tag that may appear in a variable's description as "tag:value";
    // constructDocSpec uses them to decide how each external variable is filled.
    public static enum VariableProperty {
        IS_MACRO_NAME("isMacroname"), PUBLISH_PARAMETER("publishParameter"), DEFAULT_VALUE("defaultValue"), TYPE("type"), DATE_PATTERN("datePattern"), TIME("time"), LOCALE("locale"), DATE_PATTERN_ELEMENT("datePatternElement");

        String tag;

        private VariableProperty(String tag) {
            this.tag = tag;
        }

        /**
         * Builds "tag:value" and tests whether the description contains it, so matching is by
         * substring. For example IS_MACRO_NAME with true looks for "isMacroname:true". Enum values
         * are lowercased, booleans are used as "true" or "false", and any other value type always
         * yields false.
         */
        public boolean hasValue(RPEVariable rpeVar, Object value) {
            String propertyDesc = rpeVar.getProperty("description").getValue().getRawValue();
            if (value instanceof Boolean) {
                if (propertyDesc.contains(new StringBuilder(this.tag).append(VARIABLE_SEPARATOR).append(((Boolean) value).toString()).toString())) {
                    return true;
                }
            }
            else if (value instanceof VariableType) {
                if (propertyDesc.contains(new StringBuilder(this.tag).append(VARIABLE_SEPARATOR).append(((VariableType) value).toString().toLowerCase()).toString())) {
                    return true;
                }
            }
            else if (value instanceof DatePattern) {
                if (propertyDesc.contains(new StringBuilder(this.tag).append(VARIABLE_SEPARATOR).append(((DatePattern) value).toString().toLowerCase()).toString())) {
                    return true;
                }
            }
            else if (value instanceof Time) {
                if (propertyDesc.contains(new StringBuilder(this.tag).append(VARIABLE_SEPARATOR).append(((Time) value).toString().toLowerCase()).toString())) {
                    return true;
                }
            }
            return false;
        }

        public String toString() {
            return tag;
        }
    }

    public static enum VariableType {
        IMAGE, BOOLEAN, DATE, TEXT, USER
    }

    // Uses ICU's localized patterns for the given style. With both flags the result is "<date
    // pattern>, <time pattern>"; with only one flag it is that pattern alone; with neither it is
    // an empty string.
    public static String getDateTimePattern(int datePatternStyle, Locale locale, boolean includeDate, boolean includeTime) { //append the preference date and time pattern
        StringBuilder dateTimePattern = new StringBuilder();

        if (includeDate) {
            DateFormat dateFormatter = DateFormat.getDateInstance(datePatternStyle, locale);
            dateTimePattern.append(((SimpleDateFormat) dateFormatter).toPattern());
        }

        if (includeDate && includeTime) {
            dateTimePattern.append(", ");
        }

        if (includeTime) {
            DateFormat timeFormatter = DateFormat.getTimeInstance(datePatternStyle, locale);
            dateTimePattern.append(((SimpleDateFormat) timeFormatter).toPattern());
        }

        return dateTimePattern.toString();
    }

    // Points the engine's product home at the given configuration folder when one is given, and
    // its work area at the temp folder. It then loads the specification from the file, labels the
    // client metadata, runs the engine and waits for it. A missing file or temp folder is only
    // logged and execution still goes on; engine and interruption errors are only printed.
    public static void loadDocSpec(String docSpecURL, boolean embeddedRPE, String configLocationParam, String workAreaName) throws URISyntaxException, MalformedURLException {

        if (configLocationParam != null) {
            AppUtils.setProductHome(configLocationParam);
        }
        try {
            AppUtils.setProductWorkArea(PublishRPEReportsUtils.getTempFolder());
        }
        catch (IOException e) {
            PublishService.logger.error("Temporary folder not found", e);
        }

        File docSpec = new File(docSpecURL);
        if (!docSpec.exists()) {
            PublishService.logger.error(new StringBuilder(docSpecURL).append(" does not exists").toString());
        }

        //need to pass it in URI format
        docSpecURL = docSpec.toURI().toString();

        RRDGEngine engine = new RRDGEngineImpl();
        engine.setDebugMode(false);

        DocumentSpecificationBuilder docSpecBuilder = new DocumentSpecificationBuilder();

        engine.registerListener(new RPEReportListener());

        try {
            RPEDocumentSpecification rpeDocSpec = docSpecBuilder.load(configLocationParam, URIUtils.encodeURI(docSpecURL));

            Property clientProperty = rpeDocSpec.getRuntime().getMetadata().getProperty("client");
            if (clientProperty != null) {
                clientProperty.setValue(new Value("", "RPE Programatic Example"));
            }

            Thread t = engine.runDocumentSpecification(rpeDocSpec);
            // Joins only a thread that is still running, so the status check below sees the engine
            // after it has stopped.
            if (t.isAlive() && !t.isInterrupted()) {
                t.join();
            }

            // Result paths are logged only when the engine reports finished; any other status ends
            // the method without output.
            if (engine.getStatus() == RRDGEngine.EngineStatus.finished) {
                PublishService.logger.info("Engine execution finished succesfully. The results are:");

                List<RPEResult> results = engine.getOutResults();
                for (RPEResult result : results) {
                    PublishService.logger.info(new StringBuilder("\t").append(result.getProperty("path").getValue().getRawValue()).toString());
                }
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        catch (RPEException e) {
            e.printStackTrace();
        }
    }
}
