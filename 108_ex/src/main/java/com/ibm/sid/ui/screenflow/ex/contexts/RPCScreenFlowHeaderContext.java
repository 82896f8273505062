/*
 * Header context for a screen flow document. init installs a style service and an edit domain tied
 * to the editor's command stack, then runs the base init. Hooking the control sets the viewer's
 * contents to a header edit part for the document's diagram, and update handling adds an
 * ElementUpdateFactory.
 */
package com.ibm.sid.ui.screenflow.ex.contexts;

import com.ibm.rdm.ui.gef.contexts.StyleService;
import com.ibm.rdm.ui.gef.notification.ElementUpdateFactory;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.model.flow.ScreenFlowDocument;
import com.ibm.sid.ui.screenflow.ex.parts.RPCScreenFlowHeaderEditPart;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class RPCScreenFlowHeaderContext extends HeaderContext<ScreenFlowDocument> {

    private RPCScreenFlowHeaderEditPart editpart;

    @Override
    protected void configureUpdateStrategy(ViewerUpdateStrategy strategy) {
        strategy.addFactory(new ElementUpdateFactory());
    }

    @Override
    protected void hookControl(Control control) {
        // getInput must already hold the document set through init, or this dereference fails.
        FlowDiagram diagram = getInput().getDiagram();
        editpart = new RPCScreenFlowHeaderEditPart<FlowDiagram>(diagram);
        getGraphicalViewer().setContents(editpart);
    }

    @Override
    public void init(ScreenFlowDocument input) {
        // The style service and edit domain are set up before super.init runs.
        installService(StyleService.class, new StyleService());
        DefaultEditDomain domain = new DefaultEditDomain(findAdapter(IEditorPart.class));
        // The command stack comes from this context's adapters, so header edits go onto that stack
        // rather than a new one.
        domain.setCommandStack(findAdapter(CommandStack.class));
        putAdapter(EditDomain.class, domain);
        super.init(input);
    }
}
