/*
 * Describes a gateway as an SVG element with caller-supplied normal and hover icons and a fixed
 * 25-by-25 size passed through DPtoLP.
 */
package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.elementproperties.SVGElementProperties;

import java.net.URL;

import org.eclipse.draw2d.geometry.Dimension;

public class GatewayProperties extends SVGElementProperties{

	public GatewayProperties(URL feedback, URL halo) {
		super(feedback, halo, new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(25), HiMetricMapMode.INSTANCE.DPtoLP(25)));
	}

}
