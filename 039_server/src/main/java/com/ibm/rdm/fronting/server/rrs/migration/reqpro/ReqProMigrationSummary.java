/*
 * Builds a migration summary as an XHTML div held in a DOM tree, and collects error, warning and
 * info messages into separate pages of the same kind. Each page is created on its first message.
 * createAllStatusDocuments appends the general, overall-status and detailed-log sections, and
 * stores each page that exists as a status document. It then adds a heading and an embedded link
 * for that page's result to the main tree, serializes the tree and stores it as the main status
 * document. The writeRowTo methods append rows to CSV files in the baseline location. The paths of
 * files they create are listed in the CSV section, so rows and messages must be added before
 * createAllStatusDocuments runs.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ReqProMigrationSummary {
	
	/**
	 * Used only to log failures while writing CSV rows.
	 */
	private static Log logger = LogFactory.getLog(MigrationTasksUtil.class);

	/**
	 * Supplies the counts, project name, error log URL and baseline location, and is passed on to
	 * every page created from this summary.
	 */
	protected ReqProProjectMigrationResults migratedData;
	
	/**
	 * Guards initialize so the document and root div are built once, however many times it is
	 * called.
	 */
	private boolean initialized = false;
	protected Document doc;
	protected Element mainDiv;
	
	protected ReqProMigrationSummaryPage errors;
	protected ReqProMigrationSummaryPage warnings;
	protected ReqProMigrationSummaryPage info;
	/**
	 * Absolute paths of CSV files created by this instance, in creation order; files that already
	 * existed are reused but never added here.
	 */
	private List<String> csvLocations;
	/**
	 * Platform line separator that ends each CSV row.
	 */
	private final String newLine = System.getProperty("line.separator");
	
	
	public ReqProMigrationSummary(ReqProProjectMigrationResults migratedData) {
		this.migratedData = migratedData;
		csvLocations = new ArrayList<String>();
	}
	
	public void setMigratedData(ReqProProjectMigrationResults migratedData) {
		this.migratedData = migratedData;
	}
	
	/**
	 * The errors page is created on the first call, with whatever migratedData is held at that
	 * moment.
	 */
	public void addError(String resourceID, String packageID, String message) throws Exception {
		if(errors==null)
			errors = new ReqProMigrationSummaryPage(migratedData, ReqproMigrationMessages.ReqProMigrationSummary_1); 
		
		errors.addMessage(resourceID, packageID, message);
	}

	public void addWarning(String resourceID, String packageID, String message) throws Exception {
		if(warnings==null)
			warnings = new ReqProMigrationSummaryPage(migratedData, ReqproMigrationMessages.ReqProMigrationSummary_2); 
		
		warnings.addMessage(resourceID, packageID, message);
	}

	public void addInfo(String resourceID, String packageID, String message) throws Exception {
		if(info==null)
			info = new ReqProMigrationSummaryPage(migratedData, ReqproMigrationMessages.ReqProMigrationSummary_3); 
		
		info.addMessage(resourceID, packageID, message);
	}

	/**
	 * Creates the empty document with a namespaced XHTML div as its root, which all section and
	 * item builders append to.
	 */
	protected void initialize() throws Exception {
		if(!initialized) {
		    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = builder.newDocument();
			mainDiv = doc.createElementNS(XmlNamespaces.XHTML.getURL(), "div"); //$NON-NLS-1$
			
			doc.appendChild(mainDiv);
			
			initialized = true;
		}
	}
	
	/**
	 * Appends an h2 heading followed by a paragraph embedding the page found at pageUrl.
	 */
	private void addPage(String pageName, String pageUrl) {
		mainDiv.appendChild(createElement("h2", pageName )); //$NON-NLS-1$
		mainDiv.appendChild(createDetailedItem(pageUrl));
	}
	
	/**
	 * Serializes the current tree to a string with no XML declaration and an indent of four
	 * spaces; before anything is appended it yields only the empty root div.
	 */
	public String getRichText() throws Exception {
		initialize(); //just in case
		String richText = null;
		
        //set up a transformer
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");	 //$NON-NLS-1$ //$NON-NLS-2$
        transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8"); //$NON-NLS-1$
        
        //create string from xml tree
        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
        
        richText = result.getWriter().toString();
		
		return richText;
	}
		
	/**
	 * Each call appends all summary sections to the same tree again, so it is meant to run once
	 * after all messages and CSV rows are recorded.
	 */
	public String createAllStatusDocuments(IInternalHttpServiceExecutionContext context) throws Exception {
		generateSummary();
		
		if(errors!=null) {
			String reqErrorsUrl = errors.create(context);
			
			addPage(ReqproMigrationMessages.ReqProMigrationSummary_1, reqErrorsUrl);
		}
		
		if(warnings!=null) {
			String reqWarningsUrl = warnings.create(context);
			
			addPage(ReqproMigrationMessages.ReqProMigrationSummary_2, reqWarningsUrl);
		}

		if(info!=null) {
			String reqInformationUrl = info.create(context);
			
			addPage(ReqproMigrationMessages.ReqProMigrationSummary_3, reqInformationUrl);
		}
		
		// The main document is stored last, so its rich text already holds the links to the error,
		// warning and info pages created above.
		return MigrationTasksUtil.createReqproStatusDoc(context, ReqproMigrationMessages.ReqProMigrationSummary_13,  ReqproMigrationMessages.ReqProMigrationSummary_14, getRichText(), migratedData);
	}

	protected void generateSummary() throws Exception {
		initialize();
		
		addGeneralInfoSection();
		
		addOverallStatusSection();
		
		addDetailedLogsSection();
	}

	/**
	 * Adds a colored paragraph only for counts above zero: successes first, then skipped trace
	 * matrices as a warning, then failures. For example, 3 requirements migrated and 1 failed give
	 * a green line, then a red one, and the method returns true.
	 */
	private boolean addOverallStatusSection() {	
		mainDiv.appendChild(createElement("h1", ReqproMigrationMessages.ReqProMigrationServiceInternal_55)); //$NON-NLS-1$
		
		if(migratedData.getNumOfReqsMigrated() > 0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_13, migratedData.getNumOfReqsMigrated()), Status.Sucess);
		//Merges
		if(migratedData.getNumOfReqsMerged() > 0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_68, migratedData.getNumOfReqsMerged()), Status.Sucess);	
		if(migratedData.getNumOfReqTracesMigrated() > 0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_14, migratedData.getNumOfReqTracesMigrated()), Status.Sucess);	
		if(migratedData.getNumOfHierarchyLinksMigrated() > 0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_15, migratedData.getNumOfHierarchyLinksMigrated()), Status.Sucess);
		if(migratedData.getNumOfViewsMigrated() > 0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_16, migratedData.getNumOfViewsMigrated()), Status.Sucess);
		if(migratedData.getNumOfDocsMigrated() > 0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_17, migratedData.getNumOfDocsMigrated()), Status.Sucess);
		if(migratedData.getNumofDiscsMigrated() > 0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_26, migratedData.getNumofDiscsMigrated()), Status.Sucess);
	
		if(migratedData.getNumOfTraceMatrixSkipped() > 0)
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationSummary_4, migratedData.getNumOfTraceMatrixSkipped()), Status.Warning);

		boolean hasFailures = false;
		if(migratedData.getNumOfReqsFailed() > 0) {
			hasFailures = true;
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_18, migratedData.getNumOfReqsFailed()), Status.Failure);
		}
		if(migratedData.getNumOfViewsFailed() > 0) {
			hasFailures = true;
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_19, migratedData.getNumOfViewsFailed()), Status.Failure);
		}
		if(migratedData.getNumOfDocsFailed() > 0) {
			hasFailures = true;
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_20, migratedData.getNumOfDocsFailed()), Status.Failure);
		}
		if(migratedData.getNumOfDocConversionsFailed() > 0) {
			hasFailures = true;
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_21, migratedData.getNumOfDocConversionsFailed()), Status.Failure);
		}
		if(migratedData.getNumofDiscsFailed() > 0) {
			hasFailures = true;
			createSummaryItem(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_27, migratedData.getNumofDiscsFailed()), Status.Failure);
		}
		
		return hasFailures;
	}

	/**
	 * Adds the section heading, an intro paragraph, the project name and a timestamp, each as a
	 * paragraph with a bold label.
	 */
	private void addGeneralInfoSection() {
		java.util.Date date = new java.util.Date();
		date = DateFormatUtil.parse("MMM dd, yyyy hh:mm:ss aa zzz", date.toLocaleString());
		
		mainDiv.appendChild(createElement("h1", ReqproMigrationMessages.ReqProMigrationSummary_17)); //$NON-NLS-1$
		mainDiv.appendChild(createElement("p", ReqproMigrationMessages.ReqProMigrationServiceInternal_12)); //$NON-NLS-1$
		
		mainDiv.appendChild(createBoldElement("p", ReqproMigrationMessages.ReqProMigrationSummary_20,  migratedData.getRequestData().getReqProProjName())); //$NON-NLS-1$
		mainDiv.appendChild(createBoldElement("p", ReqproMigrationMessages.ReqProMigrationSummary_22,  date.toLocaleString())); //$NON-NLS-1$
	}

	/**
	 * Links to the error log URL held by migratedData, then adds the CSV section.
	 */
	private void addDetailedLogsSection() {
		mainDiv.appendChild(createElement("h1", ReqproMigrationMessages.ReqProMigrationSummary_24)); //$NON-NLS-1$
		
		//Error log stuff
		mainDiv.appendChild(createElement("p", ReqproMigrationMessages.ReqProMigrationSummary_26)); //$NON-NLS-1$
		Element paragraph = createElement("p", null);//$NON-NLS-1$
		Element link = createElement("a", ReqproMigrationMessages.ReqProMigrationSummary_29); //$NON-NLS-1$
		link.setAttribute("href", migratedData.getErrorLogUrl()); //$NON-NLS-1$
		
		paragraph.appendChild(link);
		mainDiv.appendChild(paragraph);
		
		//CSV Logs
		addCSVLogsSection();
	}
	
	/**
	 * With no recorded CSV paths, only the heading and intro paragraph appear.
	 */
	private void addCSVLogsSection() {
		mainDiv.appendChild(createElement("h2", ReqproMigrationMessages.ReqProMigrationSummary_32)); //$NON-NLS-1$
		mainDiv.appendChild(createElement("p", ReqproMigrationMessages.ReqProMigrationSummary_34)); //$NON-NLS-1$
	
		Iterator<String> iterator = csvLocations.iterator();
		
		while(iterator.hasNext()) {
			String location = iterator.next();
			
			mainDiv.appendChild(createElement("p", location)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Each element gets an id of an underscore plus a random UUID, so ids differ across elements;
	 * a null text leaves the element empty.
	 */
	protected Element createElement(String tag, String text) {
		Element element = doc.createElement(tag);
		element.setAttribute("id", new StringBuilder("_").append(UUID.randomUUID()).toString());  //$NON-NLS-1$//$NON-NLS-2$
		if(text!=null) {
			element.setTextContent(text);
		}
		return element;
	}
	
	/**
	 * The bold label comes before the plain text, and either part is left out when it is null.
	 */
	protected Element createBoldElement(String tag, String boldText, String regularText) {
		Element element = doc.createElement(tag);
		element.setAttribute("id", new StringBuilder("_").append(UUID.randomUUID()).toString());  //$NON-NLS-1$//$NON-NLS-2$
		if(boldText!=null) {
			Element bold = doc.createElement("b"); //$NON-NLS-1$
			bold.setTextContent(boldText);
			element.appendChild(bold);
		}
		if(regularText!=null) {
			Text reg = doc.createTextNode(regularText);
			element.appendChild(reg);
		}
		return element;
	}
	
	/**
	 * Appends the paragraph to the root div as well as returning it, so callers need not append it
	 * again. Success is green, Warning orange and Failure red.
	 */
	protected Element createSummaryItem(String text, ReqProMigrationSummary.Status failure) {
		Element paragraph = createElement("p", null);//$NON-NLS-1$
		Element span = doc.createElement("span"); //$NON-NLS-1$
		span.setTextContent(text);
		switch(failure) {
			case Sucess:
				span.setAttribute("style", "color:#008000;");//$NON-NLS-1$ //$NON-NLS-2$
				break;
			case Warning:
				span.setAttribute("style", "color:#ff8c00;");//$NON-NLS-1$ //$NON-NLS-2$
				break;
			case Failure:
				span.setAttribute("style", "color:#b22222;");//$NON-NLS-1$ //$NON-NLS-2$
				break;
		}
		paragraph.appendChild(span);
		
		mainDiv.appendChild(paragraph);
		
		return paragraph;
	}
	
	/**
	 * Builds the paragraph for an embedded page: a hidden anchor to resUrl inside a decorator
	 * span, with a span holding a non-breaking space on each side.
	 */
	private Element createDetailedItem(String resUrl) {
		Element paragraph = createElement("p", null);//$NON-NLS-1$
		
		Element span = doc.createElement("span"); //$NON-NLS-1$
		span.setTextContent("\u00A0"); //$NON-NLS-1$
		
		Element span1 = doc.createElement("span"); //$NON-NLS-1$
		span1.setAttribute("class", "com-ibm-rdm-editor-EmbeddedResourceDecorator minimised"); //$NON-NLS-1$ //$NON-NLS-2$
		{
			Element link = createElement("a", "\u00A0"); //$NON-NLS-1$ //$NON-NLS-2$
			link.setAttribute("href", resUrl); //$NON-NLS-1$
			link.setAttribute("class", "embedded"); //$NON-NLS-1$ //$NON-NLS-2$
			link.setAttribute("style", "display: none;"); //$NON-NLS-1$ //$NON-NLS-2$
			span1.appendChild(link);
		}
		
		Element span2 = doc.createElement("span"); //$NON-NLS-1$
		span2.setTextContent("\u00A0"); //$NON-NLS-1$

		paragraph.appendChild(span);
		paragraph.appendChild(span1);
		paragraph.appendChild(span2);
		
		return paragraph;
	}
	
	/**
	 * Appends one row to the requirements CSV; the file is created on first use.
	 */
	public void writeRowToReqCSV(String... columns) throws Exception {
		writeRowToCSV(getCSVFile("migrated_requirements.csv"), columns);
	}
	
	public void writeRowToTraceCSV(String... columns) throws Exception {
		writeRowToCSV(getCSVFile("migrated_traces.csv"), columns);
	}

	public void writeRowToUsersAuditCSV(String... columns) throws Exception {
		writeRowToCSV(getCSVFile("migratedUsers.csv"), columns);
	}
	
	public void writeRowToTomcatUsersCSV(String... columns) throws Exception {
			writeRowToCSV(getCSVFile("importToTomcatUserRegistry.csv"), columns); //$NON-NLS-1$
	}
	
	/**
	 * Resolves filename inside the baseline location; a file missing there is created and its path
	 * recorded, so only files this run creates get listed.
	 */
	private File getCSVFile(String filename) throws Exception {
		String configDir = migratedData.getRequestData().getBaselineLocation(); 
		
		File file = new File(configDir, filename);
	
		//does the file exist
		if(!file.exists()) {			
			file.createNewFile();
			
			csvLocations.add(file.getAbsolutePath());
		}
		
		return file;
	}
	
	
	/**
	 * Opens the file in append mode for each row and joins the columns with commas, without
	 * quoting. For example, ("a", "b") writes "a,b" and a line separator, and zero columns write
	 * nothing. Write failures are logged, not thrown.
	 */
	private void writeRowToCSV(File filename, String... columns) {
			FileWriter writer = null;
			
			try {
				// The file is opened in append mode for every row
				writer =new FileWriter(filename, true);
				for(int i = 0; i < columns.length; i++) {
					writer.append(columns[i]);
					
					if(columns.length == i+1) {
						writer.append(newLine);
					} else {
						writer.append(",");
					}
				}
				
				writer.flush();
				writer.close();
			} catch (Exception e) {
				logger.error("Error writing to CSV file", e);
			}
	}
	
	/**
	 * Chooses the text color used by createSummaryItem.
	 */
	protected enum Status { Sucess, Warning, Failure };

}
