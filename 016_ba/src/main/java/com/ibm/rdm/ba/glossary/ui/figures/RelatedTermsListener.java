/*
 * Opens a link-management popup just below a toolbar button so the user can edit a term's
 * related-term links, and saves the term's resource when the popup closes. The popup's input comes
 * from getHelper, which a subclass can override to manage another kind of link. getTerm resolves
 * the term from whichever of three edit part types was supplied.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.EditableTermEditPart;
import com.ibm.rdm.ba.glossary.ui.linking.ui.ManageTermLinksControl;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.util.RelatedTermsHelper;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.parts.TermEditPart;
import com.ibm.rdm.ba.ui.util.LinksHelper;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Canvas;

/**
 * Action listener for the link button on a Term. Pops up a new Window that allows linking to Related Terms for a Term.
 *
 */
public class RelatedTermsListener  implements ActionListener{

	protected GraphicalEditPart parentEditPart;
	private Figure termsFigure;
	private ToolbarButton button;
	
	
	public RelatedTermsListener(ToolbarButton button, GraphicalEditPart parentEditPart, Figure termsFigure) {
	    this.button = button;
		this.parentEditPart = parentEditPart;
		this.termsFigure= termsFigure;
		
	}

	/**
	 * Builds a new helper on each call, bound to the edit part and the term current at that
	 * moment.
	 */
	protected LinksHelper getHelper() {
		return new RelatedTermsHelper(parentEditPart, getTerm()); 
    }
	
	/**
	 * Types are checked in this order. Any other edit part yields null, and the dispose handler
	 * then skips saving.
	 */
	protected Term getTerm() {
		if (parentEditPart instanceof TermEditPart) {
			return  ((TermEditPart)parentEditPart).getTerm();
		}
		else if (parentEditPart instanceof GlossaryTermEditPart) {
			return  ((GlossaryTermEditPart)parentEditPart).getTerm();
	    	}
		else if (parentEditPart instanceof EditableTermEditPart) {
			return  (Term)((EditableTermEditPart)parentEditPart).getModel();
    	}
		return null;
	}
	public void actionPerformed(ActionEvent event) {

		// The popup opens under the button: y moves down by the button height plus 4 px, then the
		// point is converted to absolute figure coordinates and then to display coordinates. For
		// example, a button at (20, 30) with height 16 gives (20, 50) before conversion. The popup
		// size is fixed at 525 by 130.
		final ManageTermLinksControl linksControl = new ManageTermLinksControl(parentEditPart.getViewer().getControl().getShell(), false, true);
		linksControl.setInput(getHelper());
		Point loc = button.getLocation();
		loc.x += 0;
		loc.y += button.getSize().height + 4;
		termsFigure.translateToAbsolute(loc);
		Canvas canvas = (Canvas) parentEditPart.getViewer().getControl();
		org.eclipse.swt.graphics.Point point = canvas.toDisplay(loc.x, loc.y); 
		linksControl.setLocation(point);
		linksControl.setSize(525, 130);
		linksControl.setVisible(true);
		// When the popup closes, the term is fetched again and its resource is saved only if
		// EditorUtil reports the URI as editable. An IOException is logged under the plugin's
		// bundle name and not rethrown.
		linksControl.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				Term term = getTerm();
				if (term == null) return;
				final URI resourceURI = term.eResource().getURI();
				if (EditorUtil.calculateEditable(resourceURI)){
					try {
						term.eResource().save(null);
					} catch (IOException e) {
						RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
					}
				}
			}
		});
			
}

	

}
