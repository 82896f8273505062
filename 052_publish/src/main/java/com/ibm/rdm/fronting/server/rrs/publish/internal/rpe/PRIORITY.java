/*
 * Three priority levels, where a lower integer means higher priority.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

enum PRIORITY {
	HIGH(0),
	NORMAL(1),
	LOW(2);
	int priority;
	PRIORITY(int priority){
		this.priority = priority;
	}
	
	public int getIntValue(){
		return priority;
	}
}
