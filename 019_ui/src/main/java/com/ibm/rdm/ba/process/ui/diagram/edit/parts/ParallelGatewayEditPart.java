/*
 * Gateway edit part adding nothing beyond GatewayEditPart except its constructor.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import org.eclipse.gmf.runtime.notation.View;

public class ParallelGatewayEditPart extends GatewayEditPart {

	public ParallelGatewayEditPart(View view) {
		super(view);
	}
}
