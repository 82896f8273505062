/*
 * Reads a request body into a model object. deserialize checks its arguments and picks the JSON
 * marshaller when the content type's media type names JSON, or the EObject marshaller otherwise.
 * It decodes with the request's character encoding, or UTF-8 when none is set, and closes the
 * request stream whatever the outcome. The service given to the constructor is only held for
 * subclasses, through getCrudService.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * A base implementation of ICrudDeserializer for a CRUD service: the body is read with the
 * marshaller of its content type (JSON, or the model's XML form for XML and anything else), the
 * counterpart of the marshallers {@link BaseCrudSerializer} writes with.
 */
public class BaseCrudDeserializer implements ICrudDeserializer {

    private final ICrudService crudService;

    /**
     * A null service is rejected here, so getCrudService never answers null.
     */
    protected BaseCrudDeserializer(ICrudService crudService) {
        if (crudService == null) {
            throw new IllegalArgumentException("crudService must not be null"); //$NON-NLS-1$
        }
        this.crudService = crudService;
    }

    protected ICrudService getCrudService() {
        return crudService;
    }

    public Object deserialize(HttpServletRequest request, Location loc) throws TeamRepositoryException, IOException {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
        }
        if (loc == null) {
            throw new IllegalArgumentException("loc must not be null"); //$NON-NLS-1$
        }
        // For example, "application/json; charset=UTF-8" takes the JSON marshaller, while a
        // missing content type or "text/xml" takes the EObject marshaller.
        MarshallerType marshallerType = isJson(request.getContentType()) ? MarshallerType.JSON_LITERAL : MarshallerType.EOBJECT_LITERAL;
        String encoding = request.getCharacterEncoding();
        // Charset.forName throws for an unknown or illegal encoding name, and it does so before
        // the input stream is taken.
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        InputStream in = request.getInputStream();
        try {
            return MarshalFactory.eINSTANCE.getMarshaller(marshallerType).demarshalInputStreamToObject(in, charset);
        } catch (MarshallingException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        } finally {
            // The stream is closed on success and on failure alike.
            in.close();
        }
    }

    private static boolean isJson(String contentType) {
        if (contentType == null) {
            return false;
        }
        // Only the text before the first ';' counts, so parameters such as charset are ignored.
        // For example, " Application/JSON ;q=1" becomes "Application/JSON", which the
        // case-insensitive tests match through the "/json" suffix.
        String mediaType = contentType.split(";")[0].trim(); //$NON-NLS-1$
        return MediaType.JSON.toString().equalsIgnoreCase(mediaType) || MediaType.APP_JSON.toString().equalsIgnoreCase(mediaType)
                || mediaType.toLowerCase().endsWith("/json"); //$NON-NLS-1$
    }
}
