/*
 * Removes notes and selected connections from the diagram as one undoable command. Each removed
 * note's outgoing and incoming connections are detached from both the note and the node at the
 * other end. The connections passed in explicitly are then detached from their source and target.
 * All updates are queued before execute() is called.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisConnection;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisDiagram;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Note;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoveNotesCommand extends FlowVisCommand {
	private List<Note> notes;
	private List<FlowVisConnection> connections;
	private FlowVisDiagram diagram;

	public RemoveNotesCommand(List<Note> notes, List<FlowVisConnection> connections, FlowVisDiagram diagram) {
		this.notes = notes;
		this.connections = connections;
		this.diagram = diagram;
		setLabel(Messages.RemoveNotesCommand_0);
	}

	@Override
	protected void createAndExecute() {
		add(new UpdateArg(diagram, FlowVisDiagram.PropertyId.NOTES, addRemove(notes, null), addRemove(null, notes)));
		// Holds connections already detached through a removed note, so one that also appears in
		// the connections list is not removed twice; a link from removed note N to node B,
		// selected along with N, yields one INCOMING update on B, not two.
		Set<FlowVisConnection> alreadyRemoved = new HashSet<FlowVisConnection>();
		for (Note note : notes) {
			List<FlowVisConnection> outgoing = note.getOutgoing();
			add(new UpdateArg(note, FlowVisNode.PropertyId.OUTGOING, addRemove(outgoing, null), addRemove(null, outgoing)));
			for (FlowVisConnection connection : outgoing) {
				add(new UpdateArg(connection.getTarget(), FlowVisNode.PropertyId.INCOMING, addRemove(connection, null), addRemove(null, connection)));
				alreadyRemoved.add(connection);
			}
			List<FlowVisConnection> incoming = note.getIncoming();
			add(new UpdateArg(note, FlowVisNode.PropertyId.INCOMING, addRemove(incoming, null), addRemove(null, incoming)));
			for (FlowVisConnection connection : incoming) {
				add(new UpdateArg(connection.getSource(), FlowVisNode.PropertyId.OUTGOING, addRemove(connection, null), addRemove(null, connection)));
				alreadyRemoved.add(connection);
			}
		}
		for (FlowVisConnection connection : connections) {
			if (alreadyRemoved.contains(connection)) {
				continue;
			}
			add(new UpdateArg(connection.getTarget(), FlowVisNode.PropertyId.INCOMING, addRemove(connection, null), addRemove(null, connection)));
			add(new UpdateArg(connection.getSource(), FlowVisNode.PropertyId.OUTGOING, addRemove(connection, null), addRemove(null, connection)));
		}
		execute();
	}
}
