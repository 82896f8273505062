package com.ibm.team.projectmove.handler;

import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.projectmove.analysisreport.IReportItem;
import com.ibm.team.projectmove.internal.handler.IProjectMoveSourceHandler;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatusCode;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoFactory;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;

/**
 * Abstract implementation of an {@link IProjectMoveSourceHandler} that other such
 * handlers can subclass.
 */
public abstract class AbstractProjectMoveSourceHandler extends AbstractProjectMoveHandler implements IProjectMoveSourceHandler {
	
	private String namespaceURI;

	// Iterates over a list of report items; a null list yields an empty iterator
	protected class ComponentAnalysisReportIterator<T extends IReportItem> implements RepositoryIterator<T> {

		/**
		 * Kept as Iterator<IReportItem> so that a single report list can serve any T through the
		 * unchecked cast in next().
		 */
		public Iterator<IReportItem> reportItemIterator;

		public ComponentAnalysisReportIterator(List<IReportItem> reportItems) {
			if (reportItems == null) {
				// A null list is replaced with an empty one so that callers always receive a
				// usable iterator.
				reportItems = new ArrayList<IReportItem>(1);
			}
			reportItemIterator = reportItems.iterator();
		}
		
		public boolean hasNext() throws TeamRepositoryException {
			return reportItemIterator.hasNext();
		}

		@SuppressWarnings("unchecked")
		public T next() throws TeamRepositoryException {
			// The cast is unchecked, so an element that is not a T fails only where the caller
			// uses it.
			return (T)reportItemIterator.next();
		}

	}

	/**
	 * Sets the namespace URI identifying the model elements handled by
	 * this handler.
	 * 
	 * @param namespaceURI the namespace uri
	 */
	public final void setNamespaceURI(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	/**
	 * @return the namespace URI identifying the model elements handled by
	 *         this handler
	 */
	public final String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * Returns an OK {@link IStatus} immediately without performing any actions. This is
	 * a convenience implementation that other handlers can override.
	 * 
	 * @param projectAreasMoved
	 *            the project areas being moved by the project move framework.
	 * @param targetRepositoryURL
	 *            the URL of the repository the project areas are being moved to.
	 * 
	 * @return an OK status.
	 */
	public IStatus preProjectMove(List<IItemHandle> projectAreasMoved, String targetRepositoryURL) throws TeamRepositoryException {
		return createOKStatus();	
	}
	
	/**
	 * Default implementation that is a convenience for other handlers. Subclasses
	 * will override this method.
	 * 
	 * @param projectAreasMoved
	 *            the project areas being moved by the project move framework.
	 */
	@SuppressWarnings("unused")
	public RepositoryIterator<ItemHandleDTO> getItemsToCopy(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
		// Returns null rather than an empty iterator, unlike analyzeItemsInProjects; subclasses or
		// callers must handle null.
		return null;
	}

	/**
	 * Default implementation that is a convenience for other handlers. Subclasses
	 * will override this method.
	 * 
	 * @param projectAreasMoved
	 *            the project areas being moved by the project move framework.
	 */
	@SuppressWarnings("unused")
	public RepositoryIterator<IItemHandle> getItemsToDelete(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
		return null;
	}

	/**
	 * Returns the {@link RepositoryIterator} implementation without performing any
	 * actions. This is a convenience implementation that other handlers can
	 * override. In this implementation, the iterator will always have no items.
	 * 
	 * @param projectAreasToBeMoved
	 *            the project areas being moved by the project move framework.
	 * @param targetRepositoryURL
	 *            the URL of the repository the project areas are being moved to.
	 */
	@SuppressWarnings("unused")
	public RepositoryIterator<IReportItem> analyzeItemsInProjects(List<IItemHandle> projectAreasToBeMoved, String targetRepositoryURL) throws TeamRepositoryException {
		return new ComponentAnalysisReportIterator<IReportItem>(null);
	}

	/**
	 * Perform some pre-processing of the item before saving it to the target
	 * repository. This is a method that other handlers can override. By default,
	 * it simply returns the item unchanged.
	 * 
	 * @param item
	 *            the copy of the source item to be processed.
	 * @param isCurrent
	 *            whether the original item being copied from the source
	 *            repository is current
	 * @param content
	 *            any additional content associated with the item.This parameter
	 *            can be specified in an implementation of
	 *            {@link #sendAdditionalContentToTarget(IItem, boolean, Object, List, OutputStream)}.
	 *            This is null if no content is specified.
	 * @param projectAreasMoved
	 *            the project areas being moved by the project move framework.
	 * @param targetRepositoryURL
	 *            the URL of the repository the project areas are being moved to.
	 * @return the processed item.
	 */
	@SuppressWarnings("unused")
	public IItem preCopyItemToTarget(IItem item, boolean isCurrent, Object content, 
			List<IItemHandle> projectAreasMoved, String targetRepositoryURL) throws TeamRepositoryException {
		return item;
	}

	/**
	 * Additional content of an item can be sent to the target server using this
	 * method. This is a method that other handlers will override. By default,
	 * it simply does nothing.
	 * 
	 * @param sourceItem
	 *            the item currently being project-moved.
	 * @param isCurrent
	 *            whether the original item when it was being copied is current.
	 * @param content
	 *            the context associated with the item.
	 * @param projectAreasMoved
	 *            the project areas being moved by the project move framework.
	 * @param out
	 *            the stream to write the additional content to.
	 */
	@SuppressWarnings("unused")
	public void sendAdditionalContentToTarget(IItem sourceItem, boolean isCurrent,
			Object content, List<IItemHandle> projectAreasMoved, OutputStream out) throws TeamRepositoryException {
	}

	/**
	 * Post-processing after an item has been saved to the target repository. By
	 * default this method does nothing. Other handlers can override this method
	 * to perform additional actions after the item is saved to the target.
	 * 
	 * @param sourceItem
	 *            the item in the source repository.
	 * @param copyStatus
	 *            the status of the item once it has been saved to the target.
	 * @param isCurrent
	 *            the status of the item when it was obtained from the source
	 *            repository.
	 * @param content
	 *            the additional content of the item if such was sent to the
	 *            target, e.g., using
	 *            {@link #sendAdditionalContentToTarget(IItem, boolean, Object, List, OutputStream)}.
	 * @param targetRepositoryURL
	 *            the URL of the repository the project areas are being moved
	 */
	@SuppressWarnings("unused")
	public void postCopyItemToTarget(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent,
			Object content, String targetRepositoryURL) throws  TeamRepositoryException {
	}

	/**
	 * Implementation that by defaults allows an id to be added to the id map except if the item type is public
	 * or internal in which case the mapping is never added, that is, the default implementation simply call different
	 * methods depending on the volatility of the item type. Subclasses may, if needed, override this method.
	 * 
	 * @param sourceItem the source item
	 * @param copyStatus the status of copying the item to the target.
	 * @param isCurrent whether the item is current or not
	 * @param content the context that might have been sent to the target. This is <code>null</code> if no context was sent
	 * @return a boolean indicating whether an id map entry should be created for the item.
	 */
	public boolean shouldAddItemIdMapping(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent, Object content) throws TeamRepositoryException {
		// Public and internal item types never get an id mapping; every other type defers to the
		// overridable hook.
		IItemType itemType = sourceItem.getItemType();
		if (itemType.isPublic()) {
			return false;
		} else if (itemType.isInternal()) {
			return false;
		} else {
			return shouldAddItemIdMappingForNonPublicItemTypes(sourceItem, copyStatus, isCurrent, content);
		}
	}

	/**
	 * Implementation that by defaults allows an id to be added to the id map. Subclasses may, if needed, override this
	 * method.
	 * 
	 * @param sourceItem the source item
	 * @param copyStatus the status of copying the item to the target.
	 * @param isCurrent whether the item is current or not
	 * @param content the context that might have been sent to the target. This is <code>null</code> if no context was sent
	 * @return a boolean indicating whether an id map entry should be created for the item.
	 */
	protected boolean shouldAddItemIdMappingForNonPublicItemTypes(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent, Object content) throws TeamRepositoryException {
		return true;
	}

	/**
	 * Perform any pre-processing operation before the actual deletion of the items
	 * in the source server. Other handlers can override this method if needed.
	 * 
	 * @param projectAreasMoved
	 *            the project areas being moved by the project move framework.
	 * @param targetRepositoryURL
	 *            the URL of the repository the project areas are being to
	 */
	@SuppressWarnings("unused")
	public void preDeleteItemsInSource(List<IItemHandle> projectAreasMoved, String targetRepositoryURL) throws TeamRepositoryException {		
	}

	/**
	 * Default implementation that by defaults configures the link to be ignored for copying
	 * to the target
	 * 
	 * @param link the link
	 * @param projectAreasInTarget the list of project areas being moved
	 * @param targetRepositoryURL the target repository URL
	 * @return the status
	 */
	@SuppressWarnings("unused")
	public LinkCopyStatus preCopyLinkToTarget(AuditableLink link, List<IItemHandle> projectAreasInTarget, String targetRepositoryURL) throws TeamRepositoryException {
		// Mirrors the link handler's default: every link is ignored unless a subclass overrides
		// this.
		return createIgnoreLinkCopyStatus();
	}

	/**
	 * Creates and returns a {@link LinkCopyStatus} instance whose status code is {@link LinkCopyStatusCode#IGNORE_LINK_LITERAL}.
	 * 
	 * @return the {@link LinkCopyStatus}
	 */
	protected LinkCopyStatus createIgnoreLinkCopyStatus() {
		LinkCopyStatus status = ProjectmovedtoFactory.eINSTANCE.createLinkCopyStatus();
		status.setStatusCode(LinkCopyStatusCode.IGNORE_LINK_LITERAL);
		return status;
	}
	
	/**
	 * Creates and returns a {@link LinkCopyStatus} instance having the specified
	 * link to copy and whose status code is specified by <code>statusCode</code>.
	 * 
	 * @return the {@link LinkCopyStatus}
	 */
	protected LinkCopyStatus createLinkStatus(AuditableLink linkToCopy, LinkCopyStatusCode statusCode) {
		LinkCopyStatus status = ProjectmovedtoFactory.eINSTANCE.createLinkCopyStatus();
		status.setStatusCode(statusCode);
		status.setLinkToCopy(linkToCopy);
		return status;
	}

	/**
	 * Returns the list of {@link IItemType} associated with the namespace URI
	 * set on this handler. The resulting list is sorted by the helper method
	 * {@link #sortItemTypes(List)} before being returned.
	 * 
	 * @throws TeamRepositoryException 
	 * 
	 * @see {@link #setNamespaceURI(String)}, 
	 */
	protected List<IItemType> getItemTypesToCopy()
		throws TeamRepositoryException 
	{
		// If namespaceURI is unset or has no registered package, ePackage is null and
		// computeItemTypes throws a NullPointerException.
		EPackage ePackage = EPackage.Registry.INSTANCE
				.getEPackage(namespaceURI);
		List<IItemType> allItemTypes = computeItemTypes(ePackage);
		return sortItemTypes(allItemTypes);
	}

	/**
	 * Sort the given list of item types. By default, this method leaves the list as it is.
	 * Handlers can override this method to provide their own sorting algorithms.
	 * 
	 * @param allItemTypes the item types to sort
	 * @return the sorted item types
	 */
	protected List<IItemType> sortItemTypes(List<IItemType> allItemTypes) {
		return allItemTypes;
	}

	/**
	 * Compute the item types of the classes defined in the given {@link EPackage}.
	 * 
	 * @param ePackage the {@link EPackage}.
	 * @return the item types.
	 */
	private List<IItemType> computeItemTypes(final EPackage ePackage) {
		// Item types are listed in package traversal order, and that order is what sortItemTypes
		// receives.
		List<IItemType> allItemTypes = new ArrayList<IItemType>(30);
		final EClass auditableEClass = RepositoryPackage.eINSTANCE.getAuditable();
		final EClass versionableEClass = RepositoryPackage.eINSTANCE.getUnmanagedItem();
		final EClass simpleItemEClass = RepositoryPackage.eINSTANCE.getSimpleItem();
		TreeIterator<EObject> contents = ePackage.eAllContents();
		while (contents.hasNext()) {
			final EObject eObject = contents.next();
			if (eObject instanceof EClass) {
				final EClass clazz = (EClass) eObject;
				// Abstract classes and the three repository base classes are skipped; only
				// concrete subclasses of them become item types.
				if (!clazz.isAbstract() && 
					clazz != auditableEClass && 
					clazz != versionableEClass && 
					clazz != simpleItemEClass) {
					if (auditableEClass.isSuperTypeOf(clazz)) {
						allItemTypes.add(ItemUtil.itemTypeFor(clazz));
					} else if (versionableEClass.isSuperTypeOf(clazz)) {
						allItemTypes.add(ItemUtil.itemTypeFor(clazz));
					} else if (simpleItemEClass.isSuperTypeOf(clazz)) {
						allItemTypes.add(ItemUtil.itemTypeFor(clazz));
					}
				}
			}
			// Only nested packages are descended into; pruning every other object keeps the walk
			// at classifier level, so features and other class contents are never visited.
			if (!(eObject instanceof EPackage)) {
				contents.prune();
			}
		}
		return allItemTypes;
	}
	
	/**
	 * Returns whether the specified item is associated with any objects in the the specified
	 * collection of {@link IProjectArea}s and which are to be moved.
	 * <p>
	 * Subclasses can override this method if needed. <b>NOTE:</b> It is important to note that this method
	 * will be invoked during the analysis phase and the copy phase relative to an   
	 * item. Consequently, it is the responsibility of the implementer to ensure that this method can 
	 * return the same information for both phases.
	 * 
	 * @param item the item to be examined
	 * @param movedProjectAreas the list of {@link IProjectArea}s being moved
	 * @return a boolean indicating whether the given {@link IItem} is associated with the list of
	 *          {@link IProjectArea}s
	 */
	public boolean isItemAssociatedWithProjectAreas(IItem item, List<IItemHandle> movedProjectAreas) throws TeamRepositoryException {
		// Classification follows the item type's volatility in a fixed order. A type that is none
		// of the four kinds is treated as not associated.
		if (item == null) throw new IllegalArgumentException("Item must not be null");
		
		IItemType type = item.getItemType();
		
		if (type.isPublic()) {
			return isPublicItemAssociatedWithProjectAreas(item, movedProjectAreas);
		}  else if(type.isProtected()) {
			return isProtectedItemAssociatedWithProjectAreas(item, movedProjectAreas);
		}  else if(type.isApplicationManaged()) {
			return isAppManagedItemAssociatedWithProjectAreas(item, movedProjectAreas);
		}  else if(type.isInternal()) {
			return isInternalItemAssociatedWithProjectAreas(item, movedProjectAreas);
		}
		return false;
	}
	
	/**
	 * Returns whether the specified persisting public item is associated with any objects in 
	 * a list of {@link IProjectArea}s to be moved.
	 * <p>
	 * Subclasses can override this method to specify the precise criteria to be use in determining
	 * if the specified item is associated with the project areas.<br>
	 * By default if a public item is also a persisting item, then it is deemed associated
	 * with the project areas.
	 * 
	 * @param item the item to be examined
	 * @param movedProjectAreas the list of project areas to be moved
	 * @return boolean indicating whether the item is associated with the list of project areas
	 * @throws TeamRepositoryException
	 */
	@SuppressWarnings("unused")
	protected boolean isPublicItemAssociatedWithProjectAreas(IItem item,
			List<IItemHandle> movedProjectAreas) throws TeamRepositoryException {		
		return true;
	}
	
	/**
	 * Returns whether the specified persisting protected item is associated with any objects in 
	 * a list of {@link IProjectArea}s to be moved.
	 * <p>
	 * By default if a protected item has the public context, or a context id that 
	 * corresponds to one of the items in the list of project areas, then this method returns true.
	 * 
	 * 
	 * @param item the item to be examined
	 * @param movedProjectAreas the list of project areas to be moved
	 * @return boolean indicating whether the item is associated with the list of project areas
	 * @throws TeamRepositoryException
	 */
	protected boolean isProtectedItemAssociatedWithProjectAreas(IItem item,
			List<IItemHandle> movedProjectAreas) throws TeamRepositoryException {
		
		// A null context id makes the equals call below throw NullPointerException.
		UUID contextId = item.getContextId();
		// Public context items are moved together with any project area.
		if (contextId.equals(IContext.PUBLIC)) {
			// public context items are always considered associated
			return true;
		}
		// Matches the context id against the ids of the moved project areas, so an empty list
		// yields false for any item outside the public context.
		for (IItemHandle handle : movedProjectAreas) {
			if (handle.getItemId().equals(contextId)) return true;
		}
		return false;	
	}
	
	/**
	 * Returns whether the specified persisting application managed item is associated with any objects in 
	 * a list of {@link IProjectArea}s to be moved.
	 * <p>
	 * Subclasses can override this method to specify the precise criteria to be use in determining
	 * if the specified item is associated with the project areas.<br>
	 * By default, this methods always returns false.
	 * 
	 * @param item the item to be examined
	 * @param movedProjectAreas the list of project areas to be moved
	 * @return boolean indicating whether the item is associated with the list of project areas
	 * @throws TeamRepositoryException
	 */	
	@SuppressWarnings("unused")
	protected boolean isAppManagedItemAssociatedWithProjectAreas(IItem item,
			List<IItemHandle> movedProjectAreas) throws TeamRepositoryException {		
		return false;
	}
	
	/**
	 * Returns whether the specified persisting internal item is associated with any objects in 
	 * a list of {@link IProjectArea}s to be moved.
	 * <p>
	 * Subclasses can override this method to specify the precise criteria
	 * to be use in determining if the specified item is associated with the
	 * project areas.<br>
	 * A given internal item may be associated to one or more persisting items
	 * and several tests may have to be applied to determine whether the item is
	 * associated with the project areas.<br>
	 * By default, this methods always returns false.
	 * 
	 * @param item
	 *            the item to be examined
	 * @param movedProjectAreas
	 *            the list of project areas to be moved
	 * @return boolean indicating whether the item is associated with the list
	 *         of project areas
	 * @throws TeamRepositoryException
	 */
	@SuppressWarnings("unused")
	protected boolean isInternalItemAssociatedWithProjectAreas(IItem item,
			List<IItemHandle> movedProjectAreas) throws TeamRepositoryException {
		return false;
	}
	
	/**
	 * Adds the mapping information between the given URLs in their respective
	 * source and target repositories, using the project move helper service.
	 * 
	 * @param sourceURL the base URL of the object in the source server
	 * @param targetURL the base URL of the object in the target server
	 * @throws TeamRepositoryException
	 */
	protected void addURLMapping(String sourceURL, String targetURL)
			throws TeamRepositoryException {
		IProjectMoveHelperService helperService = getProjectMoveHelperService();
		helperService.addURLMapping(sourceURL, targetURL);
	}
	
	/**
	 * Create an instance of {@link IDynamicItemHandle} from the item type, item id
	 * and state id of the given item handle.
	 * 
	 * @param itemHandle
	 *            the item handle for which a dynamic item handle is needed
	 */
	protected IDynamicItemHandle createDynamicItemHandle(IItemHandle itemHandle) {
		// Copies the type namespace, type name, item id and state id into a handle; an item handle
		// without a state id throws a NullPointerException here.
		return BlackboardFactory.eINSTANCE.createDynamicItemHandle(
				itemHandle.getItemType().getNamespaceURI(), 
				itemHandle.getItemType().getName(), 
				itemHandle.getItemId().getUuidValue(), 
				itemHandle.getStateId().getUuidValue());
	}
	
	/**
	 * Returns the {@link IProjectMoveHelperService} to use on the source server.
	 * 
	 * @return the service
	 */
	private IProjectMoveHelperService getProjectMoveHelperService() {
		return getService(IProjectMoveHelperService.class);
	}

}
