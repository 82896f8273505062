/*
 * Static helpers that render shape, compartment and connection edit parts. Each call creates a
 * fresh BAWDomainControlTemplate, gives it the set of embed names and hands the part to the
 * matching generate overload. Another helper returns the template's embedded nodes for a shape.
 * getOffset gives the position correction for parts that sit directly inside a top-level part.
 */
package com.ibm.rdm.web.htmlgen.templates;

import com.ibm.rdm.ba.ui.diagram.edit.parts.BAShapeCompartmentEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementConnectionEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;

import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public class BAWDomainControlGen {

    public static String generate(DecoratedElementShapeEditPart node, Set<String> embedList) {
	    // A new template is built on every call, so the embed list set here never carries over to
	    // a later call.
	    BAWDomainControlTemplate template = BAWDomainControlTemplate.create(null);
	    template.setEmbedList(embedList);
        return template.generate(node);
    }

    public static String generate(BAShapeCompartmentEditPart node, Set<String> embedList) {
	    BAWDomainControlTemplate template = BAWDomainControlTemplate.create(null);
	    template.setEmbedList(embedList);
	    return template.generate(node);
    }

    public static Object generate(DecoratedElementConnectionEditPart connEditPart, Set<String> embedList) {
	    BAWDomainControlTemplate template = BAWDomainControlTemplate.create(null);
	    template.setEmbedList(embedList);
        return template.generate(connEditPart);
    }

    public static Map<String, EditPart> getEmbeddedNodes( DecoratedElementShapeEditPart node )
    {
	    // No embed list is set here, because only the embedded-node lookup is asked of the
	    // template.
	    BAWDomainControlTemplate template = BAWDomainControlTemplate.create(null);
	    return template.getEmbeddedNodes(node);
    }

    // parts directly inside a top-level part are shifted by the parent's content pane insets
    public static Point getOffset(GraphicalEditPart part) {
        // Holds only when the grandparent is the root, so the parent is a top-level part.
        if( part.getParent()!=null && 
            part.getParent().getParent()==part.getRoot() ) {
            GraphicalEditPart parent = (GraphicalEditPart)part.getParent();
            Insets insets = parent.getContentPane().getInsets();
            // For example, a content pane with left inset 5 and top inset 3 gives (-4, -2). Any
            // other part falls through to (0, 0).
            return new Point(1-insets.left, 1-insets.top);
        }
        return new Point();
    }
    
}
