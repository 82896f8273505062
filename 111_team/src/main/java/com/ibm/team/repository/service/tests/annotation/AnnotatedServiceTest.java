/*
 * Fetches the annotated test service and checks that its one result string exactly matches the
 * expected map text, so a change to any key, value or key order fails the test.
 */
package com.ibm.team.repository.service.tests.annotation;

import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

public class AnnotatedServiceTest extends AbstractRepositoryServiceTest {
    public AnnotatedServiceTest(String name) {
        super(name);
    }
    
    public void test() throws Exception {
        String testResults = getService(IAnnotatedTestService.class).getTestResults();
        // The expected text is the map serialized by AnnotatedTestService.getTestResults, with
        // keys in the order it inserts them.
        assertEquals("{cp1:'cp1Value',cp1Description:'cp1 description',cp1DisplayableName:'cp1 displayable name'," +
        		"ConfigPropertyValidator:{hasBeenChecked:true,cp1:'cp1Value'},RequiredService:'OK',OptionalService:'OK'}", testResults);
    }
}
