/*
 * Adds and removes lists of tags on a list of resource URLs through TagUtil, inside a modal
 * progress dialog. The constructors store the URLs and, optionally, the project, and the setters
 * append to the add and remove lists. execute finds the project through getProject, then runs the
 * add step before the remove step, each counted as one unit of progress. The command cannot be
 * undone, and failures are logged rather than passed to the caller.
 */
package com.ibm.rdm.ui.tag.commands;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

public class ApplyTagsCommand extends Command {

	/**
	 * Both tag lists are only appended to, so calling a setter twice gathers both lists and keeps
	 * duplicates.
	 */
	private List<Tag> tagsToAdd;
	private List<Tag> tagsToRemove;
	private List<URL> resourceURLs;
	private Project project;

	public ApplyTagsCommand(Project project, List<URL> resourceURLs) {
		this(resourceURLs);
		this.project = project;
	}

	public ApplyTagsCommand(List<URL> resourceURLs) {
		this.resourceURLs = resourceURLs;
		this.tagsToAdd = new ArrayList<Tag>();
		this.tagsToRemove = new ArrayList<Tag>();
	}

	/**
	 * Adds the given tags to the resources.
	 */
	public ApplyTagsCommand(List<URL> resourceURLs, List<Tag> tagsToAdd) {
		this(resourceURLs);
		setTagsToAdd(tagsToAdd);
	}

	/**
	 * Set the tags to add to the resources.
	 * 
	 * @param tags
	 *            tags to add
	 */
	public void setTagsToAdd(List<Tag> tags) {
		if (tags != null) {
			tagsToAdd.addAll(tags);
		}

	}

	/**
	 * Set the tags to remove from the resources.
	 * 
	 * @param tags
	 *            tags to remove
	 */
	public void setTagsToRemove(List<Tag> tags) {
		if (tags != null) {
			tagsToRemove.addAll(tags);
		}
	}

	/**
	 * Order of lookup: the project given to the constructor, then the first tag to add, then the
	 * first tag to remove, then the first resource URL. The result is cached in the field and
	 * stays null when all of these are empty.
	 */
	protected Project getProject() {
		if (project == null) {
			if (tagsToAdd.size() > 0) {
				Tag tag = tagsToAdd.get(0);
				project = ProjectUtil.getInstance().getProject(tag.getURL(),
						tag.getProjectName());
			} else if (this.tagsToRemove.size() > 0) {
				Tag tag = tagsToRemove.get(0);
				project = ProjectUtil.getInstance().getProject(tag.getURL(),
						tag.getProjectName());
			}
			// Also runs when a tag was found but its project lookup returned null.
			if ((project == null) && (resourceURLs.size() > 0)) {
				project = ProjectUtil.getInstance().getProject(
						resourceURLs.get(0));
			}
		}

		return this.project;		
	}

	public boolean canUndo() {
		return false;
	}

	public void execute() {
		try {
			// The arguments true and false run the work on a separate thread and give the user no
			// way to cancel it.
			new ProgressMonitorDialog(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell()).run(true, false,
					new IRunnableWithProgress() {

						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							try {
								Project project = ApplyTagsCommand.this.getProject();
								monitor
										.beginTask(
												TagUIMessages.ApplyTagsCommand_0,
												2);

								// Each step reports one unit even when it is skipped, so progress
								// always reaches the total of 2.
								if (tagsToAdd.size() > 0) {
									TagUtil.getInstance().addTagsToResources(
											project, tagsToAdd,
											resourceURLs);
								}
								monitor.worked(1);

								if (tagsToRemove.size() > 0) {
									TagUtil.getInstance()
											.removeTagsFromResources(
													project,
													tagsToRemove,
													resourceURLs);
								}
								monitor.worked(1);
							} catch (Exception e) {
								// Wrapped because run may only throw InvocationTargetException or
								// InterruptedException; the outer catch logs it.
								throw new InvocationTargetException(e, e
										.getMessage());
							} finally {
								monitor.done();
							}
						}
					});

		} catch (InvocationTargetException e) {
			// Only logged, so a caller such as SelectTagsSelectionAction goes on as though the
			// tagging had worked.
			RDMPlatform.log(TagUIPlugin.getPluginId(), e.getMessage(), e,
					IStatus.ERROR);
		} catch (InterruptedException e) {
			RDMPlatform.log(TagUIPlugin.getPluginId(), e.getMessage(), e,
					IStatus.ERROR);
		}
	}
}
