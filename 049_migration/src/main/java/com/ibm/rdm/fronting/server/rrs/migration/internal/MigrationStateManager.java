/*
 * Tracks this server's repository migration state by reading and writing the JTS migration
 * progress REST service and caching the last reading. updateMigrationStatus is the one method that
 * fills the cached MigrationStatus snapshot from the server. It GETs the application status,
 * parses the XML reply with the inner SAX handler and replaces the snapshot. initialize, the two
 * isRepositoryMigration checks and setJtsMigrationState (after each POST) all call it. notifyEvent
 * walks a fixed sequence of events: it checks the cached state before a step, then either sets the
 * next state locally or posts a new state to the JTS. submitMigration records the async command
 * whose presence gates the INITIALISED event, isRepositoryMigrationRequired and getTaskTrackerUri.
 */
package com.ibm.rdm.fronting.server.rrs.migration.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInitializableService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds mutable state without synchronization apart from taskStatusModel, so callers share one
 * cached status snapshot and one submitted command.
 */
public class MigrationStateManager  implements IMigrationStateManager, IInitializableService{

    /**
     * Last snapshot read from the JTS or set by notifyEvent; null until the first successful read,
     * and any local change is overwritten by the next read.
     */
    private MigrationStatus migrationStatus = null;
    /**
     * Non-null once submitMigration has run; it makes isRepositoryMigrationRequired return false
     * and enables INITIALISED and getTaskTrackerUri.
     */
    private IAsyncRRSCommandResult asyncCommandResult = null;
    private final IInternalServiceProvider internalServiceProvider;
    private boolean inDevel = false;
    /**
     * Volatile so a model set by one thread is visible to readers on other threads; nothing else
     * in this class reads it.
     */
    private volatile Model taskStatusModel = null;
    
    /**
     * This provider, not the one passed to initialize, supplies the HTTP clients and configuration
     * used by updateMigrationStatus and getTaskTrackerUri.
     */
    public MigrationStateManager(IInternalServiceProvider internalServiceProvider){
        this.internalServiceProvider = internalServiceProvider;
    }
    
    /**
     * Loads the initial status and, when inDevel is set and the state is not PENDING, resets the
     * JTS tracking through a request context built here, since no incoming request exists at
     * startup.
     */
    public void initialize(IInternalServiceProvider serviceProvider) {
        //TODO there must be a better way of doing this.
        HttpEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(new byte[0]), 0);
        BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.DELETE.name(),
                "");
        httpRequest.addHeader(new BasicHeader("DoorsRP-Request-Type", "private"));
        httpRequest.setEntity(httpEntity);
        StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200,
                "Unable to create the application data");
        HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);
        try{
            // The temporary context gives setJtsMigrationState a request to forward and a service
            // lookup for the configuration.
            IInternalHttpServiceExecutionContext tempContext = new InternalHttpExecutionContext(serviceProvider, httpRequest, httpResponse);
            try{
                updateMigrationStatus(true);
            }catch(Exception e){
                // updateMigrationStatus wraps every failure in a RuntimeException, so the original
                // exception is the cause; only an IllegalArgumentException cause ends
                // initialization quietly. Any other failure is swallowed and the method continues,
                // possibly with migrationStatus still null.
                if(e instanceof RuntimeException && e.getCause() != null && e.getCause() instanceof IllegalArgumentException){
                    //give up on initialisation when the status lookup failed with an IllegalArgumentException
                    return;
                }
            }
            // First tells the JTS the migration failed, then asks it to start tracking online
            // migration status again. Both POSTs reread the status, and a final read captures the
            // state after both.
            if(inDevel && migrationStatus != null && MigrationState.PENDING != migrationStatus.migrationState){
                IConfig configServices = tempContext.getService(IConfig.class);
                String uri = new StringBuilder(String.valueOf(configServices.getJFSServerURL())).append("/service/com.ibm.team.repository.migration.IMigrationProgressRestService/migrationFailed"). toString();
                setJtsMigrationState(tempContext, uri);
                uri = new StringBuilder(String.valueOf(configServices.getJFSServerURL())).append("/service/com.ibm.team.repository.migration.IMigrationProgressRestService/startTrackingOnlineMigrationStatus?applicationName="). toString();
                setJtsMigrationState(tempContext, uri);
                updateMigrationStatus(true);
            }
        }catch(Exception e){
            // Any failure in the reset steps surfaces to the caller unchecked.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns null both when no status has been read yet and when the snapshot holds no state, so
     * callers cannot tell the two apart.
     */
    public MigrationState getCurrentState() {
        if(migrationStatus != null && migrationStatus.migrationState != null){
            return migrationStatus.migrationState;
        }
        return null;
    }

    /**
     * Stores the command without checking it; passing null clears the submission.
     */
    public void submitMigration(IAsyncRRSCommandResult asyncCommandResult) {
        this.asyncCommandResult = asyncCommandResult;
    }

    /**
     * Reads the status on first use; a failed read propagates as RuntimeException. The result is
     * true only when the JTS reports PENDING and no migration command has been submitted yet.
     */
    public boolean isRepositoryMigrationRequired() {
        if(migrationStatus == null){
            updateMigrationStatus(true);
        }
        if(MigrationState.PENDING == migrationStatus.migrationState && asyncCommandResult == null){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Same lazy first read as isRepositoryMigrationRequired; true only for the FAIL state.
     */
    public boolean isRepositoryMigrationFailed() {
        if(migrationStatus == null){
            updateMigrationStatus(true);
        }
        if(MigrationState.FAIL == migrationStatus.migrationState){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * The flag picks the pre-authorized client; each call site in this class passes true. On
     * success the cached snapshot is replaced whole, and on any failure it is left as it was and a
     * RuntimeException is thrown.
     */
    private void updateMigrationStatus(boolean usePreAuthedUser) {
        IHttpClientWrapperService httpClient = usePreAuthedUser ? internalServiceProvider.getService(IPreAuthorizedHttpClientWrapperService.class) : internalServiceProvider.getService(IHttpClientWrapperService.class);
        IConfig configServices = internalServiceProvider.getService(IConfig.class);

        // String.valueOf turns a null server URL into the text "null", so the request goes to a
        // malformed URL instead of failing here.
        String jtsMigrationStatusUrl = new StringBuilder(String.valueOf(configServices.getJFSServerURL())).append("/service/com.ibm.team.repository.migration.IMigrationProgressRestService/applicationMigrationStatus"). toString();
        HttpEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(new byte[0]), 0);
        BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.GET.name(),
                jtsMigrationStatusUrl);
        httpRequest.setEntity(httpEntity);
        HttpResponse httpResponse = null;
        try{
            httpResponse = httpClient.getResource(jtsMigrationStatusUrl, httpRequest);
            // Any status other than exactly 200, including other 2xx codes, is reported as an
            // UnexpectedResponseException, wrapped below.
            if(200 != httpResponse.getStatusLine().getStatusCode()){
                throw new UnexpectedResponseException(httpResponse);
            }else{
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(false);
                // External general and parameter entities are turned off, so entity references in
                // the reply are not fetched from outside sources.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();
                // The handler only keeps fields that follow a method element whose text is
                // getApplicationMigrationStatus; fields the reply lacks stay null in the new
                // snapshot.
                MigrationStatusHandler migrationStatusHandler = new MigrationStatusHandler("getApplicationMigrationStatus");
                parser.parse(httpResponse.getEntity().getContent(), migrationStatusHandler);
                migrationStatus = new MigrationStatus(migrationStatusHandler.applicationName, migrationStatusHandler.state, migrationStatusHandler.startTime);
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally{
            // The response is released whether parsing succeeded or not; errors while releasing
            // are dropped so they cannot hide the main result.
            if(httpResponse != null){
                try{
                    httpClient.finalizeResponse(httpResponse);
                }catch(Exception e){
                    //failures while releasing the response are ignored
                }
            }
        }
    }
    
    /**
     * Expects migrationStatus to have been loaded already, because it is dereferenced without a
     * null check. A cached PENDING state answers false without any HTTP call.
     */
    public boolean isMigrationInProgress(IInternalHttpServiceExecutionContext httpContext) {
        if(MigrationState.PENDING == migrationStatus.migrationState){
            return false;
        }
        // Unlike the status read, this uses the plain client and forwards the caller's own
        // request, so the call is made in the context of that request.
        IHttpClientWrapperService httpClient = httpContext.getService(IHttpClientWrapperService.class);
        IConfig configServices = httpContext.getService(IConfig.class);        
        String jtsMigrationStatusUrl = new StringBuilder(String.valueOf(configServices.getJFSServerURL())).append("/service/com.ibm.team.repository.migration.IMigrationProgressRestService/isMigrationInProgress"). toString();
        HttpResponse httpResponse = null;
        try{
            httpResponse = httpClient.getResource(jtsMigrationStatusUrl, httpContext.getRequest());
            if(200 != httpResponse.getStatusLine().getStatusCode()){
                throw new UnexpectedResponseException(httpResponse);
            }else{
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(false);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();
                MigrationStatusHandler migrationStatusHandler = new MigrationStatusHandler("getIsMigrationInProgress");
                parser.parse(httpResponse.getEntity().getContent(), migrationStatusHandler);
                // parseBoolean is true only for the text true in any letter case. A reply without
                // a matching value element leaves the handler's empty default, which gives false.
                return Boolean.parseBoolean(migrationStatusHandler.responseValue);
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally{
            if(httpResponse != null){
                try{
                    httpClient.finalizeResponse(httpResponse);
                }catch(Exception e){
                    //failures while releasing the response are ignored
                }
            }
        }
    }

    /**
     * Advances the migration one event at a time. Steps that set the cached state locally skip the
     * server, while steps that post to the JTS take their new state from the reread done in
     * setJtsMigrationState.
     */
    public void notifyEvent(IInternalHttpServiceExecutionContext httpContext, MigrationEvent migrationEvent) throws MigrationStateException {
        IConfig configServices = httpContext.getService(IConfig.class);
        switch(migrationEvent){
            // Requires an earlier submitMigration; the move to MIGRATING_DASHBOARDS is local and
            // keeps the cached application name and start time.
            case INITIALISED:{
                //we have assumed that something has called submitMigration
                if(asyncCommandResult == null){
                    //we are not currently being triggered to migrate
                    throw new MigrationStateException(MigrationEvent.INITIALISED); 
                }
                migrationStatus = new MigrationStatus(migrationStatus.applicationName, MigrationState.MIGRATING_DASHBOARDS.name(), migrationStatus.startTime);
                break;
            }case DASHBOARDS_MIGRATED:{
                // Accepted only right after INITIALISED has set MIGRATING_DASHBOARDS, unless a
                // reread has replaced that local state meanwhile.
                if(MigrationState.MIGRATING_DASHBOARDS != migrationStatus.migrationState){
                    throw new MigrationStateException(MigrationEvent.DASHBOARDS_MIGRATED);
                }
                migrationStatus = new MigrationStatus(migrationStatus.applicationName, MigrationState.MIGRATING_REPOSITORY.name(), migrationStatus.startTime);
                break;
            }case FAIL:{
                // Posts failure from any state; there is no precondition on the cached state.
                String uri = new StringBuilder(String.valueOf(configServices.getJFSServerURL())).append("/service/com.ibm.team.repository.migration.IMigrationProgressRestService/migrationFailed"). toString();
                setJtsMigrationState(httpContext, uri);
                break;
            }case INDEXING:{
                // Requires MIGRATING_REPOSITORY, which only DASHBOARDS_MIGRATED sets. After the
                // POST and its reread, the cached state is overwritten locally with INDEXING.
                if(MigrationState.MIGRATING_REPOSITORY != migrationStatus.migrationState){
                    throw new MigrationStateException(MigrationEvent.INITIALISED);
                }
                String uri = new StringBuilder(String.valueOf(configServices.getJFSServerURL())).append("/migrationStatus/updateMigrationStatus?migrationState=FINALIZATION_IN_PROGRESS"). toString();
                setJtsMigrationState(httpContext, uri);
                //TODO wait here for the index task to complete.
                migrationStatus = new MigrationStatus(migrationStatus.applicationName, MigrationState.INDEXING.name(), migrationStatus.startTime);;
                break;
            }case AUTOMATED_VERIFICATION:{
                // No state check and no local update, so the cached state is whatever the reread
                // after the POST returns.
                String uri = new StringBuilder(String.valueOf(configServices.getJFSServerURL())).append("/migrationStatus/updateMigrationStatus?migrationState=VERIFICATION_IN_PROGRESS"). toString();
                setJtsMigrationState(httpContext, uri);
                //TODO wait here for the indexing to complete.
                break;
            }case MANUAL_VERIFICATION:{
                // Set locally with no check and no server call; SUCCESS depends on this state
                // being cached.
                migrationStatus = new MigrationStatus(migrationStatus.applicationName, MigrationState.MANUAL_VERIFICATION.name(), migrationStatus.startTime);;
                break;
            }case SUCCESS:{
                // For example, calling SUCCESS after AUTOMATED_VERIFICATION without
                // MANUAL_VERIFICATION in between throws here, unless the reread state happens to
                // be MANUAL_VERIFICATION.
                if(MigrationState.MANUAL_VERIFICATION != migrationStatus.migrationState){
                    throw new MigrationStateException(MigrationEvent.MANUAL_VERIFICATION);
                }
                String uri = new StringBuilder(String.valueOf(configServices.getJFSServerURL())).append("/service/com.ibm.team.repository.migration.IMigrationProgressRestService/migrationCompletedSuccessfully"). toString();
                setJtsMigrationState(httpContext, uri);
                break;
            }default:{
                // Reached for any event value that has no case above.
                throw new IllegalStateException(Messages.MigrationStateManager_0);
            }
        }
    }

    /**
     * Posts an empty form body with the pre-authorized client to a state URL. It rereads the
     * status whether or not the POST succeeded, so the cache follows the server after every
     * attempt.
     */
    private void setJtsMigrationState(IInternalHttpServiceExecutionContext httpContext, String jtsStateUrl){
        IHttpClientWrapperService httpClient = (IHttpClientWrapperService)httpContext.getService(IPreAuthorizedHttpClientWrapperService.class);
        HttpResponse httpResponse = null;
        try{
            Map<String, String> headers = new HashMap<String, String>();
            // The caller's request and an empty header map are passed along with the empty
            // form-encoded body.
            httpResponse = httpClient.postResource(jtsStateUrl, "", "application/x-www-form-urlencoded", null, httpContext.getRequest(), headers);
            if(200 != httpResponse.getStatusLine().getStatusCode()){
                throw new UnexpectedResponseException(httpResponse);
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally{
            // The refresh runs before the response is released; if the refresh itself throws, that
            // exception is the one the caller sees.
            updateMigrationStatus(true);
            if(httpResponse != null){
                try{
                    httpClient.finalizeResponse(httpResponse);
                }catch(Exception e){
                    //failures while releasing the response are ignored
                }
            }
        }
    }
    
    /**
     * Immutable snapshot of one status reading; a state change is made by building a new instance.
     */
    private static class MigrationStatus{

        private final String applicationName;
        private final MigrationState migrationState;
        private final String startTime;
        
        public MigrationStatus(String applicationName, String state, String startTime){
            this.applicationName = applicationName;
            // The state arrives as text, either from the XML reply or from an enum name in
            // notifyEvent, and is turned into the enum through forLiteral.
            this.migrationState = MigrationState.forLiteral(state);
            this.startTime = startTime;
        }
    }
    
    /**
     * Collects the text of each element and keeps a field only after a method element naming the
     * required method. For example, method getIsMigrationInProgress followed by value true leaves
     * responseValue as true.
     */
    private static class MigrationStatusHandler extends DefaultHandler{
        private String methodName = null;
        private StringBuilder characterBuffer = new StringBuilder();
        private String responseValue = ""; //$NON-NLS-1$
        private final String requiredMethodName;
        private String applicationName = null;
        private String state = null;
        private String startTime = null;
        
        public MigrationStatusHandler(String requiredMethodName){
            this.requiredMethodName = requiredMethodName;
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Clearing the buffer at each element start keeps text from sibling elements out of
            // the next value.
            characterBuffer = new StringBuilder();
        }
        
        @Override
        public void characters(char ch[], int start, int length) throws SAXException{
            characterBuffer.append(ch, start, length);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException{
            // A later method element with another name stops capture, but fields already captured
            // keep their values.
            if("method".equals(qName)){ //$NON-NLS-1$
                methodName = characterBuffer.toString();
            }else if(requiredMethodName.equals(methodName) && "value".equals(qName)){ //$NON-NLS-1$
                responseValue = characterBuffer.toString();
            }else if(requiredMethodName.equals(methodName) && "applicationName".equals(qName)){ //$NON-NLS-1$
                applicationName = characterBuffer.toString();
            }else if(requiredMethodName.equals(methodName) && "state".equals(qName)){ //$NON-NLS-1$
                state = characterBuffer.toString();
            }else if(requiredMethodName.equals(methodName) && "startTime".equals(qName)){ //$NON-NLS-1$
                startTime = characterBuffer.toString();
            }
        }
    }

    /**
     * Returns null when no migration command has been submitted. Otherwise the URL is built from
     * the front-side URL, so a front-side URL X yields X/rrm-migration?status=true.
     */
    public String getTaskTrackerUri() {
        if(asyncCommandResult == null){
            //this means that we have no migration task to report to you about
            return null;
        }
        IConfig config = internalServiceProvider.getService(IConfig.class);
        String taskTrackerUrl = new StringBuilder(String.valueOf(config.getRDMFrontSideURL())).append("/").append("rrm-migration?status=true").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        return taskTrackerUrl;
    }
    
    /**
     * Stores the model as given; getTaskStatusModel returns this same reference.
     */
    public void setTaskStatusModel(Model taskStatusModel){
        this.taskStatusModel = taskStatusModel;
    }
    
    public Model getTaskStatusModel(){
        return taskStatusModel;
    }
}
