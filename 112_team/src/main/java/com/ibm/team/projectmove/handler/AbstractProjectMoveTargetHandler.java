package com.ibm.team.projectmove.handler;

import com.ibm.team.projectmove.internal.handler.IProjectMoveTargetHandler;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * Abstract implementation of an {@link IProjectMoveTargetHandler} that other such
 * handlers can subclass.
 */
public abstract class AbstractProjectMoveTargetHandler extends AbstractProjectMoveHandler implements IProjectMoveTargetHandler {

	private String namespaceURI;
	
	/**
	 * Sets the namespace URI identifying the model elements that this target handler supports.
	 * 
	 * @param namespaceURI the namespace URI
	 */
	public final void setNamespaceURI(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	/**
	 * Returns the namespace URI identifying the model elements that this target
	 * handler supports.
	 * 
	 * @return the namespace
	 */
	public final String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * Returns an OK {@link IStatus} immediately without performing any actions. This is
	 * a convenience implementation that other handlers can override.
	 * 
	 * @return an OK status.
	 */
	public IStatus preProjectMove() throws TeamRepositoryException {
		return createOKStatus();
	}
	
	/**
	 * Returns without performing any actions. This is
	 * a convenience implementation that other handlers can override.
	 */
	public void postProjectMove() throws TeamRepositoryException {
	}
	
	/**
	 * Perform some pre-processing of the item before saving it to the target repository. 
	 * By default, this method  simply returns the item unchanged.
	 * 
	 * @param item the copy of the source item to be processed
	 * @param isCurrent whether the original item being copied from the source
     *            repository is current
	 * @param additionalContent an {@link InputStream} containing the additional content associated
	 *        with the item
	 * @param mayCommit boolean array of size 1 that can be used by the pre-processor to indicate
	 *        whether the current implementation of the pre-processor is capable of committing item
	 *        and additional content to the target server
	 * @param itemCopyStatus the processing status of the item
	 */
	@SuppressWarnings("unused")
	public IItem preSaveItemInTarget(IItem item, boolean isCurrent, InputStream additionalContent, boolean[] mayCommit, ItemCopyStatus itemCopyStatus) throws TeamRepositoryException {	
		// mayCommit is left untouched by default, so the caller's preset value decides whether
		// this item is committed.
		return item;
	}	
	
	/**
	 * Returns whether the given handle is associated with an existing item in the
	 * target repository.
	 * <p>
	 * Subclasses should invoke this method if the item is public or protected.  If it is
	 * internal then there should be a mechanism using the information provided by the service
	 * to retrieve some information about the internal item to find the corresponding persisting 
	 * item and then to perform that test based on that information.
	 * <p>
	 * Use the helper service to get the mapping.
	 * 
	 * @param handle
	 *            the handle for which to test for existence in the target repository
	 * @return whether the mapped item resolves to an existing item in the
	 *         target repository.
	 * @throws TeamRepositoryException
	 */
	protected boolean itemExists(IItemHandle handle)
			throws TeamRepositoryException {
		// The existence test goes through the helper service's mapping rather than querying the
		// target repository directly.
		IProjectMoveHelperService service = getProjectMoveHelperService();
		return service.itemExists(handle);
	}	
	
	/**
	 * Returns the {@link IProjectMoveHelperService} to use to help process the item in the target server.
	 * 
	 * @return the service
	 */
	protected IProjectMoveHelperService getProjectMoveHelperService() {
		return getService(IProjectMoveHelperService.class);
	}

}
