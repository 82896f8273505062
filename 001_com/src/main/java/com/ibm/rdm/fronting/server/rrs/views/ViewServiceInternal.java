/*
 * Serves the view REST operations: GET, HEAD, POST, PUT and DELETE each build a request command,
 * wrap it between request and response normaliser commands, and run the composite on the calling
 * thread. The exception is view-execution commands reached through GET or POST, which go through a
 * static, shared thread pool. Before a query reaches that pool, it is hashed together with the
 * caller's contributor UUID, so an identical query already in flight is awaited and its response
 * copied instead of being run again. Admission compares the queue length and the active thread
 * count against configured limits. When full, only whitelisted where-clauses run, on the caller's
 * own thread; the rest get a service-unavailable error. Pool and queue sizes are re-read from the
 * view execution service through initPool on each GET and POST, and initPool must have run before
 * executeViewCommand touches the static pool fields.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Uninterruptibles;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.IViewExecutionService;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.internal.request.RRSServiceCompositeCommandBuilder;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonRequestNormaliserCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonResponseNormaliserCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml.RdfXmlUriRequestNormaliserCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml.RdfXmlUriResponseNormaliserCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * All pool, queue, counter and in-flight state below is static, so every instance of this service
 * shares one pool and one duplicate-detection map.
 */
public class ViewServiceInternal extends InternalDomainServiceBase
{
    private static final Log logger = LogFactory.getLog(ViewServiceInternal.class);

    /**
     * Shared by all requests; makeCommand keeps no state and builds a fresh command list on each
     * call.
     */
    private static ViewServiceCommandBuilder viewCommandBuilder = new ViewServiceCommandBuilder();
    /**
     * Worked example: with 8 processors, 0.75 * 8 = 6 and max(4, 6) = 6 threads; with 2
     * processors, 1.5 truncates to 1, so the floor of 4 applies.
     */
    private static final int DEFAULT_THREADPOOL_SIZE = Math.max(4, (int)(0.75 * Runtime.getRuntime().availableProcessors()));
    /**
     * Ten queued tasks per thread, e.g. 60 for a pool of 6.
     */
    private static final int DEFAULT_QUEUE_SIZE = 10 * (DEFAULT_THREADPOOL_SIZE);
    /**
     * How many threads can execute concurrently
     */
    private static int threadPoolSize = DEFAULT_THREADPOOL_SIZE;

    /**
     * How large the submission queue can grow to
     */
    private static int queueSize = DEFAULT_QUEUE_SIZE;

    /**
     * Counters read only by debugStats for its log line; they do not influence admission.
     */
    private static int whitelistedCount = 0;
    private static int rejectedCount = 0;

    /**
     * The raw executor is kept for resizing and for reading active, pool and task counts, while
     * submissions go through the wrapper returned by RRSConcurrency.registerExecutor.
     */
    private static ThreadPoolExecutor threadPoolExecutorHandle;
    private static ExecutorService viewQueryThreadpoolExecutor;
    private static LinkedBlockingQueue<Runnable> threadpoolQueue;

    /**
     * Set once in initPool; after that the pool is only resized, never rebuilt.
     */
    private static boolean isThreadpoolInitialized = false;

    /**
     * Keyed by (request hash, contributor UUID), so only the same user's identical query is
     * shared; entries are removed in handleFutureBeforeReturning's finally block once the query
     * completes.
     */
    private static Map<MultiKey,Future<?>> currentFutures = Maps.newConcurrentMap();



    /**
     * Synchronized on the class so concurrent first requests create a single pool; the two
     * property values are fetched on every call so later changes are picked up.
     */
    private static synchronized void initPool(Object context)
    {
        int threadPoolPropertyValue = getThreadpoolSizePropertyValue(context);
        int queueSizePropertyValue = getQueueSizePropertyValue(context);

        if(isThreadpoolInitialized) {
            // If we have changed the property since it was initialized
            // update it.

            if(threadPoolPropertyValue != threadPoolSize) {
                // update the size
                threadPoolSize = threadPoolPropertyValue;
                // The order matters because ThreadPoolExecutor rejects a maximum below the core
                // size: growing raises the maximum first, shrinking lowers the core first.
                if(threadPoolSize > threadPoolExecutorHandle.getMaximumPoolSize()) {
                    threadPoolExecutorHandle.setMaximumPoolSize(threadPoolSize);
                    threadPoolExecutorHandle.setCorePoolSize(threadPoolSize);
                } else {
                    threadPoolExecutorHandle.setCorePoolSize(threadPoolSize);
                    threadPoolExecutorHandle.setMaximumPoolSize(threadPoolSize);
                }
                logger.info("View query threadpool has changed. Now using value of: " + threadPoolSize);
            }

            // Only the field changes; the queue object has no capacity of its own, so the new
            // value takes effect through the admission check in executeViewCommand.
            if(queueSizePropertyValue != queueSize) {
                // update the size
                queueSize = queueSizePropertyValue;
                logger.info("View query queue has changed. Now using value of: " + queueSize);
            }

        }
        else {
            // Never been init before

            // initPool is called before every GET and POST... which is
            // why we check of the threadPoolSize vs. the property value.

            if(threadPoolPropertyValue != threadPoolSize) {
                threadPoolSize  = threadPoolPropertyValue;
            }

            if(queueSizePropertyValue != queueSize) {
                queueSize  = queueSizePropertyValue;
            }

            // Created without a capacity bound; the limit is enforced by executeViewCommand
            // comparing size() against queueSize before submitting.
            threadpoolQueue = new LinkedBlockingQueue<Runnable>();

            // Core and maximum are equal, so the pool behaves as fixed-size and the 60-second
            // keep-alive only affects threads beyond the core size.
            threadPoolExecutorHandle = new ThreadPoolExecutor(threadPoolSize, // core size
                    threadPoolSize, // max size
                    60, TimeUnit.SECONDS, // timeout
                    threadpoolQueue, // queue implementation
                    RRSConcurrency.makeThreadFactory("ViewQueryThreadPool")); // thread name

            // Any task the executor rejects is run on the submitting request thread instead of
            // failing.
            threadPoolExecutorHandle.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            // Submissions in executeViewCommand use this registered ExecutorService, not the raw
            // handle.
            viewQueryThreadpoolExecutor = RRSConcurrency.registerExecutor(threadPoolExecutorHandle);
            isThreadpoolInitialized = true;
            logger.info("View query threadpool initialized with a size of " + threadPoolSize
                    + " and a queue size of " + queueSize);
        }
    }

    /**
     * An override is used only when positive; 0 or a negative value falls back to the
     * processor-based default.
     */
    private static int getThreadpoolSizePropertyValue(Object context){
        int threadPoolOverride = ((IViewExecutionService)ServiceManager.getService(context, IViewExecutionService.class)).getViewExecutionThreadpoolSizeOverride();

        if(threadPoolOverride > 0) {
            return threadPoolOverride;
        }

        return DEFAULT_THREADPOOL_SIZE;
    }

    /**
     * Unlike the thread count, 0 is accepted here: an override of 0 returns 0, which
     * executeViewCommand treats as "admit only while a thread is idle"; -1 or lower gives the
     * default.
     */
    private static int getQueueSizePropertyValue(Object context){
        int queueOverride = ((IViewExecutionService)ServiceManager.getService(context, IViewExecutionService.class)).getViewExecutionQueueSizeOverride();

        if(queueOverride > -1) {
            return queueOverride;
        }

        return DEFAULT_QUEUE_SIZE;
    }

    public boolean requiresLicenseCheck()
    {
        return true;
    }

    /**
     * The pool is initialized before the command is created because executeViewCommand reads the
     * static pool fields; forbidden() throws, so a null command never reaches the instanceof
     * checks.
     */
    public void doGetInternal(InternalHttpExecutionContext context) throws Exception
    {
        initPool(this);
        onStartMethod(context);

        IRRSServiceCommand viewGetCommand = ViewGetRequest.create(context, this);

        if (viewGetCommand == null) {
            forbidden();
        }

        // Specific-view, instance-scoped and module-default GETs always run synchronously; every
        // other GET goes through executeViewCommand, which pools only execution requests.
        if (viewGetCommand instanceof ViewGetRequestSpecificView
                || viewGetCommand instanceof GetArtifactInstanceScopedViewRequest
                || viewGetCommand instanceof ViewGetModuleDefaultRequest) {

            RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewGetCommand);
            runCompositeCommandSynchronously(context, rrsCommandComposite);
        } else {
            executeViewCommand(context, viewGetCommand);
        }
    }

    /**
     * HEAD always runs synchronously on the request thread and never uses the pool.
     */
    public void doHeadInternal(InternalHttpExecutionContext context) throws Exception {

        onStartMethod(context);
        IRRSServiceCommand viewHeadCommand = ViewHeadRequest.create(context);

        if (viewHeadCommand == null) {
            forbidden();
        }
        RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewHeadCommand);
        runCompositeCommandSynchronously(context, rrsCommandComposite);
    }

    public void doPostInternal(InternalHttpExecutionContext context) throws Exception
    {
        initPool(this);
        onStartMethod(context);

        // Only a missing header is filled in, so a client-supplied change-set description is kept;
        // PUT and DELETE overwrite theirs unconditionally.
        if (null == context.getRequest().getFirstHeader("vvc.mapping.changeset.description")) {
            context.getRequest().setHeader("vvc.mapping.changeset.description",
                    RRSNLS.getNLS(ServerMessages.class).ChangeSetTitle_Create_View);
        }

        IRRSServiceCommand viewPostCommand = ViewPostRequest.create(context,
                this);
        if (viewPostCommand == null ) {
            forbidden();
        }

        executeViewCommand(context, viewPostCommand);

    }


    /**
     * Only ViewExecutionRequest and OslcViewExecutionRequest are deduplicated, admission-checked
     * and pooled; any other command runs synchronously in the else branch.
     */
    private void executeViewCommand(InternalHttpExecutionContext context,
            IRRSServiceCommand viewCommand) throws Exception {

        if(viewCommand instanceof ViewExecutionRequest
               || viewCommand instanceof OslcViewExecutionRequest){

            // The hash covers the body plus the request line and configuration scopes, so
            // identical text aimed at a different configuration or project is not shared.
            String queryHashString = hashIncomingQueryRequest(context);
            String contributorUUID = TeamServiceContext.getCurrent().getContributorUUID().getUuidValue();

            // Is there an in flight view query that has identical content to this?
            Future<?> inFlightQuery = currentFutures.get(new MultiKey(queryHashString, contributorUUID));
            // Future.get blocks until the first query finishes and rethrows its failure as an
            // ExecutionException to this caller; on success, element 0 of the returned array is
            // the first request's response object.
            if(inFlightQuery != null) {
                debugStats("Found an already in-flight query that is identical, pending for that response", true);

                // wait for the already in-flight query to return, then piggyback off of it.

                // block on the query that we found 'in flight'
                Object[] priorResponseObject = (Object[]) inFlightQuery.get();

                // copy the already determined result to the current context
                HttpResponse priorHttpResponse = (HttpResponse) priorResponseObject[0];
                // Entity, headers and status line are all taken from the first request's response,
                // so the waiting request returns the same result without running the command.
                context.getResponse().setEntity(priorHttpResponse.getEntity());
                context.getResponse().setHeaders(priorHttpResponse.getAllHeaders());
                context.getResponse().setStatusLine(priorHttpResponse.getStatusLine());

                return;
            }

            // The whitelist check only applies to plain ViewExecutionRequest bodies that are not
            // JSON; OSLC and JSON requests are never whitelisted and never hit the parent-clause
            // rejection below.
            boolean isWhiteListQuery = false;

            // Parse the request so we can see if we want to let it through even though the queue is full.
            if(viewCommand instanceof ViewExecutionRequest
                    && !(viewCommand instanceof OslcViewExecutionRequest)) {

                Header contentTypeHeader = context.getRequest().getFirstHeader("Content-Type");

                if (contentTypeHeader != null) {

                    String contentType = contentTypeHeader.getValue();

                    // Equality is exact, so a Content-Type carrying parameters is not treated as
                    // JSON and goes down this parse path.
                    if( ! HttpContentTypes.Json.getMimeType().equals(contentType) ) {

                        GridView view =  (GridView)((ViewExecutionRequest) viewCommand).createView(((HttpEntityEnclosingRequest) context.getRequest()).getEntity().getContent());

                        WhereExpr viewWhere = view.getRowQuery().getWhere();

                        isWhiteListQuery = determineIfQueryMatchesWhitelist(viewWhere);

                        if(isWhiteListQuery) {
                            whitelistedCount++;

                            if(logger.isDebugEnabled()) {
                                debugStats("Query matches whitelist. Query is: \n" + viewWhere.toString(), true);
                            }
                        }


                        // A where-clause that is only an exists test on the parent navigation
                        // property, with no filters, is rejected regardless of load, even though
                        // determineIfQueryMatchesWhitelist accepts that field and whitelistedCount
                        // has already been incremented.
                        if(viewWhere.toString().trim().equals("where exists R1.<http://com.ibm.rdm/navigation#parent>")
                                && view.getFilters().isEmpty()) {

                            debugStats("Rejecting view query because query is: \n" + viewWhere.toString(), true);

                            String serverBusy = RRSNLS.getNLS(ServerMessages.class).View_Service_Unavailable_Busy;
                            throw RRSException.newServiceUnavailableException(serverBusy);

                        }
                    }

                }

            }

            // Passing false means this logs only on debugStats' sampling conditions.
            debugStats("Adding a view request", false);

            // Last resort check, to not overwhelm the queue and thread pool.
            // Note: a queue size of 0 is possible and the queue must be
            // checked differently if so.
            if((queueSize > 0 && threadpoolQueue.size() >= queueSize)
                || (queueSize == 0 && threadPoolExecutorHandle.getActiveCount() == threadPoolSize)){

                // Full means, for example with queueSize 60, that 60 tasks are already waiting;
                // with queueSize 0, it means all 6 of 6 threads are active. Non-whitelisted
                // queries then fail with service-unavailable.
                if(!isWhiteListQuery) {
                    rejectedCount++;

                    debugStats("Rejecting view query because queue is full and there is no cached entry available", true);

                    String serverBusy = RRSNLS.getNLS(ServerMessages.class).View_Service_Unavailable_Busy;
                    throw RRSException.newServiceUnavailableException(serverBusy);

                }
                else {

                    // The task is not submitted to the pool: handleFutureBeforeReturning runs it
                    // on this request thread, and it is still registered in currentFutures so
                    // duplicates can wait on it.
                    debugStats("Queue is full, and query matches whitelist. Executing immediately", true);

                    Callable<Object[]> thisQueryCallable
                        = createCallable(context, this, viewCommand);

                    handleFutureBeforeReturning(new FutureTask<Object[]>(thisQueryCallable), queryHashString, contributorUUID, true);

                    return;

                }
            }
            else if(isWhiteListQuery && threadPoolExecutorHandle.getActiveCount() == threadPoolSize){

                // Covers room in the queue but every thread busy: a whitelisted query runs inline
                // rather than waiting behind queued work.
                debugStats("Queue is not full, but threadpool is busy, and query matches whitelist. Executing immediately", true);

                Callable<Object[]> thisQueryCallable
                    = createCallable(context, this, viewCommand);

                handleFutureBeforeReturning(new FutureTask<Object[]>(thisQueryCallable), queryHashString, contributorUUID, true);

                return;
            }

            // Normal path; the request thread still blocks in handleFutureBeforeReturning until
            // the pooled task finishes.
            Future<Object[]> thisQueryFuture = viewQueryThreadpoolExecutor.submit(createCallable(context, this, viewCommand));

            handleFutureBeforeReturning(thisQueryFuture, queryHashString, contributorUUID, false);
        }
        else {
            RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewCommand);
            runCompositeCommandSynchronously(context, rrsCommandComposite);
        }

    }

    /**
     * Prevents duplicate view queries from all going off at once. All duplicates
     * must wait for the first query to return before it can duplicate its
     * results.
     *
     * @param thisQueryFuture
     * @param queryHashString
     * @param contributorUUID
     * @throws ExecutionException
     */
    private void handleFutureBeforeReturning(Future<Object[]> thisQueryFuture, String queryHashString, String contributorUUID, boolean runNow) throws ExecutionException {

        // Store the future - in flight map for identical incoming requests.
        try {
            // put replaces any earlier entry under the same key; identical requests arriving after
            // this line find the future in executeViewCommand and wait on it.
            currentFutures.put(new MultiKey(queryHashString, contributorUUID), thisQueryFuture);

            // runNow is passed only with a caller-built FutureTask; run() executes the callable
            // here and stores its result or exception, so the following get returns at once.
            if(runNow) {
                ((FutureTask<Object[]>)thisQueryFuture).run();
            }

            // This will block until the thisQueryFuture returns
            Uninterruptibles.getUninterruptibly(thisQueryFuture);

        }
        catch(Exception e) {

            // Unwrapping the ExecutionException's cause lets an RRSException thrown by the command
            // surface as itself; propagate rethrows unchecked exceptions unchanged and wraps
            // checked ones in a RuntimeException.
            if(e.getCause() != null) {
                Throwables.propagate(e.getCause());
            }
            else {
                Throwables.propagate(e);
            }
        }
        finally{
            // The Query has completed. Remove it from the in flight

            currentFutures.remove( new MultiKey(queryHashString, contributorUUID));
        }
    }


    /**
     * The callable writes into the original request's response and returns that same response
     * object, which duplicate waiters copy from.
     */
    private Callable<Object[]> createCallable(final InternalHttpExecutionContext myContext, final ViewServiceInternal myThis, final IRRSServiceCommand myViewPost) {

        return new Callable<Object[]>() {

             public Object[] call() throws Exception{

                // The composite is built inside call(), so it is constructed on whichever thread
                // runs the task.
                RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(myContext, myThis, myViewPost);

                // This method has to be one long synchronous call, to not
                // share the ECM teamService context between threads.
                myThis.runCompositeCommandSynchronously(myContext, rrsCommandComposite);

                // A single-element array; executeViewCommand reads index 0 as the HttpResponse.
                return new Object[]{myContext.getResponse()};
            }

        };

    }


    /**
     * Accepts one or two top-level ops. With two, the second op's first-operand field must be in
     * VALID_OP2_FIELD_WHITELIST. The first op is then accepted if its operator is "format" or
     * "is", or if its first-operand field is the parent navigation URI. Example: [R1.parent = X,
     * R1.module = Y] gives true; any three ops give false.
     */
    private boolean determineIfQueryMatchesWhitelist(WhereExpr viewWhere) {

        List<Op> ops = viewWhere.getOps();

        boolean whitelist_inModule = false; // never set
        boolean whitelist_inUriList = false; // never set

        // A null or empty op list, or three or more ops, falls through to false.
        if(ops != null && ops.size() > 0 && ops.size() < 3) {

            Op op1 = ops.get(0);

            if(ops.size() > 1) {
                // Only concern ourselves with the 2nd where clause...

                Op op2 = ops.get(1);
                FieldValue op2e1FieldValue = op2.getE1AsField();
                String op2Field = op2e1FieldValue.getField();

                // Exact string membership; any other second-clause field rejects the whole query.
                if( ! VALID_OP2_FIELD_WHITELIST.contains(op2Field)) {
                    return false;
                }

            }

            String opType = op1.getOp();

            if(opType.equals("format") || opType.equals("is")) {
                return true;
            }
            if(whitelist_inUriList && opType.equals("in")) {
                return true;
            }

            FieldValue e1 = op1.getE1AsField();
            String field = e1.getField();
            if("http://com.ibm.rdm/navigation#parent".equals(field)) {
                return true;
            } else if (whitelist_inModule) {
                String getObject = e1.getObject();
                String getAttributeName = e1.getAttributeName();

                if("R1".equals(getObject)
                        && "http://www.ibm.com/xmlns/rdm/rdf/module".equals(getAttributeName)){
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * PUT always replaces the change-set description header before onStartMethod, then runs
     * synchronously.
     */
    public void doPutInternal(InternalHttpExecutionContext context)
            throws Exception
    {
        context.getRequest().setHeader("vvc.mapping.changeset.description",
                RRSNLS.getNLS(ServerMessages.class).ChangeSetTitle_Edit_View);
        onStartMethod(context);
        IRRSServiceCommand viewPutCommand = ViewUpdateRequest.create(context,
                this);
        if (viewPutCommand == null) {
            forbidden();
        }

        RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewPutCommand);
        runCompositeCommandSynchronously(context, rrsCommandComposite);
    }

    /**
     * DELETE follows the same pattern as PUT, with the delete title.
     */
    public void doDeleteInternal(InternalHttpExecutionContext context)
            throws Exception
    {
        context.getRequest().setHeader("vvc.mapping.changeset.description",
                RRSNLS.getNLS(ServerMessages.class).ChangeSetTitle_Delete_View);
        onStartMethod(context);

        IRRSServiceCommand viewDeleteCommand = ViewDeleteRequest.create(context);
        if (viewDeleteCommand == null) {
            forbidden();
        }

        RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewDeleteCommand);
        runCompositeCommandSynchronously(context, rrsCommandComposite);
    }


    /**
     * Returns Views for every URI; the argument is not consulted.
     */
    protected RRCConstants.Service getServiceInfo(String requestURI)
    {
        return RRCConstants.Service.Views;
    }


    /**
     * Request normalisers run JSON then RDF/XML URI before the command, and response normalisers
     * run in the reverse order afterwards, so response handling unwinds the request side.
     */
    public static class ViewServiceCommandBuilder implements
            RRSServiceCompositeCommandBuilder
    {
        public RRSCommandComposite makeCommand(
                InternalHttpExecutionContext context,
                IInternalDomainService domainService, IRRSServiceCommand command) {
            List<IRRSServiceCommand> commands = new ArrayList<IRRSServiceCommand>();

            commands.add(RdfJsonRequestNormaliserCommand.create(context));
            commands.add(RdfXmlUriRequestNormaliserCommand.create(context));

            commands.add(command);

            commands.add(RdfXmlUriResponseNormaliserCommand.create(context));
            commands.add(RdfJsonResponseNormaliserCommand.create(context));

            return new RRSCommandComposite(context,
                    commands);
        }
    }

    /**
     * Runs before each command is created, so commands can read the header derived from the
     * project URL request parameter.
     */
    protected void onStartMethod(InternalHttpExecutionContext context) throws Exception {
        ProjectUrlUtil.getInstance().setHeaderFromProjectURLRequestParam(context);
    }

    /**
     * Always throws; callers rely on this to stop right after a null command.
     */
    private void forbidden() throws RRSException {
        throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(ServerMessages.class).Process_Operation_Forbidden);
    }

    /**
     * Produces the duplicate-detection key: the request body bytes followed by the request line
     * and the string forms of the configuration, global configuration and project context,
     * digested with MD5 into lowercase hex. Anything omitted here is ignored when deciding whether
     * two queries are identical.
     */
    private String hashIncomingQueryRequest(InternalHttpExecutionContext context) {
        HttpRequest thisRequest = context.getRequest();

        // Stays empty when there is no request stream, so a bodiless request hashes only its
        // request line and scopes.
        byte[] contentBytes = new byte [0];;
        try {
            InputStream requestContentStream = RequestUtils.getRequestStream(context);

            if(requestContentStream != null) {
                contentBytes = StreamUtil.toBytes(requestContentStream);
            }

        } catch (UnsupportedOperationException e) {
            Throwables.propagate(e);
        } catch (IOException e) {
            Throwables.propagate(e);
        }

        StringBuilder requestLineAndScopes = new StringBuilder(thisRequest.getRequestLine().toString());
        requestLineAndScopes.append(context.getConfiguration());
        requestLineAndScopes.append(context.getGlobalConfiguration());
        requestLineAndScopes.append(context.getProjectContext());

        // Uses the platform default charset.
        byte[] requestLineAndScopesBytes = requestLineAndScopes.toString().getBytes();

        byte[] combined = new byte[contentBytes.length + requestLineAndScopesBytes.length];

        System.arraycopy(contentBytes,0,combined,0         ,contentBytes.length);
        System.arraycopy(requestLineAndScopesBytes,0,combined,contentBytes.length,requestLineAndScopesBytes.length);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {
        }

        byte[] hashBytes = md.digest(combined);

        StringBuffer hexString = new StringBuffer();
        // Each byte becomes two hex digits: 0x0A gives "a", padded to "0a"; -1 is masked to 255,
        // giving "ff". The 16 MD5 bytes yield 32 characters.
        for (int i=0;i<hashBytes.length;i++) {
            String hex = Integer.toHexString(0xff & hashBytes[i]);
            if(hex.length()==1) hexString.append('0');
            hexString.append(hex);
        }

        return hexString.toString();
    }

    /**
     * Gated on debug level. With always false, it logs only when the task count is a multiple of
     * 100, e.g. 200, or when active threads have reached the pool size.
     */
    private void debugStats(String message, boolean always) {

        if(logger.isDebugEnabled()
                && (always
                    || threadPoolExecutorHandle.getTaskCount() % 100 == 0
                    || threadPoolExecutorHandle.getActiveCount() >= threadPoolExecutorHandle.getPoolSize())){

            logger.debug(String.format("%s; threads [%d/%d], queue [%d/%d], completed [%d], whitelisted [%d], rejected [%d]",
                    message,
                    threadPoolExecutorHandle.getActiveCount(),
                    threadPoolExecutorHandle.getPoolSize(),
                    threadpoolQueue.size(),
                    queueSize,
                    threadPoolExecutorHandle.getTaskCount(),
                    whitelistedCount,
                    rejectedCount
            ));
        }

    }


    /**
     * Fields allowed in the second where-clause op by determineIfQueryMatchesWhitelist; it is
     * filled by an instance initializer and wrapped to be unmodifiable.
     */
    public static final Set<String> VALID_OP2_FIELD_WHITELIST = Collections.unmodifiableSet(new HashSet<String>(){
        {
            add("http://com.ibm.rdm/navigation#parent");
            add("http://www.ibm.com/xmlns/rdm/rdf/module");
        }
    });

}
