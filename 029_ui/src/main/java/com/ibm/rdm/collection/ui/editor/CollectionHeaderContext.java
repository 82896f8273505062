/*
 * The header strip above a collection editor, shown in its own graphical viewer. It shares the
 * editor's command stack through its own edit domain, so header edits join the editor's undo
 * history. When its own lookup fails, adapter lookups fall back to the editor part. init must run
 * before the control is hooked, because the edit part reads the collection and editor fields set
 * in the constructor.
 */
package com.ibm.rdm.collection.ui.editor;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.editparts.CollectionHeaderEditPart;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.rdm.ui.gef.contexts.StyleService;
import com.ibm.rdm.ui.gef.notification.ElementUpdateFactory;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class CollectionHeaderContext extends HeaderContext<Element> {

	private CollectionHeaderEditPart<ArtifactCollection> editpart;
	private IHeaderCustomization headerCustomization;

	private IEditorPart editorPart;
	private ArtifactCollection collection;

	public CollectionHeaderContext(ArtifactCollection collection,
			IEditorPart part,
			IHeaderCustomization headerCustomization) {
		this.collection = collection;
		this.editorPart = part;
		this.headerCustomization = headerCustomization;
	}
	
	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
		strategy.addFactory(new ElementUpdateFactory());
	}

	/**
	 * An adapter is taken from the editor part only when super returns null and an editor part was
	 * supplied.
	 */
	public <T> T findAdapter(Class<T> adapter) {
		T a = super.findAdapter(adapter);
		if (a == null && editorPart != null) {
			a = editorPart.getAdapter(adapter);
		}
		return a;
	}

	protected void hookControl(Control control) {
		// The edit part is rebuilt from the collection, editor and customization given to the
		// constructor, and becomes the viewer's root contents.
		editpart = new CollectionHeaderEditPart(collection, editorPart, headerCustomization);
		getGraphicalViewer().setContents(editpart);
	}

	/**
	 * Both services are registered before super.init so they exist while the parent initialises.
	 */
	public void init(Element input) {
		installService(StyleService.class, new StyleService());
	
		// add an edit domain that reuses the command stack already
		// available from the rest of the editor
		DefaultEditDomain domain = new DefaultEditDomain(findAdapter(IEditorPart.class));
		// The stack is the one the lookup chain finds, so undo and redo are shared with the main
		// editor.
		domain.setCommandStack(findAdapter(CommandStack.class));
		putAdapter(EditDomain.class, domain);
		
		super.init(input);
	}
	
	
}
