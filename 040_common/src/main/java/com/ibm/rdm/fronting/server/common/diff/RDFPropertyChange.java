package com.ibm.rdm.fronting.server.common.diff;

import com.ibm.rdm.fronting.server.common.CommonMessages;

import org.eclipse.osgi.util.NLS;

/**
 * Change of a property value given as text; either side may be null for a value that was unset
 * or removed.
 */
public class RDFPropertyChange extends RDFChangeBase implements IRDFPropertyValueChange {
	private String from;
	private String to;

	public RDFPropertyChange(String resourceUri, String propertyUri, String from, String to) {
		super(resourceUri, propertyUri);
		this.from = from;
		this.to = to;
	}

	@Override
	public String getFrom() {
		return from;
	}

	@Override
	public String getTo() {
		return to;
	}

	/**
	 * The four strings fill the message placeholders in this order: resource, property, from, to.
	 */
	@Override
	public String toString() {
		// No toString is called on from or to, so a null side reaches NLS.bind unchanged instead
		// of throwing here.
		return NLS.bind(CommonMessages.Property_Changed_Default, new String[]{getResourceUri(), getPropertyUri(), from, to});
	}
}
