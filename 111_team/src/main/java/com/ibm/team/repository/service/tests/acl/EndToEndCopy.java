/*
 * Creates and saves two contributor items in the public context through the unlocked item service
 * that setUp looks up, and passes as long as neither save throws. Each contributor uses a single
 * generated string as its name, user id and email address.
 */
package com.ibm.team.repository.service.tests.acl;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.internal.tests.LogContributor;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.tests.common.ILogContributor;

public class EndToEndCopy  extends AbstractRemoteServiceTestCase {
  
  protected IUnlockedRepositoryItemService itemService;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    this.itemService= getService(IUnlockedRepositoryItemService.class);
  }
  
  
  
	public EndToEndCopy(String u) {
		super(u);
	}
	
	public void testEndToEnd() throws Exception {
	  createContributors();
	}

	private void createContributors()throws Exception {
    // The cast assumes ITEM_TYPE.createItem returns a LogContributor and throws ClassCastException
    // if it does not.
    ILogContributor redContributor = (LogContributor)ILogContributor.ITEM_TYPE.createItem();
    // Adding a freshly generated UUID makes each name distinct, so the two contributors differ and
    // repeated runs do not reuse a name; the next two lines copy that name into the user id and
    // email address.
    redContributor.setName("Sample Tester" + UUID.generate());
    redContributor.setUserId(redContributor.getName());
    redContributor.setEmailAddress(redContributor.getName());
    redContributor.setContextId(IContext.PUBLIC);
    itemService.saveItem(redContributor);
    
    ILogContributor fredContributor = (LogContributor)ILogContributor.ITEM_TYPE.createItem();
    fredContributor.setName("Sample Tester" + UUID.generate());
    fredContributor.setUserId(fredContributor.getName());
    fredContributor.setEmailAddress(fredContributor.getName());
    fredContributor.setContextId(IContext.PUBLIC);
    itemService.saveItem(fredContributor);
  }
}
