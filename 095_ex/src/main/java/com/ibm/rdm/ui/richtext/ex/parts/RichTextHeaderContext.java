/*
 * Header context for a rich-text element that shares the editor's command stack through its own
 * edit domain and shows the element through a RichTextHeaderEditPart.
 */
package com.ibm.rdm.ui.richtext.ex.parts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.rdm.ui.gef.contexts.StyleService;
import com.ibm.rdm.ui.gef.notification.ElementUpdateFactory;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.richtext.ex.editparts.RichTextHeaderEditPart;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class RichTextHeaderContext extends HeaderContext<Element> {

	private RichTextHeaderEditPart editpart;
	private IHeaderCustomization headerCustomization;
	
	public RichTextHeaderContext(IHeaderCustomization headerCustomization) {
		this.headerCustomization = headerCustomization;
	}
	
	protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
		  // Only the element update factory is added; the base configuration is not called.
		  strategy.addFactory(new ElementUpdateFactory());
	}
	
	protected void hookControl(Control c) {
		// The edit part wraps the current input together with the header customization passed to
		// the constructor.
		editpart = new RichTextHeaderEditPart<>((EObject)getInput(),headerCustomization);
		getGraphicalViewer().setContents(editpart);
	}
	
	@Override
	public void init(Element input) {
		installService(StyleService.class,new StyleService());
		
		// The edit domain is built from the editor part and command stack found as adapters, and
		// is published before super.init runs.
		DefaultEditDomain domain = new DefaultEditDomain(findAdapter(IEditorPart.class));
		
		domain.setCommandStack(findAdapter(CommandStack.class));
		
		putAdapter(EditDomain.class, domain);

       super.init(input);

    }
}
