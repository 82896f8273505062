package com.ibm.rdm.ui.search.utils;

import com.ibm.rdm.attribute.style.AttributeType;

/**
 * An object that uniquely identifies a column.
 * 
 */
public class ColumnIdentifier {
	private String namespace = ""; //$NON-NLS-1$
	private String id;
	private AttributeType type;

	/**
	 * Creates a ColumnIdentifier with a blank namespace and the given id
	 * 
	 * @param id
	 */
	public ColumnIdentifier(String id, AttributeType type) {
		this("", id, type); //$NON-NLS-1$
	}

	/**
	 * Creates a ColumnIdentifier with the given namespace and id
	 * 
	 * @param namespace
	 * @param id
	 */
	public ColumnIdentifier(String namespace, String id, AttributeType type) {
		// A null namespace becomes "" so that equals, hashCode and toString never see null.
		this.namespace = (namespace == null) ? "" : namespace; //$NON-NLS-1$
		this.id = id;
		this.type = type;
	}

	/**
	 * Gets the namespace
	 * 
	 * @return the namespace
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Gets the id
	 * 
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ColumnIdentifier))
			return false;

		// The type is not part of identity, so two columns with the same namespace and id are
		// equal even if their types differ.
		return (getNamespace().equals(((ColumnIdentifier) obj).getNamespace()) && getId().equals(((ColumnIdentifier) obj).getId()));
	}

	@Override
	public int hashCode() {
		return getNamespace().hashCode() + getId().hashCode();
	}

	@Override
	public String toString() {
		// With an empty namespace this prints just the id; otherwise "namespace#id", for example
		// "ns#col".
		return ""
				.equals(namespace) ? id : new StringBuilder(namespace).append("#").append(id).toString();
	}

	public AttributeType getType() {
		return type;
	}
}
