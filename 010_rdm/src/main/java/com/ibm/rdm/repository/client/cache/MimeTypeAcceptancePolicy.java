/*
 * Holds a duplicate-free list of content types, taken from the displayable-type registry or a
 * ';'-separated memento, and accepts a content type whose base type matches one, ignoring case.
 */
package com.ibm.rdm.repository.client.cache;

import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Keeps the resources of the listed content types. Its memento is the list joined with ';'.
 */
public class MimeTypeAcceptancePolicy extends AcceptancePolicy {

	private final List<String> mimeList = new ArrayList<String>();

	/**
	 * Keeps every type the client can show.
	 */
	public MimeTypeAcceptancePolicy() {
		for (MimeType mimeType : MimeTypeRegistry.ALL_DISPLAYABLE_MIMETYPES_LIST) {
			if (!mimeList.contains(mimeType.getMimeType())) {
				mimeList.add(mimeType.getMimeType());
			}
		}
	}

	/**
	 * @param memento the content types, separated by ';'
	 */
	public MimeTypeAcceptancePolicy(String memento) {
		StringTokenizer tokens = new StringTokenizer(memento, ";"); //$NON-NLS-1$
		while (tokens.hasMoreTokens()) {
			String mimeType = tokens.nextToken().trim();
			// Blank tokens, as from ";;" or a trailing ';', are skipped, and an exact repeat is
			// kept once.
			if (mimeType.length() > 0 && !mimeList.contains(mimeType)) {
				mimeList.add(mimeType);
			}
		}
	}

	public List<String> getMimeList() {
		return Collections.unmodifiableList(mimeList);
	}

	public boolean accept(String contentType) {
		// baseType drops parameters and lowercases, so "Text/HTML; charset=UTF-8" compares as
		// "text/html"; a null type is never accepted.
		String type = baseType(contentType);
		if (type == null) {
			return false;
		}
		for (String mimeType : mimeList) {
			if (mimeType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	public String getMemento() {
		StringBuilder sb = new StringBuilder();
		for (String mimeType : mimeList) {
			// A separator goes only between entries, so the memento parses back into the same
			// list.
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(mimeType);
		}
		return sb.toString();
	}
}
