/*
 * Describes a validation error for a change of state: it keeps the from and to states and the
 * changed property's URI, and getMessage binds just the two states, from state first, into a
 * localized message.
 */
package com.ibm.rdm.fronting.server.common.validation;

import org.eclipse.osgi.util.NLS;

import com.ibm.rdm.fronting.server.common.CommonMessages;

public class StateChangeValidatonError extends ValidationError{

	private String fromState;
	private String toState;
	private String changedPropertyUri;
	
	public StateChangeValidatonError(String fromState, String toState,String propertyUri){
		super();
		this.fromState = fromState;
		this.toState = toState;
		this.changedPropertyUri = propertyUri;
	}

	@Override
	public String getMessage() {
		return NLS.bind(CommonMessages.Error_State_Change_Validation_Base_Message,new String[]{fromState, toState});
	}
	
	public String getFromState(){
		return fromState;
	}
	
	public String getToState(){
		return toState;
	}

	public String getChangedPropertyUri() {
		return changedPropertyUri;
	}
}
