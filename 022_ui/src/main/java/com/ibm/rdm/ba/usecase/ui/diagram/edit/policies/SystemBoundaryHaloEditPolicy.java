/*
 * Gives a system boundary a halo with no corner handles, placed by a locator bound to the host
 * figure.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.ui.diagram.edit.policies.BAHaloEditPolicy;
import com.ibm.rdm.ba.ui.diagram.figures.HaloFigure;
import com.ibm.rdm.ba.ui.diagram.figures.HaloLocator;

public class SystemBoundaryHaloEditPolicy extends BAHaloEditPolicy {

	@Override
	protected HaloFigure createHalo() {
		
		// no corners are drawn for the system boundary halo
		HaloFigure halo = new HaloFigure(HaloFigure.NO_CORNER_SIZE);
		halo.setLocator(new HaloLocator(getHostFigure()));
		return halo;
		
	}	
}
