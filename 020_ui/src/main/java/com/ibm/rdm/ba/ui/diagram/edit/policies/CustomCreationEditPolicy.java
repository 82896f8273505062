package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editpolicies.CreationEditPolicy;
import com.ibm.rdm.ba.ui.diagram.requests.RequestConstants;

/**
 * The creation policy of the containers of the business analysis diagrams (diagrams and shape
 * compartments): moves the elements added to the container into it. The diagram kinds narrow
 * which parts may be added and when the semantic elements move.
 */
public class CustomCreationEditPolicy extends CreationEditPolicy implements RequestConstants {

	/**
	 * This adds nothing to CreationEditPolicy. Implementing RequestConstants lets subclasses use
	 * those constants unqualified.
	 */
	public CustomCreationEditPolicy() {
		super();
	}

}
