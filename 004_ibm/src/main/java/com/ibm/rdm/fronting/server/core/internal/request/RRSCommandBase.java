package com.ibm.rdm.fronting.server.core.internal.request;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.request.async.ICommandStatusSupport;
import com.ibm.rdm.fronting.server.core.request.async.internal.IRRSTrackingCommand;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.service.provider.IModelItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpRequest;

/**
 * Base for service commands: call() runs validate, then execute, then commit or rollback, then
 * lifecycle notifications and perf timing.
 */
public abstract class RRSCommandBase implements IRRSServiceCommand, ICommandStatusSupport {
    
    private RRSCommandStatus status;
    /**
     * Copy-on-write so listeners may be registered while call() is iterating them.
     */
    private List<IRRSCommandLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<IRRSCommandLifecycleListener>();
    private IRRSTrackingCommand statusListener;
    
    protected InternalHttpExecutionContext context;
    private RMRestResponse response;
    /**
     * When set, execute() runs while holding this object's monitor, serializing commands that
     * share it.
     */
    protected Object syncOn;
    protected boolean inTx;
    protected boolean commitVvcChangeSetAfterExec;
    private static final PerfLog.ProfilingLogger perfLogger = PerfLog.getPerfLogger(RRSCommandBase.class);
    
    private RestParams restParams;
    
    protected RRSCommandBase(RestParams params){
        this.restParams = params;
        init();
    }
    
    protected RRSCommandBase(InternalHttpExecutionContext context){
        this.context = context;
        init();
    }
    
    private void init(){
        // Change sets are committed after execution by default; subclasses or callers must opt out
        // explicitly.
        commitVvcChangeSetAfterExec = true;
        if (this.context != null){
            // Only commands built from a context get a shared JFSServices; getJfsServices builds a
            // fresh one otherwise.
            this.context.putObject("jfsServices", new JFSServices(context));
        }
    }
    
    public RRSCommandBase setRestParams(RestParams restParams) {
        this.restParams = restParams;
        return this;
    }

    /**
     * Retrieves the restParams associated with this command.
     * @return the restParams
     */
    @Override
    public RestParams getRestParams() {
        if (restParams == null){
            // Falls back to the context's params, which may create a fake context when none was
            // given.
            restParams = getContext().getRestParams();
        }
        return restParams;
    }

    /**
     * Sets the response to be populated by this command as it executes
     * @param response the response
     */
    public void setResponse(RMRestResponse response) {
        this.response = response;
    }
    
    /**
     * Retrieves the response to be populated by this command as it executes
     * @return the response
     */
    public RMRestResponse getResponse() {
        // Lazily creates an empty response so callers never see null.
        if (response == null) { 
            this.response = new RMRestResponse(); 
        }
        return response;
    }
    
    /**
     * Retrieves the associated http request with this command.
     * @return the request
     */
    @Override
    public HttpRequest getRequest() {
        return getContext().getRequest();
    }

    /**
     * Retrieves the performance logger to be used for this command.
     * @return the logger
     */
    public PerfLog.ProfilingLogger getLogger() {
        return perfLogger;
    }

    public RRSCommandStatus getStatus() {
        return status;
    }
    
    public void setStatus(RRSCommandStatus commandStatus){
        this.status = commandStatus;
    }

    public void registerLifecycleListener(IRRSCommandLifecycleListener listener) {
        this.lifecycleListeners.add(listener);
    }

    /**
     * Publishes the command's current status and percentage progress to the UI polling for status
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     * @param percentageComplete The percentage complete the request is in its current execution status
     */
    protected void publishStatus(String status, String il8nStatus, int percentageComplete) {
        if (statusListener != null) {
            statusListener.onCommandStatus(status, il8nStatus, percentageComplete);
        }
    }
    
    /**
     * Publishes the command's current status and a model to the listener which can add to the status properties on the tracking item.
     * Protected to allow usage at subclass level only.
     * @param status The high-level, user visible status
     * @param il8nStatus The low level hint as to what is happening
     * @param jfsServices A jfs services instance that can be used to create status properties
     * @param model The model to add status properties to
     * @param addPropertiesToTrackerModel set to true if the model should be added to the returned tracker model.
     */
    protected void publishStatus(String status, String il8nStatus, IJFSServices jfsServices, Model model, boolean addPropertiesToTrackerModel) {
        if (statusListener != null) {
           statusListener.onCommandStatus(status, il8nStatus, jfsServices, model, addPropertiesToTrackerModel);
        }
    }

    /**
     * Publishes the command's current status and percentage progress to the UI polling for status
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     * @param percentageComplete The percentage complete the request is in its current execution status
     * @param jfsServices A jfs services instance that can be used to create status properties
     * @param model The model to add status properties to
     */
    protected void publishStatus(String status, String il8nStatus, int percentageComplete, IJFSServices jfsServices, Model model) {
        publishStatus(status, il8nStatus, percentageComplete, jfsServices, model, false);
    }
    
    /**
     * Publishes the command's current status and percentage progress to the UI polling for status
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     * @param percentageComplete The percentage complete the request is in its current execution status
     * @param jfsServices A jfs services instance that can be used to create status properties
     * @param model The model to add status properties to
     * @param addPropertiesToTrackerModel set to true if the model should be added to the returned tracker model.
     */
    protected void publishStatus(String status, String il8nStatus, int percentageComplete, IJFSServices jfsServices, Model model, boolean addPropertiesToTrackerModel) {
        if (statusListener != null) {
           // The addPropertiesToTrackerModel flag is not passed on to the listener here.
           statusListener.onCommandStatus(status, il8nStatus, percentageComplete, jfsServices, model);
        }
    }
    
    
    /**
     * Publishes the command's current status to the UI polling for status (without a percentage)
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     */
    protected void publishStatus(String status, String il8nStatus) {
        if (statusListener != null){ statusListener.onCommandStatus(status, il8nStatus); }
    }
    
    /**
     * Publishes the command's end status and the location of the response body to the UI polling for status
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     */
    protected void publishCompletion(String status, String il8nStatus, String resultUri) {
        if (statusListener != null) {
            statusListener.onCommandCompletion(status, il8nStatus, resultUri, null);
        }
    }
    
    /**
     * Publishes the command's end status and the location of the response body to the UI polling for status
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     * @param appendPercentageToStatus true if the percentage should be appended to the status and hint
     */
    protected void publishCompletion(String status, String il8nStatus, String resultUri, boolean appendPercentageToStatus) {
        if (statusListener != null) {
        	statusListener.onCommandCompletion(appendPercentageToStatus, status, il8nStatus, resultUri, null);
        }
    }
    
    /**
     * Publishes the command's end status and the location of the response body to the UI polling for status
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     */
    protected void publishCompletion(String status, String il8nStatus, String resultUri, Model model) {
        if (statusListener != null) { statusListener.onCommandCompletion(status, il8nStatus, resultUri, model); }
    }
    
    /**
     * Publishes the command's end status and the location of the response body to the UI polling for status
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     */
    protected void publishCompletion(String status, String il8nStatus, String resultUri, Model model, boolean addPropertiesToTrackerModel) {
        if (statusListener != null) { statusListener.onCommandCompletion(status, il8nStatus, resultUri, model, addPropertiesToTrackerModel); }
    }
    
    /**
     * Publishes the command's end status and the location of the response body to the UI polling for status
     * @param appendPercentage boolean true if the percentage should be appended to the status and hint
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     */
    protected void publishCompletion(boolean appendPercentage, String status, String il8nStatus, String resultUri, Model model) {
        if (statusListener != null) { statusListener.onCommandCompletion(appendPercentage, status, il8nStatus, resultUri, model); }
    }
    
    /**
     * Publishes the command's error status and the exception to the UI polling for status
     * @param status The high-level, user-visible status
     * @param il8nStatus The low level hint as to what is happening
     */
    protected void publishCompletionWithError(String status, String il8nStatus, Exception ex) {
       if (statusListener != null){ statusListener.onCommandError(status, il8nStatus, ex); }
    }
    
    /**
     * Sets the status listener for a command
     * @param statusListener The listener to add
     */
    public void setCommandStatusListener(IRRSTrackingCommand statusListener) {
        this.statusListener = statusListener;
    }

    protected IRRSTrackingCommand getCommandStatusListener() {
        return this.statusListener;
    }

    @Override
    public RRSCommandResult call() throws Exception {
        
        PerfLog perf = PerfLog.getInstanceForLogger(getLogger(), this, "call", null, true);
        // Validation failures are thrown before any listener runs, so neither Running nor Complete
        // is published and afterRequestProcessing is skipped.
        try {
            validate();
        } catch (Exception ex) {
            throw (Exception)perf.endTiming(ex);
        }
        boolean runFinally = true;
        try {
            for (IRRSCommandLifecycleListener listener : lifecycleListeners){
                listener.onCommandStateChanged(RRSCommandStatus.Running, this);
            }
            
            if (syncOn == null) {
                perf.startTiming("execute");
                execute();
            } else {
                perf.startTiming("sync-execute");
                synchronized(syncOn) {
                    execute();
                }
            }
            
            // Commit is only reached if execute() returned normally.
            if (inTx){
                commitTransaction();
            }
                
            if (commitVvcChangeSetAfterExec){
                commitVvcChangeSet();
            }
        } catch(Throwable ex){
            perfLogger.error("Exception executing commmand", ex);
            if (inTx){
                rollbackTransaction();
            }
            
            if (commitVvcChangeSetAfterExec){
                rollbackVvcChangeSet();
            }
            
            perf.endTiming(ex);
            if (ex instanceof Exception) {
                throw (Exception)ex;
            } else if (ex instanceof AssertionError) {
                // afterRequestProcessing is skipped for assertion failures
                runFinally = false;
                throw (AssertionError)ex;
            } else if (ex instanceof Error) {
                throw (Error)ex;
            } else {
                // Reached only for a Throwable that is neither Exception nor Error, which must be
                // wrapped to fit the throws clause.
                throw new RuntimeException(ex);
            }
        } finally {
            if (runFinally){
                afterRequestProcessing();
            }
            // Complete is published even when execution failed, so listeners cannot infer success
            // from it.
            for (IRRSCommandLifecycleListener listener : lifecycleListeners){
                listener.onCommandStateChanged(RRSCommandStatus.Complete, this);
            }
            perf.endTiming();
        }
        
        // Only returned on success; failures propagate as exceptions instead.
        return new RRSCommandResult(RRSCommandStatus.Complete);
    }
    
    protected abstract void validate() throws Exception;
    
    protected abstract void execute() throws Exception;
    
    /**
     * Starts a transaction. call this at the beginning of any command which needs transactional control logic.
     * Subclasses must use this method and {@link #commitTransaction()} and {@link #rollbackTransaction()} 
     * in order to have the transaction function as expected. {@link #afterRequestProcessing()}
     * will be called
     */
    protected void beginTransaction(){
        this.inTx = true;
    }
    
    /**
     * Commits the current transaction by ending it.
     * {@link #afterRequestProcessing()} will be called
     */
    protected void commitTransaction(){
        this.inTx = false;
    }
    
    protected void commitVvcChangeSet(){
        RestParams restParams = getRestParams();
        // Change sets are touched only for async requests that are not GET or HEAD.
        if (restParams == null || "GET".equals(restParams.getMethod()) || "HEAD".equals(restParams.getMethod()) || !restParams.getIsAsync()){
            return;
        }
        String mappingChangeSet = restParams.getMappingChangeSet();
        if (mappingChangeSet == null || mappingChangeSet.isEmpty()){
            return;
        }
        MappingParameters p = (MappingParameters) getRestParams().init(new MappingParameters());
        if (p.getConfigurationUri() == null){
            // The configuration is copied from the request parameter into the header so the
            // mapping service sees it; the header is added, not replaced, and a fake context is
            // built from the rest params when none was given.
            String configuration = RequestUtils.getFirstParameterValue(getRequest(), "vvc.configuration");
            p.setConfigurationUri(configuration);
            getRequest().addHeader("vvc.configuration", configuration);
        }

        IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
        mappingService.commit(p);

    }

    /**
     * Rolls back the current changeset if one was modified. This should be called if an exception occurs during 
     * execution. Calling this method will cause all changes to be rolled back to the store.
     */
    protected void rollbackVvcChangeSet(){
        RestParams restParams = getRestParams();
        if (restParams == null || "GET".equals(restParams.getMethod()) || "HEAD".equals(restParams.getMethod()) || !restParams.getIsAsync()){
            return;
        }
        String mappingChangeSet = restParams.getMappingChangeSet();
        if (mappingChangeSet == null || mappingChangeSet.isEmpty()){
            return;
        }
        MappingParameters p = (MappingParameters) getRestParams().init(new MappingParameters());
        if (p.getConfigurationUri() == null){
            String configuration = RequestUtils.getFirstParameterValue(getRequest(), "vvc.configuration");
            p.setConfigurationUri(configuration);
            getRequest().addHeader("vvc.configuration", configuration);
        }

        IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
        mappingService.rollbackMappings(p);
    }
    
    
    /**
     * Rolls back the current transaction, if any, by ending it.
     * This should be called if an exception occurs during execution.
     */
    protected void rollbackTransaction(){
        // Only clears the flag; any real rollback work must be done by subclasses.
        this.inTx = false;
    }

	/**
	 * The method should be overridden to handle items which need to executed after the servlet container or filter
	 * returns.  For example, dispatcher requests and destroys the lifecycle of a request when it's response is flushed
	 * to the network.  If any cleanup steps are required after the request has been flushed of data for the current request
	 * they should be executed here.
	 */
	protected void afterRequestProcessing() {}

    @Override
    public InternalHttpExecutionContext getContext() {
        if( context == null ) {
            // must be batch calling a single request in a command
            context = FakeContext.fakeContext(restParams);
        }
        return context;
    }

    @Override
    public IJFSServices getJfsServices() {
        if(this.context != null){
            return (IJFSServices) this.context.getObject("jfsServices");
        }
        return new JFSServices(this.getRestParams());
    }
    
    @Override
    public void setCommitVvcChangeSetAfterExecution(boolean commit) {
        commitVvcChangeSetAfterExec = commit;
    }
    
    /**
     * Sets the locking object to sync on during execution of the service
     * @param syncOn The object (e.g. this, String, etc) to sync on
     */
    public void setSyncOn(Object syncOn) {
        this.syncOn = syncOn;
    }
    
    protected boolean is06Aware(){
        return false;
    }
    
    protected IModelItem getModelItem() throws Exception{
        return null;
    }
}
