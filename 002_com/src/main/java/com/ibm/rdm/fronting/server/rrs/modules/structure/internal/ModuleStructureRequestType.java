/*
 * Request kinds the module-structure service tells apart; only UPDATE leads it to add a step.
 */
package com.ibm.rdm.fronting.server.rrs.modules.structure.internal;

import com.ibm.rdm.fronting.server.core.IRequestType;

public enum ModuleStructureRequestType implements IRequestType {
	GET,
	CREATE,
	UPDATE,
	DELETE;	
}
