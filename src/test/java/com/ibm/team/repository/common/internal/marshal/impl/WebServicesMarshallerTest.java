package com.ibm.team.repository.common.internal.marshal.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.util.MarshallerUtil;
import com.ibm.team.repository.common.transport.internal.services.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xmlsoap.schemas.soap.envelope.Envelope;

class WebServicesMarshallerTest {

    private final WebServicesMarshaller marshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);

    private static EAnnotation annotation() {
        EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
        annotation.setSource("http://example.org/source");
        annotation.getDetails().put("a", "1 < 2 & \u0001");
        annotation.getDetails().put("b", "two");
        return annotation;
    }

    @Test
    void callArrivesWithItsArguments() throws Exception {
        UUID id = UUID.generate();
        Class<?>[] types = { String.class, int.class, Object[].class, UUID[].class, String.class };
        Object[] args = { "a <b> & \u0002c", 42, new Object[] { "x", 7L, new Timestamp(1234L), Boolean.TRUE }, new UUID[] { id }, null };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.marshalServiceRequest("queryItems", "com.example.IQueryService", types, args, WebServicesMarshaller.MARSHAL_XML, out);

        Request request = marshaller.demarshalInputStreamToServiceRequest(new ByteArrayInputStream(out.toByteArray()), StandardCharsets.UTF_8);
        assertEquals("queryItems", request.getMethod());
        assertEquals("com.example.IQueryService", request.getInterface());
        Object[] read = marshaller.getRequestParameters(request, types);
        assertEquals(args[0], read[0]);
        assertEquals(42, read[1]);
        assertArrayEquals((Object[]) args[2], (Object[]) read[2]);
        assertArrayEquals(new UUID[] { id }, (UUID[]) read[3]);
        assertNull(read[4]);
    }

    @Test
    void answerIsReadBackAndFoundWhereOtherClientsLookForIt() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.marshalServiceResponse("getAnnotation", "com.example.IService", EAnnotation.class, annotation(), WebServicesMarshaller.MARSHAL_XML, out,
                StandardCharsets.UTF_8);

        Envelope envelope = (Envelope) marshaller.demarshalInputStreamToObject(new ByteArrayInputStream(out.toByteArray()));
        assertNull(envelope.getBody().getFault());
        assertEquals("getAnnotation", envelope.getBody().getResponse().getMethod());
        Object value = marshaller.getResponseReturnValue(envelope.getBody().getResponse(), EAnnotation.class);
        assertTrue(EcoreUtil.equals(annotation(), (EAnnotation) value));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return "http://schemas.xmlsoap.org/soap/envelope/";
            }

            public String getPrefix(String uri) {
                return "soapenv";
            }

            public java.util.Iterator<String> getPrefixes(String uri) {
                return java.util.Collections.singletonList("soapenv").iterator();
            }
        });
        assertEquals("http://example.org/source", xpath.evaluate("/soapenv:Envelope/soapenv:Body/response/returnValue/value/source", document));
    }

    @Test
    void arraysNullsAndPrimitivesComeBackForTheirTypes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.marshalServiceResponse("ids", "I", long[].class, new long[] { 3L, 4L }, WebServicesMarshaller.MARSHAL_XML, out, null);
        Envelope envelope = (Envelope) marshaller.demarshalInputStreamToObject(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(new long[] { 3L, 4L }, (long[]) marshaller.getResponseReturnValue(envelope.getBody().getResponse(), long[].class));

        out = new ByteArrayOutputStream();
        marshaller.marshalServiceResponse("count", "I", int.class, null, WebServicesMarshaller.MARSHAL_XML, out, null);
        envelope = (Envelope) marshaller.demarshalInputStreamToObject(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(0, marshaller.getResponseReturnValue(envelope.getBody().getResponse(), int.class));
    }

    @Test
    void jsonAnswerIsReadForTheExpectedType() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UUID id = UUID.generate();
        marshaller.marshalServiceResponse("id", "I", UUID.class, id, WebServicesMarshaller.MARSHAL_JSON, out, StandardCharsets.UTF_8);
        assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("\"soapenv:Body\""));
        assertEquals(id, marshaller.demarshalInputStreamToReturnValue(new ByteArrayInputStream(out.toByteArray()), StandardCharsets.UTF_8, UUID.class,
                WebServicesMarshaller.MARSHAL_JSON));
    }

    @Test
    void jsonListOfObjectsIsReadBackAsObjects() throws Exception {
        Marshaller json = MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.JSON_LITERAL);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        json.marshalObjectToOutputStream(List.of(annotation()), out, StandardCharsets.UTF_8);
        List<?> read = (List<?>) json.demarshalInputStreamToObject(new ByteArrayInputStream(out.toByteArray()), StandardCharsets.UTF_8);
        assertTrue(EcoreUtil.equals(annotation(), (EAnnotation) read.get(0)));
    }

    @Test
    void faultCarriesTheExceptionAndItsData() throws Exception {
        TeamRepositoryException failure = new TeamRepositoryException("no such item");
        failure.setData(annotation());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.marshalServiceFault("fetch", "I", failure, out, null);

        Envelope envelope = (Envelope) marshaller.demarshalInputStreamToObject(new ByteArrayInputStream(out.toByteArray()));
        assertNull(envelope.getBody().getResponse());
        Throwable decoded = MarshallerUtil.decodeFault(envelope.getBody().getFault(), getClass().getClassLoader());
        assertInstanceOf(TeamRepositoryException.class, decoded);
        assertEquals("no such item", decoded.getMessage());
        assertTrue(EcoreUtil.equals(annotation(), (EAnnotation) ((TeamRepositoryException) decoded).getData()));

        MarshallingException thrown = assertThrows(MarshallingException.class, () -> marshaller.demarshalInputStreamToReturnValue(
                new ByteArrayInputStream(out.toByteArray()), null, String.class, WebServicesMarshaller.MARSHAL_XML));
        assertInstanceOf(TeamRepositoryException.class, thrown.getCause());
    }

    @Test
    void valueThatCannotBeSentBecomesAFault() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.marshalServiceResponse("get", "I", Object.class, new Object(), WebServicesMarshaller.MARSHAL_XML, out, null, null, true);
        Envelope envelope = (Envelope) marshaller.demarshalInputStreamToObject(new ByteArrayInputStream(out.toByteArray()));
        assertNotNull(envelope.getBody().getFault());
        assertInstanceOf(TeamRepositoryException.class, MarshallerUtil.decodeFault(envelope.getBody().getFault(), getClass().getClassLoader()));
    }

    @Test
    void callWithTheWrongNumberOfArgumentsIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.marshalServiceRequest("m", "I", new Class<?>[] { String.class }, new Object[] { "a" }, 0, out);
        Request request = marshaller.demarshalInputStreamToServiceRequest(new ByteArrayInputStream(out.toByteArray()), null);
        assertThrows(MarshallingException.class, () -> marshaller.getRequestParameters(request, new Class<?>[] { String.class, int.class }));
    }
}
