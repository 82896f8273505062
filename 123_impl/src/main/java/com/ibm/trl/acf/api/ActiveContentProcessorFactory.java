package com.ibm.trl.acf.api;

/**
 * Hands out the processor for a content type. Content types are bound to named processors.
 */
public interface ActiveContentProcessorFactory {

	/**
	 * @param contentType a MIME type; parameters such as charset are ignored
	 * @throws ContentTypeNotSupportedException if no processor is bound to the type
	 */
	ActiveContentProcessor getActiveContentProcessor(String contentType) throws ContentTypeNotSupportedException,
			ActiveContentProcessorException;

	/**
	 * Binds a content type to the named processor.
	 * @throws ActiveContentProcessorException if there is no processor of that name
	 */
	void registerContentType(String processorName, String contentType) throws ActiveContentProcessorException;
}
