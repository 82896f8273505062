package com.ibm.team.projectmove.handler;

import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.projectmove.internal.handler.IProjectMoveLinkHandler;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatusCode;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoFactory;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.util.List;

/**
 * Abstract implementation of an {@link IProjectMoveLinkHandler} that other such
 * handlers can subclass.
 */
public abstract class AbstractProjectMoveLinkHandler extends AbstractService implements IProjectMoveLinkHandler {

	private String name;

	/**
	 * The name of the handler.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the handler.
	 * 
	 * @param name
	 *            the name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	public LinkCopyStatus preCopyLinkToTarget(AuditableLink link, List<IItemHandle> projectAreasInTarget, String targetRepositoryURL) throws TeamRepositoryException {
		// By default no link is copied; subclasses override this method to copy links.
		return createIgnoreLinkCopyStatus();
	}
	
	/**
	 * Creates and returns a {@link LinkCopyStatus} instance whose status code is {@link LinkCopyStatusCode#IGNORE_LINK_LITERAL}.
	 * 
	 * @return the {@link LinkCopyStatus}
	 */
	protected LinkCopyStatus createIgnoreLinkCopyStatus() {
		// Carries no link to copy, which is consistent with the ignore code.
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
}
