/*
 * Creation tool that sets the IS_SHARED_ELEMENT flag in the extended data of its create requests,
 * marking the new shape as one that re-uses an existing element.
 */
package com.ibm.rdm.ba.usecase.ui.util;

import com.ibm.rdm.ba.ui.diagram.util.NotationCreationTool;

import java.util.Map;

import org.eclipse.gef.Request;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;

public class SharedElementNotationCreationTool extends NotationCreationTool {

	/**
	 * Identifies newly created elements that are going to re-use existing elements
	 */
	public static final String IS_SHARED_ELEMENT = "isSharedElement";
	
	public SharedElementNotationCreationTool(CreationFactory factory) {
		super(factory);
	}
	
	@Override
	protected Request createTargetRequest() {
		Request request = super.createTargetRequest();
		
		// The flag is set once when the request is first built.
		Map<String, Object> data = request.getExtendedData();
		data.put(IS_SHARED_ELEMENT, Boolean.TRUE);
		
		return request;
	}
	
	@Override
	protected void updateTargetRequest() {
		super.updateTargetRequest();
		
		// The flag is set again on every update, so it is present on whatever request
		// getCreateRequest returns at that moment. A null result means there is no create request
		// to mark.
		CreateRequest req = getCreateRequest();
		if (req != null)
			req.getExtendedData().put(IS_SHARED_ELEMENT, true);
	}
	
}
