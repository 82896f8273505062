/*
 * Holds the progress of applying a project template: a status resource that links a project, a
 * state URI and current/total counters. An instance is built from values, copied from another
 * instance, or parsed from RDF/XML through deserialize. getResourceModel turns the fields into a
 * Jena model, and getXmlString serializes that model with a writer the caller supplies. When no
 * status URL is set, both directions fall back to the same placeholder subject URI, so the written
 * model and the parsed model use the same subject.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.projecttemplates;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.StringWriter;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;

/**
 * Class to represent project template status
 */
public class ProjectTemplateStatus
{
    private String statusUrl;
    private String projectUrl;
    private String state;
    private int current;
    private int total;
    
    /**
     * statusUrl must be assigned before deserialize runs, because deserialize uses it to choose
     * which subject to read.
     */
    public ProjectTemplateStatus(InputStream projectTemplateContents, String statusUrl)
    {
        this.statusUrl = statusUrl;
    	deserialize(projectTemplateContents);
    }
    
    public ProjectTemplateStatus(String statusUrl, String projectUrl, String state, int current, int total)
    {
    	this.statusUrl = statusUrl;
        this.projectUrl = projectUrl;
        this.state = state;
        this.current = current;
        this.total = total;
    }
    
    /**
     * Copies field by field through the value constructor; the strings are shared, which is fine
     * because they are immutable.
     */
    public ProjectTemplateStatus(ProjectTemplateStatus projectTemplateStatus)
    {
    	this(projectTemplateStatus.statusUrl, projectTemplateStatus.projectUrl, projectTemplateStatus.state, 
    			projectTemplateStatus.current, projectTemplateStatus.total);
    }

    /**
     * Get the project URI that the status is associated with
     */
    public String getProjectUrl()
    {
        return projectUrl;
    }

    /**
     * Set the project URI that the status is associated with
     * 
     * @param projectUrl
     */
    public void setProjectUrl(String projectUrl)
    {
        this.projectUrl = projectUrl;
    }

    /**
     * Returns contents of the project template status as xml
     */
    public String getXmlString(RDFWriter rdfWriter)
    {
        Model rrmModel = getResourceModel();

        try
        {
            StringWriter sw = new StringWriter();
            BufferedWriter writer = new BufferedWriter(sw);
            // The caller's writer settings control the output format, and the base passed here is
            // an empty string.
            rdfWriter.write(rrmModel, writer, "");
            // Closing flushes the BufferedWriter into the StringWriter; without this, buffered
            // text could be missing from the returned string.
            writer.close();
            return sw.toString();
        }
        catch (Exception e)
        {
            // Any serialization failure is rethrown unchecked, wrapped with a message from
            // CommonMessages.
            throw new RuntimeException(CommonMessages.ProjectTemplateStatus_Error_Serializing_Model, e);
        }
    }

    /**
     * Creates a Jena model that represents the project template status
     */
    public Model getResourceModel()
    {
        Model rrmModel = RRMModel.initialiseRRMModel();

        String url = statusUrl;
        if (statusUrl == null)
            url = "http://emptyAboutUrlWorkaround";
        // The resource is typed as a project template status so that readers can tell it apart
        // from a template.
        Resource projectTemplateResource = rrmModel.createResource(url, RRMProjectTemplates.projectTemplateStatusType);
        projectTemplateResource.addProperty(RRMProjectTemplates.projectProperty, rrmModel.createResource(projectUrl));
        // The state is stored as a resource rather than a literal, and deserialize reads it back
        // with getURI.
        projectTemplateResource.addProperty(RRMProjectTemplates.statusName, rrmModel.createResource(state));
        // The counters are written as typed xsd:int literals, so current 3 and total 10 become "3"
        // and "10" and are read back by getInt.
        projectTemplateResource.addProperty(RRMProjectTemplates.statusCurrent, String.valueOf(current), XSDDatatype.XSDint);
        projectTemplateResource.addProperty(RRMProjectTemplates.statusTotal, String.valueOf(total), XSDDatatype.XSDint);  
        return rrmModel;
    }

    /**
     * Read the project template creation status from RDF/XML
     * 
     * @param projectTemplateContents RDF/XML
     */
    public void deserialize(InputStream projectTemplateContents)
    {
        Model rrmModel = RRMModel.initialiseRRMModel();
        // The input is read with no base, so the subject must appear in it as the full status URL
        // or the placeholder.
        rrmModel.read(projectTemplateContents, null, null);
        String url = statusUrl;
        if (statusUrl == null)
            url = "http://emptyAboutUrlWorkaround";
        Resource resource = rrmModel.getResource(url);
        Statement projectProperty = rrmModel.getProperty(resource, RRMProjectTemplates.projectProperty);
        if (projectProperty != null)
        {
            setProjectUrl(projectProperty.getObject().toString());
        }
        Statement stateName = rrmModel.getProperty(resource, RRMProjectTemplates.statusName);
        if (stateName != null)
        {
            this.state = stateName.getObject().asNode().getURI();
        }
        Statement stateCurrent = rrmModel.getProperty(resource, RRMProjectTemplates.statusCurrent);
        if (stateCurrent != null)
        {
            // Each value that is missing from the input leaves the field unchanged, so a fresh
            // object keeps null for its strings and 0 for its counters.
            this.current = stateCurrent.getInt();              
        }
        Statement stateTotal = rrmModel.getProperty(resource, RRMProjectTemplates.statusTotal);
        if (stateTotal != null)
        {
            this.total = stateTotal.getInt();              
        }
    }

    public String getState()
    {
        return state;
    }

    public int getCurrent()
    {
        return current;
    }

    public int getTotal()
    {
        return total;
    }
}
