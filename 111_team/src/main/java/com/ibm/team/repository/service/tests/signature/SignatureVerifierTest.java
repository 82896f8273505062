/*
 * Exercises the signature verification service against a running server. A known user whose
 * signature equals the password verifies. A wrong password and an unknown user are both rejected.
 * After a local configuration update that changes the active verifier, a user is accepted with one
 * signature and rejected with another.
 */
package com.ibm.team.repository.service.tests.signature;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.service.signature.ISignatureVerificationService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class SignatureVerifierTest extends AbstractRemoteServiceTestCase {
    private ISignatureVerificationService signatureVerifier;
    
    public SignatureVerifierTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The service is looked up fresh for every test, so a configuration change made in one
        // test goes through the same lookup.
        this.signatureVerifier = getService(ISignatureVerificationService.class);
    }
    
    public void testVerifySignatureSucceeds() throws TeamRepositoryException {
        assertTrue(this.signatureVerifier
                .verifySignature("TestJazzUser1", "TestJazzUser1"));
    }
    
    public void testVerifySignatureFails() throws TeamRepositoryException {
        assertFalse(this.signatureVerifier
                .verifySignature("TestJazzUser1", "badPassword"));
        assertFalse(this.signatureVerifier
                .verifySignature("not_a_user", "not_a_user"));
    }
    
    public void testCustomizedVerifier() throws Exception {
        // Sets the active verifier label on the named service, then checks that the new verifier
        // accepts "sig" and rejects "sig_not" for the same user.
        this.updateLocalConfig(new ConfigUpdate("active.verifier.label", 
                "SinglePasswordSignatureVerifier", "com.ibm.team.repository.service.jts.internal.signature.SignatureVerificationService"));
        assertTrue(this.signatureVerifier.verifySignature("TestJazzUser2", "sig"));
        assertFalse(this.signatureVerifier.verifySignature("TestJazzUser2", "sig_not"));
    }
}
