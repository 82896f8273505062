package com.ibm.rdm.client.api.tests.importer;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.rql.expr.Params;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both tests build a uniquely named object type, create four artifacts of that type, ask the
 * export service for a spreadsheet of them and check the header, data and metadata rows of the
 * first worksheet.
 */
public class ExportServiceTest extends ImporterTestBase {

	public void testArtifactsExportforXLSX() throws Exception {

    	String project = getProject();	
    	Boolean valid = false;
    	TestProjectTypeSystem tps = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,project,getCurrentConfiguration());
        Integer count = 0;

        String folderLocation = createFolder( null );

        // The millisecond prefix keeps attribute and type titles distinct between runs against the
        // same repository. The header checks below search for titles built from it.
        String baseWord = System.currentTimeMillis() +"-";

        // The two extra slots hold the enum attribute and the specialised attribute added after
        // the loop.
        ServerTestCase.AttributeTypeValueObject [] attrs = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
        int x = 0;
        for( ServerTestCase.AttributeTypeValueObject base : ImportServiceTest.MIXED_TYPESYSTEM){
           // This changes the title of the shared MIXED_TYPESYSTEM entries in place, so every run
           // in the same JVM adds one more prefix to titles that already carry one.
           base.title =baseWord+ "-" + base.title;
           attrs[x++] = base;
        }
        attrs[x] = new ServerTestCase.EnumAttributeTypeValueObject();
        attrs[x].title = baseWord+"EnumColumn1";
        attrs[x].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject)attrs[x]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        ((ServerTestCase.EnumAttributeTypeValueObject)attrs[x]).values =new String[][]{ {"1","app","apples"}, {"2","pea","pears"},{"3","ora","oranges"}};
        
        x++;
        attrs[x] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
        attrs[x].title = baseWord+"SpecialColumn1";
        attrs[x].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject)attrs[x]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        
        String objectTypeName = baseWord + "CsvTestObjectType";
        String objectTypeUrl = createSimpleObjectType( tps, objectTypeName, attrs, "zu" );
        // This gives the server time to make the new type usable before artifacts are created
        // against it.
        Thread.sleep(4000);

        // add some requirements
        int y = 6;
        // Four rows give four artifacts, which is why four "Artifact Type" cells are expected at
        // the end. Each row has one slot per value column. Only slot 4 is set: two rows take enum
        // labels and the last is left empty.
        String[][] vals = new String[][]{ new String[y], new String[y],new String[y],new String[y]};
        vals[0][4] = "pears";
        vals[1][4] = "oranges";
        vals[2][4] = "oranges";
        vals[3][4] = "";
        String[][] ids = createSomeRequirements( folderLocation, objectTypeName, attrs, vals);
        Thread.sleep(2000);

        ///////////// SERVER get object type details
        RRCRestClient repo = new RRCRestClient();
        Map<String,String> headers = newRequestHeaderAttributes();
        RestResponse ot = repo.performGet(repository, objectTypeUrl, headers);
        Model m = RRMModel.initialiseRRMModel();
        m.read( ot.getStream(), objectTypeUrl);
        m.getWriter().write(m, System.out, "RDF/XML-ABBREV");
        // Each attribute URI of the object type becomes an export column. The order follows the
        // model's iteration order, not the order of attrs.
        ResIterator iter = m.listResourcesWithProperty(RRMType.hasAttribute);
        List<String> blobVal = new ArrayList<String>();
        while( iter.hasNext() ){
            Resource res = iter.next();
            StmtIterator it = res.listProperties(RRMType.hasAttribute);
            while( it.hasNext() ){
                Statement sss = it.next();
                blobVal.add( ((Resource)sss.getObject()).getURI() );
            }
        }
        Resource atrp = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);
        blobVal.add(atrp.getURI());

        Resource atrart = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
        blobVal.add(atrart.getURI());
        // Entries 1 and 2 of the list are added again, so the export request names those two
        // attributes twice.
        blobVal.add(blobVal.get(1));
        blobVal.add(blobVal.get(2));


        // build the grid view with the export columns and artifacts
        GridViewState s = new GridViewState();
        Params params = s.getParams();
        GridView v = buildGridView(s,"",null);
        List<String> aids = new ArrayList<String>();
        for( String[] exids : ids ){
            // The last entry of each row is taken as the artifact URL. Only the segment after the
            // final '/' is kept and rebased on the repository's resources path. For example,
            // ".../resources/TX_1" becomes "<repository>resources/TX_1".
            String id = exids[exids.length-1];
            id = id.substring(id.lastIndexOf('/')+1);
            String url = repository.getUrlString()+"resources/"+id;
            aids.add(url);
        }
        // The column URIs and the artifact URLs are passed as two parallel arrays of strings.
        v.setExportOptions(blobVal.toArray(new String[0]),aids.toArray(new String[0]));
        v.addParams(params);

        ///////////// SERVER form POST to the export service
    	byte[] bytes = v.toRdfXml().getBytes();

        String exportUri = repository.getUrlString() + "export";
        headers = newRequestHeaderAttributes();
        Map<String, String> formData = new HashMap<String, String>();
        formData.put("delimiter", ",");
        formData.put("textDelimiter","'");
        formData.put("exportFormat","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The view definition is sent as RDF/XML text in a form field, not as a file part.
        formData.put("viewDefinition", new String(bytes));
        // The export runs in the context of the test project named by this header.
        headers.put("net.galbenia.jfs.owning-context", getProject());
        RestResponse rr = repo.performMultipartFormPost(repository, exportUri, formData, headers);

        String responseContType = rr.getResponseHeaders().get( "Content-Type");
        // The server appends a charset to the spreadsheet MIME type, so an exact comparison needs
        // the suffix.
        assertEquals(HttpContentTypes.MSExcelX.getMimeType() + ";charset=UTF-8", responseContType);

        StreamUtil.toBytes(rr.getStream());
        
        try {                
        	Workbook workbook = new Workbook(rr.getStream());
            Worksheet worksheet = workbook.getWorksheets().get(0);            
            Cells cells =  worksheet.getCells(); 
            Cell cell =null;
            String cellvalue=null;   
            // Only the top-left 10x10 block is read. Row 0 holds the headers and rows 1-4 hold the
            // four artifacts. Rows 6-9 in column 0 hold the metadata block.
            for(int i=0;i<10;i++){                	
                for(int j=0;j<10;j++){                
                    cell = cells.get(i, j);
                    System.out.println("Cell[i,j]="+i+j +"->"+cell.getValue());
                    if(cell.getValue()!=null){
                        cellvalue = cell.getValue().toString();
                    }
                    // The cell counts as a known header if it contains any of the expected column
                    // titles, "id" or the built-in column names.
                    if(i==0){ // Check header row
                        if(!cellvalue.contains(baseWord+"-FloatColumn1")&& !cellvalue.contains(baseWord+"-StringColumn1")&&!cellvalue.contains(baseWord+"EnumColumn1")&&!cellvalue.contains(baseWord+"BooleanColumn1")  && !cellvalue.contains(baseWord+"SpecialColumn1")  &&
                                !cellvalue.contains("Primary Text") && !cellvalue.contains(baseWord+"-IntegerColumn1") && !cellvalue.contains("Artifact Format") && !cellvalue.contains("Artifact Type")&&!cellvalue.contains("id")                                  
                                ){
                            valid = false;
                        }else{
                            valid= true;
                        }
                    }else if(i==6&&j==0){ // Check metadata row
                        assertTrue(cell.getValue().toString().contains("METADATA"));
                    }else if(i==7&&j==0){
                        assertTrue(cell.getValue().toString().contains("Exported Artifact IDs="));
                    }else if(i==8&&j==0){
                        assertTrue(cell.getValue().toString().contains("Export Project Area="));
                    }else if(i==9&&j==0){
                        assertTrue(cell.getValue().toString().contains("Export Configuration="));
                    }else if(cells.get(0, j).getValue().toString().contains("Artifact Type")){
                        if(cell.getValue()!=null){
                            assertEquals(objectTypeName, cell.getValue().toString());
                            count++;
                        }
                    }
                }
            }                               
        }catch(Exception ex){                
            ex.printStackTrace();
        }            
        assertTrue(valid);     
        // One "Artifact Type" cell is expected per created artifact.
        assertEquals(new Integer(4),count);
    }
	
	/**
	 * This repeats the XLSX test for the older Excel format and content type, and then deletes the
	 * test project.
	 */
	public void testArtifactsExportforXLS() throws Exception {

    	String project = getProject();	
    	Boolean valid = false;
    	TestProjectTypeSystem tps = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,project,getCurrentConfiguration());
        Integer count = 0;

        String folderLocation = createFolder( null );

        // The millisecond prefix keeps attribute and type titles distinct between runs against the
        // same repository. The header checks below search for titles built from it.
        String baseWord = System.currentTimeMillis() +"-";

        ServerTestCase.AttributeTypeValueObject [] attrs = new ServerTestCase.AttributeTypeValueObject[ImportServiceTest.MIXED_TYPESYSTEM.length + 2];
        int x = 0;
        for( ServerTestCase.AttributeTypeValueObject base : ImportServiceTest.MIXED_TYPESYSTEM){
           // This changes the title of the shared MIXED_TYPESYSTEM entries in place, so every run
           // in the same JVM adds one more prefix to titles that already carry one.
           base.title =baseWord+ "-" + base.title;
           attrs[x++] = base;
        }
        attrs[x] = new ServerTestCase.EnumAttributeTypeValueObject();
        attrs[x].title = baseWord+"EnumColumn1";
        attrs[x].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject)attrs[x]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        ((ServerTestCase.EnumAttributeTypeValueObject)attrs[x]).values =new String[][]{ {"1","app","apples"}, {"2","pea","pears"},{"3","ora","oranges"}};
        
        x++;
        attrs[x] = new ServerTestCase.SpecialisedAttributeTypeValueObject();
        attrs[x].title = baseWord+"SpecialColumn1";
        attrs[x].rangeType = "String";
        ((ServerTestCase.SpecialisedAttributeTypeValueObject)attrs[x]).valueType = RRMType.WellKnownAttributeType.String.getResource();
        
        String objectTypeName = baseWord + "CsvTestObjectType";
        String objectTypeUrl = createSimpleObjectType( tps, objectTypeName, attrs, "zu" );
        // This gives the server time to make the new type usable before artifacts are created
        // against it.
        Thread.sleep(4000);

        // add some requirements
        int y = 6;
        // Four rows give four artifacts, which is why four "Artifact Type" cells are expected at
        // the end. Only slot 4 is set: two rows take enum labels and the last is left empty.
        String[][] vals = new String[][]{ new String[y], new String[y],new String[y],new String[y]};
        vals[0][4] = "pears";
        vals[1][4] = "oranges";
        vals[2][4] = "oranges";
        vals[3][4] = "";
        String[][] ids = createSomeRequirements( folderLocation, objectTypeName, attrs, vals);
        Thread.sleep(2000);

        ///////////// SERVER get object type details
        RRCRestClient repo = new RRCRestClient();
        Map<String,String> headers = newRequestHeaderAttributes();
        RestResponse ot = repo.performGet(repository, objectTypeUrl, headers);
        Model m = RRMModel.initialiseRRMModel();
        m.read( ot.getStream(), objectTypeUrl);
        m.getWriter().write(m, System.out, "RDF/XML-ABBREV");
        ResIterator iter = m.listResourcesWithProperty(RRMType.hasAttribute);
        List<String> blobVal = new ArrayList<String>();
        while( iter.hasNext() ){
            Resource res = iter.next();
            StmtIterator it = res.listProperties(RRMType.hasAttribute);
            while( it.hasNext() ){
                Statement sss = it.next();
                blobVal.add( ((Resource)sss.getObject()).getURI() );
            }
        }
        Resource atrp = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.PrimaryText);
        blobVal.add(atrp.getURI());

        Resource atrart = getWellKnownDefinitionUrl(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
        blobVal.add(atrart.getURI());
        // Entries 1 and 2 of the list are added again, so the export request names those two
        // attributes twice.
        blobVal.add(blobVal.get(1));
        blobVal.add(blobVal.get(2));


        // build the grid view with the export columns and artifacts
        GridViewState s = new GridViewState();
        Params params = s.getParams();
        GridView v = buildGridView(s,"",null);
        List<String> aids = new ArrayList<String>();
        for( String[] exids : ids ){
            // The last entry of each row is taken as the artifact URL. Only the segment after the
            // final '/' is kept and rebased on the repository's resources path.
            String id = exids[exids.length-1];
            id = id.substring(id.lastIndexOf('/')+1);
            String url = repository.getUrlString()+"resources/"+id;
            aids.add(url);
        }
        v.setExportOptions(blobVal.toArray(new String[0]),aids.toArray(new String[0]));
        v.addParams(params);

        ///////////// SERVER form POST to the export service
    	byte[] bytes = v.toRdfXml().getBytes();

        String exportUri = repository.getUrlString() + "export";
        headers = newRequestHeaderAttributes();
        Map<String, String> formData = new HashMap<String, String>();
        formData.put("delimiter", ",");
        formData.put("textDelimiter","'");
        formData.put("exportFormat","application/vnd.ms-excel");
        formData.put("viewDefinition", new String(bytes));
        headers.put("net.galbenia.jfs.owning-context", getProject());
        RestResponse rr = repo.performMultipartFormPost(repository, exportUri, formData, headers);

        String responseContType = rr.getResponseHeaders().get( "Content-Type");
        // The server appends a charset to the spreadsheet MIME type, so an exact comparison needs
        // the suffix.
        assertEquals(HttpContentTypes.MSExcel.getMimeType() + ";charset=UTF-8", responseContType);

        StreamUtil.toBytes(rr.getStream());
        
        try {                
        	Workbook workbook = new Workbook(rr.getStream());
            Worksheet worksheet = workbook.getWorksheets().get(0);            
            Cells cells =  worksheet.getCells(); 
            Cell cell =null;
            String cellvalue=null;   
            for(int i=0;i<10;i++){                	
                for(int j=0;j<10;j++){                
                    cell = cells.get(i, j);
                    System.out.println("Cell[i,j]="+i+j +"->"+cell.getValue());
                    if(cell.getValue()!=null){
                        cellvalue = cell.getValue().toString();
                    }
                    if(i==0){ // Check header row
                        if(!cellvalue.contains(baseWord+"--FloatColumn1")&& !cellvalue.contains(baseWord+"--StringColumn1")&&!cellvalue.contains(baseWord+"-EnumColumn1")&&!cellvalue.contains(baseWord+"--BooleanColumn1")  && !cellvalue.contains(baseWord+"--SpecialColumn1")  &&
                                !cellvalue.contains("Primary Text") && !cellvalue.contains(baseWord+"--IntegerColumn1") && !cellvalue.contains("Artifact Format") && !cellvalue.contains("Artifact Type")&&!cellvalue.contains("id")                                  
                                ){
                            valid = false;
                        }else{
                            valid= true;
                        }
                    }else if(i==6&&j==0){ // Check metadata row
                        assertTrue(cell.getValue().toString().contains("METADATA"));
                    }else if(i==7&&j==0){
                        assertTrue(cell.getValue().toString().contains("Exported Artifact IDs="));
                    }else if(i==8&&j==0){
                        assertTrue(cell.getValue().toString().contains("Export Project Area="));
                    }else if(i==9&&j==0){
                        assertTrue(cell.getValue().toString().contains("Export Configuration="));
                    }else if(cells.get(0, j).getValue().toString().contains("Artifact Type")){
                        if(cell.getValue()!=null){
                            assertEquals(objectTypeName, cell.getValue().toString());
                            count++;
                        }
                    }
                }
            }                               
        }catch(Exception ex){                
            ex.printStackTrace();
        }            
        assertTrue(valid);     
        assertEquals(new Integer(4),count);
        
        // The project is removed only after all assertions pass. A failed assertion leaves it in
        // place.
        deleteProject(getProject());
    }
}
