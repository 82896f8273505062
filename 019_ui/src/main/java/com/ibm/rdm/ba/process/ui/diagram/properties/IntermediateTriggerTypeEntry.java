/*
 * Shared abstract base for intermediate event entries; it only forwards the label.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

public abstract class IntermediateTriggerTypeEntry extends TriggerTypeEntry {

	protected IntermediateTriggerTypeEntry(String name) {
		super(name);
	}

	

}
