/*
 * Filters XML feed documents by parsing them with SAX and routing their text and inline XHTML
 * through the XMLFeedSAXHandler shown below. Every process and validate overload converts its
 * input (String, InputStream or Reader) into a Reader and ends in one of three Reader-based
 * methods. Each of these builds a fresh handler, registers it as both content and lexical handler
 * on a reader from createFeedReader, and parses. A process call returns whether the handler
 * reported filtering, while validate(Reader, String) returns the handler's recorded filtered
 * content. Parsing uses no instance state; httpUserAgent is only stored.
 */
package com.ibm.trl.acf.impl.xmlfeed;

import com.ibm.trl.acf.api.ActiveContentDetectedException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.impl.ACPExceptionImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLFeedActiveContentProcessor implements ActiveContentProcessor {

	/**
	 *  TAG string for the trace 
	 */
	private static final String CLS = XMLFeedActiveContentProcessor.class
			.getName();

	/**
	 * Logger object that writes a log message.
	 */
	private static final Logger logger = Logger.getLogger(CLS,
			"com.ibm.trl.acf.impl.resources.acf");

	/**
	 * Passed down by the overloads that have no encoding argument.
	 */
	private static final String DEFAULT_ENCODING = "utf-8";
	/**
	 * an arbitrary user agent
	 */
	private final String httpUserAgent;

	/**
	 * Constructor
	 * @param userAgent		an arbitrary user agent
	 */
	public XMLFeedActiveContentProcessor(String userAgent) {
		// The isLoggable guard keeps the argument array from being built when FINER tracing is
		// off.
		if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "Constructor", new Object[] { userAgent });
        }

		//Initialize the instance variables
		this.httpUserAgent = userAgent;
		
		if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "Constructor");
        }
	}


	/**
	 * Constructor
	 * @param userAgent		an arbitrary user agent
	 * @param configKey		2nd Parm that is ignored.
	 */
	public XMLFeedActiveContentProcessor(String userAgent, String configKey) {
		if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "Constructor", new Object[] { userAgent, configKey });
            // configKey is only logged and has no effect on filtering.
            logger.logp(Level.FINER, CLS, "Constructor", "RuleSetName \"" + configKey + "\" is ignored.");
        }

		//Initialize the instance variables
		this.httpUserAgent = userAgent;		

		if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "Constructor");
        }
	}	
	
	
	/**
	 * Constructor
	 * @param userAgent		an arbitrary user agent
	 * @param configKey		2nd Parm that is ignored.
	 * @param configFile	3rd Parm that is ignored.
	 */
	public XMLFeedActiveContentProcessor(String userAgent, String configKey, InputStream configFile) {
		if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "Constructor", new Object[] { userAgent, configKey, configFile });
            // Neither configKey nor configFile is kept, so all constructors produce the same
            // behaviour.
            logger.logp(Level.FINER, CLS, "Constructor", "configKey \"" + configKey + "\" and " +
            						"configFile \"" + configFile + "\"is ignored.");
        }

		//Initialize the instance variables
		this.httpUserAgent = userAgent;		

		if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "Constructor");
        }
	}

	/**
	 * Sets the default Filter Config. The given configuration is ignored.
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static final void setDefaultConfiguration(Properties defaultProperties, InputStream propertiesIs)
			throws IOException, ParserConfigurationException, SAXException {
		// Both arguments are only traced; the method changes no state.
		if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "setDefaultConfiguration", 
            		new Object[] { defaultProperties, propertiesIs });
        }

		if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "setDefaultConfiguration");
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#process(java.io.Reader, java.io.Writer)
	 */
	public final boolean process(Reader in, Writer out)
	throws ActiveContentProcessorException, IOException {
		// Delegates with the default encoding "utf-8".
		return process(in, out, DEFAULT_ENCODING);	
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#process(java.io.Reader, java.io.Writer, java.lang.String)
	 */
	public final boolean process(Reader in, Writer out, String encoding)
			throws ActiveContentProcessorException, IOException {
		if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "process", new Object[] { in, out, encoding });
        }

		// Stays false if parsing throws, but then the method exits by exception and never returns
		// it.
		boolean b= false;

		// The false flag puts the handler in process mode: its callACF calls the HTML processor's
		// process, and the filtered text is written through an XMLSerializer wrapped around out.
		XMLFeedSAXHandler filter = new XMLFeedSAXHandler(out, false);
		try {
			XMLReader xmlReader = createFeedReader();
			// Without this registration, CDATA, comment, entity and DTD events would never reach
			// the handler, so its CDATA and XHTML tracking would not run.
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", filter);
			xmlReader.setContentHandler(filter);
			xmlReader.parse(new InputSource(in));
		} catch (SAXException se) {
			// Get the original exception
			Throwable t = se.getCause();
			// The handler's callACF wraps ActiveContentProcessorException in SAXException.
			// Unwrapping it lets callers see the original type, while any other SAX failure is
			// wrapped in ACPExceptionImpl.
			if (t instanceof ActiveContentProcessorException) {
				throw (ActiveContentProcessorException) t;
			}
			throw new ACPExceptionImpl(se);
		}
		// Becomes true at the first text block whose processed form differs from its input and
		// cannot go back to false, so later identical blocks do not clear it.
		b = filter.isFiltered();

		if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "process", Boolean.valueOf(b));
        }
		return b;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#process(java.io.InputStream, java.io.OutputStream, java.lang.String)
	 */
	public final boolean process(InputStream is, OutputStream out, String encoding)
			throws ActiveContentProcessorException, IOException {
		// The same encoding both decodes the input bytes and encodes the output.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter (out, encoding));
		return(process(reader, writer, encoding)); 
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#process(java.io.InputStream, java.io.Writer, java.lang.String)
	 */
	public final boolean process(InputStream is, Writer writer,
			String encoding) throws ActiveContentProcessorException, IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
		return(process(reader, writer, encoding)); 
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#process(java.lang.String, java.lang.String)
	 */
	public String process(String content, String encoding) throws ActiveContentProcessorException, IOException {
		// Only the written text is returned; the boolean result of process is discarded.
		Reader reader = new StringReader(content);
		StringWriter writer = new StringWriter();
		process(reader, writer, encoding);
		return(writer.toString()); 
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#validate(java.io.Reader, java.io.Writer)
	 */
	public final void validate(Reader in, Writer out) throws ActiveContentProcessorException, ActiveContentDetectedException, IOException {
		validate(in, out, DEFAULT_ENCODING);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#validate(java.io.Reader, java.io.Writer, java.lang.String)
	 */
	public final void validate(Reader in, Writer out, String encoding) throws 	ActiveContentProcessorException, ActiveContentDetectedException, IOException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "validate", new Object[] { in, out, encoding });
		}

		// In validate mode callACF returns null, so non-blank text and XHTML blocks are not
		// written to out, while elements and blank text still are.
		XMLFeedSAXHandler filter = new XMLFeedSAXHandler(out, true);
		try {
			XMLReader xmlReader = createFeedReader();
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", filter);
			xmlReader.setContentHandler(filter);
			xmlReader.parse(new InputSource(in));
		} catch (SAXException se) {
			// Get the original exception
			Throwable t = se.getCause();
			if (t instanceof ActiveContentProcessorException) {
				throw (ActiveContentProcessorException) t;
			}
			throw new ACPExceptionImpl(se);
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "validate");
		}
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#validate(java.io.Reader)
	 */
	public final String validate(Reader reader) throws ActiveContentProcessorException, IOException {
		
		return(validate(reader, DEFAULT_ENCODING)); 
	}	

	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#validate(java.io.Reader, java.lang.String)
	 */
	public final String validate(Reader reader, String encoding) throws ActiveContentProcessorException, IOException {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "validate", new Object[] { reader, encoding });
		}
		
		// With a null writer the handler sends events to a shared do-nothing DefaultHandler2, so
		// it only records what it found.
		XMLFeedSAXHandler filter = new XMLFeedSAXHandler(null, true);
		try {
			XMLReader xmlReader = createFeedReader();
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", filter);
			xmlReader.setContentHandler(filter);
			xmlReader.parse(new InputSource(reader));
		} catch (SAXException se) {
			// Get the original exception
			Throwable t = se.getCause();
			if (t instanceof ActiveContentProcessorException) {
				throw (ActiveContentProcessorException) t;
			}
			throw new ACPExceptionImpl(se);
		}
		
		// Holds the first non-null result the HTML processor's validate returned, because the
		// handler stops updating it once filtered is true; null if no block produced a result.
		String ret = filter.getFilteredContent();
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "validate", ret);
		}		
		return(ret); 

	}
	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#validate(java.io.InputStream, java.io.OutputStream, java.lang.String)
	 */
	public final void validate(InputStream is, OutputStream out, String encoding)
	throws ActiveContentProcessorException, ActiveContentDetectedException, IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter (out, encoding));
		// Reuses the same encoding for reading the bytes and writing the result.
		validate(reader, writer, encoding);
	}	
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#validate(java.io.InputStream, java.lang.String)
	 */
	public String validate(InputStream is, String encoding)
			throws ActiveContentProcessorException, IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
		// The encoding decodes the stream and is then passed down with the Reader.
		return(validate(reader, encoding)); 
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.trl.acf.api.ActiveContentProcessor#validate(java.lang.String, java.lang.String)
	 */
	public String validate(String content, String encoding) throws ActiveContentProcessorException, IOException {
		Reader reader = new StringReader(content);
		// Wraps the String in a StringReader, so content is parsed as already-decoded characters.
		return(validate(reader, encoding));

	}

	/**
	 * Creates the Xerces SAX parser with external entities and external DTDs switched off and the
	 * Xerces security manager set, so the parser does not read external entity sources.
	 */
	private static XMLReader createFeedReader() throws SAXException {
		// Names the Xerces parser class explicitly. If that class cannot be loaded, the
		// SAXException raised here goes to the caller's catch block and comes back as
		// ACPExceptionImpl.
		XMLReader xmlReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		// With external general and parameter entities off, entity references to outside sources
		// are not fetched.
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Stops Xerces from loading an external DTD even though validation is off.
		xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The Xerces security manager sets limits on entity expansion during parsing.
		xmlReader.setProperty("http://apache.org/xml/properties/security-manager",
				new org.apache.xerces.util.SecurityManager());
		// A new reader is returned on every call, so concurrent process and validate calls do not
		// share parser state.
		return xmlReader;
	}
}
