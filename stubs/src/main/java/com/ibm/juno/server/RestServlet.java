/*
 * Stand-in for com.ibm.juno.server.RestServlet of a REST/serialization framework,
 * which can't be had: a servlet whose @RestMethod methods serve the requests. The settings come
 * from the @RestResource annotations of the class and its superclasses. A request is matched to a
 * method by HTTP method and path pattern; the guards are asked; the parameters are filled from the
 * request (path variables, query parameters, the parsed body, messages...); the result goes
 * through the converters and is written by the serializer the Accept header asks for.
 */
package com.ibm.juno.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.encoders.Encoder;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.parser.Parser;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.serializer.Serializer;
import com.ibm.juno.core.urlencoding.UonParser;
import com.ibm.juno.core.utils.IOUtils;
import com.ibm.juno.core.utils.StringVarResolver;
import com.ibm.juno.server.annotation.Attr;
import com.ibm.juno.server.annotation.Content;
import com.ibm.juno.server.annotation.HasParam;
import com.ibm.juno.server.annotation.Messages;
import com.ibm.juno.server.annotation.Param;
import com.ibm.juno.server.annotation.PathRemainder;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;

public abstract class RestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Property: when "true", a "method" parameter overrides the HTTP method (and "content" the body). */
	public static final String REST_allowMethodParam = "RestServlet.allowMethodParam";

	private transient volatile Setup setup;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		getSetup();
	}

	// ------------------------------------------------------------------------------------------
	// Settings
	// ------------------------------------------------------------------------------------------

	private static final class Setup {
		final List<Serializer<?>> serializers = new ArrayList<Serializer<?>>();
		final List<Parser<?>> parsers = new ArrayList<Parser<?>>();
		final List<Encoder> encoders = new ArrayList<Encoder>();
		final List<RestConverter> converters = new ArrayList<RestConverter>();
		final List<RestGuard> guards = new ArrayList<RestGuard>();
		final List<Class<?>> filters = new ArrayList<Class<?>>();
		final Map<String,Object> properties = new LinkedHashMap<String,Object>();
		final Map<String,String> defaultRequestHeaders = new LinkedHashMap<String,String>();
		final Map<String,String> defaultResponseHeaders = new LinkedHashMap<String,String>();
		final BeanContext beanContext = new BeanContext();
		final List<MethodMeta> methods = new ArrayList<MethodMeta>();
		String path;
		String messages;
		ClassLoader messagesLoader;
	}

	private Setup getSetup() {
		Setup s = setup;
		if (s == null) {
			synchronized (this) {
				s = setup;
				if (s == null) {
					s = buildSetup();
					setup = s;
				}
			}
		}
		return s;
	}

	@SuppressWarnings("rawtypes")
	private Setup buildSetup() {
		Setup s = new Setup();
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> c = getClass(); c != null && c != RestServlet.class; c = c.getSuperclass())
			chain.add(c);
		// Subclass settings come first (serializers, parsers...) or win (properties, headers, path).
		List<Class<? extends Serializer>> serializers = new ArrayList<Class<? extends Serializer>>();
		List<Class<? extends Parser>> parsers = new ArrayList<Class<? extends Parser>>();
		List<Class<?>> encoders = new ArrayList<Class<?>>(), converters = new ArrayList<Class<?>>(), guards = new ArrayList<Class<?>>();
		for (Class<?> c : chain) {
			RestResource r = c.getDeclaredAnnotation(RestResource.class);
			if (r == null)
				continue;
			addAll(serializers, r.serializers());
			addAll(parsers, r.parsers());
			addAll(encoders, r.encoders());
			addAll(converters, r.converters());
			addAll(guards, r.guards());
			addAll(s.filters, r.filters());
			if (s.path == null && !r.path().isEmpty())
				s.path = r.path();
			if (s.messages == null && !r.messages().isEmpty()) {
				String pkg = c.getPackage() == null ? "" : c.getPackage().getName() + ".";
				s.messages = pkg + r.messages().replace('/', '.');
				s.messagesLoader = c.getClassLoader();
			}
		}
		for (int i = chain.size() - 1; i >= 0; i--) {
			RestResource r = chain.get(i).getDeclaredAnnotation(RestResource.class);
			if (r == null)
				continue;
			for (Property p : r.properties())
				s.properties.put(p.name(), p.value());
			putHeaders(s.defaultRequestHeaders, r.defaultRequestHeaders(), true);
			putHeaders(s.defaultResponseHeaders, r.defaultResponseHeaders(), false);
		}
		for (Class<? extends Serializer> c : serializers) {
			Serializer<?> ser = (Serializer<?>) newInstance(c);
			configure(ser.getBeanContext(), s);
			for (Map.Entry<String,Object> e : s.properties.entrySet())
				if (!e.getKey().startsWith("BeanContext."))
					ser.setProperty(e.getKey(), e.getValue());
			s.serializers.add(ser);
		}
		for (Class<? extends Parser> c : parsers) {
			Parser<?> par = (Parser<?>) newInstance(c);
			configure(par.getBeanContext(), s);
			for (Map.Entry<String,Object> e : s.properties.entrySet())
				if (!e.getKey().startsWith("BeanContext."))
					par.setProperty(e.getKey(), e.getValue());
			s.parsers.add(par);
		}
		configure(s.beanContext, s);
		for (Class<?> c : encoders)
			s.encoders.add((Encoder) newInstance(c));
		for (Class<?> c : converters)
			s.converters.add((RestConverter) newInstance(c));
		for (Class<?> c : guards)
			s.guards.add((RestGuard) newInstance(c));
		for (Method m : getClass().getMethods()) {
			RestMethod rm = m.getAnnotation(RestMethod.class);
			if (rm != null)
				s.methods.add(new MethodMeta(m, rm));
		}
		Collections.sort(s.methods, MethodMeta.ORDER);
		return s;
	}

	private static void configure(BeanContext bc, Setup s) {
		for (Map.Entry<String,Object> e : s.properties.entrySet())
			if (e.getKey().startsWith("BeanContext."))
				bc.setProperty(e.getKey(), e.getValue());
		bc.addFilters(s.filters.toArray(new Class<?>[s.filters.size()]));
	}

	private static <T> void addAll(List<T> l, T[] values) {
		for (T v : values)
			if (!l.contains(v))
				l.add(v);
	}

	private static void putHeaders(Map<String,String> m, String[] headers, boolean lowerCaseKeys) {
		for (String h : headers) {
			int i = h.indexOf(':');
			if (i < 0)
				continue;
			String k = h.substring(0, i).trim();
			m.put(lowerCaseKeys ? k.toLowerCase(Locale.ENGLISH) : k, h.substring(i + 1).trim());
		}
	}

	private static Object newInstance(Class<?> c) {
		try {
			Constructor<?> ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Could not create " + c.getName(), e);
		}
	}

	/** The path of the @RestResource annotation (e.g. "/serverMessages"), or null when none is set. */
	public String getPath() {
		return getSetup().path;
	}

	/** The properties of the @RestResource annotations. */
	public Map<String,Object> getProperties() {
		return Collections.unmodifiableMap(getSetup().properties);
	}

	/** The bean context of the servlet (its filters and BeanContext properties). */
	public BeanContext getBeanContext() {
		return getSetup().beanContext;
	}

	boolean isAllowMethodParam() {
		return "true".equalsIgnoreCase(String.valueOf(getSetup().properties.get(REST_allowMethodParam)));
	}

	/** The servlet's messages for the locale; a bundle without keys when the servlet has none. */
	public ResourceBundle getMessages(Locale locale) {
		Setup s = getSetup();
		if (s.messages != null) {
			try {
				return ResourceBundle.getBundle(s.messages, locale == null ? Locale.getDefault() : locale, s.messagesLoader);
			} catch (MissingResourceException e) {
				// no bundle: the empty one below
			}
		}
		return EMPTY_BUNDLE;
	}

	private static final ResourceBundle EMPTY_BUNDLE = new ResourceBundle() {
		@Override
		protected Object handleGetObject(String key) {
			return null;
		}

		@Override
		public Enumeration<String> getKeys() {
			return Collections.emptyEnumeration();
		}
	};

	/** The media types the servlet's serializers write. */
	public List<String> getSupportedAcceptTypes() {
		List<String> l = new ArrayList<String>();
		for (Serializer<?> s : getSetup().serializers)
			for (String mt : s.getMediaTypes())
				if (!l.contains(mt))
					l.add(mt);
		return l;
	}

	/** The media types the servlet's parsers read. */
	public List<String> getSupportedContentTypes() {
		List<String> l = new ArrayList<String>();
		for (Parser<?> p : getSetup().parsers)
			for (String mt : p.getMediaTypes())
				if (!l.contains(mt))
					l.add(mt);
		return l;
	}

	/** One line per REST method: HTTP method, path, Java method and its description from the messages. */
	public List<MethodDescription> getMethodDescriptions(RestRequest req) {
		List<MethodDescription> l = new ArrayList<MethodDescription>();
		ResourceBundle rb = req == null ? getMessages(null) : req.getMessages();
		for (MethodMeta m : getSetup().methods) {
			String d = null;
			String cn = m.method.getDeclaringClass().getSimpleName();
			for (String key : new String[] { cn + "." + m.method.getName(), m.method.getName() }) {
				try {
					d = rb.getString(key);
					break;
				} catch (MissingResourceException e) {
					// next key
				}
			}
			for (String hm : m.httpMethods)
				l.add(new MethodDescription(hm, m.pattern, m.method.getName(), d));
		}
		return l;
	}

	/** What getMethodDescriptions lists for one REST method. */
	public static class MethodDescription {
		private final String httpMethod, path, javaMethod, description;

		MethodDescription(String httpMethod, String path, String javaMethod, String description) {
			this.httpMethod = httpMethod;
			this.path = path;
			this.javaMethod = javaMethod;
			this.description = description;
		}

		public String getHttpMethod() {
			return httpMethod;
		}

		public String getPath() {
			return path;
		}

		public String getJavaMethod() {
			return javaMethod;
		}

		public String getDescription() {
			return description;
		}
	}

	Parser<?> findParser(String contentType) {
		List<Parser<?>> parsers = getSetup().parsers;
		if (contentType == null || contentType.trim().isEmpty())
			return parsers.isEmpty() ? null : parsers.get(0);
		String mt = baseType(contentType);
		for (Parser<?> p : parsers)
			for (String t : p.getMediaTypes())
				if (t.equalsIgnoreCase(mt))
					return p;
		return null;
	}

	Encoder findEncoder(String coding) {
		for (Encoder e : getSetup().encoders)
			for (String c : e.getCodings())
				if (c.equalsIgnoreCase(coding))
					return e;
		return null;
	}

	private static String baseType(String mediaType) {
		int i = mediaType.indexOf(';');
		return (i < 0 ? mediaType : mediaType.substring(0, i)).trim().toLowerCase(Locale.ENGLISH);
	}

	// ------------------------------------------------------------------------------------------
	// Hooks
	// ------------------------------------------------------------------------------------------

	/** Called before the REST method runs (after the match, before the guards). */
	protected void onPreCall(RestRequest req) {
	}

	/** Called after the REST method ran and its output was written. */
	protected void onPostCall(RestRequest req, RestResponse res) {
	}

	/** Logs through java.util.logging; subclasses send it elsewhere. */
	protected void log(Level level, Exception e, String msg, Object... args) {
		Logger l = Logger.getLogger(getClass().getName());
		if (l.isLoggable(level))
			l.log(level, com.ibm.juno.core.utils.StringUtils.format(msg, args), e);
	}

	// ------------------------------------------------------------------------------------------
	// Serving
	// ------------------------------------------------------------------------------------------

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		service((HttpServletRequest) req, (HttpServletResponse) res);
	}

	@Override
	public void service(HttpServletRequest r1, HttpServletResponse r2) throws ServletException, IOException {
		Setup s = getSetup();
		RestRequest req = new RestRequest(this, r1, s.defaultRequestHeaders, isAllowMethodParam());
		RestResponse res = new RestResponse(r2);
		try {
			for (Map.Entry<String,String> h : s.defaultResponseHeaders.entrySet())
				res.setHeader(h.getKey(), h.getValue());
			String path = r1.getPathInfo();
			List<String> segments = segments(path);
			MethodMeta match = null;
			Map<String,String> vars = null;
			boolean pathMatched = false;
			for (MethodMeta m : s.methods) {
				Map<String,String> v = m.match(segments);
				if (v == null)
					continue;
				pathMatched = true;
				if (m.httpMethods.contains(req.getMethod())) {
					match = m;
					vars = v;
					break;
				}
			}
			if (match == null)
				throw pathMatched ? new RestException(405, "Method ''{0}'' not allowed on ''{1}''", req.getMethod(), path)
					: new RestException(404, "Path ''{0}'' not found", path);
			String remainder = vars.remove(MethodMeta.REMAINDER);
			req.setMatch(vars, remainder, match.properties);
			onPreCall(req);
			for (RestGuard g : s.guards)
				if (!g.guard(req, res))
					return;
			for (RestGuard g : match.guards)
				if (!g.guard(req, res))
					return;
			Object[] args = arguments(match, req, res, vars, remainder);
			Object output;
			try {
				output = match.method.invoke(this, args);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof RestException)
					throw (RestException) t;
				throw new RestException(500, t);
			}
			if (match.method.getReturnType() != Void.TYPE)
				res.setOutput(output);
			if (res.hasOutput()) {
				output = res.getOutput();
				for (RestConverter c : s.converters)
					output = c.convert(req, output);
				for (RestConverter c : match.converters)
					output = c.convert(req, output);
				writeOutput(req, res, output);
			}
			onPostCall(req, res);
		} catch (RestException e) {
			handleError(req, res, e.getStatus(), e);
		} catch (ParseException e) {
			handleError(req, res, 400, e);
		} catch (RuntimeException e) {
			handleError(req, res, 500, e);
		} catch (IllegalAccessException e) {
			handleError(req, res, 500, e);
		}
	}

	private void handleError(RestRequest req, RestResponse res, int status, Exception e) throws IOException {
		Throwable cause = e instanceof RestException && e.getCause() != null ? e.getCause() : e;
		if (status >= 500)
			log(Level.SEVERE, cause instanceof Exception ? (Exception) cause : e, "REST call {0} failed with status {1}", req, status);
		else
			log(Level.FINE, null, "REST call {0} failed with status {1}: {2}", req, status, e.getLocalizedMessage());
		if (res.isCommitted())
			return;
		res.reset();
		res.setStatus(status);
		res.setContentType("text/plain;charset=UTF-8");
		String msg = cause.getLocalizedMessage();
		res.getWriter().write(msg == null ? cause.getClass().getName() : msg);
		res.getWriter().flush();
	}

	private Object[] arguments(MethodMeta m, RestRequest req, RestResponse res, Map<String,String> vars, String remainder) throws ParseException, IOException {
		Class<?>[] types = m.method.getParameterTypes();
		Type[] gtypes = m.method.getGenericParameterTypes();
		Annotation[][] anns = m.method.getParameterAnnotations();
		Object[] args = new Object[types.length];
		List<String> unbound = new ArrayList<String>(vars.keySet());
		BeanContext bc = getBeanContext();
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			Annotation a = anns[i].length == 0 ? null : anns[i][0];
			for (Annotation x : anns[i])
				if (x.annotationType().getPackage() == Attr.class.getPackage())
					a = x;
			if (a instanceof Content) {
				args[i] = req.getContent(gtypes[i]);
			} else if (a instanceof Param) {
				args[i] = paramValue(req.getParameter(((Param) a).value()), gtypes[i], bc);
			} else if (a instanceof HasParam) {
				args[i] = req.getParameterMap().containsKey(((HasParam) a).value());
			} else if (a instanceof PathRemainder) {
				args[i] = remainder == null ? "" : remainder;
			} else if (a instanceof Messages) {
				args[i] = req.getMessages();
			} else if (a == null && t.isAssignableFrom(RestRequest.class)) {
				args[i] = req;
			} else if (a == null && t.isAssignableFrom(RestResponse.class)) {
				args[i] = res;
			} else if (a == null && t == StringVarResolver.class) {
				args[i] = req.getVarResolver();
			} else {
				// @Attr or an unannotated parameter: a path variable, by name or else the next one.
				String name = a instanceof Attr ? ((Attr) a).value() : "";
				String var = null;
				if (!name.isEmpty() && vars.containsKey(name)) {
					var = name;
				} else if (!unbound.isEmpty()) {
					var = unbound.get(0);
				}
				if (var != null) {
					unbound.remove(var);
					args[i] = paramValue(vars.get(var), gtypes[i], bc);
				} else {
					args[i] = bc.convert(null, gtypes[i]);
				}
			}
		}
		return args;
	}

	// A parameter's text as the parameter's type: simple types from the text, others as UON.
	private static Object paramValue(String s, Type type, BeanContext bc) throws ParseException {
		if (s == null)
			return bc.convert(null, type);
		Class<?> c = BeanContext.rawClass(type);
		boolean complex = java.util.Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c) || c.isArray()
			|| !bc.getBeanProperties(c).isEmpty() && !hasTextFactory(c);
		return bc.convert(complex ? UonParser.DEFAULT.parse(s, Object.class) : s, type);
	}

	private static boolean hasTextFactory(Class<?> c) {
		for (String n : new String[] { "valueOf", "fromString", "parse" }) {
			try {
				c.getMethod(n, String.class);
				return true;
			} catch (NoSuchMethodException e) {
				// next
			}
		}
		try {
			c.getConstructor(String.class);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private void writeOutput(RestRequest req, RestResponse res, Object output) throws IOException {
		if (output == null)
			return;
		if (output instanceof Redirect) {
			String uri = ((Redirect) output).getURI();
			if (uri.startsWith("/"))
				uri = req.getContextPath() + uri;
			else if (uri.indexOf("://") < 0)
				uri = req.getServletURI() + "/" + uri;
			res.sendRedirect(uri);
			return;
		}
		Serializer<?> ser = findSerializer(req.getHeader("Accept"));
		if (output instanceof InputStream) {
			IOUtils.pipe((InputStream) output, encodedOutput(req, res));
			res.flushBuffer();
			return;
		}
		if (output instanceof Reader) {
			if (res.getContentType() == null && ser != null)
				res.setContentType(ser.getResponseContentType() + ";charset=UTF-8");
			Writer w = new OutputStreamWriter(encodedOutput(req, res), StandardCharsets.UTF_8);
			IOUtils.pipe((Reader) output, w);
			w.close();
			return;
		}
		if (ser == null)
			throw new RestException(406, "Unsupported media type in Accept header ''{0}''", req.getHeader("Accept"));
		Map<String,Object> props = req.getProperties();
		StringVarResolver vr = req.getVarResolver();
		for (Map.Entry<String,Object> e : props.entrySet())
			if (e.getValue() instanceof String)
				e.setValue(vr.resolve((String) e.getValue()));
		res.setContentType(ser.getResponseContentType() + ";charset=UTF-8");
		try {
			if (!(ser instanceof com.ibm.juno.core.serializer.WriterSerializer))
				throw new RestException(500, "Serializer ''{0}'' does not write text", ser.getClass().getName());
			com.ibm.juno.core.serializer.WriterSerializer ws = (com.ibm.juno.core.serializer.WriterSerializer) ser;
			Writer w = new OutputStreamWriter(encodedOutput(req, res), StandardCharsets.UTF_8);
			ws.serialize(output, w, props);
			w.close();
		} catch (SerializeException e) {
			throw new RestException(500, e);
		}
	}

	// The response stream, encoded when the client accepts one of the servlet's encodings.
	private OutputStream encodedOutput(RestRequest req, RestResponse res) throws IOException {
		String ae = req.getHeader("Accept-Encoding");
		if (ae != null) {
			for (String part : ae.split(",")) {
				String coding = baseType(part);
				if (part.matches(".*;\\s*q=0(\\.0*)?\\s*$"))
					continue;
				Encoder e = findEncoder(coding);
				if (e != null) {
					res.setHeader("Content-Encoding", coding);
					return e.getOutputStream(res.getOutputStream());
				}
			}
		}
		return res.getOutputStream();
	}

	/** The serializer for the Accept header (q values respected); the first one when there is none. */
	Serializer<?> findSerializer(String accept) {
		List<Serializer<?>> sers = getSetup().serializers;
		if (sers.isEmpty())
			return null;
		if (accept == null || accept.trim().isEmpty())
			return sers.get(0);
		List<String[]> ranges = new ArrayList<String[]>();
		for (String part : accept.split(",")) {
			String mt = baseType(part);
			float q = 1f;
			for (String p : part.split(";")) {
				p = p.trim();
				if (p.startsWith("q=")) {
					try {
						q = Float.parseFloat(p.substring(2));
					} catch (NumberFormatException e) {
						q = 0f;
					}
				}
			}
			if (q > 0)
				ranges.add(new String[] { mt, String.valueOf(q) });
		}
		Collections.sort(ranges, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return Float.compare(Float.parseFloat(b[1]), Float.parseFloat(a[1]));
			}
		});
		for (String[] r : ranges)
			for (Serializer<?> s : sers)
				for (String mt : s.getMediaTypes())
					if (mediaMatches(r[0], mt))
						return s;
		return null;
	}

	private static boolean mediaMatches(String range, String mediaType) {
		if (range.equals("*/*") || range.equals("*"))
			return true;
		if (range.endsWith("/*"))
			return mediaType.startsWith(range.substring(0, range.length() - 1));
		return range.equalsIgnoreCase(mediaType);
	}

	// Path segments of the (already decoded) path info ("/a/b/" gives [a, b]).
	private static List<String> segments(String path) {
		List<String> l = new ArrayList<String>();
		if (path == null)
			return l;
		for (String s : path.split("/"))
			if (!s.isEmpty())
				l.add(s);
		return l;
	}

	/** A REST method with its path pattern, guards, converters and properties. */
	private static final class MethodMeta {
		static final String REMAINDER = "/*";

		final Method method;
		final List<String> httpMethods = new ArrayList<String>();
		final String pattern;
		final String[] parts;
		final boolean remainder;
		final List<RestGuard> guards = new ArrayList<RestGuard>();
		final List<RestConverter> converters = new ArrayList<RestConverter>();
		final Map<String,Object> properties = new LinkedHashMap<String,Object>();
		final int literals;

		MethodMeta(Method method, RestMethod rm) {
			this.method = method;
			for (String n : rm.name())
				httpMethods.add(n.toUpperCase(Locale.ENGLISH));
			String p = rm.path();
			this.pattern = p;
			boolean rem = p.equals("*") || p.endsWith("/*");
			if (rem)
				p = p.substring(0, p.length() - 1);
			List<String> l = new ArrayList<String>();
			for (String s : p.split("/"))
				if (!s.isEmpty())
					l.add(s);
			this.parts = l.toArray(new String[l.size()]);
			this.remainder = rem;
			int lit = 0;
			for (String s : parts)
				if (!s.startsWith("{"))
					lit++;
			this.literals = lit;
			for (Class<? extends RestGuard> g : rm.guards())
				guards.add((RestGuard) newInstance(g));
			for (Class<? extends RestConverter> c : rm.converters())
				converters.add((RestConverter) newInstance(c));
			for (Property pr : rm.properties())
				properties.put(pr.name(), pr.value());
		}

		/** The path variables (and the remainder under "/*") when the path matches, else null. */
		Map<String,String> match(List<String> segs) {
			if (segs.size() < parts.length || segs.size() > parts.length && !remainder)
				return null;
			Map<String,String> vars = new LinkedHashMap<String,String>();
			for (int i = 0; i < parts.length; i++) {
				String p = parts[i];
				if (p.startsWith("{") && p.endsWith("}"))
					vars.put(p.substring(1, p.length() - 1), segs.get(i));
				else if (!p.equals(segs.get(i)))
					return null;
			}
			if (remainder) {
				StringBuilder sb = new StringBuilder();
				for (int i = parts.length; i < segs.size(); i++)
					sb.append(i > parts.length ? "/" : "").append(segs.get(i));
				vars.put(REMAINDER, sb.toString());
			}
			return vars;
		}

		// More literal segments first, then more segments, then exact patterns before those with /*.
		static final Comparator<MethodMeta> ORDER = new Comparator<MethodMeta>() {
			public int compare(MethodMeta a, MethodMeta b) {
				if (a.literals != b.literals)
					return b.literals - a.literals;
				if (a.parts.length != b.parts.length)
					return b.parts.length - a.parts.length;
				if (a.remainder != b.remainder)
					return a.remainder ? 1 : -1;
				int c = b.pattern.compareTo(a.pattern);
				return c != 0 ? c : a.method.getName().compareTo(b.method.getName());
			}
		};
	}
}
