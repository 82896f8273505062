/*
 * Handles only GEF move requests that are URLDropRequests, and makes the host the target for them.
 * getCommand sorts the dropped URLs by the content type that the request reports for each URL.
 * Both moves get the same target folder, and each gets a target project from the subclass. An
 * empty drop or a null target folder yields no command. When both kinds are present, the result is
 * a compound of the folder move followed by the file move.
 */
package com.ibm.rdm.ui.explorer.editparts.policies;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.gef.requests.URLDropRequest;
import com.ibm.rdm.ui.search.commands.FileMoveCommand;
import com.ibm.rdm.ui.search.commands.FolderMoveCommand;
import com.ibm.rdm.ui.search.commands.MoveCommand;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * Lets artifacts and folders dragged from a list or the explorer be dropped onto the host, which
 * moves them into the host's folder: folders with a folder move, other artifacts with a file move.
 */
abstract class ResourceDropEditPolicy extends AbstractEditPolicy {

	/**
	 * Read once when the class loads; only a URL whose reported content type equals this string
	 * counts as a folder.
	 */
	private static final String FOLDER_MIME_TYPE = MimeTypeRegistry.FOLDER.getMimeType();

	/**
	 * The project the resources are moved into.
	 */
	protected abstract Project getTargetProject();

	/**
	 * The folder the resources are moved into.
	 */
	protected abstract FolderTag getTargetFolder();

	@Override
	public boolean understandsRequest(Request request) {
		return RequestConstants.REQ_MOVE.equals(request.getType()) && request instanceof URLDropRequest;
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		return understandsRequest(request) ? getHost() : null;
	}

	@Override
	public Command getCommand(Request request) {
		if (!understandsRequest(request)) {
			return null;
		}
		URLDropRequest dropRequest = (URLDropRequest) request;
		List<URL> folderUrls = new ArrayList<URL>();
		List<URL> fileUrls = new ArrayList<URL>();
		for (Object o : dropRequest.getURLs()) {
			URL url = (URL) o;
			if (FOLDER_MIME_TYPE.equals(dropRequest.getContentType(url))) {
				folderUrls.add(url);
			} else {
				fileUrls.add(url);
			}
		}
		if (folderUrls.isEmpty() && fileUrls.isEmpty()) {
			return null;
		}
		// Asked for only after the drop is known to hold URLs, since a subclass such as
		// ProjectEditPolicy may fetch the folder from the repository.
		FolderTag target = getTargetFolder();
		if (target == null) {
			return null;
		}
		CompoundCommand command = new CompoundCommand();
		if (!folderUrls.isEmpty()) {
			command.add(target(new FolderMoveCommand(getTargetProject(), folderUrls), target));
		}
		if (!fileUrls.isEmpty()) {
			command.add(target(new FileMoveCommand(getTargetProject(), fileUrls), target));
		}
		// With only one kind of resource dropped, unwrap returns that single move command itself
		// rather than a compound of one.
		return command.unwrap();
	}

	private static MoveCommand target(MoveCommand command, FolderTag target) {
		command.setTarget(target);
		return command;
	}
}
