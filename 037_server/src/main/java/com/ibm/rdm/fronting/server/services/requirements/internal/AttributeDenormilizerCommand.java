/*
 * Runs as a request command that makes sure a Jena model of the request body exists in the
 * execution context, then asks the IAttributeDenormalizerHelper service to denormalise it. A model
 * already stored under JENA_MODEL by an earlier step is reused. Otherwise the request entity is
 * read, parsed against a base URL derived from the resource mapping, and stored back so later
 * commands share it. Whether the helper changed the model is published under MADE_CHANGES for
 * later steps. create is the entry point and fixes whether existing denormalised triples are
 * replaced.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandBase;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;

import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

/**
 * A RRSServiceCommand that updates a model to contain the denormalized attributes from the 
 * associated template.
 *
 */
public class AttributeDenormilizerCommand extends RRSCommandBase {
    /**
     * Appended to the base URL only for POST requests, so relative URIs in a posted body resolve
     * under a placeholder path beneath the fronting resource URL.
     */
    private static final String URL_PLACEHOLDER_PATH_FRAGMENT = "/placeholder";
    /**
     * Context key under which execute stores a Boolean telling whether denormalisation altered the
     * model.
     */
    public static String MADE_CHANGES = "MADE_CHANGES";
    
    /**
     * Set only by create and passed unchanged to the helper's denormalize call.
     */
    private boolean removeExistingTriples;
    
    /**
     * Protected Constructor
     * @see com.ibm.rdm.fronting.server.services.requirements.internal.AttributeDenormilizerCommand.create(...)
     * @param context
     */
    protected AttributeDenormilizerCommand(IInternalHttpServiceExecutionContext context) {
        super(context);
    }
    
    /**
     * Creates a new AttributeDenormilizerCommand instance
     * @param context - the http context
     * @param removeExistingTriples - true to remove existing denormalised triples in the model, but 
     * retain the attributes. Otherwise false to only add missing attributes, i.e. those attributes
     * that don't already exist in the model.
     * @return
     */
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
                                            boolean removeExistingTriples) {
        AttributeDenormilizerCommand attributeDenormilizerCommand = new AttributeDenormilizerCommand(context);
        attributeDenormilizerCommand.removeExistingTriples = removeExistingTriples;
        return attributeDenormilizerCommand;
    }
    
    @Override
    protected void validate() throws Exception {
        // No validation required at this moment
    }

    @Override
    protected void execute() throws Exception {
        IInternalHttpServiceExecutionContext httpContext = (IInternalHttpServiceExecutionContext)context;
        Model model = (Model) httpContext.getObject(IInternalHttpServiceExecutionContext.JENA_MODEL);
        
        // The body is parsed only when no earlier command left a model in the context. Reading it
        // drains the entity's content stream, so the parsed model is cached in the context for the
        // commands that follow.
        if (model == null) {
            model = RRMRequirements.initialiseRRMModel();
            
            // Requires that the request carries a body, as the cast to an entity-enclosing request
            // demands.
            byte[] resourceBytes = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest) httpContext.getRequest()).getEntity().getContent());
            try {
                String baseUrl = getBaseUrlForJenaModel(httpContext);
                // A null language makes Jena parse the bytes as RDF/XML, its default syntax.
                model.read(new ByteArrayInputStream(resourceBytes), baseUrl, null);
                context.putObject(IInternalHttpServiceExecutionContext.JENA_MODEL, model);
            } catch (Exception e) {
                // Any parse failure becomes a validation error carrying the parser's message, and
                // no model is stored in the context.
                throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS.bind(ServerMessages.RequirementCommandHelper_12, e.getMessage())));
            }
        }
        
        IAttributeDenormalizerHelper attributeDenormalizerHelper = httpContext.getService(IAttributeDenormalizerHelper.class);
        // The helper both mutates the model in place and reports whether it made a change; the
        // command passes the result on without acting on it.
        boolean changed = attributeDenormalizerHelper.denormalize(httpContext, model, removeExistingTriples);
        context.putObject(MADE_CHANGES, changed);
    }
    
    private String getBaseUrlForJenaModel(IInternalHttpServiceExecutionContext httpContext) throws Exception {
        String method = httpContext.getRequest().getRequestLine().getMethod();
        String baseUrl = RequestUtils.getResourceMapping(httpContext).getRRSFrontingResourceUrl();
        
        // For example, a POST whose fronting URL is U parses with base U/placeholder, while any
        // other method uses U unchanged.
        if (HttpConstants.HttpMethod.POST.name().equals(method)) {
            baseUrl += URL_PLACEHOLDER_PATH_FRAGMENT;
        }
        
        return baseUrl;
    }
}
