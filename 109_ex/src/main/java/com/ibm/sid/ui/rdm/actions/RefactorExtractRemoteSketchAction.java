/*
 * Moves every widget of the diagram shown in the viewer into a new sketch document in the
 * repository and makes the diagram inherit from that sketch as its master. getDiagram finds the
 * diagram through the viewer's contents. The action is enabled only for a diagram without a master
 * that has children. run stores copies of the widgets remotely first; then one undoable command
 * removes the originals and sets a proxy to the stored sketch as master.
 */
package com.ibm.sid.ui.rdm.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.sid.model.sketch.SketchDiagram;
import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.model.sketch.SketchFactory;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.model.widgets.Widget;
import com.ibm.sid.ui.rdm.Messages;
import com.ibm.sid.ui.rdm.SIDRemoteResources;
import com.ibm.sid.ui.rdm.SIDUIRDMPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;

/**
 * Moves the widgets of the shown screen (e.g. a storyboard frame) into a new sketch in the
 * repository, which the screen then inherits from.
 */
public class RefactorExtractRemoteSketchAction extends SIDSelectionAction {

	public static final String ID = "com.ibm.sid.refactor.sketch"; //$NON-NLS-1$

	public RefactorExtractRemoteSketchAction(IEditorPart editor) {
		super(editor);
		setId(ID);
		setText(Messages.RefactorExtractRemoteSketchAction_Text);
	}

	private UIDiagram getDiagram() {
		// Reads the diagram from the root contents of the part's graphical viewer, so the
		// selection itself does not matter. The result is null when the part has no viewer or
		// shows something else.
		GraphicalViewer viewer = getWorkbenchPart().getAdapter(GraphicalViewer.class);
		if (viewer != null && viewer.getContents() != null && viewer.getContents().getModel() instanceof UIDiagram)
			return (UIDiagram) viewer.getContents().getModel();
		return null;
	}

	protected boolean calculateEnabled() {
		UIDiagram diagram = getDiagram();
		return diagram != null && diagram.getMaster() == null && !diagram.getChildren().isEmpty();
	}

	public void run() {
		final UIDiagram diagram = getDiagram();
		String name = askName(getText(), Messages.NewRemoteResource_Name, diagram == null ? "" : diagram.getName()); //$NON-NLS-1$
		if (diagram == null || name == null || name.trim().length() == 0)
			return;
		// Snapshot of the children: the command removes these very objects and undo appends them
		// back, so this list must not follow later changes to the diagram.
		final List<Widget> widgets = new ArrayList<Widget>(diagram.getChildren());
		SketchDocument document = SketchFactory.eINSTANCE.createSketchDocument();
		document.setName(name);
		SketchDiagram sketch = SketchFactory.eINSTANCE.createSketchDiagram();
		sketch.setName(name);
		// The sketch receives copies; the originals stay in the diagram until the command runs, so
		// a failed store leaves the editor's model as it was.
		sketch.getChildren().addAll(EcoreUtil.copyAll(widgets));
		document.setDiagram(sketch);
		try {
			URI created = SIDRemoteResources.create(getEditorURI(), name, MimeTypeRegistry.SKETCH.getMimeType(), document);
			// This proxy stands for the stored sketch diagram: the created resource's URI plus the
			// diagram's fragment within its document.
			final SketchDiagram master = SketchFactory.eINSTANCE.createSketchDiagram();
			((InternalEObject) master).eSetProxyURI(created.appendFragment(EcoreUtil.getURI(sketch).fragment()));
			execute(new Command(getText()) {
				public void execute() {
					diagram.getChildren().removeAll(widgets);
					diagram.setMaster(master);
				}

				public void undo() {
					diagram.setMaster(null);
					// Undo clears the master first and then appends the widgets; execute had
					// removed every child, so this restores their original order.
					diagram.getChildren().addAll(widgets);
				}
			});
		} catch (IOException e) {
			RDMPlatform.log(SIDUIRDMPlugin.PLUGIN_ID, e);
			MessageDialog.openError(getShell(), getText(), e.getMessage());
		}
	}
}
