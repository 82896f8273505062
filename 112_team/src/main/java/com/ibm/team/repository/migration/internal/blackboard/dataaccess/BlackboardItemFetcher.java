package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMarshaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

/**
 * Reads the object stored in the first row of a blackboard query whose columns are the value
 * encoding and the value (a document, see {@link AbstractRow#ENCODING_RAW} and
 * {@link AbstractRow#ENCODING_GZIP}); no row, or a NULL value, gives <code>null</code>.
 */
public class BlackboardItemFetcher {

    private final DocumentMarshaller marshaller;
    protected final ResultSet resultSet;
    private Object encodedObject;

    public BlackboardItemFetcher(DocumentMarshaller marshaller, ResultSet resultSet) {
        this.marshaller = marshaller;
        this.resultSet = resultSet;
    }

    /**
     * Call before getEncodedObject, which returns null until then.
     */
    public void execute() throws InternalRepositoryException {
        try {
            // Only the first row is read and any further rows are ignored; with no row,
            // encodedObject stays null.
            if (resultSet.next()) {
                encodedObject = readRow();
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Reads the object of the current row.
     */
    protected Object readRow() throws SQLException, InternalRepositoryException {
        // By default the encoding is in column 1 and the bytes are in column 2; subclasses with
        // other layouts override this.
        return readDocument(1);
    }

    /**
     * Reads the document whose encoding is in the given column and whose bytes are in the next.
     */
    protected Object readDocument(int encodingColumn) throws SQLException, InternalRepositoryException {
        int encoding = resultSet.getInt(encodingColumn);
        byte[] bytes = resultSet.getBytes(encodingColumn + 1);
        // A NULL value column yields null without looking at the encoding.
        if (bytes == null) {
            return null;
        }
        try {
            InputStream in = new ByteArrayInputStream(bytes);
            // Any encoding other than gzip is read as uncompressed bytes.
            if (encoding == AbstractRow.ENCODING_GZIP) {
                in = new GZIPInputStream(in);
            }
            return marshaller.demarshalInputStreamToObject(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new InternalRepositoryException(e.getMessage(), e);
        } catch (MarshallingException e) {
            throw new InternalRepositoryException(e.getMessage(), e);
        }
    }

    public Object getEncodedObject() {
        return encodedObject;
    }
}
