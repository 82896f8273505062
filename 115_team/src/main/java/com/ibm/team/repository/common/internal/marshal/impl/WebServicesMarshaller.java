package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.util.MarshallerUtil;
import com.ibm.team.repository.common.internal.marshal.util.XMLEscapeUtil;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.internal.services.Request;
import com.ibm.team.repository.common.transport.internal.services.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.soap.envelope.Body;
import org.xmlsoap.schemas.soap.envelope.Envelope;
import org.xmlsoap.schemas.soap.envelope.EnvelopePackage;
import org.xmlsoap.schemas.soap.envelope.Fault;

/**
 * The wire format of the remote team services: calls, answers and faults wrapped in a SOAP 1.1
 * envelope, written and read by this one class on both sides (the service proxies of the client
 * and the team server servlet).
 * 
 * <pre>
 * &lt;soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"&gt;
 *   &lt;soapenv:Body&gt;
 *     &lt;request&gt;&lt;method&gt;m&lt;/method&gt;&lt;interface&gt;i&lt;/interface&gt;&lt;parameters&gt;<i>value</i>&lt;/parameters&gt;...&lt;/request&gt;
 *     | &lt;response&gt;&lt;method&gt;m&lt;/method&gt;&lt;interface&gt;i&lt;/interface&gt;&lt;returnValue&gt;<i>value</i>&lt;/returnValue&gt;&lt;/response&gt;
 *     | &lt;soapenv:Fault&gt;&lt;faultcode&gt;soapenv:Server&lt;/faultcode&gt;&lt;faultstring&gt;<i>encoded exception</i>&lt;/faultstring&gt;
 *         &lt;detail&gt;&lt;extraData key="exceptionData" eclass="..."&gt;...&lt;/extraData&gt;&lt;/detail&gt;&lt;/soapenv:Fault&gt;
 *   &lt;/soapenv:Body&gt;
 * &lt;/soapenv:Envelope&gt;
 * </pre>
 * 
 * A value holder (<code>parameters</code>, <code>returnValue</code>) has the attribute
 * <code>nil="true"</code> for null, one <code>value</code> child for a single value, or one
 * <code>values</code> child per element of an array or collection. A value element names its kind
 * in the attribute <code>type</code>: string, boolean, int, long, short, byte, char, float,
 * double, decimal, biginteger, timestamp and date (milliseconds since 1970), uuid, bytes (base64),
 * itemType ("nsURI#Name"), enumerator and enum (with the Java class in <code>class</code>), array
 * (<code>values</code> children, component class in <code>class</code>) and eobject (the class in
 * <code>eclass</code>, "nsURI#Name"). An EObject's set features are child elements named after
 * them (repeated for many-valued ones), attributes as text, referenced objects nested the same way.
 * <p>
 * An answer can also be written as JSON (for web clients):
 * <code>{"soapenv:Body":{"response":{"method":..,"interface":..,"returnValue":{"value":..}}}}</code>
 * (<code>"values":[..]</code> for arrays), objects in the form of {@link EObjectJSONMarshaller}.
 */
public class WebServicesMarshaller extends AbstractMarshaller {

    /**
     * Shared by every caller; a write keeps its per-call state in a new Writing.
     */
    public static final WebServicesMarshaller INSTANCE = new WebServicesMarshaller();

    /** Marshal type of the XML (SOAP) form. */
    public static final int MARSHAL_XML = 0;
    /** Marshal type of the JSON form. */
    public static final int MARSHAL_JSON = 1;

    /**
     * Taken from the envelope model package, so the written prefix and the JSON body member name
     * always agree.
     */
    static final String SOAP_NS = EnvelopePackage.eNS_URI;
    static final String SOAP_PREFIX = EnvelopePackage.eNS_PREFIX;
    static final String ENVELOPE = "Envelope"; //$NON-NLS-1$
    static final String BODY = "Body"; //$NON-NLS-1$
    static final String FAULT = "Fault"; //$NON-NLS-1$
    static final String REQUEST = "request"; //$NON-NLS-1$
    static final String RESPONSE = "response"; //$NON-NLS-1$
    static final String METHOD = "method"; //$NON-NLS-1$
    static final String INTERFACE = "interface"; //$NON-NLS-1$
    static final String PARAMETERS = "parameters"; //$NON-NLS-1$
    static final String RETURN_VALUE = "returnValue"; //$NON-NLS-1$
    static final String VALUE = "value"; //$NON-NLS-1$
    static final String VALUES = "values"; //$NON-NLS-1$
    static final String FAULTCODE = "faultcode"; //$NON-NLS-1$
    static final String FAULTSTRING = "faultstring"; //$NON-NLS-1$
    static final String FAULTACTOR = "faultactor"; //$NON-NLS-1$
    static final String DETAIL = "detail"; //$NON-NLS-1$
    static final String EXTRA_DATA = "extraData"; //$NON-NLS-1$
    static final String KEY = "key"; //$NON-NLS-1$
    static final String NIL = "nil"; //$NON-NLS-1$
    static final String TYPE = "type"; //$NON-NLS-1$
    static final String CLASS = "class"; //$NON-NLS-1$
    static final String ECLASS = "eclass"; //$NON-NLS-1$
    /** An item that is a working copy (to be saved) carries workingCopy="true"; its state id is the state it was taken from. */
    static final String WORKING_COPY = "workingCopy"; //$NON-NLS-1$

    /** The extra data names of a fault (see MarshallerUtil.decodeFault). */
    static final String EXCEPTION_DATA = "exceptionData"; //$NON-NLS-1$
    static final String PROCESS_REPORT_DATA = "processReportData"; //$NON-NLS-1$

    /**
     * The JSON form keeps the prefixed element name as a member name, such as "soapenv:Body" for
     * the prefix soapenv.
     */
    private static final String JSON_BODY = SOAP_PREFIX + ':' + BODY;

    /**
     * Writes the objects of JSON answers, so they have the EObjectJSONMarshaller form.
     */
    private final EObjectJSONMarshaller jsonMarshaller = new EObjectJSONMarshaller();

    public MarshallerType getMarshallerType() {
        return MarshallerType.WEB_SERVICES_LITERAL;
    }

    // ------------------------------------------------------------------ client side

    /**
     * Writes the envelope of a call (XML; the only form a request is sent in).
     */
    public void marshalServiceRequest(String methodName, String interfaceName, Class<?>[] parameterTypes, Object[] args, int marshalType,
            OutputStream out) throws MarshallingException {
        marshalServiceRequest(methodName, interfaceName, parameterTypes, args, marshalType, out, null);
    }

    public void marshalServiceRequest(String methodName, String interfaceName, Class<?>[] parameterTypes, Object[] args, int marshalType,
            OutputStream out, Charset charset) throws MarshallingException {
        // The JSON form exists only for answers.
        if (marshalType != MARSHAL_XML) {
            throw new MarshallingException("Service requests are only sent as XML"); //$NON-NLS-1$
        }
        // A call with no arguments may pass null.
        Object[] arguments = args == null ? new Object[0] : args;
        // Parameter types are only used for this count; each argument is written by its own class.
        if (parameterTypes != null && parameterTypes.length != arguments.length) {
            throw new MarshallingException("The call of " + methodName + " has " + arguments.length + " arguments for " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + parameterTypes.length + " parameters"); //$NON-NLS-1$
        }
        Document document = newDocument();
        // request and its children have no namespace, unlike Envelope and Body.
        Element request = child(bodyOf(document), null, REQUEST);
        text(child(request, null, METHOD), methodName);
        text(child(request, null, INTERFACE), interfaceName);
        // No client configuration: requests are always written in full.
        Writing writing = new Writing(null);
        for (Object argument : arguments) {
            // One parameters element per argument, in order; the server matches them to the
            // parameter types by position.
            writeHolder(child(request, null, PARAMETERS), argument, writing);
        }
        write(document, out, charset);
    }

    /**
     * @return the return value of the answer, read for the method's return type
     */
    public Object getResponseReturnValue(Response response, Class<?> returnType) throws MarshallingException {
        if (response == null) {
            throw new MarshallingException("No response"); //$NON-NLS-1$
        }
        // An Element when read from XML, a JSONObject when read from JSON; anything else reads as
        // null.
        Object encoded = response.getReturnValue();
        Object value;
        if (encoded instanceof Element) {
            value = readHolder((Element) encoded, returnType);
        } else if (encoded instanceof JSONObject) {
            value = readJSONHolder((JSONObject) encoded, returnType);
        } else {
            value = null;
        }
        // A null for a primitive return type becomes its zero value, so unboxing it doesn't throw
        // NullPointerException.
        return nullToDefault(value, returnType);
    }

    /**
     * Reads an answer and returns its value for the expected type.
     * 
     * @throws MarshallingException also when the message holds a fault: its cause is the decoded
     *         exception
     */
    public Object demarshalInputStreamToReturnValue(InputStream in, Charset charset, Class<?> expectedType, int marshalType)
            throws MarshallingException {
        // The JSON reader only takes responses; a fault in JSON leaves the body empty and ends in
        // the exception below.
        Envelope envelope = marshalType == MARSHAL_JSON ? readJSONEnvelope(in, charset) : readEnvelope(in);
        Body body = envelope.getBody();
        if (body == null || (body.getResponse() == null && body.getFault() == null)) {
            throw new MarshallingException("The message holds no response"); //$NON-NLS-1$
        }
        if (body.getFault() != null) {
            // Decoded with the class loader of the expected type, so exception classes of the
            // calling side can be loaded.
            Throwable cause = MarshallerUtil.decodeFault(body.getFault(), classLoaderOf(expectedType));
            // The decoded exception is the cause; without one the fault string is the message. A
            // null exception message becomes the text "null".
            throw new MarshallingException(cause == null ? body.getFault().getFaultstring() : String.valueOf(cause.getMessage()), cause);
        }
        return getResponseReturnValue(body.getResponse(), expectedType);
    }

    // ------------------------------------------------------------------ server side

    public Request demarshalInputStreamToServiceRequest(InputStream in, Charset charset) throws MarshallingException {
        // The charset is not used: requests are XML only and the parser takes the encoding from
        // the document.
        Envelope envelope = readEnvelope(in);
        if (envelope.getBody() == null || envelope.getBody().getRequest() == null) {
            throw new MarshallingException("The message holds no service request"); //$NON-NLS-1$
        }
        return envelope.getBody().getRequest();
    }

    /**
     * @return the arguments of the call, read for the method's parameter types
     */
    public Object[] getRequestParameters(Request request, Class<?>[] parameterTypes) throws MarshallingException {
        List<Element> encoded = request.getParameters();
        // The counts must match exactly; a missing parameters element is not taken as a null
        // argument.
        if (encoded.size() != parameterTypes.length) {
            throw new MarshallingException("The call of " + request.getMethod() + " has " + encoded.size() + " arguments for " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + parameterTypes.length + " parameters"); //$NON-NLS-1$
        }
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < arguments.length; i++) {
            // Read for the declared type, so values without a type attribute are read by kindOf;
            // null for a primitive parameter becomes zero.
            arguments[i] = nullToDefault(readHolder(encoded.get(i), parameterTypes[i]), parameterTypes[i]);
        }
        return arguments;
    }

    public void marshalServiceResponse(String methodName, String interfaceName, Class<?> returnType, Object result, int marshalType,
            OutputStream out, Charset charset) throws MarshallingException {
        // No client configuration, and a value that can't be written is sent as a
        // TeamRepositoryException fault.
        marshalServiceResponse(methodName, interfaceName, returnType, result, marshalType, out, charset, null, true);
    }

    /**
     * Writes the answer of a call. When the value can't be written, a fault is written instead:
     * a TeamRepositoryException when the method declares it, else an IllegalStateException.
     * 
     * @param requestingConfiguration the client's component configuration versions (id to
     *            version), or null: attributes added to a model by evolution are left out for a
     *            client whose configuration uses an older version of that model
     * @param canThrowTRE whether the method declares TeamRepositoryException
     */
    public void marshalServiceResponse(String methodName, String interfaceName, Class<?> returnType, Object result, int marshalType,
            OutputStream out, Charset charset, Map<String, String> requestingConfiguration, boolean canThrowTRE) throws MarshallingException {
        // A void method answers nil whatever result is given.
        Object value = returnType == void.class || returnType == Void.class ? null : result;
        // The JSON form never falls back to a fault and doesn't use the client configuration.
        if (marshalType == MARSHAL_JSON) {
            JSONObject holder = new JSONObject();
            putJSONValue(holder, value);
            JSONObject response = new JSONObject();
            response.put(METHOD, methodName);
            response.put(INTERFACE, interfaceName);
            response.put(RETURN_VALUE, holder);
            writeJSON(response, out, charset);
            return;
        }
        Document document = newDocument();
        Element body = bodyOf(document);
        Element response = child(body, null, RESPONSE);
        text(child(response, null, METHOD), methodName);
        text(child(response, null, INTERFACE), interfaceName);
        // The document is built in memory before anything is written, so a value that can't be
        // written turns into a fault before any byte goes out.
        try {
            writeHolder(child(response, null, RETURN_VALUE), value, new Writing(requestingConfiguration));
        } catch (MarshallingException e) {
            // A TeamRepositoryException only when the method declares it, so the client can
            // rethrow it without an undeclared checked exception.
            Throwable failure = canThrowTRE ? new TeamRepositoryException(e.getMessage(), e) : new IllegalStateException(e.getMessage(), e);
            marshalServiceFault(methodName, interfaceName, failure, out, charset);
            return;
        }
        write(document, out, charset);
    }

    /**
     * Writes a fault: the exception encoded by MarshallerUtil, with the data of a
     * TeamRepositoryException and the process report of a PermissionDeniedException (when they
     * are model objects) as extra data.
     */
    public void marshalServiceFault(String methodName, String interfaceName, Throwable exception, OutputStream out, Charset charset)
            throws MarshallingException {
        write(envelopeDocument(new Envelope(bodyWith(faultFor(exception)))), out, charset);
    }

    /**
     * @return the fault that describes the exception
     */
    public Fault faultFor(Throwable exception) {
        Fault fault = new Fault();
        // The fault string holds the whole exception chain, encoded by MarshallerUtil.
        fault.setFaultstring(MarshallerUtil.encodeExceptions(exception));
        // Walks the cause chain and stops at a cause that is the exception itself. Only the first
        // data of each kind is kept, so the outermost exception's data wins.
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof TeamRepositoryException && ((TeamRepositoryException) t).getData() instanceof EObject
                    && !fault.getExtraData().containsKey(EXCEPTION_DATA)) {
                fault.getExtraData().put(EXCEPTION_DATA, (EObject) ((TeamRepositoryException) t).getData());
            }
            if (t instanceof PermissionDeniedException && ((PermissionDeniedException) t).getProcessReportData() instanceof EObject
                    && !fault.getExtraData().containsKey(PROCESS_REPORT_DATA)) {
                fault.getExtraData().put(PROCESS_REPORT_DATA, (EObject) ((PermissionDeniedException) t).getProcessReportData());
            }
        }
        return fault;
    }

    private static Body bodyWith(Fault fault) {
        Body body = new Body();
        body.setFault(fault);
        return body;
    }

    // ------------------------------------------------------------------ Marshaller

    /**
     * Writes an {@link Envelope} (XML); a request's parameters and a response's return value must
     * be in the encoded form this class reads them in.
     */
    public void marshalObjectToOutputStream(Object object, OutputStream out, Charset charset, Map<String, String> requestingConfiguration)
            throws MarshallingException {
        // Only envelopes are written; the configuration is not used.
        if (!(object instanceof Envelope)) {
            throw new MarshallingException("Only envelopes are written by the web services marshaller: " + object); //$NON-NLS-1$
        }
        write(envelopeDocument((Envelope) object), out, charset);
    }

    /**
     * Reads an {@link Envelope}, in the XML form or (when the text starts with '{') the JSON form;
     * null for an empty stream.
     */
    public Object demarshalInputStreamToObject(InputStream in, Charset charset) throws MarshallingException {
        // Buffered so the first bytes can be looked at and then given back with reset.
        BufferedInputStream buffered = new BufferedInputStream(in);
        int first;
        try {
            // The mark limit must be at least the 4096 bytes firstNonBlank may read, or reset can
            // fail.
            buffered.mark(4096);
            first = firstNonBlank(buffered);
            buffered.reset();
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
        // A stream with no non-blank byte among its first 4096 gives null.
        if (first < 0) {
            return null;
        }
        // Anything not starting with '{' is taken as XML.
        return first == '{' ? readJSONEnvelope(buffered, charset) : readEnvelope(buffered);
    }

    private static int firstNonBlank(InputStream in) throws IOException {
        for (int i = 0; i < 4096; i++) {
            int c = in.read();
            // Whitespace and the three bytes of a UTF-8 byte order mark are skipped. Bytes are
            // tested one at a time, so any other first byte, such as that of a UTF-16 mark, ends
            // the scan and the text is taken as XML.
            if (c < 0 || !Character.isWhitespace(c) && c != 0xEF && c != 0xBB && c != 0xBF) {
                return c;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ XML documents

    private static Document newDocument() throws MarshallingException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace aware, so the SOAP elements carry their namespace and local names are set.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new MarshallingException(e);
        }
    }

    private static Element bodyOf(Document document) {
        Element envelope = document.createElementNS(SOAP_NS, SOAP_PREFIX + ':' + ENVELOPE);
        // The prefix is declared as an attribute on Envelope, so the written document binds it.
        envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ':' + SOAP_PREFIX, SOAP_NS);
        document.appendChild(envelope);
        return child(envelope, SOAP_NS, SOAP_PREFIX + ':' + BODY);
    }

    private static Element child(Element parent, String namespace, String name) {
        // Both branches call createElementNS, so every element, prefixed or not, has a local name.
        Element child = namespace == null ? parent.getOwnerDocument().createElementNS(null, name)
                : parent.getOwnerDocument().createElementNS(namespace, name);
        parent.appendChild(child);
        return child;
    }

    private static void text(Element element, String text) {
        // Null text leaves the element empty; on read that gives the empty string, not null.
        if (text != null) {
            element.setTextContent(encodeControlChars(text));
        }
    }

    /** Control characters (not allowed in XML 1.0) as the text "&#xN;", which decodeControlChars reverts. */
    private static String encodeControlChars(String text) {
        StringBuilder out = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Tab, newline and carriage return are the only control characters XML 1.0 allows.
            // Example: the characters a, U+0001, b become the text a&#x1;b, which the serializer
            // writes with its '&' escaped; textOf reverts it.
            if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                // The builder is made only at the first control character, so text without one is
                // returned unchanged.
                if (out == null) {
                    out = new StringBuilder(text.length() + 8).append(text, 0, i);
                }
                out.append("&#x").append(Integer.toHexString(c)).append(';'); //$NON-NLS-1$
            } else if (out != null) {
                out.append(c);
            }
        }
        return out == null ? text : out.toString();
    }

    private static String textOf(Element element) {
        // An empty element gives the empty string.
        return XMLEscapeUtil.decodeControlChars(element.getTextContent());
    }

    private static void write(Document document, OutputStream out, Charset charset) throws MarshallingException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The declared encoding and the writer's charset are the same, so the declaration
            // matches the bytes.
            transformer.setOutputProperty(OutputKeys.ENCODING, charsetOrDefault(charset).name());
            transformer.setOutputProperty(OutputKeys.INDENT, "no"); //$NON-NLS-1$
            Writer writer = new OutputStreamWriter(out, charsetOrDefault(charset));
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            // Flushed, not closed: the caller owns the stream.
            writer.flush();
        } catch (TransformerException e) {
            throw new MarshallingException(e);
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    private static Document parse(InputStream in) throws MarshallingException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // With secure processing, a rejected DOCTYPE and no entity expansion, no entity of any
            // kind is read from the message or expanded.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A feature of Xerces-based parsers, the JDK's built-in one among them; a parser
            // without it throws ParserConfigurationException here.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(in);
        } catch (ParserConfigurationException e) {
            throw new MarshallingException(e);
        } catch (SAXException e) {
            throw new MarshallingException(e);
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // A null localName selects every child element; text, comments and other nodes are
            // never returned.
            if (n instanceof Element && (localName == null || localName.equals(localNameOf((Element) n)))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element firstChild(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String localNameOf(Element element) {
        // Elements built without namespace support have no local name; their node name is used
        // then.
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }

    private static String childText(Element parent, String localName) {
        Element child = firstChild(parent, localName);
        return child == null ? null : textOf(child);
    }

    // ------------------------------------------------------------------ envelopes

    private Document envelopeDocument(Envelope envelope) throws MarshallingException {
        Document document = newDocument();
        Element body = bodyOf(document);
        Body content = envelope.getBody();
        // An envelope without a body still gets an empty Body element.
        if (content == null) {
            return document;
        }
        // Request, response and fault are each written when set; readEnvelope finds each by name,
        // so their order doesn't matter to it.
        if (content.getRequest() != null) {
            Request request = content.getRequest();
            Element element = child(body, null, REQUEST);
            text(child(element, null, METHOD), request.getMethod());
            text(child(element, null, INTERFACE), request.getInterface());
            for (Element parameter : request.getParameters()) {
                // Parameters are imported as they are, so they must already be holder elements, as
                // readEnvelope leaves them.
                element.appendChild(document.importNode(parameter, true));
            }
        }
        if (content.getResponse() != null) {
            Response response = content.getResponse();
            Element element = child(body, null, RESPONSE);
            text(child(element, null, METHOD), response.getMethod());
            text(child(element, null, INTERFACE), response.getInterface());
            if (response.getReturnValue() instanceof Element) {
                element.appendChild(document.importNode((Element) response.getReturnValue(), true));
            } else if (response.getReturnValue() != null) {
                // A JSONObject return value, read from the JSON form, can't be written as XML.
                throw new MarshallingException("The return value is not in the XML form"); //$NON-NLS-1$
            }
        }
        if (content.getFault() != null) {
            Fault fault = content.getFault();
            // Fault is in the SOAP namespace; its child elements are not, as SOAP 1.1 has them.
            Element element = child(body, SOAP_NS, SOAP_PREFIX + ':' + FAULT);
            // Null parts give empty elements, except faultactor, which is left out.
            text(child(element, null, FAULTCODE), fault.getFaultcode());
            text(child(element, null, FAULTSTRING), fault.getFaultstring());
            if (fault.getFaultactor() != null) {
                text(child(element, null, FAULTACTOR), fault.getFaultactor());
            }
            if (!fault.getExtraData().isEmpty()) {
                Element detail = child(element, null, DETAIL);
                for (Map.Entry<String, EObject> data : fault.getExtraData()) {
                    Element extra = child(detail, null, EXTRA_DATA);
                    extra.setAttribute(KEY, data.getKey());
                    // Extra data is written in full, with no client configuration.
                    writeEObject(extra, data.getValue(), new Writing(null));
                }
            }
        }
        return document;
    }

    private Envelope readEnvelope(InputStream in) throws MarshallingException {
        Element root = parse(in).getDocumentElement();
        // Only the local name is checked, not the root's namespace.
        if (!ENVELOPE.equals(localNameOf(root))) {
            throw new MarshallingException("The message is no envelope: <" + root.getNodeName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Envelope envelope = new Envelope(new Body());
        // A missing body gives an empty Body, which callers report as holding nothing.
        Element body = firstChild(root, BODY);
        if (body == null) {
            return envelope;
        }
        Element request = firstChild(body, REQUEST);
        if (request != null) {
            Request serviceRequest = new Request();
            serviceRequest.setMethod(childText(request, METHOD));
            serviceRequest.setInterface(childText(request, INTERFACE));
            // The parameters stay DOM elements until getRequestParameters reads them for the
            // parameter types.
            serviceRequest.getParameters().addAll(children(request, PARAMETERS));
            envelope.getBody().setRequest(serviceRequest);
        }
        Element response = firstChild(body, RESPONSE);
        if (response != null) {
            Response serviceResponse = new Response();
            serviceResponse.setMethod(childText(response, METHOD));
            serviceResponse.setInterface(childText(response, INTERFACE));
            // Only the first returnValue; with none, the return value reads as null.
            serviceResponse.setReturnValue(firstChild(response, RETURN_VALUE));
            envelope.getBody().setResponse(serviceResponse);
        }
        Element fault = firstChild(body, FAULT);
        if (fault != null) {
            Fault serviceFault = new Fault();
            serviceFault.setFaultcode(childText(fault, FAULTCODE));
            serviceFault.setFaultstring(childText(fault, FAULTSTRING));
            serviceFault.setFaultactor(childText(fault, FAULTACTOR));
            Element detail = firstChild(fault, DETAIL);
            if (detail != null) {
                for (Element extra : children(detail, EXTRA_DATA)) {
                    // Each extra data element must name its class in eclass; for a repeated key
                    // the last one is kept.
                    serviceFault.getExtraData().put(extra.getAttribute(KEY), readEObject(extra, null));
                }
            }
            envelope.getBody().setFault(serviceFault);
        }
        return envelope;
    }

    private Envelope readJSONEnvelope(InputStream in, Charset charset) throws MarshallingException {
        Object json;
        try {
            json = JSONObject.parseAny(new InputStreamReader(in, charsetOrDefault(charset)));
        } catch (IOException e) {
            throw new MarshallingException(e);
        } catch (RuntimeException e) {
            throw new MarshallingException(e);
        }
        // The body member must be a JSON object; only a response inside it is read.
        if (!(json instanceof JSONObject) || !(((JSONObject) json).get(JSON_BODY) instanceof JSONObject)) {
            throw new MarshallingException("The message is no envelope"); //$NON-NLS-1$
        }
        JSONObject body = (JSONObject) ((JSONObject) json).get(JSON_BODY);
        Envelope envelope = new Envelope(new Body());
        if (body.get(RESPONSE) instanceof JSONObject) {
            JSONObject response = (JSONObject) body.get(RESPONSE);
            Response serviceResponse = new Response();
            serviceResponse.setMethod((String) response.get(METHOD));
            serviceResponse.setInterface((String) response.get(INTERFACE));
            // The return value stays a JSONObject holder until getResponseReturnValue reads it.
            serviceResponse.setReturnValue(response.get(RETURN_VALUE));
            envelope.getBody().setResponse(serviceResponse);
        }
        return envelope;
    }

    private void writeJSON(JSONObject response, OutputStream out, Charset charset) throws MarshallingException {
        JSONObject body = new JSONObject();
        // Only responses are ever written as JSON.
        body.put(RESPONSE, response);
        JSONObject envelope = new JSONObject();
        envelope.put(JSON_BODY, body);
        try {
            Writer writer = new OutputStreamWriter(out, charsetOrDefault(charset));
            envelope.serialize(writer);
            writer.flush();
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    // ------------------------------------------------------------------ values: writing

    /**
     * What a response is written for: the client's configuration versions, and the objects on the
     * path being written (an object met again on its own path is not written again).
     */
    private static final class Writing {
        final Map<String, String> requestingConfiguration;
        /**
         * Cached per nsURI, so the registries are asked once per package per answer.
         */
        final Map<String, Boolean> olderModels = new HashMap<String, Boolean>();
        /**
         * Identity, so only the very same object counts as met again, not an equal one.
         */
        final IdentityHashMap<EObject, Boolean> path = new IdentityHashMap<EObject, Boolean>();

        Writing(Map<String, String> requestingConfiguration) {
            this.requestingConfiguration = requestingConfiguration;
        }

        /**
         * Whether the client uses an older version of the model than the server: its
         * configuration version leads to another model version.
         */
        boolean clientHasOlderModel(EPackage ePackage) {
            // No configuration, as for requests and faults, means everything is written.
            if (requestingConfiguration == null || ePackage == null) {
                return false;
            }
            String nsURI = ePackage.getNsURI();
            Boolean older = olderModels.get(nsURI);
            if (older == null) {
                older = Boolean.FALSE;
                // The client counts as older when its component version differs from the server's
                // and maps to a model version other than the model's version attribute. Example:
                // client 2 against server 3, both mapping to model 5, gives false; client 2
                // mapping to model 4 against 5 gives true.
                IComponentElementDescriptor component = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(nsURI);
                IModelElementDescriptor model = component == null ? null : component.getModelElementDescriptor(nsURI);
                String configuration = component == null ? null : component.getComponentConfigurationAttribute();
                String clientVersion = configuration == null ? null : requestingConfiguration.get(configuration);
                // An unknown component, a model it doesn't describe, or no version from the client
                // all count as not older.
                if (model != null && clientVersion != null) {
                    String serverVersion = ComponentConfigurationRegistry.INSTANCE.getComponentConfigurationsVersionMap().get(configuration);
                    if (!clientVersion.equals(serverVersion)) {
                        String clientModel = model.getModelVersionForComponentVersion(clientVersion);
                        older = Boolean.valueOf(clientModel != null && !clientModel.equals(model.getVersionAttribute()));
                    }
                }
                olderModels.put(nsURI, older);
            }
            return older.booleanValue();
        }
    }

    private void writeHolder(Element holder, Object value, Writing writing) throws MarshallingException {
        // nil is an attribute of the holder itself, which then has no child.
        if (value == null) {
            holder.setAttribute(NIL, Boolean.TRUE.toString());
        } else if (isMultiple(value)) {
            for (Object element : elementsOf(value)) {
                writeValue(child(holder, null, VALUES), element, writing);
            }
        } else {
            writeValue(child(holder, null, VALUE), value, writing);
        }
    }

    private static boolean isMultiple(Object value) {
        // byte[] is one value in base64, not an array of bytes.
        return value instanceof Collection<?> || (value.getClass().isArray() && !(value instanceof byte[]));
    }

    private static List<Object> elementsOf(Object value) {
        List<Object> elements = new ArrayList<Object>();
        if (value instanceof Collection<?>) {
            elements.addAll((Collection<?>) value);
        } else {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                elements.add(Array.get(value, i));
            }
        }
        return elements;
    }

    private void writeValue(Element element, Object value, Writing writing) throws MarshallingException {
        if (value == null) {
            element.setAttribute(NIL, Boolean.TRUE.toString());
            return;
        }
        String type;
        String text = null;
        // Strings are the only kind read back untrimmed.
        if (value instanceof String) {
            type = "string"; //$NON-NLS-1$
            text = (String) value;
        } else if (value instanceof Boolean) {
            // Booleans and numbers get their toString form at the end, which readValue parses
            // back. Example: 1.5f is written as "1.5".
            type = "boolean"; //$NON-NLS-1$
        } else if (value instanceof Integer) {
            type = "int"; //$NON-NLS-1$
        } else if (value instanceof Long) {
            type = "long"; //$NON-NLS-1$
        } else if (value instanceof Short) {
            type = "short"; //$NON-NLS-1$
        } else if (value instanceof Byte) {
            type = "byte"; //$NON-NLS-1$
        } else if (value instanceof Character) {
            type = "char"; //$NON-NLS-1$
        } else if (value instanceof Float) {
            type = "float"; //$NON-NLS-1$
        } else if (value instanceof Double) {
            type = "double"; //$NON-NLS-1$
        } else if (value instanceof BigDecimal) {
            type = "decimal"; //$NON-NLS-1$
        } else if (value instanceof BigInteger) {
            type = "biginteger"; //$NON-NLS-1$
        } else if (value instanceof Timestamp) {
            // Tested before Date, as Timestamp is a subclass of it; both go out as milliseconds
            // since 1970, so a Timestamp's nanoseconds below the millisecond are lost.
            type = "timestamp"; //$NON-NLS-1$
            text = Long.toString(((Timestamp) value).getTime());
        } else if (value instanceof Date) {
            type = "date"; //$NON-NLS-1$
            text = Long.toString(((Date) value).getTime());
        } else if (value instanceof UUID) {
            type = "uuid"; //$NON-NLS-1$
            text = ((UUID) value).getUuidValue();
        } else if (value instanceof byte[]) {
            type = "bytes"; //$NON-NLS-1$
            text = Base64.getEncoder().encodeToString((byte[]) value);
        } else if (value instanceof IItemType) {
            type = "itemType"; //$NON-NLS-1$
            text = ItemUtil.itemType2String((IItemType) value);
        } else if (value instanceof Enumerator && !(value instanceof Enum<?>)) {
            type = "enumerator"; //$NON-NLS-1$
            element.setAttribute(CLASS, value.getClass().getName());
            text = ((Enumerator) value).getLiteral();
        } else if (value instanceof Enum<?>) {
            type = "enum"; //$NON-NLS-1$
            element.setAttribute(CLASS, ((Enum<?>) value).getDeclaringClass().getName());
            text = ((Enum<?>) value).name();
        } else if (value instanceof EObject) {
            element.setAttribute(TYPE, "eobject"); //$NON-NLS-1$
            writeEObject(element, (EObject) value, writing);
            return;
        } else if (isMultiple(value)) {
            element.setAttribute(TYPE, "array"); //$NON-NLS-1$
            element.setAttribute(CLASS, value.getClass().isArray() ? value.getClass().getComponentType().getName() : Object.class.getName());
            for (Object member : elementsOf(value)) {
                writeValue(child(element, null, VALUES), member, writing);
            }
            return;
        } else {
            // One value of any other class fails the whole message; marshalServiceResponse turns
            // this into a fault.
            throw new MarshallingException("A value of " + value.getClass().getName() + " can't be sent to a remote service"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        element.setAttribute(TYPE, type);
        // Kinds without their own text use toString.
        text(element, text != null ? text : String.valueOf(value));
    }

    private void writeEObject(Element element, EObject object, Writing writing) throws MarshallingException {
        EClass eClass = object.eClass();
        // eclass and workingCopy are written even for an object met again, so the reader can still
        // create it.
        element.setAttribute(ECLASS, eClass.getEPackage().getNsURI() + '#' + eClass.getName());
        if (object instanceof IItem && ((IItem) object).isWorkingCopy()) {
            element.setAttribute(WORKING_COPY, Boolean.TRUE.toString());
        }
        // An object already on the path is written with no features, which ends cycles; the reader
        // makes a new, empty object of that class.
        if (writing.path.containsKey(object)) {
            return;
        }
        writing.path.put(object, Boolean.TRUE);
        // The answer is cached per package in writing.
        boolean olderClient = writing.clientHasOlderModel(eClass.getEPackage());
        for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
            // Feature maps are never written; which other features go is decided by
            // MarshallerUtil.shouldBeMarshalled.
            if (feature.isDerived() || FeatureMapUtil.isFeatureMap(feature) || !MarshallerUtil.shouldBeMarshalled(object, feature)) {
                continue;
            }
            // The container is the object around this one, already being written above it.
            if (feature instanceof EReference && ((EReference) feature).isContainer()) {
                continue;
            }
            // For an older client, attributes its model version doesn't have are left out;
            // references are always written.
            if (olderClient && feature instanceof EAttribute) {
                IComponentElementDescriptor component = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(eClass.getEPackage().getNsURI());
                IModelElementDescriptor model = component == null ? null : component.getModelElementDescriptor(eClass.getEPackage().getNsURI());
                if (model != null && model.hasAttributeEvolved(feature.getEContainingClass().getInstanceTypeName(), feature.getName())) {
                    continue;
                }
            }
            Object value = object.eGet(feature);
            List<Object> values = new ArrayList<Object>();
            // One element per value; an empty list gives none and reads back as an empty list.
            if (feature.isMany()) {
                values.addAll((Collection<?>) value);
            } else {
                values.add(value);
            }
            for (Object member : values) {
                Element featureElement = child(element, null, feature.getName());
                // A null value is written nil; for a many-valued feature the reader drops it.
                if (member == null) {
                    featureElement.setAttribute(NIL, Boolean.TRUE.toString());
                } else if (feature instanceof EAttribute) {
                    // The data type's EMF conversion gives the text, and createFromString reads it
                    // back.
                    text(featureElement, EcoreUtil.convertToString(((EAttribute) feature).getEAttributeType(), member));
                } else {
                    // Referenced objects, contained or not, are nested in full, so the reader gets
                    // a new object, not a shared one.
                    writeEObject(featureElement, (EObject) member, writing);
                }
            }
        }
        // Removed after writing, so an object met on two separate branches is written in full on
        // both.
        writing.path.remove(object);
    }

    // ------------------------------------------------------------------ values: reading

    private Object readHolder(Element holder, Class<?> type) throws MarshallingException {
        // Only nil="true", in any case, counts; a missing attribute gives "" and reads as false.
        if (Boolean.parseBoolean(holder.getAttribute(NIL))) {
            return null;
        }
        List<Element> values = children(holder, VALUES);
        Element single = firstChild(holder, VALUE);
        // byte[] is one bytes value. A single value child is also accepted as a one-element array.
        if (type.isArray() && type != byte[].class) {
            if (single != null && values.isEmpty()) {
                values.add(single);
            }
            return readArray(values, type.getComponentType());
        }
        // An ArrayList whatever the declared collection type; elements are read for Object, so
        // they need their type attribute.
        if (Collection.class.isAssignableFrom(type)) {
            List<Object> list = new ArrayList<Object>();
            for (Element value : values) {
                list.add(readValue(value, Object.class));
            }
            if (single != null && values.isEmpty()) {
                list.add(readValue(single, Object.class));
            }
            return list;
        }
        if (single != null) {
            return readValue(single, type);
        }
        // Several values for a non-array type come back as Object[]; so does a holder with no
        // child when Object is expected, as an empty array or collection is written. Otherwise an
        // empty holder reads as null.
        if (!values.isEmpty() || children(holder, null).isEmpty() && type == Object.class) {
            return readArray(values, Object.class);
        }
        return null;
    }

    private Object readArray(List<Element> values, Class<?> componentType) throws MarshallingException {
        // The array has the declared component type, so primitive arrays are filled by unwrapping.
        Object array = Array.newInstance(componentType, values.size());
        for (int i = 0; i < values.size(); i++) {
            Object member = readValue(values.get(i), componentType);
            // Array.set would throw for null into a primitive array; this gives a clearer message
            // first.
            if (member == null && componentType.isPrimitive()) {
                throw new MarshallingException("A null element can't go into an array of " + componentType.getName()); //$NON-NLS-1$
            }
            try {
                Array.set(array, i, member);
            } catch (IllegalArgumentException e) {
                throw new MarshallingException("A value of " + member.getClass().getName() + " can't go into an array of " //$NON-NLS-1$ //$NON-NLS-2$
                        + componentType.getName(), e);
            }
        }
        return array;
    }

    private Object readValue(Element element, Class<?> declared) throws MarshallingException {
        if (Boolean.parseBoolean(element.getAttribute(NIL))) {
            return null;
        }
        // A missing type attribute gives "", and the kind then comes from the declared type.
        String type = element.getAttribute(TYPE);
        if (type.length() == 0) {
            type = kindOf(declared, element);
        }
        if ("eobject".equals(type)) { //$NON-NLS-1$
            return readEObject(element, null);
        }
        if ("array".equals(type)) { //$NON-NLS-1$
            // A declared array's component type wins over the class attribute; otherwise the
            // written class is loaded.
            Class<?> component = declared.isArray() ? declared.getComponentType() : loadClass(element.getAttribute(CLASS), declared);
            List<Object> list = new ArrayList<Object>();
            for (Element member : children(element, VALUES)) {
                list.add(readValue(member, component));
            }
            // A declared collection gets the list itself.
            if (Collection.class.isAssignableFrom(declared)) {
                return list;
            }
            Object array = Array.newInstance(component, list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, list.get(i));
            }
            return array;
        }
        // Control characters written as &#xN; are decoded back before parsing.
        String text = textOf(element);
        try {
            if ("string".equals(type)) { //$NON-NLS-1$
                // Strings are not trimmed, unlike every other kind.
                return text;
            } else if ("boolean".equals(type)) { //$NON-NLS-1$
                return Boolean.valueOf(text.trim());
            } else if ("int".equals(type)) { //$NON-NLS-1$
                return Integer.valueOf(text.trim());
            } else if ("long".equals(type)) { //$NON-NLS-1$
                return Long.valueOf(text.trim());
            } else if ("short".equals(type)) { //$NON-NLS-1$
                return Short.valueOf(text.trim());
            } else if ("byte".equals(type)) { //$NON-NLS-1$
                return Byte.valueOf(text.trim());
            } else if ("char".equals(type)) { //$NON-NLS-1$
                // Exactly one UTF-16 unit and not trimmed, so a space survives.
                if (text.length() != 1) {
                    throw new MarshallingException("Not one character: " + text); //$NON-NLS-1$
                }
                return Character.valueOf(text.charAt(0));
            } else if ("float".equals(type)) { //$NON-NLS-1$
                return Float.valueOf(text.trim());
            } else if ("double".equals(type)) { //$NON-NLS-1$
                return Double.valueOf(text.trim());
            } else if ("decimal".equals(type)) { //$NON-NLS-1$
                return new BigDecimal(text.trim());
            } else if ("biginteger".equals(type)) { //$NON-NLS-1$
                return new BigInteger(text.trim());
            } else if ("timestamp".equals(type)) { //$NON-NLS-1$
                return new Timestamp(Long.parseLong(text.trim()));
            } else if ("date".equals(type)) { //$NON-NLS-1$
                return new Date(Long.parseLong(text.trim()));
            } else if ("uuid".equals(type)) { //$NON-NLS-1$
                return UUID.valueOf(text.trim());
            } else if ("bytes".equals(type)) { //$NON-NLS-1$
                return Base64.getDecoder().decode(text.trim());
            } else if ("itemType".equals(type)) { //$NON-NLS-1$
                return ItemUtil.string2ItemType(text.trim());
            } else if ("enumerator".equals(type)) { //$NON-NLS-1$
                Class<?> enumeratorClass = loadClass(element.getAttribute(CLASS), declared);
                // The enumeration class must have a public static get(String) taking the literal;
                // null from it means an unknown literal.
                Method get = enumeratorClass.getMethod("get", String.class); //$NON-NLS-1$
                Object literal = get.invoke(null, text);
                if (literal == null) {
                    throw new MarshallingException("No literal " + text + " in " + enumeratorClass.getName()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return literal;
            } else if ("enum".equals(type)) { //$NON-NLS-1$
                // Enum.valueOf throws IllegalArgumentException for an unknown name, wrapped below.
                return enumConstant(loadClass(element.getAttribute(CLASS), declared), text.trim());
            }
        } catch (MarshallingException e) {
            // MarshallingException passes through; any other failure (number format, base64,
            // reflection) is wrapped with the kind and the text.
            throw e;
        } catch (Exception e) {
            throw new MarshallingException("Can't read the " + type + " value \"" + text + "\"", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // Reached for a type attribute that names no known kind.
        throw new MarshallingException("Unknown kind of value: " + type); //$NON-NLS-1$
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumConstant(Class<?> enumClass, String name) {
        return Enum.valueOf((Class) enumClass, name);
    }

    /** The kind of a value written without a type attribute, from the type it is read for. */
    private static String kindOf(Class<?> declared, Element element) throws MarshallingException {
        // An eclass attribute decides even when the declared type is not an EObject type.
        if (element.hasAttribute(ECLASS) || EObject.class.isAssignableFrom(declared)) {
            return "eobject"; //$NON-NLS-1$
        }
        // Primitive declared types are matched as their wrappers.
        Class<?> type = declared.isPrimitive() ? wrapperOf(declared) : declared;
        Object[][] kinds = { { String.class, "string" }, { Boolean.class, "boolean" }, { Integer.class, "int" }, { Long.class, "long" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                { Short.class, "short" }, { Byte.class, "byte" }, { Character.class, "char" }, { Float.class, "float" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                { Double.class, "double" }, { BigDecimal.class, "decimal" }, { BigInteger.class, "biginteger" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                { Timestamp.class, "timestamp" }, { Date.class, "date" }, { UUID.class, "uuid" }, { byte[].class, "bytes" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                { IItemType.class, "itemType" } }; //$NON-NLS-1$
        for (Object[] kind : kinds) {
            // Exact class match, not assignability.
            if (type == kind[0]) {
                return (String) kind[1];
            }
        }
        if (type.isArray() || Collection.class.isAssignableFrom(type)) {
            return "array"; //$NON-NLS-1$
        }
        if (type.isEnum()) {
            // Writes the class attribute into the element being read, so the enum branch of
            // readValue finds the declared class.
            element.setAttribute(CLASS, type.getName());
            return "enum"; //$NON-NLS-1$
        }
        if (Enumerator.class.isAssignableFrom(type)) {
            element.setAttribute(CLASS, type.getName());
            return "enumerator"; //$NON-NLS-1$
        }
        // A value read for Object without a type is taken as its text.
        if (type == Object.class) {
            return "string"; //$NON-NLS-1$
        }
        throw new MarshallingException("Can't tell how to read a value of " + declared.getName()); //$NON-NLS-1$
    }

    private static Class<?> wrapperOf(Class<?> primitive) {
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == char.class) return Character.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        return primitive;
    }

    private EObject readEObject(Element element, EClass defaultClass) throws MarshallingException {
        // eclass wins over the reference type, so objects of subclasses come back as such.
        EClass eClass = element.hasAttribute(ECLASS) ? eClassOf(element.getAttribute(ECLASS)) : defaultClass;
        if (eClass == null) {
            throw new MarshallingException("The class of <" + element.getNodeName() + "> is not given"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        EObject object = EcoreUtil.create(eClass);
        for (Element featureElement : children(element, null)) {
            // Features are found by element name.
            EStructuralFeature feature = eClass.getEStructuralFeature(localNameOf(featureElement));
            // Unchangeable and derived features are skipped too, as they can't be set.
            if (feature == null || !feature.isChangeable() || feature.isDerived()) {
                // a feature this side's model doesn't have (a newer model on the other side)
                continue;
            }
            Object value;
            if (Boolean.parseBoolean(featureElement.getAttribute(NIL))) {
                value = null;
            } else if (feature instanceof EAttribute) {
                try {
                    // An empty element reads as "" and goes to createFromString like any other
                    // text.
                    value = EcoreUtil.createFromString(((EAttribute) feature).getEAttributeType(), textOf(featureElement));
                } catch (RuntimeException e) {
                    throw new MarshallingException("Can't read the value of " + eClass.getName() + '.' + feature.getName(), e); //$NON-NLS-1$
                }
            } else {
                // Every referenced object is created new, even when the same one was written
                // twice.
                value = readEObject(featureElement, ((EReference) feature).getEReferenceType());
            }
            if (feature.isMany()) {
                // A nil entry of a many-valued feature is dropped.
                if (value != null) {
                    @SuppressWarnings("unchecked")
                    List<Object> list = (List<Object>) object.eGet(feature);
                    list.add(value);
                }
            } else {
                // A later element for a single-valued feature replaces an earlier one.
                object.eSet(feature, value);
            }
        }
        // After the features, so the state id read from the message is set when it is kept as the
        // predecessor.
        if (object instanceof Item && Boolean.parseBoolean(element.getAttribute(WORKING_COPY))) {
            ((Item) object).setWorkingCopy(true);
            // a working copy keeps the state id of the state it was taken from: its predecessor
            if (object instanceof Auditable) {
                ((Auditable) object).setWorkingCopyPredecessor(((Item) object).getStateId());
            }
        }
        return object;
    }

    private static EClass eClassOf(String typeName) throws MarshallingException {
        // The last '#' splits. Example: "ns#Item" gives package "ns" and class "Item".
        int hash = typeName.lastIndexOf('#');
        EPackage ePackage = hash < 0 ? null : EPackage.Registry.INSTANCE.getEPackage(typeName.substring(0, hash));
        EClassifier classifier = ePackage == null ? null : ePackage.getEClassifier(typeName.substring(hash + 1));
        if (!(classifier instanceof EClass)) {
            throw new MarshallingException("Unknown class " + typeName); //$NON-NLS-1$
        }
        return (EClass) classifier;
    }

    private static Class<?> loadClass(String name, Class<?> declared) throws MarshallingException {
        // No class attribute: the declared type is used as is.
        if (name == null || name.length() == 0) {
            return declared;
        }
        // Tried in order: the declared type's loader, the thread's context loader, then this
        // class's; classes are loaded without being initialised.
        List<ClassLoader> loaders = new ArrayList<ClassLoader>();
        if (declared != null && declared.getClassLoader() != null) {
            loaders.add(declared.getClassLoader());
        }
        if (Thread.currentThread().getContextClassLoader() != null) {
            loaders.add(Thread.currentThread().getContextClassLoader());
        }
        loaders.add(WebServicesMarshaller.class.getClassLoader());
        for (ClassLoader loader : loaders) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                // try the next loader
            }
        }
        throw new MarshallingException("Unknown class " + name); //$NON-NLS-1$
    }

    private static ClassLoader classLoaderOf(Class<?> type) {
        if (type != null && type.getClassLoader() != null) {
            return type.getClassLoader();
        }
        // Bootstrap classes such as Object have a null loader; this class's loader is used then.
        return WebServicesMarshaller.class.getClassLoader();
    }

    private static Object nullToDefault(Object value, Class<?> type) {
        // Non-primitive types and void keep null.
        if (value != null || !type.isPrimitive() || type == void.class) {
            return value;
        }
        if (type == boolean.class) return Boolean.FALSE;
        if (type == char.class) return Character.valueOf('\0');
        if (type == long.class) return Long.valueOf(0L);
        if (type == float.class) return Float.valueOf(0f);
        if (type == double.class) return Double.valueOf(0d);
        if (type == short.class) return Short.valueOf((short) 0);
        if (type == byte.class) return Byte.valueOf((byte) 0);
        // Only int is left.
        return Integer.valueOf(0);
    }

    // ------------------------------------------------------------------ values: JSON

    private void putJSONValue(JSONObject holder, Object value) {
        if (value == null) {
            // Null goes in the value member.
            holder.put(VALUE, null);
        } else if (isMultiple(value)) {
            JSONArray values = new JSONArray();
            for (Object element : elementsOf(value)) {
                // Each element is converted on its own, so an object met in two elements is
                // written in full in both.
                values.add(jsonMarshaller.marshalObjectToJSON(element));
            }
            holder.put(VALUES, values);
        } else {
            holder.put(VALUE, jsonMarshaller.marshalObjectToJSON(value));
        }
    }

    private Object readJSONHolder(JSONObject holder, Class<?> type) throws MarshallingException {
        if (holder.get(VALUES) instanceof JSONArray) {
            JSONArray values = (JSONArray) holder.get(VALUES);
            // Non-array types, collections among them, get a list.
            Class<?> component = type.isArray() ? type.getComponentType() : Object.class;
            List<Object> list = new ArrayList<Object>();
            for (Object value : values) {
                list.add(fromJSON(value, component));
            }
            if (!type.isArray()) {
                return list;
            }
            Object array = Array.newInstance(component, list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, list.get(i));
            }
            return array;
        }
        return fromJSON(holder.get(VALUE), type);
    }

    private Object fromJSON(Object json, Class<?> type) throws MarshallingException {
        if (json == null) {
            return null;
        }
        if (json instanceof JSONObject || json instanceof JSONArray) {
            // Objects and arrays are read by the JSON marshaller, without the expected type.
            return jsonMarshaller.demarshalJSONToObject(json);
        }
        // Primitive types are matched as their wrappers.
        Class<?> target = type.isPrimitive() ? wrapperOf(type) : type;
        if (target.isInstance(json)) {
            return json;
        }
        String text = String.valueOf(json);
        try {
            if (target == UUID.class) return UUID.valueOf(text);
            // Numbers are converted to the expected width; a string for a number type throws
            // ClassCastException, wrapped below. Example: 2.9 for an int gives 2.
            if (target == Integer.class) return Integer.valueOf(((Number) json).intValue());
            if (target == Long.class) return Long.valueOf(((Number) json).longValue());
            if (target == Double.class) return Double.valueOf(((Number) json).doubleValue());
            if (target == Float.class) return Float.valueOf(((Number) json).floatValue());
            if (target == Short.class) return Short.valueOf(((Number) json).shortValue());
            if (target == Byte.class) return Byte.valueOf(((Number) json).byteValue());
            if (target == BigDecimal.class) return new BigDecimal(text);
            // true only for "true", in any case.
            if (target == Boolean.class) return Boolean.valueOf(text);
            if (target == Timestamp.class) return new Timestamp(parseJSONTime(json));
            if (target == Date.class) return new Date(parseJSONTime(json));
            if (target == String.class) return text;
        } catch (RuntimeException e) {
            throw new MarshallingException("Can't read \"" + text + "\" as " + target.getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Types not listed keep the parsed JSON value.
        return json;
    }

    private static long parseJSONTime(Object json) {
        // A number is milliseconds since 1970; text is the form AttributeValueMarshaller writes.
        // Example: "1970-01-01T00:00:01.000Z" gives 1000.
        if (json instanceof Number) {
            return ((Number) json).longValue();
        }
        // A new format per call, as SimpleDateFormat is not thread-safe.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        try {
            return format.parse(String.valueOf(json)).getTime();
        } catch (java.text.ParseException e) {
            // Unchecked, so fromJSON wraps it as a MarshallingException.
            throw new IllegalArgumentException(e);
        }
    }
}
