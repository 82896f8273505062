package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.process.ui.diagram.figures.ContainerHaloLocator;
import com.ibm.rdm.ba.process.ui.diagram.figures.PoolHaloFigure;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BAHaloEditPolicy;
import com.ibm.rdm.ba.ui.diagram.figures.HaloFigure;

/**
 * Same as default BAHaloEditPolicy
 * but uses a pool halo figure placed by a container halo locator.
 */
public class PoolHaloEditPolicy extends BAHaloEditPolicy{

	/**
	 * The halo is positioned relative to the pool figure through the container locator instead of
	 * the default placement.
	 */
	@Override
	protected HaloFigure createHalo() {
		final HaloFigure newHalo = new PoolHaloFigure();
		newHalo.setLocator(new ContainerHaloLocator(getHostFigure()) );
		return newHalo;
	}
    
}
