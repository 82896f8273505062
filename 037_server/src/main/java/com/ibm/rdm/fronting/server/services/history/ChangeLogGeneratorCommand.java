/*
 * Runs a change log generator and stores its model as a new history resource through the JFS
 * services within the given change set. execute builds the model, converts its URIs against a
 * history URI, then posts the bytes as RDF/XML. If the post throws or answers anything other than
 * 201 Created, the change set is rolled back. The status of the post stays readable through
 * getStatusCode.
 */
package com.ibm.rdm.fronting.server.services.history;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.internal.RRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ChangeLogGeneratorCommand extends RRSHttpCommandBase {
    private final ChangeSet changeSet;
    private final IChangeLogGenerator changeLogGenerator;
    /**
     * Stays -1 when no model was produced or createResource threw before a response came back.
     */
    private int statusCode = -1;

    public static ChangeLogGeneratorCommand create(
            IInternalHttpServiceExecutionContext context,
            IInternalDomainService domainService,
            IChangeLogGenerator changeLogGenerator,
            ChangeSet changeSet) {
        return new ChangeLogGeneratorCommand(context, domainService, changeLogGenerator, changeSet);
    }
    
    protected ChangeLogGeneratorCommand(IInternalHttpServiceExecutionContext context,
            IInternalDomainService domainService, IChangeLogGenerator changeLogGenerator, ChangeSet changeSet) {
        super(context, domainService);
        this.changeLogGenerator = changeLogGenerator;
        this.changeSet = changeSet;
    }

    @Override
    protected void execute() throws Exception {
        // Create a model for the change log data
        Model model = null;
        // A failing generator is printed to standard error and treated like one that returned
        // null: nothing is stored and the change set is left alone.
        try {
            model = changeLogGenerator.createChangeLog();
        } catch (Exception e) {
            System.err.println("Could not create model: " + changeLogGenerator.getClass().getCanonicalName());
            e.printStackTrace();
        }
        
        if(model == null) {
            return;
        }
        
        // Create a URI for the change log resource
        IConfig config = context.getService(IConfig.class);
        // The last path segment is the literal text placeholder; this URI only serves as an
        // argument to the conversion below.
        String historyURI = config.getRDMFrontSideURL() + "/" + RRCConstants.Service.History.getName() + "/" + "placeholder";
        
        byte[] adaptedModelBytes = RRMModelUtil.convertModelURIsToRelative("http://emptyAboutUrlWorkaround", historyURI,  model);
        
        // Everything is created return the result as a ChangeLog resource
        IConfig configService = context.getService(IConfig.class);
        String frontingServerUrl = configService.getRDMFrontSideURL();
        String jfsStorageUrl = configService.getJFSStorageUrl();
        IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
        // Mapping with an empty path under the History service info, built from the front side and
        // JFS storage URLs and passed to createResource.
        IRRSResourceMapping resourceMapping = new RRSResourceMapping(
                        "", serviceInfoRegistry.getServiceInfo(RRCConstants.Service.History.name()), frontingServerUrl, jfsStorageUrl);

        IJFSServices services = ((IInternalHttpServiceExecutionContext) context).getJFSServices(domainService);
        
        HttpResponse httpResponse = null;
        Exception commitException = null;
        String locationUrl = null;
        try {
            // Create the new history resource
            httpResponse = services.createResource(changeSet, resourceMapping, null, HttpContentTypes.RdfXml.getMimeType(), adaptedModelBytes);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            // Location is preferred; otherwise the Content-Location value is taken with everything
            // from its first '?' cut off.
            if(httpResponse.getFirstHeader("Location") == null) {
                locationUrl = httpResponse.getFirstHeader("Content-Location").getValue().split("\\?")[0];
            } else {
                locationUrl = httpResponse.getFirstHeader("Location").getValue();
            }
        } catch(Exception e) {
            commitException = e;;
        } finally {
            // Runs whether or not creation threw, so the response is handed back to the JFS
            // services in both cases.
            services.finalizeResponse(httpResponse);
        }
        
        // A rollback whose status is non-null and not ROLLED_BACK becomes a bad request exception,
        // while a null status is accepted. Without a change set a thrown exception is only
        // printed, and a non-201 status with no exception passes silently.
        if (commitException != null || HttpStatus.SC_CREATED !=  httpResponse.getStatusLine().getStatusCode()) {
            if (changeSet != null) {
                String changeSetReport = ((IInternalHttpServiceExecutionContext) context).getJFSServices(domainService).rollbackChangeSet(changeSet);
                String changeStatus = ((IInternalHttpServiceExecutionContext) context).getJFSServices(domainService).getChangeStatus(changeSetReport);
                if (changeStatus != null && (!ChangeSet.Outcome.ROLLED_BACK.getLiteral().equals(changeStatus))) {
                    throw RRSException.newBadRequestException("Rollback failed");
                }
            } else if (commitException != null) {
                commitException.printStackTrace();
            }
        }
    }

    /**
     * No preconditions are checked before execute.
     */
    @Override
    protected void validate() throws Exception {
        return;
    }
    
    public int getStatusCode() {
        return statusCode;
    }
}
