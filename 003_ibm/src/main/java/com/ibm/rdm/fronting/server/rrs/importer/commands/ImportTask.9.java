package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.links.internal.util.LinkedResourceInfoRetriever;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.FormatImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.IStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.FormatColumnMap;
import com.ibm.rdm.fronting.server.rrs.importer.csv.InvalidCsvException;
import com.ibm.rdm.fronting.server.rrs.importer.linkbyattribute.internal.processor.ImportLinkCreator;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;
import com.ibm.rdm.fronting.server.rrs.importer.xls.XlsStreamParser;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.osgi.util.NLS;

public class ImportTask extends TransformationTaskBase
{

    private ImportFormatReport importReport;
    private final LinkedResourceInfoRetriever retrieverInfo;

    private void verifyAndCreateLinks(FormatImportContext formatImportContext, IRecord record , String artifactURL){

      int count=0;
      String typeURL=null;
      Map<String, String> incomingLinkTypetoLinks = new HashMap<String,String>();
      Map<String, String> outgoingLinkTypetoLinks = new HashMap<String,String>();
      Map<String, String> linkTypeNameMap = new HashMap<String,String>();
      Map<Integer, RRSException> recordErrors= null;
      

      IProjectTypeSystem typeSystem  =  Activator.getInstance().getProjectTypeSystem(getContext().getProjectContext(), getContext().getConfiguration());

      if(record != null && formatImportContext!= null){
        // verify link column names and data
        for (IField field : record){
          // Fields are matched to header columns by position, so count must advance for every
          // field, link column or not.
          typeURL = formatImportContext.getHeaderRecord().getField(count).getUrl();
          if (typeSystem.containsType(typeURL))
          {
            // A column is treated as a link column only when its header URL is a known type and
            // its header text equals one of the link type's two labels; the label picks the
            // direction.
            String value = field.getValue().trim();
            if (value!= null && !value.equals(""))
            {
              String columnName = formatImportContext.getHeaderRecord().getField(count).getValue();
              LinkType linkType =  typeSystem.getLinkType(typeURL);
              if(linkType!=null){
                if(columnName.equals(linkType.getSubjectToObjectLabel())){
                  //candidate for link creation
                  outgoingLinkTypetoLinks.put(typeURL,value);
                  linkTypeNameMap.put(typeURL, linkType.getSameAs());
                }
                else if(columnName.equals(linkType.getObjectToSubjectLabel())){
                  incomingLinkTypetoLinks.put(typeURL,value);
                  linkTypeNameMap.put(typeURL, linkType.getSameAs());
                }
              }
            }
          }
          count++;
        }


        // parse existing links
        Set<String> keys= incomingLinkTypetoLinks.keySet();
        for (String key : keys) {
          String value = incomingLinkTypetoLinks.get(key);

          if(value!=null && !value.trim().equals("")){
            // A link cell holds one or more "{...}" entries run together; splitting on "}" drops
            // the brace, so each piece gets it back before parsing. A trailing piece after the
            // last "}" becomes a lone "}" and is passed on as well.
            String[] links = value.split("}");

            for(String link: links){
              link=link+"}";
              Map<String, String> idUriMap = ImportExportUtils.parseUri(link);

              // Needed to create new links
              List<String> sourceArtifactURLs = new ArrayList<String>();
              Map<String, List<Map.Entry<String, String>>> targetSourceTypeMap = new HashMap<String, List<Map.Entry<String, String>>>();

              if(idUriMap !=null && idUriMap.size()> 0)
              {
                String wellKnownLinkTypeUrl = linkTypeNameMap.get(key);
                retrieveLinksUriToCreate(idUriMap, sourceArtifactURLs, targetSourceTypeMap,artifactURL,wellKnownLinkTypeUrl,true);
              }

              // Back links are created for targets collected in targetSourceTypeMap, which stays
              // empty unless retrieveLinksUriToCreate reached its association branch.
              OSLCUtil.createBackLinks(targetSourceTypeMap, context,true);

              for (String url: sourceArtifactURLs){
                // For an incoming link the listed artifact is the subject and the imported
                // artifact is the object; the outgoing loop below swaps them.
                recordErrors = createLink(url, artifactURL, key);
                if ( recordErrors!= null && recordErrors.size() > 0){
                  importReport.addRecordImportExceptions(recordErrors);
                }
              }

            }

          }
        }

        keys =null;
        keys= outgoingLinkTypetoLinks.keySet();
        for (String key : keys) {
          String value = outgoingLinkTypetoLinks.get(key);

          if(value!=null && !value.trim().equals("")){
            String[] links = value.split("}");

            for(String link: links){
              link=link+"}";
              Map<String, String> idUriMap = ImportExportUtils.parseUri(link);

              // Needed to create new links
              List<String> sourceArtifactURLs = new ArrayList<String>();
              Map<String, List<Map.Entry<String, String>>> targetSourceTypeMap = new HashMap<String, List<Map.Entry<String, String>>>();

              if(idUriMap !=null && idUriMap.size()> 0)
              {
                String wellKnownLinkTypeUrl = linkTypeNameMap.get(key);
                
                // An outgoing References link is refused outright when the imported artifact is
                // not in an associated project, failing the whole record rather than adding a
                // record error.
                if(OSLCLinkType.References.getWellKnownURI().equals(wellKnownLinkTypeUrl) &&
                    !DiscoveredLinksUtil.isUriForAnAssociatedProject(wellKnownLinkTypeUrl, context.getProjectContext(), artifactURL)) {         
                  throw RRSException.newCommandErrorException(RRSNLS.getNLS(ImportServiceMessages.class).No_Oslc_Association_For_Importing);
                }
                retrieveLinksUriToCreate(idUriMap, sourceArtifactURLs, targetSourceTypeMap,artifactURL,wellKnownLinkTypeUrl,false);
              }

              OSLCUtil.createBackLinks(targetSourceTypeMap, context,true);
              for (String url: sourceArtifactURLs){
                recordErrors =createLink(artifactURL, url, key);
                if ( recordErrors!= null && recordErrors.size() > 0){
                  importReport.addRecordImportExceptions(recordErrors);
                }
              }
            }
          }
        }
      }
    }

  // @param isIncomingLink - true when processing incoming links
  public void retrieveLinksUriToCreate(Map<String, String> linkMap, List<String> sourceURIList 
      , Map<String, List<Map.Entry<String, String>>> targetSourceTypeMap, String artifactUrl, String wellKnownLinkTypeUrl,
      boolean isIncomingLink) { 
    
    if(linkMap.containsKey("uri") || linkMap.containsKey("id")) {

      String uri= linkMap.get("uri");
      if (uri==null)
      {
        String idToImport = linkMap.get("id");
        if (idToImport != null)
        {
          idToImport = idToImport.trim();

          if(DiscoveredLinksUtil.restrictedOSLCLinkTypes.contains(wellKnownLinkTypeUrl) ||
              OSLCLinkType.References.getWellKnownURI().equals(wellKnownLinkTypeUrl)) {
            // for these link types we will not query across DAS, we will use the association info
            String projectContextURL = context.getProjectContext();
            List<String> associations = DiscoveredLinksUtil.getOSLCServiceProviderURLAssociatedProjects(wellKnownLinkTypeUrl, projectContextURL);
            boolean conflictAssociation = false;
            // Association-based lookup applies only when every non-null associated provider shares
            // the server base of the first one; differing bases are a conflict and raise an error.
            // With no associations uri stays null.
            if (associations.size() > 0) {
            	
              String firstOne = associations.get(0);
              URIUtil.ParsedURI parse = URIUtil.parse(firstOne);
              String base = parse.getBaseUri().toServer();
              for (String association : associations) {
                if (null == association)
                {
                  continue;
                }
                URIUtil.ParsedURI parseIn = URIUtil.parse(association);
                String baseIn = parseIn.getBaseUri().toServer();
                if (baseIn != null && !baseIn.equals(base)) {
                  conflictAssociation = true;
                }
              }
              if (!conflictAssociation) {

                String currentConfiguration = context.getConfiguration();
                Model reqModel = RequirementCommandHelper.getExistingModelContent(currentConfiguration, artifactUrl);
                String endPointArtifactType = RDFUtil.getValue(reqModel.getResource(artifactUrl), (reqModel.getProperty(XmlNamespaces.RRS30Types.getURL() + "ArtifactFormat")));

                // Modules and collections are looked up differently by id, so the imported
                // artifact's format is read from its stored model first.
                boolean isCollection = false;
                if (endPointArtifactType != null &&
                	(endPointArtifactType.endsWith(RRMType.ArtifactFormats.Module
				.getName()) ||
                    endPointArtifactType.endsWith(RRMType.ArtifactFormats.Collection
				.getName()))) {
                  isCollection = true;
                }

                uri = retrieverInfo.getResourceURLFromID(idToImport, wellKnownLinkTypeUrl, projectContextURL, isCollection);
                if (uri == null) {
                  throw RRSException.newCommandErrorException(NLS.bind(
          					RRSNLS.getNLS(ImportServiceMessages.class).TargetArtifactIDNotFound, idToImport));
                }
              }
              else
              {
                throw RRSException.newCommandErrorException(RRSNLS.getNLS(ImportServiceMessages.class).Conflict_With_Project_Associations);
              }
            }
          }
         else {
          
            List<String> idList = Lists.newArrayList();
            idList.add(idToImport);
            Map<String, String> idUriByQuery = queryAcrossProjectsById(idList);
            uri= idUriByQuery.get(idToImport);
            // For restricted link types a missing id is not an error here, leaving uri null.
            if (uri == null && !DiscoveredLinksUtil.restrictedOSLCLinkTypes.contains(wellKnownLinkTypeUrl)) 
            {					
          	throw RRSException.newCommandErrorException(NLS.bind(
          		RRSNLS.getNLS(ImportServiceMessages.class).TargetArtifactIDNotFound, idToImport));

            }
          }
        }
      }
      else
      {
        uri = uri.trim();

      }

      // A URI under this server's own front URL is an internal artifact and is always linked
      // directly.
      if (uri.startsWith(Config.getInstance().getRDMFrontSideURL()))  {

        sourceURIList.add(uri);
      }
      else if (!DiscoveredLinksUtil.restrictedOSLCLinkTypes.contains(wellKnownLinkTypeUrl)
          && !DiscoveredLinksUtil.OSLCLinkTypesForDesignManagement.contains(wellKnownLinkTypeUrl)
          && (!OSLCLinkType.References.getWellKnownURI().equals(wellKnownLinkTypeUrl) || !isIncomingLink)) {
        // no association checks needed, add it to the list
        if (OSLCLinkType.References.getWellKnownURI().equals(wellKnownLinkTypeUrl)) {
          sourceURIList.add(uri);
        }
        else {
          sourceURIList.add(uri);
        }
      }
      else {
        if(!DiscoveredLinksUtil.isUriForAnAssociatedProject(wellKnownLinkTypeUrl, context.getProjectContext(), uri))
        {				
          throw RRSException.newCommandErrorException(RRSNLS.getNLS(ImportServiceMessages.class).No_Oslc_Association_For_Importing);
        }

        boolean isCmEnabled=ProjectAreaService.isCMEnabled(context.getProjectContext());

        // Several source artifacts may point at the same target, so entries are grouped per target
        // URI.
        if(!targetSourceTypeMap.containsKey(uri))
        {
          targetSourceTypeMap.put(uri, new ArrayList<Map.Entry<String,String>>());
        }

        targetSourceTypeMap.get(uri).add(new AbstractMap.SimpleEntry<String, String>(artifactUrl, wellKnownLinkTypeUrl));

        if(isCmEnabled) {
          String gc = context.getGlobalConfiguration();
          if(gc == null || gc.equalsIgnoreCase("http://DEFAULT.GC")){
            // The map is cleared before throwing so no partial back links are created for a record
            // that fails the configuration check.
            targetSourceTypeMap.clear();
            throw RRSException.newCommandErrorException(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_Global_Configuration_Context);
          }
        }

        // Outgoing links of types other than design management also get a forward link from this
        // side, besides the back link.
        if (!DiscoveredLinksUtil.OSLCLinkTypesForDesignManagement.contains(wellKnownLinkTypeUrl) && !isIncomingLink)
        {
          sourceURIList.add(uri);
        }
      }
    }
  }

  /**
   * Collects id and optional uri from each "{type ... id=digits uri=...}" entry; an entry without
   * a uri maps its id to null. Duplicate ids keep the last uri seen.
   */
  public Map<String, String> getLinkURL(String inputString){
    Map<String, String > idUriMap = Maps.newHashMap();

    String id = null;
    String uri =null;
    Pattern pattern = Pattern.compile(
    "\\{\\w+?\\s+?([^\\}]+\\s+)?id=(\\d+)\\s*(uri=(https?[^\\}]*))?\\}");
    Matcher matcher = pattern.matcher(inputString);

    while (matcher.find())
    {
      id = matcher.group(2);
      uri = matcher.group(4);
      if (id !=null && uri !=null)
      {
        idUriMap.put(id, uri);
      }
      else if(id!=null)
      {
        idUriMap.put(id, null);
      }
      id=null;
      uri=null;

    }
    return idUriMap;
  }

  /**
   * Links to an object whose binding was deleted are skipped and report no errors.
   */
  private Map<Integer, RRSException> createLink(String subject, String object, String predicate) {

    if(deletedBindings.containsValue(object)) {
    	return null;
    }
    else {
      ImportLinkCreator impLinkProcessor = new ImportLinkCreator(getContext().getRestParams()); 

      return  impLinkProcessor.create(subject, object, predicate);
    }
  }

	/**
	 * Empty or null resource URLs and null records are skipped.
	 */
	private void processLinks(Map<String, IRecord> map, FormatImportContext formatImportContext){
		Set<String> keys = map.keySet();
		Iterator<String> itr = keys.iterator();
		String resourceURL = null;
		IRecord record = null;

		if (itr.hasNext()) {
			do{
				resourceURL = itr.next();
				if(resourceURL != null && !resourceURL.equals("")){
					record = map.get(resourceURL);
					if(record!= null)
						verifyAndCreateLinks(formatImportContext, record , resourceURL);
				}
			}while(itr.hasNext());
		}
	}

  /** Validates the ids and uris in linked text. For ids found in mapfromDb the uri is
   * replaced with, or extended by, the uri from the map. For an {EMBEDDED ...} entry whose
   * id is not in the map, the uri must be valid. */
  public String validateIdsUrisForLinksandImages(String inputString, Map<String, String> mapfromDb){


    // ids may contain letters, digits, underscores and dashes
    Pattern pattern = Pattern.compile(
    "\\{\\w+?\\s+?id=(_?[(\\d+)(\\w*)(\\-*)]*)\\s?([^\\}]+\\s+)?\\s*(uri=(https?[^\\}]*))?\\}");

    Matcher matcher = pattern.matcher(inputString);

    while (matcher.find())
    {

      String idFromInput = matcher.group(1);
      String uriFromInput = matcher.group(4);
      String oldValue = matcher.group(0);
      // check if uuid exits, if yes then do the replacement
      if(mapfromDb.containsKey(idFromInput)){
        //check if uri exists in input string
        //if yes, replace.
        if( uriFromInput!= null)
        {
          String uriValueFromDb = mapfromDb.get(idFromInput);

          // The replacement targets the first occurrence of the matched text, so identical entries
          // earlier in the string are rewritten one at a time as the matcher reaches them.
          String newValue = oldValue.replace(uriFromInput, uriValueFromDb);
          inputString = inputString.replaceFirst(Pattern.quote(oldValue), newValue);
        }
        else
        {
          //append uri at the end
          String uriValueFromDb = mapfromDb.get(idFromInput);
          // Drops the closing brace, adds " uri=<value>" and closes again, so "{LINK id=5}"
          // becomes "{LINK id=5 uri=<value>}".
          String newValue = oldValue.substring(0, oldValue.length()-1)+" "+"uri="+uriValueFromDb+"}";
          inputString = inputString.replaceFirst(Pattern.quote(oldValue), newValue);              
        }          
      }
      else {
        // No matching id in the map: an embedded image must carry a valid uri
        if(matcher.group(0).contains("{EMBEDDED")){
        	 if(!validateUri(uriFromInput)){
        		 throw new InvalidCsvException(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_id_Uri_provided, new IllegalStateException());
        	 }
        }
        
      }


    }
    return inputString;
  }
  
  List<String> deletedIds = null;
  Map<String,String> deletedBindings = Maps.newHashMap(); 

  /**
   * Fills deletedIds with exported ids that no longer appear in the ID column of the import file.
   * It runs only when both update-matched and delete-missing are set; a truncated export list,
   * marked by "...", cannot be compared, so a record error is reported instead. Any failure is
   * printed and leaves deletedIds as far as it got.
   */
  void findDeletedRecordIds(ImportContext importContext){
	
	  deletedIds = Lists.newArrayList();
	  FormatImportContext formatImportContext = (FormatImportContext) importContext.getFormatContext();
	  Map<String, String> metadata = formatImportContext.getMetadata();
	  
	  Map<String,IRecord> idToRecord = new HashMap<String,IRecord>();
	  
	  try{
		  if(formatImportContext.getUpdateMatched() && formatImportContext.getDeleteMissing() && metadata != null)  {
			  String exportedIds = metadata.get("Exported Artifact IDs");
			  if(exportedIds.contains("...")) {
				  Map<Integer, RRSException> recordErrorMap = new HashMap<Integer,RRSException>();
                  String errorMessage = RRSNLS.getNLS(ImportServiceMessages.class).Cannot_Delete_Bindings_Truncated_Data;
                  recordErrorMap.put(4240, RRSException.newForbiddenException(errorMessage));
                  importReport.addRecordImportExceptions(recordErrorMap);

			  }
			  else {
				  // Exported ids are separated by "|", escaped because it is a regex alternation
				  // character.
				  String [] exportedIDArray = exportedIds.split("\\" + '\u007C');
			      IRecord record = null;
			      String idPresent = null;
			   	  Object formatStreamParser = formatImportContext.getFormatStreamParser();
			         
				  FormatColumnMap columnMap = new FormatColumnMap(formatImportContext, getContext());
				  InputStream stream = ((IStreamParser)formatStreamParser).getInputStream();
			           
				  if(formatStreamParser instanceof XlsStreamParser){
					  // The parser has already read the stream, so it is reset and reread from the
					  // start for a fresh pass.
					  stream.reset();
					  byte[] bytes = StreamUtil.toBytes(stream);
					  formatImportContext.setFormatStreamParser(new XlsStreamParser(new ByteArrayInputStream(bytes), null));
			      }
			      else {
			      String charsetName = formatImportContext.getCharset();
			      CharSet charset = CharSet.createCanonical(charsetName);
				  CsvStreamParser csvParser = (CsvStreamParser)formatStreamParser;
			      formatStreamParser = new CsvStreamParser(stream, charset, csvParser.delimiter, csvParser.textDelimiter); 
			      }
			      record = ((IStreamParser)formatStreamParser).nextRecord();
			      while(record != null) {
			    	  idPresent = getIdentifierFromRecord(record, columnMap.getFieldIndex("ID"));
			    	  if(idPresent != null) {
			    		  idToRecord.put(idPresent, record);
			    	  }
			    	  record = ((IStreamParser)formatStreamParser).nextRecord();

			      }
			       
			      for(String id : exportedIDArray){
			    	  if(!idToRecord.containsKey(id)){
			    		  deletedIds.add(id);
			    	  }
      
			      }
			  }
		  }
	   }
	  catch(Exception e){
			  e.printStackTrace();
        }
  }
  
  /**
   * Walks up the module tree past deleted bindings to the nearest surviving ancestor's identifier,
   * returning null once the root is reached. An id not in deletedIds is returned as is.
   */
  String getParentIdentifier(Module module, String id) {
	  
	  String parentIdentifier = null;
	  if(!deletedIds.contains(id)){
		  parentIdentifier = id;
	  }
	  
	  else {
		  Binding binding = module.getRoot().findByBoundIdentifier(id);
		  Binding parent = module.getRoot().find(binding.getParentBinding());
		  if(parent.equals(module.getRoot())){
			  parentIdentifier = null;
		  }
		  else {
			  parentIdentifier = getParentIdentifier(module, parent.getBoundIdentifier().toString()); 
		  }
	  }
	  return parentIdentifier;
}

}
