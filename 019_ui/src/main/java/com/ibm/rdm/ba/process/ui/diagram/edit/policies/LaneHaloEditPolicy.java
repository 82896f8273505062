/*
 * Gives lanes a LaneHaloFigure placed by a ContainerHaloLocator bound to the host figure.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.process.ui.diagram.figures.ContainerHaloLocator;
import com.ibm.rdm.ba.process.ui.diagram.figures.LaneHaloFigure;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BAHaloEditPolicy;
import com.ibm.rdm.ba.ui.diagram.figures.HaloFigure;

public class LaneHaloEditPolicy extends BAHaloEditPolicy{

    
/**
 * Each call builds a fresh halo whose locator tracks the current host figure.
 */
protected HaloFigure createHalo() {
        
        HaloFigure newHalo = new LaneHaloFigure();
        newHalo.setLocator(new ContainerHaloLocator(getHostFigure()));
        
        return newHalo;
     }
			

}
