/*
 * Checks three readers used when migrating ReqPro data. The first is a SAX handler that collects
 * GUID-to-URL mapping entries. The second is a SAX handler that decodes the base64 resource object
 * and the requirement ID of a requirement resource. The third is a builder that writes, extends
 * and prunes the RDF model of migrated projects. The SAX tests feed inline XML through the shared
 * parse helper and then read the handler's getters. The builder test chains build, read into a
 * Jena model, update and remove, all on the same model.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.DefaultHandler;

class ReqProBaselineReadersTest {

	/**
	 * Namespace awareness is turned on so the handlers get element names split into namespace URI
	 * and local name. The string is turned into UTF-8 bytes, so the parser reads it from a byte
	 * stream.
	 */
	private static void parse(String xml, DefaultHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
	}

	@Test
	void theGuidMapOfAMigratedProjectIsRead() throws Exception {
		ReqProMigrationGuidsMapSAXHandler handler = new ReqProMigrationGuidsMapSAXHandler();

		parse("<rm:reqproMigrationGUIDMappings xmlns:rm=\"http://www.ibm.com/xmlns/rdm/rdf/\">"
				+ "<GUIDMapEntry reqproGUID=\"{A1}\" rrcUrl=\"https://h/rm/resources/1\"/>"
				+ "<GUIDMapEntry reqproGUID=\"{B2}\" rrcUrl=\"https://h/rm/resources/2\"/>"
				+ "</rm:reqproMigrationGUIDMappings>", handler);

		// Two distinct reqproGUID attributes give two map entries. An entry is looked up by its
		// GUID with the braces included.
		assertEquals(2, handler.getGuidsMap().size());
		assertEquals("https://h/rm/resources/2", handler.getGuidsMap().get("{B2}"));
	}

	@Test
	void theIntegratedResourceOfARequirementIsDecoded() throws Exception {
		// The expected URL is encoded here with the standard Base64 encoder, so the handler's
		// decoding is checked as a round trip.
		String url = Base64.getEncoder().encodeToString("https://old/rdm/resources/_abc".getBytes("UTF-8"));
		ReqProRequirementResourcesHandler handler = new ReqProRequirementResourcesHandler();

		parse("<Resource><ResourceObject encoding=\"base64\">" + url + "</ResourceObject>"
				+ "<RequirementID>{R7}</RequirementID></Resource>", handler);

		assertEquals("https://old/rdm/resources/_abc", handler.getRrcData().getRequirementObject());
		assertEquals("{R7}", handler.getRrcData().getRequirementID());
	}

	@Test
	void aResourceFileWithoutObjectGivesNothing() throws Exception {
		ReqProRequirementResourcesHandler handler = new ReqProRequirementResourcesHandler();

		// Without a ResourceObject element the handler yields no data, even though a RequirementID
		// is present.
		parse("<Resource><RequirementID>{R7}</RequirementID></Resource>", handler);

		assertNull(handler.getRrcData());
	}

	@Test
	void aRemovedProjectLeavesNoEntryInTheMappings() throws Exception {
		MigrationMappingsResourceBuilder builder = new MigrationMappingsResourceBuilder();
		String mappings = "https://h/rm/reqproMigration/ReqProMigratedProjects";
		Model model = RRS30.createModel();
		// The builder returns serialized bytes. Reading them back with the mappings URL as base
		// puts the first entry into the model that updateModel and removeEntryFromModel then work
		// on.
		model.read(new ByteArrayInputStream(builder.buildReqProMigrationMappingsModel("{P1}", "https://h/rm/projects/1", "First",
				mappings)), mappings);
		builder.updateModel("{P2}", "https://h/rm/projects/2", "Second", mappings, model);

		// Removal is keyed by the project URL, yet the assertions check that the GUID and the
		// title of that project disappear too, while the second project's entry stays.
		String remaining = new String(builder.removeEntryFromModel("https://h/rm/projects/1", mappings, model), "UTF-8");

		assertFalse(remaining.contains("https://h/rm/projects/1") || remaining.contains("{P1}") || remaining.contains("First"),
				remaining);
		assertTrue(remaining.contains("https://h/rm/projects/2") && remaining.contains("{P2}"), remaining);
	}
}
