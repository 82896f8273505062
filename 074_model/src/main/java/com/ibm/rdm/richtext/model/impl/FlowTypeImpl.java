/*
 * Base of every node in the rich-text flow tree. It holds an optional id with EMF change
 * notification and finds parents through eContainer. By default a node reports no text (length 0,
 * size 0, char 0) and refuses to split, and subclasses override this. Leaf searches walk the tree
 * in document order and carry a flag for whether a block boundary has been crossed. revalidate()
 * invalidates this node and then each ancestor, and it runs when a node is placed into a new
 * FlowTypeImpl container.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TableColumn;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.osgi.util.NLS;

public abstract class FlowTypeImpl extends EObjectImpl implements FlowType {

	protected static final String ID_EDEFAULT = null;

	protected String id = ID_EDEFAULT;

	protected FlowTypeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.FLOW_TYPE;
	}

	public String getId() {
		return id;
	}

	public void setId(String newId) {
		String oldId = id;
		id = newId;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					RichtextPackage.FLOW_TYPE__ID, oldId, id));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case RichtextPackage.FLOW_TYPE__ID:
			return getId();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case RichtextPackage.FLOW_TYPE__ID:
			setId((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case RichtextPackage.FLOW_TYPE__ID:
			setId(ID_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case RichtextPackage.FLOW_TYPE__ID:
			// The default is null, so the id counts as set whenever it is non-null.
			return ID_EDEFAULT == null ? id != null : !ID_EDEFAULT.equals(id);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (id: "); //$NON-NLS-1$
		result.append(id);
		result.append(')');
		return result.toString();
	}

	@Override
	public FlowContainer getParent() {
		// Null when the container is missing or is not a FlowContainer.
		return eContainer() instanceof FlowContainer ? (FlowContainer) eContainer() : null;
	}

	public int getTextLength() {
		return 0;
	}

	public void getText(StringBuilder builder, int startOffset, int endOffset) {
		// no text to append by default
	}

	public char charAt(int index) {
		return 0;
	}
	
	public FlowType split(int offset, FlowContainer upto) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		return 0;
	}

	public FlowContainer getContainingBlock() {
		FlowContainer parent = getParent();
		// Climbs to the nearest BlockEntity ancestor; returns null if there is none.
		while (parent != null && !(parent instanceof BlockEntity))
			parent = parent.getParent();
		return parent;
	}

	/**
	 * With including true, this node and its subtree are searched from the last child back. With
	 * including false, the search moves to the previous sibling's subtree, or climbs to the parent
	 * when this is the first child. Table columns are never descended into.
	 */
	public FlowLeaf getPrecedingLeafNode(boolean including,
			boolean crossedContainerBoundary) {

		if (including) {
			if (this instanceof FlowLeaf) {
				if (isEmpty()) {
					// An empty leaf is skipped unless a block boundary was crossed and its block
					// is empty. This lets the caret land in an empty block it moves into, while
					// stepping over empty leaves elsewhere.
					if (!crossedContainerBoundary || !getContainingBlock().isEmpty()) {
						return getPrecedingLeafNode(false , crossedContainerBoundary);
					}
				}
				
				return (FlowLeaf)this;
			}
			
			if( this instanceof TableColumn ) {
				return getPrecedingLeafNode(false, crossedContainerBoundary);
			}
			
			if (this instanceof FlowContainer) {
				final List<FlowType> children = ((FlowContainer) this).getChildren();
				// A childless container logs a stack trace and the search continues outside it
				// instead of failing.
				if (children.size() == 0) {
					Exception e = new RuntimeException(NLS.bind("Got into a bad state: {0} has no children", getDisplayName()) );
					e.printStackTrace();		
					return getPrecedingLeafNode(false, crossedContainerBoundary);
				}
				// Going from last to first makes the first non-null result the nearest preceding
				// leaf.
				for (int i = children.size() - 1; i >= 0; i--) {
					FlowType child = children.get(i);
					FlowLeaf result = child.getPrecedingLeafNode(true,
							crossedContainerBoundary);
					if (result != null) {
						return result;
					}
				}
			}
		} else {
			// leaving a block entity crosses a block boundary
			crossedContainerBoundary = crossedContainerBoundary
					|| (this instanceof BlockEntity);

			FlowContainer p = getParent();
			if (p == null)
				return null;
			List<FlowType> siblings = p.getChildren();
			int index = siblings.indexOf(this);
			if (index > 0)
				return siblings.get(index - 1).getPrecedingLeafNode(true,
						crossedContainerBoundary);
			else
				return getParent().getPrecedingLeafNode(false,
						crossedContainerBoundary);
		}
		return null;
	}

	/**
	 * Mirror of getPrecedingLeafNode: children are scanned first to last and the search moves on
	 * to the next sibling.
	 */
	public FlowLeaf getFollowingLeafNode(boolean including,
			boolean crossedContainerBoundary) {
		
		if (including) {
			if (this instanceof FlowLeaf) {
				if (isEmpty()) {
					if (!crossedContainerBoundary || !getContainingBlock().isEmpty()) {
						return getFollowingLeafNode( false, crossedContainerBoundary);
					}
				}
				
				return (FlowLeaf)this;
			}
			
			if (this instanceof TableColumn ) {
				return getFollowingLeafNode( false, crossedContainerBoundary);
			}
			
			if (this instanceof FlowContainer) {
				final List<FlowType> children = ((FlowContainer) this).getChildren();
				if (children.size() == 0) {
					Exception e = new RuntimeException(NLS.bind("Got into a bad state: {0} has no children", getDisplayName()) );
					e.printStackTrace();
					return getFollowingLeafNode(false, crossedContainerBoundary);
				}
				
				for (FlowType child : children) {
					FlowLeaf result = child.getFollowingLeafNode(true,
							crossedContainerBoundary);
					if (result != null) {
						return result;
					}
				}
			}
		} else {
			// leaving a block entity crosses a block boundary
			crossedContainerBoundary = crossedContainerBoundary
					|| (this instanceof BlockEntity);

			FlowContainer p = getParent();
			if (p == null)
				return null;
			List<FlowType> siblings = p.getChildren();
			int index = siblings.indexOf(this);
			if (index + 1 < siblings.size())
				return siblings.get(index + 1).getFollowingLeafNode(true,
						crossedContainerBoundary);
			else
				return getParent().getFollowingLeafNode(false,
						crossedContainerBoundary);
		}
		return null;
	}
	
	/**
	 * Walks up the parents until `upto` is reached, so `upto` must be this node or one of its
	 * ancestors.
	 */
	public boolean isSplittable(FlowContainer upto) {
		if (upto == this)
			return true;
		return getParent().isSplittable(upto);
	}

	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Runs invalidate() on this node and then on every ancestor up to the root.
	 */
	protected void revalidate() {
		invalidate();
		
		FlowContainerImpl c = (FlowContainerImpl) getParent();
		if ( c != null )
			c.revalidate();
	}

	protected abstract void invalidate();

	/**
	 * Adds the lengths of the siblings before this node and recurses into the parent. Example:
	 * siblings of lengths 3 and 5 come first and localOffset is 2, so the parent receives 10. At
	 * the root, the accumulated value is returned.
	 */
	public int translateToAbsolute( int localOffset ) {
		assert( localOffset >= 0 && localOffset <= getTextLength() );
		
		FlowContainer p = getParent();
		if ( p != null ) {
			for( FlowType t : p.getChildren() ) {
				if ( t == this ) {
					return p.translateToAbsolute( localOffset);
				}
				else
					localOffset += t.getTextLength();
			}			
		}
		
		return localOffset;
	}
	
	@Override
	protected void eBasicSetContainer(InternalEObject newContainer, int newContainerFeatureID)
	{
		// The container link is updated before the new container revalidates, so its recomputation
		// already includes this child.
		super.eBasicSetContainer(newContainer, newContainerFeatureID);
		if (newContainer instanceof FlowTypeImpl) 
			((FlowTypeImpl)newContainer).revalidate();
	}
	
	public Body getBody() {
		// Delegates up the tree; a node without a parent has no body.
		if (getParent() != null)
			return getParent().getBody();
		return null;
	}
}
