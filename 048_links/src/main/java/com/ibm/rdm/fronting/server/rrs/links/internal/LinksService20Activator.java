/*
 * OSGi bundle activator for the links service. On start it stores itself as the static instance
 * before delegating to RRSActivator. Its overridden hooks register the link helper, diff,
 * validator and query-utility services, attach validators to the Link and link-end constraint
 * classes, and describe the service to the service-info registry.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.rrs.links.internal.change.LinkDiffService;
import com.ibm.rdm.fronting.server.rrs.links.validation.LinkCreationValidator;
import com.ibm.rdm.fronting.server.rrs.links.validation.LinkEndAttributeValidator;
import com.ibm.rdm.fronting.server.rrs.links.validation.LinkResourceValidator;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.links.IInternalLinksHelper;
import com.ibm.rdm.fronting.server.services.links.IInternalOslcLinksHelper;
import com.ibm.rdm.fronting.server.services.links.ILinkQueryUtil;

import org.osgi.framework.BundleContext;

public class LinksService20Activator extends RRSActivator
{

    /**
     * These values are passed as they stand to createServiceInfo in registerServiceInfo.
     */
    private final String LINK_SERVICE_NAME                  = "Link";   
    private final String LINK_SERVICE_FRONTING_NAME         = RRCConstants.Service.Links.getName();
    private final String LINK_SERVICE_JFS_STORAGE_NAME      = RRCConstants.Service.Links.getNamespace();
    private final String LINK_SERVICE_DISPLAY_NAME          = "RRS Traceability Links Service";
    private final String LINK_SERVICE_DESCRIPTION           = "Maintains Traceability Links in RRS."; 
    
    private static LinksService20Activator                 instance;

    @Override
    public void start(BundleContext context) throws Exception
    {
        // Assigned before super.start, so getInstance already returns this object during anything
        // super.start runs.
        instance = this;
        super.start(context);
    }

    @Override
    public void registerServices()
    {
        // register OSLC link helper service
        IInternalOslcLinksHelper oslcHelperSercvice = new InternalOslcLinksHelper(this);
        // Both helper interfaces are served by InternalOslcLinksHelper, but as two separate
        // instances, each built with this activator.
        registerService(IInternalOslcLinksHelper.class.getName(), oslcHelperSercvice);

        // register internal link helper
        IInternalLinksHelper internalLinks = new InternalOslcLinksHelper(this);
        registerService(IInternalLinksHelper.class.getName(), internalLinks);

        // register diff service
        IResourceDiffService linkDiffService = new LinkDiffService();
        registerService(IResourceDiffService.class.getName(), linkDiffService);

        // register the link validator
        IResourceChangeValidator validator = new LinkCreationValidator();
        registerService(IResourceChangeValidator.class.getName(), validator);

        // register link query util
        ILinkQueryUtil linkQueryUtil = new LinkQueryUtil();
        registerService(ILinkQueryUtil.class.getName(), linkQueryUtil);
    }

    @Override
    public void registerValidators(IValidatorRegistry validatorRegistry)
    {
        // Link resources and link-end constraints each get their own validator, keyed by RDF
        // class.
        validatorRegistry.registerResourceValidator(RRS30.linkClass, new LinkResourceValidator());
        validatorRegistry.registerResourceValidator(RRS30.linkEndConstraintClass, new LinkEndAttributeValidator());
    }
 
    @Override
    public void registerServiceInfo(IServiceInfoRegistry serviceInfoRegistry)
    {
        // The service is declared with index rule ALL and history mode SINGLE; its fronting name
        // and JFS storage name both come from RRCConstants.Service.Links.
        serviceInfoRegistry.createServiceInfo(LINK_SERVICE_NAME, LINK_SERVICE_FRONTING_NAME, LINK_SERVICE_JFS_STORAGE_NAME, LINK_SERVICE_DISPLAY_NAME, LINK_SERVICE_DESCRIPTION, ServiceInfo.INDEX_RULE.ALL, ServiceInfo.HISTORY_MODE.SINGLE);   
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        super.stop(context);
    }

    /**
     * Returns null until start has run.
     */
    public static LinksService20Activator getInstance()
    {
        return instance;
    }    
}
