package com.ibm.rdm.fronting.server.common.projecttemplates;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.reviews.UpdateableResourceBase;

import java.io.InputStream;
import java.io.StringWriter;

/**
 * Resource created to be a placeholder applicant for the apply project template process.
 */
public class ProjectTemplateApplicant extends UpdateableResourceBase   {

	private String projectUrl;

	public ProjectTemplateApplicant(String projectUrl) {
		setProjectUrl(projectUrl);
	}

	public String getProjectUrl() {
		return projectUrl;
	}

	public void setProjectUrl(String projectUrl) {
		this.projectUrl = projectUrl;
	}

	/**
	 * Writes an RDF/XML document from a freshly initialized model, then splices this applicant's
	 * element in just before the closing root tag.
	 */
	@Override
	public String getXmlString() {
		Model rrmModel = RRMModel.initialiseRRMModel();
		StringWriter bookmarkStringWriter = new StringWriter();
		rrmModel.write(bookmarkStringWriter, "RDF/XML-ABBREV");//$NON-NLS-1$
		String content = bookmarkStringWriter.toString();
		// insert this resource before the closing rdf:RDF tag
		StringBuffer contentBuffer = new StringBuffer(content);
		// lastIndexOf returns -1 if the closing tag is missing, and insert then throws
		// StringIndexOutOfBoundsException.
		contentBuffer.insert(contentBuffer.lastIndexOf("</rdf:RDF>"), getProjectTemplateXmlString());//$NON-NLS-1$
		return contentBuffer.toString();
	}

	public String getProjectTemplateXmlString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<rm:ProjectTemplateApplicant rdf:about=\"");//$NON-NLS-1$
		sb.append("http://emptyAboutUrlWorkaround");//$NON-NLS-1$
		sb.append("\">\n");//$NON-NLS-1$
		// include project url
		sb.append("<rm:project rdf:resource=\"");//$NON-NLS-1$
		// A null project URL becomes the text "null" rather than an empty attribute.
		sb.append(escapeXmlAttribute(String.valueOf(projectUrl)));
		sb.append("\"/>\n");//$NON-NLS-1$
		sb.append("</rm:ProjectTemplateApplicant>\n");//$NON-NLS-1$
		// The placeholder only exists to be removed here, which leaves rdf:about empty.
		return sb.toString().replaceAll("http://emptyAboutUrlWorkaround", "");//$NON-NLS-1$//$NON-NLS-2$
	}

	// escapes characters that would otherwise break out of a double-quoted XML attribute
	private static String escapeXmlAttribute(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$
	}

	public void deserialize(InputStream projectTemplateContents) {
		Model rrmModel = RRMModel.initialiseRRMModel();
		// A base is given so that the empty rdf:about written by getXmlString resolves; the subject
		// is looked up as the resource that carries the project property.
		rrmModel.read(projectTemplateContents, "http://emptyAboutUrlWorkaround", null);//$NON-NLS-1$
		ResIterator subjects = rrmModel.listSubjectsWithProperty(RRMProjectTemplates.projectProperty);
		Resource resource = subjects.hasNext() ? subjects.nextResource() : rrmModel.getResource(null);
		Statement prop = rrmModel.getProperty(resource, RRMProjectTemplates.projectProperty);
		if (prop != null) {
			setProjectUrl(prop.getObject().toString());
		}
	}
}
