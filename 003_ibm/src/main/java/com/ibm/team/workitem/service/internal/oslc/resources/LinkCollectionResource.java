/*
 * Abstract base for the collection of links that one link attribute holds on a parent resource,
 * letting clients list, add and replace those links through OSLC requests. Subclasses supply the
 * current references, apply additions and removals, and resolve repository locations. This class
 * turns request parameters into references, checks them against the attribute's end point and
 * works out what to add or remove. createResource only adds, while update treats the request as
 * the complete new set and removes any current reference the request does not repeat.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.Path;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class LinkCollectionResource<T extends IResource> extends Resource implements ICollectionResource {

	private final T fParent;
	private final LinkAttributeDescriptor fAttribute;
	/**
	 * May be null when the three-argument constructor is used; it is only passed on to each
	 * LinkReferenceResource.
	 */
	private final IConfigurationManagementProcessService fConfigProcessService;
	
	/**
	 * End point id for which matching in contains looks at the comment alone.
	 */
	private static final String TEXTUAL_REFERENCE_ID = "textuallyReferenced";

	public LinkCollectionResource(ResourceContext context, T parent, LinkAttributeDescriptor attribute, IConfigurationManagementProcessService configProcessService) {
		// The attribute's type becomes the resource type that getType returns.
		super(context, attribute.getAttributeType());
		fParent = parent;
		fAttribute = attribute;
		fConfigProcessService = configProcessService;
	}

	public LinkCollectionResource(ResourceContext context, T parent, LinkAttributeDescriptor attribute) {
		this (context, parent, attribute, null);
	}

	protected T getParent() {
		return fParent;
	}

	protected abstract Collection<IReference> getReferences() throws TeamRepositoryException, BadRequestException;

	protected abstract void modifyReferences(Collection<IReference> added, Collection<IReference> removed, boolean store) throws TeamRepositoryException, BadRequestException;
	
	protected abstract IItemHandle resolveHandleFromLocation(Location location) throws TeamRepositoryException;

	@Override
	public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
		// Individual links cannot be addressed by identifier; this lookup always yields null.
		return null;
	}

	@Override
	public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException,
			BadRequestException {
		List<IResource> resources = new ArrayList<IResource>();
		// The LQE flag is computed once and passed to every link resource; links returned by
		// createResource are built without it.
		boolean isLQE = isLQERequest(parameters);
		Collection<IReference> refs = getReferences();
		for (IReference reference : refs) {
			resources.add(new LinkReferenceResource(reference, fConfigProcessService, isLQE));
		}
		return new CollectionResult(resources);
	}

	@Override
	public IResource createResource(List<RequestParameters> parametersList, boolean store) throws TeamRepositoryException,
			BadRequestException {
		// Current references are passed so that a new link without a label can take the comment of
		// an existing link with the same details. Nothing is removed here, hence the null removal
		// collection.
		List<IReference> created = createReferences(parametersList, getReferences());
		modifyReferences(created, null, store);
		// A single created link is returned on its own; zero or several are wrapped in a
		// collection with this resource's context and type, so an empty parameter list yields an
		// empty collection.
		if(created.size() == 1) {
			return new LinkReferenceResource(created.get(0), fConfigProcessService);
		}
		List<IResource> resources = new ArrayList<IResource>(created.size());
		for (IReference ref : created) {
			resources.add(new LinkReferenceResource(ref, fConfigProcessService));
		}
		return new SimpleCollectionResource(getContext(), getType(), resources);
	}

	@Override
	public ICollectionResource update(List<RequestParameters> parametersList, boolean store) throws TeamRepositoryException,
			BadRequestException {
		// Starts as a copy of all current references; each request reference that matches one
		// strikes it off, so what remains is the set to remove. Example: current A and B, request
		// B and C; B is struck off, C is added and A is removed.
		List<IReference> remainingRefs = new ArrayList<IReference>(getReferences());
		List<IReference> parameterReferences = createReferences(parametersList, getReferences());
		List<IReference> addedRefs = new ArrayList<IReference>();
		for (IReference reference : parameterReferences) {
			// Each request reference strikes off at most one match, so two identical request
			// entries against one existing link cause the second to be added.
			int index = contains(remainingRefs, reference);
			if(index == -1) {
				addedRefs.add(reference);
			} else {
				remainingRefs.remove(index);
			}
		}
		modifyReferences(addedRefs, remainingRefs, store);
		return this;
	}

	private int contains(List<IReference> references, IReference reference) {
		for (int i = 0; i < references.size(); i++) {
			IReference ref = references.get(i);
			// Comments must match first; then either the other details match or, for the textual
			// reference end point, any reference with that comment counts. The index of the first
			// match is returned, otherwise -1.
			if(ResourceUtils.safeEquals(reference.getComment(), ref.getComment())) {
				if(reference.sameDetailsExcludingCommentAs(ref) || TEXTUAL_REFERENCE_ID.equals(getEndPoint().getId())) {
					return i;
				}
			}
		}
		return -1;
	}

	private List<IReference> createReferences(List<RequestParameters> parametersList, Collection<IReference> existing) throws TeamRepositoryException,
			BadRequestException {
		// One reference per parameter set, in request order; a failure on any entry aborts the
		// whole list before modifyReferences is reached.
		List<IReference> updated = new ArrayList<IReference>(parametersList.size());
		for (RequestParameters parameters : parametersList) {
			IReference reference = createReference(parameters, existing);
			updated.add(reference);
		}
		return updated;
	}

	protected IEndPointDescriptor getEndPoint() {
		return fAttribute.getEndPointDescriptor();
	}

	private IReference createReference(RequestParameters parameters, Collection<IReference> existing) throws TeamRepositoryException,
			BadRequestException {
		IRequestParameter resourceParam = parameters.getParameter(RDFIdentifiers.RESOURCE);
		// The RDF resource parameter is required and gives the link target; the label parameter,
		// chosen by OSLC version, supplies the optional comment.
		if(resourceParam == null) {
			throw new BadRequestException(ResourceUtils.getMissingParameterMessage(RDFIdentifiers.RESOURCE.toString()));
		}
		IRequestParameter labelParam = parameters.getParameter(getLabelProperty(parameters.getOSLCVersion()));
		String resource = resourceParam.getValue();
		String comment = labelParam == null ? null : labelParam.getValue();
		IReference reference = createReference(resource, comment);
		// A null or empty comment is replaced by the comment of an existing reference with the
		// same details, else by a non-empty label, else by the target string. Example: target x
		// with no label and no matching link gets comment x. The setter is reached through the
		// Reference implementation class.
		if(reference.getComment() == null || reference.getComment().isEmpty()) {
			IReference existingReference = getExistingReferenceExcludingComment(reference, existing);
			((Reference) reference).setComment(existingReference != null ? existingReference.getComment() : comment != null && !comment.isEmpty() ? comment : resource);
		}
		return reference;
	}

	private IReference createReference(String resource, String comment) throws TeamRepositoryException, BadRequestException {
		// The end point decides the kind: item end points build item references from paths or
		// locations, all others build URI references.
		if(getEndPoint().isItemReference()) {
			return createItemReference(resource, comment);
		}
		return createURIReference(resource, comment);
	}

	private IReference getExistingReferenceExcludingComment(IReference reference, Collection<IReference> existing) {
		for (IReference original : existing)
			if(original.sameDetailsExcludingCommentAs(reference))
				return original;
		return null;
	}

	private Property getLabelProperty(Version oslcVersion) {
		// The default OSLC version reads the label from the OSLC label property; every other
		// version uses the Dublin Core title.
		if(OSLCCoreIdentifiers.VERSION_DEFAULT.equals(oslcVersion)) {
			return OSLCIdentifiers.LABEL;
		}
		return DublinCoreIdentifiers.TITLE;
	}

	private IReference createURIReference(String uriString, String comment) throws BadRequestException {
		try {
			// An unparsable string becomes a bad request rather than a repository error.
			URI uri = new URI(uriString);
			return IReferenceFactory.INSTANCE.createReferenceFromURI(uri, comment);
		} catch (URISyntaxException e) {
			throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ILLEGAL_URI"), e); //$NON-NLS-1$
		}
	}

	/**
	 * First resolves the string as a path to a registered item resource. If that fails, the
	 * string is read as a repository location. Either reference is checked against the end point;
	 * any other exception from the location path falls through to the unknown-reference error.
	 */
	private IReference createItemReference(String uriString, String comment) throws TeamRepositoryException, BadRequestException {
		// A string that is not a recognized resource path is still wrapped as a raw Path and
		// offered to the registry.
		IPath path = ResourceUtils.getResourcePath(uriString);
		IResource resource = ResourceHandlerRegistry.getInstance().getResource(path != null ? path : new Path(uriString), RequestParameters.EMPTY);
		if(resource instanceof ItemResource) {
			IReference ref = createItemReference(((ItemResource) resource).findItem(), comment);
			return validate(ref);
		}
		// try resolving by interpreting the URI string as a location
		try {
			Location location = Location.location(new URI(uriString));
			IItemType itemType = location.getItemType();
			if(itemType != null) {
				IItemHandle handle = resolveHandleFromLocation(location);
				if(handle != null) {
					return validate(createItemReference(handle, comment));
				}
			}
		} catch (BadRequestException e) {
			throw e;
		} catch (Exception e) {
		}
		throw new BadRequestException(NLS.bind(Messages.getClientString("WorkItemLinkCollectionResource.UNKNOWN_REFERENCE"), uriString)); //$NON-NLS-1$
	}

	/**
	 * Protected so subclasses can change how a handle becomes a reference; both item paths above
	 * go through it.
	 */
	protected IReference createItemReference(IItemHandle itemHandle, String comment) {
		return IReferenceFactory.INSTANCE.createReferenceToItem(itemHandle, comment);
	}

	private IReference validate(IReference reference) throws BadRequestException {
		// Item end points accept only item references whose item type the end point allows; other
		// end points accept only URI references.
		if(getEndPoint().isItemReference()) {
			if(!reference.isItemReference()) {
				throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ITEM_REFS_ONLY"));
			}
			if(!getEndPoint().checkReferencedItemType(((IItemReference) reference).getReferencedItem())) {
				throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ITEM_TYPE_MISMATCH"));
			}
		} else if(!reference.isURIReference()) {
			throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.URI_REFS_ONLY"));
		}
		return reference;
	}

	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return fAttribute.getDisplayName();
	}
	
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException {
		// ETag and last-modified are taken from the parent, so the collection reports the parent's
		// validators.
		return fParent.getETag();
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return fParent.getLastModified();
	}

}
