/*
 * Declares the operations that announce binding changes: a created, updated or deleted event for a
 * binding within a module, and removal of the links that point to or from a deleted binding, each
 * tied to a resource context.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding;

import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;

public interface IBindingChangeEventRaiser {

	void raiseCreatedEvent(Module module, Binding binding, String newBindingVersionUrl, String resourceContext) throws Exception;
	
	void raiseUpdatedEvent(Module module, Binding binding, String newBindingVersionUrl,
			String oldBindingVersionUrl, String oldBoundVersionUrl,
			String newBoundVersionUrl, String commonAncestorUrl, String resourceContext) throws Exception;

	void raiseDeletedEvent(Module module, Binding binding, String resourceContext) throws Exception;

	void raiseDeletedLinkEvent(Binding binding, String resourceContext);

}
