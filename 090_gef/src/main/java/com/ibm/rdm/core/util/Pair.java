package com.ibm.rdm.core.util;

/**
 * Two values held together. Pairs with equal left and right values are equal, so a pair can serve
 * as a map key.
 */
public class Pair<L, R> {

	public final L left;

	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// An exact class match, so a Pair never equals a subclass instance and equals stays
		// symmetric.
		if (obj == null || obj.getClass() != getClass())
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return (left == null ? other.left == null : left.equals(other.left))
				&& (right == null ? other.right == null : right.equals(other.right));
	}

	@Override
	public int hashCode() {
		int result = left == null ? 0 : left.hashCode();
		// Consistent with equals: a null part counts as 0, so (null, null) hashes to 0.
		return 31 * result + (right == null ? 0 : right.hashCode());
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
