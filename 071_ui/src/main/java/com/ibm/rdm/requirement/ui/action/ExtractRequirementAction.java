/*
 * Moves the selected span of a richtext document into a requirement and leaves a link or an
 * embedded reference in its place. run refuses selections that cross table-cell boundaries, copies
 * the selection into a Body and shows a dialog with its text flattened to one line. On OK it
 * removes the selected range through an appendable command. It then either fills the new
 * requirement's body and annotations, or appends to an existing requirement, and saves that
 * requirement's resource. The anchor descriptor or embed URI that comes back decides whether an
 * anchor, an embedded richtext or an undo completes the pending command.
 */
package com.ibm.rdm.requirement.ui.action;

import com.ibm.rdm.client.api.AttributeGroup;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.gef.text.AppendableCommandStack;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog.FinalStateInfo;
import com.ibm.rdm.linking.requirements.ui.ExtractRequirementDialog;
import com.ibm.rdm.linking.ui.CreateLinkDialog.LinkCreateType;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.requirement.ui.RequirementUIPlugin;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.ui.gef.commands.CommandExecutionException;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction.AnchorDescriptor;
import com.ibm.rdm.ui.richtext.actions.SelectionRangeAction;
import com.ibm.rdm.ui.richtext.commands.AppendableEditCommand;
import com.ibm.rdm.ui.richtext.commands.CopyContents;
import com.ibm.rdm.ui.richtext.commands.InsertAnchor;
import com.ibm.rdm.ui.richtext.commands.RemoveRange2;
import com.ibm.rdm.ui.richtext.commands.SmartCopier;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;
import com.ibm.rdm.ui.richtext.ex.commands.EmbedRichtext;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Action to extract a requirement from a richtext document
 */
public class ExtractRequirementAction extends SelectionRangeAction {
	
	public static final String ACTION_ID = "com.ibm.rdm.richtext.requirement.ui.action.ExtractRequirementAction"; //$NON-NLS-1$
	
	/**
	 * ctor
	 * 
	 * @param provider
	 */
	public ExtractRequirementAction(IWorkbenchPart provider) {
		super(provider);
		// Enablement depends on the selection range, which setSelection changes, so it is not
		// computed lazily here.
		setLazyEnablementCalculation(false);
	}

	/**
	 * init
	 */
	@Override
	protected void init() {
		setId(ACTION_ID);
	}

	/**
	 * calculate enabled
	 */
	@Override
	protected boolean calculateEnabled() {
		// Enabled only for a non-null, non-empty range; the editor delegate reads isEnabled right
		// after forwarding each selection.
		SelectionRange range = getSelectionRange();
		if (range != null && !range.isEmpty())
			return true;
		return false;
	}
	
	/**
	 * set selection
	 */
	@Override
	protected void setSelection(ISelection sel) {
		super.setSelection(sel);
		
	}

	/**
	 * run
	 */
	@Override
	public void run() {
		SelectionRange range = getSelectionRange();
		
		//for a range selection, get the containing table cells
		TableDataPart beginTableData = TableUtil.getTableDataPart(range.begin.part);
		TableDataPart endTableData = TableUtil.getTableDataPart(range.end.part);
		
		// extracting requirement from a selection containing a table is not supported
		// unless both ends of the selection are in the same table cell
		if ((beginTableData != null || endTableData != null) &&(beginTableData != endTableData)){
			CommandExecutionException commandExecutionException = new CommandExecutionException(Messages.ExtractRequirementAction_ErrorExtractingRequirementFromTable);
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					CommandExecutionException.ERROR_TITLE,
					commandExecutionException.getMessage());
			// Nothing has been copied or removed yet, so the document is unchanged when this
			// propagates.
			throw commandExecutionException;
		}
		
		
		// Both selection ends are cast to FlowLeaf models; the same leaves and offsets are later
		// passed to RemoveRange2.
		FlowLeaf begin = (FlowLeaf)range.begin.part.getModel();
		FlowLeaf end = (FlowLeaf)range.end.part.getModel();
		
		// The copy is taken before any removal, so the extracted content survives the edit that
		// deletes it from the document.
		SmartCopier copier = new SmartCopier(begin, range.begin.offset, end, range.end.offset);
		CopyContents contents = copier.copy();
		
		AppendableEditCommand cmd = new AppendableEditCommand(Messages.CreateRequirementAction_2);
		cmd.setUndoRange(range);
		
		Body body = null;
		
		FlowContainer  container = contents.getFullBlock();
		
		// A full block that is already a Body is used directly; any other container has its
		// children moved into a fresh Body at index 0.
		if(container instanceof Body) 
			body = (Body)container;
		else {
			body = RichtextFactory.eINSTANCE.createBody();
			body.adaptAndAdd(container.getChildren(), 0);
		}
		
		
		// The document's resource URI identifies the repository and is handed to the dialog as the
		// source.
		URI documentURI  = ((EObject)getSelectionRange().begin.part.getModel()).eResource().getURI();
		
		URL currentURL;
		try {
			// If the URI is not a valid URL, the exception is logged below and the action ends
			// with no change.
			currentURL = new URL(documentURI.toString());

			Repository repository = RepositoryList.getInstance().findRepositoryForResource(currentURL);

			//Extracted plain text
			String originalText = body.getDocumentAsString().toString().replaceAll("\uFFFC", RDMConstants.SPACE); //$NON-NLS-1$
			originalText = originalText.replaceAll("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
			originalText = originalText.replaceAll("\n", RDMConstants.SPACE); //$NON-NLS-1$
			
			//Create the ExtractRequirement Dialog
			ExtractRequirementDialog dialog = new ExtractRequirementDialog(getShell(), originalText, null, documentURI, repository, null, (beginTableData == null && endTableData == null));
			
			if (dialog.open() == Window.OK && dialog.getFinalStateInfo() != null) {
				// One-element array serving as an out-parameter; handleNewRequirement stores the
				// embed target URI here.
				URI[] embedUri = new URI[1];
				RemoveRange2 removeRange = new RemoveRange2(begin, range.begin.offset, end, range.end.offset);
				cmd.appendEdit(removeRange);
				// The removal runs before the requirement is handled, so its resulting range gives
				// the insertion point for the anchor or the embed.
				execute(cmd);
				
				AnchorDescriptor descriptor = null;
				if (dialog.getFinalStateInfo().type == LinkCreateType.NEW) {
					//Create a new Requirement
					descriptor = handleNewRequirement(documentURI, dialog.getFinalStateInfo(), body.getChildren(), embedUri);
				} else {
					//Append to an existing one
					descriptor = handleExistingRequirement(documentURI, dialog.getFinalStateInfo(), originalText, body.getChildren());
				}
				// A descriptor URI means an anchor replaces the removed text. Otherwise an embed
				// URI means the requirement is embedded at the right end. With neither, the
				// removal is undone and the selected text returns.
				if (descriptor.uri != null) {
					InsertAnchor edit = new InsertAnchor((FlowLeaf)removeRange.getResultingRange().left.model, removeRange.getResultingRange().left.offset, 
							(FlowLeaf)removeRange.getResultingRange().right.model, removeRange.getResultingRange().right.offset, 
							descriptor.uri, descriptor.description, descriptor.relation);
					cmd.appendEdit(edit);
				} else if (embedUri[0] != null) {
					removeRange.getResultingRange();
					cmd.appendEdit(new EmbedRichtext((FlowLeaf)removeRange.getResultingRange().right.model, removeRange.getResultingRange().right.offset, embedUri[0]));
				} else {
					cmd.undo();
				}
				
				//Execute the AppendableEditCommand to InsertAnchor or to EmbedRichtext
				((AppendableCommandStack)getCommandStack()).executePending(cmd);		
				
				
			}
		} catch (MalformedURLException e) {			
			RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
		}
	}

	/**
	 * The active workbench window's shell is the parent for the extract dialog.
	 */
	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
	
	private AnchorDescriptor handleExistingRequirement(URI sourceURI, FinalStateInfo finalStateInfo, String originalSelectedText, List<FlowType> children) {
		
		URI requirementURI = finalStateInfo.requirementURI;
		Resource resource = RequirementUtil.getInstance()
				.getResourceSet().getResource(requirementURI, false);
		// These flags record the resource's prior state so the cleanup below restores it.
		boolean alreadyLoaded = false;
		boolean inResourceSet = false;
		boolean isDirty = false;
		
		if (resource != null) {
			inResourceSet = true;
			alreadyLoaded = resource.isLoaded();
			if (alreadyLoaded) {
				EditModel em = RequirementUtil.getInstance()
						.getRequirementEditModel(resource.getURI());
				// Dirtiness comes from the requirement's edit model when one exists, otherwise
				// from the resource's modified flag.
				isDirty = em != null ? em.isDirty() : resource.isModified();
			}
		}
		
		// Unsaved edits must be saved first. Declining, or a failed save, returns a descriptor
		// without a URI, so run undoes the removal.
		if (isDirty) {
			boolean save = MessageDialog.openQuestion(null, Messages.CreateRequirementAction_0, Messages.CreateRequirementAction_1);
			if (!save) {
				return new AnchorDescriptor(null, null);
			}
			try {
				RequirementUtil.getInstance().saveResource(resource, null);
			} catch (IOException e) {
				RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
				return new AnchorDescriptor(null, null);
			}
		}

		// Loads the resource when it was absent or not yet loaded.
		if (resource == null || !alreadyLoaded) {
			resource = RequirementUtil.getInstance()
					.getResourceSet().getResource(requirementURI, true);
		}

		
		if (resource != null) {
			// The requirement is taken to be the first root object of its resource.
			Requirement requirement = (Requirement)resource.getContents().get(0);
			// When shouldAppend is false, no content is moved and only the link is created.
			if (finalStateInfo.shouldAppend) {
				requirement.getRichTextBody().getChildren().addAll(children);
			}
			try {
				RequirementUtil.getInstance().saveResource(resource, null);
			} catch (IOException e) {
				RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
			} finally {
				// Unloads only what this method loaded and removes only what it added, so an
				// editor's open resource stays intact.
				if (!alreadyLoaded) {
					resource.unload();
				}
				if (!inResourceSet) {
					RequirementUtil.getInstance().getResourceSet().getResources().remove(resource);
				}
			}
			// The label is the dialog's description unless it is null or blank: "  " trims to
			// length 0, so the requirement's name is used, with relation "reqArtifact".
			return new AnchorDescriptor(requirementURI,
					finalStateInfo.linkDescription != null && finalStateInfo.linkDescription
					.trim().length() != 0 ? finalStateInfo.linkDescription
					: requirement.getName(), "reqArtifact"); //$NON-NLS-1$
		}
		return new AnchorDescriptor(null, null);
	}
	
	/**
	 * Proceeds only when the requirement's resource is already in the shared resource set;
	 * otherwise it returns an empty descriptor and run undoes the removal.
	 */
	private AnchorDescriptor handleNewRequirement(URI sourceURI, FinalStateInfo finalStateInfo, List<FlowType> children, URI[] uri) {
		URI requirementURI = finalStateInfo.requirementURI;
		Resource resource = RequirementUtil.getInstance()
				.getResourceSet().getResource(requirementURI, false);
		if (resource != null) {
			Requirement requirement = (Requirement)resource.getContents().get(0);
			handleAttributeGroup(requirement, finalStateInfo);
			// The new requirement's body is replaced wholesale by the extracted content.
			requirement.getRichTextBody().getChildren().clear();
			requirement.getRichTextBody().getChildren().addAll(children);
			try {
				RequirementUtil.getInstance().saveResource(resource, null);
				// For an embedded link, the URI goes into uri[0] and the descriptor has no URI,
				// which makes run embed instead of anchoring.
				if (!finalStateInfo.embeddedLink) {
					return new AnchorDescriptor(requirementURI,
							finalStateInfo.linkDescription != null && finalStateInfo.linkDescription.trim().length() != 0 ? finalStateInfo.linkDescription
							: requirement.getName(), "reqArtifact"); //$NON-NLS-1$
				} else {
					uri[0] = requirement.eResource().getURI();
					return new AnchorDescriptor(null, null);
				}
			} catch (IOException e) {
				RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
			} finally {
				// The resource is always unloaded and dropped from the set, even after a failed
				// save, which then yields an empty descriptor.
				resource.unload();
				RequirementUtil.getInstance().getResourceSet().getResources().remove(resource);
			}
		}
		return new AnchorDescriptor(null, null);
	}
	
	/**
	 * Clears all annotations, then, when a type namespace was chosen, looks up that project's
	 * attribute groups and rebuilds the annotations from their style entries.
	 */
	private void handleAttributeGroup(Requirement requirement, FinalStateInfo finalStateInfo) {
		requirement.getAnnotations().clear();
		if (finalStateInfo.reqTypeNamespace != null) {
			try {
				URL reqUrl = new URL(finalStateInfo.requirementURI.toString());
				Project project = finalStateInfo.repository.getProjectFromResourceURL(reqUrl);
				List<AttributeGroup> attributeGroups = AttributeGroupStyleQueryManager.getInstance().getByKey(finalStateInfo.reqTypeNamespace, project);

				ResultSet resultSet = AttributeGroupStyleQueryManager.getInstance().getStyleResultSet(attributeGroups);
				// A HashSet collapses duplicate style entries before updateAll applies them.
				Set<StyleEntry> entries = new HashSet<StyleEntry>();
				for (Object entry : resultSet.getEntries()) {
					entries.add((StyleEntry)entry);
				}
				AttributeUtil.getInstance().updateAll(requirement.getAnnotations(), entries);
			} catch (MalformedURLException e) {}
		}
	}
}
