/*
 * Exposes the MultipleAuditableLinksTest cases as server-side tests. Each method forwards to the
 * shared body in commonTest, which the base setUp equips with a service-backed helper.
 * testFindUnregisteredLinks is written here instead. It saves links of a type the registry does
 * not know next to links of other types, asks the helper for unregistered links of that type, and
 * checks that only the matching links come back. toString reports the shared test's string rather
 * than this case's.
 */
package com.ibm.team.links.service.test;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.test.MultipleAuditableLinksTest;
import com.ibm.team.links.common.test.framework.AbstractCommonLinkTest;
import com.ibm.team.links.common.test.framework.AbstractLinkTest;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Arrays;

@SuppressWarnings("nls")
public class ServiceMultipleAuditableLinksTest extends AbstractDelegatingLinkServiceTest {
	
	MultipleAuditableLinksTest commonTest= new MultipleAuditableLinksTest(getName());
	
	public ServiceMultipleAuditableLinksTest(String name) {
		super(name);
	}

	@Override
	protected AbstractCommonLinkTest commonTest() {
		return commonTest;
	}

	public void testFindLinksByReferences() throws Exception {
		commonTest.testFindLinksByReferences();
	}
	
	public void testLotsOfQueryArgs() throws Exception {
		commonTest.testLotsOfQueryArgs();
	}
	
	/**
	 * Saves the links, queries for them and deletes them all through the inherited helper, so each
	 * step reaches the link service.
	 */
	public void testFindUnregisteredLinks() throws com.ibm.team.repository.common.TeamRepositoryException {
		String unknownLink = "UNKNOWN LINK TYPE";
		// create a bunch of unknown and known links

		IReference r1 = IReferenceFactory.INSTANCE.createReferenceToItem(IContributor.ITEM_TYPE.createItem());
		IReference r2 = IReferenceFactory.INSTANCE.createReferenceToItem(IContributor.ITEM_TYPE.createItem());

		// Four links over the same two references. Entries 0 and 3 use the unknown type, and
		// entries 1 and 2 use "test" and "testa". The query on the unknown type must therefore
		// yield exactly links[0] and links[3].
		ILink links[] = { createLinkWithClonedReferences(unknownLink, r1, r2),
							createLinkWithClonedReferences("test", r2, r1),
							createLinkWithClonedReferences("testa", r2, r2),
							createLinkWithClonedReferences(unknownLink, r1, r1)};

		// All four links are saved in a single call, so the query sees links of several types at
		// once.
		helper.saveLinks(Arrays.asList(links));

		ILinkCollection result = helper.findUnregisteredLinks(unknownLink);

		// Only the two links of the unknown type are expected, even though the other two share the
		// same endpoints.
		AbstractLinkTest.checkLinks(new ILink[] { links[0], links[3] }, result);

		// Removes every saved link, so that later tests querying by these endpoints or types do
		// not see them.
		helper.deleteLinks(Arrays.asList(links));

	}
	/**
	 * Each link gets its own clones of the references. r1 and r2 can then be reused across the
	 * four links without two links sharing one reference object.
	 */
	private ILink createLinkWithClonedReferences(String linkTypeId, IReference sourceRef, IReference targetRef)
			throws TeamRepositoryException {
		return helper.createLink(linkTypeId, sourceRef.makeClone(), targetRef.makeClone());
	}

	public void testUnknownLinks() throws TeamRepositoryException {
		commonTest.testUnknownLinks();
	}

	public void testFindIgnoreUriQueryParams() throws Exception {
		commonTest.testFindIgnoreUriQueryParams();
	}

	public void testFindByItemType() throws Exception {
		commonTest.testFindByItemType();
	}
    
    public void testCheckLinks() {
        commonTest.testCheckLinks();
    }
    
    public void testDeleteLinks() throws TeamRepositoryException {
    	commonTest.testDeleteLinks();
    }

	public void testFindAllBySource() throws TeamRepositoryException {
		commonTest.testFindAllBySource();
	}

	public void testFindAllByTarget() throws TeamRepositoryException {
		commonTest.testFindAllByTarget();
	}

	public void testFindBySource() throws TeamRepositoryException {
		commonTest.testFindBySource();
	}

	public void testFindByTarget() throws TeamRepositoryException {
		commonTest.testFindByTarget();
	}

	public void testFindSeveralBySource() throws TeamRepositoryException {
		commonTest.testFindSeveralBySource();
	}

	public void testFindSeveralBySources() throws TeamRepositoryException {
		commonTest.testFindSeveralBySources();
	}

	public void testFindSeveralByTarget() throws TeamRepositoryException {
		commonTest.testFindSeveralByTarget();
	}

	public void testFindSeveralByTargets() throws TeamRepositoryException {
		commonTest.testFindSeveralByTargets();
	}

	public void testFindSeveralOfDifferentTypesBySource()
			throws TeamRepositoryException {
		commonTest.testFindSeveralOfDifferentTypesBySource();
	}

	public void testFindSeveralOfDifferentTypesBySources()
			throws TeamRepositoryException {
		commonTest.testFindSeveralOfDifferentTypesBySources();
	}

	public void testFindSeveralOfDifferentTypesByTarget()
			throws TeamRepositoryException {
		commonTest.testFindSeveralOfDifferentTypesByTarget();
	}

	public void testFindSeveralOfDifferentTypesByTargets()
			throws TeamRepositoryException {
		commonTest.testFindSeveralOfDifferentTypesByTargets();
	}
	
	public void testURIReferenceLinks() throws Exception {
		commonTest.testURIReferenceLinks();
	}
	
	public void testFindByName() throws Exception {
		commonTest.testFindByName();
	}
	
	/**
	 * Delegates to the shared test, so a run is reported under the shared test's description.
	 */
	@Override
	public String toString() {
		return commonTest.toString();
		
	}
}
