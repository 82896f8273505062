/*
 * Stand-in for the file-system client library's FlowType: the direction of a change flow between a workspace and
 * its flow target (incoming, outgoing, or both).
 */
package com.ibm.team.filesystem.client.internal.snapshot;

public enum FlowType {
	Incoming, Outgoing, Both
}
