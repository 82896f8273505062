package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.diff.RDFChangeBase;

import org.eclipse.osgi.util.NLS;

/**
 * Represents a change to a property value of a wrapper resource; either side may be null for a
 * value that was unset or removed.
 */
public class WrapperResourcePropertyChange extends RDFChangeBase implements IWrapperResourceValueChange {

	private String from;
	private String to;

	public WrapperResourcePropertyChange(String resourceUri, String propertyUri, String from, String to) {
		super(resourceUri, propertyUri);
		this.from = from;
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	/**
	 * The arguments are bound in order: resource, property, from, to.
	 */
	public String toString() {
		return NLS.bind(CommonMessages.Property_Changed_Default,
						new String[] { this.getResourceUri(), this.getPropertyUri(), from, to });
	}
}
