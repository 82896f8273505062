/*
 * Records one migrated model item together with the change set ids and source StateInfo objects
 * that produced it, plus who last modified the interim state and when. The main constructor
 * rejects null arguments and copies both iterables into Guava ImmutableSets, so duplicates
 * collapse, insertion order is kept and later changes to the caller's collections are not seen.
 * The shorter constructor takes the modifier and timestamp from the item itself. The toString
 * overloads build multi-line text that nests each contributing StateInfo's own toString.
 */
package com.ibm.rdm.repotools.internal.migration.m06.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.team.repository.common.IContributorHandle;

import java.sql.Timestamp;
import java.util.Set;

public class TransformedItem {
	private final IModelItem item;
	private final ImmutableSet<String> changeSets;
	private final ImmutableSet<StateInfo> contributedStates;
	private final IContributorHandle interimStateModifier;
	private final Timestamp interimStateModifiedOn;

	public TransformedItem(IModelItem item, Iterable<String> changeSetIds,
			Iterable<StateInfo> contributedStates,
			Timestamp interimStateModifiedOn,
			IContributorHandle interimStateModifier) {
		// Each argument must be non-null or an IllegalArgumentException follows; the ImmutableSet
		// builders below also throw NullPointerException on a null element.
		Preconditions.checkArgument(item != null);
		Preconditions.checkArgument(changeSetIds != null);
		Preconditions.checkArgument(contributedStates != null);
		Preconditions.checkArgument(interimStateModifiedOn != null);
		Preconditions.checkArgument(interimStateModifier != null);

		this.item = item;
		this.changeSets = ImmutableSet.<String> builder().addAll(changeSetIds)
				.build();
		this.contributedStates = ImmutableSet.<StateInfo> builder().addAll(
				contributedStates).build();
		this.interimStateModifiedOn = interimStateModifiedOn;
		this.interimStateModifier = interimStateModifier;
	}

	public TransformedItem(IModelItem item, Iterable<String> changeSetIds,
			Iterable<StateInfo> contributedStates) {
		// The item is dereferenced here, before the delegated checks run, so a null item fails
		// with NullPointerException rather than IllegalArgumentException.
		this(item, changeSetIds, contributedStates, item.getModified(),
				item.getModifiedBy());
	}

	public IModelItem getItem() {
		return this.item;
	}

	public Set<String> getChangeSetIds() {
		return this.changeSets;
	}

	public Set<StateInfo> getContributedStates() {
		return this.contributedStates;
	}

	public Timestamp getInterimStateModifiedOn() {
		return interimStateModifiedOn;
	}

	public IContributorHandle getInterimStateModifier() {
		return interimStateModifier;
	}

	@Override
	public String toString() {
		return toString("");
	}

	public String toString(String label) {
		StringBuffer b = new StringBuffer();
		b.append("TransformedItem " + label + "[\n\t");
		b.append(toString(item)).append("\n\t");
		// The change set ids print in set form, and each contributing state then goes on its own
		// tab-indented line.
		b.append(changeSets).append(toString(contributedStates));
		b.append("\n\t");
		// The modifier is guaranteed non-null by the constructor, which is why its UUID can be
		// read without a check.
		b.append(interimStateModifiedOn + ", "
				+ interimStateModifier.getItemId().getUuidValue() + "]");

		return b.toString();
	}

	/**
	 * Gives null for a null item, and otherwise item UUID, state UUID and runtime class simple
	 * name, e.g. "Item [u1, s1, Foo]".
	 */
	private String toString(IModelItem i) {
		if (i == null)
			return null;

		return new StringBuilder().append("Item [")
				.append(i.getItemId().getUuidValue()).append(", ")
				.append(i.getStateId().getUuidValue()).append(", ")
				.append(i.getClass().getSimpleName()).append("]").toString();
	}

	private String toString(ImmutableSet<StateInfo> states) {
		if (states == null)
			return null;

		StringBuffer b = new StringBuffer();
		for (StateInfo s : states) {
			b.append("\n\t").append(s);
		}

		return b.toString();
	}
}
