/*
 * Tests that a per-application floating license checkout order, set through the
 * licenseService.floatingLicenseCheckoutOrder property, decides which of two floating licenses an
 * assertLicense call consumes. Each test assigns both licenses to the signed-in user and checks
 * out once with no order, to see whose used count rises. It then ends the leases, writes an order
 * and checks out again. The inherited setup has registered this repository under APP_TITLE, which
 * serves as the key in the order value. The property is emptied before and after each test so no
 * order carries over.
 */
package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LicenseCheckoutOrderTests extends AbstractApplicationLicenseTests {

    public LicenseCheckoutOrderTests(String name) {
        super(name);
    }
    
    @Override
    protected void setUp() throws Exception {
        // The base setup registers APP_TITLE first; the order property is emptied and the checkout
        // time set only after that.
        super.setUp();
        // Ensure order is not configured: 
        updateConfig(new ConfigUpdate("licenseService.floatingLicenseCheckoutOrder", "", "com.ibm.team.repository.service.internal.license.LicenseService"));
        // Checkout time is set through the inherited helper with 7200 as a long, after the order
        // reset.
        updateCheckoutTime(7200L);
    }
    
    @Override
    protected void tearDown() throws Exception {
        // Reset the order:
        updateConfig(new ConfigUpdate("licenseService.floatingLicenseCheckoutOrder", "", "com.ibm.team.repository.service.internal.license.LicenseService"));
        super.tearDown();
    }

    
    /**
     * Runs as TestJazzAdmin1 with the two floating license files named in InstallLicenses.
     */
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"good-developer-floating.jar", "best-developer-floating.jar"})
    public void testFloatingCheckoutOrder() throws Exception {
        // Find which floating license is taken without an order, then configure the reverse
        // order for this application and verify that the other license is taken.
        
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        // Once both assignments succeed, the finally block unassigns both whatever happens in the
        // test body.
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer.good.float");
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer.best.float");
        try {
            // Waits through the inherited helper for each floating license before any counts are
            // read.
            waitForFloatingLicense("com.ibm.team.repository.test.developer.good.float");
            waitForFloatingLicense("com.ibm.team.repository.test.developer.best.float");
            int beforeAssertGood, beforeAssertBest, 
                afterAssertGood, afterAssertBest;
            
            // Checkout a license and see which one was taken.
            beforeAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
            beforeAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
            // One checkout with no order configured. Comparing the counts shows which license it
            // took, e.g. good 0→1 and best 0→0 means good was chosen.
            licenseService.assertLicense("good-floating-operation");
            afterAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
            afterAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
            // Ending the leases makes the second checkout take a license afresh; the assertion
            // confirms none remain.
            licenseAdminService.terminateLeases(contrib);
            assertEquals("There should be no active leases", 0, getLeases().size());

            // The license taken first is placed last in the new order, so the check only passes if
            // the order overrides the default choice. For example, good taken first gives the
            // order best,good, and best must then rise by exactly one, say 0→1. If neither count
            // rose, no branch runs and the test ends without a second checkout.
            if (afterAssertGood > beforeAssertGood) {
                // Update order to best, good: should get best license.
                updateOrder(APP_TITLE, "com.ibm.team.repository.test.developer.best.float", "com.ibm.team.repository.test.developer.good.float");
                beforeAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
                licenseService.assertLicense("good-floating-operation");
                afterAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
                // before+1 is required exactly, so a checkout that took neither license or took it
                // twice fails here.
                assertEquals("Expected best checkout count to increment by 1", beforeAssertBest+1, afterAssertBest);
            } else if (afterAssertBest > beforeAssertBest) {
                // Update order to good, best: should get good license.
                updateOrder(APP_TITLE, "com.ibm.team.repository.test.developer.good.float", "com.ibm.team.repository.test.developer.best.float");
                // Mirror case: best was taken first, so the order good,best must send this
                // checkout to good.
                beforeAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
                licenseService.assertLicense("good-floating-operation");
                afterAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
                assertEquals("Expected good checkout count to increment by 1", beforeAssertGood+1, afterAssertGood);
            }
        } finally {
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.good.float");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.best.float");
        }
    }
    
    /**
     * Same flow as testFloatingCheckoutOrder, but the ids in the order value carry trailing
     * spaces; the expectations only hold if each padded id is matched as the plain id.
     */
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"good-developer-floating.jar", "best-developer-floating.jar"})
    public void testFloatingCheckoutOrder_ListHasSpaces() throws Exception {
        // Checkout order test where the configured license ids have trailing spaces.
        
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer.good.float");
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer.best.float");
        try {
            waitForFloatingLicense("com.ibm.team.repository.test.developer.good.float");
            waitForFloatingLicense("com.ibm.team.repository.test.developer.best.float");
            int beforeAssertGood, beforeAssertBest, 
                afterAssertGood, afterAssertBest;
            
            // Checkout a license and see which one was taken.
            beforeAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
            beforeAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
            // First checkout with no order, used only to learn the default pick.
            licenseService.assertLicense("good-floating-operation");
            afterAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
            afterAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
            licenseAdminService.terminateLeases(contrib);
            assertEquals("There should be no active leases", 0, getLeases().size());

            // updateOrder joins ids without trimming, so the written value keeps the spaces, e.g.
            // "title=...best.float    ,...good.float          ".
            if (afterAssertGood > beforeAssertGood) {
                // Update order to best, good: should get best license.
                
                updateOrder(APP_TITLE, "com.ibm.team.repository.test.developer.best.float    ", "com.ibm.team.repository.test.developer.good.float          ");
                // Counts are still read under the unpadded ids, and the license listed first
                // despite its spaces must rise by one.
                beforeAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
                licenseService.assertLicense("good-floating-operation");
                afterAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
                assertEquals("Expected best checkout count to increment by 1", beforeAssertBest+1, afterAssertBest);
            } else if (afterAssertBest > beforeAssertBest) {
                // Update order to good, best: should get good license.
                updateOrder(APP_TITLE, "com.ibm.team.repository.test.developer.good.float         ", "com.ibm.team.repository.test.developer.best.float           ");
                // Same check with the padded order good,best; good's count must go up by one.
                beforeAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
                licenseService.assertLicense("good-floating-operation");
                afterAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
                assertEquals("Expected good checkout count to increment by 1", beforeAssertGood+1, afterAssertGood);
            }
        } finally {
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.good.float");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.best.float");
        }
    }
    
    /**
     * Same flow again, but the order value also holds entries for three other applications.
     */
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"good-developer-floating.jar", "best-developer-floating.jar"})
    public void testFloatingCheckoutOrder_MultipleApps() throws Exception {
        // Same as the basic order test, but the order configuration also holds
        // entries for other applications.
        
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer.good.float");
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer.best.float");
        try {
            waitForFloatingLicense("com.ibm.team.repository.test.developer.good.float");
            waitForFloatingLicense("com.ibm.team.repository.test.developer.best.float");
            int beforeAssertGood, beforeAssertBest, 
                afterAssertGood, afterAssertBest;
            
            // Checkout a license and see which one was taken.
            beforeAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
            beforeAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
            licenseService.assertLicense("good-floating-operation");
            afterAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
            afterAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
            licenseAdminService.terminateLeases(contrib);
            assertEquals("There should be no active leases", 0, getLeases().size());

            // Each other application gets ten random UUID values that name no installed license.
            // The value ends up with four entries split by ";", and this application's checkout
            // must pick its own entry among them.
            Map<String, List<String>> orderMap = new HashMap<String, List<String>>();
            orderMap.put("sampleApp1", randomIds());
            orderMap.put("sampleApp2", randomIds());
            orderMap.put("sampleApp3", randomIds());

            if (afterAssertGood > beforeAssertGood) {
                // Update order to best, good: should get best license.
                orderMap.put(APP_TITLE, toList("com.ibm.team.repository.test.developer.best.float", "com.ibm.team.repository.test.developer.good.float"));
                // orderMap is a HashMap, so APP_TITLE's entry may sit first, last or between the
                // others in the property string.
                updateOrder(orderMap);
                beforeAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
                licenseService.assertLicense("good-floating-operation");
                afterAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
                assertEquals("Expected best checkout count to increment by 1", beforeAssertBest+1, afterAssertBest);
            } else if (afterAssertBest > beforeAssertBest) {
                // Update order to good, best: should get good license.
                orderMap.put(APP_TITLE, toList("com.ibm.team.repository.test.developer.good.float", "com.ibm.team.repository.test.developer.best.float"));
                // Mirror case with good listed first for this application; the three unrelated
                // entries are written alongside it.
                updateOrder(orderMap);
                beforeAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
                licenseService.assertLicense("good-floating-operation");
                afterAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
                assertEquals("Expected good checkout count to increment by 1", beforeAssertGood+1, afterAssertGood);
            }
        } finally {
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.good.float");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.best.float");
        }
    }
    
    /**
     * Writes an order only for an unrelated title and expects the second checkout to take the same
     * license as the first.
     */
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"good-developer-floating.jar", "best-developer-floating.jar"})
    public void testFloatingCheckoutOrder_DifferentAppUpdate_NoChange() throws Exception {
        // Configuring an order for a different application must not change which
        // license is taken for this application.
        
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer.good.float");
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer.best.float");
        try {
            waitForFloatingLicense("com.ibm.team.repository.test.developer.good.float");
            waitForFloatingLicense("com.ibm.team.repository.test.developer.best.float");
            int beforeAssertGood, beforeAssertBest, 
                afterAssertGood, afterAssertBest;
            
            // Checkout a license and see which one was taken.
            beforeAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
            beforeAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
            licenseService.assertLicense("good-floating-operation");
            afterAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
            afterAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
            // Leases are ended before the other title's order is written, so the next checkout has
            // to take a license again.
            licenseAdminService.terminateLeases(contrib);
            
            // update order to best/good for another app.  We expect the same license as before.
            updateOrder("someAppTitle", "com.ibm.team.repository.test.developer.best.float", "com.ibm.team.repository.test.developer.good.float");

            // Checks best first and expects the same license as before, e.g. best 0→1 the first
            // time means best must rise by one again, even though "someAppTitle" lists best before
            // good.
            if (afterAssertBest > beforeAssertBest) {
                beforeAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
                licenseService.assertLicense("good-floating-operation");
                afterAssertBest = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.best.float");
                assertEquals("Expected best checkout count to increment by 1", beforeAssertBest+1, afterAssertBest);
            } else if (afterAssertGood > beforeAssertGood) {
                // Good was taken first, and an order for a different title must not move this
                // checkout to best.
                beforeAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
                licenseService.assertLicense("good-floating-operation");
                afterAssertGood = getUsedFloatingLicenses("com.ibm.team.repository.test.developer.good.float");
                assertEquals("Expected good checkout count to increment by 1", beforeAssertGood+1, afterAssertGood);
            }
        } finally {
            // Both licenses are unassigned whatever the outcome, so later tests start without
            // them.
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.good.float");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.best.float");
        }
    }
    
    /**
     * Return a random arbitrary list of ids for testing.  
     */
    private List<String> randomIds() {
        // Ten fresh UUID values per call, so the lists for different applications do not share
        // ids.
        List<String> ids = new ArrayList<String>();
        for (int i =0; i < 10; i++) {
            ids.add(UUID.generate().getUuidValue());
        }
        return ids;
    }
    
    /**
     * Copies the varargs in order into a new mutable list, keeping any spaces in the ids.
     */
    private List<String> toList(String... licenseIds) {
        List<String> ids = new ArrayList<String>();
        for (String id : licenseIds) {
            ids.add(id);
        }
        return ids;
    }
    
    /**
     * Update the checkout order for a single application.
     * @param appTitle
     * @param licenseIds
     * @throws Exception
     */
    private void updateOrder(String appTitle, String... licenseIds) throws Exception {
        // The written value holds only this one entry, so an order set earlier for another title
        // is replaced.
        Map<String, List<String>> updateMap = new HashMap<String, List<String>>();
        List<String> ids = toList(licenseIds);
        updateMap.put(appTitle, ids);
        updateOrder(updateMap);
    }
    
    /**
     * Builds the value as title=id,id;title=id, e.g. {A=[x,y], B=[z]} gives "A=x,y;B=z" or
     * "B=z;A=x,y", depending on HashMap iteration order.
     */
    private void updateOrder(Map<String, List<String>> titleToIdMap) throws Exception {
        String propValue = "";
        // create the string that we are going to use to update/refresh:
        for (Iterator<Map.Entry<String, List<String>>> entryIter = titleToIdMap.entrySet().iterator(); entryIter.hasNext();) {
            StringBuffer value = new StringBuffer();
            Map.Entry<String, List<String>> entry = entryIter.next();
            for (Iterator<String> vIter = entry.getValue().iterator(); vIter.hasNext(); ) {
                value.append(vIter.next());
                // A comma goes after each id except the last.
                if (vIter.hasNext()) value.append(",");
            }
            // An entry with an empty id list adds neither its title nor its own separator.
            if (value.length() > 0) {
                propValue += (entry.getKey() + "=" + value.toString());
                if (entryIter.hasNext()) {
                    propValue += ";";
                }
            }
        }

        // The whole string replaces licenseService.floatingLicenseCheckoutOrder on the
        // LicenseService implementation, the same property that setUp and tearDown empty.
        updateConfig(new ConfigUpdate("licenseService.floatingLicenseCheckoutOrder", propValue, "com.ibm.team.repository.service.internal.license.LicenseService"));
    }
}
