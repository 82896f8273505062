/*
 * Feeds OSLC query clauses to the where, select, order-by, search-terms and prefix parsers and
 * checks what each one records. The helpers build a parser on the clause, attach the shared
 * manager and run the entry rule. Each test then reads the normalized parameter back from the
 * manager, or expects a ParseException for malformed input. Normalizing drops the blanks after
 * commas, as the select and search-terms cases show.
 */
package com.ibm.oslc.query.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.oslc.query.parser.orderBy.OslcOrderByParser;
import com.ibm.oslc.query.parser.prefix.OslcPrefixParser;
import com.ibm.oslc.query.parser.searchTerms.OslcSearchTermsParser;
import com.ibm.oslc.query.parser.select.OslcSelectParser;
import com.ibm.oslc.query.parser.select.ParseException;
import com.ibm.oslc.query.parser.tests.OslcQueryManager;
import com.ibm.oslc.query.parser.where.OslcWhereParser;
import com.ibm.rdm.oslc.query.rql.OslcQueryToRqlQueryManager;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class OslcQueryParsersTest {

	/**
	 * JUnit creates a new test instance for each test, so each test gets its own manager and
	 * recorded parameters do not carry over.
	 */
	private final OslcQueryManager manager = new OslcQueryManager();

	private void where(String clause) throws ParseException {
		OslcWhereParser parser = new OslcWhereParser(new StringReader(clause));
		parser.setQueryManager(manager);
		parser.where();
	}

	private void select(String clause) throws ParseException {
		OslcSelectParser parser = new OslcSelectParser(new StringReader(clause));
		parser.setQueryManager(manager);
		parser.select();
	}

	private void orderBy(String clause) throws ParseException {
		OslcOrderByParser parser = new OslcOrderByParser(new StringReader(clause));
		parser.setQueryManager(manager);
		parser.orderBy();
	}

	@Test
	void selectReadsPlainWildcardAndNestedProperties() throws Exception {
		select("dcterms:title, dcterms:creator{foaf:name,*},*");
		assertEquals("dcterms:title,dcterms:creator{foaf:name,*},*", manager.getSelectQueryParameter());
	}

	@Test
	void whereReadsComparisonInListAndScopedTerms() throws Exception {
		where("dcterms:title=\"Spec \\\"A\\\"\"@en and oslc:shortTitle in [\"a\",\"b\"]"
				+ " and dcterms:creator{foaf:age>=42 and foaf:nick!=\"x\"^^xsd:string}");
		// Escaped quotes, a language tag, an in-list and a typed literal inside a nested scope all
		// come back exactly as written.
		assertEquals("dcterms:title=\"Spec \\\"A\\\"\"@en and oslc:shortTitle in [\"a\",\"b\"]"
				+ " and dcterms:creator{foaf:age>=42 and foaf:nick!=\"x\"^^xsd:string}",
				manager.getWhereQueryParameter());
	}

	/**
	 * A '<' followed by a number is a less-than comparison. A '<' that starts a URI opens a
	 * reference running to an unescaped '>', so the escaped '\>' stays inside it.
	 */
	@Test
	void whereTellsLessThanFromUriReference() throws Exception {
		where("dcterms:modified<-1.5 and rdf:type=<http://x/a\\>b> and ex:p<=<http://x/c>");
		assertEquals("dcterms:modified<-1.5 and rdf:type=<http://x/a\\>b> and ex:p<=<http://x/c>",
				manager.getWhereQueryParameter());
	}

	@Test
	void orderByReadsSignedAndScopedSortTerms() throws Exception {
		// Both "-" and "+" signs are kept, including inside a nested scope.
		orderBy("-dcterms:modified,dcterms:creator{+foaf:name,-foaf:age}");
		assertEquals("-dcterms:modified,dcterms:creator{+foaf:name,-foaf:age}", manager.getOrderByQueryParameter());
	}

	@Test
	void orderByTakesFormDecodedPlusAsAscending() throws Exception {
		// "+dcterms:title" in a URL query string arrives form-decoded as " dcterms:title"
		orderBy(" dcterms:title");
		// The leading blank is read as the ascending sign, so the stored form gets its plus back.
		assertEquals("+dcterms:title", manager.getOrderByQueryParameter());
	}

	@Test
	void searchTermsKeepsEachQuotedTerm() throws Exception {
		OslcSearchTermsParser parser = new OslcSearchTermsParser(new StringReader("\"foo bar\", \"baz\""));
		parser.setQueryManager(manager);
		parser.searchTerms();
		assertEquals("\"foo bar\",\"baz\"", manager.getSearchTermsQueryParameter());
	}

	@Test
	void prefixDefinitionsExpandPrefixedNames() throws Exception {
		OslcQueryToRqlQueryManager rqlManager = new OslcQueryToRqlQueryManager();
		// Each prefix is bound to a URI; expandNS then replaces the prefix and wraps the result in
		// angle brackets.
		OslcPrefixParser parser = new OslcPrefixParser(new StringReader("dcterms=<http://purl.org/dc/terms/>,foaf=<http://xmlns.com/foaf/0.1/>"));
		parser.setQueryManager(rqlManager);
		parser.select();
		assertEquals("<http://purl.org/dc/terms/title>", rqlManager.expandNS("dcterms:title"));
		assertEquals("<http://xmlns.com/foaf/0.1/name>", rqlManager.expandNS("foaf:name"));
	}

	@Test
	void malformedClausesAreRejected() {
		// missing "and" between terms
		ParseException missingAnd = assertThrows(ParseException.class,
				() -> where("dcterms:title=\"a\" dcterms:creator=\"b\""));
		// Column 19 is where the second term begins: the first term, its quoted value and one
		// blank fill columns 1 to 18.
		assertEquals(true, missingAnd.getMessage().contains("column 19"), missingAnd.getMessage());
		assertThrows(ParseException.class, () -> where("dcterms:title=\"open"));
		assertThrows(ParseException.class, () -> where("dcterms:title in [\"a\""));
		// A property name without a prefix is refused.
		assertThrows(ParseException.class, () -> where("title=\"a\""));
		assertThrows(ParseException.class, () -> select("dcterms:title,"));
		assertThrows(ParseException.class, () -> select("dcterms:creator{foaf:name"));
		// A sort term needs an explicit sign. After this failure the order-by parameter is still
		// empty.
		assertThrows(ParseException.class, () -> orderBy("dcterms:title"));
		assertEquals("", manager.getOrderByQueryParameter());
	}
}
