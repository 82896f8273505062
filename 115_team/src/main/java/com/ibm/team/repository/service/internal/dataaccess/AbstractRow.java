package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.zip.GZIPOutputStream;

import org.eclipse.emf.ecore.EObject;

/**
 * Base of the rows: keeps the item the row belongs to and offers setters that bind parameters and
 * report which column failed, and the usual checks of the number of rows changed. By default a row
 * runs as written (no rewrite), in batches, and must change exactly one row.
 */
public abstract class AbstractRow implements IRow {

    /**
     * {0} is the parameter index and {1} the column name, matching the arguments of failed().
     */
    private static final String FAILED_TO_SET_MSG = "Failed to set parameter {0} ({1}) of the statement"; //$NON-NLS-1$
    private static final String NOT_FOUND_MSG = "No row found for {0}"; //$NON-NLS-1$
    private static final String STALE_MSG = "The row of {0} was changed or removed by another transaction"; //$NON-NLS-1$
    private static final String TOO_MANY_MSG = "{0} rows changed where one was expected for {1}"; //$NON-NLS-1$
    private static final String DOCUMENT_MSG = "Failed to write the document of {0}"; //$NON-NLS-1$

    /** Encoding of a document stored as written (VAL_ENCODING 1). */
    public static final int ENCODING_RAW = 1;

    /** Encoding of a document stored gzip-compressed (VAL_ENCODING 2). */
    public static final int ENCODING_GZIP = 2;

    /**
     * The item the row belongs to; may be <code>null</code>.
     */
    protected final ItemHandle handle;

    protected AbstractRow(ItemHandle handle) {
        this.handle = handle;
    }

    /**
     * The row belongs to the item that is, or contains, the object.
     */
    protected AbstractRow(EObject object) {
        this(owningItem(object));
    }

    /**
     * Walks up the containers; the nearest ItemHandle wins. A detached object with no item above
     * it gives a null handle.
     */
    private static ItemHandle owningItem(EObject object) {
        for (EObject o = object; o != null; o = o.eContainer()) {
            if (o instanceof ItemHandle) {
                return (ItemHandle) o;
            }
        }
        return null;
    }

    public ItemHandle getHandle() {
        return this.handle;
    }

    public boolean needsRewrite() {
        return false;
    }

    public boolean skipRow() {
        return false;
    }

    public boolean doNotBatch() {
        return false;
    }

    /**
     * Exactly one row must have been changed.
     */
    public void validateResult(int result) throws TeamRepositoryException {
        if (result != 1) {
            // Zero rows also fail here, reported with a count of 0.
            throw new InternalRepositoryException(NLS.bind(TOO_MANY_MSG, Integer.valueOf(result), describe()));
        }
    }

    /**
     * Leaves the failure to the receiver.
     */
    public void handleExecuteException(SQLException ex, BatchingRowReceiver receiver) throws TeamRepositoryException {
        // nothing to add by default
    }

    /**
     * One row changed is right; none means the item is not there.
     */
    protected void oneOrNotFound(int result) throws TeamRepositoryException {
        if (result == 1) {
            return;
        }
        // Zero and more-than-one fail differently: zero is a missing item, more than one is an
        // internal error.
        if (result == 0) {
            throw new ItemNotFoundException(NLS.bind(NOT_FOUND_MSG, describe()));
        }
        throw new InternalRepositoryException(NLS.bind(TOO_MANY_MSG, Integer.valueOf(result), describe()));
    }

    /**
     * One row changed is right; none means another transaction changed or removed the row first.
     */
    protected void oneOrStaleData(int result) throws TeamRepositoryException {
        if (result == 1) {
            return;
        }
        if (result == 0) {
            StaleDataException e = new StaleDataException(NLS.bind(STALE_MSG, describe()));
            // The stale item travels with the exception so the catcher can tell which item lost
            // the race. It may be null for rows without an item.
            e.setData(this.handle);
            throw e;
        }
        throw new InternalRepositoryException(NLS.bind(TOO_MANY_MSG, Integer.valueOf(result), describe()));
    }

    private Object describe() {
        // The item id when there is one, otherwise the row class's simple name, so every message
        // names something.
        return this.handle != null ? (Object) this.handle.getItemId() : (Object) getClass().getSimpleName();
    }

    /**
     * @return the database provider of the transaction running on this thread
     */
    protected IDbProvider getDbProvider() {
        // Rows hold no mediator dependencies, so the provider is looked up when parameters are
        // bound, not when the row is made.
        return RepositoryDatabase.getCurrentDatabase().getDbProvider();
    }

    private InternalRepositoryException failed(String name, int index, Exception e) {
        return new InternalRepositoryException(NLS.bind(FAILED_TO_SET_MSG, Integer.valueOf(index), name), e);
    }

    /**
     * Binds the UUID's text form (NULL for <code>null</code>).
     */
    protected void setUUID(PreparedStatement ps, String name, int index, UUID value) throws InternalRepositoryException {
        try {
            if (value == null) {
                // JDBC setNull needs a SQL type. UUIDs are null-typed CHAR, strings VARCHAR.
                ps.setNull(index, Types.CHAR);
            } else {
                ps.setString(index, value.getUuidValue());
            }
        } catch (SQLException e) {
            throw failed(name, index, e);
        }
    }

    protected void setString(PreparedStatement ps, String name, int index, String value) throws InternalRepositoryException {
        try {
            if (value == null) {
                ps.setNull(index, Types.VARCHAR);
            } else {
                ps.setString(index, value);
            }
        } catch (SQLException e) {
            throw failed(name, index, e);
        }
    }

    protected void setInt(PreparedStatement ps, String name, int index, int value) throws InternalRepositoryException {
        try {
            ps.setInt(index, value);
        } catch (SQLException e) {
            throw failed(name, index, e);
        }
    }

    protected void setLong(PreparedStatement ps, String name, int index, long value) throws InternalRepositoryException {
        try {
            ps.setLong(index, value);
        } catch (SQLException e) {
            throw failed(name, index, e);
        }
    }

    /**
     * Booleans are stored as 1 and 0.
     */
    protected void setBoolean(PreparedStatement ps, String name, int index, boolean value) throws InternalRepositoryException {
        try {
            ps.setInt(index, value ? 1 : 0);
        } catch (SQLException e) {
            throw failed(name, index, e);
        }
    }

    /**
     * Binds the timestamp the way the database provider stores timestamps.
     */
    protected void setTimestamp(PreparedStatement ps, String name, int index, Timestamp value) throws InternalRepositoryException {
        try {
            getDbProvider().setTimestampArg(ps, index, value);
        } catch (SQLException e) {
            throw failed(name, index, e);
        }
    }

    /**
     * Binds the object's document (its marshalled form) as stored (encoding {@link #ENCODING_RAW}).
     */
    protected void setDocument(PreparedStatement ps, String name, int index, Object value) throws InternalRepositoryException {
        // 4096 is only a starting size; the buffer grows for larger documents.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
        writeDocument(value, bytes);
        setBytes(ps, name, index, bytes.toByteArray());
    }

    /**
     * Binds the object's document gzip-compressed (encoding {@link #ENCODING_GZIP}).
     */
    protected void setDocumentGZIP(PreparedStatement ps, String name, int index, Object value) throws InternalRepositoryException {
        // The compressed output is expected to be smaller, so the buffer starts at half the raw
        // size.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(2048);
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(bytes, 8192);
            writeDocument(value, gzip);
            // close writes the gzip trailer and must come before toByteArray; without it the
            // stored bytes would be a truncated gzip stream.
            gzip.close();
        } catch (IOException e) {
            // Failures from the marshaller and from the gzip stream both report the item through
            // the same message.
            throw new InternalRepositoryException(NLS.bind(DOCUMENT_MSG, describe()), e);
        }
        setBytes(ps, name, index, bytes.toByteArray());
    }

    private void writeDocument(Object value, OutputStream out) throws InternalRepositoryException {
        try {
            new DocumentMarshaller().marshalObjectToOutputStream(value, out);
        } catch (MarshallingException e) {
            throw new InternalRepositoryException(NLS.bind(DOCUMENT_MSG, describe()), e);
        }
    }

    private void setBytes(PreparedStatement ps, String name, int index, byte[] bytes) throws InternalRepositoryException {
        try {
            ps.setBytes(index, bytes);
        } catch (SQLException e) {
            throw failed(name, index, e);
        }
    }
}
