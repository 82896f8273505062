/*
 * Wraps a repository test artifact so callers can read and write its common properties whether or
 * not it is versioned. setItemAndVersionable fetches a working copy of the given handle. When the
 * item's type is one of the four versioned wrapper types, it also fetches the wrapped artifact as
 * a working copy, stores it in item, stores the wrapper in versionableItem, and points the
 * wrapper's feature at that copy. The saved configuration and item service are reused later by
 * fetch, getProjectArea and the private fetchItem. Archived state and process area come from the
 * wrapper when one exists; id, name, description, priority and sections always come from item.
 */
package com.ibm.rqm.common.service.util;

import com.ibm.rqm.common.service.IProcessAreaItem;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Provide more easier access to the data of the test artifact
 * 
 */
public class TestArtifact
{
	/**
	 * Holds the artifact itself: the wrapped artifact when the fetched item is a versioned
	 * wrapper, otherwise the fetched item directly.
	 */
	private Item item;
	
	/**
	 * versionableItem holds the versioned wrapper of the artifact;
	 * it will be null if the artifact is not versioned
	 **/
	private Item versionableItem;

	// The configuration and item service to be used to support refetching items
	private IConfiguration configuration;
	private IRepositoryItemService itemService;
	
	public enum ArtifactType {
		VERSIONED_TESTPLAN, VERSIONED_TESTSUITE, VERSIONED_TESTCASE, VERSIONED_TESTSCRIPT, 
		TESTPLAN, TESTSUITE, TESTCASE, MANUAL_TESTSCRIPT, UNKNOWN;
		
		/**
		 * Matches the exact item type name. Any other name, including one that differs only in
		 * case, gives UNKNOWN, which setItemAndVersionable treats as not versioned.
		 */
		public static ArtifactType getType(IItem item) {
			String typeName = item.getItemType().getName();
			if ("VersionedTestPlan".equals(typeName)) {
				return VERSIONED_TESTPLAN;
				
			} else if ("VersionedTestCase".equals(typeName)) {
				return VERSIONED_TESTCASE;
				
			} else if ("VersionedTestSuite".equals(typeName)) {
				return VERSIONED_TESTSUITE;
				
			} else if ("VersionedExecutionScript".equals(typeName)) {
				return VERSIONED_TESTSCRIPT;
				
			} else if ("TestPlan".equals(typeName)) {
				return TESTPLAN;
				
			} else if ("TestCase".equals(typeName)) {
				return TESTCASE;
				
			} else if ("TestSuite".equals(typeName)) {
				return TESTSUITE;
				
			} else if ("ManualExecutionScript".equals(typeName)) {
				return MANUAL_TESTSCRIPT;
				
			} else {
				return UNKNOWN;
			}
		}
	};
	
	/**
	 * Fetches working copies of the given item and, for a versioned item, of the
	 * artifact it wraps, using the configuration of the current service context.
	 * 
	 * @param itemHandle
	 * @param itemService
	 * @throws TeamRepositoryException
	 */
	void setItemAndVersionable (IItemHandle itemHandle, IRepositoryItemService itemService) throws TeamRepositoryException
	{
		IConfiguration config = TeamServiceContext.getCurrent().getConfiguration();
		setItemAndVersionable (itemHandle, itemService, config);
	}
	
	/**
	 * The configuration and service are stored first because fetchItemWorking may call fetchItem,
	 * which reads both fields.
	 */
	void setItemAndVersionable (IItemHandle itemHandle, IRepositoryItemService itemService, IConfiguration config) throws TeamRepositoryException
	{
		// Save things for the benefit of the fetch method;
		this.configuration = config;
		this.itemService = itemService;
		
		Item item = (Item)fetchItemWorking(itemService, itemHandle);
	
		// Each versioned case passes the name of the feature that holds the wrapped artifact; for
		// example, a VersionedTestSuite reads and rewrites its "testSuite" feature.
		switch (ArtifactType.getType(item)) {
			case VERSIONED_TESTPLAN :
				fetchAndSetWorkingItems(itemService, item, "testPlan");
				break;
				
			case VERSIONED_TESTCASE :
				fetchAndSetWorkingItems(itemService, item, "testCase");
				break;
				
			case VERSIONED_TESTSUITE :
				fetchAndSetWorkingItems(itemService, item, "testSuite");
				break;

			case VERSIONED_TESTSCRIPT :
				fetchAndSetWorkingItems(itemService, item, "executionScript");
				break;

			default:
				// not versioned, just need to set the "item" reference
				this.item = item;
				break;
		}
	}
	
	private void fetchAndSetWorkingItems(IRepositoryItemService itemService,
			Item item, String featureName) throws TeamRepositoryException {
		versionableItem = item;
	
		// The wrapper's feature value is treated as a handle and resolved to a working copy, so
		// edits made through the name, description or priority setters land on this copy.
		Item artifact = (Item)fetchItemWorking(itemService, (IItemHandle)item.getPropertyValue(featureName));

		this.item = artifact;
			
		// point the versioned item at the working copy of the wrapped artifact
		setProperty((EObject)versionableItem,featureName, this.item);
	}
	
	/**
	 * A handle that already has full state is used as it is and is not refetched. Either way, the
	 * result is converted to a working copy so the setters can change it.
	 */
	private IItem fetchItemWorking (IRepositoryItemService itemService, IItemHandle handle) throws TeamRepositoryException
	{
		IItem item = null;
		
		if (handle.hasFullState())
			item = (IItem)handle;
		else
			item = fetchItem(handle);
		
		if (item.isWorkingCopy() == false)
			item = item.getWorkingCopy();
		
		return item;
	}
	
	/**
	 * Refetches all objects and returns this TestArtifact.
	 * 
	 * @return
	 * @throws TeamRepositoryException
	 */
	public TestArtifact fetch () throws TeamRepositoryException
	{
		
		// Each non-null reference is replaced by a fresh COMPLETE fetch under the saved
		// configuration; a null versionableItem stays null.
		if (item != null)
		{
			item =  (Item)fetchItem(item);
		}
		if (versionableItem != null)
		{
			versionableItem = (Item)fetchItem(versionableItem);
		}
		
		return this;
	}
	
	/**
	 * Prefers the wrapper's type, so a versioned test case reports "VersionedTestCase" here while
	 * getItemTypeName reports the wrapped type "TestCase".
	 */
	public String getTypeName() {
		
		if (versionableItem != null) {
			return versionableItem.getItemType().getName();
			
		} else {
			return item.getItemType().getName();
		}
	}
	public String getItemTypeName(){
		IItemType itemType = item.getItemType();
		return itemType.getName();
	}
	
	public Item item ()
	{
		return item;
	}
	public Item versionableItem ()
	{
		return versionableItem;
	}
	
	public Item resolveAsVersionableElseItem ()
	{
		if (versionableItem != null)
			return versionableItem;
		return item;
	}

	public IConfiguration getConfiguration() {
		return configuration;
	}
	
	public IProcessAreaHandle getProcessArea () throws TeamRepositoryException
	{
		IProcessAreaHandle processArea = null;
		
		// The wrapper is checked first because, for a versioned artifact, the process area is read
		// from the wrapper rather than from the wrapped artifact.
		if (versionableItem() != null)
		{
			processArea = IProcessAreaItem.class.cast(versionableItem()).getProcessArea();
		} 
		else if (item() instanceof IProcessAreaItem) {
			processArea = IProcessAreaItem.class.cast(item()).getProcessArea();
		}
		else
		{
			// fall back to reflection for items that are not IProcessAreaItem
			try {
				// Any reflective failure, such as a missing getProcessArea method or an exception
				// thrown inside it, is rethrown wrapped in a TeamRepositoryException.
				processArea = (IProcessAreaHandle) item().getClass().getMethod("getProcessArea").invoke(item());
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			}
		}
		return processArea;
	}
	
	public IProjectAreaHandle getProjectArea () throws TeamRepositoryException
	{
		
		// Uses the item service saved by setItemAndVersionable to read the project area of the
		// process area resolved by getProcessArea.
		return ProcessAreaRepository.make(this.itemService).readProjectAreaProperty(getProcessArea ());
	}
	
	private void setProperty (EObject object, String propertyName, Object value)
	{
		// The feature is looked up by name on the object's EMF class; an unknown name throws
		// IllegalArgumentException before anything is set.
		EStructuralFeature feature = object.eClass().getEStructuralFeature(propertyName);
		if (feature == null) {
			throw new IllegalArgumentException();
		}
		object.eSet(feature, value);
	}
	
	/* Common properties of artifacts */
	
	public int getId ()
	{
		Object value = item.getPropertyValue("id");
		
		// The stored id is cast to Integer and unboxed, so a missing id fails here instead of
		// returning a number.
		return (Integer)value;
	}
	
	public String getDescription ()
	{
		Object value = item.getPropertyValue("description");
			
		return value.toString();
	}
	
	public void setDescription (Object value)
	{
		setProperty((EObject)item,"description", value);	
	}
	
	public String getName ()
	{
		Object value = item.getPropertyValue("name");
	
		return value.toString();
	}

	public void setName (Object value)
	{
		setProperty((EObject)item,"name", value);	
	}
	
	public boolean isArchived ()
	{
		Boolean archived = null;
		// Archived state lives on the wrapper when one exists, and setArchived writes to that same
		// object, so the two methods stay consistent.
		if (versionableItem != null) {
			archived = (Boolean) versionableItem.getPropertyValue("archived");
		} 
		else {
			archived = (Boolean) item.getPropertyValue("archived");
		} 
		return archived;
	}
	public void setArchived (boolean archive)
	{
		Boolean archived = new Boolean(archive);
		if (versionableItem != null) {
			setProperty((EObject)versionableItem, "archived", archived);
		} 
		else {
			setProperty((EObject)item, "archived", archived);
		}
	}
	
	// helper methods
	public String getPriority() {
		String value = (String) item.getPropertyValue("priority");
		
		return value;
	}
	
	public void setPriority (String id)
	{
		setProperty((EObject)item,"priority", id);	
	}
	
	
	@SuppressWarnings("unchecked")
	public List getSections() {
		return (List) item.getPropertyValue("sections");
	}
	
	/**
	 * Temporarily installs the saved configuration on the current service context so the fetch
	 * resolves in that configuration. The finally block restores the previous configuration even
	 * when the fetch fails, and non-repository exceptions are wrapped.
	 */
	private IItem fetchItem(IItemHandle handle) throws TeamRepositoryException{
		// to ensure item is obtained in the context of the configuration
		TeamServiceContext currentTSC = TeamServiceContext.getCurrent();
		IConfiguration oldConfiguration = currentTSC.getConfiguration();
		currentTSC.setConfiguration(this.configuration);
		try {
			return itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
		}catch (TeamRepositoryException e){
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}finally{
			currentTSC.setConfiguration(oldConfiguration);
		}
	}
}
