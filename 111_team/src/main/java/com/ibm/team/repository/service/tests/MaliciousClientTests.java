/*
 * Checks that the item service refuses to save a second item built as a copy of one it has already
 * saved. setUp creates an unsaved contributor named "Justin", and the test copies it before the
 * first save so that both objects share the same starting state.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class MaliciousClientTests extends AbstractRemoteServiceTestCase {

	public MaliciousClientTests(String name) {
		super(name);
	}
	
	private IContributor justin;
	private IUnlockedRepositoryItemService itemService;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		itemService = getService(IUnlockedRepositoryItemService.class);
		
		if (justin == null) {
			justin = (Contributor) IContributor.ITEM_TYPE.createItem();
			justin.setName("Justin");
		}
	}
	
	public void testCreateTwice() throws TeamRepositoryException	
	{
		// The copy is made before the save, so it carries the state justin had before being
		// stored.
		Contributor kevin = (Contributor) EcoreUtil.copy((EObject) justin);
		itemService.saveItem(justin);
		boolean boom = false;
		try {
			itemService.saveItem(kevin);
		} catch (Exception e) {
			boom = true;
		}
		// Any exception from the second save counts as the expected refusal.
		assertTrue("Should have failed save of clone", boom);
	}
}
