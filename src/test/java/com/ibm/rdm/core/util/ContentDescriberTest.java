/*
 * Checks the content describers used to recognise files. CommonContentDescriber is configured with
 * a namespace prefix, root tag and namespace URI through setInitializationData. It returns VALID
 * only when an XML declaration is present and the root element matches all three; when asked, it
 * reports the charset from the declaration. ByteLengthContentDescriber is configured with a length
 * and accepts only that many zero bytes.
 */
package com.ibm.rdm.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;
import org.junit.jupiter.api.Test;

class ContentDescriberTest {

	/**
	 * Prefix and namespace may be null, which the unprefixed test uses to match a bare root tag.
	 */
	private static CommonContentDescriber describer(String nsPrefix, String rootTag, String nsURI) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("nsPrefix", nsPrefix);
		params.put("rootTag", rootTag);
		params.put("nsURI", nsURI);
		CommonContentDescriber d = new CommonContentDescriber();
		d.setInitializationData(null, null, params);
		return d;
	}

	/**
	 * A null description means no properties are requested, so only the VALID or INVALID result
	 * counts.
	 */
	private static int describe(CommonContentDescriber d, String text) throws Exception {
		return d.describe(new StringReader(text), null);
	}

	@Test
	void xmlWithTheConfiguredRootIsValidAndItsCharsetIsReported() throws Exception {
		Map<Object, Object> props = new HashMap<Object, Object>();
		IContentDescription description = (IContentDescription) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IContentDescription.class }, (proxy, method, args) -> {
					if (method.getName().equals("isRequested")) return Boolean.TRUE;
					if (method.getName().equals("setProperty")) props.put(args[0], args[1]);
					return null;
				});
		String doc = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n<rm:artifact xmlns:rm=\"http://x/rm\">\n</rm:artifact>";

		assertEquals(IContentDescriber.VALID,
				describer("rm", "artifact", "http://x/rm").describe(new StringReader(doc), description));
		// The charset comes from the encoding in the XML declaration, here "UTF-16".
		assertEquals("UTF-16", props.get(IContentDescription.CHARSET));
	}

	@Test
	void otherRootPrefixNamespaceOrMissingDeclarationIsInvalid() throws Exception {
		CommonContentDescriber d = describer("rm", "artifact", "http://x/rm");
		String decl = "<?xml version=\"1.0\"?>\n";

		// Each line breaks one rule: a longer root name, a different prefix, a different namespace
		// URI, or no XML declaration. Each is INVALID.
		assertEquals(IContentDescriber.INVALID, describe(d, decl + "<rm:artifacts xmlns:rm=\"http://x/rm\">"));
		assertEquals(IContentDescriber.INVALID, describe(d, decl + "<dc:artifact xmlns:dc=\"http://x/rm\">"));
		assertEquals(IContentDescriber.INVALID, describe(d, decl + "<rm:artifact xmlns:rm=\"http://x/other\">"));
		assertEquals(IContentDescriber.INVALID, describe(d, "<rm:artifact xmlns:rm=\"http://x/rm\">"));
	}

	@Test
	void rootTagOverSeveralLinesIsMatchedWithItsNamespace() throws Exception {
		CommonContentDescriber d = describer("rm", "artifact", "http://x/rm");
		String decl = "<?xml version=\"1.0\"?>\n";

		// The namespace attribute on the next line is still found. A root name that only starts
		// with "artifact" still fails.
		assertEquals(IContentDescriber.VALID, describe(d, decl + "<rm:artifact\n    xmlns:rm=\"http://x/rm\">"));
		assertEquals(IContentDescriber.INVALID, describe(d, decl + "<rm:artifacts\n    xmlns:rm=\"http://x/rm\">"));
	}

	@Test
	void unprefixedRootTagIsMatchedWithoutItsBracket() throws Exception {
		CommonContentDescriber d = describer(null, "collection", null);

		// "<collection>" matches, but "<collections>" does not, so the tag must match as a whole
		// name and not as a prefix.
		assertEquals(IContentDescriber.VALID, describe(d, "<?xml version=\"1.0\"?>\n<collection>"));
		assertEquals(IContentDescriber.INVALID, describe(d, "<?xml version=\"1.0\"?>\n<collections>"));
	}

	@Test
	void byteLengthDescriberAcceptsOnlyExactlyThatManyZeroBytes() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// The length parameter is given as text; here the content must be exactly 2 bytes.
		params.put("length", "2");
		ByteLengthContentDescriber d = new ByteLengthContentDescriber();
		d.setInitializationData(null, null, params);

		// Two zero bytes are VALID. One byte, three bytes, or a non-zero byte are each INVALID.
		assertEquals(IContentDescriber.VALID, d.describe(new ByteArrayInputStream(new byte[] { 0, 0 }), null));
		assertEquals(IContentDescriber.INVALID, d.describe(new ByteArrayInputStream(new byte[] { 0 }), null));
		assertEquals(IContentDescriber.INVALID, d.describe(new ByteArrayInputStream(new byte[] { 0, 0, 0 }), null));
		assertEquals(IContentDescriber.INVALID, d.describe(new ByteArrayInputStream(new byte[] { 0, 1 }), null));
	}
}
