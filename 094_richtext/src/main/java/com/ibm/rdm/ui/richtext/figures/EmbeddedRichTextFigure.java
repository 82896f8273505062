/*
 * Figure that hosts a nested rich text editor for a Body inside a parent graphical viewer. It
 * creates an EmbeddedTextContext whose viewer is a proxy tied to the parent viewer and to this
 * figure, and whose edit domain uses the command stack found through the context's adapters. The
 * figure keeps the nested canvas background and enabled state in step with its own.
 */
package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.figures.ProxyContextFigure;
import com.ibm.rdm.ui.richtext.contexts.ProxyTextViewer;
import com.ibm.rdm.ui.richtext.contexts.RichTextContext;
import com.ibm.rdm.ui.richtext.editparts.ProxyRichTextEditPartFactory;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorPart;

public class EmbeddedRichTextFigure extends ProxyContextFigure<Body> {

    public static class EmbeddedTextContext extends RichTextContext {
        
        private Figure proxyFigure;
        private GraphicalViewer parentViewer;
        
        public EmbeddedTextContext(GraphicalViewer parentViewer, EmbeddedRichTextFigure proxyFigure) {
            this.parentViewer = parentViewer;
            this.proxyFigure = proxyFigure;
        }
        
        @Override
        protected GraphicalViewer createGraphicalViewer() {
            return new ProxyTextViewer(parentViewer, proxyFigure);
        }

        @Override
        protected void enable() {
            super.enable();
            
            // After the base enable, registers this context's viewer on the root context under
            // GraphicalTextViewer so it can be looked up through that adapter.
            findAdapter(RootContext.class).putAdapter(GraphicalTextViewer.class, getGraphicalViewer());
        }

        @Override
        protected EditPartFactory getEditPartFactory() {
            return new ProxyRichTextEditPartFactory();
        }
        
        public GraphicalViewer getParentGraphicalViewer() {
            return parentViewer;
        }
        
        @Override
        protected void hookControl(Control c) {
            super.hookControl(c);
            // Expects the viewer control to be a FigureCanvas and turns its scroll bars off.
            FigureCanvas canvas = (FigureCanvas) getGraphicalViewer().getControl();
            canvas.setScrollBarVisibility(FigureCanvas.NEVER);
        }
        
        @Override
        protected void hookViewer() {
            

            // Builds the edit domain and sets it on the viewer before super.hookViewer runs. Its
            // editor part and command stack come from findAdapter, so nested edits run on that
            // stack.
            DefaultEditDomain domain = new DefaultEditDomain((IEditorPart) findAdapter(EditorPart.class));
            domain.setCommandStack(findAdapter(CommandStack.class));        
            putAdapter(EditDomain.class, domain);
            getGraphicalViewer().setEditDomain(domain);
            
            super.hookViewer();
            

        }
        
        
    } 
    
    public EmbeddedRichTextFigure(Body body, GraphicalViewerContext parentContext) {
        super(body, parentContext);
    }

    @Override
    protected GraphicalViewerContext<Body> createContext(GraphicalViewerContext parentContext) {
        return new EmbeddedTextContext(parentContext.getGraphicalViewer(), this);
    }
    
    @Override
    protected void paintFigure(Graphics graphics) {
        // Copies this figure's background color onto the nested canvas on every paint.
        super.paintFigure(graphics);
        ((FigureCanvas)context.getGraphicalViewer().getControl()).setBackground(getBackgroundColor());
    }
    
    @Override
    public void setEnabled(boolean value) {
        // Returns early when the state is unchanged, which skips the control update and the
        // clearing of the selection.
        if( isEnabled() == value ) return;
        super.setEnabled(value);
        if( context != null ) {
            context.getGraphicalViewer().getControl().setEnabled(value);
            // Disabling also clears the nested text selection by setting its range to null.
            if( !value ) {
                ((GraphicalTextViewer)context.getGraphicalViewer()).setSelectionRange(null);
            }
        }
        
    }
    
    
}
