package jalvetec.com.ibm.rdm.fronting.server.common.projecttemplates;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.InputStream;
import java.io.StringWriter;

import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import jalvetec.com.ibm.rdm.fronting.server.common.reviews.UpdateableResourceBase;

/**
 * Serializes only the project URL that a template is to be applied to.
 */
public class ProjectTemplateApplicant extends UpdateableResourceBase {
	private String projectUrl;
	
	public ProjectTemplateApplicant(String projectUrl) {
		this.setProjectUrl(projectUrl);
	}
	
	public String getProjectUrl() {
		return projectUrl;
	}
	
	public void setProjectUrl(String projectUrl) {
		
		this.projectUrl = projectUrl;
	}
	
	/**
	 * @see ProjectTemplateApplicant#getProjectTemplateXmlString()
	 */
	@Override               
	public String getXmlString() {
		Model model = RRMModel.initialiseRRMModel();
		
		// Project Template Applicant does not have its own URI or properties so it needs to be inserted
		// into the RDF/XML returned by the call to Jena.
		StringWriter bookmarkStringWriter = new StringWriter();
		model.write(bookmarkStringWriter, "RDF/XML-ABBREV");
		String content = bookmarkStringWriter.toString();
        StringBuffer contentBuffer = new StringBuffer(content);
        // The applicant element is spliced in just before the closing rdf:RDF tag of an empty
        // model's output. This depends on the writer emitting that exact closing tag with the rm
        // and rdf prefixes declared.
        contentBuffer.insert(contentBuffer.lastIndexOf("</rdf:RDF>"), getProjectTemplateXmlString());
        return contentBuffer.toString();
	}
	
	/**
	 * Returns the contents as XML. Solely for inclusion in other XML
	 */
	public String getProjectTemplateXmlString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<rm:ProjectTemplateApplicant rdf:about=\"http://emptyAboutUrlWorkaround\">\n");
		// String.valueOf turns a null project URL into the text "null" rather than throwing. The
		// value is escaped because it is placed inside a double-quoted attribute.
		sb.append("<rm:project rdf:resource=\"" + escapeXml(String.valueOf(projectUrl)) + "\"/>\n");						
	   sb.append("</rm:ProjectTemplateApplicant>\n");
		// The placeholder is removed so the about attribute ends up empty. replaceAll treats it as
		// a regular expression, in which the dots match any character.
		return sb.toString().replaceAll("http://emptyAboutUrlWorkaround","");
	}
	
	// escapes characters that are not allowed as-is in an XML attribute value
	private static String escapeXml(String value) {
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&apos;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	public void deserialize(InputStream projectTemplateContents) {
	    Model rrmModel = RRMModel.initialiseRRMModel();
	    // A base is given so that the empty rdf:about written by getXmlString resolves; the subject
	    // is looked up as the resource that carries the project property.
	    rrmModel.read(projectTemplateContents, "http://emptyAboutUrlWorkaround", null);
	    ResIterator subjects = rrmModel.listSubjectsWithProperty(RRMProjectTemplates.projectProperty);
	    Resource resource = subjects.hasNext() ? subjects.nextResource() : rrmModel.getResource(null);
	    Statement projectProperty = rrmModel.getProperty(resource, RRMProjectTemplates.projectProperty);
	    if (projectProperty != null) {
	        // toString of the object is used here rather than its node URI, unlike
	        // ProjectTemplate.
	        setProjectUrl(projectProperty.getObject().toString());  
	    }  		
	}
	
}
