/*
 * Holds read-only locks by id, in the order they were added, under this object's monitor. Write
 * paths call assertNotReadOnlyMode, which returns when no lock is held. Otherwise it throws an
 * exception of the class registered with the oldest lock still held, falling back to
 * TeamRepositoryException.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IReadOnlyModeService;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Keeps the locks that put the server into read-only mode. The server is read only while at least
 * one lock is held; each lock names the exception a refused write gets (the first lock added
 * decides).
 */
public class ReadOnlyModeService extends AbstractService implements IReadOnlyModeService {

    /**
     * LinkedHashMap keeps the order the locks were added, so the first entry is the oldest lock; a
     * null class value is allowed and means the plain exception.
     */
    private final Map<String, Class<? extends TeamRepositoryException>> locks = new LinkedHashMap<String, Class<? extends TeamRepositoryException>>();

    public synchronized String[] getLocks() throws TeamRepositoryException {
        return locks.keySet().toArray(new String[locks.size()]);
    }

    public synchronized void addLock(String lockId, Class<? extends TeamRepositoryException> exceptionClass) throws TeamRepositoryException {
        // A second add with the same id keeps the first class: addLock("backup", A) then
        // addLock("backup", B) still throws A.
        if (!locks.containsKey(lockId)) {
            locks.put(lockId, exceptionClass);
        }
    }

    public synchronized void removeLock(String lockId) throws TeamRepositoryException {
        locks.remove(lockId);
    }

    public synchronized boolean isReadOnlyMode() throws TeamRepositoryException {
        return !locks.isEmpty();
    }

    public void assertNotReadOnlyMode() throws TeamRepositoryException {
        String lockId;
        Class<? extends TeamRepositoryException> exceptionClass;
        // Only the entry is read under the monitor; the message and the reflection run after the
        // monitor is released.
        synchronized (this) {
            if (locks.isEmpty()) {
                return;
            }
            Map.Entry<String, Class<? extends TeamRepositoryException>> first = locks.entrySet().iterator().next();
            lockId = first.getKey();
            exceptionClass = first.getValue();
        }
        String message = NLS.bind("The server is in read-only mode ({0})", lockId); //$NON-NLS-1$
        if (exceptionClass != null) {
            try {
                // Needs a public constructor taking one String. If it is absent, or the
                // constructor itself fails, the ReflectiveOperationException is logged and the
                // code falls through to the plain exception. The instance thrown here is not
                // reflective, so it leaves the method.
                Constructor<? extends TeamRepositoryException> constructor = exceptionClass.getConstructor(String.class);
                throw constructor.newInstance(message);
            } catch (ReflectiveOperationException e) {
                getLog().warn(NLS.bind("Cannot create the read-only mode exception {0}", exceptionClass.getName()), e); //$NON-NLS-1$
            }
        }
        throw new TeamRepositoryException(message);
    }
}
