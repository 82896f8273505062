/*
 * Supplies default behaviour for source-side project move handlers, so a subclass overrides only
 * the hooks it needs. Most hooks do nothing or return a neutral value: an OK status, a null or
 * empty iterator, the unchanged item, or an ignore-link status. The yes/no decisions branch on the
 * item type's visibility, and each visibility kind has its own protected method that subclasses
 * can override. The namespace URI is the one piece of shared state: getItemTypesToCopy uses it to
 * look up an EMF package, so setNamespaceURI must be called before it. The small helpers build
 * link statuses and blackboard handles, and pass URL mappings on to the helper service.
 */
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
 * Default implementation of the source handlers
 */
public abstract class AbstractProjectMoveSourceHandler extends AbstractProjectMoveHandler implements IProjectMoveSourceHandler {

    /**
     * Null until setNamespaceURI is called, and used as the key into the EMF package registry when
     * item types are computed.
     */
    private String namespaceURI;

    /**
     * Exposes a list of report items as a RepositoryIterator; its methods only pass hasNext and
     * next through to the list's iterator.
     */
    protected class ComponentAnalysisReportIterator<T extends IReportItem> implements RepositoryIterator<T> {

        public Iterator<IReportItem> reportItemIterator;

        public ComponentAnalysisReportIterator(final List<IReportItem> reportItems) {

            // A null list is replaced with an empty one, so hasNext is false at once instead of
            // failing; analyzeItemsInProjects relies on this to return an empty result.
            List<IReportItem> items = reportItems;
            if (items == null) {
                items = new ArrayList<IReportItem>(1);
            }
            this.reportItemIterator = items.iterator();
        }

        public boolean hasNext() throws TeamRepositoryException {
            return reportItemIterator.hasNext();
        }

        /**
         * The unchecked cast does not check element types at runtime, so a wrong element fails
         * with ClassCastException only where the caller uses it as T.
         */
        @SuppressWarnings("unchecked")
        public T next() throws TeamRepositoryException {
            return (T) reportItemIterator.next();
        }
    }

    public final void setNamespaceURI(final String contentPackageURI) {
        this.namespaceURI = contentPackageURI;
    }

    public final String getNamespaceURI() {
        return namespaceURI;
    }

    public IStatus preProjectMove(final List<IItemHandle> projectAreasMoved, final String targetContentURI) throws TeamRepositoryException {
        // do nothing
        return createOKStatus();
    }

    public RepositoryIterator<ItemHandleDTO> getItemsToCopy(final List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // Returns null rather than an empty iterator, so a subclass that has items to copy must
        // override this.
        return null;
    }

    public RepositoryIterator<IItemHandle> getItemsToDelete(final List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // Likewise null by default; a subclass with items to delete overrides it.
        return null;
    }

    public RepositoryIterator<IReportItem> analyzeItemsInProjects(final List<IItemHandle> projectAreasMoved, final String targetContentURI)
            throws TeamRepositoryException {
        // Passing null yields an empty iterator through the constructor's null substitution.
        return new ComponentAnalysisReportIterator<IReportItem>(null);
    }

    public IItem preCopyItemToTarget(final IItem itemToCopy, final boolean isLeftOver, final Object context,
            final List<IItemHandle> projectAreasMoved, final String targetContentURI) throws TeamRepositoryException {
        // do nothing, return same item
        return itemToCopy;
    }

    public void sendAdditionalContentToTarget(final IItem itemToCopy, final boolean isLeftOver, final Object context,
            final List<IItemHandle> projectAreasMoved, final OutputStream additionalContent) throws TeamRepositoryException {
    }

    public void postCopyItemToTarget(final IItem sourceItem, final ItemCopyStatus copyStatus, final boolean isLeftOver, final Object context,
            final String targetContentURI) throws TeamRepositoryException {

        // do nothing
    }

    public boolean shouldAddItemIdMapping(final IItem sourceItem, final ItemCopyStatus copyStatus, final boolean isLeftOver, final Object context)
            throws TeamRepositoryException {

        // Public and internal types are rejected here before the subclass hook runs, so an
        // override of the hook cannot turn them back on.
        final IItemType itemType = sourceItem.getItemType();

        // We should not add item id mapping for IPublicItem in general
        if (itemType.isPublic()) {
            return false;
        }

        // We should generally not add item id mapping for IInternalItem
        if (itemType.isInternal()) {
            return false;
        }

        // Only types that are neither public nor internal get this far.
        return shouldAddItemIdMappingForNonPublicItemTypes(sourceItem, copyStatus, isLeftOver, context);
    }

    protected boolean shouldAddItemIdMappingForNonPublicItemTypes(final IItem sourceItem, final ItemCopyStatus copyStatus,
            final boolean isLeftOver, final Object context) throws TeamRepositoryException {

        // Default for the remaining types: add the mapping.
        return true;
    }

    public void preDeleteItemsInSource(final List<IItemHandle> projectAreasMoved, final String targetContentURI) throws TeamRepositoryException {

        // do nothing
    }

    public LinkCopyStatus preCopyLinkToTarget(final AuditableLink link, final List<IItemHandle> projectAreasMoved,
            final String targetContentURI) throws TeamRepositoryException {
        // The default skips every link; unlike createLinkStatus, the returned status carries no
        // link.
        return createIgnoreLinkCopyStatus();
    }

    protected LinkCopyStatus createIgnoreLinkCopyStatus() {
        final LinkCopyStatus status = ProjectmovedtoFactory.eINSTANCE.createLinkCopyStatus();
        status.setStatusCode(LinkCopyStatusCode.IGNORE_LINK_LITERAL);
        return status;
    }

    /**
     * Builds a status with the given code that also records which link it applies to.
     */
    protected LinkCopyStatus createLinkStatus(final AuditableLink link, final LinkCopyStatusCode status) {
        final LinkCopyStatus linkStatus = ProjectmovedtoFactory.eINSTANCE.createLinkCopyStatus();
        linkStatus.setStatusCode(status);
        linkStatus.setLinkToCopy(link);
        return linkStatus;
    }

    protected List<IItemType> getItemTypesToCopy() throws TeamRepositoryException {
        // The namespace URI must name a registered EPackage, because the result is used directly
        // by computeItemTypes.
        final EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespaceURI);

        final List<IItemType> allItemTypes = computeItemTypes(ePackage);
        return sortItemTypes(allItemTypes);
    }

    /**
     * Ordering hook; by default the same list is returned unchanged, in the package traversal
     * order.
     */
    protected List<IItemType> sortItemTypes(final List<IItemType> allItemTypes) {
        return allItemTypes;
    }

    /**
     * Collects concrete EClasses that subclass Auditable, UnmanagedItem or SimpleItem, leaving out
     * those three base classes themselves; the three branches add the same thing, so any one of
     * the matches is enough.
     */
    private List<IItemType> computeItemTypes(final EPackage ePackage) {
        final List<IItemType> allItemTypes = new ArrayList<IItemType>(30);
        final EClass auditableEClass = RepositoryPackage.eINSTANCE.getAuditable();
        final EClass versionableEClass = RepositoryPackage.eINSTANCE.getUnmanagedItem();
        final EClass simpleItemEClass = RepositoryPackage.eINSTANCE.getSimpleItem();
        for (final TreeIterator allContents = ePackage.eAllContents(); allContents.hasNext();) {
            final EObject eObject = (EObject) allContents.next();
            if (eObject instanceof EClass) {
                final EClass clazz = (EClass) eObject;
                if (!clazz.isAbstract() && clazz != auditableEClass && clazz != versionableEClass && clazz != simpleItemEClass) {
                    if (auditableEClass.isSuperTypeOf(clazz)) {
                        allItemTypes.add(ItemUtil.itemTypeFor(clazz));
                    } else if (versionableEClass.isSuperTypeOf(clazz)) {
                        allItemTypes.add(ItemUtil.itemTypeFor(clazz));
                    } else if (simpleItemEClass.isSuperTypeOf(clazz)) {
                        allItemTypes.add(ItemUtil.itemTypeFor(clazz));
                    }
                }
            }

            // Pruning every non-package object keeps the walk from entering the contents of
            // classes, data types and other objects, so only nested subpackages are searched for
            // more classes.
            if (!(eObject instanceof EPackage)) {
                allContents.prune();
            }
        }
        return allItemTypes;
    }

    /**
     * The checks run in the order public, protected, application-managed, internal, and the first
     * kind that matches decides the result; a type that is none of these is not associated.
     */
    public boolean isItemAssociatedWithProjectAreas(final IItem item, final List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {

        // Make sure the item is not null
        if (item == null) {
            // A null item is rejected up front, before getItemType would be called on it.
            throw new IllegalArgumentException("Item must not be null");
        }

        // Public items are always associated with the project areas (by default)
        final IItemType itemType = item.getItemType();
        if (itemType.isPublic()) {
            return isPublicItemAssociatedWithProjectAreas(item, projectAreasMoved);
        }

        // Protected Items must be associated with their context or the public context
        if (itemType.isProtected()) {
            return isProtectedItemAssociatedWithProjectAreas(item, projectAreasMoved);
        }

        // Application-managed Items are not associated (by default) and we should skip them.
        // The sub-classes should override this if they want different behavior.
        if (itemType.isApplicationManaged()) {
            return isAppManagedItemAssociatedWithProjectAreas(item, projectAreasMoved);
        }

        // Internal Items are not associated (by default) and we not copy them.
        // The sub-classes should override this if they want different behavior.
        if (itemType.isInternal()) {
            return isInternalItemAssociatedWithProjectAreas(item, projectAreasMoved);
        }
        return false;
    }

    protected boolean isPublicItemAssociatedWithProjectAreas(final IItem item, final List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // Public items are always associated with the project areas
        return true;
    }

    protected boolean isProtectedItemAssociatedWithProjectAreas(final IItem item, final List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // Protected Items must be associated with their context or the public context
        final UUID context = item.getContextId();
        if (context.equals(IContext.PUBLIC)) {
            return true;
        }
        for (final IItemHandle project : projectAreasMoved) {
            if (project.getItemId().equals(context)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isAppManagedItemAssociatedWithProjectAreas(final IItem item, final List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // Application-managed Items are not associated (by default) and we should skip them.
        // The sub-classes should override this if they want different behavior.
        return false;
    }

    protected boolean isInternalItemAssociatedWithProjectAreas(final IItem item, final List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // Internal Items are not associated (by default) and we not copy them.
        // The sub-classes should override this if they want different behavior.
        return false;
    }

    /**
     * Sends the source-to-target URL pair to the helper service, which this class fetches on each
     * call.
     */
    protected void addURLMapping(final String sourceURL, final String targetURL) throws TeamRepositoryException {
        getProjectMoveHelperService().addURLMapping(sourceURL, targetURL);
    }

    protected IDynamicItemHandle createDynamicItemHandle(final IItemHandle handle) {
        // Builds the blackboard handle from the type's namespace and name and the string forms of
        // the item ID and the state ID, so the handle must carry a state ID.
        return BlackboardFactory.eINSTANCE.createDynamicItemHandle(
                handle.getItemType().getNamespaceURI(),
                handle.getItemType().getName(),
                handle.getItemId().getUuidValue(),
                handle.getStateId().getUuidValue());
    }

    private IProjectMoveHelperService getProjectMoveHelperService() {
        // Looked up through the inherited getService each time; no reference is kept.
        return getService(IProjectMoveHelperService.class);
    }
}
