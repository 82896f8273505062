package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;

/**
 * Makes the view of a compartment of a process shape (the shape compartment of a pool, the
 * compartment of a lane): a node placed by its shape's layout, holding the views of the shapes
 * put in it.
 */
public class CompartmentViewFactory extends BasicNodeViewFactory {

}
