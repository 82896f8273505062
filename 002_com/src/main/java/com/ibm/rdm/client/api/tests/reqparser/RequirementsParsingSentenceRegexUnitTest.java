/*
 * Checks the sentence splitter PreviewRequirementsTask.splitXMLContentOnPattern against a table of
 * HTML-bearing strings. Each table row holds the input, the expected number of pieces, and then
 * the expected pieces. The test method runs every row, compares the actual pieces with the
 * expected ones, and collects a message for each row that differs. At the end it prints all the
 * messages and fails once, so a single run shows every broken case.
 */
package com.ibm.rdm.client.api.tests.reqparser;

import com.google.common.collect.Lists;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.parsing.PreviewRequirementsTask;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.eclipse.core.runtime.Assert;

public class RequirementsParsingSentenceRegexUnitTest extends TestCase {

	/**
	 * No fixture is needed, so setUp and tearDown do nothing.
	 */
	@Override
	public void setUp() {
		
	}

	@Override
	public void tearDown() {
		
	}
	
	public void testSentenceDetectionUnitTest() {
		
		// Build the test data
		
		/*  Test List Data Structure Explanation
		 *  ------------------------------------
		 *  0 - Initial String
		 *  1 - Expect Split Count
		 *  2-n - Expected Split Result Strings
		 */
		List<List<Object>> testStringsAndExpectations = Lists.newArrayList();
		
		// An empty input is expected to give one empty piece, not an empty list.
		testStringsAndExpectations.add(Arrays.asList((Object)"", 1, ""));
		// In every row the expected pieces, joined back together, give the input. The end
		// punctuation stays with the earlier piece, and any following spaces, break tags, closing
		// tags or entities start the next piece.
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a keyword and a percentage of 30%.  This is another sentence.", 2, "This contains a keyword and a percentage of 30%.", "  This is another sentence."));
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a keyword!  This is another sentence.", 2, "This contains a keyword!", "  This is another sentence."));
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a keyword.  \"This is another sentence.\"", 2, "This contains a keyword.", "  \"This is another sentence.\""));
		testStringsAndExpectations.add(Arrays.asList((Object)"This sentence contains a code snippet, \"int a = 24;\".  This is another sentence.", 2, "This sentence contains a code snippet, \"int a = 24;\".", "  This is another sentence."));
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a keyword and parenthetical text (important note).  This is another sentence.", 2, "This contains a keyword and parenthetical text (important note).", "  This is another sentence."));
		// A style change with no space or break after the period is expected not to split, even
		// though the next word is capitalised.
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a <i>keyword.</i><i>This</i> is another sentence, where the font/style information changes in between!", 1, "This contains a <i>keyword.</i><i>This</i> is another sentence, where the font/style information changes in between!"));
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a keyword and A.M. followed by the rest of the sentence.  This is another sentence, where the font/style information changes in between!", 2, "This contains a keyword and A.M. followed by the rest of the sentence.", "  This is another sentence, where the font/style information changes in between!"));
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a keyword and a value of 3.25 that is all in one sentence.  This is the second sentence.", 2, "This contains a keyword and a value of 3.25 that is all in one sentence.", "  This is the second sentence."));
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a keyword.<br/><br/>  \"This is the second sentence.\"", 2, "This contains a keyword.", "<br/><br/>  \"This is the second sentence.\""));
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a keyword and is only separated by next sentence by breaks, however it should still split.<br/><br/>\"This is the second sentence.\"", 2, "This contains a keyword and is only separated by next sentence by breaks, however it should still split.", "<br/><br/>\"This is the second sentence.\""));
		// One row mixes many separators: closing tags after "!", a single break, a curly opening
		// quote, and a non-breaking-space entity after the period. Each of these starts a new
		// piece, giving six in total.
		testStringsAndExpectations.add(Arrays.asList((Object)"This contains a <span><i>keyword!</i> </span><span style=\"font-family:times new roman;\">This is the second sentence content with another keyword.<br/>This is a third sentence with a \"keyword.\"  \u201cThis is a fourth sentence beginning with a double <span>quotation.&#160;</span><i></i>This is a fifth sentence with an html non-breaking space before it and style changes.  This is the sixth and last sentence.", 6, "This contains a <span><i>keyword!", "</i> </span><span style=\"font-family:times new roman;\">This is the second sentence content with another keyword.", "<br/>This is a third sentence with a \"keyword.\"", "  \u201cThis is a fourth sentence beginning with a double <span>quotation.", "&#160;</span><i></i>This is a fifth sentence with an html non-breaking space before it and style changes.", "  This is the sixth and last sentence."));
		// The second piece starts with digits inside a span and still counts as a new sentence.
		testStringsAndExpectations.add(Arrays.asList((Object)"A sentence with a keyword and a percentage at the end 10%?  <span style=\"some styling information here; more css properties, etc...\">1,000,000</span> may be the start of some sentences.  I am the third and final sentence.", 3, "A sentence with a keyword and a percentage at the end 10%?", "  <span style=\"some styling information here; more css properties, etc...\">1,000,000</span> may be the start of some sentences.", "  I am the third and final sentence."));
		
		testStringsAndExpectations.add(Arrays.asList((Object)"Hello", 1, "Hello"));
		testStringsAndExpectations.add(Arrays.asList((Object)"Hello.", 1, "Hello."));
		testStringsAndExpectations.add(Arrays.asList((Object)"Hello.<br/>Goodbye.", 2, "Hello.", "<br/>Goodbye."));
		testStringsAndExpectations.add(Arrays.asList((Object)"Hello. <br/>Goodbye.", 2, "Hello.", " <br/>Goodbye."));
		testStringsAndExpectations.add(Arrays.asList((Object)"Hello. <br/><br/>Goodbye.", 2, "Hello.", " <br/><br/>Goodbye."));
		// Rows 168 and 169 differ only in the case of the next word: a capital after the break
		// splits, and a lowercase letter keeps one piece (compare 165 with 170).
		testStringsAndExpectations.add(Arrays.asList((Object)"Hello. 'Goodbye'", 2, "Hello.", " 'Goodbye'"));
		testStringsAndExpectations.add(Arrays.asList((Object)"Hello. 'goodbye'", 1, "Hello. 'goodbye'"));
		testStringsAndExpectations.add(Arrays.asList((Object)"Hello.<br/>goodbye.", 1, "Hello.<br/>goodbye."));
		testStringsAndExpectations.add(Arrays.asList((Object)"Hello <b> there. Goodbye <i> now.<p>", 2, "Hello <b> there.", " Goodbye <i> now.<p>"));
		// Trailing whitespace after the last period is expected to stay in the one piece, not to
		// produce an extra empty piece.
		testStringsAndExpectations.add(Arrays.asList((Object)"T.                                                                     ", 1, "T.                                                                     "));

		
		// Cycle through all content items, parse, and compare to expected
		List<String> failures = Lists.newArrayList();
		// Rows are checked one by one, and failures are collected rather than asserted, so one bad
		// row does not hide the others.
		for ( List<Object> currentTestData : testStringsAndExpectations )
		{
			String currentContentString = (String)(currentTestData.get(0));
			// Element 1 must be an Integer (an autoboxed int literal), or this cast fails.
			int expectedSentenceCount = (Integer)(currentTestData.get(1));
			
			System.out.println(new StringBuilder("\nProcessing String: ").append(currentContentString).toString());
			
			
			List<String> actualSplitContent = PreviewRequirementsTask.splitXMLContentOnPattern(currentContentString);
			int actualSentenceCount = actualSplitContent.size();
			
			boolean passed = true;
			boolean countsOff = false;
			// A count mismatch is recorded apart from a content mismatch so the message can name
			// the reason. Content is compared only when the counts agree.
			if ( expectedSentenceCount != actualSentenceCount )
			{
				passed = false;
				countsOff = true;
			}
			if ( passed )
			{
				for ( int i = 0; i < expectedSentenceCount; i++ )
				{
					// Expected pieces start at index 2, so each row must hold exactly count plus
					// two elements, or this get throws.
					String currentExpectedContent = (String)currentTestData.get(2 + i);
					if ( i >= actualSplitContent.size() )
					{
						passed = false;
					}
					if ( !( currentExpectedContent.equals(actualSplitContent.get(i)) ))
					{
						passed = false;
						// Comparison stops at the first piece that differs, since one mismatch is
						// enough to fail the row.
						break;
					}
				}
			}
			if ( !passed )
			{
				// In MessageFormat the doubled single quotes print one literal quote around the
				// input.
				String assertionMessage = MessageFormat.format("The sentence content was not correct for: ''{0}''\n\tReason: {1}", currentContentString, countsOff ? "Counts are different" : "Content does not match");
				failures.add(assertionMessage);
			}
		}
		
		// If at least one failure, print and fail test
		if ( failures.size() > 0 )
		{
			// Print all failures
			System.out.println("\n\n### Failure Info: ###");
			// Every collected message is printed before the single Eclipse Assert call fails the
			// test with a general pointer to this output.
			for ( String currentFailureString : failures )
			{
				System.out.println(currentFailureString);
			}
			
			// Fail test
			Assert.isTrue(false, "At least one sentence wasn't parsed correctly!  Please see the text above");
		}
	}
	
}
