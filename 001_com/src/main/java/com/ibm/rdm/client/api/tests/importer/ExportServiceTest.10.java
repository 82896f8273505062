package com.ibm.rdm.client.api.tests.importer;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Integration tests that export artifacts of a freshly created object type to CSV through the
 * "export" service, then parse the CSV back and check both its rows and the folder contents. Both
 * tests create their own type system and artifacts on the server, so they depend on server state
 * and timing.
 */
public class ExportServiceTest extends ImporterTestBase {

    
    /**
     * Test that artifacts can be exported to CSV with RDF attribute columns
     * 
     * @throws Exception
     */
    public void testArtifactsExportWithRdfColumns() throws Exception {
        // build a type system, client will then build view to export
        String owningContext = getProject();

        TestProjectTypeSystem tps = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, owningContext, getCurrentConfiguration());
        String folder = createFolder(null);

        // longer string to distinguish each script run
        String additionalCharacters = String.valueOf(System.currentTimeMillis()) + "-";

        // create full complicated type system
        ServerTestCase.AttributeTypeValueObject[] valueObjects = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
        // After this loop j equals MIXED_TYPESYSTEM.length, which is the first of the two extra
        // slots reserved by the "+ 2" in the array size.
        int j = 0;
        for (ServerTestCase.AttributeTypeValueObject a : ImportServiceTest.MIXED_TYPESYSTEM) {
            // This mutates the shared MIXED_TYPESYSTEM entries in place, so every run or test that
            // reaches this loop prefixes the titles again. The timestamp prefix keeps titles
            // unique across runs; the accumulated prefixes do not affect uniqueness.
            a.title = additionalCharacters + "-" + a.title;
            valueObjects[j] = a;
            j++;
        }

        // add new type to as range type, one of enum and one of extension type
        valueObjects[j] = new ServerTestCase.EnumAttributeTypeValueObject();
        valueObjects[j].title = additionalCharacters + "EnumColumn1";
        valueObjects[j].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject) valueObjects[j]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        ((ServerTestCase.EnumAttributeTypeValueObject) valueObjects[j]).values = new String[][]{
                new String[]{"1", "app", "apples"},
                new String[]{"2", "pea", "pears"},
                new String[]{"3", "ora", "oranges"}};

        // Advances to the last reserved slot. Adding another attribute type here needs the array
        // size above enlarged to match, or this index overflows.
        j++;
        valueObjects[j] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
        valueObjects[j].title = additionalCharacters + "SpecialColumn1";
        valueObjects[j].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject) valueObjects[j]).valueType = RRMType.WellKnownAttributeType.String.getResource();

        String testTitle = additionalCharacters + "CsvTestObjectType";
        // The returned URI is read back below to learn the attribute definitions, which become the
        // exported columns.
        String objectTypeURI = createSimpleObjectType(tps, testTitle, valueObjects, "zu");
        // Pause so the new type is available before artifacts are created against it. Shortening
        // this may make the following steps flaky.
        Thread.sleep(4 * 1000);

        // create some artifacts
        String[][] attributeValuesForTypeSystem = new String[4][];
     // set values to change artifacts a bit, just change one to ensure it works
        attributeValuesForTypeSystem[0] = new String[6];
        // Index 4 is assumed to line up with the enum attribute's position in valueObjects as
        // createSomeRequirements consumes it. The values used must be among the enum labels
        // defined above ("apples", "pears", "oranges"). The other five slots stay null.
        attributeValuesForTypeSystem[0][4] = "pears";
        attributeValuesForTypeSystem[1] = new String[6];
        attributeValuesForTypeSystem[1][4] =  "oranges";
        attributeValuesForTypeSystem[2] = new String[6];
        attributeValuesForTypeSystem[2][4] = "oranges";
        attributeValuesForTypeSystem[3] = new String[6];
        attributeValuesForTypeSystem[3][4] = "apples";
     

        // create them in the type
        String[][] listOfResources = createSomeRequirements(folder, testTitle, valueObjects, attributeValuesForTypeSystem);
        // Pause so the new artifacts are visible to the export query.
        Thread.sleep(2 * 1000);

        // set up some classes
        RRCRestClient client = new RRCRestClient();
        Map<String, String> headerAttrs = newRequestHeaderAttributes();
        // read type definition in to get attribute
        RestResponse response = client.performGet(repository, objectTypeURI, headerAttrs);
        Model model = RRMModel.initialiseRRMModel();
        model.read(response.getStream(), objectTypeURI);
        model.getWriter().write(model, System.out, "RDF/XML-ABBREV");
        // get all attributes
        ResIterator att = model.listResourcesWithProperty(RRMType.hasAttribute);

        List<String> columns = new ArrayList<String>();
        List<String> widths = new ArrayList<String>();
        List<String> types = new ArrayList<String>();

        // add the specific columns

        while (att.hasNext()) {
            // Every attribute definition linked through hasAttribute becomes one column, each with
            // width "50" and type "a". Columns, widths and types are parallel lists and must stay
            // the same length and order for setClientData.
            Resource res = (Resource) att.next();

            StmtIterator attDefn = res.listProperties(RRMType.hasAttribute);
            while (attDefn.hasNext()) {
                Statement stmt = (Statement) attDefn.next();
                columns.add(((Resource) stmt.getObject()).getURI());
                widths.add("50");
                types.add("a");
            }
        }
        // add some 'well known' resources
        Resource resDef = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
        // Extra well-known columns are appended after the type's own attributes. The header-name
        // checks further down skip these columns by their display titles.
        columns.add(resDef.getURI());
        widths.add("50");
        types.add("a");
        resDef = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ModifiedOn);
        columns.add(resDef.getURI());
        widths.add("50");
        types.add("a");

        // use 'real' api to build
        GridViewState state = new GridViewState();
        Params parms = state.getParams();
        GridView view = buildGridView(state, "", null);

        // Need the artifacts too, using the created resources
        List<String> artifactUrls = new ArrayList<String>();
        for (String[] artifact : listOfResources) {
            // pick last one as it is the resource
            String filename = artifact[artifact.length - 1].substring(artifact[artifact.length - 1].lastIndexOf('/') + 1);
            String resourceUrl = repository.getUrlString() + "resources/" + filename;
            artifactUrls.add(resourceUrl);
        }

        // This form passes an empty first array and the artifact URLs as the second argument. The
        // other test uses setArtifactsToExportOptions instead, which is the difference under test.
        view.setExportOptions(new String[0], artifactUrls.toArray(new String[0]));
        view.setClientData(columns.toArray(new String[0]), types.toArray(new String[0]), widths.toArray(new String[0]));
        // add params for sorting of paging
        view.addParams(parms);
        byte[] data = view.toRdfXml().getBytes();

        // build post and submit
        String url = repository.getUrlString() + "export";
        headerAttrs = newRequestHeaderAttributes();
        Map<String, String> actionParams = new HashMap<String, String>();
        // These delimiters must match the ones given to CsvStreamParser below ('@' and '\''), or
        // the rows will not parse into the expected fields.
        actionParams.put("delimiter", "@");
        actionParams.put("textDelimiter", "'");
        actionParams.put("exportFormat", "text/csv");
        actionParams.put("viewDefinition", new String(data));
        // The export request is made in the context of the owning project, the same project in
        // which the type system was built.
        headerAttrs.put("net.galbenia.jfs.owning-context", getProject());
        RestResponse r = client.performMultipartFormPost(repository, url, actionParams, headerAttrs);

        String contentType = (String) r.getResponseHeaders().get("Content-Type");
        // The export is expected to return CSV explicitly labelled as UTF-8, and the parser below
        // decodes with CharSet.Utf8 to match.
        assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
        byte[] csv = StreamUtil.toBytes(r.getStream());

        // pull it apart to check it was done correctly
        System.out.println("-->" + new String(csv) + "<--");

        CsvStreamParser parser = new CsvStreamParser(new ByteArrayInputStream(csv), CharSet.Utf8, '@', '\'');
        // header line
        CsvStreamParser.Record headerRecord = parser.nextRecord();

        CsvStreamParser.Record record = parser.nextRecord();
        int rowCount = 0;
        while (record != null) {
            Iterator<IField> fields = record.iterator();
            int i = 0;
            while (fields.hasNext()) {
                IField field = fields.next();
                // ensure type for those rows where populated
                String title = headerRecord.getField(i).getValue(CharSet.Utf8);
                i++;
                // System-generated or per-artifact columns vary between artifacts, so they are
                // skipped. Only "Artifact Type" is checked against the created type's title.
                if (title.equals("Created On")) {
                    continue;
                }
                if (title.equals("Creator")) {
                    continue;
                }
                if (title.equals("Contributor")) {
                    continue;
                }
                if (title.equals("Modified On")) {
                    continue;
                }
                if (title.equals("Primary Text")) {
                    continue;
                }
                if (title.equals("Identifier")) {
                    continue;
                }

                if (title.equals("Artifact Type")) {
                    assertEquals(testTitle, field.getValue(CharSet.Utf8));
                }
            }
            record = parser.nextRecord();
            // rowCount counts data records only, because the header was consumed before the loop.
            // The count of 4 matches the four entries in attributeValuesForTypeSystem.
            rowCount++;
        }

        // should expect 4 + header rows
        assertEquals(4, rowCount);

        // now check in folder
        ContainedResources res = FolderServiceClient.getContainedResources(folder, repository, new RestMethodObject(getCurrentConfiguration()));
        int i;
        for (i = 0; i < listOfResources.length; i++) {
            String[] arts = listOfResources[i];
            // get resource url last one
            String urlNoConfig = arts[arts.length - 1];
            // Here the URL is built with getResourcesUrl() plus "/" rather than getUrlString()
            // plus "resources/", because containsResource compares against the URL form the folder
            // service reports.
            String resourceUrl = repository.getResourcesUrl() + "/" + urlNoConfig.substring(urlNoConfig.lastIndexOf('/') + 1);
            assertTrue(res.containsResource(resourceUrl));
        }
        // After the loop i equals listOfResources.length, so this asserts that exactly four
        // artifacts were created.
        assertEquals(4, i);
    }

    /**
     * 
     * Check export works when artifacts rather than configuration used
     * 
     * @throws Exception
     */
    public void testRdfArtifactsExportWithRdfColumns() throws Exception {
        // build a type system, client will then build view to export
        String owningContext = getProject();

        // Same setup as the previous test; only the column set and the way artifacts are passed to
        // the view differ.
        TestProjectTypeSystem tps = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, owningContext,
                getCurrentConfiguration());

                String folder = createFolder(null);

                // longer string to distinguish each script run
                String additionalCharacters = String.valueOf(System.currentTimeMillis()) + "-";

                // create full complicated type system
                ServerTestCase.AttributeTypeValueObject[] valueObjects = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
                // add unique to each one

                int j = 0;
                for (ServerTestCase.AttributeTypeValueObject a : ImportServiceTest.MIXED_TYPESYSTEM) {
                    // The same in-place title mutation of the shared MIXED_TYPESYSTEM happens
                    // here. When both tests run in one JVM, the titles carry two prefixes.
                    a.title = additionalCharacters + "-" + a.title;
                    valueObjects[j] = a;
                    j++;
                }

                // add new type to as range type, one of enum and one of extension type
                valueObjects[j] = new ServerTestCase.EnumAttributeTypeValueObject();
                valueObjects[j].title = additionalCharacters + "EnumColumn1";
                valueObjects[j].rangeType = "String";
                ((ServerTestCase.SpecialisedAttributeTypeValueObject) valueObjects[j]).valueType = RRMType.WellKnownAttributeType.String.getResource();
                ((ServerTestCase.EnumAttributeTypeValueObject) valueObjects[j]).values = new String[][] {
                        new String[] { "1", "app", "apples" }, new String[] { "2", "pea", "pears" },
                        new String[] { "3", "ora", "oranges" } };

                j++;
                valueObjects[j] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
                valueObjects[j].title = additionalCharacters + "SpecialColumn1";
                valueObjects[j].rangeType = "String";
                ((ServerTestCase.SpecialisedAttributeTypeValueObject) valueObjects[j]).valueType = RRMType.WellKnownAttributeType.String.getResource();

                String testTitle = additionalCharacters + "CsvTestObjectType";
                String objectTypeURI = createSimpleObjectType(tps, testTitle, valueObjects, "zu");
                Thread.sleep(4 * 1000);

                // create some artifacts
                String[][] attributeValuesForTypeSystem = new String[4][];
             // set values to change artifacts a bit, just change one to ensure it works
                attributeValuesForTypeSystem[0] = new String[6];
                attributeValuesForTypeSystem[0][4] = "pears";
                attributeValuesForTypeSystem[1] = new String[6];
                attributeValuesForTypeSystem[1][4] =  "oranges";
                attributeValuesForTypeSystem[2] = new String[6];
                attributeValuesForTypeSystem[2][4] = "oranges";
                attributeValuesForTypeSystem[3] = new String[6];
                attributeValuesForTypeSystem[3][4] = "apples";

                // create them in the type
                String[][] listOfResources = createSomeRequirements(folder, testTitle, valueObjects, attributeValuesForTypeSystem);
                Thread.sleep(2 * 1000);

                // set up some classes
                RRCRestClient client = new RRCRestClient();
                Map<String, String> headerAttrs = newRequestHeaderAttributes();
                // read type definition in to get attribute
                RestResponse response = client.performGet(repository, objectTypeURI, headerAttrs);
                Model model = RRMModel.initialiseRRMModel();
                model.read(response.getStream(), objectTypeURI);
                model.getWriter().write(model, System.out, "RDF/XML-ABBREV");
                // get all attributes
                ResIterator att = model.listResourcesWithProperty(RRMType.hasAttribute);

                List<String> columns = new ArrayList<String>();
                List<String> widths = new ArrayList<String>();
                List<String> types = new ArrayList<String>();

                // add the specific columns

                while (att.hasNext()) {
                    Resource res = (Resource) att.next();

                    StmtIterator attDefn = res.listProperties(RRMType.hasAttribute);
                    while (attDefn.hasNext()) {
                        Statement stmt = (Statement) attDefn.next();
                        columns.add(((Resource) stmt.getObject()).getURI());
                        widths.add("50");
                        types.add("a");
                    }
                }
                // add some 'well known' resources
                columns.add(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI());
                widths.add("50");
                types.add("s");

                columns.add(RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getURI());
                widths.add("50");
                types.add("s");

                // use 'real' api to build
                GridViewState state = new GridViewState();
                Params parms = state.getParams();
                GridView view = buildGridView(state, "", null);

                // Need the artifacts too, using the created resources
                List<String> artifactUrls = new ArrayList<String>();
                for (String[] artifact : listOfResources) {
                    // pick last one as it is the resource
                    String filename = artifact[artifact.length - 1].substring(artifact[artifact.length - 1].lastIndexOf('/') + 1);
                    String resourceUrl = repository.getUrlString() + "resources/" + filename;
                    artifactUrls.add(resourceUrl);
                }

                view.setClientData(columns.toArray(new String[0]), types.toArray(new String[0]),
                        widths.toArray(new String[0]));
                // Artifacts are supplied through setArtifactsToExportOptions rather than
                // setExportOptions, so the export is driven by an explicit artifact list.
                view.setArtifactsToExportOptions(artifactUrls.toArray(new String[0]));
                // add params for sorting of paging
                view.addParams(parms);
                byte[] data = view.toRdfXml().getBytes();

                // build post and submit
                String url = repository.getUrlString() + "export";
                headerAttrs = newRequestHeaderAttributes();
                Map<String, String> actionParams = new HashMap<String, String>();
                actionParams.put("delimiter", "@");
                actionParams.put("textDelimiter", "'");
                actionParams.put("exportFormat", "text/csv");
                actionParams.put("viewDefinition", new String(data));
                headerAttrs.put("net.galbenia.jfs.owning-context", getProject());
                RestResponse r = client.performMultipartFormPost(repository, url, actionParams, headerAttrs);

                String contentType = (String) r.getResponseHeaders().get("Content-Type");
                assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);
                byte[] csv = StreamUtil.toBytes(r.getStream());

                // pull it apart to check it was done correctly
                System.out.println("-->" + new String(csv) + "<--");

                CsvStreamParser parser = new CsvStreamParser(new ByteArrayInputStream(csv), CharSet.Utf8, '@', '\'');
                // header line
                CsvStreamParser.Record headerRecord = parser.nextRecord();

                CsvStreamParser.Record record = parser.nextRecord();
                int rowCount = 0;
                while (record != null) {
                    Iterator<IField> fields = record.iterator();
                    int i = 0;
                    while (fields.hasNext()) {
                        IField field = fields.next();
                        // ensure type for those rows where populated
                        String title = headerRecord.getField(i).getValue(CharSet.Utf8);
                        i++;
                        if (title.equals("Created On")) {
                            continue;
                        }
                        if (title.equals("Creator")) {
                            continue;
                        }
                        if (title.equals("Contributor")) {
                            continue;
                        }
                        if (title.equals("Modified On")) {
                            continue;
                        }
                        if (title.equals("Primary Text")) {
                            continue;
                        }
                        if (title.equals("Identifier")) {
                            continue;
                        }

                        if (title.equals("Artifact Type")) {
                            assertEquals(testTitle, field.getValue(CharSet.Utf8));
                        }
                    }
                    record = parser.nextRecord();
                    rowCount++;
                }

                // should expect 4 + header rows
                assertEquals(4, rowCount);

                // now check in folder
                ContainedResources res = FolderServiceClient.getContainedResources(folder, repository, new RestMethodObject(
                        getCurrentConfiguration()));
                int i;
                for (i = 0; i < listOfResources.length; i++) {
                    String[] arts = listOfResources[i];
                    // get resource url last one
                    String urlNoConfig = arts[arts.length - 1];
                    String resourceUrl = repository.getResourcesUrl() + "/" + urlNoConfig.substring(urlNoConfig.lastIndexOf('/') + 1);
                    assertTrue(res.containsResource(resourceUrl));
                }
                // Confirms all four exported artifacts were also found in the folder.
                assertEquals(4, i);
    }


}
