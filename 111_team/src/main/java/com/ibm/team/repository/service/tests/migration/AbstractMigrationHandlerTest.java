/*
 * Checks that the migration handler's string truncation gives values that pass the repository's
 * string size check, for both the large and the small column limit. Each test builds an oversized
 * string and confirms ItemUtil rejects it against an attribute carrying the chosen size
 * annotation. It then truncates the string through TestableAbstractMigrationHandler and confirms
 * the result is accepted. A second round swaps the last character of the accepted string for a
 * multi-byte one, which keeps the character count but fails validation, and expects truncation to
 * drop exactly one character.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.internal.util.ItemUtil;

import junit.framework.TestCase;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public class AbstractMigrationHandlerTest extends TestCase {

	/**
	 * Must exceed both the LARGE and the SMALL limit, otherwise the first assertNotNull in each
	 * test fails.
	 */
	private static int TOO_LONG_STRING_LENGTH = 50000;
	
	public void testTruncateString(){
		// generate string which is too long
		StringBuilder builder = new StringBuilder(TOO_LONG_STRING_LENGTH);
		for (int i = 0; i < TOO_LONG_STRING_LENGTH; i++) {
			builder.append('a');
		}
		EAttribute stringAttribute = createStringAttribute("LARGE");
		String tooLongString = builder.toString();
		assertNotNull(ItemUtil.validateStringPropertySize(stringAttribute, tooLongString));
		TestableAbstractMigrationHandler handler = new TestableAbstractMigrationHandler(); 
		String shortEnoughString = handler.exposeTruncateString(tooLongString);
		assertNull(ItemUtil.validateStringPropertySize(stringAttribute, shortEnoughString));
		// now test with a multi-byte character at the end which pushes the string over the limit
		tooLongString = shortEnoughString.substring(0, shortEnoughString.length() - 1 ) + "\u00A2";
		// The rebuilt string has the same character count as the accepted one, N chars in and N
		// chars out, yet it is rejected, so the limit depends on encoded size rather than
		// character count.
		assertNotNull(ItemUtil.validateStringPropertySize(stringAttribute, tooLongString));
		int longLength = tooLongString.length();
		shortEnoughString = handler.exposeTruncateString(tooLongString);
		assertNull(ItemUtil.validateStringPropertySize(stringAttribute, shortEnoughString));
		// From an accepted string of N chars, the rebuilt one also has N, and dropping only the
		// trailing multi-byte character gives N-1; a truncation that cut any further would fail
		// here.
		assertEquals(longLength - 1, shortEnoughString.length());
	}
	
	public void testTruncateShortString(){
		// generate string which is too long
		StringBuilder builder = new StringBuilder(TOO_LONG_STRING_LENGTH);
		for (int i = 0; i < TOO_LONG_STRING_LENGTH; i++) {
			builder.append('a');
		}
		EAttribute stringAttribute = createStringAttribute("SMALL");
		String tooLongString = builder.toString();
		assertNotNull(ItemUtil.validateStringPropertySize(stringAttribute, tooLongString));
		TestableAbstractMigrationHandler handler = new TestableAbstractMigrationHandler(); 
		String shortEnoughString = handler.exposeTruncateShortString(tooLongString);
		assertNull(ItemUtil.validateStringPropertySize(stringAttribute, shortEnoughString));
		// now test with a multi-byte character at the end which pushes the string over the limit
		tooLongString = shortEnoughString.substring(0, shortEnoughString.length() - 1 ) + "\u00A2";
		// Same check as the large case, this time against the SMALL limit.
		assertNotNull(ItemUtil.validateStringPropertySize(stringAttribute, tooLongString));
		int longLength = tooLongString.length();
		shortEnoughString = handler.exposeTruncateShortString(tooLongString);
		assertNull(ItemUtil.validateStringPropertySize(stringAttribute, shortEnoughString));
		assertEquals(longLength - 1, shortEnoughString.length());
	}

	/**
	 * Builds a standalone EString attribute whose "teamAttribute" annotation holds "dbStringSize"
	 * set to the given size name; that detail is the only thing that differs between the two
	 * tests' limits.
	 */
	private EAttribute createStringAttribute(String stringSize) {
		EAttribute stringAttribute = EcoreFactory.eINSTANCE.createEAttribute();
		stringAttribute.setEType(EcorePackage.eINSTANCE.getEString());
		EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
		annotation.setSource("teamAttribute");
		annotation.getDetails().put("dbStringSize", stringSize);
		stringAttribute.getEAnnotations().add(annotation);
		return stringAttribute;
	}

	
}
