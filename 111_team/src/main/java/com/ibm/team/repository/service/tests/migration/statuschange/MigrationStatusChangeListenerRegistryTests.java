/*
 * Checks that the shared listener registry rejects a null application id and returns, for each
 * application id, the listeners expected for it, identified by name. Each of the two fixed ids
 * must get the recording listener and its own test listener, but not the other id's test listener.
 * A freshly generated id must get the recording listener and neither test listener. The two
 * private helpers scan the returned set by name, so the result does not depend on the set's
 * iteration order.
 */
package com.ibm.team.repository.service.tests.migration.statuschange;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.migration.internal.impl.IMigrationStatusChangeListener;
import com.ibm.team.repository.migration.internal.util.MigrationStatusChangeListenerRegistry;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

@Secure
public class MigrationStatusChangeListenerRegistryTests extends AbstractRemoteServiceTestCase
{
    public MigrationStatusChangeListenerRegistryTests() {}

    public MigrationStatusChangeListenerRegistryTests(String name)
    {
        super(name);
    }

    /*
     * Tests that the registry returns the status change listeners registered for an application
     */
    public void testGetStatusChangeListener() throws Exception
    {
        try {
            // The catch accepts only IllegalArgumentException, so reaching fail means the registry
            // accepted a null id instead of rejecting it.
            MigrationStatusChangeListenerRegistry.INSTANCE.getMigrationStatusChangeListeners(null);
            fail("application id cannot be null");
        } catch(IllegalArgumentException e) {
            // ok
        }
          
        String applicationId1 = "testApplicationId1";
        String applicationId2 = "testApplicationId2";
        // These strings are compared exactly with each listener's getName(), so they must match
        // the names the listeners are registered under, character for character.
        String testListener1 = "Test Migration Status Change Listener for application id 1";
        String testListener2 = "Test Migration Status Change Listener for application id 2";
        String recordingListener = "Recording Migration State Change Listener";
        Set<IMigrationStatusChangeListener> listeners = MigrationStatusChangeListenerRegistry.INSTANCE.getMigrationStatusChangeListeners(applicationId1);
        // The size checks only set a lower bound, so other registered listeners do not break the
        // test; the name checks below carry the exact expectations.
        assertNotNull(listeners);
        // must contain at least 2 listeners
        assertTrue("No of listeners", listeners.size() >= 2);
        assertMigrationStatusListenerWithName(listeners, applicationId1, recordingListener);
        assertMigrationStatusListenerWithName(listeners, applicationId1, testListener1);
        // This negative check shows the registry filters listeners per application rather than
        // returning every registered listener for every id.
        assertNoMigrationStatusListenerWithName(listeners, applicationId1, testListener2);
        
        listeners = MigrationStatusChangeListenerRegistry.INSTANCE.getMigrationStatusChangeListeners(applicationId2);
        assertNotNull(listeners);
        // must contain at least 2 listeners
        assertTrue("No of listeners", listeners.size() >= 2);
        assertMigrationStatusListenerWithName(listeners, applicationId2, recordingListener);
        assertMigrationStatusListenerWithName(listeners, applicationId2, testListener2);
        assertNoMigrationStatusListenerWithName(listeners, applicationId2, testListener1);
        
        // listener recording a migration state change must always be returned
        String applicationId3 = UUID.generate().getUuidValue();
        // A generated UUID cannot match either fixed id, so the only expected listener among the
        // three names is the recording one.
        listeners = MigrationStatusChangeListenerRegistry.INSTANCE.getMigrationStatusChangeListeners(applicationId3);
        assertNotNull(listeners);
        // must contain at least 1 listener
        assertTrue("No of listeners", listeners.size() >= 1);
        assertMigrationStatusListenerWithName(listeners, applicationId3, recordingListener);
        assertNoMigrationStatusListenerWithName(listeners, applicationId3, testListener1);
        assertNoMigrationStatusListenerWithName(listeners, applicationId3, testListener2);
    }
    
    /**
     * Returns at the first listener whose name equals the expected one. Listeners with a null name
     * are skipped rather than compared. If the loop finishes without a match, the test fails, and
     * this also happens on an empty set.
     */
    private void assertMigrationStatusListenerWithName(Set<IMigrationStatusChangeListener> listeners, String applicationId, String name) {
        Iterator<IMigrationStatusChangeListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            IMigrationStatusChangeListener statusListener = iterator.next();
            if (statusListener.getName() != null && statusListener.getName().equals(name)) {
                return;
            }
        }
        // NLS.bind puts name in place of {0} and applicationId in place of {1}, for example
        // "...name Recording Migration State Change Listener ... for application
        // testApplicationId1".
        String message = NLS.bind("Migration status listener with name {0} must be notified when migration state changes for application {1}", name, applicationId );
        fail(message);
    }
    
    /**
     * This is the inverse of the helper above: it fails at the first listener whose name matches
     * and passes on an empty set.
     */
    private void assertNoMigrationStatusListenerWithName(Set<IMigrationStatusChangeListener> listeners, String applicationId, String name) {
        for(IMigrationStatusChangeListener statusListener : listeners) {
            if (statusListener.getName() != null && statusListener.getName().equals(name)) {
                String message = "Status Listener {0} found. This listener must not be returned for application {1}";
                message = NLS.bind(message, name, applicationId );
                fail(message);
            }
        }
    }
}
