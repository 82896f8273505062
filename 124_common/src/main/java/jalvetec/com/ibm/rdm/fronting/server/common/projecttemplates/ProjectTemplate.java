package jalvetec.com.ibm.rdm.fronting.server.common.projecttemplates;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import jalvetec.com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;

/**
* Class to represent a project template. A project template has a title, an optional description, an optional link
* to an archive, an optional project URI and a set of content properties that say which kinds of data it holds.
* 
* Valid content properties for a project template are defined in RRMProjectTemplates and include
* hasFolders
* hasTags
* hasRequirementTypes
* hasRequirements
* hasLinks
* hasLinkTypes
* hasViews
* 
*/
public class ProjectTemplate
{
    /**
     * Every field may be null. The only exception is properties, which holds each valid content
     * property at most once when it comes through addContent.
     */
    private String projectUrl;
    private String resourceUrl;
    private String title;
    private String description;
    private String archive;
    private List <Property> properties = new ArrayList<Property>();
    // TODO if new content properties get added to RRMProjectTemplates they would have to be added here
    public static final Collection<Property> validProperties = Collections.unmodifiableCollection(Arrays.asList(
                                                                RRMProjectTemplates.hasFolders, 
                                                                RRMProjectTemplates.hasTags, 
                                                                RRMProjectTemplates.hasRequirementTypes, 
                                                                RRMProjectTemplates.hasRequirements, 
                                                                RRMProjectTemplates.hasLinks, 
                                                                RRMProjectTemplates.hasLinkTypes, 
                                                                RRMProjectTemplates.hasViews));
    /**
     * The URIs of validProperties, in the same order, filled once by the static block below. The
     * list itself is mutable, so anything added to it later is not reflected in validProperties.
     */
    public static final List <String> validContentUris = new ArrayList<String>();

    static
    {
        for (Property property : validProperties)
        {
            validContentUris.add(property.getURI());
        }
    }

    /**
     * Returns contents of the project template as xml
     */
    public String getXmlString()
    {
        Model resourceModel = getResourceModel();
        // The abbreviated RDF/XML writer is used with relative URIs allowed up to grandparent.
        // Together with the base passed below, this lets the about attribute be written relative
        // to the resource URL.
        RDFWriter rdfWriter = resourceModel.getWriter("RDF/XML-ABBREV");
        rdfWriter.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
        rdfWriter.setProperty("allowBadURIs", "true");
        String jenaUrl = resourceUrl; 
        // without a resource URL a placeholder base is used, so that the about attribute can be emptied afterwards
        if (jenaUrl == null)
            jenaUrl = "http://emptyAboutUrlWorkaround";
        String content = RDFWriterUtil.serializeModelToString(rdfWriter, resourceModel, jenaUrl);            
        // strip the base URL so that the about attribute becomes relative (empty for the placeholder)
        content = content.replace(jenaUrl, "");    
        return content;
    }

    /**
     * Creates a Jena model that represents the project template
     */
    public Model getResourceModel()
    {
        Model rrmModel = RRMModel.initialiseRRMModel();

        // This must match the placeholder used in getXmlString. Otherwise the about attribute of a
        // template without a URL would not be emptied.
        String fullResourceUrl = null;
        if (getResourceURL() != null)
        {
            fullResourceUrl = getResourceURL();
        }
        else
        {
            fullResourceUrl = "http://emptyAboutUrlWorkaround";
        }
        Resource projectTemplateResource = rrmModel.createResource(fullResourceUrl, RRMProjectTemplates.projectTemplateType);
        // Title is added without a null check, unlike the optional fields below, so title is
        // expected to be set before the model is built.
        projectTemplateResource.addProperty(RRMModel.title, title);
        if (description != null)
        {
            projectTemplateResource.addProperty(RRMModel.description, description);
        }
        if (archive != null)
        {
            projectTemplateResource.addProperty(RRMProjectTemplates.archive, rrmModel.createResource(archive));
        }        
        if (projectUrl != null)
        {
            projectTemplateResource.addProperty(RRMProjectTemplates.projectProperty, rrmModel.createResource(projectUrl));
        }        
        
        // Every valid property is written as an explicit xsd:boolean, false when absent. For
        // example, a template holding only hasTags gets hasTags true and the other six false.
        for (Property property: validProperties)
        {
            boolean contains = properties.contains(property);
            projectTemplateResource.addProperty(property, String.valueOf(contains), XSDDatatype.XSDboolean);   
        }
        return rrmModel;
    }

    /**
     * Get the title of the project template
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Set the title of the project template
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Get the description of the project template
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Set the description of the project template
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Get the archive URI
     */
    public String getArchive()
    {
        return archive;
    }

    /**
     * Set the archive URI
     */
    public void setArchive(String archive)
    {
        this.archive = archive;
    }

    /**
     * Get the URL for the project template
     */
    public String getResourceURL()
    {
        return resourceUrl;
    }

    /**
     * Set the URL for the project template
     * 
     * @param URL
     */
    public void setResourceURL(String URL)
    {
        this.resourceUrl = URL;
    }

    /**
     * Get the project URI that the project template is associated with
     */
    public String getProjectUrl()
    {
        return projectUrl;
    }

    /**
     * Set the project URI that the project template is associated with
     * 
     * @param projectUrl
     */
    public void setProjectUrl(String projectUrl)
    {
        this.projectUrl = projectUrl;
    }

    /**
     * Add contents to the project template that will be created when the project is created.
     * Properties that are not valid or already present are ignored.
     * 
     * @param property content properties from RRMProjectTemplates
     */
    public void addContent(Property ... property)
    {
        for (Property p: property)
        {
            // Unknown properties are dropped and duplicates are skipped, so properties never grows
            // beyond the seven valid ones.
            if (validProperties.contains(p)
                    && !properties.contains(p))
            {
                properties.add(p);
            }
        }
    }

    /**
     * Remove contents from the project template that will not be created when the project is created.
     * 
     * @param property content properties from RRMProjectTemplates
     */
    public void removeContent(Property ... property)
    {
        // Properties that are not present are ignored, and an empty argument list changes nothing.
        properties.removeAll(Arrays.asList(property));
    }

    /**
     * Get a copy of the contents of the project template that will be created when the project is created.
     */
    public List<Property> getContents()
    {
    	// A new list is returned, so changes by the caller do not reach this template.
    	List<Property> localProperties = new ArrayList<Property>();
    	for (Property property : properties)
    	{
    		localProperties.add(property);
    	}
        return localProperties;
    }

    /**
     * Read the project template from RDF/XML.
     * 
     * @param projectTemplateContents RDF/XML
     */
    public void deserialize(InputStream projectTemplateContents)
    {
        Model rrmModel = RRMModel.initialiseRRMModel();
        // The resource URL serves both as the base for reading and as the subject to look up. A
        // document whose about attribute was emptied by getXmlString therefore resolves to this
        // URL.
        rrmModel.read(projectTemplateContents, getResourceURL(), null);
        Resource resource = rrmModel.getResource(getResourceURL());
        Statement titleProperty = rrmModel.getProperty(resource, RRMModel.title);
        if (titleProperty != null)
        {
            setTitle(titleProperty.getString());
        }
        Statement descriptionProperty = rrmModel.getProperty(resource, RRMModel.description);
        if (descriptionProperty != null)
        {
            setDescription(descriptionProperty.getString());
        }
        Statement archiveProperty = rrmModel.getProperty(resource, RRMProjectTemplates.archive);
        if (archiveProperty != null)
        {
            setArchive(archiveProperty.getObject().asNode().getURI());  
        }
        Statement projectProperty = rrmModel.getProperty(resource, RRMProjectTemplates.projectProperty);
        if (projectProperty != null)
        {
            setProjectUrl(projectProperty.getObject().asNode().getURI());  
        }  
        // Content flags are appended to the existing list without clearing it or checking for
        // duplicates. Deserializing twice into the same object can list a property twice.
        for (Property property: validProperties)
        {
            Statement statement = rrmModel.getProperty(resource, property);
            if (statement != null)
            {
                // Only a literal that reads as boolean true selects the content, and a false flag
                // is ignored.
                if ("true".equals(String.valueOf(statement.getBoolean())))
                {
                    properties.add(property);
                }
            }
        }
    }
}
