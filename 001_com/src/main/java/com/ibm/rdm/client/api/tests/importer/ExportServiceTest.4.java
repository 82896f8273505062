package com.ibm.rdm.client.api.tests.importer;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.LinkService20Test;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JUnit test of the export service
 */
@SuppressWarnings("nls")
public class ExportServiceTest extends ImporterTestBase
{
  /**
   * Exports a grid view of one artifact that links to an external URL and checks that the CSV
   * shows the link in the "Link:Link To" column and leaves "Link:Link From" empty.
   */
  public void testExternalLinkColumn() throws Exception {
    String externalUrl = "http://www.external.example";
    // The timestamp suffix makes the type name unique on every run, so artifacts left over from
    // earlier runs do not match the "R1 is" query.
    String artifactTypeName = "ObjectType " + System.currentTimeMillis();

    TestProjectTypeSystem projectTypeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,getProject(),getCurrentConfiguration());

    String linkFactoryUrl = repository.getLinks20Url();

    TypeServiceTest typeServiceTest = new TypeServiceTest();
    RequirementServiceTest requirementServiceTest = new RequirementServiceTest();

    think();

    String primaryTextAttributeURI = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
    assertNotNull(primaryTextAttributeURI);

    String formatDefURI = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(getProject(),getCurrentConfiguration());

    RestMethodObject rmo = createProjectContextRMO();

    // link type
    Resource linkType = projectTypeSystem.getWellKnownType(RRMType.WellKnownLinkType.Link);

    // create
    rmo = new RestMethodObject(getCurrentConfiguration());
    rmo.setResourceContext(getProject());
    String artifactTypeUrl = typeServiceTest.createObjectType(artifactTypeName,rmo,
                                                      new String[] {primaryTextAttributeURI,formatDefURI});

    think();

    String artifactFormatTypeUri = requirementServiceTest.getPredefinedFormatRequirementTypeUrl(getProject(),getCurrentConfiguration());

    Model model = requirementServiceTest.createExampleArtifactTypeModel(artifactTypeUrl, artifactFormatTypeUri,
      getProject(),getCurrentConfiguration(), "artifact one");

    String requirementUrl = requirementServiceTest.postRequirement(model, getProject(),getCurrentConfiguration(), 201);

    trackAndDelete.add(requirementUrl);

    think();

    // resource of artifact 1
    Resource resource = model.createResource(requirementUrl);

    String link1to2Comment = "";
    // Make a link to the external URL
    Resource artifact2Resource = model.createResource(externalUrl);
    Resource linkResource2 = LinkService20Test.makeSimpleLink(resource,
                                                              linkType,
                                                              artifact2Resource,
                                                              link1to2Comment);

    // post the link model
    BaseJenaServiceClient.createModel(repository,
                                      rmo,
                                      linkFactoryUrl,
                                      linkResource2.getModel(),
                                      HttpContentTypes.RdfXml.getMimeType());

    // Link Instance URL
    String linkUrl02 = (String) rmo.getResponseHeaderAttributes().get("Location");
    assertNotNull(linkUrl02);

    trackAndDelete.add(linkUrl02);

    // A fixed pause gives the server time to make the new link visible to the export query,
    // because the next step reads the link back through RQL.
    Thread.sleep(3000);

    // the actual test

    GridViewState gridViewState = new GridViewState();
    Params params = gridViewState.getParams();

    // RQL and XY query

    String rql = "select R1\n" +
    		"where\n" +
    		"R1 is <" + artifactTypeUrl + ">\n" +
    		"order by R1.<" + RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";

    String xyRql = "where\n" +
    		"R1 links R2\n";

    // GridView

    List<String> uris = new ArrayList<String>();
    List<String> widths = new ArrayList<String>();
    List<String> types = new ArrayList<String>();

    GridView gridView = buildGridView(gridViewState,rql,xyRql);
    gridView.addParams(params);
    byte[] viewDefinition;
    String exportUrl;

    // The "_OBJ" and "_SUB" suffixes on the link type URI produce two link columns, one for each
    // direction. The header is read by name further down, so the column order does not matter
    // here.
    uris.add(linkType.getURI() + "_OBJ");
    widths.add("50");
    types.add("l");
    uris.add(linkType.getURI() + "_SUB");
    widths.add("50");
    types.add("l");
    uris.add(DCTerms.title.getURI());
    widths.add("50");
    types.add("s");

    // The three lists are passed as parallel arrays, so index i in uris, types and widths
    // describes the same column. Add or remove entries in all three together.
    gridView.setClientData(uris.toArray(new String[0]),types.toArray(new String[0]),widths.toArray(new String[0]));

    viewDefinition = gridView.toRdfXml().getBytes();

    exportUrl = repository.getUrlString() + "export";

    Map<String,String> requestHeaders = newRequestHeaderAttributes();

    Map<String,String> parameters = new HashMap<String,String>();
    // The delimiter '@' and text delimiter '\'' must match the characters given to CsvStreamParser
    // below, or the response will not split into the expected fields.
    parameters.put("delimiter", "@");
    parameters.put("textDelimiter", "'");
    parameters.put("exportFormat", "text/csv"); // test MIME type
    parameters.put("viewDefinition", new String(viewDefinition));
    parameters.put("resourceContext", getProject());
    
    // Perform the POST operation
    RestResponse response = this.client.performMultipartFormPost(repository,exportUrl,
                                                                 parameters,requestHeaders);

    String s = (String) response.getResponseHeaders().get("Content-Type");
    // The server must return the CSV MIME type with an explicit UTF-8 charset and no space before
    // "charset". The parser below decodes fields as UTF-8.
    assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", s);
    
    byte[] responseBuffer = StreamUtil.toBytes(response.getStream());
    
    // The raw export is printed between markers so that leading or trailing whitespace in a failed
    // run shows up in the log.
    System.out.println("-->" + new String(responseBuffer) + "<--");
    InputStream csvStream = new ByteArrayInputStream(responseBuffer);
    
    CsvStreamParser in = new CsvStreamParser(csvStream, CharSet.Utf8, '@', '\'');
    
    // The first record is the header row. Each header label is mapped to its column index, so
    // later lookups do not depend on the order of columns.
    CsvStreamParser.Record headerRecord = in.nextRecord();
    Iterator i = headerRecord.iterator();
    
    int col = 0;
    Map<String,Integer> headerIndex = new HashMap<String,Integer>();
    while (i.hasNext())
    {
      IField field = (IField) i.next();
      String value = field.getValue(CharSet.Utf8);
      headerIndex.put(value, col);
      col++;
    }
    
    List<String> firstColumn = new ArrayList<String>();
    
    CsvStreamParser.Record record = in.nextRecord();
    col = 0;
    while (record != null)
    {
      // Unboxing from headerIndex throws a NullPointerException if a header label is missing,
      // which fails the test when a column is renamed.
      int nameIndex = headerIndex.get("Name");
      int linkTo = headerIndex.get("Link:Link To");
      int linkFrom = headerIndex.get("Link:Link From");
      String name = record.getField(nameIndex).getValue(CharSet.Utf8);
      String linkFromValue = record.getField(linkFrom).getValue(CharSet.Utf8);
      String linkToValue = record.getField(linkTo).getValue(CharSet.Utf8);
      if ("artifact one".equals(name))
      {
        firstColumn.add("artifact one");
        assertEquals("", linkFromValue);
        // An external target is written in the "{LINK uri=...}" form. No "Link From" value is
        // expected, because nothing links to artifact one.
        assertEquals("{LINK uri=" + externalUrl + "}", linkToValue);
      }

      record = in.nextRecord();
      col++;
    }
    
    // There are five columns: the three requested ones plus two that the server adds on its own,
    // and "Name" is one of those two.
    assertEquals(5, headerRecord.size());
    // Here col counts data rows, not columns. Exactly one row is expected, because only artifact
    // one has the new unique type.
    assertEquals(1, col);
    assertTrue(firstColumn.contains("artifact one"));
  }
   
  /**
   * Exports two selected artifacts, where artifact two links to artifact one, and checks that the
   * link columns on each row are empty on the side where the artifact is not involved.
   */
  public void testArtifactExportWithLinkColumn() throws Exception {

    // artifact
    String artifactTypeName = "ObjectType " + System.currentTimeMillis();

    TestProjectTypeSystem projectTypeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,getProject(),getCurrentConfiguration());

    String linkFactoryUrl = repository.getLinks20Url();

    TypeServiceTest typeServiceTest = new TypeServiceTest();
    RequirementServiceTest requirementServiceTest = new RequirementServiceTest();

    think();

    String primaryTextAttributeURI = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
    assertNotNull(primaryTextAttributeURI);

    String formatDefURI = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(getProject(),getCurrentConfiguration());

    RestMethodObject rmo = createProjectContextRMO();

    // link type
    Resource linkType = projectTypeSystem.getWellKnownType(RRMType.WellKnownLinkType.Link);

    // create
    rmo = new RestMethodObject(getCurrentConfiguration());
    rmo.setResourceContext(getProject());
    String artifactTypeUrl = typeServiceTest.createObjectType(artifactTypeName,rmo,
                                                      new String[] {primaryTextAttributeURI,formatDefURI});

    think();

    List<String> selectedArtifacts = new ArrayList<String>();

    String artifactFormatTypeUri = requirementServiceTest.getPredefinedFormatRequirementTypeUrl(getProject(),getCurrentConfiguration());
    Model model = requirementServiceTest.createExampleArtifactTypeModel(artifactTypeUrl, artifactFormatTypeUri,
      getProject(),getCurrentConfiguration(), "artifact one");

    String requirementUrl = requirementServiceTest.postRequirement(model, getProject(),getCurrentConfiguration(), 201);

    trackAndDelete.add(requirementUrl);

    // Requirement 01
    think();

    // The artifact is read back from the server, so the link resources below are built in a model
    // that holds the stored data.
    model = BaseJenaServiceClient.getModel(requirementUrl, repository, rmo);

    // Requirement 02

    Model model2 = requirementServiceTest.createExampleArtifactTypeModel(artifactTypeUrl,
      requirementServiceTest.getPredefinedFormatRequirementTypeUrl(getProject(),getCurrentConfiguration()),
      getProject(),getCurrentConfiguration(), "artifact two");

    String requirementUrl2 = requirementServiceTest.postRequirement(model2, getProject(),getCurrentConfiguration(), 201);

    trackAndDelete.add(requirementUrl2);

    think();

    // selected artifacts
    selectedArtifacts.add(requirementUrl);
    // These URLs become the export selection through setExportOptions. The order they are added in
    // is the order passed to the server.
    selectedArtifacts.add(requirementUrl2);

    // resource of artifact 1
    Resource resource = model.createResource(requirementUrl);

    // resource of artifact 2
    Resource resource2 = model.createResource(requirementUrl2);

    // The link runs from artifact two (subject) to artifact one (object). So artifact one has no
    // outgoing "Link To" value, and artifact two has no incoming "Link From" value.
    String link2to1Comment = "";

    // Make a link to artifact 1
    Resource linkResource2 = LinkService20Test.makeSimpleLink(resource2,
                                                              linkType,
                                                              resource,
                                                              link2to1Comment);

    // post the link model
    BaseJenaServiceClient.createModel(repository,
                                      rmo,
                                      linkFactoryUrl,
                                      linkResource2.getModel(),
                                      HttpContentTypes.RdfXml.getMimeType());

    // Link Instance URL
    String linkUrl02 = (String) rmo.getResponseHeaderAttributes().get("Location");

    assertNotNull(linkUrl02);

    trackAndDelete.add(linkUrl02);

    think();

    // the actual test

    GridViewState gridViewState = new GridViewState();
    Params params = gridViewState.getParams();

    // RQL and XY query

    String rql = "select R1\n" +
        "where\n" +
        "R1 is <" + artifactTypeUrl + ">\n" +
        "order by R1.<" + RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";

    String xyRql = "where\n" +
        "R1 links R2\n";

    // GridView

    List<String> uris = new ArrayList<String>();
    List<String> widths = new ArrayList<String>();
    List<String> types = new ArrayList<String>();

    GridView gridView = buildGridView(gridViewState,rql,xyRql);
    gridView.addParams(params);
    byte[] viewDefinition;
    String exportUrl;

    uris.add(linkType.getURI() + "_OBJ");
    widths.add("50");
    types.add("l");
    uris.add(linkType.getURI() + "_SUB");
    widths.add("50");
    types.add("l");
    uris.add(DCTerms.title.getURI());
    widths.add("50");
    types.add("s");

    gridView.setClientData(uris.toArray(new String[0]),types.toArray(new String[0]),widths.toArray(new String[0]));

    // finally add the selected artifacts for export
    gridView.setExportOptions(new String[]{}, selectedArtifacts.toArray(new String[0]));

    viewDefinition = gridView.toRdfXml().getBytes();

    exportUrl = repository.getUrlString() + "export";

    Map<String,String> requestHeaders = newRequestHeaderAttributes();

    Map<String,String> parameters = new HashMap<String,String>();
    parameters.put("delimiter", "@");
    parameters.put("textDelimiter", "'");
    parameters.put("exportFormat", "text/csv"); // test MIME type
    parameters.put("viewDefinition", new String(viewDefinition));
    parameters.put("resourceContext", getProject());
    
    // Perform the POST operation
    RestResponse response = this.client.performMultipartFormPost(repository,exportUrl,
                                                                 parameters,requestHeaders);

    String s = (String) response.getResponseHeaders().get("Content-Type");
    assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", s);
    
    byte[] responseBuffer = StreamUtil.toBytes(response.getStream());
    
    System.out.println("-->" + new String(responseBuffer) + "<--");
    InputStream csvStream = new ByteArrayInputStream(responseBuffer);
    
    CsvStreamParser in = new CsvStreamParser(csvStream, CharSet.Utf8, '@', '\'');
    
    IRecord headerRecord = in.nextRecord();
    Iterator i = headerRecord.iterator();
    
    int col = 0;
    Map<String,Integer> headerIndex = new HashMap<String,Integer>();
    while (i.hasNext())
    {
      IField field = (IField) i.next();
      String value = field.getValue(CharSet.Utf8);
      headerIndex.put(value, col);
      col++;
    }
    
    List<String> firstColumn = new ArrayList<String>();
    
    IRecord record = in.nextRecord();
    col = 0;
    while (record != null)
    {
      int nameIndex = headerIndex.get("Name");
      int linkTo = headerIndex.get("Link:Link To");
      int linkFrom = headerIndex.get("Link:Link From");
      String name = record.getField(nameIndex).getValue(CharSet.Utf8);
      String linkFromValue = record.getField(linkFrom).getValue(CharSet.Utf8);
      String linkToValue = record.getField(linkTo).getValue(CharSet.Utf8);
      if ("artifact one".equals(name))
      {
        // Only the empty side is asserted for each row. The populated side is not checked in this
        // test.
        assertEquals("", linkToValue);
        firstColumn.add("artifact one");
      }
      else if ("artifact two".equals(name))
      {
        assertEquals("", linkFromValue);
        firstColumn.add("artifact two");
      }

      
      record = in.nextRecord();
      col++;
    }

    assertEquals(5, headerRecord.size());
    // Exactly two data rows are expected, one for each selected artifact.
    assertEquals(2, col);
    // Both contains checks are needed, because the row count alone would also pass if one artifact
    // appeared twice.
    assertTrue(firstColumn.contains("artifact one"));
    assertTrue(firstColumn.contains("artifact two"));
  }

}
