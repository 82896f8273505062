package com.ibm.trl.acf.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Removes active content (scripts, event handlers, script URLs, embedded objects) from a document
 * of one content type. A processor is obtained from the {@link ActiveContentProcessorFactory}.
 * <p>
 * The process methods write the safe form of the content. The validate methods report whether
 * the content holds anything that processing would remove: the String forms return the processed
 * content when it does and null when it does not.
 * </p>
 * Overloads without an encoding use UTF-8.
 */
public interface ActiveContentProcessor {

	/**
	 * Writes the processed content of in to out.
	 * @return true if a portion of the content was filtered
	 */
	boolean process(Reader in, Writer out) throws ActiveContentProcessorException, IOException;

	/**
	 * Writes the processed content of in to out.
	 * @return true if a portion of the content was filtered
	 */
	boolean process(Reader in, Writer out, String encoding) throws ActiveContentProcessorException, IOException;

	/**
	 * Reads and writes the content in the given encoding.
	 * @return true if a portion of the content was filtered
	 */
	boolean process(InputStream in, OutputStream out, String encoding) throws ActiveContentProcessorException,
			IOException;

	/**
	 * Reads the content in the given encoding.
	 * @return true if a portion of the content was filtered
	 */
	boolean process(InputStream in, Writer out, String encoding) throws ActiveContentProcessorException, IOException;

	/**
	 * @return the processed content
	 */
	String process(String content, String encoding) throws ActiveContentProcessorException, IOException;

	/**
	 * Writes the content of in to out when it holds no active content.
	 * @throws ActiveContentDetectedException if it does
	 */
	void validate(Reader in, Writer out) throws ActiveContentProcessorException, ActiveContentDetectedException,
			IOException;

	/**
	 * Writes the content of in to out when it holds no active content.
	 * @throws ActiveContentDetectedException if it does
	 */
	void validate(Reader in, Writer out, String encoding) throws ActiveContentProcessorException,
			ActiveContentDetectedException, IOException;

	/**
	 * @return the processed content if a portion of it would be filtered, else null
	 */
	String validate(Reader in) throws ActiveContentProcessorException, IOException;

	/**
	 * @return the processed content if a portion of it would be filtered, else null
	 */
	String validate(Reader in, String encoding) throws ActiveContentProcessorException, IOException;

	/**
	 * Writes the content of in to out when it holds no active content.
	 * @throws ActiveContentDetectedException if it does
	 */
	void validate(InputStream in, OutputStream out, String encoding) throws ActiveContentProcessorException,
			ActiveContentDetectedException, IOException;

	/**
	 * @return the processed content if a portion of it would be filtered, else null
	 */
	String validate(InputStream in, String encoding) throws ActiveContentProcessorException, IOException;

	/**
	 * @return the processed content if a portion of it would be filtered, else null
	 */
	String validate(String content, String encoding) throws ActiveContentProcessorException, IOException;
}
