/*
 * Turns the selected rich text in an editor into a requirement and returns an anchor describing
 * the link to it. launchDialog trims the selection and opens the requirement dialog. The dialog's
 * result then picks a handler for a new or an existing requirement. Both handlers copy the
 * selected content into the requirement through addRichTextToRequirement and save it. For a new
 * requirement marked as embedded, addEmbedToRichTextDocument instead replaces the selection with
 * an embed. Every cancel or failure path returns an AnchorDescriptor with a null URI.
 * calculateEnabled keeps the action off for empty selections and for embedded rich text.
 */
package com.ibm.rdm.requirement.ui.action;

import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.gef.text.AppendableCommandStack;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.requirement.ui.RequirementUIPlugin;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.UnorderedList;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction;
import com.ibm.rdm.ui.richtext.actions.CutTextAction;
import com.ibm.rdm.ui.richtext.commands.AppendableEditCommand;
import com.ibm.rdm.ui.richtext.commands.CopyContents;
import com.ibm.rdm.ui.richtext.commands.SmartCopier;
import com.ibm.rdm.ui.richtext.ex.actions.CreateLinkAction;
import com.ibm.rdm.ui.richtext.ex.commands.EmbedRichtext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A text action which creates a requirement
 */
public class CreateRequirementAction extends CreateLinkAction {
	/**
	 * Passed to the dialog as its last flag. The delegate sets it only when the editor is a
	 * RequirementEditor.
	 */
	protected boolean refactoring;

	public static final String ACTION_ID = "com.ibm.rdm.richtext.requirement"; //$NON-NLS-1$

	public CreateRequirementAction(IWorkbenchPart theEditor, boolean refactoring) {
		super(theEditor);
		// Enablement is recalculated eagerly on each selection change, so isEnabled is current
		// right after setSelection, as the delegate expects.
		setLazyEnablementCalculation(false);
		this.refactoring = refactoring;
	}
	
	protected void init() {
		setId(ACTION_ID);
	}

	protected AnchorDescriptor launchDialog(URI uri, String selectedText) {
		selectedText = selectedText.trim();
		// The source document's URI comes from the resource of the model where the selection
		// begins, so that model must be an EObject contained in a resource.
		URI documentURI = ((EObject)getSelectionRange().begin.part.getModel()).eResource().getURI();
		try {
			// The EMF URI is turned into a URL only to find the owning repository. A URI that is
			// not a valid URL is logged and ends in the empty descriptor below.
			URL currentURL = new URL(documentURI.toString());
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(currentURL);
			CreateRequirementDialog dialog = new CreateRequirementDialog(
					getShell(), selectedText, null, documentURI, repository, CreateLinkDialog.LinkCreateType.NEW, null,
					true, false, refactoring);
			// Cancelling, or closing with no final state, falls through to the empty descriptor. A
			// NEW type goes to handleNewRequirement, and every other type goes to
			// handleExistingRequirement.
			if (dialog.open() == Window.OK) {
				if (dialog.getFinalStateInfo() != null) {
					if (dialog.getFinalStateInfo().type == CreateLinkDialog.LinkCreateType.NEW) {
						return handleNewRequirement(documentURI, dialog.getFinalStateInfo(), selectedText);
					} else {
						return handleExistingRequirement(documentURI, dialog.getFinalStateInfo(), selectedText);
					}
				}
			}
		} catch (MalformedURLException ex) {
			RDMPlatform.log(RequirementUIPlugin.getPluginId(), ex);
		}
		return new AnchorDescriptor(null, null);
	}


	/**
	 * Determines if the action is enabled, called by the framework.
	 */
	protected boolean calculateEnabled() {
		if (super.calculateEnabled()) {
			SelectionRange r = getSelectionRange();
			if (r == null) {
				return false;
			}
			// only enable for non-empty selection
			String selectedText = CutTextAction.getSelectedText(r, " "); //$NON-NLS-1$
			Object model = r.begin.part.getModel();
			// Embedded rich text is excluded. The selection's text, with its parts joined by a
			// space, must have at least one character.
			if (model instanceof EmbeddedRichtext || selectedText == null || selectedText.length() <= 0) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	protected void setSelection(ISelection s) {
		super.setSelection(s);
	}

	/**
	 * Looks up the chosen requirement without loading it. It records whether the requirement was
	 * already in the shared resource set and loaded, so the finally block can restore that state
	 * after saving.
	 */
	private AnchorDescriptor handleExistingRequirement(URI sourceURI, CreateRequirementDialog.FinalStateInfo finalStateInfo, String originalSelectedText) {
		URI requirementURI = finalStateInfo.requirementURI;
		Resource resource = RequirementUtil.getInstance().getResourceSet().getResource(requirementURI, false);
		boolean alreadyLoaded = false;
		boolean inResourceSet = false;
		boolean isDirty = false;
		if (resource != null) {
			inResourceSet = true;
			alreadyLoaded = resource.isLoaded();
			if (alreadyLoaded) {
				EditModel em = RequirementUtil.getInstance().getRequirementEditModel(resource.getURI());
				// An open edit model's dirty flag takes precedence over the resource's own
				// modified flag.
				isDirty = em != null ? em.isDirty() : resource.isModified(); 
			}
		}
		// Pending changes must be saved, after asking, before anything is appended. Declining, or
		// a failed save, returns the empty descriptor.
		if (isDirty) {
			boolean save = MessageDialog.openQuestion(null, Messages.CreateRequirementAction_0,
					Messages.CreateRequirementAction_1);
			if (!save) {
				return new AnchorDescriptor(null, null);
			} else {
					try {
						RequirementUtil.getInstance().saveResource(resource, null);
					} catch (IOException ex) {
						RDMPlatform.log(RequirementUIPlugin.getPluginId(), ex);
						return new AnchorDescriptor(null, null);
					}
			}
		}
		// Demand-loads the requirement, adding it to the set if absent, when it was not present or
		// not loaded.
		if (resource == null || !alreadyLoaded) {
			resource = RequirementUtil.getInstance().getResourceSet().getResource(requirementURI, true);
		}
		if (resource != null) {
			// Content is copied only when the dialog asked to append, but the resource is saved
			// either way.
			if (finalStateInfo.shouldAppend) {
					addRichTextToRequirement((Requirement)resource.getContents().get(0), getSelectionRange());
			}
			try {
				RequirementUtil.getInstance().saveResource(resource, null);
			} catch (IOException ex) {
				RDMPlatform.log(RequirementUIPlugin.getPluginId(), ex);
				return new AnchorDescriptor(null, null);
			} finally {
				// Restores the prior state: only what this method loaded is unloaded, and only
				// what it added is removed from the set.
				if (!alreadyLoaded) {
					resource.unload();
				}
				if (!inResourceSet) {
					RequirementUtil.getInstance().getResourceSet().getResources().remove(resource);
				}
			}
			// The link gets no explicit label when the dialog's description is empty, equals the
			// trimmed selection, or equals the dialog's default. For example, selecting " Login "
			// and leaving the description as "Login" yields null. Otherwise the typed description
			// is used.
			return new AnchorDescriptor(requirementURI, (finalStateInfo.linkDescription.length() == 0
					|| originalSelectedText.equals(finalStateInfo.linkDescription)
					|| finalStateInfo.defaultLinkDescription.equals(finalStateInfo.linkDescription)) ? null
					: finalStateInfo.linkDescription, "reqArtifact"); //$NON-NLS-1$					
		} else {
			return new AnchorDescriptor(null, null);
		}

	}

	/**
	 * Expects the dialog to have already placed the new requirement in the shared resource set. If
	 * it is not there, nothing is changed and the empty descriptor is returned.
	 */
	private AnchorDescriptor handleNewRequirement(URI sourceURI, CreateRequirementDialog.FinalStateInfo finalStateInfo, String originalSelectedText) {
		URI requirementURI = finalStateInfo.requirementURI;
		Resource resource = RequirementUtil.getInstance().getResourceSet().getResource(requirementURI, false);
		if (resource != null) {
			Requirement requirement = (Requirement)resource.getContents().get(0);
			// Any existing annotations are replaced by at most one attribute group, keyed by the
			// chosen requirement type namespace.
			requirement.getAnnotations().clear();
			if (finalStateInfo.reqTypeNamespace != null) {
				AttributeGroup attributeGroup = AttributeFactory.eINSTANCE.createAttributeGroup();
				attributeGroup.setKey(finalStateInfo.reqTypeNamespace);
				requirement.getAnnotations().add(attributeGroup);
			}
			addRichTextToRequirement(requirement, getSelectionRange());
			try {
				RequirementUtil.getInstance().saveResource(resource, null);
				// A plain link returns a descriptor labelled by the same rule as for existing
				// requirements. An embedded one instead swaps the selection for an embed of the
				// requirement and returns the empty descriptor.
				if (!finalStateInfo.embeddedLink) {
					return new AnchorDescriptor(requirementURI, (finalStateInfo.linkDescription.length() == 0
							|| originalSelectedText.equals(finalStateInfo.linkDescription)
							|| (finalStateInfo.defaultLinkDescription.equals(finalStateInfo.linkDescription))) ? null : finalStateInfo.linkDescription, "reqArtifact"); //$NON-NLS-1$
				} else {
					addEmbedToRichTextDocument(requirement, originalSelectedText);
					return new AnchorDescriptor(null, null);
				}
			} catch (IOException ex) {
				RDMPlatform.log(RequirementUIPlugin.getPluginId(), ex);
			} finally {
				// Whether or not the save succeeds, the new requirement is unloaded and dropped
				// from the shared set. This runs after the try block's work, so the embed above
				// still reads the resource URI.
				resource.unload();
				RequirementUtil.getInstance().getResourceSet().getResources().remove(resource);
			}
		}
		return new AnchorDescriptor(null, null);
	}

	private void addRichTextToRequirement(Requirement requirement, SelectionRange r) {
		// The selection ends must both sit on FlowLeaf models; the content between the begin and
		// end offsets is copied with SmartCopier.
		FlowLeaf startPart = (FlowLeaf)r.begin.part.getModel();
		FlowLeaf endPart = (FlowLeaf)r.end.part.getModel();
		SmartCopier copier = new SmartCopier(startPart, r.begin.offset, endPart, r.end.offset);
		CopyContents contents = copier.copy();

		// Within one block, the copied inline children go to the front of the requirement's append
		// paragraph. Inserting in reverse at index 0 keeps their order: nodes a, b, c are added as
		// c, then b, then a, giving a, b, c ahead of the paragraph's old children.
		if (contents.isIntraBlock()) {
			// Intra block edit - We're ok to copy as children
			// to paragraph
			Paragraph para = RequirementUtil.getInstance().getParagraphToAppendText(requirement);
			// Copy List to modifiable list
			List<FlowType> nodes = new ArrayList<FlowType>(contents.getFullBlock().getChildren());
			for (int i = nodes.size() - 1; i >= 0; i--) {
				para.getChildren().add(0, nodes.get(i));
			}
		} else {
			// Inter block edit - We've either got
			// Flow container as children or an unordered list to deal with
			List<FlowType> nodes = new ArrayList<FlowType>();
			FlowContainer fullblock = contents.getFullBlock();
			// A list is kept whole so its items stay inside a list; any other container
			// contributes its child blocks.
			if (fullblock instanceof UnorderedList) {
				nodes.add(fullblock);
			} else {
				nodes.addAll(fullblock.getChildren());
			}
			// The index stays fixed at the body's old size, so inserting the nodes in reverse
			// appends them at the end in their original order.
			int index = requirement.getRichTextBody().getChildren().size();
			for (int i = nodes.size() - 1; i >= 0; i--) {
				requirement.getRichTextBody().getChildren().add(index, nodes.get(i));
			}
		}
	}

	/**
	 * Replaces the current selection with an embed of the requirement, as a single undoable
	 * command labelled by the message string.
	 */
	private void addEmbedToRichTextDocument(Requirement requirement, String originalSelectedText) {
		SelectionRange r = getSelectionRange();
		AppendableEditCommand cmd = new AppendableEditCommand(Messages.CreateRequirementAction_2);
		cmd.setUndoRange(r);
		boolean selectionReplaced = false;
		// A non-empty selection is removed and executed first, so the selection collapses to a
		// caret whose position the embed then uses. If the removal cannot execute, nothing is
		// embedded.
		if (!r.isEmpty()) {
			com.ibm.rdm.ui.richtext.commands.RemoveRange2 remove = new com.ibm.rdm.ui.richtext.commands.RemoveRange2(
					(FlowLeaf)r.begin.part.getModel(), r.begin.offset, (FlowLeaf)r.end.part.getModel(), r.end.offset);
			cmd.appendEdit(remove);
			if (!cmd.canExecute()) {
				return;
			}
			CommandStack s = getCommandStack();
			s.execute(cmd);
			selectionReplaced = true;
			r = getSelectionRange();
			assert (r.isEmpty());
		}
		EmbedRichtext embed = new EmbedRichtext(
				(FlowLeaf)r.begin.part.getModel(), r.begin.offset, requirement.eResource().getURI());
		cmd.appendEdit(embed);
		// When the removal has already run, the embed joins that same command through
		// executePending, which requires the command stack to be an AppendableCommandStack.
		// Otherwise the whole command runs through execute.
		if (!selectionReplaced) {
			execute(cmd);
		} else {
			((AppendableCommandStack)getCommandStack()).executePending(cmd);
		}
	}
}
