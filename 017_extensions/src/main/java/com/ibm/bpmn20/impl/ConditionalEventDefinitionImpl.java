/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.ConditionalEventDefinition;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>ConditionalEventDefinition</b></em>'.
 * @generated
 */
public class ConditionalEventDefinitionImpl extends EventDefinitionImpl implements ConditionalEventDefinition {
	/** @generated */
	protected ConditionalEventDefinitionImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.CONDITIONAL_EVENT_DEFINITION;
	}

} //ConditionalEventDefinitionImpl
