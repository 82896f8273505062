package com.ibm.rdm.ba.usecase.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;

/**
 * The view factory for the shape compartment of a system boundary: a node placed by the
 * boundary's layout, holding the views of the use cases put in the boundary.
 */
public class SystemBoundaryCompartmentViewFactory extends BasicNodeViewFactory {

}
