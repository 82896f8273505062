/*
 * Builds the graphical header strip that sits above an external editor. A fixed-height composite
 * hosts a GEF viewer with a custom root part, and ExternalEditorHeaderPartFactory, given the
 * optional header customization, builds the viewer's contents. init sets up an edit domain that
 * shares the host editor's command stack, and two kinds of edit-model event refresh the contents.
 * The header registers no context menu.
 */
package com.ibm.rdm.ui.external.header;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.header.CustomRootEditPart;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class ExternalEditorHeaderContext extends GraphicalViewerContext<Element>{
	public static final String CONTEXT_ELEMENT_HEADER = "rdm.context.external.element.header"; //$NON-NLS-1$
	
	/**
	 * Height hint in pixels for the header composite; the no-argument constructor uses 60.
	 */
	private int hightHint;
	private IHeaderCustomization headerCustomization;
	
	protected void handleEditModelChanged(EditModelEvent event){
		// Only these two event types refresh the viewer contents; every other edit-model event is
		// ignored.
		if (event.type == 16 || event.type == 2) {
			getGraphicalViewer().getContents().refresh();
		}
	}
	
	public ExternalEditorHeaderContext() {
		this(60);
	}
	
	public ExternalEditorHeaderContext(int hightHint) {
		this(hightHint, null);
	}
	
	public ExternalEditorHeaderContext(int hightHint, IHeaderCustomization headerCustomization) {
		this.hightHint = hightHint;
		this.headerCustomization = headerCustomization;
	}

	public String getContextId() {
		return CONTEXT_ELEMENT_HEADER;
	}
	
	protected GraphicalViewer createGraphicalViewer() {
		GraphicalViewer viewer = new GraphicalViewerImpl();
		viewer.setRootEditPart(new CustomRootEditPart());
		return viewer;
	}
	
	
	/**
	 * The outer composite has no spacing or margins, and it fills horizontally without taking
	 * extra vertical space, so the header keeps the hinted height while the viewer control fills
	 * it completely.
	 */
	public Control createPartControl(Composite parent) {
		Composite headerComposite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = hightHint;
		headerComposite.setLayout(gl);
		headerComposite.setLayoutData(gd);
		
		Control control = super.createPartControl(headerComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		control.setLayoutData(gd);
		
		return control;
	}

	protected boolean doRegisterContextMenu() {
		return false;
	}

	protected void hookViewer() {
		// The factory carries the customization passed to the constructor, so every header part
		// built here shares it.
		getGraphicalViewer().setEditPartFactory(new ExternalEditorHeaderPartFactory(headerCustomization));
		super.hookViewer();
	}
	
	@Override
	public void init(Element input) {
		// The domain is bound to the host editor part and uses the command stack found as an
		// adapter. It is registered as the EditDomain adapter before super.init, so it can already
		// be looked up while the base initialisation runs.
		DefaultEditDomain domain = new DefaultEditDomain(findAdapter(IEditorPart.class));
		domain.setCommandStack(findAdapter(CommandStack.class));
		putAdapter(EditDomain.class, domain);
		super.init(input);
	}
}
