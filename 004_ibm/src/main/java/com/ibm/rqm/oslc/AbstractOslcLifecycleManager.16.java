package com.ibm.rqm.oslc;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class AbstractOslcLifecycleManager<T> extends
		AbstractService implements IMultivaluedPropertyManager<T>, IOslcConstants {

	/**
	 * Builds the URI of a local resource shape as a fragment of the resource
	 * shape URI of the item type that owns the local resource.
	 */

	protected String createLocalResourceShapeUri(IOslcService oslcService,

	IOslcServiceUri resourceShapeUri, String localResourceName) {

		// Stays null for any name not listed below, so the fragment is then appended to the shape
		// URI built for a null item type.
		IItemType masterItemType = null;

		// Each name is mapped to the item type whose resource shape contains it; a name listed
		// under two branches takes the first match.
		if (localResourceName.equals("CategoryResource")

		|| localResourceName.equals("Category")

		|| localResourceName.equals("CategoryType")

		|| localResourceName

		.equals("E-Signature")

		|| localResourceName.equals("TestPhase")

		|| localResourceName.equals("PlanDetail")

		|| localResourceName.equals("KeyDate")

		|| localResourceName.equals("QualityApproval")

		|| localResourceName

		.equals("ApprovalDescriptor")

		|| localResourceName

		.equals("Approval")

		|| localResourceName.equals("Comment")

		|| localResourceName.equals("Risk")

		|| localResourceName

		.equals("RiskFactor")

		|| localResourceName

		.equals("ObjectiveStatusGroup")

		|| localResourceName

		.equals("ObjectiveStatus")

		|| localResourceName.equals("Objective")

		|| localResourceName

		.equals("RichTextSection")

		|| localResourceName

		.equals("Snapshot")

		) {

			masterItemType = IVersionedTestPlan.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("Variable")

		|| localResourceName

		.equals("TestCaseRecordSelectionCriteria")

		|| localResourceName

		.equals("RecordSelectionCriteria")

		) {

			masterItemType = IVersionedTestCase.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("TestSuiteElement")) {

			masterItemType = IVersionedTestSuite.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("ChannelScript")

		) {

			masterItemType = IKeyword.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("TestExecutionSuiteElement")

		|| localResourceName

		.equals("TestExecutionSuiteScriptElement")

		) {

			masterItemType = IExecutionResultGroup.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("TestDataVariable")) {

			masterItemType = IDatapool.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("LabResourceDescription")

		|| localResourceName

		.equals("PlatformCoverage")

		) {

			masterItemType = TEST_ENVIRONMENT_ITEM_TYPE;

		}

		else if (localResourceName

		.equals("BuildRecord")) {

			masterItemType = IBuildRecord.ITEM_TYPE;

		}

		else if (localResourceName

		.equals("BuildDefinition")) {

			masterItemType = IBuildDefinition.ITEM_TYPE;

		} else if ((localResourceName

		.equals("ExecutedOnMachine"))) {

			masterItemType = IExecutionResult.ITEM_TYPE;

		} else if ((localResourceName

		.equals("TestCell"))) {

			masterItemType = IExecutionResultGroup.ITEM_TYPE;

		}

		// For example "PlanDetail" yields the test plan shape URI followed by "#PlanDetail".
		return oslcService.createResourceShapeUri(

		resourceShapeUri.getProjectAreaHandle(),

		masterItemType

		)

		+

		"#" + localResourceName;

	}

	public boolean isCreationSupport() {

		return true;

	}

	public boolean isQuerySupport() {

		return true;

	}

	/**

	 * Resolve URI of the specified resource. If the specified resource is a

	 * reference, its URI is returned. If it is a representation, this method

	 * creates it in the target repository and returns the URI of the newly

	 * created representation.

	 */

	public IOslcServiceUri resolveOslcUri(IOslcServiceUri uri,

	Resource resource, IItemType itemType) throws TeamRepositoryException {

		// Either argument being null yields no URI rather than an error.
		if ((resource == null) || (itemType == null)) {

			return null;

		}

		IOslcService oslcService = (IOslcService) this

		.getService(IOslcQmService.class);

		// A resource that already has a URI is a reference and is only wrapped, not created.
		if (resource.isURIResource()) {

			return oslcService.createUri(resource.getURI());

		}

		IOslcLifecycleManager lifecycleManager = oslcService

		.getLifecycleManager(itemType);

		IOslcServiceUri factoryUri = oslcService.createFactoryUri(uri

		.getProjectAreaHandle(), itemType);

		// A representation is created through the lifecycle manager of the given item type, in the
		// project area of the given URI.
		return lifecycleManager.create(factoryUri, resource);

	}

	/**

	 * Return false if the 'properties' or the 'select' argument of the OSLC

	 * resource URI is set and does not contain the property; otherwise return

	 * true. Both arguments are treated as whitelists.

	 */

	private boolean shouldAddPropertyToResource(IOslcServiceUri uri,

	Resource resource, String property) {

		IOslcPropertyList propertyList = uri.getPropertyList();

		IOslcPropertyList select = uri.getSelect();

		// An absent or empty list admits every property; a property must appear in each list that
		// is non-empty to be added.
		if (((propertyList != null) && (!propertyList.isEmpty()) && (!propertyList

		.hasProperty(property))) || ((select != null)

		&& (!select.isEmpty()) && (!select.hasProperty(property)))) {

			return false;

		}

		return true;

	}

	/**

	 * Fetch the specified subItem itemHandle from the repository.

	 * 

	 * If the subItem not exist anymore, return null without error (even if the

	 * data was inconsistent).

	 */

	protected IItem getSubItemFromRepository(IItemHandle subItemHandle)

	throws TeamRepositoryException {

		if (subItemHandle == null)

			return null;

		// A deleted sub item is only logged and skipped, so one dangling reference does not fail
		// the whole resource.
		try {

			return _getItemFromRepository(subItemHandle, false);

		} catch (ItemNotFoundException e) {

			this.getLog().warn(

			Messages

			.getClientString(

			"LifecycleManagerReferencedResourceDeleted",

			new Object[] {

			subItemHandle.getItemType().getName(),

			subItemHandle.getItemId().getUuidValue() }));

			return null;

		} catch (TeamRepositoryException e) {

			// Other repository failures still reach the caller; the catch order keeps
			// ItemNotFoundException out of this branch.
			throw e;

		}

	}

	/**

	 * Fetch the specified item handle from the repository.

	 * 

	 * @throws ItemArchivedDeletedException

	 *             if the item has been archived or deleted.

	 */

	protected IItem getItemFromRepository(IItemHandle itemHandle)

	throws ItemArchivedDeletedException, TeamRepositoryException {

		try {

			// The main artifact is fetched at the state named by its handle when one is set.
			IItem item = _getItemFromRepository(itemHandle, true);

			// May be state.

			if (isArchived(item) && !isClonedForSnapshot(item)) {

				throw new ItemArchivedDeletedException();

			}

			return item;

		} catch (ItemNotFoundException e) {

			// Absence is reported the same way as archiving, so callers handle one exception for
			// both.
			throw new ItemArchivedDeletedException();

		}

	}

	private boolean isArchived(IItem item) throws TeamRepositoryException {

		if (item != null) {

			try {

				Object arch = resolveStructuralFeature(item,

				"archived", Boolean.TYPE);

				// A missing "archived" value counts as archived, so an item lacking it is rejected
				// by getItemFromRepository unless it is also cloned for a snapshot.
				if (arch == null) {

					return true;

				} else {

					return ((Boolean) arch).booleanValue();

				}

			} catch (TeamRepositoryException e) {

				// A type without a boolean "archived" attribute is treated as not archived, so
				// such items are always returned.
				return false;

			}

		}

		return false;

	}

	private boolean isClonedForSnapshot(IItem item)

	throws TeamRepositoryException {

		if (item != null) {

			try {

				Object arch = resolveStructuralFeature(item,

				"isClonedForSnapshot", Boolean.TYPE);

				if (arch == null) {

					// A missing value counts as cloned for a snapshot, which lets an archived item
					// through getItemFromRepository.
					return true;

				} else {

					return ((Boolean) arch).booleanValue();

				}

			} catch (TeamRepositoryException e) {

				// A type without a boolean "isClonedForSnapshot" attribute is treated as not
				// cloned, so an archived item of that type is rejected.
				return false;

			}

		}

		return false;

	}

	private Object resolveStructuralFeature(IItem item,
			String structuralFeatureName, Class<?> structuralFeatureType)

	throws TeamRepositoryException {

		if (item != null) {

			// The item is assumed to adapt to EObject; a null adapter would fail here with a
			// NullPointerException.
			EObject pojo = (EObject) item.getAdapter(EObject.class);

			EStructuralFeature feature = pojo.eClass()

			.getEStructuralFeature(structuralFeatureName);

			// The attribute type must match exactly; a Boolean.TYPE request does not match a
			// feature whose instance class is the boxed Boolean.
			if (feature != null

			&& feature.getEType().getInstanceClass() == structuralFeatureType) {

				return pojo.eGet(feature);

			} else {

				IItemType itemType = item.getItemType();

				throw new TeamRepositoryException(new StringBuilder()

				.append("Item type '")
								.append(itemType.getNamespaceURI())
								.append(".")
								.append(itemType.getName())
								.append("' does not define an attribute '")
								.append(structuralFeatureName)
								.append("' of type '")
								.append(structuralFeatureType.getCanonicalName())
								.append("'").toString());

			}

		}

		return null;

	}

	private IItem _getItemFromRepository(IItemHandle itemHandle,

			boolean mainArtifact) throws TeamRepositoryException {

		IRepositoryItemService repositoryService = (IRepositoryItemService) this

				.getService(IRepositoryItemService.class);

		// Only the main artifact is fetched at its recorded state; sub items always come back as
		// the current item even when the handle carries a state id.
		if (mainArtifact && (itemHandle instanceof IAuditableHandle)

		&& (((IAuditableHandle) itemHandle).getStateId() != null)) {

			return repositoryService.fetchState(

					(IAuditableHandle) itemHandle,

					IRepositoryItemService.COMPLETE);

		} else {

			return repositoryService.fetchItem(itemHandle,

					IRepositoryItemService.COMPLETE);

		}

	}

}
