/*
 * Holds, in one shared instance, the table that picks a view factory from a model element's type
 * and a semantic hint. The shape factories call back into this instance to make their child views,
 * such as the name label and the system boundary's shape compartment, so every use case diagram
 * element is built through the same lookup.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.ui.diagram.util.BaseCompositeViewFactory;
import com.ibm.rdm.ba.ui.view.factories.TextShapeViewFactory;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

import java.util.HashMap;
import java.util.Map;

/**
 * A composite view factory
 */
public class CompositeViewFactory extends BaseCompositeViewFactory {

    /**
     * The instance of this factory
     */
    public static final CompositeViewFactory INSTANCE = new CompositeViewFactory();

    /**
     * Create a new instance of the composite view factory
     */
    private CompositeViewFactory() {
        initializeViewFactoryMap();
    }

    /**
	 * Initialize the map of sub view factories
	 */
	protected void initializeViewFactoryMap() {
		
		// The superclass table must be set up first, because the generic null-keyed map read
		// further down comes from it.
		super.initializeViewFactoryMap();
		
        // One instance serves the name labels of actors, system boundaries and use cases.
        BasicNodeViewFactory basicNodeViewFactory = new BasicNodeViewFactory();
		Map<String, ViewFactory> map;
		
		// Actor
		map = new HashMap<String, ViewFactory>();
		map.put("Name", basicNodeViewFactory);
		// NO_HINT selects the factory for the element's own shape; the other keys match the hints
		// the shape factories pass when they create children.
		map.put("NO_HINT", new ActorViewFactory());
		viewFactoryMap.put(UsecasecontextPackage.Literals.ACTOR_REF, map);

		//System Boundary
        map = new HashMap<String, ViewFactory>();
        map.put("Name", basicNodeViewFactory);
        map.put("Shape Compartment", new SystemBoundaryCompartmentViewFactory());
        map.put("NO_HINT", new SystemBoundaryViewFactory());
        viewFactoryMap.put(UsecasecontextPackage.Literals.SYSTEM_BOUNDARY, map);
        
        //UseCase
        map = new HashMap<String, ViewFactory>();
        map.put("Name", basicNodeViewFactory);
        map.put("NO_HINT", new UseCaseViewFactory());
        viewFactoryMap.put(UsecasecontextPackage.Literals.USECASE_REF, map);
        
        //Association
        map = new HashMap<String, ViewFactory>();
        map.put("Name", new AssociationNameViewFactory());
        map.put("NO_HINT", new AssociationViewFactory());
        viewFactoryMap.put(UsecasecontextPackage.Literals.ASSOCIATION, map);

        // Text hint is registered in the Generic part of the map
        Map<String, ViewFactory> mainMap = (Map) viewFactoryMap.get(null);
        mainMap.put(ViewType.TEXT, new TextShapeViewFactory());
		
	}

}
