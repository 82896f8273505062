/*
 * Tests the requirements parser by running stored sample documents, or the URL of an existing
 * requirement, through a shared parsing fixture and checking what comes back. Parse-only runs
 * return a preview DOM of detected artifacts, which is checked for exception elements and for
 * per-type counts. Persisting runs also return a multimap from artifact type URI to the created
 * artifacts; their primary text XHTML is parsed into a DOM and queried with XPath. The fixture and
 * its parser configurations are static and shared by every test instance, so setUp rebinds the
 * fixture to the running test, and any test that changes a configuration, the repository or a
 * keyword puts it back in a finally block. Several tests also read comments, links, module
 * bindings and link constraints back from the server to check what an import left behind.
 */
package com.ibm.rdm.client.api.tests.reqparser;

import com.google.common.base.Throwables;
import com.google.common.math.DoubleMath;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.WrappedResourceServiceClient;
import com.ibm.rdm.client.api.comments.ClientComments;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.AcceptanceTestCase;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.common.ConfigurationContext;
import com.ibm.rdm.client.api.tests.fixture.ILinkFixture;
import com.ibm.rdm.client.api.tests.fixture.IOperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.LinkFixture;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.TaskTrackerResultExpectation;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkConstraints;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.linkConstraints.LinkConstraints;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.ConvertVisitor;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.ParserConfiguration;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class RequirementsParsingAcceptanceTest extends AcceptanceTestCase {

	
	/**
	 * Relative path prefix joined to each sample document name. For example,
	 * REQ_PARSER_TEST_DATA_DIR + "simple.rtf" gives "data/reqParsing/simple.rtf", which is the
	 * path handed to the fixture's parse methods.
	 */
	public static String REQ_PARSER_TEST_DATA_DIR = "data/reqParsing/";
	
	/**
	 * Fixture for server operations such as creating team areas, changing a folder's process area,
	 * adding users to projects and team areas, and revoking privileges. It is built around this
	 * instance, so each test instance gets its own.
	 */
	IOperationsFixture ops = new OperationsFixture(this);

	/**
	 * Static, so the parsing fixture, its project and its parser configurations are created once
	 * and reused by every test method. Because each method runs on a new instance, setUp must call
	 * setTestCase before any fixture method is used.
	 */
	private static RequirementsParsingFixture parsingFixture;

	/**
	 * Handed to the fixture constructor as its third argument; the unit in the name is minutes.
	 */
	private static final int TASK_TRACKER_TIMEOUT_MINUTES = 10;

	
	/**
	 * Runs before each test method. The project-area flag is set before super.setUp(), so its
	 * value is already in place while the base setup runs. The static fixture is then created on
	 * first use and pointed at this instance; without that rebinding it would keep referring to
	 * the instance of an earlier test. Request tracing is narrowed only in acceptance runs.
	 */
	@Override
	protected void setUp() throws Exception {
	
		shouldCreateProjectArea = false;
		super.setUp();
		setupStaticData();

		parsingFixture.setTestCase(this);
		if(isAcceptanceTest) {
			setTraceInterestingHeaders();
			// Limits traced requests to those whose path contains one of these two names, so the
			// trace shows only the parsing operation and the task tracker polling.
			setTraceQueryPathFilter(new String [] { "requirementsParsingOperation", "taskTracker" });	
		}

		
	}

	/**
	 * One-time guard for creating the static fixture. It belongs to the class, so once it is set
	 * it stays true for the rest of the JVM run and every later instance reuses the same fixture.
	 */
	protected static boolean isStaticDataCreated = false;

	public void setupStaticData() {

	    if (!isStaticDataCreated) {
	        // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
	        // checked exceptions in a RuntimeException. Because the flag is set in finally, the
	        // constructor is attempted only once, even when it throws.
	        try {
	            parsingFixture = new RequirementsParsingFixture(this, null, TASK_TRACKER_TIMEOUT_MINUTES);
	        } catch (Exception e) {
	            Throwables.propagate(e);
	        } finally {
	            isStaticDataCreated = true;
	        }
	    }
	}

	public RequirementsParsingAcceptanceTest() {super();}

	/**
	 * The name-taking constructor lets a JUnit 3 runner build one instance per test method name.
	 */
	public RequirementsParsingAcceptanceTest(String name) {
		super(name);
	}

//  START ACCEPTANCE TEST (automatically searches for methods starting with 'test' and executes them).
	
	@AcceptanceTest	
	public void testLineBreaks() throws Exception {

		// Parses and persists one document, then reads the created artifacts grouped by type. Only
		// artifacts of the default configuration's requirement type are counted, and exactly one
		// must exist; the test then inspects its primary text.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, new String[] {REQ_PARSER_TEST_DATA_DIR + "lineBreakTest.docx"});
		
		Collection <Artifact> requirements = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.defaultParserConfiguration.getRequirementTypeURI());
		assertEquals("There should be one requirement", 1, requirements.size());
		
		String project = parsingFixture.getDefaultReqParsingProjectCreateIfNotExist();
		// Primary text is stored under a project-specific attribute URL. The well-known primary
		// text namespace is therefore mapped, through the project's default configuration, to the
		// attribute URL the project treats as the same, and the artifact's attribute is looked up
		// by that URL.
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), project, getDefaultConfiguration(repository, project)); 
		Iterator<Artifact> artifactIterator = requirements.iterator();
		Artifact theArtifact = artifactIterator.next();
		Attribute primaryTextAttr = theArtifact.getAttributeIfExists(primaryTextAttributeURI);
		// The attribute value is XHTML held in a string. Parsing it into a DOM lets the test check
		// element structure instead of matching raw text, so a break written as either <br/> or
		// <br /> is found the same way.
		String text = (String)primaryTextAttr.getAttrValue();
		Document artifactDOM = XMLUtil.parse(text, true);
		// The query runs with the DOCUMENT namespace context, which is how the colon-prefixed name
		// reaches the XHTML br elements. Any count above zero passes.
		List <Node> findNodesAsList = XPathParser.findNodesAsList("//:br", artifactDOM, XPathParser.RRCXMLNamespace.DOCUMENT);
		assertTrue("There should be a <br />  or <br/> in the requirement's text.", findNodesAsList.size() > 0);
		
	}
	
	@AcceptanceTest
	public void testSpaceSeparatedSentencesWithKeywordShould() throws Exception {
		// The count comes from the preview stage, not from persisted artifacts.
		// getDetectedArtifactsOfType tallies detected artifacts of the fixture's first keyword
		// type, and exactly five are required.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "keyword_sentence_detection_test_no_break_tags.docx"});
		int keywordArtifactsDetectedCount = parserResults.getDetectedArtifactsOfType(parsingFixture.myKeyword1TypeURL);
		assertTrue("There should be 5 Artifacts detected.", keywordArtifactsDetectedCount == 5);

	}
	
	@AcceptanceTest
	public void testBreakSeparatedSentencesWithKeywordShould() throws Exception {

		// Same expectation of five keyword artifacts as the previous test, using a different
		// sample document. The two tests together check that the way the sentences are separated
		// in the source does not change the detected count.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "keyword_sentence_detection_test_break_tags_only.docx"});
		int keywordArtifactsDetectedCount = parserResults.getDetectedArtifactsOfType(parsingFixture.myKeyword1TypeURL);
		assertTrue("There should be 5 Artifacts detected.", keywordArtifactsDetectedCount == 5);

	}
	
	@AcceptanceTest
	public void testBreakSeparatedSentencesWithinDoubleQuotes() throws Exception {

		// Same count of five again, with a third sample that differs from the other two in how its
		// sentences are laid out.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "keyword_sentence_detection_test_doublequotes_break_tags_only.docx"});
		int keywordArtifactsDetectedCount = parserResults.getDetectedArtifactsOfType(parsingFixture.myKeyword1TypeURL);
		assertTrue("There should be 5 Artifacts detected.", keywordArtifactsDetectedCount == 5);
		
	}
	
	@AcceptanceTest
	public void testImportDocumentWithHorizontalShape() throws Exception {
		// Only parses, without persisting, and looks at the preview DOM. Any rm:exception element
		// there means the conversion reported an exception for the sample, so an empty list is the
		// pass condition.
		RequirementsParserResults parserResults = parsingFixture.parseFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "lineShapeDimensionZeroTest.docx"});
		List <Node> severityNodes = XPathParser.findNodesAsList("//rm:exception", parserResults.previewResultDOM, XPathParser.RRCXMLNamespace.DOCUMENT);
		
		assertTrue("Test is successful if there are no exceptions.", severityNodes.size() == 0);
		
	}
	
	@AcceptanceTest
	public void testHyperlinkWithMultipleRuns() throws Exception {
		// After parse and persist, exactly one requirement of the default requirement type must
		// exist. Its primary text is then checked for the number of anchor elements.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "anchorMultipleRunsTest.docx"});
		
		Collection <Artifact> requirements = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.defaultParserConfiguration.getRequirementTypeURI());
		assertEquals("There should be one requirement", 1, requirements.size());
		
		String project = parsingFixture.getDefaultReqParsingProjectCreateIfNotExist();
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), project, getDefaultConfiguration(repository, project)); 
		Iterator<Artifact> artifactIterator = requirements.iterator();
		Artifact theArtifact = artifactIterator.next();
		Attribute primaryTextAttr = theArtifact.getAttributeIfExists(primaryTextAttributeURI);
		String text = (String)primaryTextAttr.getAttrValue();
		Document artifactDOM = XMLUtil.parse(text, true);
		List <Node> findNodesAsList = XPathParser.findNodesAsList("//:a", artifactDOM, XPathParser.RRCXMLNamespace.DOCUMENT);
		// Exactly one a element is allowed in the primary text. Two or more fail just as zero
		// does, so a hyperlink must come through as a single anchor.
		assertTrue("There should be only one anchor tag in the primary text's DOM", findNodesAsList.size() == 1);	
	}

	/**
	 * Imports the same file twice as a test user into a folder owned by a restricted team area:
	 * once with the Author role's folder create permission and once after revoking it. Both
	 * imports are expected to end with OK. The shared output folder and the requirementsRepository
	 * field are changed for each import and restored in finally blocks.
	 */
	@AcceptanceTest
	public void testUploadBehaviourWhenMissingFolderCreatePermission() throws Exception {

		// set up a team area with a folder and a user, then import into that folder
		// before and after revoking the folder create permission
		
		// create a team area
		String restrictedTeamArea = ops.createTeamArea(parsingFixture.getDefaultReqParsingProjectCreateIfNotExist(), 
				"RESTRICTED_TEAM_AREA" + "_" +System.currentTimeMillis());
		
		// create a folder
		String restrictedFolder = createFolder(null, "Restricted Folder", parsingFixture.getDefaultReqParsingProjectCreateIfNotExist());
		// Dropped from the cleanup list, so the tracked teardown does not delete this folder.
		trackAndDelete.remove(restrictedFolder);
		
		// remember the original output folder
		String originalOutputFolder = parsingFixture.defaultParserConfiguration.getOutputFolderURI();
		
		// update the folders process area to the restricted team area
		ops.updateFolderProcessArea(restrictedFolder, repository, parsingFixture.getDefaultReqParsingProjectCreateIfNotExist(), restrictedTeamArea, 200);
		
		// add the test user to the project as Author
		final String author1 = ServerSetupTestCase.User.AUTHOR1.getUserId();
		// The test user is given the Author role in the project, and then the same role name in
		// the team area, before any import runs under that user's repository.
		ops.addUserToProject(repository, parsingFixture.getDefaultReqParsingProjectCreateIfNotExist(), 
				author1, "Author");
		
		// set test user role to Author on the team area
		ops.addUserToTeamArea(restrictedTeamArea, author1, "Author");
		
		// save requirements repository
		Repository origRepo = repository;
		
		// create a repository for the test user
		Repository repoTestUser1 = ClientFactory.INSTANCE.createRepository(author1, testProperties.getServer(), 
				author1, author1);
		
		// requirementsRepository is switched to the test user's repository for the import. The
		// finally block restores both it and the output folder even when the import fails, because
		// the configuration object is static and read by every later test.
		try {
			
			// set the repository to the test user and import into the restricted folder
			requirementsRepository = repoTestUser1;
			parsingFixture.defaultParserConfiguration.setOutputFolder(restrictedFolder);
			// This call passes the expectations as an explicit array; each entry requires the OK
			// code with the #OK state.
			parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
					new String[] {REQ_PARSER_TEST_DATA_DIR + "simple.rtf"}, 
					new TaskTrackerResultExpectation[] {new TaskTrackerResultExpectation("OK", "#OK"),
							new TaskTrackerResultExpectation("OK", "#OK")});
			
		} finally {
			// restore original user and output folder
			requirementsRepository = origRepo;
			parsingFixture.defaultParserConfiguration.setOutputFolder(originalOutputFolder);
		}
		
		// remove the 'create' permission for user1 on folder
		ops.revokeTeamPrivileges(restrictedTeamArea, "Author", IOperationsFixture.OperationIds.SaveFolder.getId(), new String[] {"create"});
		
		// Second import with the same user, folder, file and expectations as the first; it still
		// requires OK for both tracked results after the revocation.
		try {
			
			// set the repository to the test user and import into the restricted folder
			requirementsRepository = repoTestUser1;
			parsingFixture.defaultParserConfiguration.setOutputFolder(restrictedFolder);
			parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
					new String[] {REQ_PARSER_TEST_DATA_DIR + "simple.rtf"}, 
					new TaskTrackerResultExpectation[] {new TaskTrackerResultExpectation("OK", "#OK"),
							new TaskTrackerResultExpectation("OK", "#OK")});
			
		} finally {
			// restore original user and output folder
			requirementsRepository = origRepo;
			parsingFixture.defaultParserConfiguration.setOutputFolder(originalOutputFolder);
		}
	}

	@AcceptanceTest
	public void testImportFileWithImageInHeading() throws Exception { 
		// Uses the simple configuration and looks up artifacts of its heading type. Exactly one
		// heading artifact must be created, and its primary text must hold exactly one img
		// element.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration_simple, new String [] {REQ_PARSER_TEST_DATA_DIR + "imageInHeadingTest.docx"});
		
		Collection <Artifact> requirements = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.defaultParserConfiguration_simple.getHeadingRequirementTypeURI());
		assertEquals("There should be one requirement", 1, requirements.size());
		
		String project = parsingFixture.getDefaultReqParsingProjectCreateIfNotExist();
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), project, getDefaultConfiguration(repository, project)); 
		Iterator<Artifact> artifactIterator = requirements.iterator();
		Artifact theArtifact = artifactIterator.next();
		Attribute primaryTextAttr = theArtifact.getAttributeIfExists(primaryTextAttributeURI);
		String text = (String)primaryTextAttr.getAttrValue();
		Document artifactDOM = XMLUtil.parse(text, true);
		List <Node> findNodesAsList = XPathParser.findNodesAsList("//:img", artifactDOM, XPathParser.RRCXMLNamespace.DOCUMENT);
		assertEquals("There should be an image in the heading.", 1, findNodesAsList.size());

	}
	
	
//  END ACCEPTANCE TEST (automatically searches for methods starting with 'test' and executes them).

	
	public void testLineBreakBRRegression() throws Exception {
		// Preview-only run; the test passes only if the preview DOM holds no rm:exception element
		// for this sample.
		RequirementsParserResults parserResults = parsingFixture.parseFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "brRegressionTest.docx"});
		List <Node> severityNodes = XPathParser.findNodesAsList("//rm:exception", parserResults.previewResultDOM, XPathParser.RRCXMLNamespace.DOCUMENT);
		assertTrue("Test is successful if there are no exceptions.", severityNodes.size() == 0);
	}
	
	public void testParseDocumentWithMissingStartDelimiter() throws Exception {
		// Same preview-only exception check for an .odt sample, showing that the check also covers
		// this input format.
		RequirementsParserResults parserResults = parsingFixture.parseFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "missingStartDelimiter71623.odt"});
		List <Node> severityNodes = XPathParser.findNodesAsList("//rm:exception", parserResults.previewResultDOM, XPathParser.RRCXMLNamespace.DOCUMENT);
		assertTrue("Test is successful if there are no exceptions.", severityNodes.size() == 0);
	}

	
	public void testDIVHandling() throws Exception {
		
		
		// Parses and persists the simple RTF sample, expecting both tracked results to report OK.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "simple.rtf"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		// Takes the first artifact of the all-other-text type; iterator().next() throws
		// NoSuchElementException if none was created.
		Collection<Artifact> artifactsCollection = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL); 

		Artifact artifact = artifactsCollection.iterator().next();
		String project = parsingFixture.getDefaultReqParsingProjectCreateIfNotExist();
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), project, getDefaultConfiguration(repository, project)); 
		Attribute primaryTextAttr = artifact.getAttributeIfExists(primaryTextAttributeURI);
		String primaryTextValue = (String)primaryTextAttr.getAttrValue();
		Document primaryTextDOM = XMLUtil.parse(primaryTextValue, true);
		// Exactly one div may appear. In the heading test below, a div is the document element of
		// primary text, so a nested div or a missing wrapper both change the count and fail.
		NodeList divNodes = XPathParser.findNodes("//:div", primaryTextDOM, XPathParser.RRCXMLNamespace.DOCUMENT);
		
		int divNodeCount = divNodes.getLength();
		
		// if this assertion fails, then either there is more than one div node OR there are no div nodes.
		assertEquals("There should be exactly one DIV node in the simple artifact.  If not, this implies that DIV handling is messed up.", 1,divNodeCount);
	}
	

	public void testRTLSupportForTables () throws Exception {

		// Parses and persists a table sample and checks that the right-to-left direction survives
		// on the element that wraps the table.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "rtlTableTest.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> collection = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		Iterator<Artifact> artifactIt = collection.iterator();
		Artifact artifact = artifactIt.next();
		
		String project = parsingFixture.getDefaultReqParsingProjectCreateIfNotExist();
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), project, getDefaultConfiguration(repository, project)); 
		Attribute primaryTextAttr = artifact.getAttributeIfExists(primaryTextAttributeURI);
		String primaryTextValue = (String)primaryTextAttr.getAttrValue();
		Document primaryTextDOM = XMLUtil.parse(primaryTextValue, true);
		// getFirstChild of the document element is cast straight to Element, so the test needs
		// that child to be the table's div and not a text node; a text node there would throw
		// ClassCastException before the assertion.
		Element tableDIVElement = (Element)primaryTextDOM.getDocumentElement().getFirstChild();
		String dirAttribute = tableDIVElement.getAttribute("dir");
		
		// if this assertion fails, then we are no longer copying the dir attribute.
		assertEquals("There must be a DIV node and it must include dir=\"rtl\" attribute-value pair.", "rtl", dirAttribute);
	
	}

	public void testThatHeadingStripperIsNotTooGenerous () throws Exception {

		
		// Parses and persists a sample with formatted delimiters, then checks the element nesting
		// around a hyperlink inside an artifact of the second delimiter type.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "delimiterFormattingTestFor72620.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> collection = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myDelimiterType2URL);
		Iterator<Artifact> artifactIt = collection.iterator();
		Artifact artifact = artifactIt.next();
		
		String project = parsingFixture.getDefaultReqParsingProjectCreateIfNotExist();
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), project, getDefaultConfiguration(repository, project)); 
		Attribute primaryTextAttr = artifact.getAttributeIfExists(primaryTextAttributeURI);
		String primaryTextValue = (String)primaryTextAttr.getAttrValue();
		Document primaryTextDOM = XMLUtil.parse(primaryTextValue, true);
		// Matches every element whose own text node contains the phrase. The first match is
		// treated as the innermost element, and its ancestor chain is then checked one step at a
		// time: u, span, a, p, and finally the div that must be the document element.
		List<Node> textNodes = XPathParser.nodeListToList(XPathParser.findNodes("//*[contains(text(),\"I am a hyperlink\")]", primaryTextDOM, XPathParser.RRCXMLNamespace.DOCUMENT));
		Node currentTextAncestor = textNodes.get(0);
		
		assertTrue("The first ancestor of the text node should be <u>", currentTextAncestor.getNodeName().equals("u"));
		currentTextAncestor = currentTextAncestor.getParentNode();
		assertTrue("The second ancestor of the text node should be a <span>", currentTextAncestor.getNodeName().equals("span"));
		currentTextAncestor = currentTextAncestor.getParentNode();
		assertTrue("The second ancestor of the text node should be a <a>", currentTextAncestor.getNodeName().equals("a"));
		currentTextAncestor = currentTextAncestor.getParentNode();
		assertTrue("The second ancestor of the text node should be a <p>", currentTextAncestor.getNodeName().equals("p"));
		currentTextAncestor = currentTextAncestor.getParentNode();
		assertTrue("The second ancestor of the text node should be a <div>", currentTextAncestor.getNodeName().equals("div"));
		// An identity comparison with the owner document's root requires that this div is the
		// top-level wrapper and not a nested one; an equal-looking inner div would fail.
		assertTrue("The first <div> ancestor should be the document element", currentTextAncestor.getOwnerDocument().getDocumentElement() == currentTextAncestor);
		
		
	}

	public void testListDisqualification() throws Exception {
		
		// There is no assertion on the result. The test depends on the single OK expectation
		// handed to the fixture, so it fails only if the parse task does not report that result.
		parsingFixture.parseFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "tableWithComplexList.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"));
	}
	
	public void testDelimiterExtractionDoesntOvergraciouslyRemoveChildren() throws Exception {
		// Parses and persists, then requires exactly one artifact each of the first delimiter
		// type, the heading type and the all-other-text type.
		RequirementsParserResults parseResult = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "extractionTestFor67904.docx"}, new TaskTrackerResultExpectation("OK", "#OK"), new TaskTrackerResultExpectation("OK", "#OK"));
		Collection<Artifact> delimitedArtifactsCreated = parseResult.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myDelimiterType1URL);
		Collection<Artifact> headingArtifactsCreated = parseResult.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myHeadingTypeURL);
		Collection<Artifact> allOtherTextArtifactsCreated = parseResult.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		assertTrue("There should be one delimited artifact created of type: " + parsingFixture.myDelimiterType1URL, delimitedArtifactsCreated.size() == 1);
		assertTrue("There should be 2 heading artifacts created of type: " + parsingFixture.myHeadingTypeURL, headingArtifactsCreated.size() == 1);
		assertTrue("There should be 1 all other text artifacts created of type: " + parsingFixture.myAllOtherTextType1URL, allOtherTextArtifactsCreated.size() == 1);
		
	}
	
	public void testDelimiterExtractionAcrossListItem() throws Exception {
			// Besides the two OK expectations passed to the fixture, there are no checks; the test
			// passes if parsing and persisting this sample report OK.
			parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "nestedListExtractionTest.docx"}, new TaskTrackerResultExpectation("OK", "#OK"), new TaskTrackerResultExpectation("OK", "#OK"));
	}

	public void testKeywordExtractionNotTooGenerous() throws Exception {
		// Changes the first keyword of the keyword-only configuration in place. That configuration
		// is static and shared, so the finally block puts the original keyword back.
		ParserConfiguration parserConfiguration = parsingFixture.parserConfiguration_Only_Keyword;
		ParserConfiguration.KeywordConfig keywordConfig = parserConfiguration.getKeywords().get(0);
		String originalKeyword = keywordConfig.keyword;
		// span is also an element name; span elements appear in converted primary text, as the
		// heading test in this class checks. The zero-count assertion requires that this word is
		// not detected as a keyword in the sample.
		keywordConfig.keyword = "span";
		try {
			// The same KeywordConfig object is also added to the default configuration. The
			// finally block removes it from there and restores the original keyword on the shared
			// object, so later tests see both configurations unchanged.
			parsingFixture.defaultParserConfiguration.addKeyword(keywordConfig);
			RequirementsParserResults parseResult = parsingFixture.parseFiles(parserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "overGenerousKeywordExtractionTestForDefect74211.docx"}, new TaskTrackerResultExpectation("OK", "#OK"));
			int keywordArtifactsDetectedCount = parseResult.getDetectedArtifactsOfType(keywordConfig.requirementURI);
			assertTrue("There should not be any keywords detected.", keywordArtifactsDetectedCount == 0);
		} catch (Exception e) {
			// The exception is printed and then rethrown unchanged, so the test still fails with
			// the original cause.
			e.printStackTrace();
			throw e;
		} finally {
			parsingFixture.defaultParserConfiguration.removeKeyword(keywordConfig);
			keywordConfig.keyword = originalKeyword;
		}

	}
	
	public void testKeywordExtractionIssueAt75492() throws Exception {
		// Preview-only run with the keyword-only configuration; exactly one artifact of the first
		// keyword type must be detected.
		RequirementsParserResults parseResult = parsingFixture.parseFiles(parsingFixture.parserConfiguration_Only_Keyword, new String [] {REQ_PARSER_TEST_DATA_DIR + "keywordExtractionTestFor75492.docx"}, new TaskTrackerResultExpectation("OK", "#OK"));
		int keywordArtifactsDetectedCount = parseResult.getDetectedArtifactsOfType(parsingFixture.myKeyword1TypeURL);
		assertTrue("There should be exactly one keyword detected", keywordArtifactsDetectedCount == 1);
		
	}

	public void testGIFImagesInDOCXFilesImported() throws Exception{
		// Preview-only run. Exactly one rm:detectedArtifact must appear. Its rm:images child holds
		// the image count as text, which is parsed with Integer.parseInt and must equal 1. A
		// missing images element would make get(0) throw, and non-numeric text would throw
		// NumberFormatException.
		RequirementsParserResults parseResult = parsingFixture.parseFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "gifTestDocumentNotWorkingTestFor74374.docx"}, new TaskTrackerResultExpectation("OK", "#OK"));
		List<Element> detectedArtifacts = XPathParser.findNodesAsList("//rm:detectedArtifact", parseResult.previewResultDOM, XPathParser.RRCXMLNamespace.DOCUMENT);
		assertTrue("There should be exactly one artifact detected!", detectedArtifacts.size() == 1);
		Element theDetectedArtifact = detectedArtifacts.get(0);
		// The leading dot makes the search relative to the detected artifact, so only that
		// artifact's images element is read.
		List<Element> imagesOnArtifact = XPathParser.findNodesAsList(".//rm:images",theDetectedArtifact,XPathParser.RRCXMLNamespace.DOCUMENT);
		String textContentOfImageElement = imagesOnArtifact.get(0).getTextContent();
		int imageCountOnDetectedArtifact = Integer.parseInt(textContentOfImageElement);
		assertTrue("There should be exactly one image detected on the artifact!", imageCountOnDetectedArtifact == 1);
		
	}

	public void testBackToBackDelimitersExtractedSuccessfully() throws Exception {

		// Parses and persists a sample with two delimited passages placed back to back. One image
		// artifact and exactly two artifacts of the second delimiter type must be created.
		RequirementsParserResults results = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {
				REQ_PARSER_TEST_DATA_DIR + "backToBackDelimitersFor67788Test.docx"
		}, 
		new TaskTrackerResultExpectation("OK", "#OK"),
		new TaskTrackerResultExpectation("OK", "#OK"));

		Collection<Artifact> myImageArtifacts = results.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myImageType1URL);
		Collection<Artifact> myDelimiterType2Requirements = results.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myDelimiterType2URL);
		assertTrue("There should be one requirement of type (myImageType1URL):" + parsingFixture.myImageType1URL, myImageArtifacts.size() == 1 );
		assertTrue("There should be two requirement of type (MyDelimiterType2):" + parsingFixture.myDelimiterType2URL, myDelimiterType2Requirements.size() == 2);

		Iterator<Artifact> myDelimiterType2RequirementsIterator = myDelimiterType2Requirements.iterator();

		String project = parsingFixture.getDefaultReqParsingProjectCreateIfNotExist();
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), project, getDefaultConfiguration(repository, project)); 
		Artifact firstArtifact = myDelimiterType2RequirementsIterator.next();
		Attribute firstPrimaryTextAttribute = firstArtifact.getAttribute(primaryTextAttributeURI);
		String firstPrimaryText = (String)firstPrimaryTextAttribute.getAttrValue();

		Artifact secondArtifact = myDelimiterType2RequirementsIterator.next();
		Attribute secondPrimaryTextAttribute = secondArtifact.getAttribute(primaryTextAttributeURI);
		String secondPrimaryText = (String)secondPrimaryTextAttribute.getAttrValue();

		boolean firstTextPresent = firstPrimaryText.contains("Delimited text 1. \u00A0This test confirms that defect 67788 has been resolved.") || firstPrimaryText.contains("Delimited text 2.");
		boolean secondTextPresent = secondPrimaryText.contains("Delimited text 1. \u00A0This test confirms that defect 67788 has been resolved.") || secondPrimaryText.contains("Delimited text 2.");
		assertTrue("The primary text of the second delimited artifact should contain the string in quotes: \"Delimited text 1. This test confirms that defect 67788 has been resolved.\"", firstTextPresent);
		assertTrue("The primary text of the second delimited artifact should contain the string in quotes: \"Delimited text 2.\"", secondTextPresent);

	}
	
	
	public void testPreviewCountsMatchesPersistedCounts() throws Exception {
		// Compares the preview stage with what was persisted, for the same run.
		// getDetectedArtifactsOfType counts detected artifacts in the preview, and the multimap
		// holds the created ones, so each pair of numbers must match type by type.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "previewCountsTestFor53550.docx"});
	
		int detectedHeadingTypeCount = parserResults.getDetectedArtifactsOfType(parsingFixture.defaultParserConfiguration.getHeadingRequirementTypeURI());
		int detectedAllOtherTextTypeCount = parserResults.getDetectedArtifactsOfType(parsingFixture.defaultParserConfiguration.getRequirementTypeURI());
		int detectedImageTypeCount = parserResults.getDetectedArtifactsOfType(parsingFixture.defaultParserConfiguration.getImageURI());
		
		Collection<Artifact> persistedHeadingsRequirements = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.defaultParserConfiguration.getHeadingRequirementTypeURI());
		Collection<Artifact> persistedAllOtherTextRequirements = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.defaultParserConfiguration.getRequirementTypeURI());
		
		assertTrue("The number of headings detected by the preview stage should equal the number of headings persisted on the server.", detectedHeadingTypeCount == persistedHeadingsRequirements.size());
		// The image type is only checked for zero detections; its persisted count is not compared.
		assertTrue("No images should have been detected in the given document.", detectedImageTypeCount == 0);
		assertTrue("The number of 'All Other Text' requirements detected by the preview stage should equal the number of them persisted on the server.", detectedAllOtherTextTypeCount == persistedAllOtherTextRequirements.size());

		List<ParserConfiguration.KeywordConfig> keywords = parsingFixture.defaultParserConfiguration.getKeywords();
		// Repeats the detected-versus-persisted comparison for every keyword in the default
		// configuration, each under its own requirement type URI.
		for (ParserConfiguration.KeywordConfig currentKeywordConfig : keywords) {
			int detectedKeywordTypeCount = parserResults.getDetectedArtifactsOfType(currentKeywordConfig.requirementURI);
			Collection<Artifact> persistedKeywordTypeCount = parserResults.artifactTypeURIToArtifactsMultimap.get(currentKeywordConfig.requirementURI);
			assertTrue("The number of keywords detected and persisted should be equal.", detectedKeywordTypeCount == persistedKeywordTypeCount.size());
		}
		
		List<ParserConfiguration.DelimiterConfig> delimiters = parsingFixture.defaultParserConfiguration.getDelimeters();
		// Same comparison for every delimiter in the default configuration.
		for (ParserConfiguration.DelimiterConfig currentDelimiter : delimiters) {
			int detectedDelimiterTypeCount = parserResults.getDetectedArtifactsOfType(currentDelimiter.requirementURI);
			Collection<Artifact> persistedDelimiterTypeCount = parserResults.artifactTypeURIToArtifactsMultimap.get(currentDelimiter.requirementURI);
			assertTrue("The number of delimiters detected and persisted should be equal.", detectedDelimiterTypeCount == persistedDelimiterTypeCount.size());
		}
		
	}

	public void testEnsureThatUpdateTableLayoutNotCalled () throws Exception {

		// Parses and persists a table sample. Exactly one all-other-text artifact is required, and
		// the test then measures the width of one of its table cells.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "tableTestFor77542.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> allOtherTextArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		assertTrue(allOtherTextArtifacts.size() == 1);
		
		Artifact importedArtifact = allOtherTextArtifacts.iterator().next();
		
		String project = parsingFixture.getFixtureProjectURL();
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), project, getDefaultConfiguration(repository, project)); 
		Attribute primaryText = importedArtifact.getAttribute(primaryTextAttributeURI);
		
		Document primaryTextDOM = XMLUtil.parse(primaryText.getAttrValue(), true);
		List<Element> findNodesAsList = XPathParser.findNodesAsList("//:td", primaryTextDOM, XPathParser.RRCXMLNamespace.DOCUMENT);
		// Third td in document order; fewer than three cells would make get(2) throw
		// IndexOutOfBoundsException.
		Element thirdCell = findNodesAsList.get(2);
		String cellStyleAttrVal = thirdCell.getAttribute("style");
		ConvertVisitor.CssHelper cssHelper = new ConvertVisitor.CssHelper(cellStyleAttrVal);
		String widthStr = cssHelper.getStyle("width");
		// CssHelper reads one property from the inline style. The last two characters are cut off
		// to leave the number: "639px" becomes "639". A width not ending in a two-letter unit
		// would parse wrongly or throw.
		widthStr = widthStr.substring(0, widthStr.length() - 2);
		double thirdCellWidth = Double.parseDouble(widthStr);
		
		// fuzzyEquals with a tolerance of 1 accepts any width from 638 to 640 inclusive. A width
		// of about 407 falls outside and fails, as the message warns.
		assertTrue("If the value is around 407px, then the table layout function is probably being called.", DoubleMath.fuzzyEquals(thirdCellWidth, 639, 1));
	}
	
	public void testConsecutiveSpacesReplacedWithAlternatingNBSP () throws Exception {
	
		// Parses and persists a whitespace sample, then finds the text node holding the sentence
		// with five spaces between pipes.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "whiteSpacePreservationTestFor78624.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection <Artifact> parsedOtherTextArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		Text textNodeWithConsecutiveSpaces = null;
		// Only the artifact holding the sentence yields a non-empty list. For the others, get(0)
		// throws before the assignment runs, so an artifact visited later does not clear the node
		// already found.
		for(Artifact currentArtifact : parsedOtherTextArtifacts){
			try {
				textNodeWithConsecutiveSpaces = parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(currentArtifact, "The text contains five normal spaces between the pipes").get(0);
				
			} catch (IndexOutOfBoundsException e) {
				// we're not on the correct artifact
			}
		}
		
		String textContent = textNodeWithConsecutiveSpaces.getTextContent();
		int indexOfFirstPipe = textContent.indexOf("|");
		assertTrue(textContent.charAt(indexOfFirstPipe) ==  '|');
		assertTrue(textContent.charAt(indexOfFirstPipe + 1) ==  ' ');
		assertTrue(textContent.charAt(indexOfFirstPipe + 2) ==  '\u00A0');
		assertTrue(textContent.charAt(indexOfFirstPipe + 3) ==  ' ');
		assertTrue(textContent.charAt(indexOfFirstPipe + 4) ==  '\u00A0');
		assertTrue(textContent.charAt(indexOfFirstPipe + 5) ==  ' ');
		assertTrue(textContent.charAt(indexOfFirstPipe + 6) ==  '|');
		
	}

	public void testThatKeywordsAreDetectedFromLists () throws Exception {
	
		// Parses and persists a sample with keywords inside list items; exactly two artifacts of
		// the first keyword type must be created.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "listKeywordExtractionTestFor79196.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> artifactsWithSHOULDKeyword = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myKeyword1TypeURL);
		assertTrue(artifactsWithSHOULDKeyword.size() == 2);
	}
	
	public void testThatCommentsAttachedToImportedArtifacts () throws Exception {
	
		// Parses and persists a sample with document comments. Exactly two all-other-text
		// artifacts must exist, and each expected comment text must end up on one of them.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "commentParsingTestFor79411.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> allOtherTextArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		assertTrue(allOtherTextArtifacts.size() == 2);
		Iterator<Artifact> iterator = allOtherTextArtifacts.iterator();
		// Sets up the comment client for this repository and project before any comment is read.
		ClientComments.init(repository, getProject());
		Artifact firstArtifact = iterator.next();
		// The comments query URL names the artifact in a resourceURI parameter. The artifact URL
		// is encoded first, so its own slashes and colons do not break the query string.
		String firstArtifactCommentsUrl = repository.getCommentsUrl() + "?" + "resourceURI=" + UriUtil.encode(firstArtifact.getUrl());
		Artifact secondArtifact = iterator.next();
		String secondArtifactCommentsUrl = repository.getCommentsUrl() + "?" + "resourceURI=" + UriUtil.encode(secondArtifact.getUrl());
		// Which artifact carries which comment is not assumed: each expected text is accepted from
		// either artifact's comment. Both comment lookups run again for the second text.
		boolean firstCommentTextPresent = ClientComments.getComment(firstArtifactCommentsUrl).getContent().getComment().getText().contains("The first comment.") || ClientComments.getComment(secondArtifactCommentsUrl).getContent().getComment().getText().contains("The first comment.");
		boolean secondCommentTextPresent = ClientComments.getComment(firstArtifactCommentsUrl).getContent().getComment().getText().contains("The second comment.") || ClientComments.getComment(secondArtifactCommentsUrl).getContent().getComment().getText().contains("The second comment.");
		assertTrue("This comment does not contain the correct text.", firstCommentTextPresent);
		assertTrue("This comment does not contain the correct text.", secondCommentTextPresent);
	}
	public void testThatDelimitersAreTrimmed () throws Exception {
		// Both delimiters carry tabs, newlines and spaces around the brackets. Finding exactly one
		// delimited requirement shows that the surrounding whitespace was trimmed off before
		// matching.
		ParserConfiguration.DelimiterConfig delimiterConfig = new ParserConfiguration.DelimiterConfig("\t\n   [  ", "   ]   \t\t", parsingFixture.myDelimiterType1URL);
		try {
		// Added to the shared simple configuration; the finally block removes it again so later
		// tests see the configuration unchanged.
		parsingFixture.defaultParserConfiguration_simple.addDelimeter(delimiterConfig);
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration_simple, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "delimiter_trimming_test_for_83852.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> delimitedRequirements = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myDelimiterType1URL);
		assertTrue(delimitedRequirements.size() == 1);
		} finally {
			parsingFixture.defaultParserConfiguration_simple.removeDelimiter(delimiterConfig);
		}
	}

	public void testThatKeywordsAreTrimmed () throws Exception {
		// The keyword is padded with spaces, tabs and newlines on both sides, and it matches by
		// sentence. Exactly one keyword requirement must result, so the padding must be trimmed
		// before matching.
		ParserConfiguration.KeywordConfig keywordConfig = new ParserConfiguration.KeywordConfig(" \t\n keyword   \t\n\n", parsingFixture.myKeyword1TypeURL, ParserConfiguration.KeywordMatch.SENTENCE);
		try {
		parsingFixture.defaultParserConfiguration_simple.addKeyword(keywordConfig);
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration_simple, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "keyword_trimming_test_for_83852.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> delimitedRequirements = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myKeyword1TypeURL);
		assertTrue(delimitedRequirements.size() == 1);
		} finally {
			parsingFixture.defaultParserConfiguration_simple.removeKeyword(keywordConfig);
		}
	}

	public void testThatInvalidKeywordsAreRejected () throws Exception {
		// A keyword made only of a space is blank once trimmed. The fixture is told to expect the
		// task to end with the CRRRS0327E code and the #ERROR state instead of OK.
		ParserConfiguration.KeywordConfig keywordConfig = new ParserConfiguration.KeywordConfig(" ", parsingFixture.myKeyword1TypeURL, ParserConfiguration.KeywordMatch.SENTENCE);
		try {
		parsingFixture.defaultParserConfiguration_simple.addKeyword(keywordConfig);
		parsingFixture.parseFiles(parsingFixture.defaultParserConfiguration_simple, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "keyword_trimming_test_for_83852.docx"},
				new TaskTrackerResultExpectation("CRRRS0327E", "#ERROR")); 
			
		} finally {
			parsingFixture.defaultParserConfiguration_simple.removeKeyword(keywordConfig);
		}
	}
	
	public void testThatInvalidDelimitersAreRejected () throws Exception {
		// The end delimiter is made only of tabs, so it is blank once trimmed. The same error
		// expectation as for the blank keyword applies, and the delimiter is removed again in
		// finally.
		ParserConfiguration.DelimiterConfig delimiterConfig = new ParserConfiguration.DelimiterConfig("[", "\t\t", parsingFixture.myDelimiterType1URL);
		try {
		parsingFixture.defaultParserConfiguration_simple.addDelimeter(delimiterConfig);
		parsingFixture.parseFiles(parsingFixture.defaultParserConfiguration_simple, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "delimiter_trimming_test_for_83852.docx"},
				new TaskTrackerResultExpectation("CRRRS0327E", "#ERROR")); 
		
		} finally {
			parsingFixture.defaultParserConfiguration_simple.removeDelimiter(delimiterConfig);
		}
	}
	
	
	public void testThatCommentsOnEmptyParagraphsAreImported () throws Exception {
		
		// Parses and persists a sample where a comment sits on an empty paragraph. At least two
		// all-other-text artifacts must exist, since next() is called twice.
		RequirementsParserResults parseAndPersistFiles = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "CommentTestFor84429.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> allOtherTextArtifacts = parseAndPersistFiles.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		Iterator<Artifact> otherTextArtifactsIterator = allOtherTextArtifacts.iterator();
		Artifact firstArtifact = otherTextArtifactsIterator.next();
		Artifact secondArtifact = otherTextArtifactsIterator.next();
		ClientComments.init(repository, getProject());
		// The second artifact is tried first, and the first is used only if the second has no
		// comments. get(0) then throws if neither artifact carries a comment.
		List<CommentEntry> comments = ClientComments.getComments(secondArtifact.getUrl());
		if(comments.size() == 0){
			comments = ClientComments.getComments(firstArtifact.getUrl());
		}
		CommentEntry commentEntry = comments.get(0);
		assertTrue(commentEntry.getContent().getComment().getText().contains("I am a comment."));
		
	}
	
	public void testThatCommentContentDoestNotContainIDAttribute () throws Exception {
			// Same sample as the previous test. This time the first artifact is tried before the
			// second, and the comment's text is checked for id attributes.
			RequirementsParserResults parseAndPersistFiles = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "CommentTestFor84429.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> allOtherTextArtifacts = parseAndPersistFiles.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		Iterator<Artifact> otherTextArtifactsIterator = allOtherTextArtifacts.iterator();
		Artifact firstArtifact = otherTextArtifactsIterator.next();
		Artifact secondArtifact = otherTextArtifactsIterator.next();
		ClientComments.init(repository, getProject());
		List<CommentEntry> comments = ClientComments.getComments(firstArtifact.getUrl());
		if(comments.size() == 0){
			comments = ClientComments.getComments(secondArtifact.getUrl());
		}
		CommentEntry commentEntry = comments.get(0);
		String commentTextContent = commentEntry.getContent().getComment().getText();
		Document commentTextDOM = XMLUtil.parse(commentTextContent, true);
		List<Element> commentElementsWithIDAttribute = XPathParser.findNodesAsList("//*[@id]", commentTextDOM);
		assertTrue(commentElementsWithIDAttribute.size() == 0);
	}
	
	public void testThatHeadingListsAreImportedCorrectly () throws Exception {
			// Parses and persists a sample whose headings are list items. Exactly one
			// all-other-text artifact and two heading artifacts are required, and each heading
			// text must be found on one of the two heading artifacts.
			RequirementsParserResults parseAndPersistFiles = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "headingListTestFor64651.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 

		Collection<Artifact> allOtherTextArtifacts = parseAndPersistFiles.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		assertTrue(allOtherTextArtifacts.size() == 1);
		Collection<Artifact> headingArtifacts = parseAndPersistFiles.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myHeadingTypeURL);
		assertTrue(headingArtifacts.size() == 2);
		Iterator<Artifact> headingIterator = headingArtifacts.iterator();
		Artifact firstheading = headingIterator.next();
		Artifact secondHeading = headingIterator.next();
		// The phrase "Heading" also occurs in "Heading, level 2", so this first check passes for
		// either heading artifact that has exactly one text node containing it. The second check
		// narrows to the level-two text. A null result is tested before size() is called.
		boolean firstHeadingPresent = 
			(parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(firstheading, "Heading") !=null && 
					parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(firstheading, "Heading").size() == 1) 
				|| (parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(secondHeading, "Heading") !=null && 
						parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(secondHeading, "Heading").size() == 1);
		boolean secondHeadingPresent = 
			(parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(firstheading, "Heading, level 2") !=null && 
					parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(firstheading, "Heading, level 2").size() == 1) 
				|| (parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(secondHeading, "Heading, level 2") !=null && 
						parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(secondHeading, "Heading, level 2").size() == 1);
	
		assertTrue(firstHeadingPresent);
		assertTrue(secondHeadingPresent);
	}
	
	public void testThatEmptyHeadingNodesDoNotGetCreated () throws Exception {
			// Parses and persists a heading sample; no all-other-text artifact may be created, and
			// exactly one heading artifact must exist.
			RequirementsParserResults parseAndPersistFiles = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "headingTestFor84126.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> artifacts = parseAndPersistFiles.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		assertTrue(artifacts.size() == 0);
		artifacts = parseAndPersistFiles.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myHeadingTypeURL);
		assertTrue(artifacts.size() == 1);
		
	}
	
	public void testThatRTLDirectionalityIsPreservedInHeadings () throws Exception {
	
		// Parses and persists a right-to-left heading sample, then walks up from the heading text
		// node to find its direction.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "rightToLeftHeadingTestFor85959.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> headingArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myHeadingTypeURL);
		Artifact headingArtifact = headingArtifacts.iterator().next();
		Text textNode = parsingFixture.findTextNodesOnArtifactPrimaryTextContainingString(headingArtifact, "Right to left text.").iterator().next();
		String directionAttribute = null;
		Node currentNode = textNode;
		// Element.getAttribute returns an empty string, not null, when the attribute is absent. So
		// the loop ends at the nearest element ancestor of the text node and reads its dir value
		// there, which must be "rtl".
		while(currentNode!=null && directionAttribute == null){
			if(currentNode.getNodeType() == Node.ELEMENT_NODE){
				directionAttribute = ((Element)currentNode).getAttribute("dir");
			}
			currentNode = currentNode.getParentNode();	
		}
		
		assertTrue("The 'dir' attribute should be specified on the containing paragraph element.",directionAttribute!=null);
		assertTrue("The directionality on the paragraph was not correctly detected.",directionAttribute.equals("rtl"));
	
	}
	
	public void testExtractRequirement() throws Exception {
		// Instead of a file, an existing requirement is parsed. A new type and a requirement with
		// example primary text are created first, and the requirement's URL is then handed to the
		// fixture.
		String projectUrl = parsingFixture.getFixtureProjectURL();
		String configuration = getDefaultConfiguration(repository, projectUrl);
		// Set before the helper calls below, which receive the same configuration explicitly.
		setCurrentConfiguration(configuration);
		RequirementServiceTest reqTest = new RequirementServiceTest();
		String typeLocation = reqTest.createExampleRequirementType(projectUrl, configuration);
		// The helper test records what it creates in its own cleanup list; copying that list here
		// lets this test's teardown delete those resources.
		trackAndDelete.addAll(reqTest.trackAndDelete);
		Model reqModel = reqTest.createExampleRequirementModel(typeLocation, "someTitle", 
				"someDescription", TestDataHelper.exampleShortPrimaryText, 
				projectUrl, configuration);
		// 201 is the HTTP status the post is required to return for the created requirement.
		String reqUrl = reqTest.postRequirement(reqModel, projectUrl, configuration, 201);
		RequirementsParserResults results = parsingFixture.parseAndPersistRequirements(parsingFixture.defaultParserConfiguration, new String [] {reqUrl}, 
				new TaskTrackerResultExpectation("OK", "#OK") , 
				new TaskTrackerResultExpectation("OK", "#OK")
		);
		Collection<Artifact> artifacts = results.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myHeadingTypeURL);
		assertEquals(artifacts.size(),1);
		Artifact artifact = artifacts.iterator().next();
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), projectUrl, getDefaultConfiguration(repository, projectUrl)); 
		Attribute primaryText = artifact.getAttribute(primaryTextAttributeURI);
		Document primaryTextDOM = XMLUtil.parse(primaryText.getAttrValue(), true);
		List<Element> nodes = XPathParser.findNodesAsList("//:p", primaryTextDOM,
				XPathParser.RRCXMLNamespace.DOCUMENT);
		// Only the first p of the heading's primary text is read, trimmed, and compared with the
		// expected text.
		Element cell = nodes.get(0);
		String text = cell.getTextContent().trim();
		assertEquals(text, "Actor: Donor");
	}
			
	
	public void testExtractRequirementWithLinkConstraints() throws Exception {
		
		// Declared outside the try so the finally block can restore the link constraints document.
		// Before parsing, the test installs a constraint and then requires that the import creates
		// no links for the requirement.
		RestResponse response = null;
		String xml = null;
		LinkConstraints newLinkConstraints = null;
		String constraintsUrl = null;
		String constraintsLocation = null;
		
		try {
			String projectUrl = parsingFixture.getFixtureProjectURL();

			String configuration = getDefaultConfiguration(repository, projectUrl);
			setCurrentConfiguration(configuration);

			RequirementServiceTest reqTest = new RequirementServiceTest();
			String typeLocation = reqTest.createExampleRequirementType(projectUrl, configuration);
			trackAndDelete.addAll(reqTest.trackAndDelete);
			Model reqModel = reqTest.createExampleRequirementModel(typeLocation, "someTitle", 
					"someDescription", TestDataHelper.exampleShortPrimaryText, 
					projectUrl, configuration);
			String reqUrl = reqTest.postRequirement(reqModel, projectUrl, configuration, 201);

			String typeLocation1 = reqTest.createExampleRequirementType(projectUrl, configuration);

			// constraints to a link constraints resource document with projectURI as the context.
			constraintsUrl = repository.getLinkConstraintsUrl();
			constraintsUrl += "?" + "resourceContext" + "=" + projectUrl;

			//wrong constraints
			newLinkConstraints = new LinkConstraints();
			// Allows only one pattern: from the first new type, through the source association
			// link type, to a second new type. Given that constraint, the link query after the
			// import must find no links at all.
			newLinkConstraints.addSubjectPredicateObjectTriple(typeLocation, parsingFixture.mySrceAssocationType1URL, typeLocation1);			
			xml = RDFWriterUtil.serializeModelToString(newLinkConstraints.getModel());

			response = postResourceWithProjectContextReturnResponse(constraintsUrl, xml, HttpContentTypes.RdfXml.getMimeType(), null, projectUrl, -1);
			// The post either creates the constraints document, with 201 and its address in the
			// Location header, or fails because one already exists. In that case the existing
			// document is fetched, its patterns are replaced, and it is written back.
			if (response.getResponseCode() == 201) {
				// 201 means we've created a link constraints doc that didn't exist before.
				constraintsLocation = (String) response.getResponseHeaders().get("Location");
			} else {

				// we do a get on the constraints resource and update it
				response = getResourceResponse(constraintsUrl, getCurrentConfiguration());
				assertEquals(200, response.getResponseCode());
				InputStream linkConstraintsStream = (InputStream) response.getStream();
				Model model = RDFWriterUtil.deserializeModelFromUTF8Stream(linkConstraintsStream);
				// The document's own URI is taken from the first resource typed as link
				// constraints; nextResource throws NoSuchElementException if there is none.
				ResIterator listResourcesWithProperty = model.listResourcesWithProperty(RDF.type, RRMLinkConstraints.LinkConstraints);

				String linkconstraintsLocation = listResourcesWithProperty.nextResource().getURI();				
				constraintsLocation = linkconstraintsLocation;

				// remove the existing constraints.
				newLinkConstraints = LinkConstraints.fromModel(model, linkconstraintsLocation);
				// Existing patterns are cleared first, so the pattern added next is the only one
				// allowed.
				newLinkConstraints.clearAllowedPatterns();
				newLinkConstraints.addSubjectPredicateObjectTriple(typeLocation, parsingFixture.mySrceAssocationType1URL, typeLocation1);			
				model = newLinkConstraints.getModel();
				xml = RDFWriterUtil.serializeModelToString(model);
				
				// store the constraints with the put.
				response = updateResourceWithResponse(constraintsUrl, xml, HttpContentTypes.RdfXml.getMimeType(), "*");
			}

			// parse, persist.
			think();

			parsingFixture.parseAndPersistRequirements(parsingFixture.defaultParserConfiguration, new String [] {reqUrl}, 
					new TaskTrackerResultExpectation("OK", "#OK") , 
					new TaskTrackerResultExpectation("OK", "#OK")
			);

			// do link query.			
			ILinkFixture links = new LinkFixture(this);
			// A null link type queries every link where the requirement is source or target; the
			// constraint makes zero the expected count.
			Map<String, Resource> linksFound = links.linkQuerySourceOrTarget(reqUrl, null, new ConfigurationContext(configuration, null,null));
			// check that no link is found

			assertEquals("Unexpected number of links returned", 0, linksFound.size()); 
			
			
			
		} finally {
			
			// reset the link constraints to an empty set.
			think();
			// we do a get on the constraints resource and update it
			response = getResourceResponse(constraintsUrl, getCurrentConfiguration());
			assertEquals(200, response.getResponseCode());
			
			newLinkConstraints= new LinkConstraints();
			newLinkConstraints.setUrl(constraintsLocation);
			xml = RDFWriterUtil.serializeModelToString(newLinkConstraints.getModel());
			response = updateResourceWithResponse(constraintsLocation, xml, HttpContentTypes.RdfXml.getMimeType(), "*");
		}
		

	}
	
	public void testExtractRequirementWithImage() throws Exception {
		// Creates a requirement whose rich text embeds an image stored as a wrapped JPEG resource,
		// then parses that requirement and checks both the heading and the image artifact.
		String projectUrl = parsingFixture.getFixtureProjectURL();
		String configuration = getDefaultConfiguration(repository, projectUrl);
		setCurrentConfiguration(configuration);
		RequirementServiceTest reqTest = new RequirementServiceTest();
		String typeLocation = reqTest.createExampleRequirementType(projectUrl, configuration);

		byte[] byteArray = getByteArrayFromFile("data/image1.jpg");			
		RestMethodObject restMethodObject = createProjectContextRMO();
		String typeUrl = RequirementServiceTest.getPredefinedRequirementTypeUrl(projectUrl, this.getCurrentConfiguration());

		// Wraps the image bytes in the project's root folder. The wrapper's address comes back in
		// the Location header of the call object, and the helper reads the image's own URI from
		// the wrapper location and the response body.
		InputStream response = WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, HttpContentTypes.JPEG.getMimeType(), repository, getRootFolder(repository, projectUrl), projectUrl, typeUrl , restMethodObject);
		String wrapperLocation = (String)restMethodObject.getResponseHeaderAttributes().get("Location");
		String imageLocation = WrappedResourceServiceClient.getWrappedResourceURIFromResponse(wrapperLocation, response);
		
		trackAndDelete.addAll(reqTest.trackAndDelete);
		// The image URI is substituted into the template's format placeholder to build the primary
		// text.
		String richText = String.format(getXML("data/richTextXhtmlWithImage.xml"), imageLocation);
		Model reqModel = reqTest.createExampleRequirementModel(typeLocation, "someTitle", 
				"someDescription", richText, 
				projectUrl, configuration);
		String reqUrl = reqTest.postRequirement(reqModel, projectUrl, configuration, 201);
		RequirementsParserResults results = parsingFixture.parseAndPersistRequirements(parsingFixture.defaultParserConfiguration, new String [] {reqUrl}, 
				new TaskTrackerResultExpectation("OK", "#OK") , 
				new TaskTrackerResultExpectation("OK", "#OK"));
		Collection<Artifact> artifacts = results.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myHeadingTypeURL);
		Collection<Artifact> imageArtifacts = results.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myImageType1URL);
		assertEquals(artifacts.size(),1);
		assertEquals(imageArtifacts.size(), 1);
		Artifact artifact = artifacts.iterator().next();
		String primaryTextAttributeURI = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getNamespace(), projectUrl, getDefaultConfiguration(repository, projectUrl)); 
		Attribute primaryText = artifact.getAttribute(primaryTextAttributeURI);
		Document primaryTextDOM = XMLUtil.parse(primaryText.getAttrValue(), true);
		List<Element> nodes = XPathParser.findNodesAsList("//:p", primaryTextDOM,
				XPathParser.RRCXMLNamespace.DOCUMENT);
		Element cell = nodes.get(0);
		String text = cell.getTextContent().trim();
		// The first paragraph of the heading must read "Image artifact", and the image artifact
		// must carry a wrapped resource URL.
		assertEquals(text, "Image artifact");
		Artifact image = imageArtifacts.iterator().next();
		assertNotNull(image.getWrappedResourceUrl());
	}
	
	@AcceptanceTest
	public void testExtractRequirementWithEmbeddedRequirement() throws Exception {
		// Builds an outer requirement whose rich text embeds two other requirements, parses the
		// outer one, and checks that the embeds are kept as embeds instead of being extracted
		// again.
		String projectUrl = parsingFixture.getFixtureProjectURL();
		String configuration = getDefaultConfiguration(repository, projectUrl);
		setCurrentConfiguration(configuration);
		String rootFolder = getRootFolder(repository, projectUrl, configuration);
		RequirementServiceTest reqTest = new RequirementServiceTest();
		
		// A requirement type to be used for the two embedded resources
		String embeddedTypeUri = reqTest.createExampleRequirementType(projectUrl, configuration);
		tracerOutput("<b>Created type for embedded resources:</b> " + embeddedTypeUri);
		
		// Another requirement type used for the outer resource
		String outerTypeUri = reqTest.createExampleRequirementType(projectUrl, configuration);
		tracerOutput("<b>Created type for outer resource:</b> " + outerTypeUri);
		
		// Added to every title, so repeated runs against the same project create distinct titles.
		long timestamp = System.currentTimeMillis();
		Model reqModel = reqTest.createExampleRequirementModel(embeddedTypeUri, "Embedded Artifact First " + timestamp,
				"Embedded Artifact Description", TestDataHelper.examplePrimaryText, 
				projectUrl, configuration);
		// Create the first embedded resource
		String reqEmbeddedUri1 = reqTest.postRequirement(reqModel, projectUrl, configuration, 201);
		// Each new requirement is placed in the project's root folder right after it is posted.
		addContainedResources(Arrays.asList(new String[]{reqEmbeddedUri1}), rootFolder, projectUrl);
		
		reqModel = reqTest.createExampleRequirementModel(embeddedTypeUri, "Embedded Artifact Second " + timestamp,
				"Embedded Artifact Description", TestDataHelper.examplePrimaryText, 
				projectUrl, configuration);
		// Create the second embedded resource
		String reqEmbeddedUri2 = reqTest.postRequirement(reqModel, projectUrl, configuration, 201);
		addContainedResources(Arrays.asList(new String[]{reqEmbeddedUri2}), rootFolder, projectUrl);
		
		// Create the template rich text value with an embed for each requirement
		String richText = String.format(getXML("data/richTextXhtmlWithRealLinks.xml"), reqEmbeddedUri1, reqEmbeddedUri2);
		
		// Create the top level resource using the last type
		reqModel = reqTest.createExampleRequirementModel(outerTypeUri, "Top Level Artifact " + timestamp,
				"Top Level Artifact Description with an embed inside it" , richText, projectUrl, configuration);
		
		String reqOuter = reqTest.postRequirement(reqModel, projectUrl, configuration, 201);
		addContainedResources(Arrays.asList(new String[]{reqOuter}), rootFolder, projectUrl);
		think();
		
		// Import/Parse the top level resource
		RequirementsParserResults results = parsingFixture.parseAndPersistRequirements(parsingFixture.defaultParserConfiguration, new String [] {reqOuter}, 
				new TaskTrackerResultExpectation("OK", "#OK") , 
				new TaskTrackerResultExpectation("OK", "#OK"));
		
		// Check that no other embedded resources were created from the results
		Collection<Artifact> otherArtifacts = results.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		// Five all-other-text artifacts are required, and none of the embedded type or of the
		// first keyword type, so the embedded requirements were neither copied nor matched by
		// keyword.
		Collection<Artifact> embeddedArtifacts = results.artifactTypeURIToArtifactsMultimap.get(embeddedTypeUri);
		Collection<Artifact> keywordArtifacts = results.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myKeyword1TypeURL);
		tracerOutput("<b>Type for MyKeywordType1:</b> " + parsingFixture.myKeyword1TypeURL);
		tracerOutput("<b>Type for MyAllOtherTextType1:</b> " + parsingFixture.myAllOtherTextType1URL);
		assertEquals(5,otherArtifacts.size());
		assertEquals(0,embeddedArtifacts.size());
		assertEquals(0,keywordArtifacts.size());

		// Get the comparable type for the primary text
		String primaryTextAttributeUri = getSameAsTypeUrl(RRMType.WellKnownTypes.PrimaryText.getURI(), projectUrl, 
				getDefaultConfiguration(repository, projectUrl));
		// The empty entries are the artifacts that hold an embedded resource.
		String[] expectedText = new String[5];
		expectedText[0] = "This is the FIRST PARAGRAPH for the primary text for the outer artifact.  And here is another sentence after it but part of same paragraph.  Below here, we expect to get an embed inserted.";
		expectedText[1] = "";
		expectedText[2] = "This is a paragraph between the two embeds.";
		expectedText[3] = "";
		expectedText[4] = "And here we have the THIRD ADDITIONAL PARAGRAPH at the end.  The second embed will be above here.  The module will have 5 bindings, with the two being to the original embeds and the other three are new extracted requirements.";
		Iterator<Artifact> iter = otherArtifacts.iterator();
		for (int i = 0; i < 5; i++) {
			Artifact artifact = iter.next();
			Attribute primaryText = artifact.getAttribute(primaryTextAttributeUri);
			Document primaryTextDOM = XMLUtil.parse(primaryText.getAttrValue(), true);
			List<Element> nodes = XPathParser.findNodesAsList("//:p", primaryTextDOM,
					XPathParser.RRCXMLNamespace.DOCUMENT);
			Element cell = nodes.get(0);
			String text = cell.getTextContent().trim();
			assertEquals(expectedText[i], text);
			// If this artifact's text is empty, it should contain exactly one embed.
			if (text.isEmpty()) {
				// Only artifacts whose first paragraph is empty are checked: their primary text
				// must contain exactly one anchor with class "embedded".
				nodes = XPathParser.findNodesAsList("//:a[@class = 'embedded']", primaryTextDOM,
						XPathParser.RRCXMLNamespace.DOCUMENT);
				assertEquals(1,nodes.size());
			}
		}
	}
	
	public void testFlatRequirementPersistence() throws Exception {
		// The flat configuration is used here, and the total length of the results' artifact list
		// must be 37 for this sample.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.flatParserConfiguration, new String [] {REQ_PARSER_TEST_DATA_DIR + "OfflineDoc.doc"});
		int count = parserResults.artifacts.size();
		assertEquals(count,37);
	}
	
	
	public void testImportMultipleDocumentsUsingSourceName () throws Exception {
		String projectUrl = parsingFixture.getFixtureProjectURL();
	
		// Both batch settings of the shared default configuration are saved here and restored in
		// finally, so later tests parse single documents again.
		ParserConfiguration.BatchModeNamingPolicy originalBatchmodeNamingPolicy = parsingFixture.defaultParserConfiguration.getBatchmodeNamingPolicy();
		ParserConfiguration.BatchMode originalBatchMode = parsingFixture.defaultParserConfiguration.getBatchmode();				
			try {
				
				// MULTIPLE batch mode with ORIGINAL_NAME naming should produce one module per
				// input file, each titled by its file name; two files give two modules.
				parsingFixture.defaultParserConfiguration.setBatchMode(ParserConfiguration.BatchMode.MULTIPLE);
				parsingFixture.defaultParserConfiguration.setBatchmodeNamingPolicy(ParserConfiguration.BatchModeNamingPolicy.ORIGINAL_NAME);
				
				RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
						new String [] {
						REQ_PARSER_TEST_DATA_DIR + "lineBreakTest.docx", 
						REQ_PARSER_TEST_DATA_DIR + "keywordExtractionTestFor75492.docx"
				},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
				
				Collection <Artifact>parsedArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myModuleTypeURL1);
				
				assertEquals(parsedArtifacts.size(),2);
				
				// The well-known title attribute is mapped to the project's own attribute URL
				// before titles are read.
				String titleUrl = getSameAsTypeUrl(RRMType.WellKnownAttributeDefinition.Title.getResource().getURI(), projectUrl, 
				getDefaultConfiguration(repository, projectUrl));
				 
				
				// ensure that titles correspond to original file names.
				String values = "lineBreakTest.docx, keywordExtractionTestFor75492.docx";
				// Each matched title is erased from the list of names, so the same title seen
				// twice fails the second time. For example, after "lineBreakTest.docx" matches,
				// the list becomes ", keywordExtractionTestFor75492.docx".
				for (Artifact generatedModule : parsedArtifacts) {
					
					Attribute attribute = generatedModule.getAttribute(titleUrl);
										
					String title = (String) attribute.getAttrValue();
					assertTrue(title + " not found in list of titles", values.contains(title));
					values = values.replace(title, "");
				}
				
				
				
			} finally {
				parsingFixture.defaultParserConfiguration.setBatchMode(originalBatchMode);
				parsingFixture.defaultParserConfiguration.setBatchmodeNamingPolicy(originalBatchmodeNamingPolicy);
			}
			
	
	}
	public void testThatHeaderFooterNumbersAreCorrect () throws Exception {
		// Parses and persists a sample whose headers, footers and body carry page-number markers.
		// Each marker must appear in exactly one text node across all the all-other-text
		// artifacts.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "headerFooterPageNumberTestFor94460.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK"));
		
		Collection<Artifact> otherArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		// The fixture helper searches the primary text of every artifact in the collection and
		// gathers every matching text node into one list, so the size counts matches across all
		// artifacts.
		List<Text> headerMatches = parsingFixture.findTextNodesAsListOnEachArtifactPrimaryTextIn(otherArtifacts, "SECTION_ONE_HEADER:1");
		assertEquals("The page number in the header is not correct.", 1, headerMatches.size());
		List<Text> footerMatches = parsingFixture.findTextNodesAsListOnEachArtifactPrimaryTextIn(otherArtifacts, "SECTION_ONE_FOOTER:1");
		assertEquals("The page number in the footer is not correct", 1, footerMatches.size());
		
		headerMatches = parsingFixture.findTextNodesAsListOnEachArtifactPrimaryTextIn(otherArtifacts, "SECTION_TWO_HEADER:6");
		assertEquals("The page number in the header is not correct. ", 1, headerMatches.size());
		footerMatches = parsingFixture.findTextNodesAsListOnEachArtifactPrimaryTextIn(otherArtifacts, "SECTION_TWO_FOOTER:6");
		assertEquals("The page number in the footer is not correct", 1, footerMatches.size());
		
		List<Text> bodyPageMatches = parsingFixture.findTextNodesAsListOnEachArtifactPrimaryTextIn(otherArtifacts, "BODY_CONTENT_PAGE:6");
		assertEquals("The page number in the body (last page) is not correct", 1, bodyPageMatches.size());
		
	}
	
	public void testThatLinkQueriesAreNotDoubleEncoded () throws Exception {
	
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "testCaseFor94914.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		
		Collection<Artifact> otherArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		// The null check comes first, so a missing collection fails the assertion instead of
		// throwing.
		assertTrue("Number of artifacts of the \"All other text\" is incorrect", otherArtifacts != null && otherArtifacts.size() == 1);

		List<Element> linkNodes = parsingFixture.findNodesAsListOnEachArtifactPrimaryTextIn(otherArtifacts, "//:a");
		assertTrue("There should only be a single link in this document.",linkNodes.size() == 1);
		String linkHrefAttribute = linkNodes.get(0).getAttribute("href");
		// The href must keep its percent escapes exactly as written. A second encoding pass would
		// turn each "%" into "%25", so "%20" would become "%2520" and the comparison would fail.
		assertTrue("The link 'src' attribute is not correct",linkHrefAttribute.equals("http://example.com/query?q=random%20word%20%A3500%20bank%20%24"));
		
	}
	
	public void testMissingRequirementsFor98456() throws Exception {
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "98456_test_missing_reqs.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 

		Collection<Artifact> otherArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		// Exactly three all-other-text artifacts must be created from this sample.
		assertTrue("There should be 3 requirements detected",otherArtifacts.size() == 3);
		
	}
	
	public void testThatListsAreNotIndented() throws Exception {
	
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "104534testListsNoMargin.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 

		Collection<Artifact> otherArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		// Exactly two li elements are allowed across the artifacts. Each must either have no
		// margin-left in its inline style or have it set to "0px".
		List<Element> listNodes = parsingFixture.findNodesAsListOnEachArtifactPrimaryTextIn(otherArtifacts, "//:li");
		assertTrue("There should only be 2 list items.",listNodes.size() == 2);
		
		for (Element currentListNode : listNodes) {
			String styleAttr = currentListNode.getAttribute("style");
			ConvertVisitor.CssHelper cssHelper = new ConvertVisitor.CssHelper(styleAttr);
			String marginLeftValue = cssHelper.getStyle("margin-left");
			assertTrue("There should not be a margin assigned to the list item.",marginLeftValue == null || marginLeftValue.equals("0px"));
		}
	}
	
	public void testStructureOfDelimitedArtifacts() throws Exception {
		// A tag-like delimiter pair is added to the shared simple configuration for this test only
		// and removed again in finally.
		ParserConfiguration.DelimiterConfig delimiterConfig = new ParserConfiguration.DelimiterConfig("<TEST>", "</TEST>", parsingFixture.myDelimiterType1URL);
		try {
		parsingFixture.defaultParserConfiguration_simple.addDelimeter(delimiterConfig);
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration_simple, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "delimiter_module_structure_test.doc"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 
		Collection<Artifact> moduleArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myModuleTypeURL1);
		Artifact moduleArtifact = moduleArtifacts.iterator().next();
		Collection<Artifact> headingArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myHeadingTypeURL);
		String headingArtifactUrl = headingArtifacts.iterator().next().getUrl();
		Collection<Artifact> delimitedArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myDelimiterType1URL);
		String delimitedArtifactUrl = delimitedArtifacts.iterator().next().getUrl();
		Collection<Artifact> textArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		String textArtifactUrl = textArtifacts.iterator().next().getUrl();
		
		OperationsFixture opFixture = new OperationsFixture(this);
		// The module and its structure binding are read back. The module must have two children in
		// order, the heading then the delimited artifact, and the delimited artifact's binding
		// must hold the text artifact as its only child.
		Module module = opFixture.getModule(moduleArtifact.getUrl(), repository, getCurrentConfiguration(moduleArtifact.getProcessArea()));
		com.ibm.rdm.fronting.server.common.modules.Binding moduleBinding = opFixture.getBinding(module.getStructure().getUrl(), getCurrentConfiguration(parsingFixture.getFixtureProjectURL()));
		com.ibm.rdm.fronting.server.common.modules.Binding delimitedArtifactBinding = opFixture.getBinding(delimitedArtifactUrl, getCurrentConfiguration(parsingFixture.getFixtureProjectURL()));
		
		assertTrue("Module should have two children", moduleBinding.getChildren().size() == 2);
		assertTrue("Heading artifact should be child of module", moduleBinding.getChildren().get(0).getUrl().equals(headingArtifactUrl));
		assertTrue("Delimited artifact should be child of module", moduleBinding.getChildren().get(1).getUrl().equals(delimitedArtifactUrl));
		assertTrue("Delimited artifact should have one child", delimitedArtifactBinding.getChildren().size() == 1);
		assertTrue("Text artifact should be child of delimited artifact", delimitedArtifactBinding.getChildren().get(0).getUrl().equals(textArtifactUrl));
		
		} finally {
			parsingFixture.defaultParserConfiguration_simple.removeDelimiter(delimiterConfig);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void testThatGreaterThan6DepthForModulesWorks() throws Throwable {
		// Parses and persists a sample with nine heading levels, then walks the module's
		// first-child chain and checks the depth reported at each level.
		RequirementsParserResults parserResults = parsingFixture.parseAndPersistFiles(parsingFixture.defaultParserConfiguration, 
				new String [] {REQ_PARSER_TEST_DATA_DIR + "headingImportFor102678.docx"},
				new TaskTrackerResultExpectation("OK", "#OK"), 
				new TaskTrackerResultExpectation("OK", "#OK")); 

		Collection <Artifact>headings = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.defaultParserConfiguration.getHeadingRequirementTypeURI());
		
		assertTrue("",headings.size() == 9);
		
		OperationsFixture opFixture = new OperationsFixture(this);
		Collection<Artifact> moduleArtifacts = parserResults.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myModuleTypeURL1);
		Artifact moduleArtifact = moduleArtifacts.iterator().next();
		Module module = opFixture.getModule(moduleArtifact.getUrl(), repository, getCurrentConfiguration(moduleArtifact.getProcessArea()));
		com.ibm.rdm.fronting.server.common.modules.Binding moduleBinding = opFixture.getBinding(module.getStructure().getUrl(), getCurrentConfiguration(parsingFixture.getFixtureProjectURL()));
		com.ibm.rdm.fronting.server.common.modules.Binding currentChild = null;
		InputStream doGetResource = null;
		Document xmlDoc = null;
		NodeList nodes = null;
		Node node = null;
		int depth = 0;
		// Starting at the module's structure binding, each step moves to the first child binding.
		// The depth reported for the i-th step must equal i, for i from 1 up to the number of
		// headings, here 1 through 9.
		for(int i = 1; headings.size() >=i; i++){
			currentChild = opFixture.getBinding(moduleBinding.getChildUrlList().get(0), getCurrentConfiguration(parsingFixture.getFixtureProjectURL()));
			// The publish URL is built by rewriting the binding URL: ".../resources/X" becomes
			// ".../publish/resources?resourceURI=X".
			doGetResource = doGetResource(currentChild.getUrl().replace("/resources/", "/publish/resources?resourceURI="), getCurrentConfiguration(parsingFixture.getFixtureProjectURL()));
			xmlDoc = XMLUtil.parse(doGetResource, false);
			// This path has no namespace context; the first depth node found under the artifact's
			// module context binding is read as an integer.
			nodes = XPathParser.findNodes("/dataSource/artifact/moduleContext/contextBinding/depth", xmlDoc);
			assertNotNull(nodes);
			assertTrue(nodes.getLength() > 0);
			node = nodes.item(0);
			depth = Integer.parseInt(node.getTextContent());
			assertTrue(depth == i);
			moduleBinding = currentChild;
		}
	}
	
/**
 * 
 * @description: this tests creates an unmanaged document.
 * it then runs a document importer job against it.
 * When the job is complete, it checks to see that a link exists between the document and importer artifact as well as the document and module.
 * 
 * @throws Exception
 */
	public void testThatLinkEstablishedToSourceBinaryDocument() throws Exception {
		
		String projectUrl = parsingFixture.getFixtureProjectURL();
		// The configuration context built here is reused for both link queries below.
		ConfigurationContext configurationContext = new ConfigurationContext(getDefaultConfiguration(projectUrl), null, null);
		byte[] byteArray = getByteArrayFromFile("data/reqParsing/OneRequirementFor103795.doc");
		String folderUrl = parsingFixture.getImportFolderCreateIfNotExistant(projectUrl, "Import Folder");
		String type = RequirementServiceTest.getPredefinedRequirementTypeUrl(getProject(), getCurrentConfiguration());
		RestMethodObject restMethodObject = createProjectContextRMO();
		// Standard MIME type for a Word binary document; the sample is uploaded as a wrapped
		// resource into the import folder.
		String binarycontentType = "application/msword";		
		WrappedResourceServiceClient.createWrappedResourceInFolder(byteArray, binarycontentType, repository, folderUrl, getProject(), type , restMethodObject);
		String wrapperLocation = (String)restMethodObject.getResponseHeaderAttributes().get("Location");
		// The wrapper's Location header is passed to the fixture as the requirement URL, so the
		// uploaded document itself is the import source.
		RequirementsParserResults results = parsingFixture.parseAndPersistRequirements(parsingFixture.defaultParserConfiguration, new String [] {wrapperLocation}, 
				new TaskTrackerResultExpectation("OK", "#OK") , 
				new TaskTrackerResultExpectation("OK", "#OK")
		);

		// getting the artifacts.
		Collection<Artifact> artifacts= results.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myAllOtherTextType1URL);
		assertTrue("Artifact not found", artifacts.size() == 1);
		
		// getting the module.
		Collection<Artifact> module = results.artifactTypeURIToArtifactsMultimap.get(parsingFixture.myModuleTypeURL1);
		assertTrue("Module not found", module.size() == 1);
		Artifact theArtifact = artifacts.iterator().next();
		Artifact theModule = module.iterator().next();

		// getting the URL.
		String artifactURL = theArtifact.getUrl();
		String moduleURL = theModule.getUrl();

		think();

		LinkFixture linkFixture = new LinkFixture(this);


		// artifact src association finding.
		Map<String, Resource> artifactSrcAssociationLinks = linkFixture.linkQuerySourceOrTarget(artifactURL, parsingFixture.mySrceAssocationType1URL, configurationContext);
		assertTrue("Link count wrong", artifactSrcAssociationLinks.size() == 1);
		String artifactLinkURL = artifactSrcAssociationLinks.entrySet().iterator().next().getKey();
		Resource artifactLink = artifactSrcAssociationLinks.get(artifactLinkURL);
		// The link's type is read from the RDF predicate property of the returned link resource,
		// then checked to be non-null, non-blank and equal to the source association type.
		String artifactLinkTypeURI = artifactLink.listProperties(RDF.predicate).next().getResource().getURI();
		boolean artifactConditionCheck = (artifactLinkTypeURI != null) && (artifactLinkTypeURI.trim().length() > 0) && (artifactLinkTypeURI.equals(parsingFixture.mySrceAssocationType1URL));
		assertTrue("Link type wrong", artifactConditionCheck);

		// module src association finding.
		artifactSrcAssociationLinks = linkFixture.linkQuerySourceOrTarget(moduleURL, parsingFixture.mySrceAssocationType1URL, configurationContext);
		assertTrue("Link count wrong", artifactSrcAssociationLinks.size() == 1);
		artifactLinkURL = artifactSrcAssociationLinks.entrySet().iterator().next().getKey();
		artifactLink = artifactSrcAssociationLinks.get(artifactLinkURL);
		artifactLinkTypeURI = artifactLink.listProperties(RDF.predicate).next().getResource().getURI();
		artifactConditionCheck = (artifactLinkTypeURI != null) && (artifactLinkTypeURI.trim().length() > 0) && (artifactLinkTypeURI.equals(parsingFixture.mySrceAssocationType1URL));
		assertTrue("Link type wrong", artifactConditionCheck);
	}
	
	public void testCarriageReturnsInsideRunsConvertedToParagraphs() throws Throwable {
		// Preview-only run with the simple configuration. Exactly three artifacts of its
		// requirement type must be detected from this sample.
		RequirementsParserResults parseResult = parsingFixture.parseFiles(parsingFixture.defaultParserConfiguration_simple, new String [] {REQ_PARSER_TEST_DATA_DIR + "carriageReturnsInRunsFor107803.docx"}, new TaskTrackerResultExpectation("OK", "#OK"));
		int allOtherArtifactsDetectedCount = parseResult.getDetectedArtifactsOfType(parsingFixture.defaultParserConfiguration_simple.getRequirementTypeURI());
		assertTrue("There should not be any keywords detected.", allOtherArtifactsDetectedCount == 3);
	}
	
}
