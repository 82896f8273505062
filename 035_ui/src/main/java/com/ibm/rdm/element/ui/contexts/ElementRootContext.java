/*
 * Adapts the rich-text root context for element editors, whose input is an ElementEditModel. Each
 * factory hook builds an element-specific piece. The header context is built from the editor's
 * header customization. The outgoing-links helper and the help context id both come from the
 * model's root Element. getBody checks the input type before taking the rich-text body from that
 * element.
 */
package com.ibm.rdm.element.ui.contexts;

import com.ibm.rdm.ba.ui.diagram.editors.contexts.ElementHeaderContext;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.ElementHeaderPartFactory;
import com.ibm.rdm.element.ui.editmodel.ElementEditModel;
import com.ibm.rdm.element.ui.linking.ElementOutgoingHelper;
import com.ibm.rdm.element.ui.util.ElementUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.richtext.ex.parts.RichTextLinksOutgoingHelper;
import com.ibm.rdm.ui.richtext.ex.parts.RootTextContext;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class ElementRootContext extends RootTextContext {

	public ElementRootContext(IEditorPart editor) {
		super(editor);
	}
	
	protected UIContext createHeaderContext() {
		return new ElementHeaderContext(new ElementHeaderPartFactory(EditorUtil.getEditorCustomization(this, IHeaderCustomization.class)));
	}
	
	protected RichTextLinksOutgoingHelper createOutgoingLinksHelper() {
		return new ElementOutgoingHelper(findAdapter(IWorkbenchPart.class), getElementEditModel().getElement());
	}
	
	private ElementEditModel getElementEditModel(){
		// This unchecked cast only holds while the input set on this context is an
		// ElementEditModel.
		return (ElementEditModel)getInput();
	}
	
	protected Body getBody(EditModel input) {
		// If another EditModel type is passed, this stops with an assertion failure before the
		// cast below can throw a ClassCastException.
		Assert.isTrue(input instanceof ElementEditModel);
		return ElementUtil.getInstance().getRichTextBody(((ElementEditModel)input).getElement());
	}

	protected String getHelpContextId() {
		return ElementUtil.getInstance().getHelpContextId(getElementEditModel().getElement());
	}
}
