package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.internal.JSONSerializer;
import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes items, virtual resources, model objects and exceptions in a media type (JSON) for REST
 * responses; references to items become their URIs through an {@link IURISerializer}.
 */
public interface ISerializer2 {

    /**
     * Makes serializers.
     */
    public interface IFactory {
        /**
         * A serializer for the media type (JSON; plain text and "any" are written as JSON).
         *
         * @throws IllegalArgumentException for a media type with no serializer
         */
        ISerializer2 newInstance(HttpUtil.MediaType mediaType, boolean prettyPrint, IURISerializer uriSerializer);

        /**
         * As {@link #newInstance(HttpUtil.MediaType, boolean, IURISerializer)}; the repository URI
         * is not needed (URIs come from the URI serializer).
         */
        ISerializer2 newInstance(HttpUtil.MediaType mediaType, String repoUri, boolean prettyPrint, IURISerializer uriSerializer);
    }

    /**
     * Only JSON is produced: JSON, application JSON, plain text and "any" all get a JSON
     * serializer.
     */
    public static final IFactory FACTORY = new IFactory() {
        // The repository URI is ignored; this delegates to the three-argument form.
        public ISerializer2 newInstance(HttpUtil.MediaType mediaType, String repoUri, boolean prettyPrint, IURISerializer uriSerializer) {
            return newInstance(mediaType, prettyPrint, uriSerializer);
        }

        public ISerializer2 newInstance(HttpUtil.MediaType mediaType, boolean prettyPrint, IURISerializer uriSerializer) {
            // Media types are compared with ==, so only these constants match; any other type, or
            // null, ends in the exception below.
            if (mediaType == HttpUtil.MediaType.JSON || mediaType == HttpUtil.MediaType.APP_JSON || mediaType == HttpUtil.MediaType.TEXT_PLAIN
                    || mediaType == HttpUtil.MediaType.ANY) {
                // The serializer is always made with the JSON type, whatever type was asked for.
                return new JSONSerializer(HttpUtil.MediaType.JSON, prettyPrint, uriSerializer);
            }
            throw new IllegalArgumentException("No serializer for the media type " + mediaType); //$NON-NLS-1$
        }
    };

    void serialize(IItem item, Writer target) throws TeamRepositoryException, IOException;

    void serialize(IVirtual item, Writer target) throws TeamRepositoryException, IOException;

    void serialize(List<IItem> items, Writer target) throws TeamRepositoryException, IOException;

    /**
     * This has its own name because a second serialize(List) would have the same erasure as
     * serialize(List<IItem>) and would not compile.
     */
    void serializeVirtuals(List<IVirtual> items, Writer target) throws TeamRepositoryException, IOException;

    /**
     * Writes a list of items, virtual resources and other values.
     */
    void serializeList(List items, Writer target) throws TeamRepositoryException, IOException;

    void serialize(EObject object, Writer target) throws TeamRepositoryException, IOException;

    /**
     * Writes an exception (class, HTTP code, message, stack trace unless the server hides them,
     * causes and attached data).
     */
    void serializeException(Throwable exception, Integer code, Writer target) throws TeamRepositoryException, IOException;
}
