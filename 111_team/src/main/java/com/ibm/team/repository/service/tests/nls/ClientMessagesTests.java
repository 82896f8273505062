/*
 * Tests how client messages are resolved from the TestTranslationMessages bundle, both through a
 * remote ITestTranslationService and by calling ClientMessages directly. Service-based tests
 * compare the service reply against Messages, which reads the same bundle locally, or against
 * fixed strings for missing bundles and keys. Some tests change the JVM default locale and must
 * restore it in a finally block, because the default is process-wide and later tests would
 * otherwise run under it. The service proxy is fetched once per test instance and shared by setUp
 * and every test method.
 */
package com.ibm.team.repository.service.tests.nls;

import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.tests.remotetests.ServiceTestClientHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import junit.framework.TestCase;

public class ClientMessagesTests extends TestCase {
	private static final String TEST_MESSAGE_1 = "TestMessage.1";
	private static final String TEST_MESSAGE_2 = "TestMessage.2";
	private static final String TEST_MESSAGE_3 = "TestMessage.3";
	private static final String TEST_MESSAGE_4 = "TestMessage.4";
	private static final String TEST_MESSAGE_42 = "TestMessage.42";
	/**
	 * Cached service proxy; null until the first call to getTestTranslationService.
	 */
	private ITestTranslationService translationService;

	public ClientMessagesTests() {
		super();
	}

	public ClientMessagesTests(String name) {
		super(name);
	}

	/**
	 * Fetches the proxy lazily and caches it, so setUp and the test body of one instance share one
	 * proxy; the lock on this keeps two threads from fetching it twice.
	 */
	private ITestTranslationService getTestTranslationService() throws Exception {
		synchronized (this) {
			if (translationService == null) {
				translationService = ServiceTestClientHelper.getService(ITestTranslationService.class);
			}
			return translationService;
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		ITestTranslationService service = getTestTranslationService();
		// Fails every test early with a clear message when no service is available, so test bodies
		// can use the proxy without null checks.
		assertNotNull("Cannot proceed without test translation service.", service);
	}

	public void testDefault() throws Exception {
		ITestTranslationService service = getTestTranslationService();
		Locale currentLocale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			String actual = service.getClientMessageFromTestBundle(TEST_MESSAGE_3);
			// The default is restored before the expected text is read, so if Messages is first
			// initialised here its static bundle loads under the original locale rather than
			// Chinese.
			Locale.setDefault(currentLocale);
			String expected = Messages.getString(TEST_MESSAGE_3);
			// The test expects the service reply to be the base English text even while the JVM
			// default is simplified Chinese.
			assertEquals("Expected English message", expected, actual);
		} finally {
			Locale.setDefault(currentLocale);
		}
	}

	public void testItalian() throws Exception {
		ITestTranslationService service = getTestTranslationService();
		Locale currentLocale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.ITALIAN);
			// Loaded after switching the default to Italian, so the bundle lookup prefers an
			// Italian variant when one exists.
			ResourceBundle resourceBundle = ResourceBundle
					.getBundle("com.ibm.team.repository.service.tests.nls.TestTranslationMessages");
			String actual = service.getClientMessageFromTestBundle(TEST_MESSAGE_2);
			String expected = resourceBundle.getString(TEST_MESSAGE_2);
			assertEquals("Expected italian message", expected, actual);
		} finally {
			Locale.setDefault(currentLocale);
		}
	}

	public void testUnsupportedLocale() throws Exception {
		// An unknown locale comes first and Italian second; the test expects the English text, not
		// the Italian one.
		List<Locale> list = new ArrayList<Locale>(3);
		list.add(new Locale("XX", "YY", "ZZ"));
		list.add(Locale.ITALIAN);
		Enumeration<Locale> locales = Collections.enumeration(list);
		String expected = Messages.getString(TEST_MESSAGE_2);
		String actual = ClientMessages.getString(Messages.class,
				"com.ibm.team.repository.service.tests.nls.TestTranslationMessages", TEST_MESSAGE_2, locales);
		assertEquals("Expected english message", expected, actual);
	}

	public void testLocales() throws Exception {
		Enumeration<Locale> enumeration = ClientMessages.getLocales();
		boolean valid = enumeration.hasMoreElements();
		assertTrue("Expected at least one Locale", valid);
	}

	public void testMessage1() throws Exception {
		ITestTranslationService service = getTestTranslationService();
		String actual = service.getClientMessageFromTestBundle(TEST_MESSAGE_1);
		String expected = Messages.getString(TEST_MESSAGE_1);
		assertEquals("Expected english message", expected, actual);
	}

	public void testMissingBundle() throws Exception {
		ITestTranslationService service = getTestTranslationService();
		// The expected reply wraps the bundle name in "!Missing bundle ...!" markers rather than
		// throwing.
		String actual = service.getClientMessage("MissingBundle", TEST_MESSAGE_42);
		assertEquals("Expected missing bundle response", "!Missing bundle MissingBundle!", actual);
	}

	public void testMissingItalianKey() throws Exception {
		ITestTranslationService service = getTestTranslationService();
		String actual = service.getClientMessageFromTestBundle(TEST_MESSAGE_4);
		// The literal expected value is the base text for a key that the test name says has no
		// Italian entry.
		assertEquals("Expected english message", "test string 4", actual);
	}

	public void testMissingKey() throws Exception {
		ITestTranslationService service = getTestTranslationService();
		String actual = service.getClientMessageFromTestBundle(TEST_MESSAGE_42);
		// A missing key yields the key between exclamation marks, for example "!TestMessage.42!".
		assertEquals("Expected missing key response", "!" + TEST_MESSAGE_42 + "!", actual);
	}

	public void testNoServletRequest() throws Exception {
		// Called without a servlet request, passing this test as the context object; the English
		// text is expected.
		String actual = ClientMessages.getString(this, "com.ibm.team.repository.service.tests.nls.TestTranslationMessages", TEST_MESSAGE_1);
		String expected = Messages.getString(TEST_MESSAGE_1);
		assertEquals("Expected english message", expected, actual);
	}

}
