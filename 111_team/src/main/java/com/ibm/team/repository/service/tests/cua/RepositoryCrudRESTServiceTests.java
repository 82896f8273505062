/*
 * Verifies that when ServerDescriptionService's server.jts.url property points to another server,
 * repository CRUD requests are sent there instead of being handled. Each test runs with that
 * property set to DUMMY_SERVER_URL through @ModifiedProperty, and acts on the TestJazzGuest1
 * contributor looked up in setUp. Two tests call the CRUD service directly and expect a
 * ContentMovedException whose content URI starts with the dummy URL. Three tests send raw HTTP
 * DELETE, POST and PUT requests and expect a 301 status with a single Location header under that
 * URL. marshallItem and getMarshallerType turn an item into the JSON body for the POST and PUT
 * requests.
 */
package com.ibm.team.repository.service.tests.cua;

import com.ibm.team.repository.common.ContentMovedException;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.serialize.ISerializer2;
import com.ibm.team.repository.common.tests.ModifiedProperty;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.service.ICrudService;
import com.ibm.team.repository.service.internal.ServerDescriptionService;
import com.ibm.team.repository.service.internal.crud.CrudServiceRegistry;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class RepositoryCrudRESTServiceTests extends AbstractRepositoryServiceTest {

    /**
     * CRUD service registered for the com.ibm.team.repository component, looked up again in each
     * setUp.
     */
    private ICrudService service;

    /**
     * Existing test user TestJazzGuest1 whose item the tests update, delete or address; setUp
     * fails the test if the user cannot be found.
     */
    private IContributor contrib = null;

    /**
     * Value given to server.jts.url by every test; the .example domain is reserved, so this host
     * never names a real server, and each assertion checks that redirect targets start with this
     * string.
     */
    public final static String DUMMY_SERVER_URL = "https://illegal.address.example:9443/jazz";

    public RepositoryCrudRESTServiceTests(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
        service = (ICrudService) CrudServiceRegistry.INSTANCE.getCrudServiceByComponent("com.ibm.team.repository");
        contrib = findTestUser("TestJazzGuest1");
        assertNotNull("contrib can not be null", contrib);
    }

    /**
     * Check when JTS is changed to an invalid server, can still throw out ContentMovedException
     * to send user back to correct place
     */
    @ModifiedProperty(serviceClass=ServerDescriptionService.class, propertyName="server.jts.url", propertyValue = DUMMY_SERVER_URL)
    public void testUpdateItem() throws Exception {
        
        // With the JTS URL moved, updateItem must throw ContentMovedException. Any other exception
        // fails the test, and a normal return leaves exception null, so the first assertion fails.
        IItem wc = contrib.getWorkingCopy();
        ContentMovedException exception = null;
        try {
            service.updateItem(wc, null);
        } catch (ContentMovedException e) {
            exception = e;
        }
        assertNotNull("ContentMovedException must be thrown", exception);
        assertNotNull("Content URL no specified", exception.getContentURI());
        assertTrue(exception.getContentURI().toString().startsWith(DUMMY_SERVER_URL));
    }

    @ModifiedProperty(serviceClass=ServerDescriptionService.class, propertyName="server.jts.url", propertyValue = DUMMY_SERVER_URL)
    public void testDeleteItem() throws Exception {
        // Same pattern as testUpdateItem, but the item is deleted by its handle rather than
        // updated through a working copy.
        IItemHandle handle = contrib.getItemHandle();
        ContentMovedException exception = null;
        try {
            service.deleteItem(handle, null);
        } catch (ContentMovedException e) {
            exception = e;
        }
        assertNotNull("ContentMovedException must be thrown", exception);
        assertNotNull("Content URL no specified", exception.getContentURI());
        assertTrue(exception.getContentURI().toString().startsWith(DUMMY_SERVER_URL));
    }

    @ModifiedProperty(serviceClass=ServerDescriptionService.class, propertyName="server.jts.url", propertyValue = DUMMY_SERVER_URL)
    public void testDeleteItemUsingHttp() throws Exception {

        IItemHandle handle = contrib.getItemHandle();
        // Builds the absolute URI of the contributor item under this repository's URL, so the
        // DELETE reaches this server, which is expected to redirect it.
        Location itemLocation = Location.itemLocation(handle, getRepositoryURL());
        String locationString = itemLocation.toAbsoluteUri().toString();
        HttpClient httpClient = HttpClientUtil.createTrustingClient();
        HttpDelete delete = new HttpDelete(locationString);
        HttpResponse response = httpClient.execute(delete);
        // 301 Moved Permanently is required, and the response must carry exactly one Location
        // header.
        assertEquals(301, response.getStatusLine().getStatusCode());
        Header[] headers = response.getHeaders("Location");
        assertTrue(headers.length == 1);

        String headerValue = headers[0].getValue();
        assertNotNull(headerValue);
        assertTrue(headerValue.startsWith(DUMMY_SERVER_URL));
        // An item request must redirect to a location containing itemName, unlike the create test,
        // which expects itemCol for a collection.
        assertTrue(headerValue.contains("itemName"));
    }

    @ModifiedProperty(serviceClass=ServerDescriptionService.class, propertyName="server.jts.url", propertyValue = DUMMY_SERVER_URL)
    public void testCreateItemUsingHttp() throws Exception {
        // Targets the contributor collection URL, with both optional arguments null, because a
        // create POSTs to the collection rather than to an item.
        String url =  Location.collectionLocation(IContributor.ITEM_TYPE, getRepositoryURL(), null, null).toAbsoluteUri().toString();
        // A new, unsaved contributor supplies the request body.
        IContributor contributor = getUnsavedNewContrib();

        HttpClient httpClient = HttpClientUtil.createTrustingClient();

        HttpPost post = new HttpPost(url);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Serializes the contributor as JSON in UTF-8 into memory; the buffered output then
        // becomes the string body.
        marshallItem(contributor, HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, outputStream);
        String json = outputStream.toString();

        // The entity is encoded as UTF-8 and labelled with a matching JSON content type, so the
        // declared charset agrees with the bytes sent.
        StringEntity entity = new StringEntity(json, HttpUtil.CharsetEncoding.UTF8.name());
        entity.setContentType(HttpUtil.contentTypeHeader(HttpUtil.MediaType.JSON.toString(), HttpUtil.CharsetEncoding.UTF8.toString()));
        post.setEntity(entity);

        HttpResponse response = httpClient.execute(post);
        assertEquals(301, response.getStatusLine().getStatusCode());
        Header[] headers = response.getHeaders("Location");
        assertTrue(headers.length == 1);

        String headerValue = headers[0].getValue();
        assertNotNull(headerValue);
        assertTrue(headerValue.startsWith(DUMMY_SERVER_URL));
        // A create redirects to a collection location, which contains itemCol rather than
        // itemName.
        assertTrue(headerValue.contains("itemCol"));
    }

    @ModifiedProperty(serviceClass=ServerDescriptionService.class, propertyName="server.jts.url", propertyValue = DUMMY_SERVER_URL)
    public void testUpdateItemUsingHttp() throws Exception {
        IItem item = contrib.getWorkingCopy();
        // Builds the item's location from the working copy; the PUT is sent to its absolute URI
        // with the item serialized as JSON.
        Location location = Location.namedLocation(item, getRepositoryURL());
        HttpClient httpClient = HttpClientUtil.createTrustingClient();

        HttpPut put = new HttpPut(location.toAbsoluteUri().toString());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        marshallItem(item, HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, outputStream);
        String json = outputStream.toString();

        StringEntity entity = new StringEntity(json, HttpUtil.CharsetEncoding.UTF8.name());
        entity.setContentType(HttpUtil.contentTypeHeader(HttpUtil.MediaType.JSON.toString(), HttpUtil.CharsetEncoding.UTF8.toString()));
        put.setEntity(entity);

        HttpResponse response = httpClient.execute(put);
        assertEquals(301, response.getStatusLine().getStatusCode());
        Header[] headers = response.getHeaders("Location");
        assertTrue(headers.length == 1);

        String headerValue = headers[0].getValue();
        assertNotNull(headerValue);
        assertTrue(headerValue.startsWith(DUMMY_SERVER_URL));
        assertTrue(headerValue.startsWith(DUMMY_SERVER_URL));
        assertTrue(headerValue.contains("itemName"));
    }

    /**
     * Writes the item to output in the given media type and charset. JSON goes through an
     * ISerializer2 writing to a charset-specific writer; every other type goes through the
     * Marshaller that getMarshallerType chooses, which writes bytes directly using the charset.
     */
    private void marshallItem(IItem item, MediaType mimeType, CharsetEncoding charset, OutputStream output) 
        throws MarshallingException, UnsupportedEncodingException, TeamRepositoryException, IOException {
        if (mimeType == MediaType.JSON) {
            ISerializer2 serializer = ISerializer2.FACTORY.newInstance(mimeType, true, null);
            serializer.serialize(item, HttpUtil.createWriter(output, charset));
        } else {
            MarshallerType marshallerType = getMarshallerType(mimeType);
            Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(marshallerType);
            marshaller.marshalObjectToOutputStream(item, output, charset.toCharset());
        }
    }

    /**
     * Maps a media type to a marshaller type: JSON to JSON_LITERAL, and XML, TEXT or ANY to
     * EOBJECT_LITERAL. A null type or any other type throws IllegalArgumentException; for example,
     * a type whose string form is X produces the message MimeType 'X' not supported.
     */
    private MarshallerType getMarshallerType(MediaType mimeType) {
        if (mimeType == null) {
            throw new IllegalArgumentException("mimeType must not be null"); //$NON-NLS-1$
        }
        MarshallerType marshallerType = null;
        if (mimeType == MediaType.JSON) {
            marshallerType = MarshallerType.JSON_LITERAL;
        } else if (mimeType == MediaType.XML || mimeType == MediaType.TEXT || mimeType == MediaType.ANY) {
            marshallerType = MarshallerType.EOBJECT_LITERAL;
        } else {
            throw new IllegalArgumentException(String.format("MimeType '%s' not supported", mimeType));
        }
        return marshallerType;
    }
}
