/*
 * MimeType holds an immutable display name, file extension and MIME string. Instances sort by
 * their MIME string using the default-locale java.text Collator, and toString joins all three
 * parts for display.
 */
package com.ibm.rdm.repository.client.utils;

import java.text.Collator;

public class MimeType implements Comparable {
	private String displayName;
	private String extension;
	private String mimetype;
	
	public MimeType(String displayName, String extension, String mimetype){
		this.displayName = displayName;
		this.extension = extension;
		this.mimetype = mimetype;
	}
	
	public String getMimeType() {
		return mimetype;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getExtension() {
		return extension;
	}

	@Override
	public int compareTo(Object o) {
		// Passing anything other than a MimeType throws ClassCastException; the display name and
		// extension play no part in the order.
		Collator comparer = Collator.getInstance();
		return comparer.compare(this.getMimeType(), ((MimeType)o).getMimeType());
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		// Produces, for example, "Plain Text: text/plain (txt)"; null parts appear as "null".
		sb.append(this.getDisplayName()).append(": ").append(this.getMimeType()); //$NON-NLS-1$
		sb.append(" (").append(this.getExtension()).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
		return sb.toString();
	}
	
}
