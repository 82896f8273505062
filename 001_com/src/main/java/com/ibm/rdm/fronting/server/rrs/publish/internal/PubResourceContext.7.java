package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.ChangeLogSource;
import com.ibm.rdm.fronting.server.common.history.History;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.IHistoryService;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.ArtifactTagger;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PubResourceContext {

    private final Tracer _tracer;

    private final InternalHttpExecutionContext executionContext;

    private boolean etlMode = false;
    private boolean linksOnlyMode = false;
    private boolean embedsTitles = false;
    private boolean embedMaximized = false;
    private boolean ptext = false;
    private boolean noLinksMode = false;
    private boolean coverpage = false;

    private HistoryInfo historyInfo = null;


    public void addHistory(PubResourceContext context, String artifactURI, PubElement element) throws BadConfigurationException {
        String _source = Tracer.getSource(this, "addHistory"); //$NON-NLS-1$
        _tracer.call(
                _source,
                new Object[] {
                        context,
                        artifactURI,
                        element });

        StringBuilder historyUrl = new StringBuilder();
        historyUrl.append(Config.getInstance().getRDMFrontSideURL());
        historyUrl.append("/");
        historyUrl.append(RRCConstants.Service.History.getFrontingName());
        historyUrl.append("?details=full&uri=");
        // The artifact URI is appended as given, without encoding.
        historyUrl.append(artifactURI);

        // Optional filters are appended only when present, so an absent history info yields the
        // unfiltered full history for the artifact.
        if (hasHistoryInfo()) {
            if (historyInfo.hasStartDate()) {
                historyUrl.append("&startDate=");
                historyUrl.append(historyInfo.getStartDate());
            }

            if (historyInfo.hasEndDate())
                historyUrl.append("&endDate=").append((historyInfo.getEndDate()));

            if (historyInfo.hasContributorURI()) {
                historyUrl.append("&contributor=");
                historyUrl.append(historyInfo.getContributorURI());
            }
        }

        _tracer.debug("Getting history using " + historyUrl.toString());

        // The request-scope params are modified in place (converted and re-pointed at the history
        // URL) before being wrapped for the history service.
        RestParams params = context.getRequestScope().getRestParams();
        convertToLC(params, artifactURI);
        params.setURI(historyUrl.toString());

        HistoryParams historyParams = new HistoryParams(params);
        _tracer.debug("GET history", historyParams);
        IServiceRequest isr = IHistoryService.RETRIEVE_HISTORY.create(historyParams);
        IServiceResponse response = isr.execute();
        Model historyModel = (Model) response.getAdapter(Model.class);
        History history = History.deserializeHistoryFromModel(historyModel);
        _tracer.debug(history.getChangeLogs().size() + " history entries returned");

        for (ChangeLog changeLog : history.getChangeLogs()) {
            PubElement change = element.addPubElement("history:changeLog", null);
            PubElement creator = change.addPubElement("rrm:creator", null);
            creator.addPubElement("rrm:about", changeLog.getContributor());
            creator.addPubElement("rrm:title", LegacyPublishService.getUserNameFromURL(changeLog.getContributor(), getExecutionContext()));
            String dateWithLocation = "";
            try {
                // If the modified date cannot be parsed into the locale format, the raw string
                // from the change log is published instead.
                dateWithLocation = PubUtils.getInstance().convertDateToLocale(changeLog.getModified());
            } catch (ParseException e) {
                dateWithLocation = changeLog.getModified();
            }
            change.addPubElement("rrm:modified", dateWithLocation);
            ChangeLogSource changeLogSource = changeLog.getChangeLogSource();
            PubElement changeOrigin = change.addPubElement("history:changeOrigin", null);
            changeOrigin.addAttribute("history:changeEvent", changeLogSource.getChangeEvent().name());
            changeOrigin.addPubElement("rrm:about", changeLogSource.getSourceUri());
            switch (changeLogSource.getChangeEvent()) {
                case RDM_ARTIFACT:
                    try {
                        // An empty display name is routed through the NullPointerException handler
                        // below, so the display name (empty) is emitted instead of resolving the
                        // module title; a null display name does not take this path and goes on to
                        // the describe lookup.
                        if (changeLogSource.getDisplayName() != null && "".equals(changeLogSource.getDisplayName())) {
                            _tracer.warn("Unexpected empty string detected");
                            throw new NullPointerException(); // falls back to the display name below
                        }

                        DescribeInfo artifactDescribe = getDescribeInfo(PublishServiceUtil.getIdFromURI(artifactURI), true);
                        // The module title is only written when the artifact belongs to a module;
                        // otherwise this case adds no rrm:title at all for the change origin.
                        if (artifactDescribe != null && artifactDescribe.getModuleContext().moduleUri != null) {
                            DescribeInfo moduleDescribe = getDescribeInfo(PublishServiceUtil.getIdFromURI(artifactDescribe.getModuleContext().moduleUri), true);
                            if (moduleDescribe != null) {
                                changeOrigin.addPubElement("rrm:title", moduleDescribe.identifier + ": " + moduleDescribe.title);
                            }
                        }
                    } catch (NullPointerException e) {
                        changeOrigin.addPubElement("rrm:title", changeLogSource.getDisplayName());
                    } catch (Exception e) {
                        _tracer.warn("Unable to retrieve module name for history");
                        changeOrigin.addPubElement("rrm:title", changeLogSource.getDisplayName());
                    }
                    break;
                default:
                    changeOrigin.addPubElement("rrm:title", changeLogSource.getDisplayName());
            }
            for (ChangeEntry changeEntry : changeLog.getChangeEntries()) {
                PubElement entry = change.addPubElement("history:changeEntry", null);
                entry.addAttribute("history:changeEvent", changeEntry.getChangeEvent().name());
                entry.addAttribute("history:eventType", changeEntry.getChangeType().toString());

                if (changeEntry.getChangeSubjectTitle() != null)
                    entry.addPubElement("rrm:title", changeEntry.getChangeSubjectTitle());
                else
                    entry.addPubElement("rrm:title", changeEntry.getChangeEvent().name());

                String value = "";
                String valueType = "string";
                String oldValue = "";
                String oldValueType = "string";
                // Only add/remove change types record a previous value; for other types oldValue
                // stays empty and no history:oldValue element is written.
                switch (changeEntry.getChangeType()) {
                    case AddValue:
                    case RemoveValue:
                    case RemoveValueResource:
                        if (changeEntry.getPreviousValueTitle() != null)
                            oldValue = changeEntry.getPreviousValueTitle();
                        else if (changeEntry.getPreviousValue() != null)
                            oldValue = getHistoryValue(context, changeEntry, changeEntry.getPreviousValue());
                        else if (changeEntry.getPreviousSourceUri() != null) {
                            oldValue = changeEntry.getPreviousSourceUri();
                            oldValueType = "url";
                        }
                        break;
                }

                // Precedence for the new value: explicit title, then the resource list, then the
                // raw value, then the source URI. Only the source URI case marks the value type as
                // "url".
                if (changeEntry.getValueTitle() != null)
                    value = changeEntry.getValueTitle();
                else if (changeEntry.getValueResourceList() != null && changeEntry.getValueResourceList().size() > 0) {
                    StringBuilder changeValue = new StringBuilder();
                    for (String valueFromList : changeEntry.getValueResourceList()) {
                        value = getHistoryValue(context, changeEntry, valueFromList);
                        changeValue.append(value);
                        changeValue.append(",");
                    }
                    // Removes the trailing comma from the loop; safe because the list was checked
                    // to be non-empty, so at least one comma was appended. For values "A" and "B"
                    // the result is "A,B".
                    changeValue.deleteCharAt(changeValue.length() - 1);
                    value = changeValue.toString();

                }else if (changeEntry.getValue() != null) {
                    value = getHistoryValue(context, changeEntry, changeEntry.getValue());
                } else if (changeEntry.getSourceUri() != null) {
                    value = getHistoryValue(context, changeEntry, changeEntry.getSourceUri());
                    valueType = "url";
                }

                if (!oldValue.isEmpty()) {
                    entry.addPubElement("history:oldValue", oldValue).addAttribute("type", oldValueType);
                }

                // Compares by enum name rather than constant, so only the COMMENT event takes the
                // XML-embedding path; every other event is written as plain text.
                if (changeEntry.getChangeEvent().name().equals("COMMENT")) {
                    Element hVal = element.getDocument().createElement("history:value");
                    hVal.setAttribute("type", valueType);

                    // Comment values are parsed as XML so their markup is copied into the output
                    // as child nodes rather than as escaped text; if parsing yields no document,
                    // the history:value element is adopted empty.
                    Document hDOM = PublishServiceUtil.loadDOMInputSource(new InputSource(new StringReader(value)));
                    // The element is created on the target document and a deep copy is what gets
                    // filled and adopted into the entry.
                    Node nodeVal = hVal.cloneNode(true);
                    if (hDOM != null) {
                        PublishServiceUtil.appendChildNodes(nodeVal, hDOM.getChildNodes());
                    }
                    entry.adoptNode(nodeVal, true);
                } else
                    entry.addPubElement("history:value", value).addAttribute("type", valueType);

            }
        }
        _tracer.endCall(_source);
    }

    /**
     * Turns a raw history value (usually a URI) into a display string based on the change event.
     * Each lookup that fails falls back to the raw value, so publishing never aborts on an
     * unresolvable reference.
     */
    private String getHistoryValue(PubResourceContext context, ChangeEntry changeEntry, String valueFromHistory) {
        String _source = Tracer.getSource(this, "getHistoryValue"); //$NON-NLS-1$
        _tracer.call(
                _source,
                new Object[] {
                        context,
                        changeEntry,
                        valueFromHistory });

        String value = "";

        switch (changeEntry.getChangeEvent()) {
            case LINK:
                _tracer.debug("LINK");
                value = valueFromHistory;
                String sourceURI = changeEntry.getSourceUri();
                // modify the sourceURI to remove any query parameters
                int paramsStart = sourceURI.indexOf('?');
                // Greater than zero rather than not -1: a '?' at index 0 would leave an empty URI,
                // so it is left untouched.
                if (paramsStart > 0) {
                    sourceURI = sourceURI.substring(0, paramsStart);
                }
                try {
                    Map<String, DescribeResult> describeResultsMap =
                            QueryServiceUtil.describeWithNodes(Arrays.asList(sourceURI),
                                    getDescribeParams4Resource(sourceURI)).getDescribeResultMap();
                    // A missing map entry throws here and lands in the catch, which then tries the
                    // OSLC label route.
                    DescribeEntry linkDescribe = describeResultsMap.get(sourceURI).getFirstDescribeEntry("title");
                    if (linkDescribe != null && linkDescribe.getValue() != null && !linkDescribe.getValue().isEmpty()) {
                        value = linkDescribe.getValue();
                    }
                } catch (Exception e) {
                    _tracer.warn(e.getMessage());

                    // If we could not get the title of the linked item and the link is an OSLC link
                    // attempt to get the label for the link.
                    String oslcLabel = null;
                    String linkType = changeEntry.getChangeSubjectTitle();
                    if (linkType != null) {
                        // Spaces are removed so a display title such as a multi-word link type can
                        // match an OSLCLinkType constant name.
                        linkType = linkType.replaceAll(" ", "");
                    }
                    // References links are excluded from the OSLC label lookup.
                    if (OSLCLinkType.isOSLCLinkType(linkType) && !OSLCLinkType.References.name().equals(linkType)) {
                        oslcLabel = getOSLCLinkLabel(valueFromHistory);
                    }
                    if (oslcLabel != null) {
                        value = oslcLabel;
                    }
                }
                break;
            case COMMENT:
                try {
                    _tracer.debug("COMMENT");
                    // A fresh RestParams initialised from the execution context, with a
                    // preauthorized user, so the comment fetch does not reuse the caller's URI.
                    RestParams params = (RestParams) context.getExecutionContext().getRestParams().init(new RestParams());
                    params.setPreauthorizedUser();
                    IServiceRequest isr = IRestClient.GET.create(params.setURI(valueFromHistory));
                    IServiceResponse response = isr.execute();
                    InputStream historyStream = (InputStream) response.getAdapter(InputStream.class);
                    // Only the first deserialized entry is used; an empty result throws and falls
                    // back to the raw value.
                    CommentEntry comment = (CommentEntry) RecentFeedsUtil.deserializeCommentEntries(historyStream).get(0);
                    value = comment.getTitle();
                } catch (Exception e) {
                    _tracer.warn(e.getMessage());
                    value = valueFromHistory;
                }
                break;
            case FOLDER:
                _tracer.debug("FOLDER");
                IFolderHelper service = (IFolderHelper) Activator.getInstance().getService(IFolderHelper.class);
                try {
                    Folder folder = service.readFolder(valueFromHistory, context.getConfiguration().getLocalUri());
                    value = folder.getTitle();
                } catch (Exception e) {
                    _tracer.warn(e.getMessage());
                    value = valueFromHistory;
                }
                break;
            case ATTRIBUTE:
                _tracer.debug("ATTRIBUTE");
                // Values under the users URL are shown as user names rather than raw URIs.
                if (valueFromHistory.startsWith(Config.getInstance().getJFSUsersUrl()))
                    value = LegacyPublishService.getUserNameFromURL(valueFromHistory, getExecutionContext());
                else {
                    RDFDatatype type = changeEntry.getValueDataType();
                    if (type != null)
                        value = PublishServiceUtil.formatAttributeValue(type.getURI(), valueFromHistory);
                    else
                        value = valueFromHistory;
                }
                break;
            case TAG:
                _tracer.debug("TAG");
                ArtifactTagger tagger = (ArtifactTagger) Activator.getInstance().getService(ArtifactTagger.class);
                try {
                    Tag tag = tagger.getTag(valueFromHistory, executionContext);
                    value = tag.getTitle();
                } catch (Exception e) {
                    _tracer.warn(e.getMessage());
                    value = valueFromHistory;
                }
                break;
            default:
                _tracer.debug("DEFAULT");
                if (valueFromHistory.startsWith(Config.getInstance().getJFSUsersUrl()))
                    value = LegacyPublishService.getUserNameFromURL(valueFromHistory, getExecutionContext());
                else {
                    RDFDatatype type = changeEntry.getValueDataType();
                    if (type != null)
                        value = PublishServiceUtil.formatAttributeValue(type.getURI(), changeEntry.getValue());
                    else
                        value = valueFromHistory;
                }
                break;
        }

        _tracer.endCall(_source);
        return value;
    }

    /**
     * @return - true if ETL mode is enabled
     */
    public boolean isEtlMode() {
        return etlMode;
    }

    /**
     * @return - true if ETL mode and links-only mode are both enabled.
     */
    public boolean isETLLinkOnlyMode() {
        // Both flags must be set; links-only mode on its own does not count as ETL link-only mode.
        if (etlMode && linksOnlyMode) return true;
        return false;
    }

    /**
     * @return - true if ETL mode is not enabled
     */
    public boolean isNonEtlMode() {
        return !etlMode;
    }

    /**
     * Check whether only the links of the document should be returned
     *
     * @return - true if links-only mode is enabled, false otherwise.
     */
    public boolean isLinksOnlyMode() {
        return linksOnlyMode;
    }

    /**
     * Check whether the ptext should be output
     *
     * @return - true if ptext output is enabled, false otherwise.
     */
    public boolean outputPtext() {
        return ptext;
    }

    /**
     * Check whether the links should be left out
     *
     * @return - true if no-links mode is enabled, false otherwise.
     */
    public boolean isNoLinksMode() {
        return noLinksMode;
    }

    /**
     * Check whether titles should be embedded
     *
     * @return - true if embed titles are shown, false otherwise.
     */
    public boolean showEmbedTitles() {
        return embedsTitles;
    }

    /**
     * Check whether whole content should be embedded
     *
     * @return - true if embeds are shown maximized, false otherwise.
     */
    public boolean showEmbedMaximized() {
        return embedMaximized;
    }

    /**
     * Check whether cover page should be created
     *
     * @return - true if cover page mode is enabled, false otherwise.
     */
    public boolean isCoverPageMode() {
        return coverpage;
    }

}
