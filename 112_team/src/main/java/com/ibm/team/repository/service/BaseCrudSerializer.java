/*
 * Writes repository items, virtual objects and lists of either into an HTTP servlet response,
 * choosing the output format from the media type the request asks for. Each public serialize
 * method checks its arguments, sets the content type and a 200 status, and wraps the response
 * stream in a buffer. It then writes JSON through an ISerializer2, which renders references with a
 * BaseUriSerializer built on the same crud service, or hands off to a Marshaller picked by
 * getMarshallerType. Any exception while writing is logged at debug level and turned into an error
 * response, and the final flush and close are skipped. serialize(Object) routes single objects to
 * serializeItem or serializeVirtual and writes lists itself.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.serialize.IURISerializer;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.ComponentConfigurationContext;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * A base implementation of ICrudSerializer that expects a ICrudService
 * dependency.
 * </p>
 */
public class BaseCrudSerializer implements ICrudSerializer {

	/**
	 * @param crudService
	 * @param repoUri
	 */
	protected BaseCrudSerializer(ICrudService crudService, String repoUri) {
		// Both dependencies are checked before any field is set, so a constructed instance never
		// holds a null service or repository URI.
		if (crudService == null) {
			throw new IllegalArgumentException("crudService must not be null");
		}
		if (repoUri == null) {
			throw new IllegalArgumentException("repoUri must not be null");
		}
		_crudService = crudService;
		// The URI serializer shares this crud service, so the links written during JSON
		// serialization resolve through the same service that answers getLocation.
		_uriSerializer = new BaseUriSerializer(_crudService);
		_repoUri = repoUri;
	}

	/*
	 * @see com.ibm.team.repository.service.ICrudSerializer#getLocation(java.lang.Object)
	 */
	public Location getLocation(Object item) throws TeamRepositoryException, URISyntaxException {
		if (item == null) {
			throw new IllegalArgumentException("item must not be null");
		}
		// Only the null check is local; resolving the location is left entirely to the crud
		// service.
		return _crudService.getLocation(item);
	}

	/*
	 * @see com.ibm.team.repository.service.ICrudSerializer#serializeItem(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse, com.ibm.team.repository.common.Location,
	 * com.ibm.team.repository.common.IItem)
	 */
	public void serializeItem(HttpServletRequest request, HttpServletResponse response, Location loc, IItem item)
			throws IOException {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		if (loc == null) {
			throw new IllegalArgumentException("loc must not be null");
		}
		if (item == null) {
			throw new IllegalArgumentException("item must not be null");
		}
		// The content type is first taken from the request; when the request accepts any type, it
		// is overwritten with JSON further down.
		ServerHttpUtil.setContentType(request, response);
		// The 200 status is set before writing starts; on failure, sendError in the catch block
		// reports the error status instead.
		response.setStatus(HttpServletResponse.SC_OK);
		final MediaType mimeType = ServerHttpUtil.getRequestedRepresentation(request);

		final CharsetEncoding charset = ServerHttpUtil.getCharset(request);
		// Output is buffered here and pushed to the response in chunks and by the explicit flush
		// at the end of the method.
		OutputStream oStream = new BufferedOutputStream(response.getOutputStream());

		try {
			// JSON, plain text and "any" all produce a JSON body; for example, a text/plain
			// request gets JSON but keeps the content type set from the request, while an "any"
			// request is relabelled as JSON.
			if (mimeType == MediaType.JSON || mimeType == MediaType.TEXT_PLAIN || mimeType == MediaType.ANY) {
				if (mimeType == MediaType.ANY) {
					ServerHttpUtil.setContentType(MediaType.JSON, charset, response);
				}
				final boolean prettyPrint = ServerHttpUtil.prettyPrintRequested(request);
				// The repository URI embedded in the output comes from the requested location, not
				// from the _repoUri field.
				final ISerializer2 serializer = ISerializer2.FACTORY.newInstance(MediaType.JSON, loc.getRepoUri(),
						prettyPrint, _uriSerializer);
				final Writer writer = HttpUtil.createWriter(oStream, charset);
				serializer.serialize(item, writer);
			} else {
				// Every other media type goes through a marshaller: XML and TEXT map to the
				// EObject marshaller, and an unsupported type throws IllegalArgumentException
				// inside this try, so the client gets an error response rather than an exception.
				final MarshallerType marshallerType = getMarshallerType(mimeType);
				final Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(marshallerType);
				// Only the single-item path passes the requesting configuration, falling back to
				// the default map when the current request specifies none.
				marshaller.marshalObjectToOutputStream(item, oStream, charset.toCharset(), getRequestingConfiguration());
			}
		} catch (Exception ex) {
			// The error text binds the location and the exception's message; the HTTP status is
			// derived from the exception by ServerHttpUtil.
			final String msg = NLS.bind(Messages.getServerString("BaseCrudSerializer.ErrorMarshallingItem"), loc, //$NON-NLS-1$
					new Object[] { ex.getMessage() });
			_logger.debug(msg);
			ServerHttpUtil.sendError(response, ServerHttpUtil.toHttpStatusCode(ex), msg);
			// Returning here skips the flush and close below, so nothing buffered after the
			// failure is written.
			return;
		}
		// The flush comes before the close so that the buffered bytes reach the servlet stream.
		oStream.flush();
		oStream.close();
	}

	/* Uses the configuration of the current request, or the default one if none was specified. */
	private Map<String, String> getRequestingConfiguration() {
		// The context reports null when the current request carries no component configuration.
		final Map<String, String> specifiedConfig = ComponentConfigurationContext.requestingConfiguration();
		if (specifiedConfig != null) {
			return specifiedConfig;
		}
		// The same static map is returned to every caller that has no configuration of its own.
		return DEFAULT_REQUESTING_CONFIGURATION;
	}

	/*
	 * @see com.ibm.team.repository.service.ICrudSerializer#serializeItems(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse, com.ibm.team.repository.common.Location, java.util.List)
	 */
	public void serializeItems(HttpServletRequest request, HttpServletResponse response, Location loc, List<IItem> items)
			throws IOException {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		if (loc == null) {
			throw new IllegalArgumentException("loc must not be null");
		}
		if (items == null) {
			throw new IllegalArgumentException("items must not be null");
		}
		ServerHttpUtil.setContentType(request, response);
		response.setStatus(HttpServletResponse.SC_OK);
		final MediaType mimeType = ServerHttpUtil.getRequestedRepresentation(request);

		final CharsetEncoding charset = ServerHttpUtil.getCharset(request);
		OutputStream oStream = new BufferedOutputStream(response.getOutputStream());
		try {
			// The same JSON rule as serializeItem applies, so an empty list still produces JSON
			// output.
			if (mimeType == MediaType.JSON || mimeType == MediaType.TEXT_PLAIN || mimeType == MediaType.ANY) {
				if (mimeType == MediaType.ANY) {
					ServerHttpUtil.setContentType(MediaType.JSON, charset, response);
				}
				final boolean prettyPrint = ServerHttpUtil.prettyPrintRequested(request);
				final ISerializer2 serializer = ISerializer2.FACTORY.newInstance(MediaType.JSON, loc.getRepoUri(),
						prettyPrint, _uriSerializer);
				final Writer writer = HttpUtil.createWriter(oStream, charset);
				serializer.serialize(items, writer);
			} else {
				// On the marshaller path an empty list writes no body, leaving a 200 response with
				// only headers.
				if (items.size() == 0) {
					// no content to write
				} else {
					Object object = items;
					// A one-element list is marshalled as its single element rather than as a
					// list; for example, [a] marshals a, while [a, b] marshals the whole list.
					if (items.size() == 1) {
						object = (items.iterator()).next();
					}
					final MarshallerType marshallerType = getMarshallerType(mimeType);
					final Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(marshallerType);
					marshaller.marshalObjectToOutputStream(object, oStream, charset.toCharset());
				}
			}
		} catch (Exception ex) {
			final String msg = NLS.bind(Messages.getServerString("BaseCrudSerializer.ErrorMarshallingItem"), loc, //$NON-NLS-1$
					new Object[] { ex.getMessage() });
			_logger.debug(msg);
			ServerHttpUtil.sendError(response, ServerHttpUtil.toHttpStatusCode(ex), msg);
			return;
		}
		oStream.flush();
		oStream.close();
	}

	/*
	 * @see com.ibm.team.repository.service.ICrudSerializer#serializeVirtual(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse, com.ibm.team.repository.common.Location,
	 * com.ibm.team.repository.common.IVirtual)
	 */
	public void serializeVirtual(HttpServletRequest request, HttpServletResponse response, Location loc, IVirtual item)
			throws IOException {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		if (loc == null) {
			throw new IllegalArgumentException("loc must not be null");
		}
		if (item == null) {
			throw new IllegalArgumentException("item must not be null");
		}
		ServerHttpUtil.setContentType(request, response);
		response.setStatus(HttpServletResponse.SC_OK);
		final MediaType mimeType = ServerHttpUtil.getRequestedRepresentation(request);

		final CharsetEncoding charset = ServerHttpUtil.getCharset(request);
		OutputStream oStream = new BufferedOutputStream(response.getOutputStream());
		try {
			// For a single virtual, only an "any" request changes the content type, and the
			// requested media type is passed to the serializer factory unchanged.
			if (mimeType == MediaType.ANY || mimeType == MediaType.TEXT_PLAIN) {
				if (mimeType == MediaType.ANY) {
					ServerHttpUtil.setContentType(MediaType.JSON, charset, response);
				}
			}
			ISerializer2 serializer = null;
			// The serializer factory receives the raw requested media type, so the chosen format
			// depends entirely on what ISerializer2 supports for it.
			serializer = ISerializer2.FACTORY.newInstance(mimeType, loc.getRepoUri(),
					ServerHttpUtil.prettyPrintRequested(request), _uriSerializer);
			final Writer writer = HttpUtil.createWriter(oStream, charset);
			serializer.serialize(item, writer);
		} catch (Exception ex) {
			final String msg = NLS.bind(Messages.getServerString("BaseCrudSerializer.ErrorMarshallingItem"), loc, //$NON-NLS-1$
					new Object[] { ex.getMessage() });
			_logger.debug(msg);
			ServerHttpUtil.sendError(response, ServerHttpUtil.toHttpStatusCode(ex), msg);
			return;
		}
		oStream.flush();
		oStream.close();

	}

	/*
	 * @see com.ibm.team.repository.service.ICrudSerializer#serializeVirtuals(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse, com.ibm.team.repository.common.Location, java.util.List)
	 */
	public void serializeVirtuals(HttpServletRequest request, HttpServletResponse response, Location loc,
			List<IVirtual> items) throws IOException {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		if (loc == null) {
			throw new IllegalArgumentException("loc must not be null");
		}
		if (items == null) {
			throw new IllegalArgumentException("items must not be null");
		}
		// An empty list returns at once with status 200 and no body; no content type is set and
		// the output stream is never opened.
		if (items.size() == 0) {
			// no content to write
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		ServerHttpUtil.setContentType(request, response);
		response.setStatus(HttpServletResponse.SC_OK);
		MediaType mimeType = ServerHttpUtil.getRequestedRepresentation(request);

		final CharsetEncoding charset = ServerHttpUtil.getCharset(request);
		OutputStream oStream = new BufferedOutputStream(response.getOutputStream());
		try {
			ISerializer2 serializer = null;
			if (mimeType == MediaType.ANY || mimeType == MediaType.TEXT_PLAIN) {
				if (mimeType == MediaType.ANY) {
					ServerHttpUtil.setContentType(MediaType.JSON, charset, response);
				}
				// Both "any" and plain text are replaced by JSON before the serializer is created,
				// so the factory never sees those two types here.
				mimeType = MediaType.JSON;
			}
			serializer = ISerializer2.FACTORY.newInstance(mimeType, loc.getRepoUri(),
					ServerHttpUtil.prettyPrintRequested(request), _uriSerializer);
			final Writer writer = HttpUtil.createWriter(oStream, charset);
			// Lists of virtuals use serializeVirtuals on the serializer, rather than the generic
			// serialize call used for items.
			serializer.serializeVirtuals(items, writer);
		} catch (Exception ex) {
			// Virtual-list failures use their own message key; all other methods here share the
			// item message key.
			final String msg = NLS.bind(Messages.getServerString("BaseCrudSerializer.ErrorMarshallingVirtual"), loc, //$NON-NLS-1$
					new Object[] { ex.getMessage() });
			_logger.debug(msg);
			ServerHttpUtil.sendError(response, ServerHttpUtil.toHttpStatusCode(ex), msg);
			return;
		}
		oStream.flush();
		oStream.close();
	}

	/*
	 * @see com.ibm.team.repository.service.ICrudSerializer#serialize(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse, com.ibm.team.repository.common.Location, java.lang.Object)
	 */
	public void serialize(HttpServletRequest request, HttpServletResponse response, Location loc, Object items)
			throws IOException {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null");
		}
		if (loc == null) {
			throw new IllegalArgumentException("loc must not be null");
		}
		if (items == null) {
			throw new IllegalArgumentException("items must not be null");
		}

		// First pass: verify that items are either a List or IItem or IVirtual.
		if (items instanceof IItem || items instanceof IVirtual || items instanceof List) {
			// OK
		} else {
			// Anything other than an item, a virtual or a List is rejected before the response is
			// touched.
			throw new IllegalArgumentException("items must be of type IItem, IVirtual, or List");
		}

		// Single objects are delegated whole, so they get the checks and formats of the dedicated
		// methods.
		if (items instanceof IItem) {
			serializeItem(request, response, loc, (IItem) items);
			return;
		} else if (items instanceof IVirtual) {
			serializeVirtual(request, response, loc, (IVirtual) items);
			return;
		}

		// The cast is unchecked; the element types are verified by the loop that follows.
		List itemList = (List) items;

		// Second pass: verify that items are instanceof IItem or IVirtual
		for (Iterator iterator2 = itemList.iterator(); iterator2.hasNext();) {
			// Each element must be an IItem or an IVirtual, so a mixed list such as [item,
			// virtual] passes. Any other element throws before the status or content type is set.
			Object object = iterator2.next();
			if (object instanceof IItem) {
				// OK
			} else if (object instanceof IVirtual) {
				// OK
			} else {
				throw new IllegalArgumentException("Object to be serialized must be either IItem or IVirtual");
			}
		}
		ServerHttpUtil.setContentType(request, response);
		response.setStatus(HttpServletResponse.SC_OK);
		final MediaType mimeType = ServerHttpUtil.getRequestedRepresentation(request);

		final CharsetEncoding charset = ServerHttpUtil.getCharset(request);
		OutputStream oStream = new BufferedOutputStream(response.getOutputStream());

		try {
			if (mimeType == MediaType.JSON || mimeType == MediaType.TEXT_PLAIN || mimeType == MediaType.ANY) {
				if (mimeType == MediaType.ANY) {
					ServerHttpUtil.setContentType(MediaType.JSON, charset, response);
				}
				final boolean prettyPrint = ServerHttpUtil.prettyPrintRequested(request);
				final ISerializer2 serializer = ISerializer2.FACTORY.newInstance(MediaType.JSON, loc.getRepoUri(),
						prettyPrint, _uriSerializer);
				final Writer writer = HttpUtil.createWriter(oStream, charset);
				serializer.serialize(itemList, writer);
			} else {
				// The same rules as serializeItems apply: an empty list writes no body, and a
				// single element is marshalled on its own.
				if (itemList.size() == 0) {
					// no content to write
				} else {
					Object object2 = itemList;
					if (itemList.size() == 1) {
						object2 = (itemList.iterator()).next();
					}
					final MarshallerType marshallerType = getMarshallerType(mimeType);
					final Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(marshallerType);
					marshaller.marshalObjectToOutputStream(object2, oStream, charset.toCharset());
				}
			}
		} catch (Exception ex) {
			final String msg = NLS.bind(Messages.getServerString("BaseCrudSerializer.ErrorMarshallingItem"), loc, //$NON-NLS-1$
					new Object[] { ex.getMessage() });
			_logger.debug(msg);
			ServerHttpUtil.sendError(response, ServerHttpUtil.toHttpStatusCode(ex), msg);
			return;
		}
		oStream.flush();
		oStream.close();
	}

	/**
	 * Utility to set up an error response.
	 * 
	 * @param request
	 * @param response
	 * @param ex
	 * @param status
	 * @throws IOException
	 */
	public void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex, Integer status)
			throws IOException {
		// This is the only place the stored repository URI is used; the error body is built by
		// ServerHttpUtil.
		ServerHttpUtil.serializeError(request, response, _repoUri, ex, status);
	}

	/**
	 * @param mimeType
	 * @return a MarshallerType value to match mimeType.
	 */
	private MarshallerType getMarshallerType(MediaType mimeType) {
		// JSON and plain text map to the JSON marshaller; XML, TEXT and "any" map to the EObject
		// marshaller. In practice the callers in this class send JSON, plain text and "any" down
		// the serializer path instead.
		if (mimeType == null) {
			throw new IllegalArgumentException("mimeType must not be null");
		}
		MarshallerType marshallerType = null;
		if (mimeType == MediaType.JSON || mimeType == MediaType.TEXT_PLAIN) {
			marshallerType = MarshallerType.JSON_LITERAL;
		} else if (mimeType == MediaType.XML || mimeType == MediaType.TEXT || mimeType == MediaType.ANY) {
			marshallerType = MarshallerType.EOBJECT_LITERAL;
		} else {
			// The unsupported type is named in the message; callers raise this inside their try
			// blocks, where it becomes an error response.
			throw new IllegalArgumentException(String.format("MimeType '%s' not supported", mimeType));
		}
		return marshallerType;
	}

	/**
	 * This service is shared with the BaseUriSerializer built in the constructor.
	 */
	private final ICrudService _crudService;
	private final IURISerializer _uriSerializer;
	private final String _repoUri;

	private static final String FOUNDATION_COMPONENT_TAG = "com.ibm.team.jazz.foundation";
	private static final String RTC_COMPONENT_TAG = "com.ibm.team.rtc";
	private static final String THREE_DOT_OH = "3.0";
	/**
	 * This map is the fallback requesting configuration, pairing each of the two component tags
	 * with the same version string.
	 */
	private static final Map<String, String> DEFAULT_REQUESTING_CONFIGURATION = new HashMap<String, String>(3);
	static {
		// The static initializer fills the map when the class loads, before any instance can read
		// it.
		DEFAULT_REQUESTING_CONFIGURATION.put(FOUNDATION_COMPONENT_TAG, THREE_DOT_OH);
		DEFAULT_REQUESTING_CONFIGURATION.put(RTC_COMPONENT_TAG, THREE_DOT_OH);
	}

	/**
	 * The logger is only used at debug level, for serialization failures.
	 */
	private static Log _logger = LogFactory.getLog(BaseCrudSerializer.class);
}
