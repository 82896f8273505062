/*
 * Checks and prepares a CSV export request, then starts the matching export command. validate
 * reads locale, time zone, delimiters and a view definition from the ExportContext parameters. It
 * parses the view definition as RDF and collects the ordinary, link and OSLC link columns and the
 * artifact URLs through getExportOptions. It then builds the CSV header record and stores the
 * context under "ExportContext". execute reads the artifact URLs collected during validation to
 * choose between a whole-view export and an artifact-list export, and runs that command through
 * ICommandRunnerService.
 */
package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.GlobalizationUtils;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.ExportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IImporterHelper;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CSVStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExportExecutorCommand extends RRSHttpCommandBase 
{
	/**
	 * Keys into ExportContext.getParams() for the request options read in validate.
	 */
	private static final String VIEW_DEFINITION_STR = "viewDefinitionStr";
	private static final String TEXT_DELIMITER_STR = "textDelimiterStr";
	private static final String DELIMITER_STR = "delimiterStr";
	private static final String TIMEZONE_PARAM = "timezoneParam";
	private static final String LOCALE_PARAM = "localeParam";

	private static final Log log = LogFactory.getLog( ExportExecutorCommand.class );
	/**
	 * Built once and shared; a new DocumentBuilder is created from it for each export options
	 * literal in getExportOptions.
	 */
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = createDocumentBuilderFactory();

	// The export options XML comes from the request, so DTDs and external entities are refused
	private static DocumentBuilderFactory createDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// All three features are set inside one try, so if one is unsupported the ones after it
		// are not applied and only a warning is logged. XInclude and entity expansion are switched
		// off in either case.
		try {
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		} catch ( ParserConfigurationException e ) {
			log.warn( "Could not restrict XML parser features", e );
		}
		factory.setXIncludeAware( false );
		factory.setExpandEntityReferences( false );
		return factory;
	}

	public ExportExecutorCommand( IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService )
	{
		super( httpContext, domainService );
	}

	@Override
	protected void execute() throws Exception 
	{
		ExportContext exportContext = (ExportContext) context.getObject("ExportContext");
		
		String[] artifactUrls = exportContext.getArtifactUrls();
		
		CsvExportCommand command;
		// An empty artifact list means the whole view is exported by CsvExportCommand; otherwise
		// only the listed artifacts are exported.
		if(artifactUrls.length == 0)
			command = new CsvExportCommand(httpContext, domainService);
		else
			command = new CsvArtifactExportCommand(httpContext, domainService);
		
		ICommandRunnerService commandRunner = context.getService( ICommandRunnerService.class );		
		IRRSCommandResult status = commandRunner.runCommand( command );
		
		// A command that does not complete only produces a warning; execute itself does not throw.
		if(RRSCommandStatus.Complete != status.getCommandStatus()){
			log.warn("Execution of command failed");
		}
	}

	@Override
	protected void validate() throws Exception 
	{
		// The owning-context header is required, and a request without it is rejected as a bad
		// request.
		Header resourceContext = httpContext.getRequest().getFirstHeader( "net.galbenia.jfs.owning-context" );
		if ( resourceContext == null ) throw RRSException.newBadRequestException( ImportServiceMessages.Missing_ResourceContext );
		
		ExportContext exportContext = (ExportContext) httpContext.getObject("ExportContext");
		Map<String, String> params = exportContext.getParams();
		
		Header acceptLanguage = httpContext.getRequest().getFirstHeader("Accept-Language");
		// Locale precedence: a non-empty localeParam wins, then the Accept-Language header, then
		// the JVM default. A value that getLocaleForIsoCode cannot map is rejected as a bad
		// request.
		if (null != params.get(LOCALE_PARAM) && params.get(LOCALE_PARAM).length() > 0)
		{
			Locale locale = GlobalizationUtils.getLocaleForIsoCode(params.get(LOCALE_PARAM));
			if (null == locale)
				throw RRSException.newBadRequestException( NLS.bind( ImportServiceMessages.Invalid_Locale, params.get(LOCALE_PARAM) ) );
			
			exportContext.setLocale( locale );
		}
		else if (null != acceptLanguage)
		{
			Locale locale = GlobalizationUtils.getLocaleForIsoCode(acceptLanguage.getValue());
			if (null == locale)
				throw RRSException.newBadRequestException( NLS.bind( ImportServiceMessages.Invalid_Locale, acceptLanguage.getValue() ) );
			
			exportContext.setLocale( locale );
		}
		else
		{
			exportContext.setLocale(Locale.getDefault());
		}
		
		// A non-empty timezoneParam is passed to TimeZone.getTimeZone; otherwise the JVM default
		// time zone is used.
		if (null != params.get(TIMEZONE_PARAM) && params.get(TIMEZONE_PARAM).length() > 0)
		{
			TimeZone timezone = TimeZone.getTimeZone(params.get(TIMEZONE_PARAM));
			if (null == timezone)
				throw RRSException.newBadRequestException( NLS.bind( ImportServiceMessages.Invalid_Timezone, params.get(TIMEZONE_PARAM) ) );
			
			exportContext.setTimezone( timezone );
		}
		else
		{
			exportContext.setTimezone(TimeZone.getDefault());
		}
		
		
		// The field delimiter is mandatory.
		if ( null == params.get( DELIMITER_STR ) ) throw RRSException.newBadRequestException( NLS.bind( ImportServiceMessages.Missing_Parameter, "delimiter" ) );
		
		if (null != params.get( DELIMITER_STR ))
		{
			// The value is URL-decoded and must then be exactly one character: "%2C" decodes to
			// "," and is accepted, while "%3B%3B" decodes to ";;" and is rejected.
			String delimString = ImportExportUtils.urlDecode( params.get( DELIMITER_STR ) );
			if ( delimString.length() != 1 ) throw RRSException.newBadRequestException( NLS.bind( ImportServiceMessages.Invalid_Delimiter, delimString ) );
			
			exportContext.setDelimiter( delimString.charAt( 0 ) );
		}
		
		// The text delimiter is optional; when absent, whatever ExportContext already holds is
		// used in the checks below.
		if (null != params.get( TEXT_DELIMITER_STR))
		{
			String textDelimString = ImportExportUtils.urlDecode( params.get( TEXT_DELIMITER_STR ) );
			if ( textDelimString.length() != 1 ) throw RRSException.newBadRequestException( NLS.bind( ImportServiceMessages.Invalid_Delimiter, textDelimString ) );	
			
			exportContext.setTextDelimiter( textDelimString.charAt( 0 ) );
		}
		
		char delimiter = exportContext.getDelimiter();
		char textDelimiter = exportContext.getTextDelimiter();
		// The field delimiter must differ from the text delimiter, and a double or single quote is
		// refused as the field delimiter.
		if(textDelimiter == delimiter ){
			throw RRSException.newBadRequestException( "" );
		}
		
		if('"' == delimiter ){
			throw RRSException.newBadRequestException( NLS.bind( ImportServiceMessages.Illegal_Delimiter, Character.valueOf( '"' ) ) );
		}else if('\'' == delimiter ){
			throw RRSException.newBadRequestException( NLS.bind( ImportServiceMessages.Illegal_Delimiter, Character.valueOf( '\'' ) ) );
		}
		
		if ( null == params.get( VIEW_DEFINITION_STR ) ) throw RRSException.newBadRequestException( NLS.bind( ImportServiceMessages.Missing_Parameter, "viewDefinition" ) );	
		
		// The decoded definition is read as RDF from its UTF-8 bytes, with a fixed base URI for
		// resolving relative references.
		String viewDefinition = ImportExportUtils.urlDecode( params.get( VIEW_DEFINITION_STR ) );
		Model viewDefinitionModel = RRMModel.initialiseRRMModel();
		viewDefinitionModel.read( new ByteArrayInputStream( viewDefinition.getBytes( CharSet.Utf8.getJavaCanonicalForm() ) ), "http://emptyAboutUrlWorkaround" );
		
		IProjectTypeSystem projectTypeSystem = httpContext.getProjectTypeSystem();
		
		// Fills the context's columns, link columns, OSLC link columns, artifact URLs and tag flag
		// from the model.
		getExportOptions( projectTypeSystem, viewDefinitionModel, exportContext );
	
		exportContext.setViewDefinitionModel(viewDefinitionModel);
		// The header record uses the validated delimiter, and each field carries the text
		// delimiter.
		CSVStreamParser.Record headerRecord = new CSVStreamParser.ExportRecord(exportContext.getDelimiter());
		
		String[] columns = exportContext.getColumns();
		
		Resource artifactsFormatResource = projectTypeSystem.getWellKnownAttributeDefinition( RRMType.WellKnownAttributeDefinition.ArtifactFormat, httpContext );
		Resource identifierResource = projectTypeSystem.getWellKnownAttributeDefinition( RRMType.WellKnownAttributeDefinition.Identifier, httpContext );
		
		Map<String, String> foundMap = new HashMap<String, String>();
		
		for(String column : columns){			
			// Artifact format and Identifier are left out here because they are added below as
			// dedicated fields with fixed labels.
			if	(!artifactsFormatResource.getURI().equals(column) && !identifierResource.getURI().equals(column)){
				// Duplicates are dropped case-insensitively, so ".../Name" followed by ".../name"
				// keeps only the first.
				if(null == foundMap.get(column.toLowerCase())){	//skips columns already added, ignoring case
					CSVStreamParser.Field field = new CSVStreamParser.Field(column, exportContext.getTextDelimiter());
					field.setUrl(column);
					headerRecord.addField(field);
					
					foundMap.put(column.toLowerCase(), column);
				}
			}
		}		
     	
		// Link columns are added as given, keyed by their own URI.
		for(String column : exportContext.getLinkColumns()){			
			CSVStreamParser.Field field = new CSVStreamParser.Field(column, exportContext.getTextDelimiter());
			field.setUrl(column);
			headerRecord.addField(field);	
			
			foundMap.put(column.toLowerCase(), column);
		}
		
		for(OSLCLinkType link : exportContext.getOslcLinkColumns()){
			// An OSLC column is labelled with the link's well-known URI, but its URL is the
			// project type-system resource found for that URI.
			CSVStreamParser.Field field = new CSVStreamParser.Field(link.getWellKnownURI(), exportContext.getTextDelimiter());
			Resource instanceUrl = projectTypeSystem.getTypeSystemResourceByWellKnownUri(link.getWellKnownURI(), this.httpContext);
			field.setUrl(instanceUrl.getURI());
			
			headerRecord.addField(field);
					
			foundMap.put(link.getWellKnownURI().toLowerCase(), link.getWellKnownURI());
		}
		
		exportContext.setHeaderRecord(headerRecord);
		// Identifier, artifact format and type go into dedicated header slots rather than the
		// ordinary field list.
		headerRecord.addIdentifierField( new CSVStreamParser.Field( "Identifier", exportContext.getTextDelimiter() ) );
		headerRecord.addTypeField( new CSVStreamParser.Field( "Artifact format", exportContext.getTextDelimiter() ) );
		headerRecord.addObjectTypesField( new CSVStreamParser.Field( "Type", exportContext.getTextDelimiter() ) );
		
		StringBuilder stringBuffer = new StringBuilder();
		// The header record and the export locale are handed to the importer helper's loadColumns.
		IImporterHelper importerHelper = context.getService(IImporterHelper.class);
		importerHelper.loadColumns(this.httpContext, this.domainService, headerRecord, stringBuffer, exportContext.getLocale());
		
		// Stores the prepared context for the export command chosen in execute.
		context.putObject("ExportContext", exportContext);
	}
	
	/**
	 * Reads export settings from the view model in three passes. The first pass covers grid
	 * columns under clientData, the second covers artifact resources under artifacts, and the
	 * third covers the XML literal under the old-spec export options property, which may add
	 * further columns and artifact URLs.
	 */
	private void getExportOptions( IProjectTypeSystem projectTypeSystem, Model viewDefinitionModel, ExportContext exportContext ) throws Exception
	{
		ResIterator resIterator = viewDefinitionModel.listResourcesWithProperty( RRMViews.clientData );

		while( resIterator.hasNext() )
		{
			Resource viewResource = resIterator.next();	
			
			Statement clientDataStmt = viewResource.getProperty( RRMViews.clientData );
			if ( null == clientDataStmt ) continue;
			
			RDFNode clientDataRdfNode = clientDataStmt.getObject();	
			
			// Every property value of the clientData node is treated as a resource that may hold a
			// gridColumn, and values without one are skipped.
			StmtIterator clientStmtItererator = clientDataRdfNode.asResource().listProperties();
			while( clientStmtItererator.hasNext() )
			{
				Statement statement = clientStmtItererator.next();
				RDFNode statementRdfNode = statement.getObject();
				Resource resource = statementRdfNode.asResource();
				
				Statement gridColumnsStmt = resource.getProperty( RRMViews.gridColumn );
				if ( null == gridColumnsStmt ) continue;
							
				Resource gridColumnsResource = gridColumnsStmt.getObject().asResource();	
				
				Statement colURIStmt = gridColumnsResource.getProperty( RRMViews.colURI );
				Statement colTypeStmt = gridColumnsResource.getProperty( RRMViews.colType );
				
				// Column types "s" and "a" are attribute columns; "l" is a link column, and any
				// other type is ignored.
				if ( "s".equals( colTypeStmt.getObject().asLiteral().getValue() ) || "a".equals( colTypeStmt.getObject().asLiteral().getValue() ) )
				{
					String columnURI = colURIStmt.getObject().asResource().getURI();
					// Any URI ending in "tags" or "#tag" is replaced by the single navigation
					// "tag" column and turns on tag export.
					if ( columnURI.endsWith( "tags" ) || columnURI.endsWith( "#tag"))
					{
						exportContext.setExportTags( true );
						exportContext.addColumn( new StringBuilder( String.valueOf( XmlNamespaces.RRMNavigation.getURL() ) ).append( "tag" ).toString() );
						continue;
					}
					
					// The ofType column is skipped here, because the type is written through the
					// dedicated Type field.
					if ( !RRMType.ofType.getURI().equals( columnURI ) ) 
					{
						if ( "s".equals( colTypeStmt.getObject().asLiteral().getValue() ) )
						{
							// For an "s" column, a well-known attribute is mapped to this
							// project's attribute definition URI. A URI that is not a well-known
							// attribute must be an OSLC link type, or an IllegalStateException
							// stops the export.
							RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition( columnURI ); 
							if ( null == wellKnownAttributeDefinition )
							{
								OSLCLinkType type = OSLCLinkType.findWellKnownType( columnURI );
								if ( null != type )
								{
									exportContext.addOslcLinkColumn( type );
									continue;
								}
								else
								{
									throw new IllegalStateException( "Unknown system type" );
								}
							}
							
							Resource systemResource = projectTypeSystem.getWellKnownAttributeDefinition( wellKnownAttributeDefinition, 
										this.httpContext );
							exportContext.addColumn( systemResource.getURI() );
						} else {
							// An "a" column URI is used unchanged.
							exportContext.addColumn( columnURI );
						}
					}
					
				} else if ( "l".equals( colTypeStmt.getObject().asLiteral().getValue() ) )
				{
					String columnURI = colURIStmt.getObject().asResource().getURI();
					Matcher matcher = RRMViews.LINK_URL_CLIENT_PATTERN.matcher( columnURI );
					boolean matches = matcher.matches();
					int groupCount = matcher.groupCount();
					if( !(( groupCount == 2 ) || matches ) )
					{
						throw new IllegalStateException( "Only for use for link columns." );
					}
					
					// Link column URIs are stored unchanged, in the order they are read.
					exportContext.addLinkColumn(columnURI);
				}	
			}
		}

		ResIterator resIterator1 = viewDefinitionModel.listResourcesWithProperty( RRMViews.artifacts );
		while( resIterator1.hasNext() )
		{
			Resource viewResource = resIterator1.next();				
			
			// Every property value of the artifacts node is read as an artifact resource, and its
			// URI is added to the export list.
			RDFNode artifactsRdfNodes = viewResource.getProperty( RRMViews.artifacts ).getObject();						
			StmtIterator artifactStmtItererator = artifactsRdfNodes.asResource().listProperties();
			while( artifactStmtItererator.hasNext() )
			{				
				Statement statement = artifactStmtItererator.next();
				RDFNode statementRdfNode  = statement.getObject();
				Resource resource = statementRdfNode.asResource();			
				String artifactUrl = resource.getURI();	
				
				exportContext.addArtifactUrl(artifactUrl);
			}
		}
		
		// Get column config from OLD_SPEC export options
		resIterator = viewDefinitionModel.listResourcesWithProperty( RRMViews.exportOptions_OLD_SPEC );		
		// Fetched once so that the Identifier column can be skipped for every export options
		// literal.
		Resource identifierResource = projectTypeSystem.getWellKnownAttributeDefinition( RRMType.WellKnownAttributeDefinition.Identifier, this.httpContext );
		
		while( resIterator.hasNext() )
		{
			Resource viewResource = resIterator.next();	
			
			Statement exportOptionsStmt = viewResource.getProperty( RRMViews.exportOptions_OLD_SPEC );
			if ( null == exportOptionsStmt ) continue;
			
			DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
			String documentString = exportOptionsStmt.getLiteral().getString();
			
			
			// The literal is parsed as an XML document; elements are then found by position, so
			// the root must be the document's first child. Within the root, the columns element
			// must be child 1 and the artifacts element child 3.
			Document document = documentBuilder.parse( new ByteArrayInputStream( documentString.getBytes( CharSet.Utf8.name() ) ) );
			NodeList topNodeList = document.getChildNodes();
			
			Node exportOptionsNode = topNodeList.item( 0 );
			NodeList exportOptionsNodeChildList = exportOptionsNode.getChildNodes();
			Node columnsNodes = exportOptionsNodeChildList.item( 1 );					
			NodeList columnNodeList = columnsNodes.getChildNodes();
			
			Node columnNode;
			String attributeDefinitionUrl;
			for( int i = 0; i < columnNodeList.getLength(); i ++ ){
				
				columnNode = columnNodeList.item( i );
				// Only "column" elements count; text nodes and other elements between them are
				// skipped.
				if( columnNode.getNodeType() != Node.ELEMENT_NODE ) continue;
				if( !"column".equals( columnNode.getNodeName() ) ) continue;
				
				attributeDefinitionUrl = columnNode.getAttributes().getNamedItem( "attributeDefinitionUrl" ).getNodeValue();				
				
								
				// A tag column turns on tag export and is still added as a column, unless it is
				// the Identifier URI.
				if ( attributeDefinitionUrl.equals( new StringBuilder( String.valueOf( XmlNamespaces.RRMNavigation.getURL() ) ).append( "tag" ).toString() ) )
				{
					exportContext.setExportTags( true );
				}
				
				if ( !attributeDefinitionUrl.equals( identifierResource.getURI() ))
				{
					exportContext.addColumn( attributeDefinitionUrl );
				}
			}
			
			// Now get the artifact list
			Node artifactsNode = exportOptionsNodeChildList.item( 3 );
			// The artifacts element is optional; item returns null when the root has fewer
			// children.
			if ( null != artifactsNode )
			{
				
				NodeList artifactEntriesNodeList = artifactsNode.getChildNodes();
				Node artifactEntryNode;
					
				for( int i = 0; i < artifactEntriesNodeList.getLength(); i ++ ){
					
					artifactEntryNode = artifactEntriesNodeList.item( i );
					// Only "artifact" elements are read, each taking its URL from the artifactUrl
					// attribute.
					if( artifactEntryNode.getNodeType() != Node.ELEMENT_NODE ) continue;
					if( !"artifact".equals( artifactEntryNode.getNodeName() ) ) continue;
					
					String artifactUrl = artifactEntryNode.getAttributes().getNamedItem( "artifactUrl" ).getNodeValue();
					
					exportContext.addArtifactUrl(artifactUrl);
				}
			}
		}
	}
}
