/*
 * Draws a message as an invisible rectangle holding a 25 by 25 device-pixel SVG image and a
 * wrapping name label, and keeps it placed with an optional Locator. Every validate, including the
 * one paint forces before drawing, reruns the locator after layout, so the figure follows its
 * connection. Colors are passed on to the image, as in the data object figure.
 */
package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;
import com.ibm.rdm.ba.ui.diagram.figures.IElementFigure;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

public class MessageFigure extends RectangleFigure implements IElementFigure
{
	private WrapLabel nameLabel;
	private ScalableImageFigure currentEventDecoration;
	private Locator locator;

	public MessageFigure()
	{
		setOutline(false);
		setFill(false);
		createContents();
	}

	/**
	 * May be null or never set; validate and notifyLocationChanged both skip relocation when there
	 * is no locator.
	 */
	public void setLocator(Locator locator)
	{
		this.locator = locator;
	}

	private void createContents()
	{
		/* create label for name */
		nameLabel = new BAWrapLabel();

		nameLabel.setText(""); //$NON-NLS-1$

		/* create default message decoration */
		URL eventSVGURL = getDefaultEventSVGURL();
		currentEventDecoration = new FixedSizeScalableImageFigure(
				RenderedImageFactory.getInstance(eventSVGURL), true, false,
				true);
		currentEventDecoration.setMinimumSize(
				new Dimension(
                		HiMetricMapMode.INSTANCE.DPtoLP(25), 
                		HiMetricMapMode.INSTANCE.DPtoLP(25))
        );
		add(currentEventDecoration);

		/* add label to figure */
		add(nameLabel);
	
	}

	/**
	 * 
	 * @return The nameLabel
	 */
	public WrapLabel getNameLabel()
	{

		return nameLabel;

	}


	protected URL getDefaultEventSVGURL()
	{
		// Resolved from the plugin bundle on each call; FileLocator.find returns null when the
		// path is not in the bundle.
		return FileLocator.find(
        		ProcessUIPlugin.getInstance().getBundle(), 
        		new Path("icons/dgm/message.svg"), //$NON-NLS-1$
        		null);
	}

	@Override
	public void validate()
	{
		super.validate();
		if (locator != null)
		{
			locator.relocate(this);
		}
	}

	@Override
	public void paint(Graphics graphics)
	{
		// Validating first ensures the locator has run before the figure paints at its location.
		validate();
		super.paint(graphics);
	}

	public void setForegroundColor(Color fg)
	{
		super.setForegroundColor(fg);
		currentEventDecoration.setForegroundColor(BAColorUtil.darker(fg));
	}

	public void setBackgroundColor(Color bg)
	{
		currentEventDecoration.setBackgroundColor(bg);
	}

	public void notifyLocationChanged()
	{
		// An invalid figure is skipped here because its next validate relocates it anyway.
		if (!isValid())
			return;

		if (locator != null)
			locator.relocate(this);
	}

}
