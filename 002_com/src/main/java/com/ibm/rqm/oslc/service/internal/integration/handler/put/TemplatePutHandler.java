/*
 * Creates or updates a template, with its sections, from a PUT of a template resource, using the
 * template and template-section REST services. The first unmarshal splits the id into artifact
 * type and template id, maps the artifact type to an editor id, and looks up the template to
 * choose between creating it (201) and updating it (200). Each incoming section is matched by id
 * against the sections stored for the project area and editor: a missing section is created, one
 * that sectionsDiffer reports as changed is re-posted under its item id, and any other is reused.
 * The resulting section references go into the template post parameters as a JSON string before
 * postTemplate runs. The reader-based unmarshal rewrites an empty-namespace sections tag before
 * JAXB parsing, and getExternalId builds a slug when the request sends none.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.put;

import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.InvalidIdException;
import com.ibm.rqm.integration.handler.AbstractPostHandler;
import com.ibm.rqm.integration.service.Messages;
import com.ibm.rqm.planning.common.web.editor.dto.Attribute;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.rqm.xml.bind.Sections;
import com.ibm.rqm.xml.bind.Template;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

/**
 * Handles PUT's for Template resource.
 * 
 */
public class TemplatePutHandler extends AbstractPostHandler<Template> {

    /**
     * Sets the response status itself: 400 for a null or malformed id, 201 or 200 after a
     * successful post. A URI carrying an internal id instead makes it throw InvalidIdException,
     * because a template here can only be addressed as artifactType/templateId.
     */
    @Override
    protected void unmarshal(Template resource, IIntegrationServiceURI iuri, UUID stateID,
            HttpServletResponse response) throws TeamRepositoryException {
    		
    	String id = iuri.getId();
    	
    	if (id == null) {
    		log.warn("Identifier provided for template was null");
    		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    		return;
    	}
    	
    	// The id needs a slash with at least one character after it. For "testcase/t1", index is 8
    	// and the length 11 is at least 10, giving artifactType "testcase" and templateId "t1".
    	// For "testcase/", the length 9 is below 10, so control falls through to the error
    	// handling below.
    	int index = id.indexOf("/");
    	if (index >= 0 && id.length() >= index + 2) {
    		//delegate to template service to do work
       		ITemplateRestService templateRestService = (ITemplateRestService) getService(ITemplateRestService.class);
       		
       		String artifactType = id.substring(0, index);
       		String editorId = "";
       		
            // map from artifact type to editor id
       		if ("testplan".equals(artifactType)) {
       			editorId = "com.ibm.rqm.planning.editor.testplan";
       		} else if ("testcase".equals(artifactType)) {
       			editorId = "com.ibm.rqm.planning.editor.testcase";
       		} else if ("testscript".equals(artifactType)) {
       			editorId = "com.ibm.rqm.planning.editor.testScript";
       		} else if ("testsuite".equals(artifactType)) {
       			editorId = "com.ibm.rqm.planning.editor.testsuite";
       		} else if ("keyword".equals(artifactType)) {
        		editorId = "com.ibm.rqm.keyword.editor.keyword";
       		} else {
       			log.warn("Templates not supported for artfiact type: " + artifactType);
       			//TODO: should we return warning to client?
       		}
       		
       		String templateId = id.substring(index+1);
       		
       		ITemplateRestService.GetTemplateParms getParms = new ITemplateRestService.GetTemplateParms();
       		ITemplateRestService.PostTemplateParms postParms = new ITemplateRestService.PostTemplateParms();

       		String sProjectAreaUUID;
       		
       		IProjectArea area = iuri.getProjectArea();
       		// The project area UUID scopes the template lookup, the template post, the section
       		// query and every section post.
       		sProjectAreaUUID = area.getItemId().getUuidValue();
       		
       		getParms.processAreaUUID = sProjectAreaUUID;
       		getParms.templateId = templateId;

       		postParms.processAreaUUID = sProjectAreaUUID;
       		postParms.isDefault = false;
       		postParms.editorId = editorId;
       		postParms.id = templateId;
       		postParms.name = String.valueOf(resource.getTitle());
       		postParms.description = resource.getDescription();

       		// A null result means no template exists with this id in the project area, so the post
       		// creates one. Otherwise the post updates the found item, identified by its item id.
       		TemplateDTO templateDTO = templateRestService.getTemplate(getParms);
       		
       		int responseCode;
       		
       		if (templateDTO == null) {
       			responseCode = HttpServletResponse.SC_CREATED;
       			postParms.isNewItem = true;
       		} else {
       			responseCode = HttpServletResponse.SC_OK;
       			postParms.isNewItem = false;
       			postParms.itemId = templateDTO.getItemId();
       			
       			//check state id
       			if (stateID != null) {
       				postParms.stateId = stateID.getUuidValue();
       			} else {
       				String templateStateId = templateDTO.getStateId();
       				if (templateStateId != null) {
           				postParms.stateId = templateStateId;
       				}
       			}
       		}
       		
       		// Sections are reconciled only when the resource includes them; otherwise
       		// sectionsJsonString is left unset on the template post.
       		Sections jaxbSections = resource.getSections();
       		if (jaxbSections != null)  {             
	            ITemplateSectionRestService templateSectionRestService = (ITemplateSectionRestService) getService(ITemplateSectionRestService.class);				
				ITemplateSectionRestService.GetSectionParms getSectionParms = new ITemplateSectionRestService.GetSectionParms();
				
		     	getSectionParms.processAreaUUID = sProjectAreaUUID;
		     	getSectionParms.editorId = editorId;
		     	
		     	Map<String, Section> existingSectionMap = new HashMap<String, Section>();
				
				// The stored sections are queried with the project area UUID and editor id and
				// indexed by section id, so each incoming section is matched with one map lookup.
				// If two stored sections share an id, the later one wins.
				Section[] existingSections = templateSectionRestService.getSections(getSectionParms);
				for (Section section : existingSections) {
					existingSectionMap.put(section.getId(), section);
				}
				
				// get the mapping from section id to JAXB sections
				Map<String, Sections.Section> jaxbSectionsMap = new HashMap<String, Sections.Section>();
				for (Sections.Section jaxbSection : jaxbSections.getSection()) {
					jaxbSectionsMap.put(jaxbSection.getId(), jaxbSection);
				}

	            // Receives, in request order, one itemId/itemType reference per incoming section,
	            // whether that section was created, updated or left unchanged.
	            JSONArray sectionJsonArray = new JSONArray();

				// for each section, check if it already exists.  if exists, update section, otherwise create a new one.
				for (Sections.Section jaxbSection : jaxbSections.getSection()) {
					Section section = existingSectionMap.get(jaxbSection.getId());
					
					//does section exist?
					if (section == null) {
						Section newSection = postSection(templateSectionRestService, jaxbSection, sProjectAreaUUID, null, editorId);
	                    // Storing the new section back in the map means a later incoming section
	                    // with the same id is compared against it instead of being created a
	                    // second time.
	                    existingSectionMap.put(jaxbSection.getId(), newSection);
	                    sectionJsonArray.add(createSectionJson(newSection));
					} else {
						if (sectionsDiffer(jaxbSection, section, editorId)) {
							// The existing section's itemId is passed, so postSection updates the
							// stored section instead of creating a new one.
							Section updatedSection = postSection(templateSectionRestService, jaxbSection, sProjectAreaUUID, section.getItemId(), editorId);
		                    existingSectionMap.put(jaxbSection.getId(), updatedSection);
		                    sectionJsonArray.add(createSectionJson(updatedSection));
						} else {
							// no need to update existing section
		                    sectionJsonArray.add(createSectionJson(section));
						}
					}
				}
				
				// now set the sections on the template POST parms
				postParms.sectionsJsonString = sectionJsonArray.toString(); //$NON-NLS-1$	
       		}

       		// The status is set only after postTemplate returns, so an exception from the service
       		// propagates without a status being set here.
       		templateRestService.postTemplate(postParms);
       		response.setStatus(responseCode);
       		
    		return;
    	}
    	
    	// Reached when the id has no slash, or nothing after its first slash.
    	if(iuri.hasInternalId()) {
    		String errMsg = Messages.getServerString("Cannt_Create_Resource_By_Internal_Id", //$NON-NLS-1$
                    new Object[] { iuri.getResourceType(),
                            getInternalIdPrefix(iuri) + iuri.getInternalId() });
    		throw new InvalidIdException(errMsg);    		
    	} else {
    		log.warn("Identifier provided for template (\"" + id + "\") must have the form artifactType/templateId");
    		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    		return;
    	}    	
	}

	/**
	 * Returns true at the first stored property that differs from the incoming one. A null
	 * incoming name returns false at once, so such a section is never re-posted. A null incoming
	 * description or content counts as equal to a null or empty stored value: null against "" is
	 * equal, null against "x" differs.
	 */
	private boolean sectionsDiffer(Sections.Section jaxbSection, Section section, String editorId) {
    	if (jaxbSection.getName() == null) {
    		return false;
    	}
		if (!jaxbSection.getName().equals(section.getName())) {
			return true;
		}
		
		if (jaxbSection.getDescription() == null) {
			if (section.getDescription() != null && section.getDescription().length() != 0) {
				return true;
			}
		} else {
			if (!jaxbSection.getDescription().equals(section.getDescription())) {
				return true;
			}
		}
		
		if (jaxbSection.getContent() == null) {
			if (section.getContent() != null && section.getContent().length() != 0) {
				return true;
			}
		} else {
			if (!jaxbSection.getContent().equals(section.getContent())) {
				return true;
			}
		}
		
		// Compares the incoming type with the stored attributes. A type with no attributes
		// differs, and so do attributes with no type. When both are present, each attribute's type
		// string must equal the incoming type, or the method returns true.
		List<Attribute> attributes = section.getAttributes();

		if (jaxbSection.getType() == null && !attributes.isEmpty()) {
			return true;
		}
		
		if (jaxbSection.getType() != null && attributes.isEmpty()) {
			return true;
		}
		
		if (jaxbSection.getType() != null && !attributes.isEmpty()) {
			// every attribute must be of the requested type
			Iterator<Attribute> iterator = attributes.iterator();
			while (iterator.hasNext()) {
				Attribute attribute = iterator.next();
				if (!jaxbSection.getType().equals(attribute.getAttributeType().toString())) {
					return true;
				}					
			}
		}
		
		// When an editor id is known, the stored section must list it among its allowed editors.
		// An unset allowed-editors list counts as a difference.
		if (editorId != null && !editorId.trim().isEmpty()) {
			if (!section.isSetEditorsAllowed()) {
				return true;
			}
			
			boolean foundEditor = false;
			for (String editor : section.getEditorsAllowed()) {
				if (editor.equals(editorId)) {
					foundEditor = true;
					break;
				}
			}
			
			if (!foundEditor) {
				return true;	
			} 
		}

		// A null incoming configuration matches only a null or empty stored value. A non-null
		// incoming one differs from an empty stored value and from any unequal one.
		String configData = section.getConfigurationData();
		
		if (jaxbSection.getConfigurationData() == null) {
			if (configData != null && configData.length() != 0) {
				return true;
			}
		} else if (jaxbSection.getConfigurationData() != null && (configData == null || configData.length() == 0)) {
			return true;
		} else if (jaxbSection.getConfigurationData() != null && !jaxbSection.getConfigurationData().equals(configData)) {
			return true;
		}
		
		return false;
	}

	/**
     * Posts a template section, creating it when no item id is given.
     * 
     * @param templateSectionRestService
     * @param jaxbSection
     * @param sProjectAreaUUID
     * @param itemId the id of the existing section item, or null to create a new one
     * @param editorId
     * @throws TeamRepositoryException
     */
	private Section postSection(ITemplateSectionRestService templateSectionRestService,
			Sections.Section jaxbSection, String sProjectAreaUUID, String itemId, String editorId) throws TeamRepositoryException {
    	ITemplateSectionRestService.PostSectionParms postParms = new ITemplateSectionRestService.PostSectionParms();
    	
    	postParms.isNewItem = itemId == null;
    	postParms.itemId = itemId;
        postParms.id = jaxbSection.getId();
        postParms.name = jaxbSection.getName();
        postParms.description = jaxbSection.getDescription();
        postParms.processAreaUUID = sProjectAreaUUID;      
        
        // The editor id is added as an allowed editor only when it is non-blank, the same
        // condition sectionsDiffer uses for its editor check.
        if (editorId != null && !editorId.trim().isEmpty()) {
            postParms.allowedEditorsAdded = new String[] {editorId};
        }
        
 		JSONArray attributeJsonArray = new JSONArray();

		// convert section from XML format back to JSON format
        // for each section, create the json for the attributes and configuration data
        if ( jaxbSection.getContent() != null ) {
        	// convert section content to a JSON object

             JSONObject json = new JSONObject();
             // The content becomes a richtext attribute named "content" whose value is the raw
             // content string.
             json.put("name", "content"); // $NON-NLS$
             json.put("attributeType", "richtext"); // $NON-NLS$
             json.put("value",  jaxbSection.getContent());
            	
            attributeJsonArray.add(json);
        }
        
        if (jaxbSection.getType() != null && jaxbSection.getType().trim().length() > 0) {
 			// add the section type to just the section attribute name.
        	JSONObject nameObject = new JSONObject();

        	// The section type becomes a second attribute object whose type, name and id all hold
        	// the type string. A blank type adds no object.
        	nameObject.put("type", jaxbSection.getType());
    		nameObject.put("name", jaxbSection.getType());
			nameObject.put("id", jaxbSection.getType());
						  	
     	    attributeJsonArray.add(nameObject);
        }
        
		// When there is neither content nor a type, attributesJSON stays unset rather than being
		// sent as an empty array.
		if (attributeJsonArray.size() > 0) {
	        postParms.attributesJSON = attributeJsonArray.toString();
		}     
        
        String configData = jaxbSection.getConfigurationData();
        // Blank configuration data is not sent at all.
        if (configData != null && configData.trim().length() > 0) {
        	postParms.configurationData = configData;
        }
        
        return templateSectionRestService.postSection(postParms);
    }

	
	/**
	 * Builds the same content attribute JSON as the content branch of postSection.
	 */
	JSONObject getContentObject( String content )   {
		
		// convert content to a JSON object

         JSONObject json = new JSONObject();
         json.put("name", "content"); // $NON-NLS$
         json.put("attributeType", "richtext"); // $NON-NLS$
         json.put("value",  content);
        
        return json;
	}
	
	/**
	 * Keeps only the item id and item type, the reference form the template's sectionsJsonString
	 * carries for each section.
	 */
	private JSONObject createSectionJson(Section newSection) {
		JSONObject json = new JSONObject();
    	json.put("itemId", newSection.getItemId()); //$NON-NLS-1$
    	json.put("itemType", newSection.getItemType()); //$NON-NLS-1$
    	return json;
	}

	/**
	 * Returns the Slug header when present. Otherwise it appends "/slug_" and a newly generated
	 * UUID to the URI id, so "testcase/t1" yields "testcase/t1/slug_" followed by that UUID. A
	 * null id becomes the text "null" through String.valueOf.
	 */
	protected String getExternalId(IIntegrationServiceURI uri, HttpServletRequest request) {
		String slug = request.getHeader("Slug");
    	if (slug == null) {
    		StringBuffer customSlug = new StringBuffer(String.valueOf(uri.getId())); //$NON-NLS-1$
    		customSlug.append('/').append("slug_").append(com.ibm.team.repository.common.UUID.generate().getUuidValue()); //$NON-NLS-1$
    		slug = customSlug.toString();
    	}
    	return slug;
	}

	@Override
    protected Object unmarshal(BufferedReader reader) throws JAXBException {
        //hack on the input from the client to allow us to unmarshal it.
        //the input may contain:
        //<sections xmlns="">
        //but the bound JAXB object expects:
        //<sections xmlns="http://galbenia.net/xmlns/alm/qm/v0.1/">
        //So, on the input, replace the blank namespace with the value we expect.
    	
    	try {
              StringBuffer sb = new StringBuffer();

              // Lines are joined with a line break, because readLine strips the line breaks.
              for(String line = reader.readLine(); line != null; line = reader.readLine()) {
            	// Rewrites only the exact opening tag with an empty xmlns, and only when it sits
            	// on a single line. A tag split across lines or carrying other attributes passes
            	// through unchanged.
            	line = line.replaceAll("<sections xmlns=\"\">", "<sections xmlns=\"http://galbenia.net/xmlns/alm/qm/v0.1/\">");
                sb.append(line).append('\n');
              }
              
              // Generate the new reader and pass it along
              StringReader stringreader = new StringReader(sb.toString());
              BufferedReader breader = new BufferedReader(stringreader);
              
              return super.unmarshal(breader);
          } catch(Throwable t) {
            // On any failure, including one from the rewritten parse, the error is logged at debug
            // level and parsing is attempted again with the original reader.
            log.debug(t);
        	return super.unmarshal(reader);
          }
        }

	/**
	 * Ties this handler to the template item type, the same constant ITemplate exposes.
	 */
	public IItemType getItemType() {
		return ITemplate.ITEM_TYPE;
	}
}
