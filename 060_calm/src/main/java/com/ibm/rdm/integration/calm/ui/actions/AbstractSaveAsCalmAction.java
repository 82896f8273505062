/*
 * Turns the text selected in a rich-text editor into the title and description of a new link from
 * the edited resource to a remote item of the subclass's link type. The constructor records the
 * editor input's path as the resource URL. calculateEnabled checks that URL's project and the
 * selection. run gathers the selected text and hands it to CreateCalmLinkAction, which does the
 * linking, so subclasses supply only getLinkType.
 */
package com.ibm.rdm.integration.calm.ui.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.integration.calm.CalmUtil;
import com.ibm.rdm.integration.calm.ui.CalmLinksModel;
import com.ibm.rdm.linking.ui.LinksSidebarSection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.richtext.actions.SelectionRangeAction;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

public abstract class AbstractSaveAsCalmAction extends SelectionRangeAction {

	/**
	 * Appended twice between blocks, which leaves a blank line in the description; in the title it
	 * is replaced by a space.
	 */
	private static final String CARRIAGE_RETURN = "\r\n"; //$NON-NLS-1$
	/**
	 * Longer titles are cut to this many characters plus "...", so a 75-character title becomes 63
	 * characters.
	 */
	private static final int TITLE_MAX_LENGTH = 60;
	
	private String resourceURL;

	public AbstractSaveAsCalmAction(IEditorPart part) {
		super(part);
		// The cast assumes the editor's input is a PathEditorInput; its path string is used both
		// to look up the project and as the link source URI.
		PathEditorInput input = (PathEditorInput) part.getEditorInput();
		resourceURL = input.getPath().toString();
	}

	protected String getResourceURL() {
		return resourceURL;
	}

	/**
	 * Enabled only when the URL resolves to a project whose JFS project has links of getLinkType
	 * and the selection range is non-empty; a malformed URL is logged and leaves the action
	 * disabled.
	 */
	protected boolean calculateEnabled() {
		boolean enabled = false;
		try {
			Project project = ProjectUtil.getInstance().getProject(new URL(resourceURL));
			enabled = (project!= null && CalmUtil.getInstance().hasLinksForType(project.getJFSProject(), getLinkType()));
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
		}
		SelectionRange selectionRange = getSelectionRange();
		if (selectionRange != null && !selectionRange.isEmpty() && enabled) {
			return true;
		}
		
		return false;
		
	}
	@Override
	protected void setSelection(ISelection selection) {
		super.setSelection(selection);
	}
	
	public void run() {
		// The sidebar's cached links model, when present, lets CreateCalmLinkAction skip targets
		// that are already linked and record new ones; without a sidebar section it stays null.
		final LinksSidebarSection section = getWorkbenchPart().getAdapter(LinksSidebarSection.class);
		CalmLinksModel cachedLinksModel = null;
		if (section != null) {
			cachedLinksModel = section.findAdapter(CalmLinksModel.class);
		}
		
		String title = null;
		StringBuilder text = new StringBuilder();
		
		TextEditPart currentPart = null;
		SelectionRange selectionRange = getSelectionRange();
		// Example: selecting from offset 3 of a ten-character paragraph to offset 4 of the next
		// paragraph gives seven characters, two line breaks and four characters, and the title is
		// the first seven.
		for (TextEditPart p : selectionRange.getLeafParts()) {
			if (currentPart == null) {
				currentPart = p.getContainingBlock();
			}  else  {
				// new block: the first one becomes the title, then start a new paragraph
				if (currentPart != p.getContainingBlock() || p.getContainingBlock().getModel() instanceof Body) {
					currentPart = p.getContainingBlock();
					if (title == null)
						title = text.toString();
					text.append(CARRIAGE_RETURN).append(CARRIAGE_RETURN);
				}
			}
			if (p.getModel() instanceof FlowType) {
				FlowType r = (FlowType) p.getModel();

				// Only the first and last leaves are clipped by the range offsets; a run of length
				// 10 that is selected from offset 3 contributes characters 3 to 10.
				int begin = 0, end = r.getTextLength();
				if (selectionRange.begin.part == p)
					begin = selectionRange.begin.offset;
				if (selectionRange.end.part == p)
					end = selectionRange.end.offset;

				r.getText(text, begin, end);
			}
		}
		if (title == null) {
			title = text.toString();
		}
		
		// Truncation happens before the U+FFFC and line-break replacements below, so the final
		// title can end up shorter than 63 characters.
		if (title != null && title.length() > TITLE_MAX_LENGTH) {
			title = title.substring(0, TITLE_MAX_LENGTH) + "..."; //$NON-NLS-1$
		}

		String desc = text.toString();
		title = title.replaceAll("\ufffc", ""); //$NON-NLS-1$ //$NON-NLS-2$
		title = title.replaceAll(CARRIAGE_RETURN, RDMConstants.SPACE);
		// The description keeps the blank lines between blocks; only U+FFFC characters are
		// removed.
		desc = desc.replaceAll("\ufffc", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		CreateCalmLinkAction action = new CreateCalmLinkAction(cachedLinksModel, getLinkType(), URI.create(resourceURL), false, title, desc);
		action.run();

	}
	
	protected abstract OSLCLinkType getLinkType();


}
