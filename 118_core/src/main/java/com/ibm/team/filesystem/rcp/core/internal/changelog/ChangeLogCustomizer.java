/*
 * Holds the options that decide what a change log tree shows: which kinds of entries to include,
 * which flow directions, whether work items become roots, and whether to prune unchanged
 * components or empty directions. Each setter returns the same instance, so options can be chained
 * in one expression. It also offers two helpers that act on entries directly: a slash-separated
 * path builder for versionables, and a pass over a finished tree that moves versionable children
 * after their siblings.
 */
package com.ibm.team.filesystem.rcp.core.internal.changelog;

import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogVersionableEntryDTO;
import com.ibm.team.filesystem.rcp.core.internal.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ChangeLogCustomizer {

	/**
	 * Every include flag starts true except version identifiers. Both flows are included, work
	 * items stay under their parents and no pruning is done.
	 */
	private boolean includeComponents = true;
	private boolean includePaths = true;
	private boolean includeChangeSets = true;
	private boolean includeWorkItems = true;
	private boolean includeOslcLinks = true;
	private boolean includeBaselines = true;
	private boolean includeContributors = true;
	private boolean includeDirection = true;
	private boolean includeVersionIdentifiers = false;
	private boolean makeWorkItemsRoots = false;
	/**
	 * Read only through shouldIncludeIncoming and shouldIncludeOutgoing; Both makes each of them
	 * true.
	 */
	private FlowType flowtype = FlowType.Both;
	/**
	 * Stored as a string with no parsing here, and null until a depth is set.
	 */
	private String workItemRerootDepth = null;
	private boolean pruneUnchangedComponents = false;
	private boolean pruneEmptyDirections = false;

	/**
	 * An unresolved path yields the localized placeholder and ignores the segments. Otherwise each
	 * segment gets a leading slash, so {"src", "A.java"} gives "/src/A.java".
	 */
	public String makeVersionablePath(String[] pathSegments, boolean resolved) {
		if (!resolved)
			return Messages.ChangeLogCustomizer_UNRESOLVED_PATH;
		StringBuffer buf = new StringBuffer();
		for (String s : pathSegments) {
			buf.append("/"); //$NON-NLS-1$
			buf.append(s);
		}
		return buf.toString();
	}

	public ChangeLogCustomizer setIncludeComponents(boolean include) {
		includeComponents = include;
		return this;
	}

	public boolean shouldIncludeComponents() {
		return includeComponents;
	}

	public ChangeLogCustomizer setIncludePaths(boolean includePaths) {
		this.includePaths = includePaths;
		return this;
	}

	public ChangeLogCustomizer setMakeWorkItemsRoots(boolean make) {
		this.makeWorkItemsRoots = make;
		return this;
	}

	public boolean shouldIncludePaths() {
		return includePaths;
	}

	public boolean shouldMakeWorkItemsRoots() {
		return makeWorkItemsRoots;
	}

	public ChangeLogCustomizer setIncludeChangeSets(boolean include) {
		includeChangeSets = include;
		return this;
	}

	public boolean shouldIncludeChangeSets() {
		return includeChangeSets;
	}

	public boolean shouldIncludeVersionIdentifiers() {
		return this.includeVersionIdentifiers;
	}

	public ChangeLogCustomizer setIncludeVersionIdentifiers(boolean includeVersionIdentifiers) {
		this.includeVersionIdentifiers = includeVersionIdentifiers;
		return this;
	}

	public ChangeLogCustomizer setIncludeWorkItems(boolean includeWorkItems) {
		this.includeWorkItems = includeWorkItems;
		return this;
	}

	public ChangeLogCustomizer setIncludeOslcLinks(boolean includeOslcLinks) {
		this.includeOslcLinks = includeOslcLinks;
		return this;
	}

	public boolean shouldIncludeWorkItems() {
		return includeWorkItems;
	}

	public boolean shouldIncludeOslcLinks() {
		return includeOslcLinks;
	}

	public boolean shouldIncludeBaselines() {
		return this.includeBaselines;
	}

	public boolean shouldIncludeDirection() {
		return includeDirection;
	}

	public ChangeLogCustomizer setIncludeDirection(boolean include) {
		this.includeDirection = include;
		return this;
	}

	public ChangeLogCustomizer setFlowsToInclude(FlowType flow) {
		flowtype = flow;
		return this;
	}

	public ChangeLogCustomizer setIncludeBaselines(boolean includeBaselines) {
		this.includeBaselines = includeBaselines;
		return this;
	}

	public boolean shouldIncludeContributors() {
		return this.includeContributors;
	}

	public ChangeLogCustomizer setIncludeContributors(boolean includeContributors) {
		this.includeContributors = includeContributors;
		return this;
	}

	/**
	 * Uses the list as a FIFO queue, so the tree is walked breadth first and every node's children
	 * are reordered. Only child entries are queued, so entries reachable only through a change
	 * set's work item list are not visited.
	 */
	public void postPruneFixup(ChangeLogEntryDTO root) {
		List<ChangeLogEntryDTO> todo = new LinkedList<ChangeLogEntryDTO>();
		todo.add(root);
		while (!todo.isEmpty()) {
			ChangeLogEntryDTO dto = todo.remove(0);
			fixupVersionableChildren(dto);
			todo.addAll(dto.getChildEntries());
		}
	}

	// Moves versionable children to the end of the child list, keeping their relative order
	protected void fixupVersionableChildren(ChangeLogEntryDTO dto) {
		Iterator<ChangeLogEntryDTO> i = dto.getChildEntries().iterator();
		ArrayList<ChangeLogVersionableEntryDTO> versionables = null;
		while (i.hasNext()) {
			ChangeLogEntryDTO child = i.next();
			// The type string decides the match, and the cast needs every entry with that type
			// string to be a ChangeLogVersionableEntryDTO.
			if ("clentry_versionable".equals(child.getEntryType())) { //$NON-NLS-1$
				if (versionables == null)
					versionables = new ArrayList<ChangeLogVersionableEntryDTO>(dto.getChildEntries().size());
				versionables.add((ChangeLogVersionableEntryDTO) child);
				// Removing through the iterator keeps the loop valid while the list shrinks.
				i.remove();
			}
		}
		// Re-adding after the loop puts versionables last in their found order, so [cs1, v1, cs2,
		// v2] becomes [cs1, cs2, v1, v2]. With no versionables the list is untouched.
		if (versionables != null && versionables.size() > 0) {
			dto.getChildEntries().addAll(versionables);
		}
	}

	/**
	 * Outgoing alone makes this false, and Incoming alone does the same for shouldIncludeOutgoing.
	 */
	public boolean shouldIncludeIncoming() {
		return flowtype == FlowType.Incoming || flowtype == FlowType.Both;
	}

	public boolean shouldIncludeOutgoing() {
		return flowtype == FlowType.Outgoing || flowtype == FlowType.Both;
	}

	public String getWorkItemRerootDepth() {
		return workItemRerootDepth;
	}

	public ChangeLogCustomizer setWorkItemRerootDepth(String workItemRerootDepth) {
		this.workItemRerootDepth = workItemRerootDepth;
		return this;
	}

	public ChangeLogCustomizer setPruneUnchangedComponents(boolean prune) {
		this.pruneUnchangedComponents = prune;
		return this;
	}

	public boolean shouldPruneUnchangedComponents() {
		return this.pruneUnchangedComponents;
	}

	public ChangeLogCustomizer setPruneEmptyDirections(boolean prune) {
		this.pruneEmptyDirections = prune;
		return this;
	}

	public boolean shouldPruneEmptyDirections() {
		return this.pruneEmptyDirections;
	}
}
