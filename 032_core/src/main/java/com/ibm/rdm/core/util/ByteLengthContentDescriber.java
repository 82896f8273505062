/*
 * Eclipse content describer that accepts a stream only when it holds exactly a configured number
 * of zero bytes. The number is read from the extension's "length" parameter by
 * setInitializationData, which must run before describe.
 */
package com.ibm.rdm.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;

public class ByteLengthContentDescriber implements IContentDescriber,
		IExecutableExtension {

	protected static final QualifiedName[] SUPPORTED_OPTIONS = new QualifiedName[] {};

	/**
	 * Stays 0 until configured, in which case describe accepts only an empty stream.
	 */
	int length = 0;

	public ByteLengthContentDescriber() {
		super();
	}

	/*
	 * Content is valid only if it consists of exactly "length" zero bytes.
	 */
	public int describe(InputStream contents, IContentDescription description)
			throws IOException {
		for (int i = 0; i < length; i++) {
			int b = contents.read();

			// A short stream also fails here, because read returns -1 at its end: with length 3,
			// the bytes 0,0 give -1 on the third read.
			if (b != 0) {
				return IContentDescriber.INVALID;
			}
		}

		// Rejects any bytes beyond the expected count.
		if (contents.read() != -1) {
			return IContentDescriber.INVALID;
		}

		return IContentDescriber.VALID;
	}

	public QualifiedName[] getSupportedOptions() {
		return SUPPORTED_OPTIONS;
	}

	@SuppressWarnings("unchecked")
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		if (data instanceof Map<?, ?>) {
			Map<String, String> parameters = (Map<String, String>) data;
			// A missing or non-numeric value makes parseInt throw NumberFormatException.
			length = Integer.parseInt(parameters.get("length")); //$NON-NLS-1$
		}
	}
}
