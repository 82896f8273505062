/*
 * Ids for the process diagram toolbar tools, one string per palette tool, from selection and zoom
 * through pools, tasks, events and decision points. Extending DiagramActionIds makes its constants
 * reachable through this type too, so a field declared here with the same name would hide the
 * inherited one.
 */
package com.ibm.rdm.ba.process.ui.diagram.actions;

import com.ibm.sid.ui.actions.DiagramActionIds;

/**
 * The interface for the Process Diagram actions
 */
public interface ProcessActionIds extends DiagramActionIds {

	/**
	 * Each value is an exact key string, and any lookup by id must use the same text, so editing a
	 * value changes which key the tool answers to even if the constant name stays.
	 */
	public static final String SELECTION_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddSelectionToToolBar";
	public static final String MARQUEE_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddMarqueeToToolBar";
	public static final String CONNECTOR_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddConnectorToToolBar";
	public static final String ZOOM_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddZoomToToolBar";
	public static final String ZOOM_OUT_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddZoomOutToToolBar";
	public static final String GRID_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.actions.AddGridToToolBar";
	public static final String NOTE_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddNoteToToolBar";
	public static final String GROUP_ANNOTATION_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddGroupAnnotationToToolBar";
	public static final String MESSAGE_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddMessageToToolBar";
	public static final String DATA_OBJECT_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddDataObjectToToolBar";
	public static final String POOL_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddPoolToToolBar";
	public static final String LANE_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddLaneToToolBar";
	public static final String TASK_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddTaskToToolBar";
	public static final String SUB_PROCESS_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddSubProcessToToolBar";
	public static final String START_EVENT_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddStartEventToToolBar";
	/**
	 * Receive and send intermediate events have separate ids, so each appears as its own toolbar
	 * entry.
	 */
	public static final String INTERMEDIATE_RECEIVE_EVENT_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddIntermediateReceiveEventToToolBar";
	public static final String INTERMEDIATE_SEND_EVENT_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddIntermediateSendEventToToolBar";
	public static final String END_EVENT_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddEndEventToToolBar";
	/**
	 * Exclusive and inclusive decision points get two ids, while fork and join share the single id
	 * below.
	 */
	public static final String DECISION_POINT_EXCLUSIVE_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddDecisionPointExclusiveToToolBar";
	public static final String DECISION_POINT_INCLUSIVE_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddDecisionPointInclusiveToToolBar";
	public static final String FORK_JOIN_TOOL = "com.ibm.rdm.ba.process.ui.diagram.actions.AddForkJoinToToolBar";
}
