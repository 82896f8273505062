/*
 * Builds sample link data for a repository test sampler and saves it through the link service
 * library. createSampleData picks a set by scale: below 10 it is four LINK_TYPE_1 links built by
 * hand, otherwise one LINK_TYPE_10 link for every ordered pair of 25 references. Those references
 * are built from three fixed item handles and four URIs with differing comment, extra-info and
 * content-type arguments. Every link is created first and then stored in a single saveLinks call.
 */
package com.ibm.team.links.service.test.sampler;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.internal.tests.FullORMBaseline;
import com.ibm.team.repository.internal.tests.LogEvent;
import com.ibm.team.repository.service.tests.sampler.AbstractComponentSampler;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LinksComponentSampler extends AbstractComponentSampler {

	public static final String LINK_TYPE_1 = "LinksComponentSampler.Level1";
	public static final String LINK_TYPE_10 = "LinksComponentSampler.Level10";
	
	/**
	 * The four URIs differ in shape: plain, with query parameters, with a fragment, and with both
	 * query and fragment.
	 */
	public static final String URI_1 = "http://example.com/path1";
	public static final String URI_2 = "http://example.com/path2?attrib=value;attrib2=value2";
	public static final String URI_3 = "http://example.com/path3#aFragment";
	public static final String URI_4 = "http://example.com/path4?attrib=value#aFragment";
	
	public static final String[] URIS = {URI_1, URI_2, URI_3, URI_4};

	/**
	 * Three handles of three different item types with fixed UUIDs, so the generated data is
	 * identical on every run.
	 */
	public static final IItemHandle HANDLE_1 = IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf("_mjirYGYPEdyofLe7juPn9A"), UUID.valueOf("_LblzYGYfEdyofLe7juPn9A"));
	public static final IItemHandle HANDLE_2 = LogEvent.ITEM_TYPE.createItemHandle(UUID.valueOf("_pJQwcGYPEdyofLe7juPn9A"), UUID.valueOf("_8JAksGYfEdyofLe7juPn9A"));
	public static final IItemHandle HANDLE_3 = FullORMBaseline.ITEM_TYPE.createItemHandle(UUID.valueOf("_wxKV8GYPEdyofLe7juPn9A"), UUID.valueOf("__KSkYGYfEdyofLe7juPn9A"));
	public static final IItemHandle[] HANDLES = {HANDLE_1, HANDLE_2, HANDLE_3};

	private ILinkService getLinkService() {
		return (ILinkService) getService(ILinkService.class);
	}
	
	private ILinkServiceLibrary getLinkServiceLibrary() {
		return (ILinkServiceLibrary)getLinkService().getServiceLibrary(ILinkServiceLibrary.class);
	}
	
	@Override
	public void createSampleData(int scale) throws TeamRepositoryException {

		List<ILink> links = null;
		// Examples: scale 9 gives the 4 basic links, while scale 10 and above gives 625 links.
		if (scale < 10) 
			links = createBasicLinks();
		else 
			links = createManyLinks();

		ILinkServiceLibrary lib = getLinkServiceLibrary();
		
		lib.saveLinks(links);
	}

	/**
	 * Builds four links that mix item and URI endpoints in both directions; the last two differ
	 * only in the fourth argument given to the source URI reference.
	 */
	public List<ILink> createBasicLinks() throws TeamRepositoryException {

		ILinkServiceLibrary lib = getLinkServiceLibrary();
		IReferenceFactory refFactory = lib.referenceFactory();
		
		List<ILink> links = new ArrayList<ILink>();
		
		URI uri = URI.create(URI_1);
		IReference sourceRef = refFactory.createReferenceToItem(HANDLE_1);
		IReference targetRef = refFactory.createReferenceFromURI(uri, "comment B");
		ILink link = lib.createLink(LINK_TYPE_1, sourceRef, targetRef);
		links.add(link);
		
		URI uri1 = URI.create(URI_4);
		IURIReference sourceRef1 = refFactory.createReferenceFromURI(uri1);
		IReference targetRef1 = refFactory.createReferenceToItem(HANDLE_3, "comment D");
		ILink link1 = lib.createLink(LINK_TYPE_1, sourceRef1, targetRef1);
		links.add(link1);

		URI uri2 = URI.create(URI_3);
		IURIReference sourceRef2 = refFactory.createReferenceFromURI(uri2, "comment C", "extraInfo X");
		IReference targetRef2 = refFactory.createReferenceToItem(HANDLE_3, "comment D");
		ILink link2 = lib.createLink(LINK_TYPE_1, sourceRef2, targetRef2);
		links.add(link2);

		URI uri3 = URI.create(URI_3);
		IURIReference sourceRef3 = refFactory.createReferenceFromURI(uri3, "comment C", "extraInfo X", "x-application/oslcworkitem+xml");
		IReference targetRef3 = refFactory.createReferenceToItem(HANDLE_3, "comment D");
		ILink link3 = lib.createLink(LINK_TYPE_1, sourceRef3, targetRef3);
		links.add(link3);

		return links;
	}

	/**
	 * References are paired with themselves as well, so for the 25 references there are 25 × 25 =
	 * 625 links, 25 of them with the same reference at both ends.
	 */
	public List<ILink> createManyLinks() throws TeamRepositoryException {

		ILinkServiceLibrary lib = getLinkServiceLibrary();
		IReferenceFactory refFactory = lib.referenceFactory();

		List<ILink> links = new ArrayList<ILink>();

		List<IReference> refs = createManyReferences(refFactory);
		for (IReference sourceRef : refs) {
			for (IReference targetRef : refs) {
				// Each list element serves as the source of 25 links and the target of 25, so each
				// link gets makeClone copies instead of the shared element.
				ILink link = lib.createLink(LINK_TYPE_10, sourceRef.makeClone(), targetRef.makeClone());
				links.add(link);
			}
		}

		return links;
		
	}
	
	/**
	 * Three reference variants per handle and four per URI give 3 × 3 + 4 × 4 = 25 references, in
	 * handle-then-URI order.
	 */
	private List<IReference> createManyReferences(IReferenceFactory refFactory) {
		List<IReference> refs = new ArrayList<IReference>();
		
		for (IItemHandle handle : HANDLES) {
			// create several with the same ref
			IItemReference ref = refFactory.createReferenceToItem(handle);
			refs.add(ref);
			ref = refFactory.createReferenceToItem(handle, "comment about " + handle.getItemId());
			refs.add(ref);
			// An empty comment is given here so that only the extra-info argument separates this
			// variant from the previous two.
			ref = refFactory.createReferenceToItem(handle, "", "extraInfo about " + handle.getItemId());
			refs.add(ref);
		}
		
		// The comment text is built from toASCIIString and the extra info from toString, so the
		// two labels can differ for URIs that contain non-ASCII characters.
		for (String s : URIS) {
			URI uri = URI.create(s);
			IURIReference ref = refFactory.createReferenceFromURI(uri);
			refs.add(ref);
			ref = refFactory.createReferenceFromURI(uri, "comment about " + uri.toASCIIString());
			refs.add(ref);
			ref = refFactory.createReferenceFromURI(uri, "comment about " + uri.toASCIIString(), "extraInfo about " + uri.toString());
			refs.add(ref);
			ref = refFactory.createReferenceFromURI(uri, "comment about " + uri.toASCIIString(), "extraInfo about " + uri.toString(), "x-application/oslcworkitem+xml");
			refs.add(ref);
		}

		return refs;
		
	}
}
