/*
 * Keeps one process-wide factory that maps MIME content types to named processors. A lookup strips
 * parameters and case from the requested type, finds the processor name bound to it, and returns
 * that shared processor instance. Registering a type only adds a binding to a name that already
 * exists. Both maps are ConcurrentHashMaps, so lookups and registrations can run on different
 * threads.
 */
package com.ibm.trl.acf.lookup;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.impl.html.HTMLActiveContentProcessor;
import com.ibm.trl.acf.impl.json.JSONActiveContentProcessor;
import com.ibm.trl.acf.impl.xmlfeed.XMLFeedActiveContentProcessor;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared processor factory. It holds the processors "html" (text/html,
 * application/xhtml+xml), "json" (application/json) and "xmlfeed" (application/rss+xml,
 * application/atom+xml); further content types are bound with registerContentType.
 */
public final class ActiveContentProcessorFactoryHome {

	private static final ActiveContentProcessorFactory FACTORY = new Factory();

	private ActiveContentProcessorFactoryHome() {
	}

	public static ActiveContentProcessorFactory getActiveContentProcessorFactory() {
		return FACTORY;
	}

	private static final class Factory implements ActiveContentProcessorFactory {
		private final Map<String, ActiveContentProcessor> processors = new ConcurrentHashMap<String, ActiveContentProcessor>();
		private final Map<String, String> contentTypes = new ConcurrentHashMap<String, String>();

		Factory() {
			// The same HTML instance is given to the JSON processor, so JSON string values are
			// filtered by exactly the processor bound to "html".
			HTMLActiveContentProcessor html = new HTMLActiveContentProcessor();
			processors.put("html", html); //$NON-NLS-1$
			processors.put("json", new JSONActiveContentProcessor(html)); //$NON-NLS-1$
			processors.put("xmlfeed", new XMLFeedActiveContentProcessor(null)); //$NON-NLS-1$
			contentTypes.put("text/html", "html"); //$NON-NLS-1$ //$NON-NLS-2$
			contentTypes.put("application/xhtml+xml", "html"); //$NON-NLS-1$ //$NON-NLS-2$
			contentTypes.put("application/json", "json"); //$NON-NLS-1$ //$NON-NLS-2$
			contentTypes.put("application/rss+xml", "xmlfeed"); //$NON-NLS-1$ //$NON-NLS-2$
			contentTypes.put("application/atom+xml", "xmlfeed"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public ActiveContentProcessor getActiveContentProcessor(String contentType)
				throws ContentTypeNotSupportedException {
			// A null type is never looked up and fails the same way as an unbound one. For
			// example, "Text/HTML; charset=UTF-8" reduces to "text/html" and yields the html
			// processor.
			String processor = contentType == null ? null : contentTypes.get(baseType(contentType));
			if (processor == null) {
				throw new ContentTypeNotSupportedException(contentType);
			}
			return processors.get(processor);
		}

		public void registerContentType(String processorName, String contentType)
				throws ActiveContentProcessorException {
			// Only the three names put in by the constructor exist, so binding a type to any other
			// name is refused. Binding a type that is already present replaces its old processor.
			if (!processors.containsKey(processorName)) {
				throw new ActiveContentProcessorException("Unknown processor: " + processorName); //$NON-NLS-1$
			}
			contentTypes.put(baseType(contentType), processorName);
		}

		/** The MIME type without parameters, in lower case. */
		private static String baseType(String contentType) {
			// Everything from the first semicolon on is parameters; trim then drops any blanks
			// left around the type.
			int semicolon = contentType.indexOf(';');
			String type = semicolon < 0 ? contentType : contentType.substring(0, semicolon);
			return type.trim().toLowerCase(Locale.ENGLISH);
		}
	}
}
