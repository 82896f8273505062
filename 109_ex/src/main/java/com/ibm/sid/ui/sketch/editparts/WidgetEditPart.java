package com.ibm.sid.ui.sketch.editparts;

import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.sid.model.diagram.EPoint;
import com.ibm.sid.model.diagram.ERectangle;
import com.ibm.sid.model.widgets.Container;
import com.ibm.sid.model.widgets.Style;
import com.ibm.sid.model.widgets.Widget;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * The edit part of one sketched widget: it places the widget's figure where the widget's
 * constraint says (at its own size where the constraint gives one), shows the widget's text in its
 * style, and shows the widget's children in its content pane. A widget that refers to a resource
 * (an image, for instance) shows it in a tooltip.
 */
public abstract class WidgetEditPart extends AbstractGraphicalEditPart {

	/**
	 * Touch notifications change nothing, and an inactive part has nothing to refresh into. Any
	 * real change may affect the children, text, style or bounds, so all are refreshed.
	 */
	private final Adapter modelListener = new AdapterImpl() {
		public void notifyChanged(Notification notification) {
			if (notification.isTouch() || !isActive())
				return;
			refreshChildren();
			refreshVisuals();
		}
	};

	private ResourceManager resourceManager;

	private TooltipFigure tooltipFigure;

	public WidgetEditPart(EObject model) {
		setModel(model);
	}

	public Widget getWidget() {
		return (Widget) getModel();
	}

	/**
	 * A label showing the widget's text; subclasses give their own figures.
	 */
	protected IFigure createFigure() {
		Label label = new Label();
		label.setBorder(new MarginBorder(2, 4, 2, 4));
		return label;
	}

	protected void createEditPolicies() {
	}

	protected List getModelChildren() {
		if (getModel() instanceof Container)
			return ((Container) getModel()).getChildren();
		return Collections.EMPTY_LIST;
	}

	public void activate() {
		super.activate();
		((EObject) getModel()).eAdapters().add(modelListener);
	}

	public void deactivate() {
		((EObject) getModel()).eAdapters().remove(modelListener);
		// The fonts and colours made for this part live in its resource manager, so disposing it
		// frees them. A later call to getResourceManager makes a new one.
		if (resourceManager != null) {
			resourceManager.dispose();
			resourceManager = null;
		}
		super.deactivate();
	}

	/**
	 * Made on first use, so a part that never applies a style or shows a tooltip allocates
	 * nothing.
	 */
	protected ResourceManager getResourceManager() {
		if (resourceManager == null)
			resourceManager = new LocalResourceManager(JFaceResources.getResources());
		return resourceManager;
	}

	protected void refreshVisuals() {
		setFigureText(getWidget().getText());
		applyStyle(getWidget().getStyle());
		Rectangle bounds = getBounds();
		// Under an XY layout the parent places the figure at the full constraint. Elsewhere only
		// the size is used, as the preferred size, and only when the constraint gives a size.
		if (getParent() instanceof GraphicalEditPart
				&& ((GraphicalEditPart) getParent()).getContentPane().getLayoutManager() instanceof XYLayout) {
			((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), bounds);
		} else if (bounds.width >= 0 || bounds.height >= 0) {
			getFigure().setPreferredSize(new org.eclipse.draw2d.geometry.Dimension(bounds.width, bounds.height));
		}
		refreshTooltip(getTooltipURI());
	}

	/**
	 * The widget's place and size; -1 for a size means the figure's preferred size.
	 */
	protected Rectangle getBounds() {
		// For example, a point (10, 20) gives (10, 20, -1, -1), and a rectangle (10, 20, 80, 24)
		// keeps its own size.
		EPoint constraint = getWidget().getConstraint();
		if (constraint == null)
			return new Rectangle(0, 0, -1, -1);
		if (constraint instanceof ERectangle)
			return new Rectangle(constraint.getX(), constraint.getY(), ((ERectangle) constraint).getWidth(),
					((ERectangle) constraint).getHeight());
		return new Rectangle(constraint.getX(), constraint.getY(), -1, -1);
	}

	/**
	 * Shows the text on the figure; the default figure is a label.
	 */
	protected void setFigureText(String text) {
		// Figures that are not labels are left unchanged; subclasses with other figures override
		// this.
		if (getFigure() instanceof Label)
			((Label) getFigure()).setText(text == null ? "" : text); //$NON-NLS-1$
	}

	protected void applyStyle(Style style) {
		if (style == null)
			return;
		// Unset parts of the style fall back to the default font. With no name the default's name
		// is used, and with a height of zero or less the default's height is used.
		FontData base = JFaceResources.getDefaultFont().getFontData()[0];
		int swtStyle = (style.isBold() ? SWT.BOLD : 0) | (style.isItalic() ? SWT.ITALIC : 0);
		FontData data = new FontData(style.getFontName() != null ? style.getFontName() : base.getName(),
				style.getFontHeight() > 0 ? style.getFontHeight() : base.getHeight(), swtStyle);
		// The font comes from this part's resource manager, so it is freed when the part is
		// deactivated.
		getFigure().setFont(getResourceManager().createFont(FontDescriptor.createFrom(data)));
		// A colour that is not RGB, or no colour, shows black, so a removed colour does not leave
		// the old one on the figure.
		if (style.getFontColor() instanceof RGBColor) {
			RGBColor color = (RGBColor) style.getFontColor();
			getFigure().setForegroundColor(getResourceManager().createColor(new RGB(color.red, color.green, color.blue)));
		} else {
			getFigure().setForegroundColor(ColorConstants.black);
		}
	}

	/**
	 * The resource the widget refers to, shown in its tooltip; none by default.
	 */
	protected URI getTooltipURI() {
		return null;
	}

	/**
	 * Shows the given resource in the figure's tooltip, or no tooltip for none.
	 */
	protected void refreshTooltip(URI objectURI) {
		// One tooltip figure is kept, and its lines are rebuilt on each refresh.
		if (objectURI != null) {
			TooltipFigure tooltip = getTooltipFigure();
			tooltip.clearLines();
			// Shows the widget's kind and the decoded last segment of the URI. A URI ending in
			// my%20image.png shows "my image.png".
			tooltip.addLine(getWidget().getClassDisplayName(), URI.decode(objectURI.lastSegment()));
			getFigure().setToolTip(tooltip);
		} else {
			getFigure().setToolTip(null);
		}
	}

	protected TooltipFigure getTooltipFigure() {
		if (tooltipFigure == null)
			tooltipFigure = new TooltipFigure(getResourceManager());
		return tooltipFigure;
	}
}
