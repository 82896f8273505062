package com.ibm.rdm.repository.client;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.query.model.Entry;

import java.io.IOException;

import org.eclipse.osgi.util.NLS;

/**
 * A resource could not be written because someone changed it in the repository meanwhile. It
 * carries the resource as it is now and the token of that state.
 */
public class ConcurrentResourceModificationException extends IOException {

	private final Entry currentEntry;
	private final Token currentToken;

	public ConcurrentResourceModificationException(Entry currentEntry, Token currentToken) {
		// A null token is accepted; getCurrentToken then returns null and the message gets no URL
		// from it.
		super(NLS.bind(Messages.concurrentModificationErrorString, currentToken == null ? null : currentToken.getUrl()));
		this.currentEntry = currentEntry;
		this.currentToken = currentToken;
	}

	public Entry getCurrentEntry() {
		return currentEntry;
	}

	public Token getCurrentToken() {
		return currentToken;
	}
}
