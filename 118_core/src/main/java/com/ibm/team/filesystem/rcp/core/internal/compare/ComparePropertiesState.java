/*
 * Holds up to four file states (original, left, right and ancestor) for one versionable item and
 * compares the properties of left and right: executable flag, content type, line delimiter, link
 * target, directory-link flag and the property map. Static factories build it either from bare
 * states or from a shareable, where the left state is read locally and the original is rebuilt
 * from the shareable's recorded original values. Only left can change after construction. setLeft
 * notifies every registered IChangeListener with a one-element list holding a ChangeEvent.
 * Item-type checks consult left first, then right, then ancestor.
 */
package com.ibm.team.filesystem.rcp.core.internal.compare;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.core.internal.patches.FileStateFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SubMonitor;

public class ComparePropertiesState {

	/**
	 * Property name carried by the ChangeEvent that setLeft fires.
	 */
	public static final String LEFT_STATE_PROPERTY = "com.ibm.team.filesystem.rcp.ui.ComparePropertiesState.leftState"; //$NON-NLS-1$


	/**
	 * Immutable record of one property change: the state object that fired it, the property name,
	 * and the old and new values.
	 */
	public static class ChangeEvent {
		private final ComparePropertiesState parent;
		private final String propertyName;
		private final Object oldValue;
		private final Object newValue;
		public ChangeEvent(ComparePropertiesState comparison, String propertyName, Object oldValue, Object newValue) {
			super();
			this.parent = comparison;
			this.propertyName = propertyName;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}
		public ComparePropertiesState getParent() {
			return parent;
		}
		public String getPropertyName() {
			return propertyName;
		}
		public Object getOldValue() {
			return oldValue;
		}
		public Object getNewValue() {
			return newValue;
		}
	}

	/**
	 * firePropertyChange calls this once per listener with a list holding exactly one event.
	 */
	public interface IChangeListener {

		void handleChange(List<ChangeEvent> changes);

	}



	/***************************************************************************
	 * Statics
	 **************************************************************************/

	/**
	 * For a given shareable, return the metadata given file state
	 *
	 * @param shareable
	 * @param right
	 * @param ancestor
	 * @param monitor
	 * @return a metadata compare state
	 * @throws FileSystemException 
	 */
	public static ComparePropertiesState createFor(IShareable shareable, FileState right, FileState ancestor, IProgressMonitor monitor) throws FileSystemException {
		// The monitor is split into 100 ticks: 25 to read the local state, 25 to fetch the remote
		// handle and 1 for each metadata query below.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Stays null when the shareable has no remote, so hasOriginal then reports false.
		FileState original = null;

		FileState leftState = FileStateFactory.create(shareable, progress.newChild(25));
		IVersionableHandle remote = shareable.getRemote(progress.newChild(25));
		if (remote != null) {
			// For a file, the original keeps the local path, timestamp, contents, encoding,
			// deleted flag and state id, but takes its content type, line delimiter and properties
			// from the shareable's original values.
			if (remote instanceof IFileItemHandle) {
				original = FileState.create(
					leftState.getPath(),
					leftState.getTimestamp(),
					leftState.getContents(),
					leftState.isExectuable(),
					shareable.getOriginalContentType(progress.newChild(1)),
					shareable.getOriginalLineDelimiter(progress.newChild(1)),
					leftState.isTextType(),
					leftState.getCharacterEncoding(),
					leftState.isDeleted(),
					shareable.getMetadataProperties(progress.newChild(1)).getOriginalProperties(),
					leftState.getStateId());
			} else {
				// Any other remote type uses the link-style factory with executable false and the
				// original properties, and reuses the local link target and directory-link flag.
				original = FileState.create(
						leftState.getPath(),
						leftState.getTimestamp(),
						false,
						shareable.getMetadataProperties(progress.newChild(1)).getOriginalProperties(),
						leftState.getStateId(),
						leftState.getTarget(),
						leftState.isDirectoryLink());
			}
		}
		// The shareable is passed on with the four states.
		return new ShareableComparePropertiesState(shareable, original, leftState, right, ancestor);
	}

	/**
	 * For the given states, return the comparison
	 *
	 * @param left
	 * @param right
	 * @return a metadata compare state
	 */
	public static ComparePropertiesState createFor(FileState left, FileState right) {
		// Two-way form: with no original and no ancestor, hasOriginal and hasAncestor are false.
		return new ComparePropertiesState(null, left, right, null);
	}

	/**
	 * For the given states, return the comparison
	 *
	 * @param left
	 * @param right
	 * @param ancestor
	 * @return a metadata compare state
	 */
	public static ComparePropertiesState createFor(FileState left, FileState right, FileState ancestor) {
		return new ComparePropertiesState(null, left, right, ancestor);
	}

	/**
	 * Return an empty compare state
	 *
	 * @return empty compare state
	 */
	public static ComparePropertiesState getEmptyComparison() {
		// With every state null, all has* and is* checks return false, hasDifference returns false
		// and isEmpty returns true.
		return new ComparePropertiesState(null, null, null, null);
	}



	/***************************************************************************
	 * States
	 **************************************************************************/

	private final FileState original;
	/**
	 * Not final because setLeft can replace it.
	 */
	private FileState left;
	private final FileState right;
	private final FileState ancestor;

	protected ComparePropertiesState(FileState original, FileState left, FileState right, FileState ancestor) {
		this.original = original;
		this.left = left;
		this.right = right;
		this.ancestor = ancestor;
	}

	/**
	 * A null state and a state marked deleted are both treated as absent. The other has* checks
	 * follow the same rule.
	 */
	public boolean hasAncestor() {
		if (ancestor != null && !ancestor.isDeleted()) {
			return true;
		}
		return false;
	}

	public boolean hasOriginal() {
		if (original != null && !original.isDeleted()) {
			return true;
		}
		return false;
	}

	public boolean hasLeft() {
		if (left != null && !left.isDeleted()) {
			return true;
		}
		return false;
	}

	public boolean hasRight() {
		if (right != null && !right.isDeleted()) {
			return true;
		}
		return false;
	}

	public FileState getLeft() {
		return left;
	}

	/**
	 * Listeners are notified even when the new state is the same object as the old one.
	 */
	protected void setLeft(FileState left) {
		FileState old = this.left;
		this.left = left;
		firePropertyChange(LEFT_STATE_PROPERTY, old, left);
	}

	public FileState getOriginal() {
		return original;
	}

	public FileState getRight() {
		return right;
	}

	public FileState getAncestor() {
		return ancestor;
	}

	public boolean hasDifference() {
		// If only one side is present, that alone counts as a difference. If neither is present,
		// there is none.
		if (!hasLeft()) {
			return hasRight();
		}
		if (!hasRight()) {
			return hasLeft();
		}
		// For files, a different line delimiter, executable flag or content type is enough. For
		// example, the same properties with LF on the left and CRLF on the right returns true.
		if (isFile()) {
			if (!left.getLineDelimiter().equals(right.getLineDelimiter())
					|| left.isExectuable() != right.isExectuable()
					|| !NullUtil.equals(left.getContentType(), right.getContentType())) {
				return true;
			}
		} else {
			// For non-files, a symbolic link also compares link targets, and any non-file compares
			// the directory-link flag.
			if ((isSymbolicLink() && (!NullUtil.equals(left.getTarget(), right.getTarget()))) || (left.isDirectoryLink() != right.isDirectoryLink())) {
				return true;
			}
		}
		// Two null maps count as equal, and a null map on only one side counts as a difference.
		Map<String, String> leftProperties = left.getProperties();
		Map<String, String> rightProperties = right.getProperties();
		if (leftProperties == null && rightProperties == null) {
			return false;
		}
		if (leftProperties == null || rightProperties == null) {
			return true;
		}
		if (leftProperties.size() != rightProperties.size()) {
			return true;
		}
		// Equal sizes plus a key union no larger than one map means the key sets match. For
		// example, {a=1,b=2} against {a=1,c=2} gives a union of 3 keys against a size of 2, so the
		// result is true.
		Set<String> allNames = new HashSet<String>();
		allNames.addAll(leftProperties.keySet());
		allNames.addAll(rightProperties.keySet());
		if (allNames.size() != leftProperties.size()) {
			return true;
		}
		// The key sets now match, so only values remain to compare. A null value on both sides
		// counts as equal.
		for (String name : allNames) {
			if (!NullUtil.equals(leftProperties.get(name), rightProperties.get(name))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The base state is read-only, and updateState does nothing here.
	 */
	public boolean isEditable() {
		return false;
	}

	/**
	 * Does nothing in this class, so calling it on a read-only comparison has no effect.
	 */
	public void updateState(Boolean executable, String contentType, FileLineDelimiter lineDelimiter, String linkTarget, boolean isDirectoryLink, Map<String, String> properties, ChangePropertiesDilemmaHandler dilemmaHandler, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// subclasses may do interesting things
	}

	/**
	 * The type comes from the first present state, taken in the order left, right, ancestor. The
	 * original is never consulted. isFolder and isSymbolicLink use the same order.
	 */
	public boolean isFile() {
		if (hasLeft()) {
			return left.getStateId().getItemType().equals(IFileItem.ITEM_TYPE);
		}
		if (hasRight()) {
			return right.getStateId().getItemType().equals(IFileItem.ITEM_TYPE);
		}
		if (hasAncestor()) {
			return ancestor.getStateId().getItemType().equals(IFileItem.ITEM_TYPE);
		}
		return false;
	}

	public boolean isFolder() {
		if (hasLeft()) {
			return left.getStateId().getItemType().equals(IFolder.ITEM_TYPE);
		}
		if (hasRight()) {
			return right.getStateId().getItemType().equals(IFolder.ITEM_TYPE);
		}
		if (hasAncestor()) {
			return ancestor.getStateId().getItemType().equals(IFolder.ITEM_TYPE);
		}
		return false;
	}

	public boolean isSymbolicLink() {
		if (hasLeft()) {
			return left.getStateId().getItemType().equals(ISymbolicLink.ITEM_TYPE);
		}
		if (hasRight()) {
			return right.getStateId().getItemType().equals(ISymbolicLink.ITEM_TYPE);
		}
		if (hasAncestor()) {
			return ancestor.getStateId().getItemType().equals(ISymbolicLink.ITEM_TYPE);
		}
		return false;
	}

	/**
	 * Files and links are never empty. Any other item is empty only when no present side carries
	 * properties. A folder with no properties on either side is empty.
	 */
	public boolean isEmpty() {
		if (isFile() || isSymbolicLink()) {
			return false;
		}
		if (hasLeft() && !getLeft().getProperties().isEmpty()) {
			return false;
		}
		if (hasRight() && !getRight().getProperties().isEmpty()) {
			return false;
		}
		return true;
	}


	/***************************************************************************
	 * Utilities & Callback stuff
	 **************************************************************************/

	private ListenerList listeners = new ListenerList(ListenerList.IDENTITY);

    /**
     * The identity list compares listeners with ==, so adding the same listener object twice keeps
     * one entry.
     */
    public void addListener(IChangeListener listener) {
    	this.listeners.add(listener);
    }

    public void removeListener(IChangeListener listener) {
    	this.listeners.remove(listener);
    }

    /**
     * The listeners are copied to an array first, so a listener may remove itself during
     * notification. Each listener gets its own new event.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    	Object[] list = this.listeners.getListeners();
    	for (int i = 0; i < list.length; i++) {
    		IChangeListener listener = (IChangeListener) list[i];
    		listener.handleChange(Collections.singletonList(new ChangeEvent(this, propertyName, oldValue, newValue)));
    	}
    }

	/**
	 * Set by callers and returned as given. Both labels are null until set.
	 */
	private String givenLeftLabel;
	private String givenRightLabel;
	public void setLeftLabel(String givenLeftLabel) {
		this.givenLeftLabel = givenLeftLabel;
	}

	public void setRightLabel(String givenRightLabel) {
		this.givenRightLabel = givenRightLabel;
	}

	public String getLeftLabel() {
		return givenLeftLabel;
	}

	public String getRightLabel() {
		return givenRightLabel;
	}
}
