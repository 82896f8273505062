/*
 * Builds HTML fragments for sketch and screen-flow diagrams by walking edit parts and passing each
 * widget, activity or connection to a newly created SketchDomainControlTemplate. The layer
 * overloads of generate pick out the direct children of the wanted type, route each through
 * generate2, and join the results in child order. toRGB, getTextStyle and getOffset are stateless
 * helpers that turn colors, fonts and figure geometry into CSS values and position offsets. All
 * members are static and share no state.
 */
package com.ibm.rdm.web.htmlgen.templates;

import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.sid.model.widgets.Style;
import com.ibm.sid.ui.screenflow.editparts.ActivitiesLayerEditPart;
import com.ibm.sid.ui.screenflow.editparts.UIActivityEditPart;
import com.ibm.sid.ui.sketch.editparts.ComboEditPart;
import com.ibm.sid.ui.sketch.editparts.ContentAreaEditPart;
import com.ibm.sid.ui.sketch.editparts.MenuBarEditPart;
import com.ibm.sid.ui.sketch.editparts.MenuEditPart;
import com.ibm.sid.ui.sketch.editparts.ShellEditPart;
import com.ibm.sid.ui.sketch.editparts.UILayerEditPart;
import com.ibm.sid.ui.sketch.editparts.WidgetEditPart;
import com.ibm.sid.ui.sketch.figures.ThemedCombo;
import com.ibm.sid.ui.sketch.figures.ThemedMenu;
import com.ibm.sid.ui.sketch.figures.ThemedShell;

import java.util.Iterator;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class SketchDomainControlGen {

	public static String generate2(WidgetEditPart node)
	{
		// A new template is created for each node, with null passed as the line separator.
		SketchDomainControlTemplate template = SketchDomainControlTemplate.create(null);
		return template.generate(node);
	}
	
	public static String generate2(UIActivityEditPart node)
	{
		SketchDomainControlTemplate template = SketchDomainControlTemplate.create(null);
		return template.generate(node);
	}
	

	/**
	 * Only direct children that are WidgetEditPart instances are rendered, and any other child is
	 * skipped; a layer with no widgets yields an empty string.
	 */
	public static String generate(UILayerEditPart uiLayer)
	{

		StringBuffer ret = new StringBuffer();
		Iterator iterator = ((EditPart)uiLayer).getChildren().iterator();

		// For all widgets (on every activity)
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			if (object instanceof WidgetEditPart)
			{
				ret.append(generate2((WidgetEditPart) object));
			}
		}
		return ret.toString();
	}
	
	public static String generate(AbstractConnectionEditPart connEditPart)
	{
		// The connection goes to the template unchanged, with no type filtering here.
		SketchDomainControlTemplate template = SketchDomainControlTemplate.create(null);
		return template.generate(connEditPart);
	}
	
	public static String generate(ActivitiesLayerEditPart layer)
	{
		// Mirrors the UI-layer overload, but keeps UIActivityEditPart children; an empty layer
		// returns "".
		StringBuffer ret = new StringBuffer();
		Iterator iterator = ((EditPart)layer).getChildren().iterator();

		// For all activities
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			if (object instanceof UIActivityEditPart)
			{
				ret.append(generate2((UIActivityEditPart) object));
			}
		}
		return ret.toString();
	}
	

	public static String toRGB(RGBColor color)
	{
		// Components are written as given, so red 255, green 0, blue 128 gives "rgb(255,0,128)".
		return new StringBuilder("rgb(").append(color.red).append(",").append(color.green).append(",").append(color.blue).append(")").toString(); //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$

	}
	
	// helper method to build the css text style of a control to be used in div style
	public static String getTextStyle(Style controlStyle)
	{
		// Declarations are joined by "; " with no trailing semicolon, so a caller adding more CSS
		// must supply the separator. The font color is cast to RGBColor. Each flag always emits an
		// explicit value, for example "font-style: normal", so inherited styles are overridden.
		StringBuffer buf = new StringBuffer();

		buf.append("font-family: ");
		buf.append(controlStyle.getFontName());
		buf.append("; font-size: ");
		buf.append(controlStyle.getFontHeight());
		buf.append("pt; color: ");
		buf.append(toRGB((RGBColor) controlStyle.getFontColor()));
		
		if(controlStyle.isItalic())
		{
			buf.append("; font-style: italic"); //$NON-NLS-1$
		}
		else
		{
			buf.append("; font-style: normal"); //$NON-NLS-1$	
		}
		
		if(controlStyle.isBold())
		{
			buf.append("; font-weight: bold"); //$NON-NLS-1$
		}
		else
		{
			buf.append("; font-weight: normal"); //$NON-NLS-1$	
		}
		
		if(controlStyle.isUnderline())
		{
			buf.append("; text-decoration: underline"); //$NON-NLS-1$
		}
		else
		{
			buf.append("; text-decoration: none"); //$NON-NLS-1$	
		}
		
		// strike out is ignored here

		return buf.toString();
	}
	
	public static Point getOffset(GraphicalEditPart editPart)
	{
		// The branches are tested in order and the first match wins, so a top-level parent takes
		// the first case even if it is also a content area, shell, menu or combo.
		EditPart parentEditPart = editPart.getParent();
		
		if (parentEditPart != null && parentEditPart.getParent() == editPart.getRoot())
		{
			GraphicalEditPart parent = (GraphicalEditPart) parentEditPart;
			Insets insets = parent.getContentPane().getInsets();
			// Here the parent sits directly under the root; with content-pane insets of left 3 and
			// top 5, the offset is (1-3, 1-5) = (-2, -4).
			return new Point(1-insets.left, 1-insets.top);
		}else if (parentEditPart != null && parentEditPart instanceof ContentAreaEditPart)
		{
			GraphicalEditPart parent = (GraphicalEditPart) parentEditPart;
			Insets insets = parent.getFigure().getInsets();
			return new Point(insets.left, insets.top);
		}else if (parentEditPart != null && parentEditPart instanceof ShellEditPart)
		{
			// Only the vertical gap matters here: with the shell at y 10 and its contents at y 34,
			// the result is (0, 24).
			ThemedShell shellFigure = (ThemedShell)((GraphicalEditPart) parentEditPart).getFigure();
			Point shellLocation = shellFigure.getBounds().getLocation();
			Point contentsLocation = shellFigure.getContents().getBounds().getLocation();
			return new Point(0,contentsLocation.y - shellLocation.y);
		}else if (parentEditPart != null && parentEditPart instanceof MenuEditPart)
		{
			ThemedMenu menuFigure = (ThemedMenu)((GraphicalEditPart) parentEditPart).getFigure();
			
			// The popup offset is measured from the menu figure. A menu inside a menu bar keeps
			// both axes; any other menu keeps only the x difference.
			Point menuLocation = menuFigure.getBounds().getLocation();
			Point menuPopupLocation = menuFigure.getPopup().getBounds().getLocation();
			if (parentEditPart.getParent() != null && parentEditPart.getParent() instanceof MenuBarEditPart ) // menu inside a menu bar
			{
						return new Point(menuPopupLocation.x - menuLocation.x, menuPopupLocation.y - menuLocation.y);

			}else 
			{
				//if menu positioned below menuItem, x-coordinates have to be taken into account 
				// and not handled to the right.
				return new Point(menuPopupLocation.x - menuLocation.x, 0);
			}
			
		}else if (parentEditPart != null && parentEditPart instanceof ComboEditPart)
		{
			ThemedCombo comboFigure = (ThemedCombo)((GraphicalEditPart) parentEditPart).getFigure();
			
			// As with the shell, only the vertical distance from the combo to its popup is used.
			Point comboLocation = comboFigure.getBounds().getLocation();
			Point pos = comboFigure.getPopup().getBounds().getLocation();
			return  new Point(0, pos.y - comboLocation.y);
					
		}else
		{
			// With no parent or an unhandled parent type, the offset is (0, 0).
			return new Point();
		}
	}
}
