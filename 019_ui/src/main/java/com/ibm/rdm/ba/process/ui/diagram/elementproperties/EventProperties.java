package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.elementproperties.SVGElementProperties;

import java.net.URL;

import org.eclipse.draw2d.geometry.Dimension;

/**
 * This class is a bit parochial in its hierarchy position in that all its public constants are providing events of
 * varying types. Consider making an intermediate class to cover these, then subclasses for each event type, then subsubclasses
 * for end, intermediate and start.
 * 
 */
public class EventProperties extends SVGElementProperties{


	public EventProperties(URL feedbackURL, URL halo) {
		// All events share a 25 by 25 device-unit size, converted to logical units.
		super(feedbackURL, halo,new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(25), HiMetricMapMode.INSTANCE.DPtoLP(25)));
	}

	/**
	 * These keys index imageMap; the matching hover keys add a "_HOVER" suffix as literal strings.
	 */
	public static final String MESSAGE_TRIGGER = "MESSAGE_TRIGGER"; //$NON-NLS-1$
    public static final String TIMER_TRIGGER = "TIMER_TRIGGER"; //$NON-NLS-1$

	public static final String LINK_TRIGGER = "LINK_TRIGGER"; //$NON-NLS-1$

}
