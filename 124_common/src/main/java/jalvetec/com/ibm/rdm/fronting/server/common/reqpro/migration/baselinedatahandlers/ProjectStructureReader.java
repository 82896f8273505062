/*
 * Builds one in-memory ProjectStructure from a folder of baseline XML files. readProjectStructure
 * first reads the project's name, GUID and flags from Project.xml with DOM. It then streams
 * ProjectStructure.XML, ProjectUserGroups.XML and Permissions.XML through this same SAX handler,
 * in that order, and can finish with the project history. The startElement callbacks copy
 * attribute values by their position into model objects and share the current requirement type,
 * attribute and permission group through instance fields. Permissions.XML must come after the
 * other two files, because its entries attach to groups and requirement types already stored in
 * the structure.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DocType;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroup;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroupDocTypePermission;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroupReqTypePermission;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructUser;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqType;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttr;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttrListItem;
import jalvetec.com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.VersionInfo;

/**
 * A SAX handler that is also the driver: readProjectStructure feeds it to the parser, and
 * getProjectStructure hands back the result.
 */
public class ProjectStructureReader  extends DefaultHandler {

	/**
	 * Used only by main; processProjectHistory logs through a separate java.util.logging logger.
	 */
	private static Log logger = LogFactory.getLog(ProjectStructureReader.class);

	/**
	 * JAXP property name set on the parser in readProjectStructure so that validation uses W3C XML
	 * Schema.
	 */
	static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Target of every handler; readProjectStructure replaces it with a new instance, so each call
	 * starts from an empty structure.
	 */
	private ProjectStructure	oProjStruct;
	/**
	 * Requirement type opened by the last RequirementType start tag; endElement adds it to the
	 * structure only when that element closes.
	 */
	private ReqType				oReqType;
	/**
	 * Most recent Attribute read outside a RequirementType; each following ListItem is appended to
	 * it.
	 */
	private ReqTypeAttr			oRTAttr;
	/**
	 * True only while Permissions.XML is parsed, so Group elements there select an existing group
	 * instead of creating one.
	 */
	private boolean				m_bReadingPermissionsFile = false;
	/**
	 * Group selected by the last Group element of Permissions.XML; the document type and
	 * requirement type rights that follow are added to it.
	 */
	private ProjStructGroup		m_oGroupForPermissions;
	
	/**
	 * True between the start and end tags of a RequirementType, which changes how nested Attribute
	 * elements are handled.
	 */
	boolean		bReqTypeInfo;
	
	/**
	 * Compared case-insensitively with the raw qualified name, so "requirementtype" also matches.
	 */
	private final String		DOC_TYPE_ELEMENT_NAME = "DocumentType";
	private final String		REQ_TYPE_ELEMENT_NAME = "RequirementType";
	private final String		REQ_ATTR_ELEMENT_NAME = "Attribute";
	private final String		REQ_ATTR_LIST_ITEM_ELEMENT_NAME = "ListItem";
	private final String		PROJ_STRUCT_USER_ELEMENT_NAME = "User";
	private final String		PROJ_STRUCT_GROUP_ELEMENT_NAME = "Group";
	private final String		PROJ_STRUCT_GROUP_DOC_TYPE_PERMISION_ELEMENT_NAME = "DocumentTypeRight";
	private final String		PROJ_STRUCT_GROUP_REQ_TYPE_PERMISION_ELEMENT_NAME = "RequirementTypeRight";

	/**
	 * Set by the constructor; when false, readProjectStructure stops before the history file.
	 */
	boolean m_bHistoryCompare;

	
	public ProjectStructureReader( boolean bHistoryCompare )
	{
		m_bHistoryCompare = bHistoryCompare;
	}
	

	
	
	/**
	 * Dispatches on the qualified element name. The checks are independent ifs, but the names
	 * differ, so each element reaches at most one branch.
	 */
	public void startElement(String uri,	String local,	String raw,	Attributes attrs ) throws SAXException 	{

		
		if( raw.equalsIgnoreCase( REQ_TYPE_ELEMENT_NAME ) )
		{
			bReqTypeInfo = true;
			processReqTypeInfo(attrs);
		}

		if( raw.equalsIgnoreCase( REQ_ATTR_ELEMENT_NAME ) )
		{
			// Inside a RequirementType an Attribute only adds its second attribute value (index 1)
			// to the type as a GUID; outside, it becomes a full ReqTypeAttr in the structure.
			if(bReqTypeInfo)
				oReqType.addAttrGUID(attrs.getValue(1));
			else
				processProjectStructureReqTypeAttribute(attrs);
		}
		
		// A ListItem always goes to oRTAttr, so it relies on a top-level Attribute having been
		// read before it.
		if( raw.equalsIgnoreCase( REQ_ATTR_LIST_ITEM_ELEMENT_NAME ) )
			processAttributeListItem(attrs);

		if( raw.equalsIgnoreCase( DOC_TYPE_ELEMENT_NAME ) )
			processDocTypeInfo(attrs);

		if( raw.equalsIgnoreCase( PROJ_STRUCT_USER_ELEMENT_NAME ) )
			processUserInfo(attrs);

		// The same element name means a new group in ProjectUserGroups.XML but a lookup of an
		// existing one in Permissions.XML.
		if( raw.equalsIgnoreCase( PROJ_STRUCT_GROUP_ELEMENT_NAME ) )
		{
			if( m_bReadingPermissionsFile )
			{
				processGUIDAndSetGroupForPermissions(attrs);
			}
			else
			{
				processGroupInfo(attrs);
			}
		}
		if( raw.equalsIgnoreCase( PROJ_STRUCT_GROUP_DOC_TYPE_PERMISION_ELEMENT_NAME ) )
			processDocTypePermissionInfo(attrs);

		if( raw.equalsIgnoreCase( PROJ_STRUCT_GROUP_REQ_TYPE_PERMISION_ELEMENT_NAME ) )
			processReqTypePermissionInfo(attrs);
	}
	

	/**
	 * Fields come from attribute positions, not names: index 0 is the name, 11 the GUID, and so
	 * on. Reordering attributes in the XML would shift values into other fields, and attributes
	 * past index 11 are ignored.
	 */
	private void processReqTypeInfo(Attributes attributes) {
		
		oReqType = new ReqType();

		int	iNumOfAttrs = attributes.getLength();

		for(int iIndexOfAttr=0; iIndexOfAttr<iNumOfAttrs;iIndexOfAttr++)
		{
			switch( iIndexOfAttr )
			{
				case 0:
					oReqType.setName( attributes.getValue(iIndexOfAttr) );
					break;
				case 1:
					oReqType.setDesc( attributes.getValue(iIndexOfAttr) );
					break;
				case 2:
					oReqType.setPrefix( attributes.getValue(iIndexOfAttr) );
					break;
				case 3:
					oReqType.setColorName( attributes.getValue(iIndexOfAttr) );
					break;
				case 4:
					oReqType.setColorCode( attributes.getValue(iIndexOfAttr) );
					break;
				case 5:
					oReqType.setStyleName( attributes.getValue(iIndexOfAttr) );
					break;
				case 6:
					oReqType.setStyleCode( attributes.getValue(iIndexOfAttr) );
					break;
				case 7:
					oReqType.setMustContainText( attributes.getValue(iIndexOfAttr) );
					break;
				case 8:
					oReqType.setInitReqNum( attributes.getValue(iIndexOfAttr) );
					break;
				case 9:
					oReqType.setLastReqNum( attributes.getValue(iIndexOfAttr) );
					break;
				case 10:
					// Only "true" or "false" in any case sets the flag; any other text leaves the
					// ReqType's own default in place.
					if( attributes.getValue(iIndexOfAttr).equalsIgnoreCase("False") )
						oReqType.setAllowExtRefs( false );
					if( attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True") )
						oReqType.setAllowExtRefs( true );
					break;	
				case 11:
					oReqType.setGUID( attributes.getValue(iIndexOfAttr) );
					break;	
			}
		}
	}

	
	/**
	 * Fills a requirement type attribute from positions 0 to 10, stores it in the structure, and
	 * keeps it in oRTAttr so later ListItem elements attach to it.
	 */
	public void processProjectStructureReqTypeAttribute(Attributes attributes)
	{
		oRTAttr = new ReqTypeAttr();

		int	iNumOfAttrs = attributes.getLength();

		for(int iIndexOfAttr=0; iIndexOfAttr<iNumOfAttrs;iIndexOfAttr++)
		{
			switch( iIndexOfAttr )
			{
				case 0:
					oRTAttr.setLabel( attributes.getValue(iIndexOfAttr) );
					break;
				case 1:
					oRTAttr.setRank(attributes.getValue(iIndexOfAttr));
					break;
				case 2:
					// As with the other flags, a value other than true or false leaves the setter
					// uncalled.
					if( attributes.getValue(iIndexOfAttr).equalsIgnoreCase("False") )
						oRTAttr.setAutoSuspect( false );
					if( attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True") )
						oRTAttr.setAutoSuspect( true );
					break;	
				case 3:

					if( attributes.getValue(iIndexOfAttr).equalsIgnoreCase("False") )
						oRTAttr.setRequired( false );
					if( attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True") )
						oRTAttr.setRequired( true );
					break;	
				case 4:
					oRTAttr.setDataTypeName( attributes.getValue(iIndexOfAttr) );
					break;

				case 5:
					oRTAttr.setDataTypeCode( attributes.getValue(iIndexOfAttr) );
					break;
				case 6: 
					oRTAttr.setDefaultValue( attributes.getValue(iIndexOfAttr) );
					break;	
				case 7: 
					oRTAttr.setFlags( attributes.getValue(iIndexOfAttr) );
					break;
				case 8: 
					oRTAttr.setDesc( attributes.getValue(iIndexOfAttr) );
					break;			
				case 9: 
					oRTAttr.setFieldProperties( attributes.getValue(iIndexOfAttr) );
					break;	
				case 10:
					oRTAttr.setGUID( attributes.getValue(iIndexOfAttr) );
					break;	
			}
		}
		oProjStruct.addReqTypeAttr( oRTAttr );
	}

	
	/**
	 * Reads text, rank, default flag and GUID by position, then appends the item to the attribute
	 * held in oRTAttr.
	 */
	public void processAttributeListItem(Attributes attributes)
	{
		ReqTypeAttrListItem	oRTAttrListItem = new ReqTypeAttrListItem();

		int	iNumOfAttrs = attributes.getLength();

		for(int iIndexOfAttr=0; iIndexOfAttr<iNumOfAttrs;iIndexOfAttr++)
		{
			switch( iIndexOfAttr )
			{
				case 0:
					oRTAttrListItem.setText( attributes.getValue(iIndexOfAttr) );
					break;
				case 1:
					oRTAttrListItem.setRank( attributes.getValue(iIndexOfAttr) );
					break;
				case 2:
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("False"))
						oRTAttrListItem.setDefault(false);
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True"))
						oRTAttrListItem.setDefault(true);
					break;
				case 3:
					oRTAttrListItem.setGUID( attributes.getValue(iIndexOfAttr) );
					break;	
			}
		}
		oRTAttr.addListItem( oRTAttrListItem );
	}
	
	
	/**
	 * Maps positions 0 to 9 onto the document type, from name to GUID, and adds it to the
	 * structure at once, since DocumentType has no nested handling.
	 */
	private void processDocTypeInfo(Attributes attributes) {
		
		DocType	oDocType = new DocType();

		int	iNumOfAttrs = attributes.getLength();

		for(int iIndexOfAttr=0; iIndexOfAttr<iNumOfAttrs;iIndexOfAttr++)
		{
			switch( iIndexOfAttr )
			{
				case 0:
					oDocType.setName( attributes.getValue(iIndexOfAttr) );
					break;
				case 1:
					oDocType.setDesc( attributes.getValue(iIndexOfAttr) );
					break;
				case 2:
					oDocType.setFileExt( attributes.getValue(iIndexOfAttr) );
					break;
				case 3:
					oDocType.setDefReqTypeNmae( attributes.getValue(iIndexOfAttr) );
					break;
				case 4:
					oDocType.setTemplateName( attributes.getValue(iIndexOfAttr) );
					break;
				case 5:
					oDocType.setTemplateDesc( attributes.getValue(iIndexOfAttr) );
					break;
				case 6:
					oDocType.setTemplateFileName( attributes.getValue(iIndexOfAttr) );
					break;
				case 7:
					oDocType.setTemplateHelpFile( attributes.getValue(iIndexOfAttr) );
					break;
				case 8:
					oDocType.setDefReqTypeGUID( attributes.getValue(iIndexOfAttr) );
					break;
				case 9:
					oDocType.setGUID( attributes.getValue(iIndexOfAttr) );
					break;
			}
		}
		oProjStruct.addDocType( oDocType );

	}

	
	
	
	/**
	 * Reads a user by attribute position and adds it to the structure.
	 */
	private void processUserInfo(Attributes attributes) {
		
		ProjStructUser	oUser = new ProjStructUser();

		int	iNumOfAttrs = attributes.getLength();

		for(int iIndexOfAttr=0; iIndexOfAttr<iNumOfAttrs;iIndexOfAttr++)
		{
			
			switch( iIndexOfAttr )
			{
				
				
				case 0:
					oUser.setLoginName( attributes.getValue(iIndexOfAttr) );
					break;
				case 1:
					String a_sPWD="";
					
					try
					{
						a_sPWD = attributes.getValue(iIndexOfAttr);
					}
					catch(Exception ex)
					{
						a_sPWD = "";
					}
					
					// When the second attribute equals this fixed sequence of semicolon-terminated
					// numbers, the user is marked through setLDAPAuthModeFalg.
					if(a_sPWD.equals( "76;68;65;80;65;117;116;104;101;110;116;105;99;97;116;105;111;110;" ) )
						oUser.setLDAPAuthModeFalg();
				case 2:
					// Only "true" in any case makes the user active; every other value sets it
					// inactive.
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True"))
						oUser.setActive(true);
					else
						oUser.setActive(false);
					
					break;
				case 3:
					oUser.setFullName( attributes.getValue(iIndexOfAttr) );
					break;
				case 4:
					oUser.setEmail( attributes.getValue(iIndexOfAttr) );
					break;
				case 5:
					oUser.setGroupName( attributes.getValue(iIndexOfAttr) );
					break;
				case 6:
					oUser.setGroupGUID( attributes.getValue(iIndexOfAttr) );
					break;
				case 7:
					oUser.setGUID( attributes.getValue(iIndexOfAttr) );
					break;
			}
		}
		oProjStruct.addUser( oUser );
		
	}

	
	
	
	/**
	 * Builds a group from positions 0 to 7. The five rights values at positions 2 to 6 are parsed
	 * as integers.
	 */
	private void processGroupInfo(Attributes attributes) {
		
		ProjStructGroup	oGroup = new ProjStructGroup();

		int	iNumOfAttrs = attributes.getLength();

		for(int iIndexOfAttr=0; iIndexOfAttr<iNumOfAttrs;iIndexOfAttr++)
		{
			switch( iIndexOfAttr )
			{
				case 0:
					oGroup.setName( attributes.getValue(iIndexOfAttr) );
					break;
				case 1:
					oGroup.setDesc( attributes.getValue(iIndexOfAttr) );
					break;
				case 2:
					// The value is trimmed before parsing, so " 7 " gives 7, while text such as
					// "abc" raises an exception and the right falls back to 0.
					int iProjAccessRights;
					try
					{
						iProjAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception ex)
					{
						iProjAccessRights = 0;
					}
					oGroup.setProjAccessRights( iProjAccessRights );
					break;
				case 3:
					int iDocTypeAccessRights;
					try
					{
						iDocTypeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception ex)
					{
						iDocTypeAccessRights = 0;
					}
					oGroup.setDefaultDocTypeAccessRights( iDocTypeAccessRights );
					break;
				case 4:
					int iReqTypeAccessRights;
					try
					{
						iReqTypeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception ex)
					{
						iReqTypeAccessRights = 0;
					}
					oGroup.setDefaultReqTypeAccessRights( iReqTypeAccessRights );
					break;
				case 5:
					int iAttributeAccessRights;
					try
					{
						iAttributeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception ex)
					{
						iAttributeAccessRights = 0;
					}
					oGroup.setAttributeAccessRights( iAttributeAccessRights );
					break;
				case 6:
					int iListItemAccessRights;
					try
					{
						iListItemAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception ex)
					{
						iListItemAccessRights = 0;
					}
					oGroup.setListItemAccessRights( iListItemAccessRights );
					break;
				case 7:
					oGroup.setGUID( attributes.getValue(iIndexOfAttr) );
					break;
			}
		}
		// Groups are added while ProjectUserGroups.XML is parsed, before Permissions.XML looks
		// them up.
		oProjStruct.addGroup( oGroup );
		
	}


	
	/**
	 * Uses the first attribute of a Permissions.XML Group element as the key into the structure's
	 * group map and keeps the matching group for the rights elements that follow.
	 */
	private void processGUIDAndSetGroupForPermissions( Attributes attributes)
	{
		String		sGroupGUIDForPermissions = null;
		int	iNumOfAttrs = attributes.getLength();

		for(int iIndexOfAttr=0; iIndexOfAttr<iNumOfAttrs;iIndexOfAttr++)
		{
			switch( iIndexOfAttr )
			{
			case 0:

				sGroupGUIDForPermissions = attributes.getValue(iIndexOfAttr);
				break;
			}
		}
		
		// A key that is absent from the map leaves m_oGroupForPermissions null.
		m_oGroupForPermissions = (ProjStructGroup) oProjStruct.getGroups().get(sGroupGUIDForPermissions);

	}
	
	
	/**
	 * Reads one document type right from the first attribute and attaches it to the group selected
	 * by the last Group element.
	 */
	private void processDocTypePermissionInfo(Attributes attributes)
	{
		ProjStructGroupDocTypePermission oDocTypePermission = new ProjStructGroupDocTypePermission();

		int	iNumOfAttrs = attributes.getLength();

		for(int iIndexOfAttr=0; iIndexOfAttr<iNumOfAttrs;iIndexOfAttr++)
		{
			switch( iIndexOfAttr )
			{
				case 0:
					int a_iDocTypeAccessRights;
					try
					{
						// Unlike the group rights, this value is not trimmed, so " 7" fails to
						// parse and becomes 0.
						a_iDocTypeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception ex)
					{
						a_iDocTypeAccessRights = 0;
					}
					oDocTypePermission.setDocTypeAccessRights(a_iDocTypeAccessRights );
					break;
			}
		}
		m_oGroupForPermissions.addDocTypePermissions( oDocTypePermission );

	}

	
	/**
	 * Reads four integer rights and a requirement type GUID by position and attaches the
	 * permission to the currently selected group.
	 */
	private void processReqTypePermissionInfo(Attributes attributes)
	{
		ProjStructGroupReqTypePermission oReqTypePermission = new ProjStructGroupReqTypePermission();

		int	iNumOfAttrs = attributes.getLength();

		for(int iIndexOfAttr=0; iIndexOfAttr<iNumOfAttrs;iIndexOfAttr++)
		{
			switch( iIndexOfAttr )
			{
				case 0:
					int a_iReqTypeAccessRights;
					try
					{
						a_iReqTypeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception ex)
					{
						a_iReqTypeAccessRights = 0;
					}
					oReqTypePermission.setReqTypeAccessRights( a_iReqTypeAccessRights );
					break;
				case 1:
					int a_iReqTypeTextAccessRights;
					try
					{
						a_iReqTypeTextAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception ex)
					{
						a_iReqTypeTextAccessRights = 0;
					}
					oReqTypePermission.setReqTypeTextAccessRights( a_iReqTypeTextAccessRights );
					break;
				case 2:
					int a_iReqTypeTraceRights;
					try
					{
						a_iReqTypeTraceRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception ex)
					{
						a_iReqTypeTraceRights = 0;
					}
					oReqTypePermission.setReqTypeTraceRights( a_iReqTypeTraceRights );
					break;
				case 3:
					int a_iReqTypeNameAccessRights;
					try
					{
						a_iReqTypeNameAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception ex)
					{
						a_iReqTypeNameAccessRights = 0;
					}
					oReqTypePermission.setReqTypeNameRights( a_iReqTypeNameAccessRights );
					break;
				// The GUID is resolved against the requirement types read from
				// ProjectStructure.XML. When no type matches, the permission keeps the GUID but no
				// name.
				case 4:
					String a_sReqTypeGUID;
					a_sReqTypeGUID = attributes.getValue(iIndexOfAttr);
					oReqTypePermission.setReqTypeGUID(a_sReqTypeGUID );
					ReqType oReqTypeForPermission = oProjStruct.getReqTypeForGUID( a_sReqTypeGUID );
					if( oReqTypeForPermission != null )
					{
						oReqTypePermission.setReqTypeName( oReqTypeForPermission.getName() );
					}
					break;
			}
		}
		m_oGroupForPermissions.addReqTypePermissions( oReqTypePermission );

	}
	
	/**
	 * Empty on purpose: every value this handler uses comes from attributes, so element text is
	 * ignored.
	 */
	public void characters(char[] ch,	int start,	int length) throws SAXException
	{

	}
	
	/**
	 * Closing a RequirementType ends the nested mode for Attribute elements and commits the type
	 * with every attribute GUID collected inside it.
	 */
	public  void endElement(String uri,
			String local,
			String raw) throws SAXException
			{

		if( raw.equalsIgnoreCase( REQ_TYPE_ELEMENT_NAME ) )
		{
			bReqTypeInfo = false;
			oProjStruct.addReqType( oReqType );
		}
	}

	
	/**
	 * Loads a whole baseline folder. The files must be read in this order: project info,
	 * structure, user groups, permissions, then history if requested. Any parse or I/O exception
	 * is passed on to the caller.
	 */
	public void readProjectStructure(String sBaselineLoc)throws Exception
	{
		oProjStruct = new ProjectStructure();		
		
		// Makes sure the folder ends with a separator: with "/" as separator, "base" becomes
		// "base/", so the file below is "base/ProjectStructure.XML", while "base/" stays as it is.
		sBaselineLoc = sBaselineLoc.endsWith(File.separator)?sBaselineLoc:sBaselineLoc+File.separator;
		String		sProjectStructureLoc = sBaselineLoc + "ProjectStructure.XML";

		// Fills the name, GUID and flags before the SAX passes add types, users and groups.
		readProjInfo(sBaselineLoc);
		
		// One namespace-aware, schema-validating parser is built here and reused for all three SAX
		// files; external entities are not resolved.
		SAXParser a_oSaxParser = null;
		try {
			SAXParserFactory a_oSaxParserFactory = SAXParserFactory.newInstance();
			a_oSaxParserFactory.setNamespaceAware(true);
			a_oSaxParserFactory.setValidating( true );
			a_oSaxParserFactory.setFeature("http://xml.org/sax/features/validation", true);
			a_oSaxParserFactory.setFeature("http://apache.org/xml/features/validation/schema", true);
			a_oSaxParserFactory.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
			// do not resolve external entities
			a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			a_oSaxParser = a_oSaxParserFactory.newSAXParser();
			a_oSaxParser.setProperty( JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA );
			

		}
		catch(Exception ex)
		{
			throw ex;
		}


		try
		{
			// Parsed first because the later files refer to the requirement types and groups read
			// here.
			a_oSaxParser.parse( new File(sProjectStructureLoc), this);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		String		sProjectStructureUserGroupsLoc = sBaselineLoc + "ProjectUserGroups.XML";
		try
		{
			// Adds users and groups while m_bReadingPermissionsFile is still false, so Group
			// elements create new groups.
			a_oSaxParser.parse( new File(sProjectStructureUserGroupsLoc), this);
		}
		catch(Exception ex)
		{
			throw ex;
		}

		// Switches Group elements to lookup mode for Permissions.XML only; the flag is cleared
		// again once that parse returns.
		m_bReadingPermissionsFile = true;
		String		sProjectStructurePermissionsLoc = sBaselineLoc + "Permissions.XML";
		try
		{
			a_oSaxParser.parse( new File(sProjectStructurePermissionsLoc), this);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		m_bReadingPermissionsFile = false;
		
		// History is read only when the reader was built with bHistoryCompare true.
		if(m_bHistoryCompare==false)
		{
			return;
		}
		// reading project history

		File a_oFile = new File(sBaselineLoc + "ProjectHistory.xml");
		// A missing ProjectHistory.xml is not an error; the structure is returned without history.
		if(a_oFile.exists()== false)
		{
			return;
		}
		else
		{
			readProjectHistory(sBaselineLoc);
		}		
		
		

	}


	
	/**
	 * Parses Project.xml without validation and copies six named attributes of its top node into
	 * the structure. Every one of these attributes must be present, since each lookup is
	 * dereferenced directly.
	 */
	private void readProjInfo(String sBaselineLoc) throws Exception
	{
		DocumentBuilderFactory oDBFact = DocumentBuilderFactory.newInstance();
		oDBFact.setValidating( false );
		oDBFact.setNamespaceAware(true);
		// do not resolve external entities
		oDBFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		oDBFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		oDBFact.setExpandEntityReferences(false);
		DocumentBuilder oDocBuilder = oDBFact.newDocumentBuilder();
		
		Document	oPrjXML = oDocBuilder.parse( new File(sBaselineLoc + "Project.xml") );

		// The document's first child is taken as the project node.
		Node		a_oRootProjNode = oPrjXML.getFirstChild();

		oProjStruct.setName(a_oRootProjNode.getAttributes().getNamedItem("Name").getNodeValue());
		oProjStruct.setGUID(a_oRootProjNode.getAttributes().getNamedItem("ID").getNodeValue());
		oProjStruct.setDesc(a_oRootProjNode.getAttributes().getNamedItem("Description").getNodeValue());
		oProjStruct.setPrefix(a_oRootProjNode.getAttributes().getNamedItem("Prefix").getNodeValue());
		// new Boolean(String) is true only for "true" in any case, so any other text gives false.
		oProjStruct.setDocWordFormat(new Boolean(a_oRootProjNode.getAttributes().getNamedItem("DocumentWordFormat").getNodeValue()));
		oProjStruct.setSecEnabled(new Boolean(a_oRootProjNode.getAttributes().getNamedItem("SecurityEnabled").getNodeValue()));

	} // readProjInfo().


	
	
	/**
	 * Parses ProjectHistory.xml without validation and hands the DOM to processProjectHistory. It
	 * can also be called on its own, given the folder path with its trailing separator.
	 */
	public void readProjectHistory(String sBaselineLoc) throws Exception
	{
		
		DocumentBuilderFactory oDBFact = DocumentBuilderFactory.newInstance();
		oDBFact.setValidating( false );
		oDBFact.setNamespaceAware(true);
		// do not resolve external entities
		oDBFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		oDBFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		oDBFact.setExpandEntityReferences(false);
		DocumentBuilder oDocBuilder = oDBFact.newDocumentBuilder();
		
		Document	oPrjHistXML = oDocBuilder.parse( new File(sBaselineLoc + "ProjectHistory.xml") );
		
		processProjectHistory(oPrjHistXML);

	}
	
	
	/**
	 * Every element child of the first element child of the root counts as one version entry, and
	 * the history keeps the order of the document.
	 */
	public void processProjectHistory( Document	oProjHistoryDoc )
	{
		Node		a_oRootProjNode	;			
		Node 		a_oProjHistoryNode	;
		Node 		a_oProjVersEntree;
		NodeList	a_oVersionNodes;

		// An empty document has no first child; the method then logs and returns without adding
		// history.
		a_oRootProjNode = oProjHistoryDoc.getFirstChild();
		
		Logger logger = Logger.getLogger(ProjectStructureReader.class.getName());
		
		if(a_oRootProjNode==null)
		{
			 if (logger.isLoggable(Level.INFO)) {  logger.info("ProjectStructureReader: RootNode of the History is Null"); }
			return;
		}
		
		a_oProjHistoryNode = a_oRootProjNode.getFirstChild();
		// Skips text and other non-element nodes, such as whitespace, to reach the first element
		// under the root.
		while(a_oProjHistoryNode!=null && a_oProjHistoryNode.getNodeType()!=Node.ELEMENT_NODE)
			a_oProjHistoryNode = a_oProjHistoryNode.getNextSibling();
		
		if(a_oProjHistoryNode==null)
		{
			 if (logger.isLoggable(Level.INFO)) {  logger.info("ProjectStructureReader: First Child of RootNode of the History is Null"); }
			return;
		}
		
		a_oVersionNodes = a_oProjHistoryNode.getChildNodes();
		
		
		if(a_oProjHistoryNode==null)
		{
			 if (logger.isLoggable(Level.INFO)) {  logger.info("ProjectStructureReader: First Child of RootNode of the History is Null"); }
			return;
		}
		
		int a_iNumOfVersEntrees = a_oVersionNodes.getLength();
		
		for(int a_iIndexOfVersNode=0;a_iIndexOfVersNode<a_iNumOfVersEntrees;a_iIndexOfVersNode++)
		{
			// Whitespace between entries shows up as text nodes, which are skipped here.
			a_oProjVersEntree = a_oVersionNodes.item(a_iIndexOfVersNode);
			if(a_oProjVersEntree.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			processProjHistoryVerEntry(a_oProjVersEntree);
			
			switch( a_iIndexOfVersNode )
			{

				case 0:
					a_oProjVersEntree.getNodeValue();

					break;
					
			}
		}


	}


	
	/**
	 * Reads the entry's child elements by position: number, label, user GUID, user full name, date
	 * and time, and reason. Only the label and the reason may be empty; an empty one is stored as
	 * "".
	 */
	private void processProjHistoryVerEntry(Node oProjVersEntree) 
	{
		// Builds one VersionInfo per entry element and appends it to the structure's history.
		VersionInfo	a_oProjHistoryVersEntree = new VersionInfo();
		NodeList	a_oVersChildNodes = oProjVersEntree.getChildNodes();

		int	a_iNumOfVersChilds = a_oVersChildNodes.getLength();
		int	a_iIndexOfVersElem = 0;

		for(int a_iIndexOfVersChild=0; a_iIndexOfVersChild< a_iNumOfVersChilds; a_iIndexOfVersChild++)
		{
			Node a_oProjVersEntryChildNode = a_oVersChildNodes.item(a_iIndexOfVersChild);
			if(a_oProjVersEntryChildNode.getNodeType()!=Node.ELEMENT_NODE)
				continue;

			// The counter goes up only for element children, so for children [text, Number, text,
			// Label] the Number element is position 0 and Label is position 1. Elements after
			// position 5 are ignored.
			switch( a_iIndexOfVersElem++ )
			{
				case 0:
					// The number, user GUID, user name and date-time elements must each hold a
					// text child; their first child is read without a check.
					a_oProjHistoryVersEntree.setNumber(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					break;

				case 1:
					if(a_oProjVersEntryChildNode.getFirstChild()!=null)
					{
						a_oProjHistoryVersEntree.setLabel(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					}
					else
					{
						a_oProjHistoryVersEntree.setLabel("");	
					}
					
					break;

				case 2:
					a_oProjHistoryVersEntree.setUserGUID(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					break;

				case 3:
					a_oProjHistoryVersEntree.setUserFullName(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					break;
				case 4:
					a_oProjHistoryVersEntree.setDateTime(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					break;

				case 5:
					if(a_oProjVersEntryChildNode.getFirstChild()!=null)
					{
						a_oProjHistoryVersEntree.setReason(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					}
					else
					{
						a_oProjHistoryVersEntree.setReason("");
					}
					
					break;
			}
		}
		// Entries are appended in document order, so the history list follows the file.
		oProjStruct.addToHistory( a_oProjHistoryVersEntree );

		
	}

	
	/**
	 * Returns the structure built by the last readProjectStructure call, or null if it has never
	 * run.
	 */
	public ProjectStructure getProjectStructure()
	{
		return oProjStruct;
	}
	
	
	
	/**
	 * Runs a full read with history enabled on a fixed local folder and logs any exception instead
	 * of rethrowing it.
	 */
	public static void main(String[] args) 
	{
		ProjectStructureReader	oProjSturctReader = new ProjectStructureReader( true );

		try
		{
		oProjSturctReader.readProjectStructure("C:\\BaselineData\\BaselinePII-1");
		}catch(Exception ex)
		{
			logger.error("Exception in parse",ex);
			ex.printStackTrace();
		}
	}

}
