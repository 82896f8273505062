/*
 * Checks that RRCTrustManager rejects a chain made of one self-signed certificate by throwing
 * CertificateException. It also checks that the manager still reports at least one accepted
 * issuer, so the rejection is not caused by an empty issuer list.
 */
package com.ibm.rdm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class RRCTrustManagerTest {

	/** A self-signed certificate for CN=repository.example, issued by no trusted authority. */
	private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBUjCB+qADAgECAgkA2yqSVbUJCf8wCgYIKoZIzj0EAwIwHTEbMBkGA1UEAxMS\n"
			+ "cmVwb3NpdG9yeS5leGFtcGxlMCAXDTI2MTIxMjE0MzU0NVoYDzIxMjYxMTE4MTQz\n"
			+ "NTQ1WjAdMRswGQYDVQQDExJyZXBvc2l0b3J5LmV4YW1wbGUwWTATBgcqhkjOPQIB\n"
			+ "BggqhkjOPQMBBwNCAAS55VkY7KhDDd7SM3Eob9a5QeRjqSGtkFYTa0V4+j5jKGeW\n"
			+ "YwrL4zwbEX/uCCem++r+ND0QVoQ+4FcXnRcPhnROoyEwHzAdBgNVHQ4EFgQUrgUd\n"
			+ "tQ0NyI7PLzX2rHgTavMPa7AwCgYIKoZIzj0EAwIDRwAwRAIgBtH+KRrLIy+vdE/5\n"
			+ "D1dqsK9oEF0RdwmTvyGjtY5XE1sCIFoUdCE82TI4+oxuwpgHccBiPoto1LnzeXf+\n"
			+ "fLMj2QXv\n"
			+ "-----END CERTIFICATE-----\n";

	@Test
	void serversAreTrustedOnlyWithCertificatesFromTrustedAuthorities() throws Exception {
		// The PEM text is parsed by the standard X.509 CertificateFactory. Its bytes are taken as
		// US-ASCII because PEM text is ASCII.
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes("US-ASCII")));
		RRCTrustManager trustManager = new RRCTrustManager();

		// The chain holds only this certificate, whose issuer is itself.
		assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(new X509Certificate[] { certificate }, "ECDHE_ECDSA"));
		// The accepted issuers are the authorities the manager checks chains against, and there
		// must be at least one.
		assertTrue(trustManager.getAcceptedIssuers().length > 0);
	}
}
