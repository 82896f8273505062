/*
 * Exposes a storage service over the JFS storage and change services, with each operation
 * identified by a StorageParams value. Public methods such as retrieveResource or commitChangeSet
 * build a typed request from StorageParams and execute it. executeServiceRequest runs the request,
 * as admin when the caller is preauthorized, and doExecute dispatches it by type to one handler.
 * Retrieve, check, update and delete work the same way: NamespaceAndName resolves a namespace,
 * name and revision; getResourcePossiblyModifiedInChangeSet loads the resource; conditional
 * headers are validated before anything is changed. Change-set handlers open, commit or discard a
 * JFS change and call the ChangeSet hooks, and wrapException turns storage and repository failures
 * into RRSException kinds.
 */
package com.ibm.rdm.fronting.server.core.jpi.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.TeamServiceContextUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.internal.RRSResourceMapping;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.URIList;
import com.ibm.rdm.fronting.server.core.storage.internal.StorageRequest;
import com.ibm.rdm.fronting.server.exception.NotImplementedException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IllegalOperationException;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * The only mutable state is the change-set listener list. The JFS storage and change services and
 * the registry are looked up again on each call through getService or getOSGIService.
 */
public class JAFStorageService extends AbstractOrdinaryService<StorageParams> implements IStorageService, IAdaptable
{

    /**
     * Helper class for computing the namespace and name
     */
    public static class NamespaceAndName
    {
        /**
         * For FETCH this is null when the id is a bare name, and for a CREATE storage area it
         * holds the new area's name.
         */
        public final String namespace;
        public final String name;
        /**
         * Null when the params give a storage area and name directly; otherwise it comes from the
         * resource mapping, or from the "revision" query parameter of an unmapped URL.
         */
        public final String revision;
        /**
         * True only for CREATE when neither the params nor the mapping gave a namespace or a name,
         * so that the new item is a storage area rather than a resource.
         */
        public final boolean isStorageArea;

        /**
         * Kept only so that toString can add the change-set URL and the original URI to diagnostic
         * messages.
         */
        private final StorageParams params;

        /**
         * Reports empty when params is null, or when it has none of URI, storage area or name. The
         * NamespaceAndName constructor reads these same three fields.
         */
        public static boolean isEmpty(StorageParams params)
        {
            if (params != null && (params.getURI() != null || params.getStorageArea() != null || params.getName() != null))
            {
                return false;
            }
            return true;
        }

        /**
         * Looks only at namespace, name and revision. A storage-area instance whose namespace is
         * set is therefore not empty.
         */
        public boolean isEmpty()
        {
            if (namespace != null || name != null || revision != null)
            {
                return false;
            }
            return true;
        }

        /**
         * Resolution has two stages. First the raw namespace, name and revision come from the
         * params or from the registry mapping. Then the purpose-specific rules below adjust them.
         * The final fields are assigned only at the end, so the switch works on local copies.
         */
        public NamespaceAndName(StorageParams params, IServiceInfoRegistry registry, Purpose purpose)
        {
            this.params = params;

            String namespace = null;
            String name = null;
            boolean isStorageArea = false;
            // Without a URI the caller names the storage area and resource directly, so no
            // registry lookup happens and no revision is known.
            if (params.getURI() == null)
            {
                namespace = params.getStorageArea();
                name = params.getName();
                revision = null;
            }
            else
            {
                // The registry maps the public URI to a JFS location.
                IRRSResourceMapping resourceMapping = registry.getResourceMapping(params.getURI());
                // The cast assumes the registry returns an RRSResourceMapping. Any other
                // implementation would throw ClassCastException here.
                if (((RRSResourceMapping) resourceMapping).getUnmapped())
                {
                    //This is an unmapped resource - so the destination is the storage uri as is, convert to namespace and name
                    String url = resourceMapping.getJFSStorageAreaResourceUrl(); // returns the destination url
                    // Path segments are indexed from zero. For a destination path shaped
                    // a/b/ns/res, namespace becomes "ns" and name becomes "res"; missing segments
                    // are left to IPath.segment to handle.
                    URIUtil.ParsedURI parsed = URIUtil.parse(url);
                    IPath path = parsed.toPath();
                    namespace = path.segment(2);
                    name = path.segment(3);
                    // Keeps a requested revision from the unmapped URL so that fetches can pin
                    // that revision through StorageOptions.
                    revision = parsed.getFirstParamValue("revision");
                }
                else
                {
                    namespace = resourceMapping.getJFSNamespace();
                    name = resourceMapping.getJFSResourceName();
                    revision = resourceMapping.getRevision();
                }
            }

            switch (purpose)
            {
                // Example: namespace "X" and name "" become namespace null and name "X".
                // getResourcePossiblyModifiedInChangeSet then fetches with a null namespace and
                // name "X".
                case FETCH:
                    // if the name is empty, the id is the uri attribute
                    // and we should treat the value as a name rather than
                    // a namespace
                    if ("".equals(name))
                    {
                        name = namespace;
                        namespace = null;
                    }
                    break;
                // With neither namespace nor name, the params name becomes the new storage area.
                // With only a namespace, or an empty name, the params name becomes the resource
                // name inside that namespace.
                case CREATE:
                    if (namespace == null && name == null)
                    {
                        isStorageArea = true;
                        namespace = params.getName();
                    }
                    else if (name == null || name.isEmpty())
                    {
                        name = params.getName();
                    }
                    break;
            }
            this.namespace = namespace;
            this.name = name;
            this.isStorageArea = isStorageArea;
        }

        /**
         * The purpose of getting the namespace and name. Used to determine how the uri is mapped to namespace and
         * name
         */
        public enum Purpose
        {
            /**
             * Fetch operation
             */
            FETCH,
            /**
             * Create operation
             */
            CREATE
        };

        @Override
        public String toString()
        {
            // Example: namespace "ns", name "r", no revision and no change set give
            // "ns/r;rev=null;cs=null". A request with a URI gets ";uri=" and the URI appended.
            if (params.getURI() == null)
            {
                return String.format("%s/%s;rev=%s;cs=%s", //$NON-NLS-1$
                        namespace, name, revision, (params.getChangeSet() == null ? null : params.getChangeSet().getUrl()));
            }
            else
            {
                return String.format("%s/%s;rev=%s;cs=%s;uri=%s", //$NON-NLS-1$
                        namespace, name, revision, (params.getChangeSet() == null ? null : params.getChangeSet().getUrl()), params.getURI());
            }
        }
    }

    /**
     * This name identifies the service to the base class. It is the fronting IStorageService
     * interface, not the JFS one.
     */
    @SuppressWarnings("unchecked")
    protected String getServiceName()
    {
        return IStorageService.class.getName();
    }

    /**
     * A preauthorized request runs inside TeamServiceContextUtil.runAsAdmin. The result comes back
     * through a one-element array and is then returned. Any other request is handled directly on
     * the caller's identity.
     */
    @SuppressWarnings("unchecked")
    protected IServiceResponse executeServiceRequest(
            final BaseServiceRequest<StorageParams> request)
    {
    	StorageParams storageParams = request.getParameters();
    	final IServiceResponse[] result = new IServiceResponse[1];
    	if (storageParams.isPreauthorizedUser()) {
    		result[0] = (IServiceResponse)TeamServiceContextUtil.runAsAdmin(new ITransactionRunnable<IServiceResponse>() {

				@Override
				public IServiceResponse run() throws TeamRepositoryException {
					
					// The anonymous runnable calls the same doExecute as the direct path, so both
					// paths dispatch and map errors in the same way.
					return doExecute(request);
				}
    			
			});
    		
    	} else {
    		return doExecute(request);
    	}
    	return result[0];
    }
    
    /**
     * RETRIEVE and CHECK share one handler. Any request type other than the eight tested here ends
     * in NotImplementedException.
     */
    private IServiceResponse doExecute(BaseServiceRequest<StorageParams> request) {
        if (request.getRequestType() == StorageRequest.RETRIEVE
                || request.getRequestType() == StorageRequest.CHECK)
        {
            return doRetrieveOrCheck(request);
        }
        else if (request.getRequestType() == StorageRequest.UPDATE)
        {
            return doUpdate(request);
        }
        else if (request.getRequestType() == StorageRequest.CREATE)
        {
            return doCreate(request);
        }
        else if (request.getRequestType() == StorageRequest.DELETE)
        {
            return doDelete(request);
        }
        else if (request.getRequestType() == StorageRequest.ITERATE)
        {
            return doIterate(request);
        }
        else if (request.getRequestType() == StorageRequest.CREATE_CS)
        {
            return doCreateCS(request);
        }
        else if (request.getRequestType() == StorageRequest.COMMIT_CS)
        {
            return doCommitCS(request);
        }
        else if (request.getRequestType() == StorageRequest.ROLLBACK_CS)
        {
            return doRollbackCS(request);
        }
        else
        {
            throw new NotImplementedException();
        }
    }

    /**
     * The JFS change is discarded first. changeSet.rollback runs only if that succeeds, because a
     * failure in discardChange is rethrown as an internal server error before the hook is reached.
     */
    protected IServiceResponse doRollbackCS(
            BaseServiceRequest<StorageParams> request)
    {
        IChangeService changeService = (IChangeService) getService(IChangeService.class);

        // The change set's URL is the JFS change id passed to discardChange.
        InternalChangeSet changeSet = request.getParameters().getChangeSet();
        String changeSetId = changeSet.getUrl();
        try
        {
            changeService.discardChange(changeSetId);
        }
        catch (Exception e)
        {
            throw RRSException.newInternalServerErrorException().initCause(e);
        }
        JAFServiceResponse result = new JAFServiceResponse(this);
        result.setChangeSet(changeSet);
        changeSet.rollback(request.getParameters());
        return result;
    }

    /**
     * preCommit runs before the JFS commit. commit sits in the finally block, so it runs whether
     * commitChange succeeds, is treated as a success or throws.
     */
    protected IServiceResponse doCommitCS(
            BaseServiceRequest<StorageParams> request)
    {
        IChangeService changeService = (IChangeService) getService(IChangeService.class);
        InternalChangeSet changeSet = request.getParameters().getChangeSet();
        String changeSetId = changeSet.getUrl();
        JAFServiceResponse result = new JAFServiceResponse(this);
        result.setChangeSet(changeSet);
        // A failure thrown by preCommit leaves commitChange and the commit hook unreached.
        changeSet.preCommit(request.getParameters());
        try
        {
            changeService.commitChange(changeSetId);
        }
        catch (IllegalOperationException e)
        {
            //everything is a success if IllegalOperationException was thrown by JAF
        }
        catch (ConcurrentModificationException e)
        {
            // Here a concurrent modification becomes a conflict. wrapException maps the same
            // exception type to precondition-failed.
            throw RRSException.newConflictException().initCause(e);
        }
        catch (JfsException e)
        {
            // Any other JFS failure during commit becomes an internal server error. The commit
            // hook in finally still runs first.
            throw RRSException.newInternalServerErrorException().initCause(e);
        }
        finally
        {
            changeSet.commit(request.getParameters(), result);
        }

        return result;
    }

    /**
     * Opens a new JFS change and wraps its id in a ChangeSet. The caller must send this change set
     * back in StorageParams for later update, create, delete, commit or rollback calls.
     */
    @SuppressWarnings("unchecked")
    protected IServiceResponse doCreateCS(
            BaseServiceRequest<StorageParams> request)
    {
        IChangeService changeService = (IChangeService) getService(IChangeService.class);
        String newChangeId = changeService.newChange();
        ChangeSet cs = new ChangeSet(newChangeId);
        // Listeners are copied onto the new change set when it is created. A listener registered
        // later is not added to change sets that already exist through this loop.
        for (IChangeSetListener listerner : changeListeners)
        {
            cs.addListener(listerner);
        }
        JAFServiceResponse result = new JAFServiceResponse(this);
        result.setChangeSet(cs);
        return result;
    }

    /**
     * The resource is fetched, its conditionals are checked, and only then is it deleted. A failed
     * precondition therefore deletes nothing.
     */
    private IServiceResponse doDelete(BaseServiceRequest<StorageParams> request)
    {
        com.ibm.team.jfs.sdk.storage.IStorageService storage = (com.ibm.team.jfs.sdk.storage.IStorageService) getService(com.ibm.team.jfs.sdk.storage.IStorageService.class);
        NamespaceAndName uriInfo = prepareForFetch(request);
        StorageParams storageParams = request.getParameters();

        try
        {
            String changesetId = null;
            if (storageParams.getChangeSet() != null)
            {
                changesetId = storageParams.getChangeSet().getUrl();
            }
            StorageOptions options = new StorageOptions();
            // A revision and fetchLastRevision can both be set. They are combined with and()
            // rather than one replacing the other.
            if (uriInfo.revision != null)
            {
                options = options.and(StorageOptions.fetchRevision(uriInfo.revision));
            }
            if (storageParams.getFetchLastRevision())
            {
                options = options.and(StorageOptions.fetchLastRevision());
            }

            IResource resource = null;
            resource = getResourcePossiblyModifiedInChangeSet(changesetId,
                    uriInfo.namespace, uriInfo.name, options);

            StorageUtils.validateConditionals(request.getParameters(), false,
                    resource, false);

            // The change id is attached after validation so that the delete is recorded inside
            // that change and not applied directly. The fetched resource may come from the change
            // or from committed storage after a fallback.
            if (changesetId != null)
            {
                resource.setChange(changesetId);
            }

            storage.delete(resource);

            JAFServiceResponse result = new JAFServiceResponse(this);
            result.setResource(resource);
            return result;
        }
        catch (Exception e)
        {
            // Exceptions are mapped with the resolved location as the message, for example
            // "ns/r;rev=null;cs=null".
            throw wrapException(uriInfo.toString(), e);
        }
    }

    /**
     * Lists the children of a location as front-side URIs. It uses the params or the mapping
     * directly, not NamespaceAndName, so FETCH adjustments and revisions do not apply.
     */
    @SuppressWarnings("unchecked")
    protected IServiceResponse doIterate(
            BaseServiceRequest<StorageParams> request)
    {
        final com.ibm.team.jfs.sdk.storage.IStorageService storage = (com.ibm.team.jfs.sdk.storage.IStorageService) getService(com.ibm.team.jfs.sdk.storage.IStorageService.class);
        StorageParams storageParams = request.getParameters();

        String namespace;
        String name;
        if (storageParams.getURI() == null)
        {
            namespace = storageParams.getStorageArea();
            name = storageParams.getName();
        }
        else
        {
            IServiceInfoRegistry registry = (IServiceInfoRegistry) getOSGIService(IServiceInfoRegistry.class);
            IRRSResourceMapping result = registry.getResourceMapping(storageParams.getURI());

            namespace = result.getJFSNamespace();
            name = result.getJFSResourceName();
        }
        try
        {
            URIList uris = new URIList();
            ResourceFilter filter = new ResourceFilter();
            // Archived resources are excluded and only live resources are listed.
            filter.setArchivedResourceIncluded(false);
            filter.setLiveResourceIncluded(true);
            if (storageParams.getProjectContext() != null) {
                //need to turn it into a context uri
                String contextUrl = storageParams.getProjectContext();
                // The filter needs a context path rather than a full URL. If the context starts
                // with the configured front-side URL, that prefix is removed. Example: front-side
                // URL F and context F + "/p" give "/p".
                if (contextUrl.startsWith(Config.getInstance().getRDMFrontSideURL())) {
                    contextUrl = contextUrl.substring(Config.getInstance().getRDMFrontSideURL().length());
                }
                filter.setContextURL(contextUrl);
            }
            // With neither namespace nor name, storage areas are listed instead of resources. Only
            // area ids that map to a known service with a name produce a URI of the form
            // front-side URL + "/" + service name.
            if (namespace == null && name == null)
            {

                storage.findStorageAreas(filter,
                        new IResourceCollector() {

                            @Override
                            public boolean acceptResource(String id) {
                                RRCConstants.Service serviceName = RRCConstants.Service.forStorageName(id);
                                if (serviceName != null && serviceName.getName() != null) {
                                    uris.add(URIUtil.parse(Config.getInstance().getRDMFrontSideURL() + "/" + serviceName.getName()));
                                }
                                // The collector returns true for every id, including ids it skips.
                                return true;
                            }
                        });
            }
            else
            {
                storage.findResources(namespace, filter, new IResourceCollector() {

                    @Override
                    public boolean acceptResource(String id) {
                        // The service lookup uses the namespace, not the id, so it gives the same
                        // answer for every id. Example: unknown namespace "ns" and id "r1" give
                        // front-side URL + "/storage/ns/r1". A known service with a null name adds
                        // nothing.
                        RRCConstants.Service serviceName = RRCConstants.Service.forStorageName(namespace);
                        if (serviceName == null) {
                            uris.add(URIUtil.parse(Config.getInstance().getRDMFrontSideURL() + "/storage/" + namespace + "/" + id));
                        } else if (serviceName.getName() != null){
                            uris.add(URIUtil.parse(Config.getInstance().getRDMFrontSideURL() + "/" + serviceName.getName() + "/" + id));
                        }
                        return true;
                    }
                });
            }
            return new JAFIterateResponse(uris);
        }
        catch (Exception e)
        {
            // handleException throws by itself. The throw keyword here only satisfies the
            // compiler, and the message passed on is null.
            throw handleException(e);
        }
    }

    /**
     * prepareForCreate builds the unsaved resource. saveResource with default options then stores
     * it, and the response is tagged as a POST with code 201.
     */
    private IServiceResponse doCreate(BaseServiceRequest<StorageParams> request)
    {
        final com.ibm.team.jfs.sdk.storage.IStorageService storage = (com.ibm.team.jfs.sdk.storage.IStorageService) getService(com.ibm.team.jfs.sdk.storage.IStorageService.class);

        try
        {
            IResource storageResource = prepareForCreate(request);

            storage.saveResource(storageResource, StorageOptions.DEFAULT);

            final JAFServiceResponse result = new JAFServiceResponse(this);
            result.setResource(storageResource);
            result.setProperty("method", "POST");
            result.setProperty("code", 201);
            return result;
        }
        catch (Exception e)
        {
            throw handleException(e);
        }
    }

    /**
     * Storage areas, and requests without a project context, always get "_PUBLIC_CONTEXT". A
     * project context ending in "_PUBLIC_CONTEXT" is also reduced to exactly that value; any other
     * context is copied as given.
     */
    public void setContextUri(boolean isStorageArea, StorageParams storageParams, IResource resource) {
        if (!isStorageArea && storageParams.getProjectContext() != null) {
            if (storageParams.getProjectContext().endsWith("_PUBLIC_CONTEXT")) {
                resource.setContextUri("_PUBLIC_CONTEXT");
            } else {
                resource.setContextUri(storageParams.getProjectContext());
            }
        } else {
            resource.setContextUri("_PUBLIC_CONTEXT");
        }
    }

    /**
     * Steps run in a fixed order: fetch, validate, set component, context, type and content,
     * attach the change id, apply overrides, then save. Validation comes before any field is
     * changed, so a rejected update leaves the fetched resource untouched.
     */
    private IServiceResponse doUpdate(BaseServiceRequest<StorageParams> request)
    {
        com.ibm.team.jfs.sdk.storage.IStorageService storage = (com.ibm.team.jfs.sdk.storage.IStorageService) getService(com.ibm.team.jfs.sdk.storage.IStorageService.class);
        NamespaceAndName uriInfo = prepareForFetch(request);
        StorageParams storageParams = request.getParameters();

        try
        {
            IResource resource = null;
            String changesetId = null;
            if (storageParams.getChangeSet() != null)
            {
                changesetId = storageParams.getChangeSet().getUrl();
            }
            StorageOptions options = new StorageOptions();
            if (uriInfo.revision != null)
            {
                options = options.and(StorageOptions.fetchRevision(uriInfo.revision));
            }
            if (storageParams.getFetchLastRevision())
            {
                options = options.and(StorageOptions.fetchLastRevision());
            }
            resource = getResourcePossiblyModifiedInChangeSet(changesetId,
                    uriInfo.namespace, uriInfo.name, options);
            StorageUtils.validateConditionals(storageParams, false, resource, false);

            setComponentFromParams(storageParams, resource);
            // Whether the context is forced to public depends on the runtime type of the fetched
            // resource, not on NamespaceAndName.
            setContextUri(resource instanceof IStorageArea, storageParams, resource);

            resource.setContentType(storageParams.getContentType());
            byte[] content = StorageCommon.processInput(
                    "PUT", storageParams);
            resource.setContent(StreamUtil.toStream(content));
            // For empty content the length is not set here. Unlike create, update does not set a
            // character encoding.
            if (content.length > 0)
            {
                resource.setContentLength((int) content.length);
            }
            if (changesetId != null)
            {
                resource.setChange(changesetId);
            }

            // Overrides go after the content and change id so that the caller's timestamps,
            // contributors and revision are saved in the same save() call.
            setOverrides(storageParams, resource);

            storage.save(resource);

            JAFServiceResponse result = new JAFServiceResponse(this);
            result.setResource(resource);
            result.setProperty("method", "PUT");
            return result;
        }
        catch (Exception e)
        {
            throw wrapException(uriInfo.toString(), e);
        }
    }

    /**
     * Only the fetch sits inside the try, so its failures go through wrapException. Failures from
     * validateConditionals propagate as thrown.
     */
    private IServiceResponse doRetrieveOrCheck(
            BaseServiceRequest<StorageParams> request)
    {
        NamespaceAndName uriInfo = prepareForFetch(request);
        StorageParams storageParams = request.getParameters();
        IResource resource = null;
        try
        {
            String changesetId = null;
            if (storageParams.getChangeSet() != null)
            {
                changesetId = storageParams.getChangeSet().getUrl();
            }
            StorageOptions options = new StorageOptions();
            if (uriInfo.revision != null)
            {
                options = options.and(StorageOptions.fetchRevision(uriInfo.revision));
            }
            if (storageParams.getFetchLastRevision())
            {
                options = options.and(StorageOptions.fetchLastRevision());
            }
            resource = getResourcePossiblyModifiedInChangeSet(changesetId,
                    uriInfo.namespace, uriInfo.name, options);
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException is replaced by one whose message adds the request and
            // the location. Example: "req(ns/r;rev=null;cs=null) -> bad id". The original stack is
            // not kept as the cause.
            throw wrapException(uriInfo.toString(), new IllegalArgumentException(request.toString() + '(' + uriInfo.toString()
                    + ") -> " + e.getMessage()));
        }
        catch (Exception e)
        {
            throw wrapException(uriInfo.toString(), e);
        }

        // Retrieve passes true as the second flag, while update and delete pass false.
        StorageUtils.validateConditionals(request.getParameters(), true,
                resource, false);

        JAFServiceResponse result = new JAFServiceResponse(this);
        result.setResource(resource);
        result.setProperty("method", "GET");
        return result;
    }

    /**
     * Used by retrieve, check, update and delete, so the FETCH rule about empty names applies to
     * all four.
     */
    protected NamespaceAndName prepareForFetch(
            BaseServiceRequest<StorageParams> request)
    {
        return new NamespaceAndName(request.getParameters(), (IServiceInfoRegistry) getOSGIService(IServiceInfoRegistry.class), NamespaceAndName.Purpose.FETCH);
    }

    /**
     * Builds the resource in memory only. The caller must still save it, and nothing is written to
     * storage here.
     */
    protected IResource prepareForCreate(BaseServiceRequest<StorageParams> request)
    {
        com.ibm.team.jfs.sdk.storage.IStorageService storage = (com.ibm.team.jfs.sdk.storage.IStorageService) getService(com.ibm.team.jfs.sdk.storage.IStorageService.class);
        StorageParams storageParams = request.getParameters();

        NamespaceAndName uriInfo = new NamespaceAndName(storageParams, (IServiceInfoRegistry) getOSGIService(IServiceInfoRegistry.class), NamespaceAndName.Purpose.CREATE);

        IResource result;
        // Determine namespace and resourceName to create
        if (uriInfo.isStorageArea)
        {
            // newStorageArea's result is cast to IResource so that both branches can share the
            // setup below.
            result = (IResource) storage.newStorageArea(uriInfo.namespace);
        }
        else
        {
            result = storage.newResource(uriInfo.namespace, uriInfo.name);
        }
        // Create passes the NamespaceAndName flag, while update checks the fetched resource's
        // type; both lead to the same public-context rule.
        setContextUri(uriInfo.isStorageArea, storageParams, result);
        result.setContentType(storageParams.getContentType());
        // Create always stamps UTF-8 as the character encoding.
        result.setCharacterEncoding(Charsets.UTF_8.name());

        setComponentFromParams(storageParams, result);

        // Overrides are applied before the content, unlike update. The two steps touch different
        // fields, so the order does not change the outcome.
        setOverrides(storageParams, result);

        // encode
        byte[] content = StorageCommon.processInput(
                "POST", storageParams);

        result.setContent(StreamUtil.toStream(content));

        // With a change set, the new resource is created inside that change rather than directly.
        if (request.getParameters().getChangeSet() != null)
        {
            result.setChange(request.getParameters().getChangeSet().getUrl());
        }

        return result;
    }

    /**
     * An explicit component wins. Otherwise the component is looked up from the configuration URI
     * through the configuration cache. With neither, the resource's component is left as it was.
     */
    private void setComponentFromParams(StorageParams storageParams,
            IResource result)
    {
        if (storageParams.getComponent() != null) {
            result.setComponentUri(storageParams.getComponent());
        } else if (storageParams.getConfigurationUri() != null) {
            IConfigurationCacheService ccs = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
            String componentUri = ccs.getComponent(storageParams.getConfigurationUri());
            result.setComponentUri(componentUri);
        }
    }

    protected void setOverrides(StorageParams storageParams, IResource resource) {
        // Overrides apply only when the flag is on. Each value is set independently, and a null
        // value leaves that field unchanged.
        if (storageParams.getUseOverrideParams()) {
            if (storageParams.getModifiedOverride() != null) {
                resource.setModified(parseTime(storageParams.getModifiedOverride()));
            }
            if (storageParams.getCreatedOverride() != null) {
                resource.setCreated(parseTime(storageParams.getCreatedOverride()));
            }
            if (storageParams.getContributorOverride() != null) {
                // Contributor URIs are resolved to handles through the repository's contributor
                // service. A lookup failure becomes an unchecked exception through
                // Throwables.propagate.
                IContributorHandle modifiedBy = getContributorHandleForUri(storageParams.getContributorOverride());
                resource.setModifiedBy(modifiedBy);
            }
            if (storageParams.getCreatorOverride() != null) {
                IContributorHandle creator = getContributorHandleForUri(storageParams.getCreatorOverride());
                resource.setCreator(creator);
            }
            if (storageParams.getRevisionOverride() != null) {
                resource.setRevisionId(storageParams.getRevisionOverride());
            }
        }
    }

    private IContributorHandle getContributorHandleForUri(String uri) {
        try {
            IContributorService contributorService = (IContributorService) ServiceManager.getService(this, IContributorService.class);
            return contributorService.getContributorForURI(uri);
        }
        catch (TeamRepositoryException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Expects XSD date-time text. Badly formed input becomes an unchecked exception wrapping the
     * ParseException, so save() is never reached.
     */
    private Timestamp parseTime(String time) {
        try {
            return DateFormatterUtil.parseTimeXSD(time);
        }
        catch (ParseException e) {
            throw Throwables.propagate(e);
        }
    }
    
    /**
     * A copy-on-write list lets doCreateCS iterate while other threads add or remove listeners,
     * without a ConcurrentModificationException.
     */
    private final List<IChangeSetListener> changeListeners = new CopyOnWriteArrayList<IChangeSetListener>();
    
    /**
     * Returns null, never an empty list, for a null header. "*" yields a list holding only "*".
     * Otherwise the header must be a run of quoted tags, and each tag is returned with its quotes
     * kept.
     */
    static List<String> splitETagHeader(String etagHeader)
        throws IllegalArgumentException
    {
        List<String> etags = new ArrayList<String>();
        if (etagHeader != null) {
            if (!etagHeader.equals("*"))
            {
                // Determine that the etags are properly formatted
                // by checking that they are 1 or more quoted strings separated
                // by options whitespace and a comma.  This is more relaxed than what
                // the spec says but simplifies things greatly
                // Sample etag: "1234567", "abcdefg"
                if (etagHeader.matches("(\\\"[^\\\"]+\\\",?\\s*)+"))
                {
                    // Example: the header "12", "ab" yields the two entries "12" and "ab", quotes
                    // included. Whitespace and commas between tags are dropped.
                    Pattern etagPattern = Pattern.compile("(\\\"[^\\\"]+\\\")");
                    Matcher etagMatcher = etagPattern.matcher(etagHeader);
                    while (etagMatcher.find())
                    {
                        String temp = etagMatcher.group();
                        etags.add(temp);
                    }
                } else {
                    // Reached for any value that is not fully quoted tags, including the empty
                    // string, because the validating pattern needs at least one quoted tag.
                    throw new IllegalArgumentException("Invalid value specified for etag, value: " + etagHeader);
                }
            }
            else
            {
                etags.add("*");
            }
        }

        // Only a null header can leave the list empty here, so null means no header was given.
        if (etags.size() > 0) {
            return etags;
        } else {
            return null;
        }
    }
    /**
     * Checks run in order and the first match wins. The specific storage exceptions are tested
     * before the general JfsException and RuntimeException checks, so moving a check changes the
     * mapping of any exception that matches several of them.
     */
    public static RuntimeException wrapException(String string, Exception e)
    {
        if (e instanceof ConcurrentCreationException)
        {
            return RRSException.newConflictException(string).initCause(e);
        }
        if (e instanceof ConcurrentModificationException)
        {
            // Outside commit, a concurrent modification is reported as precondition-failed, which
            // fits the conditional-header checks done before save and delete.
            return RRSException.newPreconditionFailedException(string).initCause(e);
        }
        if (e instanceof StorageAreaNotFoundException)
        {
            return RRSException.newNotFoundException(string).initCause(e);
        }
        if (e instanceof StorageAreaGoneException)
        {
            return RRSException.newNotFoundException(string).initCause(e);
        }
        if (e instanceof ResourceNotFoundException)
        {
            return RRSException.newNotFoundException(string).initCause(e);
        }
        if (e instanceof ResourceGoneException)
        {
            return RRSException.newGoneException(string).initCause(e);
        }
        if (e instanceof IllegalResourceException)
        {
            return RRSException.newBadRequestException(string).initCause(e);
        }
        if (e instanceof IllegalOperationException)
        {
            return RRSException.newBadRequestException(string).initCause(e);
        }
        if (e instanceof ForbiddenException)
        {
            return RRSException.newForbiddenException(string).initCause(e);
        }
        if (e instanceof JfsHttpException)
        {
            return RRSException.newInternalServerErrorException(string).initCause(e);
        }
        if (e instanceof LicenseNotGrantedException)
        {
            return RRSException.newForbiddenException(string).initCause(e);
        }
        if (e instanceof TeamRepositoryException)
        {
            return RRSException.newInternalServerErrorException(string).initCause(e);
        }

        if (e instanceof JfsException)
        { // This makes sense to just return 500
            return RRSException.newInternalServerErrorException(string).initCause(e);
        }

        if (e instanceof InternalServerErrorException)
        {
            return RRSException.newInternalServerErrorException(string).initCause(e);
        }
        // Unmapped runtime exceptions, including RRSExceptions already thrown by validation, pass
        // through unchanged so their status is kept.
        if (e instanceof RuntimeException)
        {
            return (RuntimeException) e;
        }

        // We'll assume this is an unknown internal server error
        return RRSException.newInternalServerErrorException(string).initCause(e);
    }
    
    /**
     * Always throws the mapped exception and never returns normally. The return type only lets
     * callers write "throw handleException(...)".
     */
    @SuppressWarnings("unchecked")
    public static RuntimeException handleException(String string, Exception e) {
        throw (RuntimeException)wrapException(string, e);
    }

    public static RuntimeException handleException(Exception e)
    {
        throw (RuntimeException) wrapException(null, e);
    }

    @SuppressWarnings("unchecked")
    public Object getAdapter(Class adapter)
    {
        // Returns this for AbstractOrdinaryService or any of its supertypes, since
        // isAssignableFrom checks in that direction. For example, Object.class also gets this
        // service; any other class gets null.
        if (adapter.isAssignableFrom(AbstractOrdinaryService.class))
        {
            return this;
        }
        return null;
    }

    @Override
    public IServiceResponse iterate(StorageParams storageParams) {
        // Each public operation builds a request from its request-type constant and the caller's
        // params and executes it. No validation happens at this layer.
        return ITERATE.create(storageParams).execute();
    }

    @Override
    public IServiceResponse createResource(StorageParams storageParams) {
        return CREATE.create(storageParams).execute();
    }

    @Override
    public IServiceResponse updateResource(StorageParams storageParams) {
        return UPDATE.create(storageParams).execute();
    }

    public IServiceResponse mergeResource(StorageParams storageParams) {
        return MERGE.create(storageParams).execute();
    }

    @Override
    public IServiceResponse retrieveResource(StorageParams storageParams) {
        return RETRIEVE.create(storageParams).execute();
    }

    public IServiceResponse retrieveHistory(StorageParams storageParams) {
        return RETRIEVE_HISTORY.create(storageParams).execute();
    }

    @Override
    public IServiceResponse deleteResource(StorageParams storageParams) {
        return DELETE.create(storageParams).execute();
    }

    @Override
    public IServiceResponse checkForResource(StorageParams storageParams) {
        return CHECK.create(storageParams).execute();
    }

    public IServiceResponse createChangeSet(StorageParams storageParams) {
        return CREATE_CS.create(storageParams).execute();
    }

    @Override
    public IServiceResponse commitChangeSet(StorageParams storageParams) {
        return COMMIT_CS.create(storageParams).execute();
    }

    public IServiceResponse rollbackChangeSet(StorageParams storageParams) {
        return ROLLBACK_CS.create(storageParams).execute();
    }

    @Override
    public void addChangeSetListener(IChangeSetListener changeSetListener) {
        // Affects only change sets created afterwards through doCreateCS.
        changeListeners.add(changeSetListener);
        
    }

    public void removeChangeSetListener(IChangeSetListener changeSetListener) {
        changeListeners.remove(changeSetListener);
    }

    /**
     * A namespace with no name is fetched as a top-level item with default options, ignoring the
     * revision options and the change set. A name with a change set is read from the change first.
     * When the change does not have it, the read falls back to committed storage with the same
     * options.
     */
    private IResource getResourcePossiblyModifiedInChangeSet(String changesetId,
            String namespace, String name, StorageOptions options) throws JfsException
    {
        IResource resource = null;
        com.ibm.team.jfs.sdk.storage.IStorageService storage = (com.ibm.team.jfs.sdk.storage.IStorageService) getService(com.ibm.team.jfs.sdk.storage.IStorageService.class);
        if (namespace != null && name == null) // that is, it is a project id rather than a namespace
        {
            resource = storage.fetchResource(null, namespace, StorageOptions.DEFAULT);
        }
        else
        {
            if (changesetId != null)
            {
                try
                {
                    IChangeService changeService = (IChangeService) getService(IChangeService.class);
                    resource = changeService.fetchResourceInChange(changesetId,
                            namespace,
                            name, 
                            options);
                }
                catch (ResourceNotFoundException e)
                {
                    resource = storage.fetchResource(namespace, name,
                            options);
                }
            }
            else
            {
                // Without a change set, only committed storage is read, with any revision options
                // applied.
                resource = storage.fetchResource(namespace, name, options);
            }
        }
        return resource;
    }
}
