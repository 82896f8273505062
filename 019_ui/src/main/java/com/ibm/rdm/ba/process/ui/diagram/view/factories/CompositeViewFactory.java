/*
 * Maps each BPMN element type to a table of view factories keyed by semantic hint. The single
 * shared instance fills this map once, from its constructor, on top of what the base class puts
 * in. Element types listed together (tasks and call activities, the three gateways, the four
 * events, the three flow kinds) share one HashMap object, so a later put into it changes the entry
 * for all of them. The table under the null key gains hint-only entries for associations, lanes,
 * groups and text annotations.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.ui.diagram.util.BaseCompositeViewFactory;

import java.util.HashMap;
import java.util.Map;

public class CompositeViewFactory extends BaseCompositeViewFactory {

	public static final CompositeViewFactory INSTANCE = new CompositeViewFactory();
	
	/**
	 * The map is filled here, before INSTANCE is published. The event, message and data object
	 * factories call INSTANCE.createView with "Name", so the tables are complete by then.
	 */
	private CompositeViewFactory() {
		initializeViewFactoryMap();
	}

	@Override
	protected void initializeViewFactoryMap() {
		// The base entries go in first, so a put below with the same element key replaces the base
		// table for that type.
		super.initializeViewFactoryMap();
		
		// This one node factory serves every "Name" entry except the flows, which get their own
		// label factory.
		BasicNodeViewFactory nodeFactory = new BasicNodeViewFactory();
		CompartmentViewFactory compartmentFactory = new CompartmentViewFactory();
		
		Map<String, ViewFactory> subViewFactoryMap = new HashMap<String, ViewFactory>();
		subViewFactoryMap.put("Name", nodeFactory);
		subViewFactoryMap.put("NO_HINT", new ActivityViewFactory());
		viewFactoryMap.put(Bpmn20Package.Literals.TASK, subViewFactoryMap);
		viewFactoryMap.put(Bpmn20Package.Literals.CALL_ACTIVITY, subViewFactoryMap);
		
		subViewFactoryMap = new HashMap<String, ViewFactory>();
		subViewFactoryMap.put("NO_HINT", new GatewayViewFactory());
		viewFactoryMap.put(Bpmn20Package.Literals.EXCLUSIVE_GATEWAY, subViewFactoryMap);
		viewFactoryMap.put(Bpmn20Package.Literals.INCLUSIVE_GATEWAY, subViewFactoryMap);
		viewFactoryMap.put(Bpmn20Package.Literals.PARALLEL_GATEWAY, subViewFactoryMap);
		
		subViewFactoryMap = new HashMap<String, ViewFactory>();
		subViewFactoryMap.put("Name", nodeFactory);
		subViewFactoryMap.put("NO_HINT", new EventViewFactory());
		viewFactoryMap.put(Bpmn20Package.Literals.START_EVENT, subViewFactoryMap);
		viewFactoryMap.put(Bpmn20Package.Literals.END_EVENT, subViewFactoryMap);
		viewFactoryMap.put(Bpmn20Package.Literals.INTERMEDIATE_SEND_EVENT, subViewFactoryMap);
		viewFactoryMap.put(Bpmn20Package.Literals.INTERMEDIATE_RECEIVE_EVENT, subViewFactoryMap);
		
		subViewFactoryMap = new HashMap<String, ViewFactory>();
		subViewFactoryMap.put("Name", nodeFactory);
		subViewFactoryMap.put("NO_HINT", new MessageViewFactory());
		viewFactoryMap.put(Bpmn20Package.Literals.MESSAGE, subViewFactoryMap);
		
		subViewFactoryMap = new HashMap<String, ViewFactory>();
		subViewFactoryMap.put("Name", nodeFactory);
		subViewFactoryMap.put("NO_HINT", new DataObjectViewFactory());
		viewFactoryMap.put(Bpmn20Package.Literals.DATA_OBJECT, subViewFactoryMap);
		
		subViewFactoryMap = new HashMap<String, ViewFactory>();
		subViewFactoryMap.put("Name", nodeFactory);		
		subViewFactoryMap.put("Shape Compartment", compartmentFactory);
		subViewFactoryMap.put("NO_HINT", new SwimlaneViewFactory());
		viewFactoryMap.put(Bpmn20Package.Literals.POOL, subViewFactoryMap);
		
		subViewFactoryMap = new HashMap<String, ViewFactory>();
		// Flows use a label factory that places and hides the label instead of the shared node
		// factory.
		subViewFactoryMap.put("Name", new ConnectingObjectLabelViewFactory());
		subViewFactoryMap.put("NO_HINT", new ConnectingObjectViewFactory());
		viewFactoryMap.put(Bpmn20Package.Literals.SEQUENCE_FLOW, subViewFactoryMap);
		viewFactoryMap.put(Bpmn20Package.Literals.MESSAGE_FLOW, subViewFactoryMap);
		viewFactoryMap.put(Bpmn20Package.Literals.DATA_ASSOCIATION, subViewFactoryMap);
		
		subViewFactoryMap = new HashMap<String, ViewFactory>();
		subViewFactoryMap.put("Name", nodeFactory);
		subViewFactoryMap.put("NO_HINT", new TextAnnotationViewFactory());

		subViewFactoryMap = new HashMap<String, ViewFactory>();
		subViewFactoryMap.put("Name", nodeFactory);
		subViewFactoryMap.put("NO_HINT", new GroupViewFactory());

		// Needs a table already stored under the null key. Nothing in this method adds one, so it
		// must come from the super call above; if it is absent, the next put throws
		// NullPointerException.
		subViewFactoryMap = viewFactoryMap.get(null);
		subViewFactoryMap.put("Association", new ConnectingObjectViewFactory());
		subViewFactoryMap.put("Lane", new LaneViewFactory());
		subViewFactoryMap.put("Group", new GroupViewFactory());
		subViewFactoryMap.put("TextAnnotation", new TextAnnotationViewFactory());

	}

}
