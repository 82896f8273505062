/*
 * Serves the web view of a code review over HTTP. GET and POST paths are dispatched to handlers
 * that parse request parameters into item handles, load reviews, work items, change sets and file
 * states through repository services, and answer with JSON; unknown GET paths fall back to files
 * on the class path. Issue edits and status updates carry the client's review state id into a
 * collision-checked save, and the reply reports the new state id plus the changes found in the
 * save result by generateReviewUpdateJson. Per-file line blame is held in a disk-backed cache that
 * configurationChanged builds and fetchOrComputeLineChangeReport reads, keyed by the sorted change
 * set ids plus the file id. A shared date formatter is used only under its own lock.
 */
package com.ibm.team.filesystem.reviews.service.web.internal;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.reviews.common.CodeReviewUtil;
import com.ibm.team.filesystem.reviews.common.ICodeReview;
import com.ibm.team.filesystem.reviews.common.ICodeReviewHandle;
import com.ibm.team.filesystem.reviews.common.ICodeReviewService;
import com.ibm.team.filesystem.reviews.common.IIssue;
import com.ibm.team.filesystem.reviews.common.IVersionableIssueGroup;
import com.ibm.team.filesystem.reviews.common.internal.Issue;
import com.ibm.team.filesystem.reviews.common.internal.IssueEvent;
import com.ibm.team.filesystem.reviews.common.internal.MapOfFileIdToStateList;
import com.ibm.team.filesystem.reviews.common.internal.ReviewsFactory;
import com.ibm.team.filesystem.reviews.common.internal.StateList;
import com.ibm.team.filesystem.reviews.common.internal.VersionableIssueGroup;
import com.ibm.team.filesystem.reviews.common.internal.dto.AddedComment;
import com.ibm.team.filesystem.reviews.common.internal.dto.AddedIssue;
import com.ibm.team.filesystem.reviews.common.internal.dto.CodeReviewSaveResult;
import com.ibm.team.filesystem.reviews.common.internal.dto.UpdatedIssueChange;
import com.ibm.team.filesystem.reviews.service.internal.CodeReviewServiceUtil;
import com.ibm.team.filesystem.reviews.service.web.CodeReviewWebUtil;
import com.ibm.team.filesystem.reviews.service.web.ICodeReviewWebService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.ImmutablePropertyException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IConsolidatedChangeInfo;
import com.ibm.team.scm.common.dto.IConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.dto.IConsolidatedStateInfo;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

/**
 * Web service to support the interaction between the web view and the ICodeReviewService
 */
@SuppressWarnings("restriction")
public class CodeReviewWebService extends TeamRawService implements ICodeReviewWebService {

    /**
     * Directory for blame result cache
     */
    public static final String CONF_BLAME_CACHE_DIR = "CodeReviewBlameCacheDirectory";

    /**
     * Recommended maximum size for blame result cache
     */
    public static final String CONF_BLAME_CACHE_SIZE = "CodeReviewBlameCacheBytes";

    /**
     *  State ID to use to indicate that there no content for a particular file state
     */
    public static final String UNDEFINED_STATE_ID = "nullState";

    /**
     * SimpleDateFormat keeps mutable parsing state and is not thread-safe, so every use goes
     * through formatDate, which locks on this object; it is an instance field, shared by all
     * requests this service instance handles.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$

    /**
     * Disk-backed store of computed line blame, keyed by makeFileStateKey. It is only assigned in
     * configurationChanged, so it stays null until that method first runs, and each later
     * configuration change replaces it with a new instance; fetchOrComputeLineChangeReport relies
     * on it being set.
     */
    private BoundedDiskCache<CodeReviewBlameEntry> blameCache;

    /**
     * One blame result for a file across a set of change sets. It implements Serializable so the
     * disk-backed cache can write it out; keep serialVersionUID unchanged unless the field layout
     * changes incompatibly, otherwise entries written earlier stop deserializing.
     */
    private static class CodeReviewBlameEntry implements Serializable {
    	private static final long serialVersionUID = 1431512721352755896L;
		/**
		 * Integers filled by ICodeReviewService.getLineChangeBlame for the before side and, in the
		 * next field, for the after side; both are copied unchanged into the before and after JSON
		 * arrays of the blame reply.
		 */
		public List<Integer> before;
    	public List<Integer> after;
    };



	/**
	 * Routes GET requests by the service path. Each JSON endpoint first gets no-cache headers so
	 * the view always re-reads review state. The checkStateChange path is compared
	 * case-sensitively while the other paths ignore case. Anything unmatched is treated as a
	 * static file name under /resources, so a new JSON endpoint needs its own branch ahead of that
	 * fallback or it will be looked up as a file.
	 */
	public void perform_GET(String servicePath, HttpServletRequest req, HttpServletResponse res) throws IOException {
	    if (servicePath.equals("service/get/checkStateChange")) { //$NON-NLS-1$
	        setResponseCacheHeaders(res);
	        checkState(req, res);
	    }
        else if (servicePath.equalsIgnoreCase("service/get/changeBlame")) { //$NON-NLS-1$
            setResponseCacheHeaders(res);
            computeLineChangeBlame(req, res);
        }
	    else if (servicePath.equalsIgnoreCase("service/get/workItemSetup")) { //$NON-NLS-1$
	        setResponseCacheHeaders(res);
	        setupWorkItemCodeReviewSection(req, res);
	    }
	    else if (servicePath.equalsIgnoreCase("service/get/metadata")) { //$NON-NLS-1$
	        setResponseCacheHeaders(res);
	        fetchSingleCodeReview(req, res);
	    }
	    else { // perform a static get on the jsp files etc
            // performStaticGet answers a missing resource with its own 404; an IOException while
            // opening or copying the resource is logged here and also answered with 404 and a
            // localized message.
            try {
                performStaticGet(servicePath, res);
            } catch (IOException e) {
                getLog().warn(
                        "Exception performing a get on a static resource: " + servicePath, e); //$NON-NLS-1$
                res.sendError(HttpServletResponse.SC_NOT_FOUND, Messages.getString("CodeReviewWebService_FAILED_STATIC_LOOKUP")); //$NON-NLS-1$
            }
	    }
	}

    /**
     * Routes POST requests the same way, with no static fallback: an unknown path gets 404 with
     * the path bound into the localized message. openReviewFromWorkItem is matched
     * case-sensitively, the other paths ignoring case.
     */
    public void perform_POST(String servicePath, HttpServletRequest req, HttpServletResponse res) throws IOException {
        if(servicePath.equalsIgnoreCase("service/post/markFileViewed")) { //$NON-NLS-1$
            setResponseCacheHeaders(res);
            markFileStateViewed(req, res);
        }
        else if(servicePath.equalsIgnoreCase("service/post/issue")) { //$NON-NLS-1$
            setResponseCacheHeaders(res);
            addOrUpdateIssue(req, res);
        }
        else if(servicePath.equalsIgnoreCase("service/post/issue/remove")) { //$NON-NLS-1$
            setResponseCacheHeaders(res);
            removeIssue(req, res);
        }
        else if (servicePath.equalsIgnoreCase("service/post/metadata/updateStatus")) { //$NON-NLS-1$
            setResponseCacheHeaders(res);
            updateReviewState(req, res);
        }
        else if(servicePath.equalsIgnoreCase("service/post/overallIssue")) { //$NON-NLS-1$
            setResponseCacheHeaders(res);
            addOrUpdateGeneralIssue(req, res);
        }
        else if(servicePath.equalsIgnoreCase("service/post/overallIssue/remove")) { //$NON-NLS-1$
            setResponseCacheHeaders(res);
            removeGeneralIssue(req, res);
        }
        else if (servicePath.equals("service/post/openReviewFromWorkItem")) { //$NON-NLS-1$
            setResponseCacheHeaders(res);
            openReviewFromWorkItem(req, res);
        }
        else if (servicePath.equalsIgnoreCase("service/post/updateIssueWorkItems")) { //$NON-NLS-1$
            setResponseCacheHeaders(res);
            updateIssueWorkItemList(req, res);
        }
        else {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, NLS.bind(Messages.getString("CodeReviewWebService_UNKNOWN_SERVICE_PATH"),servicePath)); //$NON-NLS-1$
        }
    }

    /**
     * Formats a date under the lock on DATE_FORMAT, giving year-month-day text; it is used for
     * resolved dates in issue JSON and in change updates.
     */
    private String formatDate(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    private void setResponseCacheHeaders(HttpServletResponse res) {
	    String noCache = "no-cache, no-store, must-revalidate, max-age=0, proxy-revalidate, no-transform, pre-check=0, post-check=0, private"; //$NON-NLS-1$
	    res.setHeader("Cache-Control", noCache); //$NON-NLS-1$
	    res.setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
	    res.setDateHeader("Expires", 0L); //$NON-NLS-1$
    }

    /**
     * Lets the view poll whether the review moved on since it was loaded. The client sends the
     * review item id and the state id it holds; the reply says whether the stored state differs
     * (changed), whether the work item's closed change sets still match the review's stored change
     * sets (csChanged), how many closed change sets the work item has, the current state id, and
     * which files are touched by open change sets (activeFiles).
     */
    private void checkState(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String stateParam = req.getParameter("state"); //$NON-NLS-1$
        String crIdParam = req.getParameter("itemId"); //$NON-NLS-1$

        // A missing or malformed id makes UUID.valueOf throw IllegalArgumentException, which this
        // method does not catch.
        UUID crItemId = UUID.valueOf(crIdParam);
        UUID oldStateId = UUID.valueOf(stateParam);

        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);

        // The handle has no state id, so the fetch targets the review's current state, which is
        // then compared with the oldStateId the client sent.
        ICodeReviewHandle crh = (ICodeReviewHandle) ICodeReview.ITEM_TYPE.createItemHandle(crItemId, null);
        try {
            ICodeReview codeReview = (ICodeReview) itemService.fetchItem(crh, IRepositoryItemService.COMPLETE);
            JSONObject responseJson = new JSONObject();

            // When no review comes back, the reply is an empty JSON object with none of the keys
            // below.
            if(codeReview != null) {

                List<IChangeSet> closedChangeSets = new ArrayList<IChangeSet>();
                List<IChangeSet> openChangeSets = new ArrayList<IChangeSet>();
                // Change sets are read from the work item on every poll rather than from the
                // review, so csChanged reflects links added or removed on the work item since the
                // review last stored its change sets; the helper fetches them fully and splits
                // them into the closed and open lists.
                IChangeSetHandle [] csHandles= codeReviewService.getChangeSetsFromWorkItem(codeReview.getWorkItem(), null);
                CodeReviewServiceUtil.fetchFullOpenClosedWorkItemChangeSets(itemService, csHandles, closedChangeSets, openChangeSets);

                JSONObject openChangeSetFilesJson = new JSONObject();
                // Files touched by change sets in the open list are reported as file id mapped to
                // true, a JSON object used as a set that the view can test by key.
                if(!openChangeSets.isEmpty()) {
                    Collection<UUID> activeFiles = CodeReviewWebUtil.getChangeSetChangedFiles(openChangeSets);
                    for(UUID fileId: activeFiles) {
                        openChangeSetFilesJson.put(fileId.getUuidValue(), true);
                    }
                }
                responseJson.put("activeFiles", openChangeSetFilesJson); //$NON-NLS-1$
                // Only the work item's closed change sets take part in the comparison. Example:
                // review stores A and B, work item has closed A and B plus open C, giving
                // csChanged false; once C is closed the lists differ and csChanged becomes true.
                if(CodeReviewServiceUtil.containSameItems(closedChangeSets.toArray(new IItemHandle[closedChangeSets.size()]),
                		codeReview.getChangeSets().toArray(new IItemHandle[codeReview.getChangeSets().size()])))
                {
                    responseJson.put("csChanged", false); //$NON-NLS-1$
                }
                else{
                    responseJson.put("csChanged", true); //$NON-NLS-1$
                }

                // State ids change with every save, so any save by anyone since the client loaded
                // the review makes changed true, even one that touched nothing the client shows.
                if(codeReview.getStateId().equals(oldStateId)) {
                    responseJson.put("changed", false);
                }
                else {
                    responseJson.put("changed", true); //$NON-NLS-1$
                }
                responseJson.put("noOfChangeSets", closedChangeSets.size()); //$NON-NLS-1$
                responseJson.put("stateId", codeReview.getStateId().toString()); //$NON-NLS-1$
            }
            res.setContentType("application/json"); //$NON-NLS-1$
            responseJson.serialize(res.getWriter());
        } catch (TeamRepositoryException tre) {
            getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns, for one file across the given change sets, two integer arrays under
     * lineBlame.before and lineBlame.after. All ids are parsed first so that any malformed one
     * gives a single 400 before the repository is touched. beforeStateId or afterStateId stay null
     * when the parameter is absent or equals nullState, marking a side with no content.
     */
    private void computeLineChangeBlame(HttpServletRequest req, HttpServletResponse res) throws IOException {

        String[] changeSetsParam = req.getParameterValues("changeSets"); //$NON-NLS-1$
        String fileIdParam = req.getParameter("fileId"); //$NON-NLS-1$
        String crStateParam = req.getParameter("state"); //$NON-NLS-1$
        String crIdParam = req.getParameter("itemId"); //$NON-NLS-1$
        String beforeStateIdParam = req.getParameter("beforeStateId"); //$NON-NLS-1$
        String afterStateIdParam = req.getParameter("afterStateId"); //$NON-NLS-1$
        // Boolean.valueOf gives false for a missing parameter and for any text other than true,
        // ignoring case.
        boolean containsMerge = Boolean.valueOf(req.getParameter("containsMerge")); //$NON-NLS-1$

        // One handle per changeSets value, kept in request order; the order does not affect
        // caching because makeFileStateKey sorts the ids.
        IChangeSetHandle [] changeSets = new IChangeSetHandle[changeSetsParam.length];
        ICodeReviewHandle reviewHandle = null;
        UUID fileId = null;
        UUID beforeStateId = null;
        UUID afterStateId = null;
        UUID crIdUUID = null;

        try {
            fileId = UUID.valueOf(fileIdParam);

            if (beforeStateIdParam != null && !beforeStateIdParam.equals(UNDEFINED_STATE_ID)) {
                beforeStateId = UUID.valueOf(beforeStateIdParam);
            }

            if (afterStateIdParam != null && !afterStateIdParam.equals(UNDEFINED_STATE_ID)) {
                afterStateId = UUID.valueOf(afterStateIdParam);
            }

            crIdUUID = UUID.valueOf(crIdParam);
            // The review handle carries the client's state id; the permission-aware fetch below
            // only checks that a review comes back for it, and the blame computation itself takes
            // the file, change sets and states, not the review.
            reviewHandle = (ICodeReviewHandle) ICodeReview.ITEM_TYPE.createItemHandle(crIdUUID, UUID.valueOf(crStateParam));

            for(int i=0; i<changeSetsParam.length; i++){
                UUID csId = UUID.valueOf(changeSetsParam[i]);
                IChangeSetHandle csh = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(csId, null);
                changeSets[i] = csh;
            }
        }catch(IllegalArgumentException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing or invalid item IDs"); //$NON-NLS-1$
            return;
        }

        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);

        try
        {
            JSONObject responseJson = new JSONObject();
            IFetchResult reviewFetchResult = itemService.fetchItemsPermissionAware(new IItemHandle[] {reviewHandle}, IRepositoryItemService.COMPLETE);
            // An empty fetch result is answered with 404 naming the review id, and nothing is
            // computed or cached.
            if (reviewFetchResult.getRetrievedItems().isEmpty()) {
            	res.sendError(HttpServletResponse.SC_NOT_FOUND, new StringBuilder("Could not find Code Review with ID (") //$NON-NLS-1$
                        .append(crIdUUID.getUuidValue()).append(")").toString()); //$NON-NLS-1$
                return;
            }

            JSONArray before = new JSONArray();
            JSONArray after = new JSONArray();
            // The before and after arrays are filled in place, from the cached entry or from a
            // fresh computation.
            fetchOrComputeLineChangeReport(codeReviewService, fileId, changeSets, beforeStateId, before, afterStateId, after, containsMerge);

            JSONObject lineBlameJson = new JSONObject();
            lineBlameJson.put("before", before ); //$NON-NLS-1$
            lineBlameJson.put("after",after); //$NON-NLS-1$

            responseJson.put("lineBlame", lineBlameJson); //$NON-NLS-1$

            res.setContentType("application/json"); //$NON-NLS-1$
            responseJson.serialize(res.getWriter());
        }
        catch (TeamRepositoryException tre)
        {
            getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the cache key from the change set ids and the file id. The ids pass through a
     * TreeSet, so the key is the same in whatever order the client lists the change sets, and a
     * repeated id counts once; the file id is appended last. Example: change sets B then A with
     * file F give the id strings of A, B and F concatenated. The capacity 24*(n+1), 72 for two
     * change sets, is only a starting size; the builder grows if needed.
     */
    private static String makeFileStateKey(UUID fileId, IChangeSetHandle[] csHandles)
    {
        SortedSet<UUID> sorted = new TreeSet<UUID>();
        for (IChangeSetHandle handle : csHandles) {
            sorted.add(handle.getItemId());
        }

        StringBuilder builder = new StringBuilder(24*(csHandles.length+1));

        for (UUID uuid : sorted) {
            builder.append(uuid.getUuidValue());
        }

        builder.append(fileId.getUuidValue());
        return builder.toString();
    }


    /**
     * Looks the key up in blameCache with a maximum age of 15*60*1000 = 900000 ms, passing a
     * generator that calls computeLineChangeReport with this request's arguments. The key holds
     * only the file and change set ids, so requests that differ only in beforeStateId,
     * afterStateId or containsMerge map to the same entry.
     */
    private void fetchOrComputeLineChangeReport(final ICodeReviewService crSvc, final UUID fileId, final IChangeSetHandle[] csHandles, final UUID beforeStateId,
                                       JSONArray before, final UUID afterStateId, JSONArray after,
                                       final boolean containsMerge )
        throws TeamRepositoryException
    {
        final String key = makeFileStateKey(fileId, csHandles);
        CodeReviewBlameEntry blame;
        try
        {
            blame = blameCache.find(key, 15*60*1000 /*Cache for no more than 15 minutes*/,
                                    new BoundedDiskCache.ICacheValueGenerator<CodeReviewBlameEntry>()
                                    {
                                        @Override
                                        public CodeReviewBlameEntry generate() throws TeamRepositoryException
                                        {
                                            return computeLineChangeReport(crSvc, fileId, beforeStateId, afterStateId, containsMerge, csHandles);
                                        }
                                    });
        }
        catch (InterruptedException e)
        {
            throw new TeamRepositoryException(e);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }

        // The entry's lists are copied element by element into the caller's JSON arrays, so the
        // response never holds the cached list objects themselves.
        before.addAll(blame.before);
        after.addAll(blame.after);
    }

    /**
     * Asks the review service to fill two integer lists for the file across csHandles and wraps
     * them in a cache entry. Null is passed for the argument after csHandles and for the last
     * argument. It is protected, so a subclass can change how blame is computed while keeping the
     * caching in fetchOrComputeLineChangeReport.
     */
    protected CodeReviewBlameEntry computeLineChangeReport(ICodeReviewService crSvc, UUID fileId,
                                           UUID beforeStateId, UUID afterStateId, boolean containsMerge,
                                           IChangeSetHandle[] csHandles)
        throws TeamRepositoryException
    {
        List<Integer> before = new ArrayList<Integer>();
        List<Integer> after = new ArrayList<Integer>();

        crSvc.getLineChangeBlame(fileId, csHandles, null, beforeStateId, before, afterStateId, after,
                containsMerge, null);

        CodeReviewBlameEntry blameEntry = new CodeReviewBlameEntry();
        blameEntry.before = before;
        blameEntry.after = after;

        return blameEntry;
    }

    /**
     * Records that the current user viewed given states of given files. fileId and fileState are
     * parallel parameter lists: the i-th state belongs to the i-th file, and a state of nullState,
     * or none, is stored as null. The whole request is rejected with 400 if the lists differ in
     * length or any id fails to parse, before anything is saved.
     */
    private void markFileStateViewed(HttpServletRequest req, HttpServletResponse res) throws IOException {

        String crIdParam = req.getParameter("itemId"); //$NON-NLS-1$
        String crStateParam = req.getParameter("state"); //$NON-NLS-1$
        String [] fileIdParam = req.getParameterValues("fileId"); //$NON-NLS-1$
        String [] fileStateParam = req.getParameterValues("fileState"); //$NON-NLS-1$

        // Example: two fileId values with one fileState value give 400 with a message ending in 2
        // != 1.
        if(fileIdParam.length != fileStateParam.length) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, new StringBuilder("Lengths of the id list and state list differ:") //$NON-NLS-1$
                                        .append(fileIdParam.length).append(" != ").append(fileStateParam.length).toString()); //$NON-NLS-1$
            return;
        }
        ICodeReviewHandle reviewHandle = null;
        try {
            reviewHandle = (ICodeReviewHandle) ICodeReview.ITEM_TYPE.createItemHandle(UUID.valueOf(crIdParam), UUID.valueOf(crStateParam));
        }catch(IllegalArgumentException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid review id"); //$NON-NLS-1$
            return;
        }

        UUID [] fileIds = new UUID[fileIdParam.length];
        UUID [] fileStates = new UUID[fileIdParam.length];
        for(int i=0; i<fileIdParam.length; i++){
            try {
                fileIds[i] = UUID.valueOf(fileIdParam[i]);
                if (fileStateParam[i] != null && !UNDEFINED_STATE_ID.equals(fileStateParam[i])) {
                    fileStates[i] = UUID.valueOf(fileStateParam[i]);
                }
                else {
                    fileStates[i] = null;
                }
            } catch (IllegalArgumentException e) {
                // The message names the zero-based position of the first entry that failed to
                // parse; entries after it are not checked.
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid item or state UUID provided for item at position: " + i); //$NON-NLS-1$
                return;
            }
        }

        try {
            JSONObject responseJson = new JSONObject();
            // markFileStatesViewed fills responseJson; it stays empty when nothing changed or when
            // the client's state id was not current.
            markFileStatesViewed(reviewHandle, fileIds, fileStates, responseJson);
            res.setContentType("application/json"); //$NON-NLS-1$
            responseJson.serialize(res.getWriter());
        } catch(TeamRepositoryException tre) {
            // Failures in the lookup or the save, including a missing review, become 500 here
            // without being logged.
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occurred while processing."); //$NON-NLS-1$
        }
    }

    /**
     * Public so other server code can record views directly. It loads the current review, marks
     * each file and state pair as viewed by the authenticated contributor on a working copy, and
     * saves once if anything changed. The save is checked against the state just fetched, not the
     * client's, so views from a stale client are still stored; but viewedFiles and newState are
     * added to the reply only when the client's state matched, so a stale client gets an empty
     * object.
     */
    public void markFileStatesViewed(ICodeReviewHandle reviewHandle, UUID[] fileIds, UUID [] fileStates, JSONObject responseJson) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);

        ICodeReview codeReview = null;
        IItemHandle [] codeReviewHandle = new IItemHandle[]{reviewHandle};

        IFetchResult reviewFetchResult = itemService.fetchItemsPermissionAware(codeReviewHandle, IRepositoryItemService.COMPLETE);

        if(reviewFetchResult.getRetrievedItems().isEmpty()) {
            throw new TeamRepositoryException(new StringBuilder("Could not find Code Review with ID (").append(reviewHandle.getItemId().getUuidValue()) //$NON-NLS-1$
                    .append(")").toString()); //$NON-NLS-1$
        }

        codeReview = (ICodeReview) reviewFetchResult.getRetrievedItems().get(0);

        // True only when the client's handle names the state that was just fetched; it decides
        // whether the reply carries the new state.
        boolean upToDate = reviewHandle.getStateId().equals(codeReview.getStateId());
        ICodeReview codeReviewWorkingCopy = (ICodeReview) codeReview.getWorkingCopy();
        boolean modified = false;
        JSONObject modifiedFiles = new JSONObject();

        for(int i=0; i<fileIds.length; i++) {
            // modified accumulates with |=, so once one file reports a change every later file in
            // the loop is also listed in modifiedFiles. Example: files F1 and F2 where only F1
            // changes list both; if only F2 changes, only F2 is listed.
            modified |= codeReviewWorkingCopy.markVersionableStateViewed( getAuthenticatedContributor(), fileIds[i], fileStates[i]);
            if(modified) {
                JSONArray modifiedFileStates = new JSONArray();
                // A null state is sent back as nullState, the same marker the client uses in its
                // requests.
                if ( fileStates[i] == null ) {
                    modifiedFileStates.add(UNDEFINED_STATE_ID);
                }
                else {
                    modifiedFileStates.add(fileStates[i].getUuidValue());
                }
                modifiedFiles.put(fileIds[i].getUuidValue(), modifiedFileStates);
            }
        }

        if(modified) {
            // Saved against the state fetched above; if the save reports failure, its validation
            // problems go into the exception message and the HTTP handler answers 500.
            CodeReviewSaveResult result = codeReviewService.updateReviewWithCollisionCheck(codeReviewWorkingCopy, codeReview.getStateId(), null);
            if(!result.isSaveSucceeded()) {
                throw new TeamRepositoryException(new StringBuilder("Failed to save code review. Validation errors: ").append(result.getValidationProblems()).toString()); //$NON-NLS-1$
            }
            else {
                if(upToDate) {
                    responseJson.put("viewedFiles", modifiedFiles); //$NON-NLS-1$
                    responseJson.put("newState", result.getNewState().getStateId().getUuidValue()); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Builds the data for the code review section of a work item: the open or closed status of
     * each change set the client lists, whether the closed ones leave gaps, whether a review
     * exists, and if so its URL, general issues, per-file issues with who viewed them, and its
     * target stream. Change set ids come from the request rather than the work item. Bad ids and
     * missing items are reported through CodeReviewWebUtil.sendJsonErrorResponse, while repository
     * failures become 500.
     */
    private void setupWorkItemCodeReviewSection(HttpServletRequest req, HttpServletResponse res) throws IOException {

        String[] changeSetIdsParam = req.getParameterValues("changeSets"); //$NON-NLS-1$
        String workItemIdParam = req.getParameter("workItemId"); //$NON-NLS-1$

        IWorkItemHandle workItemHandle = null;
        try {
            UUID itemId = UUID.valueOf(workItemIdParam);
            workItemHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(itemId, null);
        } catch (IllegalArgumentException e) {
            CodeReviewWebUtil.sendJsonErrorResponse(res, Messages.getString("CodeReviewWebService_INVALID_WORKITEM_ID")); //$NON-NLS-1$
            return;
        }

        // A missing changeSets parameter leaves this list empty, so hasChangeSet is false and an
        // existing review is reported with its stream only.
        List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
        if(changeSetIdsParam != null) {
            for(String changeSetIdParam : changeSetIdsParam) {
                try {
                    UUID itemId = UUID.valueOf(changeSetIdParam);
                    IChangeSetHandle csHandle = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(itemId, null);
                    changeSetHandles.add(csHandle);
                }catch(IllegalArgumentException e) {
                    CodeReviewWebUtil.sendJsonErrorResponse(res, Messages.getString("CodeReviewWebService_INVALID_CHANGE_SET_ID")); //$NON-NLS-1$
                    return;
                }
            }
        }

        try {
            ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

            List<IChangeSet> openChangeSets = new ArrayList<IChangeSet>();
            List<IChangeSet> closedChangeSets = new ArrayList<IChangeSet>();

            CodeReviewServiceUtil.fetchFullOpenClosedWorkItemChangeSets(itemService, changeSetHandles, closedChangeSets, openChangeSets);

            boolean hasChangeSet = false;

            hasChangeSet = !closedChangeSets.isEmpty() || !openChangeSets.isEmpty();

            JSONObject changeSetStatusJson = new JSONObject();
            // changeSetStatus maps each change set id to whether it is open: false for closed,
            // true for open.
            for(IChangeSet changeSet: closedChangeSets) {
                changeSetStatusJson.put(changeSet.getItemId().getUuidValue(), false);
            }

            for(IChangeSet changeSet: openChangeSets ) {
                changeSetStatusJson.put(changeSet.getItemId().getUuidValue(), true);
            }

            // One consolidated report of the closed change sets is built here and passed to the
            // gap check, the sync, the file state lookup and the path lookup.
            IConsolidatedChangesReport closedChangesReport = codeReviewService.getConsolidatedChangesReports(closedChangeSets.toArray(new IChangeSetHandle[closedChangeSets.size()]), null);

            boolean filesContainGap = codeReviewService.checkChangeSetsForGaps(closedChangeSets.toArray(new IChangeSetHandle[closedChangeSets.size()]), closedChangesReport, null);

            JSONObject codeReviewJson = null;
            boolean reviewExists = false;
            // A null review means the work item has no review yet; the reply then holds only
            // changeSetStatus, codeReviewExists false and filesContainGap.
            ICodeReview codeReview = codeReviewService.findReviewByWorkItem(workItemHandle, null);

            if(codeReview != null) {
                reviewExists = true;
                codeReviewJson = new JSONObject();
                // Syncing and listing files need at least one change set; without any,
                // codeReviewJson gets only the stream below.
                if(hasChangeSet) {

                    IWorkItem workItem = null;
                    IItemHandle [] itemHandles = new IItemHandle[] {codeReview.getWorkItem()};

                    IFetchResult result = itemService.fetchItemsPermissionAware(itemHandles, IRepositoryItemService.COMPLETE);
                    // The review's work item must come back as exactly one readable item,
                    // otherwise a JSON error is sent and nothing is synced.
                    if(result.getRetrievedItems().size() != 1) {
                        CodeReviewWebUtil.sendJsonErrorResponse(res, Messages.getString("CodeReviewWebService_CANNOT_FIND_WORK_ITEM")); //$NON-NLS-1$
                        return;
                    }
                    workItem = (IWorkItem)result.getRetrievedItems().get(0);

                    // Sync up the change sets and reviewers
                    CodeReviewSaveResult saveResult = syncChangeSetsAndReviewersWithWorkItem(itemService,
                            codeReviewService, codeReview, workItem, closedChangeSets, closedChangesReport);

                    // A null result means the review already matched the work item's closed change
                    // sets and nothing was saved. After a successful save the new state replaces
                    // codeReview, so the URL, issues and file groups below come from the saved
                    // review.
                    if(saveResult != null) {
                        if(!saveResult.isSaveSucceeded()) {
                            CodeReviewWebUtil.sendJsonErrorResponse(res,
                                    NLS.bind(Messages.getString("CodeReviewWebService_SAVE_FAILURES"), saveResult.getValidationProblems())); //$NON-NLS-1$
                            return;
                        }
                        codeReview = saveResult.getNewState();
                    }

                    codeReviewJson.put("crId", codeReview.getItemId().getUuidValue()); //$NON-NLS-1$
                    codeReviewJson.put("crUrl", generateCodeReviewUrl(codeReview)); //$NON-NLS-1$
                    JSONArray generalIssuesJson = new JSONArray();
                    // General issues are sent with summary, resolved and must-fix flags and id
                    // only; full details are left to the review page.
                    for(IIssue generalIssue : codeReview.getGeneralIssues()) {
                        JSONObject issueJson = new JSONObject();
                        issueJson.put("summary", generalIssue.getSummary()); //$NON-NLS-1$
                        issueJson.put("resolved", generalIssue.isResolved()); //$NON-NLS-1$
                        issueJson.put("mustfix", generalIssue.isMustFix()); //$NON-NLS-1$
                        issueJson.put("issueId", generalIssue.getIssueId().getUuidValue()); //$NON-NLS-1$
                        generalIssuesJson.add(issueJson);
                    }

                    codeReviewJson.put("generalIssues", generalIssuesJson); //$NON-NLS-1$

                    // Maps each file changed by the closed change sets to the state id the service
                    // returns for it; if two handles share a file id, the later one wins. The loop
                    // below uses it both to skip review files no longer changed and to pick which
                    // state's viewers to show.
                    Map<UUID, UUID> changedFileToStateMap = new HashMap<UUID, UUID>();
                    for(IVersionableHandle versionable : codeReviewService.getFileVersionableStateHandlesFromChangeSets(closedChangeSets.toArray(new IChangeSetHandle[closedChangeSets.size()]), closedChangesReport, null)) {
                        changedFileToStateMap.put(versionable.getItemId(), versionable.getStateId());
                    }

                    Map<UUID, Map<UUID, List<JSONObject>>> fileToStateToReviewersMap = null;
                    Map<UUID,MapOfFileIdToStateList> reviewerFileViews = codeReview.getReviewerViewedFileStates();
                    // convertReviewerViewedMap turns reviewer to file to states into file to state
                    // to a list of reviewer JSON objects, so one file's viewers at one state take
                    // two lookups.
                    fileToStateToReviewersMap = CodeReviewWebUtil.convertReviewerViewedMap(itemService, reviewerFileViews);

                    Map<UUID, String> filePaths = codeReviewService.getParentPaths(codeReview.getTargetWorkspace(), closedChangeSets.toArray(new IChangeSetHandle[closedChangeSets.size()]), closedChangesReport, null);
                    JSONArray csFilesJsonArray = new JSONArray();
                    // Only review file groups whose file is still in changedFileToStateMap are
                    // listed; groups for files dropped from the change sets stay in the review but
                    // are skipped here.
                    for(IVersionableIssueGroup csFile : codeReview.getVersionableIssues()) {
                        UUID fileId = csFile.getVersionable().getItemId();
                        if (!changedFileToStateMap.containsKey(fileId)) {
                            continue;
                        }

                        JSONArray reviewersJson = new JSONArray();
                        UUID stateId = changedFileToStateMap.get(fileId);
                        Map<UUID, List<JSONObject>> stateToReviewersMap = fileToStateToReviewersMap.get(fileId);
                        if(stateToReviewersMap != null) {
                            // Only reviewers who viewed the file at exactly its current state are
                            // listed; a view of an older state does not count.
                            List<JSONObject> reviewersViewed = stateToReviewersMap.get(stateId);
                            if(reviewersViewed != null) {
                                reviewersJson.addAll(reviewersViewed);
                            }
                        }

                        JSONObject csFileJson = new JSONObject();
                        csFileJson.put("viewedBy", reviewersJson); //$NON-NLS-1$
                        csFileJson.put("filePath", filePaths.get(fileId)); //$NON-NLS-1$
                        csFileJson.put("fileId", fileId.getUuidValue()); //$NON-NLS-1$

                        JSONArray issuesJsonArray = new JSONArray();
                        for(IIssue issue : csFile.getIssues()) {
                            JSONObject issueJson = new JSONObject();
                            issueJson.put("summary", issue.getSummary()); //$NON-NLS-1$
                            issueJson.put("lineNum", issue.getLineNumber()); //$NON-NLS-1$
                            issueJson.put("resolved", issue.isResolved()); //$NON-NLS-1$
                            issueJson.put("mustfix", issue.isMustFix()); //$NON-NLS-1$
                            issueJson.put("issueId", issue.getIssueId().getUuidValue()); //$NON-NLS-1$
                            issuesJsonArray.add(issueJson);
                        }
                        csFileJson.put("issues", issuesJsonArray); //$NON-NLS-1$
                        csFilesJsonArray.add(csFileJson);
                    }
                    codeReviewJson.put("csFiles", csFilesJsonArray); //$NON-NLS-1$
                }

                // The target stream is reported whenever a review exists, with or without change
                // sets, and failing to read it aborts with a JSON error.
                JSONObject streamJson = new JSONObject();
                IWorkspace stream = null;
                IItemHandle [] itemHandles = new IItemHandle[] {codeReview.getTargetWorkspace()};

                IFetchResult result = itemService.fetchItemsPermissionAware(itemHandles, IRepositoryItemService.COMPLETE);
                if(result.getRetrievedItems().size() != 1) {
                    CodeReviewWebUtil.sendJsonErrorResponse(res, Messages.getString("CodeReviewWebService_MISSING_TARGET_STREAM")); //$NON-NLS-1$
                    return;
                }

                stream = (IWorkspace) result.getRetrievedItems().get(0);
                streamJson.put("itemId", stream.getItemId().getUuidValue() ); //$NON-NLS-1$
                streamJson.put("name",stream.getName()); //$NON-NLS-1$
                codeReviewJson.put("stream", streamJson); //$NON-NLS-1$
            }

            JSONObject responseJson = new JSONObject();
            responseJson.put("changeSetStatus", changeSetStatusJson); //$NON-NLS-1$
            responseJson.put("codeReviewExists",reviewExists); //$NON-NLS-1$
            responseJson.put("filesContainGap", filesContainGap); //$NON-NLS-1$
            if(codeReviewJson != null) {
                responseJson.put("codeReviewDetails", codeReviewJson); //$NON-NLS-1$
            }
            responseJson.serialize(res.getWriter());

        }catch(TeamRepositoryException tre) {
            getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when processing data"); //$NON-NLS-1$
        }
    }

    /**
     * Sets the target stream of the review for a work item and replies with the review's URL and
     * id. When setTargetStream returns a result, the review comes from its new state; when it
     * returns null, the review is looked up by work item. A permission failure answers 403 so the
     * view can tell it from other errors, which are logged and answered with 500.
     */
    private void openReviewFromWorkItem(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String workItemIdParam = req.getParameter("workItemId"); //$NON-NLS-1$
        String streamIdParam = req.getParameter("streamId"); //$NON-NLS-1$

        IWorkItemHandle workItemHandle = null;
        IWorkspaceHandle targetStream = null;
        try {
            workItemHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(workItemIdParam), null);
            targetStream = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamIdParam), null);
        } catch (IllegalArgumentException e) {
            if (workItemHandle == null) {
                CodeReviewWebUtil.sendJsonErrorResponse(res, Messages.getString("CodeReviewWebService_MISSING_WORKITEM_ID")); //$NON-NLS-1$
            } else if (targetStream == null) {
                CodeReviewWebUtil.sendJsonErrorResponse(res, Messages.getString("CodeReviewWebService_MISSING_STREAM_ID")); //$NON-NLS-1$
            }
            return;
        }

        try {
            ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);
            CodeReviewSaveResult saveResult = codeReviewService.setTargetStream(workItemHandle, targetStream, null);
            // A save that failed validation is reported with its problems and nothing else.
            if(saveResult != null && !saveResult.isSaveSucceeded()) {
                CodeReviewWebUtil.sendJsonErrorResponse(res,
                        NLS.bind(Messages.getString("CodeReviewWebService_VALIDATION_FAILED"), saveResult.getValidationProblems())); //$NON-NLS-1$
                return;
            }

            String codeReviewUrl = null;
            String codeReviewId = null;
            ICodeReview codeReview;
            if(saveResult != null) {
                codeReview = saveResult.getNewState();
            } else {
                codeReview = codeReviewService.findReviewByWorkItem(workItemHandle, null);
            }

            // Without a review there is no URL to return, so a JSON error naming the work item id
            // is sent.
            if(codeReview == null) {
                CodeReviewWebUtil.sendJsonErrorResponse(res, NLS.bind(Messages.getString("CodeReviewWebService_CANNOT_FIND_CODE_REVIEW"),workItemHandle.getItemId().getUuidValue())); //$NON-NLS-1$
                return;
            }

            codeReviewUrl = generateCodeReviewUrl(codeReview);
            codeReviewId = codeReview.getItemId().getUuidValue();

            JSONObject responseJson = new JSONObject();
            if(codeReviewUrl != null) {
                responseJson.put("crUrl", codeReviewUrl); //$NON-NLS-1$
            }
            if(codeReviewId != null) {
                responseJson.put("crId", codeReviewId); //$NON-NLS-1$
            }
            responseJson.serialize(res.getWriter());
        }catch(TeamRepositoryException tre) {
            if(tre instanceof PermissionDeniedException) {
                res.sendError(HttpServletResponse.SC_FORBIDDEN, "Permission Denied. Do not have permission to modify/save"); //$NON-NLS-1$
            }
            else {
                getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when processing data"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Builds the absolute link to the comparison page from the public URI root, this service's
     * path, codeReviewCompare.html and the review id as the only query parameter. Example: root R
     * and review id X give
     * R/service/com.ibm.team.filesystem.reviews.service.web.ICodeReviewWebService/codeReviewCompare.html?itemId=X.
     * No state id is included, so the link names the review, not one saved state.
     */
    private String generateCodeReviewUrl(ICodeReview cr) {
        IServerDescriptionService serverDescriptionService = (IServerDescriptionService) getService(IServerDescriptionService.class);
        return new StringBuilder()
                    .append(serverDescriptionService.getPublicUriRoot())
                    .append("/service/com.ibm.team.filesystem.reviews.service.web.ICodeReviewWebService/") //$NON-NLS-1$
                    .append("codeReviewCompare.html")  //$NON-NLS-1$
                    .append("?") //$NON-NLS-1$
                    .append("itemId") //$NON-NLS-1$
                    .append("=") //$NON-NLS-1$
                    .append(cr.getItemId().getUuidValue()).toString();
    }

    /**
     * Removes a review-level issue. The null file id passed to removeIssue and to
     * removeIssueCreateJsonResponse marks the issue as general, so the reply's updatedIssue has no
     * fileId. The client's state id goes into the handle given to the service.
     */
    private void removeGeneralIssue(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String crIdParam = req.getParameter("itemId"); //$NON-NLS-1$
        String stateParam = req.getParameter("state"); //$NON-NLS-1$
        String issueIdParam = req.getParameter("issueId"); //$NON-NLS-1$

        UUID oldStateId, crId, issueId;
        try
        {
            oldStateId = UUID.valueOf(stateParam);
            crId = UUID.valueOf(crIdParam);
            issueId = UUID.valueOf(issueIdParam);
        }
        catch (IllegalArgumentException e)
        {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid parameter(s)"); //$NON-NLS-1$
            return;
        }

        try {
            ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);
            ICodeReviewHandle oldState = (ICodeReviewHandle) ICodeReview.ITEM_TYPE.createItemHandle(crId, oldStateId);

            CodeReviewSaveResult result = codeReviewService.removeIssue(oldState, null, issueId, null);
            removeIssueCreateJsonResponse(req, res, result, null, issueId);
        }catch(TeamRepositoryException tre) {
            getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when submitting data"); //$NON-NLS-1$
        }
    }

    /**
     * Creates a review-level issue when issueId is absent or empty, otherwise edits the general
     * issue with that id. The review is read at the client's state and saved with that state id as
     * the collision check. Check boxes are read by presence: mustfix and resolved are true
     * whenever the parameter exists, whatever its value.
     */
    private void addOrUpdateGeneralIssue(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String crIdParam = req.getParameter("itemId"); //$NON-NLS-1$
        String stateParam = req.getParameter("state"); //$NON-NLS-1$
        String issueIdParam = req.getParameter("issueId"); //$NON-NLS-1$
        String summaryParam = req.getParameter("summary"); //$NON-NLS-1$
        String typeParam = req.getParameter("type"); //$NON-NLS-1$
        String mustfixParam = req.getParameter("mustfix"); //$NON-NLS-1$
        String resolvedParam = req.getParameter("resolved"); //$NON-NLS-1$
        String commentParam = req.getParameter("comment"); //$NON-NLS-1$

        boolean isNew = (issueIdParam == null) || (issueIdParam.isEmpty());
        
        UUID oldStateId, crId, issueId;
        String type;
        try
        {
            oldStateId = UUID.valueOf(stateParam);
            crId = UUID.valueOf(crIdParam);
            // A non-empty issueId that is not a UUID makes UUID.valueOf throw here and is answered
            // with 400.
            issueId = isNew ? null : UUID.valueOf(issueIdParam);
            type = typeParam;
        }
        catch (IllegalArgumentException e)
        {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid parameter(s)"); //$NON-NLS-1$
            return;
        }
        
        boolean isMustfix, isResolved;
        try {
            // type must parse as an int, but only as a check; the raw string is stored as the
            // category. An edit that changes the category later indexes ICodeReview.ISSUE_TYPES
            // with the old category, so stored categories need to be in range of that array.
            Integer.parseInt(typeParam);
            isMustfix = (mustfixParam != null);
            isResolved = (resolvedParam != null);
        } catch(NumberFormatException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid issue type"); //$NON-NLS-1$
            return;
        }

        try {
            ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            ICodeReviewHandle oldState = (ICodeReviewHandle) ICodeReview.ITEM_TYPE.createItemHandle(crId, oldStateId);

            // fetchState loads the review as it was at the client's state id, not the latest one,
            // so the edit is applied to what the client saw.
            ICodeReview codeReview = (ICodeReview) itemService.fetchState(oldState, null);
            ICodeReview codeReviewWorkingCopy = (ICodeReview) codeReview.getWorkingCopy();

            if (isNew)
            {
                // Add a new general issue
	            UUID newIssueId = UUID.generate();
	            // A new issue starts with its state field, reported as viewCount, at 0 and a
	            // creation time of now; when it is resolved at creation, the current user and time
	            // are recorded as resolver.
	            Issue issue = ReviewsFactory.eINSTANCE.createIssue();
	            issue.setAuthor(getAuthenticatedContributor());
	            issue.setIssueId(newIssueId);
	            issue.setMustFix(isMustfix);
	            issue.setResolved(isResolved);
	            if (isResolved) {
	                issue.setResolvedDate(Calendar.getInstance().getTime());
	                issue.setResolvedUser(getAuthenticatedContributor());
	            }
	            issue.setSummary(summaryParam);
	            issue.setCategory(type);
	            issue.setState(0L);
	            issue.setCreationDate(Calendar.getInstance().getTime());
	            // A non-empty comment becomes the issue's first event, with type 0, the type used
	            // for free comments on existing issues as well.
	            if( commentParam != null && !commentParam.isEmpty() ) {
	                IssueEvent comment = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(),
	                        0, commentParam);
	                issue.getIssueChanges().add(comment);
	            }

	            codeReviewWorkingCopy.getGeneralIssues().add(issue);
	            CodeReviewSaveResult result = codeReviewService.updateReviewWithCollisionCheck(codeReviewWorkingCopy, oldStateId, null);

                // isGeneral true and changed true; the id generated above is passed so the reply's
                // updatedIssue names the new issue.
                addOrUpdateIssueCreateJsonResponse(req, res, true, true, result, null, newIssueId);
            }
            else
            {
                // Update an existing general issue
                IIssue issueWorkingCopy = null;
                // No break: if two general issues shared an id, the last one in the list would be
                // edited.
                for(IIssue i : codeReviewWorkingCopy.getGeneralIssues()) {
                    if(i.getIssueId().equals(issueId)) {
                        issueWorkingCopy = i;
                    }
                }

                // A missing general issue is answered with 500, while the file issue path answers
                // 404.
                if(issueWorkingCopy == null) {
                    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not find general issue to update"); //$NON-NLS-1$
                    return;
                }

                // Any difference in summary, category, must-fix or resolved counts as an update;
                // categories are compared through CodeReviewUtil.categoryEqual rather than equals.
                boolean isIssueUpdated = (!issueWorkingCopy.getSummary().equals(summaryParam)
                        || !CodeReviewUtil.categoryEqual(issueWorkingCopy.getCategory(), type)
                        || issueWorkingCopy.isMustFix() != isMustfix
                        || issueWorkingCopy.isResolved() != isResolved);

                boolean isCommentAdded = (commentParam != null && !commentParam.isEmpty());

                // No attribute change and no comment: the reply is dirty false and nothing is
                // saved, so no new state is created.
                if (!isIssueUpdated && !isCommentAdded) {
                    addOrUpdateIssueCreateJsonResponse(req, res, true, false, null, null, null);
                    return;
                }

                // Each changed attribute appends an event before its new value is set, so events
                // that keep the old value can still read it; events are added in the order
                // must-fix, summary, category, resolved, and any comment comes last.
                if (isIssueUpdated) {

                    if (issueWorkingCopy.isMustFix() != isMustfix) {
                        // Event 3 when the issue becomes must-fix, 4 when it stops being must-fix;
                        // neither carries text.
                        int eventType = isMustfix ? 3 : 4;
                        IssueEvent resolveEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(), eventType, null);
                        issueWorkingCopy.getIssueChanges().add(resolveEvent);
                    }
                    issueWorkingCopy.setMustFix(isMustfix);

                    // Event 7 holds the previous summary text, which is why it is built before
                    // setSummary.
                    if (!issueWorkingCopy.getSummary().equals(summaryParam)) {
                        int eventType = 7;
                        IssueEvent summaryEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(), eventType,
                                issueWorkingCopy.getSummary());
                        issueWorkingCopy.getIssueChanges().add(summaryEvent);
                    }
                    issueWorkingCopy.setSummary(summaryParam);

                    // Event 8 names the previous category by parsing the old category as an int
                    // and indexing ICodeReview.ISSUE_TYPES; example: changing category 2 to 0
                    // records ISSUE_TYPES[2].
                    if (!CodeReviewUtil.categoryEqual(issueWorkingCopy.getCategory(), type)) {
                        IssueEvent typeChangeEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(),
                                8,
                                ICodeReview.ISSUE_TYPES[Integer.parseInt(issueWorkingCopy.getCategory())]);
                        issueWorkingCopy.setCategory(type);
                        issueWorkingCopy.getIssueChanges().add(typeChangeEvent);
                    }
                    issueWorkingCopy.setCategory(type);

                    // Resolving records the current user and time and event 1; reopening clears
                    // both and records event 2; an unchanged resolved flag adds neither.
                    if(!issueWorkingCopy.isResolved() && isResolved) {
                        issueWorkingCopy.setResolvedUser(getAuthenticatedContributor());
                        issueWorkingCopy.setResolvedDate(Calendar.getInstance().getTime());
                        IssueEvent resolveEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(), 1, null);
                        issueWorkingCopy.getIssueChanges().add(resolveEvent);
                    }
                    else if(issueWorkingCopy.isResolved() && !isResolved) {
                        issueWorkingCopy.setResolvedUser(null);
                        issueWorkingCopy.setResolvedDate(null);
                        IssueEvent resolveEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(), 2, null);
                        issueWorkingCopy.getIssueChanges().add(resolveEvent);
                    }
                    issueWorkingCopy.setResolved(isResolved);
                }

                if (isCommentAdded) {
                    IssueEvent comment = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(),
                            0, commentParam);
                    issueWorkingCopy.getIssueChanges().add(comment);
                }

                // Saved against the client's state id; a failure is reported in the reply as
                // success false with collision or validationError flags.
                CodeReviewSaveResult result = codeReviewService.updateReviewWithCollisionCheck(codeReviewWorkingCopy,
                        oldStateId, null);

                addOrUpdateIssueCreateJsonResponse(req, res, true, isIssueUpdated || isCommentAdded, result, null,
                        issueWorkingCopy.getIssueId());
            }

        }catch(TeamRepositoryException tre) {
            getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when submitting data"); //$NON-NLS-1$
        }
    }

    /**
     * Writes the reply for a status update: dirty false when nothing changed or there is no
     * result; otherwise success, and on success newState plus the changes from
     * generateReviewUpdateJson, or on failure collision and validationError flags so the view can
     * tell a concurrent edit from rejected data.
     */
    private void updateMetadataCreateJsonResponse(HttpServletRequest req, HttpServletResponse res, boolean isMetaDataChanged, CodeReviewSaveResult result)
            throws IOException, TeamRepositoryException {
        JSONObject responseJson = new JSONObject();
        if(isMetaDataChanged && result != null) {
            responseJson.put("dirty", true); //$NON-NLS-1$
            responseJson.put("success", result.isSaveSucceeded()); //$NON-NLS-1$
            if(result.isSaveSucceeded()) {
                ICodeReview updatedCodeReview = result.getNewState();
                responseJson.put("newState", updatedCodeReview.getStateId().getUuidValue());
                generateReviewUpdateJson(result, responseJson);
            }
            else {
                if(!result.getCollisions().isEmpty())
                    responseJson.put("collision", true); //$NON-NLS-1$
                if(!result.getValidationProblems().isEmpty())
                    responseJson.put("validationError", true); //$NON-NLS-1$
            }
        }
        else {
            responseJson.put("dirty", false); //$NON-NLS-1$
        }
        res.setContentType("application/json"); //$NON-NLS-1$
        responseJson.serialize(res.getWriter());
    }

    /**
     * Saves the review read at the client's state without changing the working copy, then replies
     * through updateMetadataCreateJsonResponse with dirty true. On success the reply carries the
     * new state id and whatever changes generateReviewUpdateJson finds in the save result;
     * otherwise it carries the collision and validation flags. Malformed ids make UUID.valueOf
     * throw before the try block.
     */
    private void updateReviewState(HttpServletRequest req, HttpServletResponse res) throws IOException {

        String crIdParam = req.getParameter("itemId"); //$NON-NLS-1$
        String stateParam = req.getParameter("state"); //$NON-NLS-1$
        UUID oldStateId = UUID.valueOf(stateParam);
        UUID crUuid = UUID.valueOf(crIdParam);

        try {
            ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

            ICodeReviewHandle oldState = (ICodeReviewHandle) ICodeReview.ITEM_TYPE.createItemHandle(crUuid, oldStateId);

            ICodeReview codeReview = (ICodeReview) itemService.fetchState(oldState, null);
            ICodeReview codeReviewWorkingCopy = (ICodeReview) codeReview.getWorkingCopy();

            CodeReviewSaveResult result = codeReviewService.updateReviewWithCollisionCheck(codeReviewWorkingCopy, oldStateId, null);

            updateMetadataCreateJsonResponse(req, res, true, result);

        }catch(TeamRepositoryException tre) {
            getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when submitting data"); //$NON-NLS-1$
        }
    }

    /**
     * Turns a save result into incremental updates for the view. The result reports each kind of
     * change twice, as Since lists and New lists; both are concatenated per kind, and merged is
     * true when any Since list or the Since metadata reports a change. File and issue indexes in
     * the result are read against the newly saved review's lists, not the client's copy.
     */
    private void generateReviewUpdateJson(CodeReviewSaveResult result, JSONObject responseJson) throws TeamRepositoryException {

        List<AddedComment> addedGeneralComments = new ArrayList<AddedComment>(result.getAddedGeneralIssueCommentsSince());
        addedGeneralComments.addAll(result.getAddedGeneralIssueCommentsNew());
        List<com.ibm.team.filesystem.reviews.common.internal.Issue> addedGeneralIssues = new ArrayList<com.ibm.team.filesystem.reviews.common.internal.Issue> (result.getAddedGeneralIssuesSince());
        addedGeneralIssues.addAll(result.getAddedGeneralIssuesNew());
        List<AddedComment> addedComments = new ArrayList<AddedComment>(result.getAddedCommentsSince());
        addedComments.addAll(result.getAddedCommentsNew());
        List<AddedIssue> addedIssues = new ArrayList<AddedIssue>(result.getAddedIssuesSince());
        addedIssues.addAll(result.getAddedIssuesNew());
        List<UpdatedIssueChange> changedIssues = new ArrayList<UpdatedIssueChange>(result.getChangedIssuesSince());
        changedIssues.addAll(result.getChangedIssuesNew());
        List<UpdatedIssueChange> changedGeneralIssues = new ArrayList<UpdatedIssueChange>(result.getChangedGeneralIssuesSince());
        changedGeneralIssues.addAll(result.getChangedGeneralIssuesNew());

        // With no issue or comment changes of any kind nothing is added, not even merged, so the
        // reply keeps only what the caller already put in it.
        if (addedGeneralComments.isEmpty() && addedGeneralIssues.isEmpty() && addedComments.isEmpty() &&
               addedIssues.isEmpty() && changedIssues.isEmpty() && changedGeneralIssues.isEmpty()) {
            // Nothing else to do...
            return;
        }
        boolean isMerged = result.getChangedMetadataSince().isUpdated()
                || !result.getChangedGeneralIssuesSince().isEmpty()
                || !result.getChangedIssuesSince().isEmpty()
                || !result.getAddedGeneralIssuesSince().isEmpty()
                || !result.getAddedGeneralIssueCommentsSince().isEmpty()
                || !result.getAddedCommentsSince().isEmpty()
                || !result.getAddedIssuesSince().isEmpty();
        responseJson.put("merged", isMerged); //$NON-NLS-1$

        ICodeReview newState = result.getNewState();
        Map<UUID, IItem> itemHandleMap = new HashMap<UUID, IItem>();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // Every contributor that an added or changed item refers to is collected in a map keyed by
        // item id, which drops duplicates, so all names come from one permission-aware fetch.
        // Example: three comments by one person add a single handle.
        Map<UUID, IItemHandle> handleSet = new HashMap<UUID, IItemHandle>();
        for(AddedIssue i : addedIssues) {
            IIssue issue = i.getIssue();
            List<IssueEvent> comments = issue.getIssueChanges();
            handleSet.put(issue.getAuthor().getItemId(), issue.getAuthor());
            if(issue.getResolvedUser() != null) {
                handleSet.put(issue.getResolvedUser().getItemId(), issue.getResolvedUser());
            }
            for(IssueEvent commentEvent : comments) {
                handleSet.put(commentEvent.getAuthor().getItemId(), commentEvent.getAuthor());
            }
        }

        for(com.ibm.team.filesystem.reviews.common.internal.Issue issue : addedGeneralIssues) {
            List<IssueEvent> comments = issue.getIssueChanges();
            handleSet.put(issue.getAuthor().getItemId(), issue.getAuthor());
            if(issue.getResolvedUser() != null) {
                handleSet.put(issue.getResolvedUser().getItemId(), issue.getResolvedUser());
            }
            for(IssueEvent commentEvent : comments) {
                handleSet.put(commentEvent.getAuthor().getItemId(), commentEvent.getAuthor());
            }
        }

        for(AddedComment c : addedComments) {
            handleSet.put(c.getComment().getAuthor().getItemId(), c.getComment().getAuthor());
        }

        for(AddedComment c : addedGeneralComments) {
            handleSet.put(c.getComment().getAuthor().getItemId(), c.getComment().getAuthor());
        }

        for(UpdatedIssueChange i : changedIssues) {
            if(i.getResolvedUserAfter() != null) {
                handleSet.put(i.getResolvedUserAfter().getItemId(), i.getResolvedUserAfter());
            }
        }

        for(UpdatedIssueChange i : changedGeneralIssues) {
            if(i.getResolvedUserAfter() != null) {
                handleSet.put(i.getResolvedUserAfter().getItemId(), i.getResolvedUserAfter());
            }
        }

        // Contributors the fetch does not return are absent from itemHandleMap; the lookups below
        // then give null or an empty name instead of failing.
        IFetchResult itemFetchResult = itemService.fetchItemsPermissionAware(handleSet.values().toArray(new IItemHandle[handleSet.size()]), null);
        List<IItem> repoItems = itemFetchResult.getRetrievedItems();
        for(IItem item : repoItems) {
            itemHandleMap.put(item.getItemId(), item);
        }

        List<IVersionableIssueGroup> csFiles = newState.getVersionableIssues();

        if(!changedIssues.isEmpty()) {
            JSONArray updatedIssuesArray = new JSONArray();
            for(UpdatedIssueChange change : changedIssues) {
                JSONObject issueChangeJson = new JSONObject();
                // getFileIndex and getIssueIndex are positions in the new state's lists, so the
                // file and issue ids are read from the saved review rather than from the change.
                IVersionableIssueGroup csFile = csFiles.get(change.getFileIndex());
                com.ibm.team.filesystem.reviews.common.internal.Issue issue = (Issue) csFile.getIssues().get(change.getIssueIndex());

                issueChangeJson.put("fileId", csFile.getVersionable().getItemId().getUuidValue()); //$NON-NLS-1$
                issueChangeJson.put("issueId", issue.getIssueId().getUuidValue()); //$NON-NLS-1$
                // viewCount carries the issue's state field, in file issues and general issues
                // alike.
                issueChangeJson.put("viewCount", issue.getState()); //$NON-NLS-1$

                // Only attributes the change marks as set are sent, so a key that is missing means
                // that attribute did not change.
                if(change.isSetSummaryAfter()) {
                    issueChangeJson.put("summary", change.getSummaryAfter()); //$NON-NLS-1$
                }
                if(change.isSetLineAfter()) {
                    issueChangeJson.put("lineNum", change.getLineAfter()); //$NON-NLS-1$
                }
                if(change.isSetCategoryAfter()) {
                    issueChangeJson.put("type", change.getCategoryAfter()); //$NON-NLS-1$
                }
                if(change.isSetMustFixAfter()) {
                    issueChangeJson.put("mustfix", change.isMustFixAfter()); //$NON-NLS-1$
                }
                if(change.isSetResolvedAfter()) {
                    issueChangeJson.put("resolved", change.isResolvedAfter()); //$NON-NLS-1$
                }
                // A reopened issue has its resolved date cleared, so the date can be null; it is
                // then sent as JSON null rather than formatted.
                if(change.isSetResolvedDateAfter()) {
                    Date resDate = change.getResolvedDateAfter();
                    issueChangeJson.put("resDate", (resDate == null) ? null : formatDate(resDate)); //$NON-NLS-1$
                }
                // resAuthor is the resolver's name, or null when the resolver was cleared or could
                // not be fetched.
                if(change.isSetResolvedUserAfter()) {
                    IContributorHandle resUser = change.getResolvedUserAfter();
                    IContributor auth = null;
                    if(resUser != null) {
                        auth = (IContributor) itemHandleMap.get(change.getResolvedUserAfter().getItemId());
                    }
                    issueChangeJson.put("resAuthor",(auth == null)? null : auth.getName()); //$NON-NLS-1$
                }
                updatedIssuesArray.add(issueChangeJson);
            }
            responseJson.put("issueUpdates", updatedIssuesArray); //$NON-NLS-1$
        }

        if(!changedGeneralIssues.isEmpty()) {
            JSONArray updatedIssuesArray = new JSONArray();
            for(UpdatedIssueChange change : changedGeneralIssues) {
                JSONObject issueChangeJson = new JSONObject();
                // General issues have no file, so only the issue index into the new state's
                // general issue list is used and no fileId is sent.
                com.ibm.team.filesystem.reviews.common.internal.Issue issue = (Issue) newState.getGeneralIssues().get(change.getIssueIndex());

                issueChangeJson.put("issueId", issue.getIssueId().getUuidValue()); //$NON-NLS-1$
                issueChangeJson.put("viewCount", issue.getState()); //$NON-NLS-1$

                if(change.isSetSummaryAfter()) {
                    issueChangeJson.put("summary", change.getSummaryAfter()); //$NON-NLS-1$
                }
                if(change.isSetLineAfter()) {
                    issueChangeJson.put("lineNum", change.getLineAfter()); //$NON-NLS-1$
                }
                if(change.isSetCategoryAfter()) {
                    issueChangeJson.put("type", change.getCategoryAfter()); //$NON-NLS-1$
                }
                if(change.isSetMustFixAfter()) {
                    issueChangeJson.put("mustfix", change.isMustFixAfter()); //$NON-NLS-1$
                }
                if(change.isSetResolvedAfter()) {
                    issueChangeJson.put("resolved", change.isResolvedAfter()); //$NON-NLS-1$
                }
                if(change.isSetResolvedDateAfter()) {
                    Date resDate = change.getResolvedDateAfter();
                    issueChangeJson.put("resDate", (resDate == null) ? null : formatDate(resDate)); //$NON-NLS-1$
                }
                if(change.isSetResolvedUserAfter()) {
                    IContributorHandle resUser = change.getResolvedUserAfter();
                    IContributor auth = null;
                    if(resUser != null) {
                        auth = (IContributor)itemHandleMap.get(change.getResolvedUserAfter().getItemId());
                    }
                    issueChangeJson.put("resAuthor",(auth == null)? null : auth.getName()); //$NON-NLS-1$
                }
                updatedIssuesArray.add(issueChangeJson);
            }
            responseJson.put("generalIssueUpdates", updatedIssuesArray); //$NON-NLS-1$
        }

        // Added issues are rendered by generateIssueJson with the contributor map built above, so
        // it does not fetch contributors again.
        if(!addedIssues.isEmpty()) {
            JSONArray addedIssuesJson = new JSONArray();
            for(AddedIssue i : addedIssues) {
                addedIssuesJson.add(generateIssueJson(i.getIssue(), itemHandleMap));
            }
            responseJson.put("addedIssues", addedIssuesJson); //$NON-NLS-1$
        }

        if(!addedGeneralIssues.isEmpty()) {
            JSONArray addedIssuesJson = new JSONArray();
            for(com.ibm.team.filesystem.reviews.common.internal.Issue issue : addedGeneralIssues) {
                addedIssuesJson.add(generateIssueJson(issue, itemHandleMap));
            }
            responseJson.put("addedGeneralIssues", addedIssuesJson); //$NON-NLS-1$
        }

        if(!addedComments.isEmpty()) {
            JSONArray addedCommentsJson = new JSONArray();
            for(AddedComment c : addedComments) {
                IssueEvent commentEvent = c.getComment();
                JSONObject addedCommentJson = new JSONObject();
                IVersionableIssueGroup csFile = csFiles.get(c.getFileIndex());
                com.ibm.team.filesystem.reviews.common.internal.Issue issue = (Issue) csFile.getIssues().get(c.getIssueIndex());
                addedCommentJson.put("fileId", csFile.getVersionable().getItemId().getUuidValue()); //$NON-NLS-1$
                addedCommentJson.put("issueId", issue.getIssueId().getUuidValue()); //$NON-NLS-1$
                addedCommentJson.put("viewCount", issue.getState()); //$NON-NLS-1$
                // comment is sent only when the event carries text; must-fix and resolve events
                // carry none.
                if(commentEvent.isSetComment()) {
                    addedCommentJson.put("comment", commentEvent.getComment()); //$NON-NLS-1$
                }
                addedCommentJson.put("event", commentEvent.getEventType()); //$NON-NLS-1$
                // date is milliseconds since the epoch, the value JavaScript's Date constructor
                // takes.
                addedCommentJson.put("date", commentEvent.getDateModified().getTime()); //$NON-NLS-1$ for JavaScript
                IContributor comAuth = (IContributor) itemHandleMap.get(commentEvent.getAuthor().getItemId());
                // For file comments the author is sent only when the event has one set; the
                // general comment branch below always sends an author, empty if unknown.
                if(commentEvent.isSetAuthor()) {
                    addedCommentJson.put("author",(comAuth == null)? "" : comAuth.getName()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                addedCommentsJson.add(addedCommentJson);
            }
            responseJson.put("addedComments", addedCommentsJson); //$NON-NLS-1$
        }

        if(!addedGeneralComments.isEmpty()) {
            JSONArray addedCommentsJson = new JSONArray();
            for(AddedComment c : addedGeneralComments) {
                IssueEvent commentEvent = c.getComment();
                JSONObject addedCommentJson = new JSONObject();
                Issue issue = (Issue) newState.getGeneralIssues().get(c.getIssueIndex());

                addedCommentJson.put("issueId", issue.getIssueId().getUuidValue()); //$NON-NLS-1$
                addedCommentJson.put("viewCount", issue.getState()); //$NON-NLS-1$
                if(commentEvent.isSetComment()) {
                    addedCommentJson.put("comment", commentEvent.getComment()); //$NON-NLS-1$
                }
                addedCommentJson.put("event", commentEvent.getEventType()); //$NON-NLS-1$
                addedCommentJson.put("date", commentEvent.getDateModified().getTime()); //$NON-NLS-1$ for JavaScript
                IContributor comAuth = (IContributor) itemHandleMap.get(commentEvent.getAuthor().getItemId());
                addedCommentJson.put("author",(comAuth == null)? "" : comAuth.getName()); //$NON-NLS-1$ //$NON-NLS-2$
                addedCommentsJson.add(addedCommentJson);
            }
            responseJson.put("addedGeneralComments", addedCommentsJson);  //$NON-NLS-1$
        }
    }

    /**
     * Removes an issue attached to a file; it works like removeGeneralIssue except that the file
     * id is required and passed through, so the reply's updatedIssue names the file.
     */
    private void removeIssue(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String crIdParam = req.getParameter("itemId"); //$NON-NLS-1$
        String stateParam = req.getParameter("state"); //$NON-NLS-1$
        String fileIdParam = req.getParameter("fileId"); //$NON-NLS-1$
        String issueIdParam = req.getParameter("issueId"); //$NON-NLS-1$

        UUID oldStateId, crUuid, fileId, issueId;
        try {
            oldStateId = UUID.valueOf(stateParam);
	        crUuid = UUID.valueOf(crIdParam);
	        fileId = UUID.valueOf(fileIdParam);
	        issueId = UUID.valueOf(issueIdParam);
        }catch(IllegalArgumentException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid ID parameter(s)"); //$NON-NLS-1$
            return;
        }

        try {
            ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);
            ICodeReviewHandle oldState = (ICodeReviewHandle) ICodeReview.ITEM_TYPE.createItemHandle(crUuid, oldStateId);

            CodeReviewSaveResult result = codeReviewService.removeIssue(oldState, fileId, issueId, null);
            removeIssueCreateJsonResponse(req, res, result, fileId, issueId);
        }catch(TeamRepositoryException tre) {
            getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when submitting data"); //$NON-NLS-1$
        }
    }

    /**
     * Creates or edits an issue on a line of a changed file. It follows addOrUpdateGeneralIssue
     * with two differences: the issue lives in the review's group for fileId, which must exist or
     * 404 is sent, and the line number is part of the issue, so moving it counts as an update and
     * records its own event.
     */
    private void addOrUpdateIssue(HttpServletRequest req, HttpServletResponse res) throws IOException {

        String crIdParam = req.getParameter("itemId"); //$NON-NLS-1$
        String stateParam = req.getParameter("state"); //$NON-NLS-1$
        String fileIdParam = req.getParameter("fileId"); //$NON-NLS-1$
        String issueIdParam = req.getParameter("issueId"); //$NON-NLS-1$
        String summaryParam = req.getParameter("summary"); //$NON-NLS-1$
        String typeParam = req.getParameter("type"); //$NON-NLS-1$
        String mustfixParam = req.getParameter("mustfix"); //$NON-NLS-1$
        String resolvedParam = req.getParameter("resolved"); //$NON-NLS-1$
        String commentParam = req.getParameter("comment"); //$NON-NLS-1$
        String lineParam = req.getParameter("line"); //$NON-NLS-1$

        UUID oldStateId, crUuid, fileId;
        String typeInt;
        try {
            oldStateId = UUID.valueOf(stateParam);
            crUuid = UUID.valueOf(crIdParam);
            fileId = UUID.valueOf(fileIdParam);
            typeInt = typeParam;
        }catch(IllegalArgumentException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid ID parameter(s)"); //$NON-NLS-1$
            return;
        }

        int line;
        boolean isMustfix, isResolved;
        try {
            Integer.parseInt(typeParam);
            // line must parse as an int on every request, edits included; a missing line makes
            // parseInt throw NumberFormatException and gives 400.
            line = Integer.parseInt(lineParam);
            isMustfix = (mustfixParam != null);
            isResolved = (resolvedParam != null);
        } catch(NumberFormatException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid issue type/line number parameter"); //$NON-NLS-1$
            return;
        }

        try {
            ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

            ICodeReviewHandle oldState = (ICodeReviewHandle) ICodeReview.ITEM_TYPE.createItemHandle(crUuid, oldStateId);
            ICodeReview codeReview = (ICodeReview) itemService.fetchState(oldState, null);
            ICodeReview codeReviewWorkingCopy = (ICodeReview) codeReview.getWorkingCopy();
            // isNew reads issueIdParam directly; the id is only parsed in the edit branch.
            boolean isNew = (issueIdParam == null) || issueIdParam.isEmpty();
            List<IVersionableIssueGroup> csFiles = codeReviewWorkingCopy.getVersionableIssues();
            // A review without changed file groups cannot hold file issues, so 404.
            if(csFiles.isEmpty()) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND , "Couldn't find changed files"); //$NON-NLS-1$
                return;
            }

            if(isNew) {
                IVersionableIssueGroup csFile = null;
                for(IVersionableIssueGroup csf : csFiles) {
                    // Groups without a versionable are skipped, and the first group for fileId is
                    // used.
                    if((csf.getVersionable() != null) && csf.getVersionable().getItemId().equals(fileId)) {
                        csFile = csf;
                        break;
                    }
                }

                if(csFile == null) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND , "Couldn't find changed file"); //$NON-NLS-1$
                    return;
                }

                UUID issueId = UUID.generate();
                com.ibm.team.filesystem.reviews.common.internal.Issue newIssue =
                        ReviewsFactory.eINSTANCE.createIssue();
                newIssue.setIssueId(issueId);
                newIssue.setCategory(typeInt);
                newIssue.setSummary(summaryParam);
                newIssue.setMustFix(isMustfix);
                newIssue.setResolved(isResolved);
                newIssue.setAuthor(getAuthenticatedContributor());
                newIssue.setLineNumber(line);
                newIssue.setState(0L);
                // The issue points at the same versionable handle as its group, which lets
                // generateIssueJson report its fileId.
                newIssue.setVersionable(csFile.getVersionable());
                newIssue.setCreationDate(Calendar.getInstance().getTime());
                if( commentParam != null && !commentParam.isEmpty() ) {
                    IssueEvent initialComment = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(),
                            0, commentParam);
                    newIssue.getIssueChanges().add(initialComment);
                }

                csFile.getIssues().add(newIssue);
                CodeReviewSaveResult result = codeReviewService.updateReviewWithCollisionCheck(codeReviewWorkingCopy, oldStateId, null);
                // isGeneral false keeps fileId in the reply's updatedIssue alongside the generated
                // issue id.
                addOrUpdateIssueCreateJsonResponse(req, res, false, true, result, fileId, issueId);
            }
            else {
                UUID issueId = UUID.valueOf(issueIdParam);
                IVersionableIssueGroup csFile = null;
                IIssue issueWorkingCopy = null;

                for (IVersionableIssueGroup csf : csFiles) {
                    if ((csf.getVersionable() != null) && csf.getVersionable().getItemId().equals(fileId)) {
                        csFile = csf;
                        break;
                    }
                }

                if (csFile == null) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Couldn't find changed file"); //$NON-NLS-1$
                    return;
                }

                // Unlike the general issue search, this loop stops at the first match.
                for (IIssue i : csFile.getIssues()) {
                    if (i.getIssueId().equals(issueId)) {
                        issueWorkingCopy = i;
                        break;
                    }
                }

                if (issueWorkingCopy == null) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Couldn't find issue to update"); //$NON-NLS-1$
                    return;
                }

                // Same update test as for general issues, plus a changed line number.
                boolean isIssueUpdated = (!issueWorkingCopy.getSummary().equals(summaryParam)
                        || !CodeReviewUtil.categoryEqual(issueWorkingCopy.getCategory(), typeInt)
                        || issueWorkingCopy.isMustFix() != isMustfix
                        || issueWorkingCopy.isResolved() != isResolved
                        || issueWorkingCopy.getLineNumber() != line );

                boolean isCommentAdded = (commentParam != null && !commentParam.isEmpty());

                // Nothing changed and no comment: the reply is dirty false and no save happens.
                if (!isIssueUpdated && !isCommentAdded) {
                    addOrUpdateIssueCreateJsonResponse(req, res, false, false, null, null, null);
                    return;
                }

                if (isIssueUpdated) {

                    // Events are appended in the same order as for general issues, with the line
                    // event between category and resolved.
                    if (issueWorkingCopy.isMustFix() != isMustfix) {
                        int eventType = isMustfix ? 3 : 4;
                        IssueEvent resolveEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(),
                        		eventType, null);
                        issueWorkingCopy.getIssueChanges().add(resolveEvent);
                    }
                    issueWorkingCopy.setMustFix(isMustfix);

                    if (!issueWorkingCopy.getSummary().equals(summaryParam)) {
                        int eventType = 7;
                        IssueEvent summaryEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(), eventType,
                                								issueWorkingCopy.getSummary());
                        issueWorkingCopy.getIssueChanges().add(summaryEvent);
                    }
                    issueWorkingCopy.setSummary(summaryParam);

                    if(!CodeReviewUtil.categoryEqual(issueWorkingCopy.getCategory(), typeInt)) {
                        IssueEvent typeChangeEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(),
                        		8,
                                ICodeReview.ISSUE_TYPES[Integer.parseInt(issueWorkingCopy.getCategory())]);
                    issueWorkingCopy.setCategory(typeInt);
                    issueWorkingCopy.getIssueChanges().add(typeChangeEvent);
                    }
                    issueWorkingCopy.setCategory(typeInt);

                    if((issueWorkingCopy.getLineNumber() != line)) {
                    	IssueEvent lineChangeEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(),
                    			6,
                                String.valueOf(issueWorkingCopy.getLineNumber()));
                        issueWorkingCopy.setLineNumber(line);
                        issueWorkingCopy.getIssueChanges().add(lineChangeEvent);
                    }

                    // Same resolve and reopen handling as for general issues, written as a
                    // comparison with the requested flag.
                    if(issueWorkingCopy.isResolved() != isResolved && isResolved) {
                        issueWorkingCopy.setResolvedUser(getAuthenticatedContributor());
                        issueWorkingCopy.setResolvedDate(Calendar.getInstance().getTime());
                        IssueEvent resolveEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(), 1, null);
                        issueWorkingCopy.getIssueChanges().add(resolveEvent);
                    }
                    else if(issueWorkingCopy.isResolved() != isResolved && !isResolved) {
                        issueWorkingCopy.setResolvedUser(null);
                        issueWorkingCopy.setResolvedDate(null);
                        IssueEvent resolveEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(), 2, null);
                        issueWorkingCopy.getIssueChanges().add(resolveEvent);
                    }
                    issueWorkingCopy.setResolved(isResolved);
                }

                if (isCommentAdded) {
                    IssueEvent comment = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(),
                            0, commentParam);
                    issueWorkingCopy.getIssueChanges().add(comment);
                }
                CodeReviewSaveResult result = codeReviewService.updateReviewWithCollisionCheck(codeReviewWorkingCopy, oldStateId, null);
                addOrUpdateIssueCreateJsonResponse(req, res, false, isIssueUpdated || isCommentAdded, result, fileId, issueWorkingCopy.getIssueId());
            }
        }catch(TeamRepositoryException tre) {
            getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when submitting data"); //$NON-NLS-1$
        }
    }

    /**
     * Writes the reply for an issue add or edit. When isIssueChanged is false nothing was saved
     * and result may be null, so only dirty false is sent; when it is true, result must be
     * non-null. On success the reply holds newState, updatedIssue with the issue id and, unless
     * isGeneral, the fileId, plus the incremental updates; on failure it holds the collision and
     * validationError flags.
     */
    private void addOrUpdateIssueCreateJsonResponse(HttpServletRequest req, HttpServletResponse res, boolean isGeneral, boolean isIssueChanged, CodeReviewSaveResult result, UUID fileId, UUID issueId)
            throws TeamRepositoryException, IOException {
        JSONObject responseJson = new JSONObject();
        if(isIssueChanged) {
            responseJson.put("dirty", true); //$NON-NLS-1$
            responseJson.put("success", result.isSaveSucceeded()); //$NON-NLS-1$
            if(result.isSaveSucceeded()) {
                ICodeReview updatedCodeReview = result.getNewState();
                responseJson.put("newState", updatedCodeReview.getStateId().getUuidValue());
                JSONObject issueJson = new JSONObject();
                if(!isGeneral) {
                    issueJson.put("fileId", fileId.getUuidValue()); //$NON-NLS-1$
                }
                issueJson.put("issueId", issueId.getUuidValue()); //$NON-NLS-1$
                responseJson.put("updatedIssue", issueJson); //$NON-NLS-1$
                generateReviewUpdateJson(result, responseJson);
            }
            else {
                if(!result.getCollisions().isEmpty())
                    responseJson.put("collision", true); //$NON-NLS-1$
                if(!result.getValidationProblems().isEmpty())
                    responseJson.put("validationError", true); //$NON-NLS-1$
            }
        }
        else {
            responseJson.put("dirty", false); //$NON-NLS-1$
        }
        res.setContentType("application/json"); //$NON-NLS-1$
        responseJson.serialize(res.getWriter());
    }

    /**
     * Like the add or edit reply, but a removal always counts as a change: dirty is true and
     * result must be non-null. fileId is null for general issues and is then left out of
     * updatedIssue.
     */
    private void removeIssueCreateJsonResponse(HttpServletRequest req, HttpServletResponse res, CodeReviewSaveResult result, UUID fileId, UUID issueId)
            throws TeamRepositoryException, IOException {
        JSONObject responseJson = new JSONObject();
        responseJson.put("dirty", true); //$NON-NLS-1$
        responseJson.put("success", result.isSaveSucceeded()); //$NON-NLS-1$
        if(result.isSaveSucceeded()) {
            ICodeReview updatedCodeReview = result.getNewState();
            responseJson.put("newState", updatedCodeReview.getStateId().getUuidValue());
            JSONObject issueJson = new JSONObject();
            if(fileId != null)
                issueJson.put("fileId", fileId.getUuidValue()); //$NON-NLS-1$
            issueJson.put("issueId", issueId.getUuidValue()); //$NON-NLS-1$
            responseJson.put("updatedIssue", issueJson); //$NON-NLS-1$

            generateReviewUpdateJson(result, responseJson);
        }
        else {
            if(!result.getCollisions().isEmpty())
                responseJson.put("collision", true); //$NON-NLS-1$
            if(!result.getValidationProblems().isEmpty())
                responseJson.put("validationError", true); //$NON-NLS-1$
        }
        res.setContentType("application/json"); //$NON-NLS-1$
        responseJson.serialize(res.getWriter());
    }

    /**
     * Renders one issue for the view: type, summary, flags, author, resolver, resolved date, file
     * id, number, viewCount, linked work items, and a comment list whose first entry is a
     * synthetic event 10 for the issue being raised. Contributor names come from itemHandleMap;
     * when the caller passes null, the issue's author, resolver and comment authors are fetched
     * here. A contributor missing from the map yields an empty name rather than an error.
     */
    private JSONObject generateIssueJson(IIssue issue, Map<UUID, IItem> itemHandleMap) throws TeamRepositoryException {
        if(itemHandleMap == null) {
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

            itemHandleMap = new HashMap<UUID, IItem>();

            Map<UUID, IItemHandle> handleSet = new HashMap<UUID, IItemHandle>();

            handleSet.put(issue.getAuthor().getItemId(), issue.getAuthor());
            if(issue.getResolvedUser() != null) {
                handleSet.put(issue.getResolvedUser().getItemId(), issue.getResolvedUser());
            }
            List<IssueEvent> comments = issue.getIssueChanges();
            for(IssueEvent commentEvent : comments) {
                handleSet.put(commentEvent.getAuthor().getItemId(), commentEvent.getAuthor());
            }

            IFetchResult fetchResult = itemService.fetchItemsPermissionAware(handleSet.values().toArray(new IItemHandle[handleSet.size()]), null);
            // Only IItem instances from the fetch result are kept in the map.
            for(Object obj : fetchResult.getRetrievedItems()) {
                if (obj instanceof IItem) {
                    IItem item = (IItem) obj;
                    itemHandleMap.put(item.getItemId(), item);
                }
            }
        }

        JSONObject issueJson = new JSONObject();
        issueJson.put("type", issue.getCategory()); //$NON-NLS-1$
        issueJson.put("summary", issue.getSummary()); //$NON-NLS-1$
        issueJson.put("mustfix", issue.isMustFix()); //$NON-NLS-1$
        issueJson.put("resolved", issue.isResolved()); //$NON-NLS-1$
        IContributor issueAuth = (IContributor) itemHandleMap.get(issue.getAuthor().getItemId());
        JSONObject authorJson = new JSONObject();
        authorJson.put("name",(issueAuth == null)? "" : issueAuth.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        authorJson.put("id",(issueAuth == null)? "" : issueAuth.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
        issueJson.put("author", authorJson); //$NON-NLS-1$
        issueJson.put("lineNum", issue.getLineNumber()); //$NON-NLS-1$

        if(issue.getResolvedUser() != null) {
            IContributor resAuth = (IContributor) itemHandleMap.get(issue.getResolvedUser().getItemId());
            issueJson.put("resAuthor",(resAuth == null)? "" : resAuth.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            // resAuthor and resDate are always present, as null when unresolved, so the view sees
            // the same keys for every issue.
            issueJson.put("resAuthor", null); //$NON-NLS-1$
        }

        if(issue.getResolvedDate() != null) {
            issueJson.put("resDate", formatDate(issue.getResolvedDate())); //$NON-NLS-1$
        }
        else {
            issueJson.put("resDate", null); //$NON-NLS-1$
        }

        if(issue.getVersionable() != null) {
            issueJson.put("fileId", issue.getVersionable().getItemId().getUuidValue()); //$NON-NLS-1$
        }
        issueJson.put("issueId", issue.getIssueId().getUuidValue()); //$NON-NLS-1$
        issueJson.put("issueNumber", issue.getIssueNumber()); //$NON-NLS-1$
        issueJson.put("viewCount", issue.getState()); //$NON-NLS-1$

        // getIssueWorkItems makes its own repository fetch for every issue rendered, independent
        // of the contributor map.
        List<UUID> workItemIds = issue.getAssociatedWorkItems();
        JSONArray workItemListJsonArray = new JSONArray();
        List<IWorkItem> workItems = getIssueWorkItems(workItemIds);

        for (IWorkItem workItem : workItems) {
            JSONObject workItemJson = new JSONObject();
            workItemJson.put("id", workItem.getId()); //$NON-NLS-1$
            workItemJson.put("itemId", workItem.getItemId().getUuidValue()); //$NON-NLS-1$

            // Work item links are built from the public repository URL, so they are absolute.
            String workitemURL = Location.namedLocation(workItem, getPublicRepositoryURL()).toAbsoluteUri().toString();
            workItemJson.put("url", workitemURL); //$NON-NLS-1$
            workItemListJsonArray.add(workItemJson);
        }
        issueJson.put("workItems", workItemListJsonArray); //$NON-NLS-1$

        List<IssueEvent> comments = issue.getIssueChanges();
        JSONArray commentsJsonArray = new JSONArray();

        // Add initial issue raised comment
        JSONObject issueRaisedCommentJson = new JSONObject();
        // The raised entry takes the creation time in milliseconds, or an empty string when the
        // issue has no creation date, and the issue author's name.
        issueRaisedCommentJson.put("date", (issue.getCreationDate() == null) ? "" : issue.getCreationDate().getTime()); //$NON-NLS-1$ //$NON-NLS-2$
        issueRaisedCommentJson.put("author",(issueAuth == null)? "" : issueAuth.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        issueRaisedCommentJson.put("event", 10); //$NON-NLS-1$
        commentsJsonArray.add(issueRaisedCommentJson);

        // Stored events follow in list order, which is the order the edit handlers appended them.
        for(IssueEvent commentEvent : comments) {
            JSONObject commentJson = new JSONObject();
            if(commentEvent.isSetComment()) {
                commentJson.put("comment", commentEvent.getComment()); //$NON-NLS-1$
            }
            commentJson.put("date", commentEvent.getDateModified().getTime()); //$NON-NLS-1$
            IContributor comAuth = (IContributor) itemHandleMap.get(commentEvent.getAuthor().getItemId());
            commentJson.put("author",(comAuth == null)? "" : comAuth.getName()); //$NON-NLS-1$ //$NON-NLS-2$
            commentJson.put("event", commentEvent.getEventType()); //$NON-NLS-1$
            commentsJsonArray.add(commentJson);
        }
        issueJson.put("comments", commentsJsonArray); //$NON-NLS-1$

        return issueJson;
    }

    /**
     * Resolves work item UUIDs to work items the caller can read. Every failure returns the list
     * before anything was added, so it is empty: an id that cannot become a handle, an empty fetch
     * result and a repository error each log a warning and return it. A null id list gives an
     * empty list without a warning; an empty id list still goes through the fetch and logs the
     * warning.
     */
    @SuppressWarnings("null")
    private List<IWorkItem> getIssueWorkItems(List<UUID> workItemIds) {

        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IFetchResult result;
        List<IWorkItem> workItems = new ArrayList<IWorkItem>();
        List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>();

        if(workItemIds != null) {

            for(UUID workItemId : workItemIds) {
                IWorkItemHandle workItemHandle;
                try {
                    workItemHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(workItemId, null);
                    workItemHandles.add(workItemHandle);
                }catch(IllegalArgumentException e) {
                    getLog().warn(Messages.getString("CodeReviewWebService_INVALID_WORKITEM_ID")); //$NON-NLS-1$
                    return workItems;
                }
            }

            try {
                result = itemService.fetchItemsPermissionAware(workItemHandles.toArray(new IItemHandle[workItemHandles.size()]), IRepositoryItemService.COMPLETE);

                if (result.getRetrievedItems().size() > 0) {
                    for (Object item : result.getRetrievedItems()) {
                        // Only IWorkItem instances from the fetch result are kept.
                        if (item instanceof IWorkItem) {
                            workItems.add((IWorkItem) item);
                        }
                    }
                } else {
                    getLog().warn(Messages.getString("CodeReviewWebService_CANNOT_FIND_WORK_ITEM")); //$NON-NLS-1$
                    return workItems;
                }
            } catch (TeamRepositoryException e) {
                getLog().warn(Messages.getString("CodeReviewWebService_CANNOT_FIND_WORK_ITEM")); //$NON-NLS-1$
                return workItems;
            }
        }

        return workItems;
    }

    /**
     * Makes the review follow the work item's closed change sets. The review's stored change sets
     * are fetched and split; if its closed ones differ from the work item's, relocateIssueMarkers
     * is called with both sets, the stored list is replaced by the work item's closed change sets,
     * and an issue group is added for each file that has none yet. Existing groups are kept even
     * for files no longer changed. Returns null when nothing differed, otherwise the result of a
     * save checked against the review's state as passed in.
     */
    private CodeReviewSaveResult syncChangeSetsAndReviewersWithWorkItem(IRepositoryItemService itemService, ICodeReviewService codeReviewService, ICodeReview codeReview,
            IWorkItem workItem, List<IChangeSet> workItemClosedChangeSets, IConsolidatedChangesReport optionalClosedChangesReport) throws TeamRepositoryException {
        boolean updated = false;
        ICodeReview codeReviewWorkingCopy = (ICodeReview) codeReview.getWorkingCopy();

        List<IChangeSet> currentClosedChangeSets = new ArrayList<IChangeSet>();
        List<IChangeSet> currentOpenChangeSets = new ArrayList<IChangeSet>();
        CodeReviewServiceUtil.fetchFullOpenClosedWorkItemChangeSets(itemService, codeReview.getChangeSets(), currentClosedChangeSets, currentOpenChangeSets);

        IChangeSetHandle [] currentClosedChangeSetHandles = currentClosedChangeSets.toArray(new IChangeSetHandle[currentClosedChangeSets.size()]);
        IChangeSetHandle [] workItemClosedChangeSetHandles = workItemClosedChangeSets.toArray(new IChangeSetHandle[workItemClosedChangeSets.size()]);

        if(!CodeReviewServiceUtil.containSameItems(currentClosedChangeSetHandles, workItemClosedChangeSetHandles)) {

            // relocateIssueMarkers runs while the working copy still holds the old change set
            // list; it receives the old and new handle arrays and the shared report.
            codeReviewService.relocateIssueMarkers(codeReviewWorkingCopy, currentClosedChangeSetHandles, workItemClosedChangeSetHandles, null, optionalClosedChangesReport, null);
            codeReviewWorkingCopy.getChangeSets().clear();
            // The stored list becomes exactly the work item's closed change sets, so an open
            // change set the review held before is no longer in it.
            codeReviewWorkingCopy.getChangeSets().addAll(workItemClosedChangeSets);

            VersionableIssueGroup [] newCsFiles = codeReviewService.createCsFilesFromChangeSets(workItemClosedChangeSetHandles,
                    optionalClosedChangesReport, null);

            // New groups are matched to existing ones by versionable item id, so a file keeps one
            // group across syncs; the check reads the review as passed in, not the working copy.
            for(VersionableIssueGroup csFileNew : newCsFiles) {
                boolean found = false;
                for(IVersionableIssueGroup csFileOld : codeReview.getVersionableIssues()) {
                    if(csFileOld.getVersionable().sameItemId(csFileNew.getVersionable())) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    codeReviewWorkingCopy.getVersionableIssues().add(csFileNew);
                }
            }
            updated = true;
        }

        if(updated) {
            return codeReviewService.updateReviewWithCollisionCheck(
                    codeReviewWorkingCopy, codeReview.getStateId(), null);
        }
        return null;
    }

    /**
     * Loads everything the comparison page needs for one review in one JSON reply. It reads the
     * review and its work item, takes the work item's current change sets, orders the closed ones
     * by the gap report where that covers all of them, lists before, after and last merge file
     * states, syncs the review with those change sets, then gathers components, contributors,
     * issues, viewed states, the user's role and admin status. Issues and the state id are read
     * after the sync, so they reflect the saved review.
     */
    private void fetchSingleCodeReview(HttpServletRequest req, HttpServletResponse res) throws IOException {

        String itemIdParam = req.getParameter("itemId");  //$NON-NLS-1$
        UUID itemId = null;
        try {
            itemId = UUID.valueOf(itemIdParam);
        }catch(IllegalArgumentException e) {
            // A malformed id is answered with 404, the same status as a review that cannot be
            // found.
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid code review item ID"); //$NON-NLS-1$
            return;
        }

        try {
            ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IScmService scmService = (IScmService) getService(IScmService.class);

            ICodeReview codeReview = null;
            IItemHandle [] codeReviewHandle = new IItemHandle[]{ICodeReview.ITEM_TYPE.createItemHandle(itemId, null)};

            IFetchResult reviewFetchResult = itemService.fetchItemsPermissionAware(codeReviewHandle, IRepositoryItemService.COMPLETE);
            if(reviewFetchResult.getRetrievedItems().isEmpty()) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, new StringBuilder("Could not find Code Review with ID (") //$NON-NLS-1$
                        .append(itemId.getUuidValue()).append(")").toString()); //$NON-NLS-1$
                return;
            }
            codeReview = (ICodeReview) reviewFetchResult.getRetrievedItems().get(0);

            IWorkItem workItem = null;

            JSONObject workItemInfo = new JSONObject();
            IItemHandle [] itemHandles = new IItemHandle[] {codeReview.getWorkItem()};

            IFetchResult result = itemService.fetchItemsPermissionAware(itemHandles, IRepositoryItemService.COMPLETE);
            // The work item must come back as exactly one readable item; otherwise 404 and nothing
            // is synced.
            if(result.getRetrievedItems().size() != 1) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, "Could not find associated WorkItem"); //$NON-NLS-1$
                return;
            }
            workItem = (IWorkItem) result.getRetrievedItems().get(0);
            workItemInfo.put("summary", workItem.getHTMLSummary().getPlainText()); //$NON-NLS-1$
            workItemInfo.put("number", workItem.getId()); //$NON-NLS-1$
            workItemInfo.put("itemId", workItem.getItemId().getUuidValue()); //$NON-NLS-1$

            List<IChangeSet> closedChangeSets = new ArrayList<IChangeSet>();
            List<IChangeSet> openChangeSets = new ArrayList<IChangeSet>();
            // Change sets come from the work item, not the review, so links added since the review
            // was last saved show up here and are then synced into the review.
            IChangeSetHandle[] csHandles = codeReviewService.getChangeSetsFromWorkItem(workItem, null);
            CodeReviewServiceUtil.fetchFullOpenClosedWorkItemChangeSets(itemService, csHandles, closedChangeSets,
                    openChangeSets);

            boolean gapCannotBeFilled = false;
            // The gap check runs without a precomputed report, since the closed list may still be
            // reordered below.
            boolean gapInChangeSets = codeReviewService.checkChangeSetsForGaps(closedChangeSets.toArray(new IChangeSetHandle[closedChangeSets.size()]), null, null);

            IGapFillingChangeSetsReportList changeSetGapReport = null;
            if (gapInChangeSets) {
                // A failure while looking for gap-filling change sets is logged and treated like a
                // missing report, so the page still loads with gapCannotBeFilled true.
                try {
                    IScmQueryService scmQueryService = (IScmQueryService) getService(IScmQueryService.class);
                    changeSetGapReport = scmQueryService.findChangeSetsToFillGap(codeReview.getTargetWorkspace(), closedChangeSets.toArray(new IChangeSetHandle[closedChangeSets.size()]), null);
                } catch (TeamRepositoryException e) {
                    getLog().warn("Error when finding change sets to fill gap", e); //$NON-NLS-1$
                }

                if (changeSetGapReport != null) {
                    List<IChangeSetHandle> fullChangeSetHandle = new ArrayList<IChangeSetHandle>();
                    for (IGapFillingChangeSetsReport report : changeSetGapReport.getReports()) {
                        fullChangeSetHandle.addAll(report.getChangeSets());
                    }

                    // gapCannotBeFilled is true when the reports list no change sets at all.
                    gapCannotBeFilled = fullChangeSetHandle.size() == 0;

                    // Rebuilds closedChangeSets in the order the gap reports list them. The new
                    // order is used only when every closed change set was matched; example: closed
                    // A, B, C with reports listing C, A, B gives C, A, B, while reports listing
                    // only C and A give 2 against 3 and the original order stays. Change sets the
                    // reports name that are not already closed are not added here.
                    List<IChangeSet> orderedChangeSets = new ArrayList<IChangeSet>();
                    for (IChangeSetHandle handle : fullChangeSetHandle) {
                        for (IChangeSet cs : closedChangeSets) {
                            if (cs.getItemHandle().getItemId().equals(handle.getItemId())) {
                                orderedChangeSets.add(cs);
                            }
                        }
                    }

                    if (orderedChangeSets.size() == closedChangeSets.size()) {
                        closedChangeSets = orderedChangeSets;
                    }
                } else {
                    gapCannotBeFilled = true;
                }
            }

            // The consolidated report is built from the possibly reordered list and is also the
            // report handed to the sync.
            IConsolidatedChangesReport closedChangesReport = codeReviewService.getConsolidatedChangesReports(closedChangeSets.toArray(new IChangeSetHandle[closedChangeSets.size()]), null);
            List<IVersionableHandle> fileList = new ArrayList<IVersionableHandle>();

            JSONObject mergeStateJson = new JSONObject();
            JSONObject changeSetInfo = new JSONObject();
            JSONObject fileStartingStateIds = new JSONObject();

            for (IConsolidatedChangesComponentReport componentReport: closedChangesReport.getReports()) {

                for (UUID versionableId : componentReport.getVersionableIds()) {

                    IConsolidatedItemChanges consolidatedChange = componentReport.getChangesReport(versionableId);
                    IVersionableHandle fileItemHandle = consolidatedChange.getVersionableHandle();

                    // Only file items are listed; changes to folders and other versionables are
                    // ignored.
                    if (fileItemHandle instanceof IFileItemHandle) {
                        for (IConsolidatedChangeInfo changeInfo : consolidatedChange.getChanges()) {

                            String changeSetComment = null;

                            JSONObject changeSetCommentJson = new JSONObject();
                            // The change set's comment is looked up by id for the changeSetInfo
                            // entry; it stays null if the id is not among the closed change sets.
                            for(IChangeSet cs : closedChangeSets) {
                                if(cs.getItemId().equals(changeInfo.getChangeSetId())) {
                                    changeSetComment = cs.getComment();
                                    break;
                                }
                            }

                            IConsolidatedStateInfo beforeState = changeInfo.getBeforeState();
                            IConsolidatedStateInfo afterState = changeInfo.getAfterState();

                            // Each change queues its before state, last merge state and after
                            // state for one batch fetch below. changeSetInfo gets the change set
                            // comment keyed by change set id when a before or after state exists;
                            // writing it again for another file of the same change set replaces it
                            // with the same comment.
                            if (beforeState != null ) {
                                IVersionableHandle beforeStateHandle = (IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(fileItemHandle.getItemId(), beforeState.getStateId());
                                fileList.add(beforeStateHandle);
                                changeSetCommentJson.put("comment", changeSetComment); //$NON-NLS-1$
                                changeSetInfo.put(changeInfo.getChangeSetId().getUuidValue(),changeSetCommentJson);
                            }

                            // findLastMergeState supplies the merge state, if any; mergeStateJson
                            // keys it by change set id followed directly by file id, with no
                            // separator, so ids C and F give key CF.
                            IConsolidatedStateInfo lastMergeStateInfo = CodeReviewUtil.findLastMergeState(changeInfo);

                            if (lastMergeStateInfo != null) {
                                UUID state = lastMergeStateInfo.getStateId();

                                if (state != null) {
                                    IVersionableHandle lastMergeState = (IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(fileItemHandle.getItemId(), state);
                                    fileList.add(lastMergeState);
                                    String csID = changeInfo.getChangeSetId().getUuidValue();
                                    String fileID = fileItemHandle.getItemId().getUuidValue();
                                    mergeStateJson.put(csID + fileID, lastMergeState.getStateId().getUuidValue());
                                }
                            }

                            if (afterState != null) {
                                IVersionableHandle afterStateHandle = (IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(fileItemHandle.getItemId(), afterState.getStateId());
                                fileList.add(afterStateHandle);
                                changeSetCommentJson.put("comment", changeSetComment); //$NON-NLS-1$
                                changeSetInfo.put(changeInfo.getChangeSetId().getUuidValue(),changeSetCommentJson);
                            }
                        }
                    }
                }
            }
            // fetchStates is skipped when nothing was queued, leaving an empty array.
            IVersionable [] fileItems = new IVersionable[fileList.size()];
            if(!fileList.isEmpty()) {
                fileItems = scmService.fetchStates(fileList.toArray(new IVersionableHandle[fileList.size()]), IScmItemService.COMPLETE,
                        null);
            }

            fileList = null; // free up memory

            JSONObject fileStates = new JSONObject();
            // Results are read position by position, and null entries are skipped.
            for(int i=0; i<fileItems.length; i++) {
                IFileItem fileItem = (IFileItem) fileItems[i];

                if (fileItem != null) {
                    JSONObject fileItemContent = new JSONObject();
                    fileItemContent.put("contentType", fileItem.getContentType()); //$NON-NLS-1$
                    fileItemContent.put("name", fileItem.getName()); //$NON-NLS-1$

                    IFileContent fileContent = fileItem.getContent();
                    if(fileContent != null) {
                        fileItemContent.put("encoding", fileItem.getContent().getCharacterEncoding()); //$NON-NLS-1$
                        fileItemContent.put("size", String.valueOf(fileItem.getContent().getRawLength())); //$NON-NLS-1$
                    }
                    // fileStates is keyed by state id; size is sent as a string and encoding and
                    // size only when the state has content.
                    fileStates.put(fileItem.getStateId().getUuidValue(), fileItemContent);
                }
            }

            CodeReviewSaveResult saveResult = syncChangeSetsAndReviewersWithWorkItem(itemService, codeReviewService, codeReview, workItem, closedChangeSets, closedChangesReport);
            if(saveResult != null) {
                // A failed sync save ends the request with 500 and the validation problems.
                if(!saveResult.isSaveSucceeded()) {
                    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuilder("Failed to save code review. Errors: ").append(saveResult.getValidationProblems()).toString()); //$NON-NLS-1$
                    return;
                }
                codeReview = saveResult.getNewState();
            }

            // Now that the reviewers and entries have been synced,
            // get the components from the change sets

            JSONObject comps = new JSONObject();
            HashMap<UUID, IComponentHandle> compMap = new HashMap<UUID, IComponentHandle>();

            // Components are collected in a map keyed by id, so each is fetched once even when
            // many change sets share it.
            for (IChangeSet cs : closedChangeSets) {
                compMap.put(cs.getComponent().getItemId(), cs.getComponent());
            }

            // Unlike the other fetches in this method, this one is not permission-aware.
            IItem[] fullComps = itemService.fetchItems(
                    compMap.values().toArray(new IComponentHandle[compMap.size()]), IRepositoryItemService.COMPLETE);
            for (IItem item : fullComps) {
                IComponent comp = (IComponent) item;

                JSONObject asJson = new JSONObject();
                asJson.put("name", comp.getName()); //$NON-NLS-1$
                asJson.put("id", comp.getItemId().getUuidValue()); //$NON-NLS-1$
                asJson.put("root", comp.getRootFolder().getItemId().getUuidValue()); //$NON-NLS-1$
                comps.put(comp.getItemId().getUuidValue(), asJson);
            }

            IWorkspaceHandle targetStream = codeReview.getTargetWorkspace();
            List<IVersionableIssueGroup> changedFilesList = codeReview.getVersionableIssues();

            Map<UUID, IItem> itemHandleMap = new HashMap<UUID, IItem>();

            // Everything needed to show names is gathered in one map keyed by id: the target
            // stream, issue authors, resolvers, comment authors, the current user and the project
            // area; one permission-aware fetch then loads them all.
            Map<UUID, IItemHandle> handleSet = new HashMap<UUID, IItemHandle>();
            if(targetStream != null) {
                handleSet.put(targetStream.getItemId(), targetStream);
            }

            for(IVersionableIssueGroup csFile : changedFilesList) {
                for(IIssue issue : csFile.getIssues()) {
                    List<IssueEvent> comments = issue.getIssueChanges();
                    handleSet.put(issue.getAuthor().getItemId(), issue.getAuthor());
                    if(issue.getResolvedUser() != null) {
                        handleSet.put(issue.getResolvedUser().getItemId(), issue.getResolvedUser());
                    }
                    for(IssueEvent comment : comments) {
                        // For file issues only comment events with an author set are added;
                        // general issue comments are added without that check.
                        if(comment.isSetAuthor()) {
                            handleSet.put(comment.getAuthor().getItemId(), comment.getAuthor());
                        }
                    }
                }
            }
            for(IIssue issue : codeReview.getGeneralIssues()) {
                List<IssueEvent> comments = issue.getIssueChanges();
                handleSet.put(issue.getAuthor().getItemId(), issue.getAuthor());
                if(issue.getResolvedUser() != null) {
                    handleSet.put(issue.getResolvedUser().getItemId(), issue.getResolvedUser());
                }
                for(IssueEvent comment : comments) {
                    handleSet.put(comment.getAuthor().getItemId(), comment.getAuthor());
                }
            }

            handleSet.put(getAuthenticatedContributor().getItemId(), getAuthenticatedContributor());
            handleSet.put(workItem.getProjectArea().getItemId(), workItem.getProjectArea());

            IFetchResult itemFetchResult = itemService.fetchItemsPermissionAware(handleSet.values().toArray(new IItemHandle[handleSet.size()]), null);
            for(Object obj : itemFetchResult.getRetrievedItems()) {
                if (obj instanceof IItem) {
                    IItem item = (IItem) obj;
                    itemHandleMap.put(item.getItemId(), item);
                }
            }

            JSONObject openChangeSetFilesJson = new JSONObject();
            if(!openChangeSets.isEmpty()) {
                Collection<UUID> activeFiles = CodeReviewWebUtil.getChangeSetChangedFiles(openChangeSets);
                for(UUID fileId : activeFiles) {
                    openChangeSetFilesJson.put(fileId.getUuidValue(), true);
                }
            }

            JSONObject streamJson = null;
            if(targetStream != null) {
                // The stream name falls back to empty when the stream was not returned by the
                // fetch.
                IWorkspace workspace = (IWorkspace) itemHandleMap.get(targetStream.getItemId());
                streamJson = new JSONObject();
                streamJson.put("id", targetStream.getItemId().getUuidValue()); //$NON-NLS-1$
                streamJson.put("name", (workspace == null) ? "" : workspace.getName()); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // closedChangeSets maps each closed change set id to its component id, which the page
            // can join with components.
            JSONObject closedChangeSetsJson = new JSONObject();
            for(IChangeSet cs : closedChangeSets) {
                JSONObject csJson = new JSONObject();
                csJson.put("componentId", cs.getComponent().getItemId().getUuidValue()); //$NON-NLS-1$
                closedChangeSetsJson.put(cs.getItemId().getUuidValue(), csJson);
            }

            JSONObject csFileIssueJson = new JSONObject();
            // File groups without a versionable are skipped, since their issues could not be keyed
            // by file id.
            for(IVersionableIssueGroup csFile : changedFilesList) {
                if(csFile.getVersionable() == null) {
                    continue;
                }
                JSONObject issueJsonMap = new JSONObject();
                for(IIssue issue : csFile.getIssues()) {
                    JSONObject issueJson = generateIssueJson(issue, itemHandleMap);
                    issueJsonMap.put(issue.getIssueId().getUuidValue(), issueJson);
                }
                csFileIssueJson.put(csFile.getVersionable().getItemId().getUuidValue(), issueJsonMap);
            }

            JSONObject generalIssueJsonMap = new JSONObject();
            for(IIssue issue : codeReview.getGeneralIssues()) {
                JSONObject issueJson = generateIssueJson(issue, itemHandleMap);
                generalIssueJsonMap.put(issue.getIssueId().getUuidValue(), issueJson);
            }

            JSONArray issueTypesJson = new JSONArray();
            for(String type : ICodeReview.ISSUE_TYPES) {
                issueTypesJson.add(type);
            }

            // reviewerViewedFileStates maps reviewer id to file id to the states that reviewer
            // viewed; a null state is sent as JSON null here, whereas markFileStatesViewed reports
            // it as nullState.
            JSONObject reviewerViewedFileStates = new JSONObject();
            Map<UUID, MapOfFileIdToStateList> viewedFileStates = codeReview.getReviewerViewedFileStates();
            for(Map.Entry<UUID, MapOfFileIdToStateList> reviewerEntry : viewedFileStates.entrySet()) {
                Map<UUID, StateList> fileIdToStateList = reviewerEntry.getValue().getFileIdToStateList();
                JSONObject filesToStates = new JSONObject();
                for(Map.Entry<UUID, StateList> entry : fileIdToStateList.entrySet()) {
                    JSONArray states = new JSONArray();
                    for(UUID state : entry.getValue().getStates()) {
                        if (state == null) {
                            states.add(null);
                        }
                        else {
                            states.add(state.getUuidValue());
                        }
                    }
                    filesToStates.put(entry.getKey().getUuidValue(), states);
                }
                reviewerViewedFileStates.put(reviewerEntry.getKey().getUuidValue(), filesToStates);
            }

            // The current user counts as author when they created the work item; anyone else is a
            // reviewer.
            String role;
            if(workItem.getCreator().sameItemId(getAuthenticatedContributor()))
                role = "author"; //$NON-NLS-1$
            else
                role = "reviewer"; //$NON-NLS-1$

            String repoUrl = getTeamServiceContext().getRepositoryURL();

            IContributor auth = (IContributor) itemHandleMap.get(getAuthenticatedContributor().getItemId());

            // The project area comes from the contributor map filled by the permission-aware fetch
            // above.
            IProjectArea projectArea = (IProjectArea) itemHandleMap.get(workItem.getProjectArea().getItemId());
            String projectAreaName = projectArea.getName();

            boolean isJazzAdmin = false;
            // assertPermission throws PermissionDeniedException when the user lacks the JazzAdmins
            // role, which leaves isJazzAdmin false; any other repository error reaches the outer
            // catch and fails the request.
            try {
                IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
                permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
                isJazzAdmin = true;
            } catch (PermissionDeniedException e) {
                // not an administrator
            }

            JSONObject responseJson = new JSONObject();
            responseJson.put("role", role); //$NON-NLS-1$
            responseJson.put("generalIssues", generalIssueJsonMap); //$NON-NLS-1$
            responseJson.put("workItemInfo", workItemInfo); //$NON-NLS-1$
            responseJson.put("changeSetInfo", changeSetInfo); //$NON-NLS-1$
            responseJson.put("repoUrl",repoUrl); //$NON-NLS-1$
            responseJson.put("projectAreaName", projectAreaName); //$NON-NLS-1$
            responseJson.put("components", comps); //$NON-NLS-1$
            responseJson.put("curUser", getAuthenticatedContributor().getItemId().getUuidValue()); //$NON-NLS-1$
            responseJson.put("curUserName", (auth == null)? "" : auth.getName()); //$NON-NLS-1$ //$NON-NLS-2$
            responseJson.put("itemId", codeReview.getItemId().getUuidValue()); //$NON-NLS-1$
            responseJson.put("state", codeReview.getStateId().getUuidValue()); //$NON-NLS-1$
            responseJson.put("stream", streamJson); //$NON-NLS-1$
            responseJson.put("closedChangeSets", closedChangeSetsJson); //$NON-NLS-1$
            responseJson.put("csFileIssues", csFileIssueJson); //$NON-NLS-1$
            responseJson.put("issueTypes", issueTypesJson); //$NON-NLS-1$
            responseJson.put("activeFiles", openChangeSetFilesJson); //$NON-NLS-1$
            responseJson.put("reviewerViewedFileStates",reviewerViewedFileStates); //$NON-NLS-1$
            responseJson.put("mergeStateIds", mergeStateJson); //$NON-NLS-1$
            responseJson.put("fileStates", fileStates); //$NON-NLS-1$
            responseJson.put("fileStartingStates", fileStartingStateIds); //$NON-NLS-1$
            responseJson.put("gapInChangeSets", gapInChangeSets); //$NON-NLS-1$
            responseJson.put("gapCannotBeFilled", gapCannotBeFilled); //$NON-NLS-1$
            responseJson.put("isJazzAdmin", isJazzAdmin); //$NON-NLS-1$

            res.setContentType("application/json"); //$NON-NLS-1$
            responseJson.serialize(res.getWriter());


        }catch(TeamRepositoryException tre) {
            getLog().warn("Unexpected exception", tre); //$NON-NLS-1$
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when fetching data"); //$NON-NLS-1$
        }
    }

    /**
     * Links a work item, given by its number, to one issue of a review and records event 9 with
     * that number. The issue is looked for among general issues first, then in every file group.
     * Without itemId or issueId nothing is written; ids that fail to parse are answered with 404.
     * The review is read at its current state and saved against that state, not a client state.
     */
    private void updateIssueWorkItemList(HttpServletRequest req, HttpServletResponse res) throws IOException {

        String workItemNumberParam = req.getParameter("workItemNumber"); //$NON-NLS-1$
        String issueIdParam = req.getParameter("issueId"); //$NON-NLS-1$
        String codeReviewUUIDParam = req.getParameter("itemId"); //$NON-NLS-1$

        UUID issueId = null, crId = null;

        if (codeReviewUUIDParam != null && !codeReviewUUIDParam.isEmpty()) {

            if (issueIdParam != null && !issueIdParam.isEmpty()) {

                try {
                    crId = UUID.valueOf(codeReviewUUIDParam);
                }
                catch (Exception e) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid code review id format."); //$NON-NLS-1$
                    return;
                }

                try {
                    issueId = UUID.valueOf(issueIdParam);
                }
                catch (Exception e) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid issue id format."); //$NON-NLS-1$
                    return;
                }

                ICodeReviewService codeReviewService = (ICodeReviewService) getService(ICodeReviewService.class);
                IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

                ICodeReviewHandle codeReviewHandle = (ICodeReviewHandle) ICodeReview.ITEM_TYPE.createItemHandle(crId, null);

                try {
                    IItemHandle[] codereviewItemHandle = new IItemHandle[] { codeReviewHandle };
                    IFetchResult reviewFetchResult = itemService.fetchItemsPermissionAware(codereviewItemHandle, IRepositoryItemService.COMPLETE);
                    if (reviewFetchResult.getRetrievedItems().isEmpty()) {
                        res.sendError(HttpServletResponse.SC_NOT_FOUND, "Could not fetch code review."); //$NON-NLS-1$
                        return;
                    }
                    ICodeReview codeReview = (ICodeReview) reviewFetchResult.getRetrievedItems().get(0);

                    ICodeReview codeReviewWorkingCopy = (ICodeReview) codeReview.getWorkingCopy();
                    UUID oldStateId = codeReview.getStateId();

                    IIssue issueWorkingCopy = null;

                    for (IIssue issue : codeReviewWorkingCopy.getGeneralIssues()) {

                        if (issue.getIssueId().equals(issueId)) {
                            issueWorkingCopy = issue;
                            break;
                        }
                    }

                    if (issueWorkingCopy == null) {
                        // The inner break leaves only the current group's loop; the outer loop
                        // goes on, so a later group with the same issue id would replace the
                        // match.
                        for (IVersionableIssueGroup issueGroup : codeReviewWorkingCopy.getVersionableIssues()) {
                            for (IIssue issue : issueGroup.getIssues()) {
                                if (issue.getIssueId().equals(issueId)) {
                                    issueWorkingCopy = issue;
                                    break;
                                }
                            }
                        }
                    }

                    // An unknown issue id ends the request without writing a reply body.
                    if (issueWorkingCopy == null) {
                        return;
                    }

                    // -1 marks no work item; a number that does not parse is answered with 404
                    // before any save.
                    int workItemId = -1;
                    try {
                        workItemId = Integer.valueOf(workItemNumberParam);
                    }
                    catch (NumberFormatException e) {
                        res.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid work item id."); //$NON-NLS-1$
                        return;
                    }


                    // A request for -1 skips linking, but the review is still saved below.
                    if (workItemId != -1) {
                        IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);
                        List<IWorkItemHandle> workItemHandles = workItemService.findWorkItemsById(Collections.singletonList(workItemId), null);
                        // The link is added only when exactly one work item has that number;
                        // otherwise the review is saved unchanged and success reflects that save.
                        if (workItemHandles.size() == 1) {
                            issueWorkingCopy.getAssociatedWorkItems().add(workItemHandles.get(0).getItemId());
                            IssueEvent extractWorkItemEvent = CodeReviewWebUtil.makeComment(getAuthenticatedContributor(),
                                    9, workItemNumberParam);
                            issueWorkingCopy.getIssueChanges().add(extractWorkItemEvent);
                        }
                    }

                    CodeReviewSaveResult result = codeReviewService.updateReviewWithCollisionCheck(codeReviewWorkingCopy, oldStateId, null);

                    JSONObject responseJson = new JSONObject();
                    responseJson.put("success", result.isSaveSucceeded()); //$NON-NLS-1$

                    res.setContentType("application/json"); //$NON-NLS-1$
                    responseJson.serialize(res.getWriter());
                }
                catch (TeamRepositoryException tre) {
                    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when fetching work item data"); //$NON-NLS-1$
                }
                catch (ImmutablePropertyException e) {
                    // Raised when the issue's properties cannot be changed on this copy; it is
                    // answered with 500 like a repository failure.
                    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An error occured when updating issue associated work item"); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Serves a file from the class path at /resources/ plus the service path; example:
     * codeReviewCompare.html is read from /resources/codeReviewCompare.html. The content type is
     * set for .html, .js and .css only; other files get none here. The body is copied in 8192-byte
     * chunks, and the nested finally closes the output stream even if closing the input throws.
     */
    private void performStaticGet(String servicePath, HttpServletResponse res) throws IOException {

        URL resourceUri = this.getClass().getResource("/resources/"+servicePath); //$NON-NLS-1$
        if(resourceUri == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, new StringBuilder("Couldn't find static resource ").append(servicePath).toString()); //$NON-NLS-1$
            return;
        }
        URLConnection conn = resourceUri.openConnection();
        res.setStatus(HttpServletResponse.SC_OK);

        if(servicePath.endsWith(".html")) { //$NON-NLS-1$
            res.setContentType(HttpUtil.MediaType.HTML.toString());
        } else if(servicePath.endsWith(".js")) { //$NON-NLS-1$
            res.setContentType("application/javascript"); //$NON-NLS-1$
        } else if(servicePath.endsWith(".css")) { //$NON-NLS-1$
            res.setContentType("text/css"); //$NON-NLS-1$
        }
        // The length comes from the resource connection; URLConnection reports -1 when it is
        // unknown.
        res.setContentLength(conn.getContentLength());

        InputStream in = conn.getInputStream();
        ServletOutputStream out = null;
        try {
            out = res.getOutputStream();
            byte copier[] = new byte[8192];
            int read;
            while ((read = in.read(copier)) != -1) {
                out.write(copier, 0, read);
            }
        } finally {
            try {
                in.close();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
   }

    /**
     * Rebuilds the blame cache each time the service configuration changes. The directory comes
     * from CodeReviewBlameCacheDirectory, or java.io.tmpdir plus code-review-blame-cache when
     * unset or blank, so a tmpdir of /tmp gives /tmp/code-review-blame-cache; the size comes from
     * CodeReviewBlameCacheBytes, or 5,000,000 bytes. An error reading either property falls back
     * to its default. The new cache object replaces the previous one, together with this class's
     * loader and log.
     */
    @Override
    protected void configurationChanged() {
        super.configurationChanged();

        String cacheDirProperty = null;
        try { cacheDirProperty = getStringConfigProperty(CONF_BLAME_CACHE_DIR); } catch (Exception e) {/* just use default */}
        if (cacheDirProperty == null || "".equals(cacheDirProperty.trim())) { //$NON-NLS-1$
           cacheDirProperty = System.getProperty("java.io.tmpdir")+File.separator+"code-review-blame-cache"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        File cacheDir = new File(cacheDirProperty);

        Long maxSizeProperty = null;
        try {
            maxSizeProperty = getLongConfigProperty(CONF_BLAME_CACHE_SIZE);
        } catch (Exception e) {
        }
        if (maxSizeProperty == null) {
            maxSizeProperty = 5000000L; //about 5mb by default
        }
        long maxSize = maxSizeProperty;

        blameCache = new BoundedDiskCache<CodeReviewBlameEntry>(maxSize, cacheDir, getClass().getClassLoader(), getLog());
    }
}
