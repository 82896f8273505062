/*
 * Holds one item state as it moves through migration: its storage URI, item and state ids,
 * archived flag, optional version info, the original repository item and a status object. Results
 * pile up in two ordered lists of TransformedItem, one of transformed states and one of migrated
 * item states, and both are handed out live so callers see later additions. The copy constructor
 * re-homes a state under different version info while keeping the same original item. getConcept
 * needs version info to be present, and getLastMigratedItemState needs at least one migrated
 * state.
 */
package com.ibm.rdm.repotools.internal.migration.m06.model;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06Status;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.repository.common.IItem;

import java.util.List;

public class StateInfo {

	private final String storageUri;
	private final String itemId;
	private final String stateId;
	private final Boolean isArchived;
	/**
	 * Absent means this state has no version, and getConcept then fails with IllegalStateException
	 * instead of returning null.
	 */
	private final Optional<VersionInfo> versionInfo;
	/**
	 * Not final and not a constructor argument, so it stays null until setOriginalState is called
	 * or the copy constructor carries it over; while null, getJfsStorageChangeSetId returns
	 * absent.
	 */
	private IItem originalState;
	private List<TransformedItem> transformedStates = Lists.newArrayList();
	private List<TransformedItem> migratedItemStates = Lists.newArrayList();
	private Migration06Status status = new Migration06Status();

	public StateInfo(String storageUri, String itemId, String stateId,
			Boolean isArchived, Optional<VersionInfo> versionInfo) {
		this.storageUri = storageUri;
		this.itemId = itemId;
		this.stateId = stateId;
		this.isArchived = isArchived;
		this.versionInfo = versionInfo;
	}

	/**
	 * Only the identifiers and original item are carried over; the transformed and migrated lists
	 * start empty and the status is a new object, so earlier results stay with the source
	 * StateInfo.
	 */
	public StateInfo(StateInfo state, Optional<VersionInfo> versionInfo) {
		this(state.storageUri, state.itemId, state.stateId, state.isArchived,
				versionInfo);
		this.originalState = state.originalState;
	}

	public IItem getOriginalState() {
		return originalState;
	}

	public void setOriginalState(IItem originalState) {
		this.originalState = originalState;
	}

	public String getStorageURI() {
		return storageUri;
	}

	public String getItemId() {
		return itemId;
	}

	public String getStateId() {
		return stateId;
	}

	public Boolean isArchived() {
		return isArchived;
	}

	public Optional<VersionInfo> getVersionInfo() {
		return versionInfo;
	}

	/**
	 * Returns the internal list itself, so additions through addTransformedState show up in lists
	 * already handed out.
	 */
	public List<TransformedItem> getTransformedStates() {
		return transformedStates;
	}

	public void addTransformedState(TransformedItem newState) {
		// A null state is rejected with IllegalArgumentException, so each list holds only non-null
		// items in the order they were added.
		Preconditions.checkArgument(newState != null);

		transformedStates.add(newState);
	}

	public Migration06Status getStatus() {
		return status;
	}

	public String getConcept() {
		Preconditions.checkState(versionInfo.isPresent(),
				"No versionInfo is present on this StateInfo");

		return versionInfo.get().getConcept();
	}

	/**
	 * Yields a change set id only when the original item is an IResource and ResourceUtil returns
	 * a non-null id; a missing original state, another item type or a null id all give absent.
	 */
	public Optional<String> getJfsStorageChangeSetId() {
		IItem originalState = getOriginalState();

		if (originalState instanceof IResource) {
			IResource resource = (IResource) originalState;
			String changeId = ResourceUtil.getChangeId(resource, false);
			return Optional.fromNullable(changeId);
		} else {
			return Optional.absent();
		}
	}

	@Override
	public String toString() {
		// Reports the modified time only when the original state is an IResource; otherwise
		// "null" is printed.
		return new StringBuilder().append("StateInfo [storageUri=")
								  .append(storageUri).append(", itemId=")
								  .append(itemId).append(", stateId=")
								  .append(stateId).append(", isArchived=")
								  .append(isArchived).append(", versionInfo=")
								  .append(versionInfo).append(", revisionModifiedTs=")
								  .append(getOriginalState() instanceof IResource ? ((IResource)getOriginalState()).getModified() : "null")
								  .append(", status=").append(status)
								  .append("]").toString();
	}

	public void addMigratedItemState(TransformedItem newState) {
		Preconditions.checkArgument(newState != null);

		migratedItemStates.add(newState);
	}

	public List<TransformedItem> getMigratedItemStates() {
		return migratedItemStates;
	}

	public boolean hasMigratedItemStates() {
		return !migratedItemStates.isEmpty();
	}

	/**
	 * The last added entry is the newest: after adding A and then B this returns B, and on an
	 * empty list it throws IllegalStateException.
	 */
	public TransformedItem getLastMigratedItemState() {
		Preconditions.checkState(!migratedItemStates.isEmpty(),
				"StateInfo does not have any migrated items");
		int size = migratedItemStates.size();
		return migratedItemStates.get(size - 1);
	}

}
