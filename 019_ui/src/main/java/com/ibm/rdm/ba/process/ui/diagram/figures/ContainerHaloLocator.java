/*
 * Positions a halo target exactly as the inherited HaloLocator does, adding no behavior of its
 * own.
 */
package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.ui.diagram.figures.HaloLocator;

import org.eclipse.draw2d.IFigure;

public class ContainerHaloLocator extends HaloLocator
{
	public ContainerHaloLocator(IFigure referenceFigure)
	{
		super(referenceFigure);
	}
	
	@Override
	public void relocate(IFigure target)
	{
		super.relocate(target);
	}
}
