/*
 * Builds a ProjectStructure model from a baseline folder of XML files. readProjectStructure fills
 * the shared oProjStruct in a fixed order: DOM-parse Project.XML for project attributes, then
 * SAX-parse ProjectStructure.XML, ProjectUserGroups.XML and Permissions.XML with this object as
 * the handler, then optionally DOM-parse ProjectHistory.XML. startElement sends each element to a
 * process method by its qualified name, and most of those methods map attribute values by
 * position, not by name. Some handlers build on state left by earlier elements or files: list
 * items attach to the last defined attribute, and permission entries attach to a group found by
 * GUID among groups already loaded.
 */
package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DocType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroup;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroupDocTypePermission;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructGroupReqTypePermission;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjStructUser;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttr;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttrListItem;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.VersionInfo;

import java.io.File;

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

/**
 * Acts as the SAX handler itself, so its fields carry state between callbacks and across the
 * consecutive parses started by readProjectStructure.
 */
public class ProjectStructureReader extends DefaultHandler{
	
	private static Log logger = LogFactory.getLog(ProjectStructureReader.class);
	static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Model being filled; it is replaced by a new instance at the start of each
	 * readProjectStructure call and is null before the first call.
	 */
	private ProjectStructure oProjStruct;
	/**
	 * Requirement type currently open between a RequirementType start tag and its end tag;
	 * endElement adds it to the model.
	 */
	private ReqType oReqType;
	/**
	 * Most recently defined requirement-type attribute; later ListItem elements are added to it,
	 * so a ListItem before any defining Attribute element would hit a null reference.
	 */
	private ReqTypeAttr oRTAttr ;
	/**
	 * True only while Permissions.XML is parsed; it changes how a Group element is handled.
	 */
	private boolean m_bReadingPermissionsFile = false;
	/**
	 * Group that DocumentTypeRight and RequirementTypeRight elements attach to; set by each Group
	 * element in the permissions file.
	 */
	private ProjStructGroup m_oGroupForPermissions;
	/**
	 * True while inside a RequirementType element; it decides whether an Attribute element is a
	 * reference or a definition.
	 */
	boolean bReqTypeInfo;
	private final String DOC_TYPE_ELEMENT_NAME = "DocumentType";
	private final String REQ_TYPE_ELEMENT_NAME = "RequirementType";
	private final String REQ_ATTR_ELEMENT_NAME = "Attribute";
	private final String REQ_ATTR_LIST_ITEM_ELEMENT_NAME = "ListItem";
	private final String PROJ_STRUCT_USER_ELEMENT_NAME = "User";
	private final String PROJ_STRUCT_GROUP_ELEMENT_NAME = "Group";
	private final String PROJ_STRUCT_GROUP_DOC_TYPE_PERMISION_ELEMENT_NAME = "DocumentTypeRight";
	private final String PROJ_STRUCT_GROUP_REQ_TYPE_PERMISION_ELEMENT_NAME = "RequirementTypeRight";
	/**
	 * When true, readProjectStructure also loads ProjectHistory.XML if that file exists.
	 */
	boolean m_bHistoryCompare;
	
	public ProjectStructureReader(boolean bHistoryCompare)
	{
		m_bHistoryCompare = bHistoryCompare;
	}
	
	/**
	 * Matches on the qualified name, ignoring case, and ignores the namespace URI and local name;
	 * element text is never read, so every value comes from attributes.
	 */
	public void startElement(String uri,
        String local,
        String raw,
        Attributes attrs)
	      throws SAXException
	{
		// Sets the flag before processing so that Attribute elements nested in this requirement
		// type are treated as references.
		if (raw.equalsIgnoreCase(REQ_TYPE_ELEMENT_NAME))
		{
			bReqTypeInfo = true;
			processReqTypeInfo(attrs);
		}
		if (raw.equalsIgnoreCase(REQ_ATTR_ELEMENT_NAME))
		{
			// Inside a requirement type, only the second attribute's value is kept, added to the
			// current type as an attribute GUID; elsewhere a full attribute definition is built.
			if(bReqTypeInfo)
				oReqType.addAttrGUID(attrs.getValue(1));
			else
				processProjectStructureReqTypeAttribute(attrs);
			
		}

		if (raw.equalsIgnoreCase(REQ_ATTR_LIST_ITEM_ELEMENT_NAME))
		{
			processAttributeListItem(attrs);
		}
		
		if (raw.equalsIgnoreCase(DOC_TYPE_ELEMENT_NAME))
		{
			processDocTypeInfo(attrs);
		}
		
		if (raw.equalsIgnoreCase(PROJ_STRUCT_USER_ELEMENT_NAME))
		{
			processUserInfo(attrs);
		}
		// The same element name means two things: in Permissions.XML it selects an existing group,
		// while in the user/groups file it defines a new group.
		if (raw.equalsIgnoreCase(PROJ_STRUCT_GROUP_ELEMENT_NAME))
		{
			if(m_bReadingPermissionsFile )
				processGUIDAndSetGroupForPermissions(attrs);				
			else
				processGroupInfo(attrs);
		}
		
		if (raw.equalsIgnoreCase(PROJ_STRUCT_GROUP_DOC_TYPE_PERMISION_ELEMENT_NAME))
		{
			processDocTypePermissionInfo(attrs);
		}
		if (raw.equalsIgnoreCase(PROJ_STRUCT_GROUP_REQ_TYPE_PERMISION_ELEMENT_NAME))
		{
			processReqTypePermissionInfo(attrs);
		}

	}

	/**
	 * Values are assigned by position (0 is the name, 11 is the GUID), so the order in which the
	 * parser reports attributes must match that layout; positions above 11 are ignored, and
	 * missing trailing ones leave the ReqType defaults.
	 */
	private void processReqTypeInfo(Attributes attributes)
	{	
		oReqType = new ReqType();
		int iNumOfAttrs = attributes.getLength();
		for(int iIndexOfAttr = 0; iIndexOfAttr < iNumOfAttrs ; iIndexOfAttr++)
		{
			switch(iIndexOfAttr)
			{
				case 0:					
					oReqType.setName(attributes.getValue(iIndexOfAttr));					
					break;
				case 1:					
					oReqType.setDesc(attributes.getValue(iIndexOfAttr));
					break;
				case 2:					
					oReqType.setPrefix(attributes.getValue(iIndexOfAttr));					
					break;
				case 3:
					oReqType.setColorName(attributes.getValue(iIndexOfAttr));					
					break;
				case 4:
					oReqType.setColorCode(attributes.getValue(iIndexOfAttr));
					break;
				case 5:
					oReqType.setStyleName(attributes.getValue(iIndexOfAttr));
					break;
				case 6:
					oReqType.setStyleCode(attributes.getValue(iIndexOfAttr));
					break;
				case 7:	
					oReqType.setMustContainText(attributes.getValue(iIndexOfAttr));
					break;
				case 8:
					oReqType.setInitReqNum(attributes.getValue(iIndexOfAttr));
					break;
				case 9:
					oReqType.setLastReqNum(attributes.getValue(iIndexOfAttr));
					break;
				case 10:// ExternalReferences
					// Only "True" or "False", in any case, changes the flag; any other value
					// leaves the ReqType default untouched.
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("False"))
						oReqType.setAllowExtRefs(false);
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True"))
						oReqType.setAllowExtRefs(true);
					break;
				case 11:// ID
					oReqType.setGUID(attributes.getValue(iIndexOfAttr));
					break;

			}
		}
	}

	
	/**
	 * Builds an attribute definition from up to eleven positional values, adds it to the model and
	 * keeps it as the target for the ListItem elements that follow.
	 */
	public void processProjectStructureReqTypeAttribute(Attributes attributes)
	{	
		oRTAttr = new ReqTypeAttr();
		int iNumOfAttrs = attributes.getLength();
		for(int iIndexOfAttr = 0; iIndexOfAttr < iNumOfAttrs ; iIndexOfAttr++)
		{
			switch(iIndexOfAttr)
			{
				case 0:			// LABEL		
					oRTAttr.setLabel(attributes.getValue(iIndexOfAttr));					
					break;
				case 1:			// RANK			
					oRTAttr.setRank(attributes.getValue(iIndexOfAttr));		
					break;
				case 2:			// AUTOSUSPECT
					// As with other boolean columns, a value other than True or False leaves the
					// setter uncalled.
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("False"))
						oRTAttr.setAutoSuspect(false);				
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True"))
						oRTAttr.setAutoSuspect(true);
					break;
				case 3:			// REQUIRED
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("False"))
						oRTAttr.setRequired(false);
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True"))
						oRTAttr.setRequired(true);
					break;
				case 4:			// DATATYPE Name		
					oRTAttr.setDataTypeName(attributes.getValue(iIndexOfAttr));
					break;
				case 5:			// DATATYPE Code		
					oRTAttr.setDataTypeCode(attributes.getValue(iIndexOfAttr));
					break;
				case 6:			// DEFAULT			
					oRTAttr.setDefaultValue(attributes.getValue(iIndexOfAttr));		
					break;
				case 7:			// FLAGS			
					oRTAttr.setFlags(attributes.getValue(iIndexOfAttr));		
					break;
				case 8:			// DESCRIPTION		
					oRTAttr.setDesc(attributes.getValue(iIndexOfAttr));		
					break;
				case 9:			// FIELDPROPERTIES	
					oRTAttr.setFieldProperties(attributes.getValue(iIndexOfAttr));		
					break;
				case 10:		// ID			
					oRTAttr.setGUID(attributes.getValue(iIndexOfAttr));		
					break;
			}
		}
		oProjStruct.addReqTypeAttr(oRTAttr);
	}
	
	/**
	 * Reads up to four positional values (text, rank, default flag, GUID) into a list item and
	 * attaches it to the attribute defined most recently.
	 */
	public void processAttributeListItem(Attributes attributes)
	{	
		ReqTypeAttrListItem oRTAttrListItem = new ReqTypeAttrListItem();
		int iNumOfAttrs = attributes.getLength();
		for(int iIndexOfAttr = 0; iIndexOfAttr < iNumOfAttrs ; iIndexOfAttr++)
		{
			switch(iIndexOfAttr)
			{
				case 0:			// TEXT		
					
					oRTAttrListItem.setText(attributes.getValue(iIndexOfAttr));					
					break;
				case 1:			// RANK			
					oRTAttrListItem.setRank(attributes.getValue(iIndexOfAttr));		
					break;
				case 2:			// DEFAULT
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("False"))
						oRTAttrListItem.setDefault(false);
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True"))
						oRTAttrListItem.setDefault(true);

					break;
				case 3:			// ID
					oRTAttrListItem.setGUID(attributes.getValue(iIndexOfAttr));
					break;
			}
		}
		oRTAttr.addListItem(oRTAttrListItem);
	}
		
	/**
	 * Maps up to ten positional values onto a new DocType and adds it to the model; later
	 * permission entries look doc types up here by GUID, so doc types must be loaded before
	 * Permissions.XML.
	 */
	private void processDocTypeInfo(Attributes attributes)
	{
		DocType oDocType = new DocType();
		int iNumOfAttrs = attributes.getLength();
		for(int iIndexOfAttr = 0; iIndexOfAttr < iNumOfAttrs ; iIndexOfAttr++)
		{
			switch(iIndexOfAttr)
			{
				case 0:	// NAME
					oDocType.setName(attributes.getValue(iIndexOfAttr));								
					break;
				case 1:	// DESCRIPTION
					oDocType.setDesc(attributes.getValue(iIndexOfAttr));
					break;
				case 2:	// FILEEXT
					oDocType.setFileExt(attributes.getValue(iIndexOfAttr));
					break;
				case 3:	// DEFREQTYPE name
					oDocType.setDefReqTypeNmae(attributes.getValue(iIndexOfAttr));
					break;
				case 4:	// TEMPLATENAME
					oDocType.setTemplateName(attributes.getValue(iIndexOfAttr));
					break;
				case 5:	//TEMPLATEDESCRIPTION
					oDocType.setTemplateDesc(attributes.getValue(iIndexOfAttr));
					break;
				case 6:	// TEMPLATEFILENAME
					oDocType.setTemplateFileName(attributes.getValue(iIndexOfAttr));
					break;
				case 7:	// TEMPLATEHELPFILE
					oDocType.setTemplateHelpFile(attributes.getValue(iIndexOfAttr));
					break;
				case 8:	//DEFREQTYPE  GUID
					oDocType.setDefReqTypeGUID(attributes.getValue(iIndexOfAttr));
					break;
				case 9:	// ID
					oDocType.setGUID(attributes.getValue(iIndexOfAttr));
					break;
			}
		}
		oProjStruct.addDocType(oDocType);
	}
	/**
	 * Builds a user from up to eight positional values and adds it to the model.
	 */
	private void processUserInfo(Attributes attributes)
	{
		ProjStructUser oUser = new ProjStructUser();
		int iNumOfAttrs = attributes.getLength();
		for(int iIndexOfAttr = 0; iIndexOfAttr < iNumOfAttrs ; iIndexOfAttr++)
		{
			switch(iIndexOfAttr)
			{
				case 0:			// LOGINNAME
					oUser.setLoginName(attributes.getValue(iIndexOfAttr));								
					break;
				case 1:			// PASSWORD
				{
					String a_sPWD = "";
					try
					{
						a_sPWD = attributes.getValue(iIndexOfAttr);
					}
					catch(Exception e)
					{
						a_sPWD = "";
					}
					// The value at position 1 is compared with a fixed string, and only an exact
					// match calls the flag setter on the user.
					if(a_sPWD.equals("76;68;65;80;65;117;116;104;101;110;116;105;99;97;116;105;111;110;"))
						oUser.setLDAPAuthModeFalg();
				}
				case 2:			// ACTIVE
					if(attributes.getValue(iIndexOfAttr).equalsIgnoreCase("True"))
						oUser.setActive(true);
					else
						oUser.setActive(false);
					break;
				case 3:			// FULLNAME
					oUser.setFullName(attributes.getValue(iIndexOfAttr));					
					break;
				case 4:			// EMAILADDR
					oUser.setEmail(attributes.getValue(iIndexOfAttr));
					break;
				case 5:			// GROUPNAME
					oUser.setGroupName(attributes.getValue(iIndexOfAttr));
					break;
				case 6:			// GROUPGUID
					oUser.setGroupGUID(attributes.getValue(iIndexOfAttr));
					break;
				case 7:			// ID
					oUser.setGUID(attributes.getValue(iIndexOfAttr));
					break;
			}
		}
		oProjStruct.addUser(oUser);
	}
	/**
	 * Builds a group from positional values and adds it to the model; permission parsing later
	 * retrieves it from getGroups() by the GUID at position 7.
	 */
	private void processGroupInfo(Attributes attributes)
	{
		ProjStructGroup oGroup = new ProjStructGroup();
		int iNumOfAttrs = attributes.getLength();
		for(int iIndexOfAttr = 0; iIndexOfAttr < iNumOfAttrs ; iIndexOfAttr++)
		{
			switch(iIndexOfAttr)
			{
				case 0:			// NAME
					oGroup.setName(attributes.getValue(iIndexOfAttr));								
					break;
				case 1:			// DESCRIPTION
					oGroup.setDesc(attributes.getValue(iIndexOfAttr));					
					break;
				case 2:			// PROJECT ACCESS RIGHTS
					// Each rights value is trimmed and parsed as an int, and any failure falls
					// back to 0: for example " 3 " gives 3, while "abc" or a missing value gives
					// 0.
					int iProjAccessRights;
					try
					{
						iProjAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception e)
					{
						iProjAccessRights = 0;
					}
					oGroup.setProjAccessRights(iProjAccessRights);
					break;
				case 3:			// DEFAULT DOC TYPE ACCESS RIGHTS
					int iDocTypeAccessRights ;
					try
					{
						iDocTypeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception e)
					{
						iDocTypeAccessRights = 0;
					}
					oGroup.setDefaultDocTypeAccessRights(iDocTypeAccessRights);
					break;
				case 4:			// DEFAULT REQ TYPE ACCESS RIGHTS
					int iReqTypeAccessRights;
					try
					{
						iReqTypeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception e)
					{
						iReqTypeAccessRights = 0;
					}
					oGroup.setDefaultReqTypeAccessRights(iReqTypeAccessRights);
					
					break;
				case 5:			// DEFAULT ATRIBUTE ACCESS RIGHTS
					int iAttributeAccessRights;
					try
					{
						iAttributeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception e)
					{
						iAttributeAccessRights = 0;
					}
					oGroup.setAttributeAccessRights(iAttributeAccessRights);
					
					break;
				case 6:		// DEFAULT LIST ITEM ACCESS RIGHTS
					int iListItemAccessRights;
					try
					{
						iListItemAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr).trim());
					}
					catch(Exception e)
					{
						iListItemAccessRights = 0;
					}
					oGroup.setListItemAccessRights(iListItemAccessRights);					
					break;
				case 7:		// ID
					oGroup.setGUID(attributes.getValue(iIndexOfAttr));
					break;
			}
		}
		oProjStruct.addGroup(oGroup);
	}
	
	/**
	 * Takes the group GUID from the first attribute and the admin rights from the attribute named
	 * AccessRights, then makes that group the target for the permission elements that follow.
	 */
	private void processGUIDAndSetGroupForPermissions(Attributes attributes)
	{
		String sGroupGUIDForPermissions = null;
		int iNumOfAttrs = attributes.getLength();
		for(int iIndexOfAttr = 0; iIndexOfAttr < iNumOfAttrs ; iIndexOfAttr++)
		{
			switch(iIndexOfAttr)
			{
				case 0:  // GroupGUID
					sGroupGUIDForPermissions = attributes.getValue(iIndexOfAttr);
					break;					
			}
		}
		// A missing AccessRights attribute makes trim throw, and a non-numeric value makes
		// parseInt throw; both fall back to 1, unlike the 0 fallback used elsewhere.
		int projAdminRights;
		try
		{
			projAdminRights = Integer.parseInt(attributes.getValue("AccessRights").trim());
		}
		catch(Exception e)
		{
			projAdminRights = 1;
		}
		// The group must already be in the model from ProjectUserGroups.XML; an unknown GUID gives
		// null, and the next line then throws.
		m_oGroupForPermissions = oProjStruct.getGroups().get(sGroupGUIDForPermissions);
		m_oGroupForPermissions.setProjAdminRights(projAdminRights);		
	}

	/**
	 * Reads access rights (0 on parse failure) and a doc type GUID, copies the doc type's name
	 * when that GUID is known, and adds the entry to the current permissions group.
	 */
	private void processDocTypePermissionInfo(Attributes attributes)
	{
		ProjStructGroupDocTypePermission oDocTypePermission = new ProjStructGroupDocTypePermission();
		int iNumOfAttrs = attributes.getLength();
		for(int iIndexOfAttr = 0; iIndexOfAttr < iNumOfAttrs ; iIndexOfAttr++)
		{
			switch(iIndexOfAttr)
			{
				case 0:  // ACCESS RIGHTS
				{
					int a_iDocTypeAccessRights;
					try
					{
						a_iDocTypeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception e)
					{
						a_iDocTypeAccessRights = 0;
					}
					oDocTypePermission.setDocTypeAccessRights(a_iDocTypeAccessRights);
				}
				break;
				case 1:  // DOCTYPE GUID
				{
					String a_sDocTypeGUID = attributes.getValue(iIndexOfAttr);
					oDocTypePermission.setDocTypeGUID(a_sDocTypeGUID);
					// The name is filled only when the GUID matches a loaded doc type; otherwise
					// the entry keeps just the GUID.
					DocType oDocTypeForPermission  = oProjStruct.getDocTypeForGUID(a_sDocTypeGUID);
					if(oDocTypeForPermission != null)
						oDocTypePermission.setDocTypeName(oDocTypeForPermission.getName());					
				}
				break;					
			}
		}
		// Needs a preceding Group element in the same file, because m_oGroupForPermissions is set
		// only by one.
		m_oGroupForPermissions.addDocTypePermissions(oDocTypePermission);
	}
	
	
	/**
	 * Reads four int rights values, each parsed without trimming and set to 0 on failure, plus a
	 * requirement type GUID, then adds the entry to the current permissions group.
	 */
	private void processReqTypePermissionInfo(Attributes attributes)
	{
		ProjStructGroupReqTypePermission oReqTypePermission = new ProjStructGroupReqTypePermission();
		int iNumOfAttrs = attributes.getLength();
		for(int iIndexOfAttr = 0; iIndexOfAttr < iNumOfAttrs ; iIndexOfAttr++)
		{
			switch(iIndexOfAttr)
			{
				case 0:  // REQ TYPE ACCESS RIGHTS
				{
					int a_iReqTypeAccessRights;
					try
					{
						a_iReqTypeAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception e)
					{
						a_iReqTypeAccessRights = 0;
					}
					oReqTypePermission.setReqTypeAccessRights(a_iReqTypeAccessRights);
				}
				break;
				case 1:  // REQ TYPE TEXT ACCESS RIGHTS  
				{
					int a_iReqTypeTextAccessRights;
					try
					{
						a_iReqTypeTextAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception e)
					{
						a_iReqTypeTextAccessRights = 0;
					}
					oReqTypePermission.setReqTypeTextAccessRights(a_iReqTypeTextAccessRights);
				}
				break;
				case 2:  // REQ TYPE TRACE RIGHTS
				{
					int a_iReqTypeTraceRights;
					try
					{
						a_iReqTypeTraceRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception e)
					{
						a_iReqTypeTraceRights = 0;
					}
					oReqTypePermission.setReqTypeTraceRights(a_iReqTypeTraceRights);
				}
				break;
				case 3:  // REQ TYPE NAME ACCESS RIGHTS
				{
					int a_iReqTypeNameAccessRights;
					try
					{
						a_iReqTypeNameAccessRights = Integer.parseInt(attributes.getValue(iIndexOfAttr));
					}
					catch(Exception e)
					{
						a_iReqTypeNameAccessRights = 0;
					}
					oReqTypePermission.setReqTypeNameRights(a_iReqTypeNameAccessRights);
				}
				break;
				case 4:  // REQ TYPE GUID
				{
					String a_sReqTypeGUID = attributes.getValue(iIndexOfAttr);
					oReqTypePermission.setReqTypeGUID(a_sReqTypeGUID);
					// Requirement types reach the model only at their end tags in
					// ProjectStructure.XML, so that file's parse has to finish before this lookup
					// can find a name.
					ReqType oReqTypeForPermission  = oProjStruct.getReqTypeForGUID(a_sReqTypeGUID);
					if(oReqTypeForPermission != null)
						oReqTypePermission.setReqTypeName(oReqTypeForPermission.getName());					

				}
				break;
			}
		}
		m_oGroupForPermissions.addReqTypePermissions(oReqTypePermission);
	}

	/**
	 * Left empty because all data comes from attributes; text content is discarded.
	 */
	public void characters(char ch[], int start, int length)
	  throws SAXException
	{			
		
	}

	/**
	 * Only the RequirementType end tag has an effect; all other end tags are ignored.
	 */
	public void endElement(String uri,
        String local,
        String raw)
		throws SAXException
	{
		if (raw.equalsIgnoreCase(REQ_TYPE_ELEMENT_NAME))
		{
			bReqTypeInfo = false;
			// The type is added at its end tag, after all its nested Attribute references have
			// been collected.
			oProjStruct.addReqType(oReqType);
			return;
		}
		
	}

	
	/**
	 * Entry point; files are read in a fixed order because later ones rely on earlier ones: groups
	 * must exist before permissions, and doc and requirement types before permission names. Any
	 * parse or I/O failure is thrown to the caller.
	 */
	public void readProjectStructure(String sBaselineLoc) throws Exception {
		oProjStruct = new ProjectStructure();
		// Ensures a trailing separator so file names can be appended; for example "C:\Base"
		// becomes "C:\Base\" on Windows, while a path that already ends with one is kept as is.
		sBaselineLoc = sBaselineLoc.endsWith(File.separator) ? sBaselineLoc : sBaselineLoc + File.separator;
		String sProjectStructureLoc = sBaselineLoc + "ProjectStructure.XML";
		
		//Read PROJECT.XML file
		readProjInfo(sBaselineLoc);
		// Parsing ProjectStructure.XML
		SAXParser a_oSaxParser = null;
		try
		{
			// The factory is set up for namespace-aware validation against W3C XML Schema, with
			// external general and parameter entities turned off.
			SAXParserFactory a_oSaxParserFactory = SAXParserFactory.newInstance();			
			a_oSaxParserFactory.setNamespaceAware(true);
			a_oSaxParserFactory.setValidating(true);				
			a_oSaxParserFactory.setFeature("http://xml.org/sax/features/validation", true);
			a_oSaxParserFactory.setFeature("http://apache.org/xml/features/validation/schema", true);
			a_oSaxParserFactory.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
			// Do not resolve external entities
			a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			a_oSaxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			a_oSaxParser = a_oSaxParserFactory.newSAXParser();
			// Selects W3C XML Schema as the schema language for validation.
			a_oSaxParser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		

		try
		{
			// This object is passed as the handler, so each callback writes into the shared
			// oProjStruct and fields.
			a_oSaxParser.parse(new File(sProjectStructureLoc), this);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		//Parsing project User and Groups
		String sProjectStructureUserGroupsLoc = sBaselineLoc + "ProjectUserGroups.XML";
		// The same parser and handler are reused; handler fields keep whatever state the previous
		// file left.
		try
		{
			a_oSaxParser.parse(new File(sProjectStructureUserGroupsLoc), this);			
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		//Parsing project permission information Groups
		m_bReadingPermissionsFile = true;
		// The flag is set just before this parse so that Group elements here look up existing
		// groups instead of creating new ones.
		String sProjectStructurePermissionsLoc = sBaselineLoc + "Permissions.XML";
		try
		{
			a_oSaxParser.parse(new File(sProjectStructurePermissionsLoc), this);			
		}
		catch(Exception ex)
		{
			throw ex;
		}
		// Cleared afterwards so that a later read with this object starts in definition mode.
		m_bReadingPermissionsFile = false;
		
		//Parsing project history information, only if ProjectHistory.XML exists
		if(m_bHistoryCompare)
		{
			File a_oFile = new File(sBaselineLoc + "ProjectHistory.XML");
			// History is optional: with comparison on and no ProjectHistory.XML, the method
			// returns without error.
			if(a_oFile.exists())
			{
				readProjectHistory(sBaselineLoc);
			}
		}
		
		
	}

	
	
	/**
	 * Uses a non-validating DOM parse with external entities turned off, and copies six named
	 * attributes of the document's first child onto the model.
	 */
	private void readProjInfo(String sBaselineLoc)
		throws Exception
	{
	    	Document oPrjXML = null;
	    	DocumentBuilderFactory oDBFact = DocumentBuilderFactory.newInstance();
	    	oDBFact.setValidating(false);
	    	oDBFact.setNamespaceAware(true);
	    	// Do not resolve external entities
	    	oDBFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	oDBFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	oDBFact.setExpandEntityReferences(false);
	    	DocumentBuilder oDocBuilder = oDBFact.newDocumentBuilder();
	    	oPrjXML = oDocBuilder.parse(new File(sBaselineLoc + "Project.XML"));	    	
	    	
	    	// Storing Project Attributes
	    	Node a_oRootProjNode = oPrjXML.getFirstChild();
	    	// Each attribute is looked up by name; a missing one makes getNamedItem return null,
	    	// and the chained call then throws.
	    	oProjStruct.setName((a_oRootProjNode.getAttributes()).getNamedItem("Name").getNodeValue());
	    	oProjStruct.setGUID((a_oRootProjNode.getAttributes()).getNamedItem("ID").getNodeValue());
	    	oProjStruct.setDesc((a_oRootProjNode.getAttributes()).getNamedItem("Description").getNodeValue());
	    	oProjStruct.setPrefix((a_oRootProjNode.getAttributes()).getNamedItem("Prefix").getNodeValue());	
	    	// new Boolean(String) yields true only for "true" in any case; every other value, such
	    	// as "1" or "yes", yields false.
	    	oProjStruct.setDocWordFormat(new Boolean((a_oRootProjNode.getAttributes()).getNamedItem("DocumentWordFormat").getNodeValue()));
	    	oProjStruct.setSecEnabled(new Boolean((a_oRootProjNode.getAttributes()).getNamedItem("SecurityEnabled").getNodeValue()));	    	

	}

	/**
	 * Parses ProjectHistory.XML as DOM, with the same settings as Project.XML, and passes the
	 * document to processProjectHistory.
	 */
	public void readProjectHistory(String sBaselineLoc)
		throws Exception
	{
	    	Document oPrjHistXML = null;
	    	DocumentBuilderFactory oDBFact = DocumentBuilderFactory.newInstance();
	    	oDBFact.setValidating(false);
	    	oDBFact.setNamespaceAware(true);
	    	// Do not resolve external entities
	    	oDBFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	oDBFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	oDBFact.setExpandEntityReferences(false);
	    	DocumentBuilder oDocBuilder = oDBFact.newDocumentBuilder();
	    	oPrjHistXML = oDocBuilder.parse(new File(sBaselineLoc + "ProjectHistory.XML"));	    	
	    	processProjectHistory(oPrjHistXML);	    		    	
	}
	
	/**
	 * Walks root, then history container, then version entries, and adds one VersionInfo per entry
	 * to the model; an empty document or a root with no element child returns early after a debug
	 * log.
	 */
	public void processProjectHistory(Document oProjHistoryDoc)
	{
		Node a_oRootProjNode = oProjHistoryDoc.getFirstChild();
		Node a_oProjHistoryNode;
		Node a_oProjVersEntree;
		int a_iNumOfVersEntrees;
		NodeList a_oVersionNodes ;
		logger = LogFactory.getLog(ProjectStructureReader.class);
		
		if(a_oRootProjNode == null)
		{
			logger.debug("ProjectStructureReader: RootNode of the History is Null");
			return ;
		}
		
		// The first element child of the root is taken as the history container. Whitespace text
		// between elements is skipped, since the parser is non-validating.
		a_oProjHistoryNode = a_oRootProjNode.getFirstChild();
		while(a_oProjHistoryNode != null && a_oProjHistoryNode.getNodeType() != Node.ELEMENT_NODE)
			a_oProjHistoryNode = a_oProjHistoryNode.getNextSibling();
		if(a_oProjHistoryNode == null)
		{
			logger.debug("ProjectStructureReader: First Child of RootNode of the History is Null");
			return ;
		}
		a_oVersionNodes = a_oProjHistoryNode.getChildNodes();
		if(a_oProjHistoryNode == null)
		{
			logger.debug("ProjectStructureReader: First Child of RootNode of the History is Null");
			return ;
		}
		a_iNumOfVersEntrees = a_oVersionNodes.getLength();
		// Every element child is handed on as a version entry. Text nodes between elements are
		// skipped.
		for(int a_iIndexOfVersNode = 0; a_iIndexOfVersNode < a_iNumOfVersEntrees ; a_iIndexOfVersNode++)
		{
			a_oProjVersEntree = a_oVersionNodes.item(a_iIndexOfVersNode);
			if(a_oProjVersEntree.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// Each element child becomes one VersionInfo added to the model, in document order.
			processProjHistoryVerEntry(a_oProjVersEntree);
			
			switch(a_iIndexOfVersNode)
			{
				case 0:					
					a_oProjVersEntree.getNodeValue() ;
					break;					
			}
		}
			
	}
	
	/**
	 * Child elements are read by position: number, label, user GUID, full name, date-time, reason.
	 * Label and reason may be empty elements and then become "". The other fields need text, or
	 * getFirstChild() is null and the call throws.
	 */
	private void processProjHistoryVerEntry(Node oProjVersEntree)
	{
		VersionInfo a_oProjHistoryVersEntree = new VersionInfo();
		Node a_oProjVersEntryChildNode;
		NodeList a_oVersChildNodes;
		int a_iNumOfVersChilds;
		// Counts element children only, so the whitespace text nodes skipped above do not shift
		// the positions used by the switch; element children after the sixth are ignored.
		int a_iIndexOfVersElem = 0;
		a_oVersChildNodes = oProjVersEntree.getChildNodes();
		a_iNumOfVersChilds = a_oVersChildNodes.getLength();
		for(int a_iIndexOfVersChild = 0; a_iIndexOfVersChild < a_iNumOfVersChilds ; a_iIndexOfVersChild++)
		{
			a_oProjVersEntryChildNode = a_oVersChildNodes.item(a_iIndexOfVersChild);
			if(a_oProjVersEntryChildNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			switch(a_iIndexOfVersElem++)
			{
				case 0:	// Version Number
					a_oProjHistoryVersEntree.setNumber(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					break;					
				case 1:	// Version Label
					if(a_oProjVersEntryChildNode.getFirstChild() != null)
						a_oProjHistoryVersEntree.setLabel(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					else
						a_oProjHistoryVersEntree.setLabel("");
					break;
				case 2: // User GUID
					a_oProjHistoryVersEntree.setUserGUID(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());					
					break;
				case 3: // User FullName
					a_oProjHistoryVersEntree.setUserFullName(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					break;
				case 4: // DateTime
					a_oProjHistoryVersEntree.setDateTime(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					break;
				case 5: // Reason
					if(a_oProjVersEntryChildNode.getFirstChild() != null)
						a_oProjHistoryVersEntree.setReason(a_oProjVersEntryChildNode.getFirstChild().getNodeValue());
					else
						a_oProjHistoryVersEntree.setReason("");
					break;
			}
		}
		// An entry is added even when it has fewer than six element children; the fields not
		// reached keep the VersionInfo defaults.
		oProjStruct.addToHistory(a_oProjHistoryVersEntree);
			
	}
	
	
	/**
	 * Returns the model from the last readProjectStructure call, or null if none has run.
	 */
	public ProjectStructure getProjectStructure()
	{
		return oProjStruct;
	}
	
	/**
	 * Runs a full read with history comparison on against a fixed local folder, and logs and
	 * prints any failure.
	 */
	public static void main(String[] args) {
		ProjectStructureReader oProjSturctReader = new ProjectStructureReader(true);
	     try {
	    	 oProjSturctReader.readProjectStructure("C:\\BaselineData\\BaselinePII-1");	    	 
	     }
	     catch (Exception ex) {
	    	 logger.error("Exception in parse", ex);
	    	 ex.printStackTrace();
	     }
	    }

}
