package com.ibm.rdm.client.api.tests.importer;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.icu.util.TimeZone;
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
import com.ibm.rdm.fronting.server.common.globalization.GlobalizationUtils;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExportServiceTest extends ImporterTestBase
{
    public void testBasicCrossProjectLink() throws Exception
    {
    
        String projectUrl0 = getProject();
        String projectUrl1 = createSecondaryProject().getUrl();
        
        // The secondary project's area is queued for deletion so the second project is removed
        // with the other test data.
        trackAndDelete.add(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl1));
        
        // create an object type in each project
        RequirementServiceTest reqTest = new RequirementServiceTest();
        String linkServiceUrl = repository.getLinks20Url();
        
        Map<String/*project url*/,Map<String, Object>> projectAndTypesMap = new HashMap<String,Map<String,Object>>();
        // Each project gets its own object type, link type and RestMethodObject, stored under
        // fixed keys in typesMap and read back later by cast.
        for( String projectUrl : new String[]{ projectUrl1, projectUrl0 } )
        {
            Map<String, Object> typesMap = new HashMap<String, Object>();
            projectAndTypesMap.put( projectUrl, typesMap );
            
            // The millisecond suffix keeps type names unique across runs against the same
            // repository.
            String objectTypeName = "ObjectType " + String.valueOf(System.currentTimeMillis());
            TestProjectTypeSystem ts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl,
                    getDefaultConfiguration(repository, projectUrl));
            TypeServiceTest tst = new TypeServiceTest();
            think();
    
            // Establish a base URL so that we can reference the predefined objects               
            String predefinedPrimaryTextUrl = RequirementServiceTest.getPredefinedPrimaryTextUrl(projectUrl);
            assertNotNull(predefinedPrimaryTextUrl);
    
            String artifactFormatDefinitionURL = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(projectUrl,
                    getDefaultConfiguration(repository, projectUrl) );
            
            RestMethodObject restMethodObject_thisProject = createProjectContextRMO(projectUrl);
            
            Resource linkTypeResource = ts.getWellKnownType(RRMType.WellKnownLinkType.Link);        
            typesMap.put("linkTypeResource", linkTypeResource);
    
            // This replaces the RestMethodObject created just above; the type is created with the
            // project's default configuration as its context.
            restMethodObject_thisProject = new RestMethodObject(getDefaultConfiguration(repository, projectUrl));
            restMethodObject_thisProject.setResourceContext(projectUrl);
            String objectTypeUrl = tst.createObjectType(objectTypeName, restMethodObject_thisProject,
                    new String[] { predefinedPrimaryTextUrl, artifactFormatDefinitionURL });
            think();
            typesMap.put("objectTypeUrl", objectTypeUrl);
            
            // A separate RestMethodObject is kept per project so the Location header of each link
            // POST can be read back from the one that sent it.
            RestMethodObject restMethodObject = new RestMethodObject(getDefaultConfiguration(repository, projectUrl));
            restMethodObject.setResourceContext(projectUrl);
            typesMap.put("restMethodObject", restMethodObject);
            
        }
        

        // create artifact 00 in project 0
        Model model00 = reqTest.createExampleArtifactTypeModel(
                (String)projectAndTypesMap.get(projectUrl0).get("objectTypeUrl"), 
                reqTest.getPredefinedFormatRequirementTypeUrl(projectUrl0, getCurrentConfiguration()),
                projectUrl0, getCurrentConfiguration(), "this - artifact one");
        String requirementLocation00 = reqTest.postRequirement(model00, projectUrl0, getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation00);
        
        think();

        // create artifact 01 in project 1
        Model model01 = reqTest.createExampleArtifactTypeModel( 
                (String)projectAndTypesMap.get(projectUrl1).get("objectTypeUrl"), 
                reqTest.getPredefinedFormatRequirementTypeUrl(projectUrl1,
                        getDefaultConfiguration(repository, projectUrl1)),
                projectUrl1, getDefaultConfiguration(repository, projectUrl1), "that - artifact one");
        String requirementLocation01 = reqTest.postRequirement(model01, projectUrl1,
                getDefaultConfiguration(repository, projectUrl1), 201);
        trackAndDelete.add(requirementLocation01);
        
        // link artifact 00 to artifact 01
        Resource link = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation00),
                (Resource)projectAndTypesMap.get(projectUrl0).get("linkTypeResource"),
                model00.createResource(requirementLocation01),
                "");
        BaseJenaServiceClient
                .createModel(repository, 
                        (RestMethodObject)projectAndTypesMap.get(projectUrl0).get("restMethodObject"), 
                        linkServiceUrl, link.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        // The new link's URL is taken from the Location header of the create response and queued
        // for cleanup.
        String linkUrl00 = (String) ((RestMethodObject)projectAndTypesMap.get(projectUrl0).get("restMethodObject")).getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl00);
        trackAndDelete.add(linkUrl00);
        
        // Reverse link from 01 to 00, using project 1's link type and posted in project 1's
        // context, so each project owns one cross-project link.
        Resource link1 = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation01),
                (Resource)projectAndTypesMap.get(projectUrl1).get("linkTypeResource"),
                model00.createResource(requirementLocation00),
                "");
        BaseJenaServiceClient
                .createModel(repository, 
                        (RestMethodObject)projectAndTypesMap.get(projectUrl1).get("restMethodObject"), 
                        linkServiceUrl, link1.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        String linkUrl01 = (String) ((RestMethodObject)projectAndTypesMap.get(projectUrl1).get("restMethodObject")).getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl01);
        trackAndDelete.add(linkUrl01);
        
        think();
        
        Map<String,String[]> thisThatMap = new HashMap<String, String[]>();
        // For each project the first entry is the title of that project's own artifact and the
        // second the title of the artifact in the other project.
        thisThatMap.put(projectUrl0, new String[]{"this - artifact one", "that - artifact one"});
        thisThatMap.put(projectUrl1, new String[]{"that - artifact one", "this - artifact one"});
        
        // Each project is exported separately; its view only lists rows of its own object type.
        for( String projectUrl : new String[]{ projectUrl1, projectUrl0 } )
        {
            GridViewState state = new GridViewState();
            Params params = state.getParams();
    
            // The row query selects every artifact of this project's own object type, ordered by
            // Identifier so rows come back in creation order.
            String rqlQuery = "select R1\nwhere\nR1 is <" + projectAndTypesMap.get(projectUrl).get("objectTypeUrl")  + ">\n" + 
                "order by R1.<" + RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";
            String linkQuery = "where\n" +
                "R1 links R2\n";
            
            GridView view = ImporterTestBase.buildGridView(state, rqlQuery, linkQuery);
            view.addParams(params);
            List<String> columnUris = new ArrayList<String>();
            List<String> columnWidths = new ArrayList<String>();
            List<String> columnTypes = new ArrayList<String>();
            // The "_SUB" and "_OBJ" suffixes on the link type URI request the two directions of
            // the link as separate columns, which appear in the CSV as "Link:Link From" and
            // "Link:Link To".
            columnUris.add( ((Resource) projectAndTypesMap.get(projectUrl).get("linkTypeResource") ).getURI() + "_SUB");
            columnWidths.add("50");
            columnTypes.add("l");
            columnUris.add( ((Resource) projectAndTypesMap.get(projectUrl).get("linkTypeResource") ).getURI() + "_OBJ" );
            columnWidths.add("50");
            columnTypes.add("l");
            columnUris.add(DCTerms.title.getURI());
            columnWidths.add("50");
            columnTypes.add("s");
            view.setClientData(columnUris.toArray(new String[0]), columnTypes.toArray(new String[0]),
                    columnWidths.toArray(new String[0]));
    
            byte[] contents = view.toRdfXml().getBytes();
    
            String exportUrl = repository.getUrlString() + "export";
    
            Map<String,String> requestHeaderAttributes = newRequestHeaderAttributes();
    
            Map<String,String> formParameters = new HashMap<String,String>();
            // '@' and '\'' are used instead of the default comma and double quote, so the test
            // also covers custom delimiters.
            formParameters.put("delimiter","@");
            formParameters.put("textDelimiter", "'");
            formParameters.put("exportFormat", "text/csv" );
            formParameters.put("viewDefinition", new String(contents));
            formParameters.put("resourceContext", projectUrl);
    
            RestResponse rrs = client.performMultipartFormPost(repository, exportUrl, formParameters, requestHeaderAttributes);
            
            // Ensure that returned mime type is correct           
            String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
            // The export must declare UTF-8 explicitly; the parser below decodes fields as UTF-8.
            assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);    
     
            byte[] bytes = StreamUtil.toBytes(rrs.getStream());
            System.out.println(  "-->" + new String(bytes) + "<--");
            // The parser must use the same '@' field delimiter and '\'' text delimiter sent in the
            // form parameters, or fields will not split at the right places.
            CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes),
                    CharSet.Utf8, '@', '\'');
            IRecord rec = csvStreamParser.nextRecord();
            Iterator<IField> it = rec.iterator();
            int ii = 0;
            Map<String, Integer> m = new HashMap<String, Integer>();
            while (it.hasNext())
            {
                IField f = it.next();
                String v = f.getValue(CharSet.Utf8);
                m.put(v, ii++);
            }
            List<String> titles = new ArrayList<String>();
            CsvStreamParser.Record r = csvStreamParser.nextRecord();
            ii = 0;
            // Holds the expected title pair for this project, "this" side first, so strings[0] is
            // the artifact created in the project being exported.
            String[] strings = thisThatMap.get(projectUrl);
            while (r != null)
            {
                // Header names map to their 0-based column index from the first CSV record; a
                // missing header makes m.get return null and the unboxing to int throws
                // NullPointerException.
                int indexTitle = m.get("Name");
                int indexLinkTo = m.get("Link:Link To");
                int indexLinkFrom = m.get("Link:Link From");
                String title = r.getField(indexTitle).getValue(CharSet.Utf8);
                String linkFrom = r.getField(indexLinkFrom).getValue(CharSet.Utf8);
                String linkTo = r.getField(indexLinkTo).getValue(CharSet.Utf8);  
                
                if (strings[0].equals(title))
                {
                    System.out.println(linkTo + " >> " + linkFrom);
                    titles.add(strings[0]);
                }

                r = csvStreamParser.nextRecord();
                ii++;
            }
            // Only the header width is asserted here: the three requested columns plus two more
            // produced by the export, five in all; the data rows are printed but not checked.
            assertEquals(5, rec.size() );
            
            
        }
    }
    
    /**
     * Tests creation of links and the link column export
     * 
     * @throws Exception
     */
    public void testBasicLinkColumn() throws Exception
    {
        String objectTypeName = "ObjectType " + String.valueOf(System.currentTimeMillis());

        TestProjectTypeSystem ts = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, getProject(), getCurrentConfiguration());
        String linkServiceUrl = repository.getLinks20Url();

        TypeServiceTest tst = new TypeServiceTest();
        RequirementServiceTest reqTest = new RequirementServiceTest();

        think();

        // Establish a base URL so that we can reference the predefined objects         
        String predefinedPrimaryTextUrl = RequirementServiceTest.getPredefinedPrimaryTextUrl(getProject());
        assertNotNull(predefinedPrimaryTextUrl);

        String artifactFormatDefinitionURL = RequirementServiceTest.getPredefinedArtifactFormatDefinitionUrl(getProject(), getCurrentConfiguration() );

        RestMethodObject rmo = createProjectContextRMO();
        
        Resource linkTypeResource = ts.getWellKnownType(RRMType.WellKnownLinkType.Link);
                
        
        rmo = new RestMethodObject(getCurrentConfiguration());
        rmo.setResourceContext(getProject());
        String objectTypeUrl = tst.createObjectType(objectTypeName, rmo,
                new String[] { predefinedPrimaryTextUrl, artifactFormatDefinitionURL });
        think();

        Model model00 = reqTest.createExampleArtifactTypeModel(objectTypeUrl, reqTest
                .getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(),
                getCurrentConfiguration(), "artifact one");
        String requirementLocation00 = reqTest.postRequirement(model00, getProject(), getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation00);
        
          
        think();
        // The model is fetched again after the post so later link subjects are made from the
        // server's copy of artifact 00.
        model00 = BaseJenaServiceClient.getModel(requirementLocation00, repository, rmo);

        Model model01 = reqTest.createExampleArtifactTypeModel( objectTypeUrl, reqTest
                .getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()), getProject(),
                getCurrentConfiguration(), "artifact two");
        String requirementLocation01 = reqTest.postRequirement(model01, getProject(), getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation01);
        
        think();

        
        Model model02 = reqTest.createExampleArtifactTypeModel(
                objectTypeUrl, 
                reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()),
                getProject(), 
                getCurrentConfiguration(), "artifact three");
        String requirementLocation02 = reqTest.postRequirement(model02, getProject(), getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation02);
        
        think();

        Model model03 = reqTest.createExampleArtifactTypeModel(
                objectTypeUrl, 
                reqTest.getPredefinedFormatRequirementTypeUrl(getProject(), getCurrentConfiguration()),
                getProject(),
                getCurrentConfiguration(), "artifact four");
        String requirementLocation03 = reqTest.postRequirement(model03, getProject(), getCurrentConfiguration(),
                201);
        trackAndDelete.add(requirementLocation03);        
        
        think();
        model01 = BaseJenaServiceClient.getModel(requirementLocation01, repository, rmo);

        // Links built here are 00 -> 01, 00 -> 02 and 03 -> 00, so artifact one has two outgoing
        // links, two and three have one incoming each, and four has one outgoing.
        Resource link = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation00),
                linkTypeResource,
                model00.createResource(requirementLocation01),
                "");
        BaseJenaServiceClient
                .createModel(repository, rmo,
                        linkServiceUrl, link.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        // The same rmo serves every create, so its Location header has to be read straight after
        // each post, before the next request replaces it.
        String linkUrl00 = (String) rmo.getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl00);
        trackAndDelete.add(linkUrl00);

        Resource link2 = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation00),
                linkTypeResource,
                model00.createResource(requirementLocation02),
                "");
        BaseJenaServiceClient
                .createModel(repository, rmo,
                        linkServiceUrl, link2.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        String linkUrl01 = (String) rmo.getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl01);
        trackAndDelete.add(linkUrl01);

        // link 03 -> 00
        Resource link3 = LinkService20Test.makeSimpleLink(model00.createResource(requirementLocation03),
                linkTypeResource,
                model00.createResource(requirementLocation00),
                "");
        BaseJenaServiceClient
                .createModel(repository, rmo,
                        linkServiceUrl, link3.getModel(), HttpContentTypes.RdfXml.getMimeType() );
        String linkUrl02 = (String) rmo.getResponseHeaderAttributes().get("Location");
        assertNotNull(linkUrl02);
        trackAndDelete.add(linkUrl02);
    
        think();

        GridViewState state = new GridViewState();
        Params params = state.getParams();

        String rqlQuery = "select R1\nwhere\nR1 is <" + objectTypeUrl + ">\n" +
                "order by R1.<" + RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI() + "> asc\n";
        String linkQuery = "where\n" + "R1 links R2\n";
        
        GridView view = ImporterTestBase.buildGridView(state, rqlQuery, linkQuery);
        view.addParams(params);

        List<String> columnUris = new ArrayList<String>();
        List<String> columnWidths = new ArrayList<String>();
        List<String> columnTypes = new ArrayList<String>();
        // Here "_OBJ" is listed before "_SUB", the reverse of the cross-project test; lookups go
        // by header name, so column order does not matter.
        columnUris.add(linkTypeResource.getURI() + "_OBJ");
        columnWidths.add("50");
        columnTypes.add("l");
        columnUris.add(linkTypeResource.getURI() + "_SUB");
        columnWidths.add("50");
        columnTypes.add("l");
        columnUris.add(DCTerms.title.getURI());
        columnWidths.add("50");
        columnTypes.add("s");
        view.setClientData(columnUris.toArray(new String[0]), columnTypes.toArray(new String[0]),
                columnWidths.toArray(new String[0]));

        byte[] contents = view.toRdfXml().getBytes();

        String exportUrl = repository.getUrlString() + "export";

        Map<String,String> requestHeaderAttributes = newRequestHeaderAttributes();

        Map<String,String> formParameters = new HashMap<String,String>();
        formParameters.put("delimiter","@");
        formParameters.put("textDelimiter", "'");
        formParameters.put("exportFormat", "text/csv" );
        formParameters.put("viewDefinition", new String(contents));
        formParameters.put("resourceContext", getProject());

        RestResponse rrs = client.performMultipartFormPost(repository, exportUrl, formParameters, requestHeaderAttributes);
        
        // Ensure that returned mime type is correct           
        String contentType = (String) rrs.getResponseHeaders().get("Content-Type");
        assertEquals(HttpContentTypes.TextCsv.getMimeType() + ";charset=UTF-8", contentType);    
 
        byte[] bytes = StreamUtil.toBytes(rrs.getStream());
        System.out.println(  "-->" + new String(bytes) + "<--");
        CsvStreamParser csvStreamParser = new CsvStreamParser(new ByteArrayInputStream(bytes),
                CharSet.Utf8, '@', '\'');
        IRecord rec = csvStreamParser.nextRecord();
        Iterator<IField> it = rec.iterator();
        int ii = 0;
        Map<String, Integer> m = new HashMap<String, Integer>();
        while (it.hasNext())
        {
            IField f = it.next();
            String v = f.getValue(CharSet.Utf8);
            m.put(v, ii++);
        }
        List<String> titles = new ArrayList<String>();
        CsvStreamParser.Record r = csvStreamParser.nextRecord();
        ii = 0;
        while (r != null)
        {
            int indexTitle = m.get("Name");
            int indexLinkTo = m.get("Link:Link To");
            int indexLinkFrom = m.get("Link:Link From");
            String title = r.getField(indexTitle).getValue(CharSet.Utf8);
            String linkFrom = r.getField(indexLinkFrom).getValue(CharSet.Utf8);
            String linkTo = r.getField(indexLinkTo).getValue(CharSet.Utf8);            
            if ("artifact one".equals(title))
            {
                // Multiple links in one cell are separated by newlines; every entry must point at
                // artifact two or three.
                String links[] = linkTo.split("\n");
                for (String string : links)
                {
                    boolean matches = string.contains(requirementLocation01) || string.contains(requirementLocation02);
                    assertTrue(matches);
                    
                }
                
                
                titles.add("artifact one");
            }
            else if ("artifact two".equals(title))
            {
                // Artifacts two and three are only link targets, so their outgoing cell is empty
                // and their incoming cell names artifact one.
                assertEquals("", linkTo );
                assertTrue( linkFrom.contains( requirementLocation00 ) );
                
                titles.add("artifact two");
            }
            else if ("artifact three".equals(title))
            {
            	assertEquals("", linkTo);
                assertTrue(linkFrom.contains(requirementLocation00));

                titles.add("artifact three");
                
            }
            else if ("artifact four".equals(title))
            {
                // Artifact four only links out, to artifact one, so its incoming cell is empty.
                assertTrue(linkTo.contains(requirementLocation00));
            	assertEquals("", linkFrom);

                titles.add("artifact four");
                
            }

            r = csvStreamParser.nextRecord();
            ii++;
        }
        assertEquals(5, rec.size() );
        // After the header row, exactly the four artifacts of this object type must be exported.
        assertEquals(4, ii);
        // Each title must have been seen, so a row with an unexpected title cannot stand in for a
        // missing one.
        assertTrue(titles.contains("artifact one"));
        assertTrue(titles.contains("artifact two"));
        assertTrue(titles.contains("artifact three"));
        assertTrue(titles.contains("artifact four"));
    }
    
    /**
     * Verify that date formats are respected
     * @throws Exception
     */
    public void testDateFormats_UK() throws Exception {
        // Each locale is paired with a time zone in that region, so the date format and the zone
        // offset are checked together.
        doDateFormats(Locale.UK, TimeZone.getTimeZone("Europe/London"));
    }
    public void testDateFormats_US() throws Exception {
        doDateFormats(Locale.US, TimeZone.getTimeZone("America/Chicago"));
    }
    public void testDateFormats_DE() throws Exception {
        doDateFormats(Locale.GERMANY, TimeZone.getTimeZone("Europe/Berlin"));
    }   
    public void testDateFormats_pt_BR() throws Exception {
        doDateFormats(GlobalizationUtils.getLocaleForIsoCode("pt_BR"), TimeZone.getTimeZone("America/Sao_Paulo"));
    }    
    public void testDateFormats_JP() throws Exception {
        doDateFormats(Locale.JAPAN, TimeZone.getTimeZone("Asia/Tokyo"));
    } 
    public void testDateFormats_CN() throws Exception {
        doDateFormats(Locale.CHINA, TimeZone.getTimeZone("Asia/Shanghai"));
    }       
    public void testDateFormats_RU() throws Exception {
        doDateFormats(GlobalizationUtils.getLocaleForIsoCode("ru"), TimeZone.getTimeZone("Europe/Moscow"));
    }           
}
