package com.ibm.trl.acf.api;

/**
 * No processor is bound to a content type.
 */
public class ContentTypeNotSupportedException extends ActiveContentProcessorException {

	private static final long serialVersionUID = 1L;

	/**
	 * The type goes into the message exactly as it was passed.
	 */
	public ContentTypeNotSupportedException(String contentType) {
		super("Content type not supported: " + contentType); //$NON-NLS-1$
	}
}
