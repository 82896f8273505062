/*
 * Checks that the component service describes the repository model package, both in its full list
 * and in a list chosen by client component versions. assertCorrectModelVersion builds a map
 * holding at most one component id and its version, asks for the client list, and requires the
 * entry for the given namespace URI to report the given version.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IComponentService;

import java.util.HashMap;
import java.util.Map;

public class IComponentServiceTest extends AbstractRepositoryServiceTest {
    public IComponentServiceTest(String aName) {
        super(aName);
    }

    public void testListPackageDescriptions() {
        IComponentService componentService = getComponentService();
        boolean found = false;
        for (PackageDescription pd : componentService.listPackageDescriptions()) {
            if ("com.ibm.team.repository".equals(pd.getNsURI())) {
                found = true;
                break;
            }
        }
        assertTrue("The com.ibm.team.repository package description was missing", found);
    }

    public void testListPackageDescriptionsForClient() {
        // With no component id the map stays empty; every case here expects version "15" for
        // com.ibm.team.repository.
        assertCorrectModelVersion(null, null, "com.ibm.team.repository", "15");
        assertCorrectModelVersion("com.ibm.team.jazz.foundation", "1.0", "com.ibm.team.repository", "15");
        assertCorrectModelVersion("com.ibm.team.jazz.foundation", "1.0.0.1", "com.ibm.team.repository", "15");
        assertCorrectModelVersion("com.ibm.team.jazz.foundation", "1.0.0.2", "com.ibm.team.repository", "15");
    }

    private void assertCorrectModelVersion(String componentId, String componentVersion, String modelURI, String modelVersion) {
        IComponentService componentService = getComponentService();
        Map<String, String> configVersions = new HashMap<String, String>();
        // A null componentId leaves the map empty, so componentVersion is then ignored.
        if (componentId != null)
            configVersions.put(componentId, componentVersion);
        boolean found = false;
        // Only the first entry with a matching URI is checked; the loop stops there, and found
        // drives the fail below.
        for (PackageDescription pd : componentService.listPackageDescriptionsForClient(configVersions)) {
            if (modelURI.equals(pd.getNsURI())) {
                assertEquals(NLS.bind("The package version of {0}", modelURI), modelVersion, pd.getVersion());
                found = true;
                break;
            }
        }
        if (!found) {
            fail(NLS.bind("The package URI {0} was not found.", modelURI));
        }
    }

    private IComponentService getComponentService() {
        return getService(IComponentService.class);
    }

}
