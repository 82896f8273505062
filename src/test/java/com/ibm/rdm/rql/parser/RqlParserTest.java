/*
 * Checks the query parser in three ways. A query assembled from objects in a Jena model is printed
 * with toString, parsed back into a fresh model, and must print the same text. Hand-written query
 * text must come apart into select fields, where operators and sort fields of the expected
 * classes. Broken text must raise ParseException, either directly from RqlParser or as the cause
 * of a RuntimeException from RqlQuery.parse. Each test creates its own default model, so the tests
 * share no state.
 */
package com.ibm.rdm.rql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.FormatOp;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.InOp;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.MatchesOp;
import com.ibm.rdm.rql.expr.op.MemberOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.op.RolesOp;
import com.ibm.rdm.rql.expr.value.ConstraintLinkOption;
import com.ibm.rdm.rql.expr.value.DepthLinkOption;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.LinkOption;
import com.ibm.rdm.rql.expr.value.OrderedFieldValue;
import com.ibm.rdm.rql.obj.ValidationContext;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RqlParserTest {

	/**
	 * The property URI used by most field references; it is written bare here and wrapped in angle
	 * brackets by field.
	 */
	private static final String TITLE = "http://purl.org/dc/terms/title";

	/**
	 * A null field gives the bare variable with empty field text; otherwise the URI is wrapped in
	 * angle brackets, so field(m, "R1", TITLE) has the field text "<" + TITLE + ">".
	 */
	private static FieldValue field(Model model, String object, String field) {
		return field == null ? new FieldValue(model, object, "") : new FieldValue(model, object, "<" + field + ">");
	}

	@Test
	void queryBuiltFromModelPrintsAndParsesBack() {
		// Builds one instance of each kind of where operator by hand, so the printed text
		// exercises every printer and the parse back exercises every grammar branch.
		Model model = ModelFactory.createDefaultModel();
		SelectExpr select = new SelectExpr(model);
		select.addField(field(model, "R1", null));
		select.addField(field(model, "R1", TITLE));

		WhereExpr where = new WhereExpr(model);
		GenericOp eq = new GenericOp(model);
		eq.setOp("=");
		eq.setE1(field(model, "R1", TITLE));
		// The right side is a quoted literal with escaped inner quotes; the second assertion after
		// the parse checks that these escapes come back exactly as written.
		eq.setE2("\"say \\\"hi\\\"\"");
		where.addOp(eq);
		InOp in = new InOp(model);
		in.setE1(field(model, "R1", "http://com.ibm.rdm/navigation#parent"));
		Seq folders = model.createSeq();
		folders.add(model.createResource("http://x/f1"));
		folders.add(model.createResource("http://x/f2"));
		// The in-list is an RDF Seq of two resources, so the printed form has to keep both of them
		// in order.
		in.setE2(folders);
		where.addOp(in);
		MatchesOp matches = new MatchesOp(model);
		matches.setE1(field(model, "R1", TITLE));
		// The pattern is given in its already escaped printed form, and the flags are a quoted
		// string as well; setNot(true) puts a negation into the printed operator.
		matches.setE2("\"^.*\\\\Qchip\\\\E.*$\"");
		matches.setFlags("\"i\"");
		matches.setNot(true);
		where.addOp(matches);
		LinksOp links = new LinksOp(model);
		links.setFrom("R1");
		links.setTo("R2");
		// Link options keep their list order: a depth of 2 first, then a roles constraint.
		links.setLinkOptions(Arrays.<LinkOption>asList(new DepthLinkOption(model, 2),
				new ConstraintLinkOption(model, new RolesOp(model, Arrays.asList("<http://x/Link>.out")))));
		where.addOp(links);

		SortExpr sort = new SortExpr(model);
		OrderedFieldValue byTitle = new OrderedFieldValue(model);
		byTitle.setField(field(model, "R1", TITLE));
		byTitle.setOrder("desc");
		sort.addField(byTitle);

		RqlQuery query = new RqlQuery(model);
		query.setSelect(select);
		query.setWhere(where);
		query.setSort(sort);

		// Comparing the printed text of the original and the reparsed query checks every part at
		// once. Parsing into a separate model shows the parse does not depend on resources of the
		// first model.
		String text = query.toString();
		RqlQuery parsed = RqlQuery.parse(ModelFactory.createDefaultModel(), text);
		assertEquals(text, parsed.toString());
		assertEquals("\"say \\\"hi\\\"\"", parsed.getWhere().getOps().get(0).getE2AsString());

		ValidationContext ctx = new ValidationContext();
		// Validation runs on the original query under the name "rowQuery"; any recorded error
		// fails the test, with the context's text as the message.
		query.validate("rowQuery", ctx);
		assertTrue(ctx.getErrors().isEmpty(), ctx.toString());
	}

	@Test
	void oslcQueryTextParsesIntoSelectWhereAndSort() {
		// The where operators are separated either by a line break or by "and"; the test expects
		// four operators from these three lines.
		String text = "select R1, R1.<http://www.ibm.com/xmlns/rdm/types/ArtifactFormat>, R1.<" + TITLE + ">\n"
				+ "where R1 matches(\"(content:a) OR (content:b)\", \"t\")\n"
				+ "R1.<" + TITLE + ">=\"x\" and member(R1, <http://x/coll>)\n"
				+ "not R1 format \"Collection\"\n"
				+ "order by R1.<" + TITLE + "> asc\n";
		RqlQuery query = RqlQuery.parse(ModelFactory.createDefaultModel(), text);

		List<FieldValue> fields = query.getSelect().getFields();
		assertEquals(3, fields.size());
		assertEquals("R1", fields.get(0).getObject());
		assertEquals(null, fields.get(0).getField());
		assertEquals(TITLE, fields.get(2).getField());

		List<Op> ops = query.getWhere().getOps();
		assertEquals(4, ops.size());
		// Because matches has a second argument, it is read as a text match rather than a plain
		// pattern, and the search expression keeps its quotes.
		MatchesOp matches = assertInstanceOf(MatchesOp.class, ops.get(0));
		assertTrue(matches.isTextMatch());
		assertEquals("\"(content:a) OR (content:b)\"", matches.getE2AsString());
		GenericOp eq = assertInstanceOf(GenericOp.class, ops.get(1));
		assertEquals("=", eq.getOp());
		assertEquals(TITLE, eq.getE1AsField().getField());
		assertEquals("\"x\"", eq.getE2AsString());
		MemberOp member = assertInstanceOf(MemberOp.class, ops.get(2));
		assertEquals("R1", member.getObject());
		assertEquals("http://x/coll", member.getCollection().getUri());
		FormatOp format = assertInstanceOf(FormatOp.class, ops.get(3));
		// The leading "not" stays inside the format operator itself rather than becoming a
		// separate operator, so its text starts with "not".
		assertEquals("not R1 format \"Collection\"", format.toString());

		OrderedFieldValue sort = query.getSort().getFields().get(0);
		assertEquals("asc", sort.getOrder());
		assertEquals(TITLE, sort.getField().getField());
	}

	@Test
	void linkConstraintsAndParametersParse() {
		// ${t} is a parameter reference; the parameters block after the where clause declares it
		// with a name, a description and a default value.
		String text = "where R1 links R2\n"
				+ "constrain if R2 is <http://x/Type> then roles(<http://x/Link>.in) endif, depth 3\n"
				+ "and R1.<" + TITLE + "> = ${t}\n"
				+ "parameters\n  name:\"t\" desc:\"title\" default:\"abc\"\n";
		RqlQuery query = RqlQuery.parse(ModelFactory.createDefaultModel(), text);

		LinksOp links = assertInstanceOf(LinksOp.class, query.getWhere().getOps().get(0));
		assertEquals("R1", links.getFrom());
		assertEquals("R2", links.getTo());
		List<LinkOption> options = links.getLinkOptions();
		ConstraintLinkOption constraint = assertInstanceOf(ConstraintLinkOption.class, options.get(0));
		// The constraint records the variables its condition tests, here only R2 from "if R2 is".
		assertEquals(Set.of("R2"), constraint.getConstraintVars());
		assertEquals(3, assertInstanceOf(DepthLinkOption.class, options.get(1)).getDepth());

		// The operator keeps the reference as its literal text; the value is held only in the
		// parameter block.
		assertEquals("${t}", query.getWhere().getOps().get(1).getE2AsString());
		assertEquals("abc", query.getParamBlock().getParams().get("t").getValueAsString());
		assertEquals("title", query.getParamBlock().getParams().get("t").getDescription());
	}

	@Test
	void malformedQueryIsRejected() {
		ParseException e = assertThrows(ParseException.class, () -> new RqlParser(
				new ByteArrayInputStream("select R1\nwhere R1.<http://x/p> =\norder by R1 asc".getBytes()))
						.parse(ModelFactory.createDefaultModel()));
		assertTrue(e.getMessage().startsWith("Encountered \"order\" at line 3, column 1"), e.getMessage());

		// "~" is not an operator here; RqlQuery.parse reports the failure as a RuntimeException
		// whose cause is the ParseException.
		RuntimeException wrapped = assertThrows(RuntimeException.class,
				() -> RqlQuery.parse(ModelFactory.createDefaultModel(), "select R1 where R1.<http://x/p> ~ 5"));
		assertInstanceOf(ParseException.class, wrapped.getCause());
	}
}
