package com.ibm.rdm.ba.ui.export.word;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.linking.ui.GlossaryOutgoingLinksHelper;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.ui.export.word.model.Paragraph;
import com.ibm.rdm.ui.export.word.model.Run;
import com.ibm.rdm.ui.export.word.model.Text;
import com.ibm.rdm.ui.export.word.model.WordDocument;
import com.ibm.rdm.ui.export.word.provider.WordExportProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Writes a glossary as a heading, then one block per term in case-insensitive name order.
 */
public class GlossaryDocWriter extends WordExportProvider {

	/**
	 * Write the terms of a glossary, sorted by name, to the document
	 * 
	 * @see com.ibm.rdm.ui.export.word.provider.WordExportProvider#writeResourceContents(com.ibm.rdm.repository.client.query.model.Entry, com.ibm.rdm.ui.export.word.model.WordDocument, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void writeResourceContents(Entry entry, WordDocument document,
			IProgressMonitor progressMonitor) {

		// Load up the glossary
		Resource resource = getResource(getURI(entry));
		Glossary glossary = GlossaryUtil.getGlossary(resource);
		
		// get term entries for sorting
		List<TermEntry> results = GlossaryUtil.getGlossaryTermEntries(glossary);
		
		// sort alphabetically
		Collections.sort(results, new Comparator<TermEntry>() {
			public int compare(TermEntry t1, TermEntry t2) {
				// Names are compared lower-cased, so "apple" sorts before "Banana"; a null name
				// would throw here.
				return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
			}
		});
		// Terms are loaded into the glossary's own resource set so they resolve alongside it.
		ResourceSet rs = resource.getResourceSet();
		// write term data into docx file 
		writeTerms(results,document,rs);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Document Writing Methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Write the contents of a glossary to the document
	 * @param results
	 * @param document
	 * @param rs
	 */
	protected void writeTerms(List<TermEntry> results, WordDocument document, ResourceSet rs) {
		Paragraph p = new Paragraph(document);
		document.add(p);
		p.setStyleProperty("Heading1"); //$NON-NLS-1$
		Run run = new Run(p);
		p.add(run);
		Text t = new Text(run, Messages.GlossaryDocWriter_Terms);
		// The blank paragraph is added before the heading text, which is fine because the text
		// lives in the run, not in document order.
		document.add(new Paragraph(document)); // blank line after heading
		run.add(t);
		List list = results;
		// An empty glossary gets a single bold "no terms" line under the heading instead of term
		// blocks.
		if(list.size()==0) {
			writeNoTerms(document);
			return;
		}
		for (int i=0; i< list.size(); i++) {
			// load term
			TermEntry termEntry = (TermEntry)list.get(i);
			Term term = getTerm(termEntry, rs);
			writeTerm(term, document);
					
			// add blank line after term info except for last term
			if (i < list.size() - 1) {
				writeSpacing(document);
			}
		}
	}	
	
	/**
	 * write the contents of a term
	 * @param term
	 * @param document
	 */
	static void writeTerm(Term term, WordDocument document) {
		Paragraph p = new Paragraph(document);
		document.add(p);
		p.setStyleProperty("Heading2"); //$NON-NLS-1$
		Run run = new Run(p);
		p.add(run);
		
		// write term name
		String termTitle = term.getName();
		Text t = new Text(run, termTitle);
		run.add(t);
		
		// write definition if present
		if (term.getDefinition() != null) {
			String def = ElementDescriptionHelper.toString(term.getDefinition());
			// A definition that is only whitespace is skipped together with its spacing line.
			if(def.trim().length()>0 ) {
				// add blank line after name
				writeSpacing(document); 
				writeTermAttribute(document,Messages.GlossaryDocWriter_Definition, def);
			}
		}
		
		// write status
		if (term.getStatus() != null){
		  writeSpacing(document);
		  writeTermAttribute(document,Messages.GlossaryDocWriter_Status, term.getStatus().getLiteral());
		}
		
		// write abbreviation if present
		if (term.getAbbreviation() != null && term.getAbbreviation().trim().length() > 0) {
			// add blank line after previous item
			writeSpacing(document);
			
			writeTermAttribute(document, Messages.GlossaryDocWriter_Abbreviation, term
					.getAbbreviation());
		}
		
		// write related terms - write comma separated list labelled Related Terms
		if (term.getRelatedTerms() !=null && term.getRelatedTerms().size()>0) {
			// Only link titles are written, joined by listAsString into one line.
			List links = new ArrayList();
			for (Link link: term.getRelatedTerms()) {
				links.add(link.getTitle());
			}
			// add blank line after previous item
			writeSpacing(document);
			
			writeTermAttributes(document, Messages.GlossaryDocWriter_Related_Terms, links);
		}
		
		// write synonyms - write comma separated list
		if (term.getSynonyms() !=null && term.getSynonyms().size() >0) {
			List links = new ArrayList();
			for (Link link: term.getSynonyms()) {
				links.add(link.getTitle());
			}
			// add blank line after previous item
			writeSpacing(document);
			
			writeTermAttributes(document, Messages.GlossaryDocWriter_Synonyms, links);
		}
		
		
		
	}



	/**
	 * helper to lazy load for the Term entry
	 * @param termEntry
	 * @param resourceSet - graph entry 
	 * @return
	 */
	protected Term getTerm(TermEntry termEntry, ResourceSet resourceSet) {
		// Returns null when the term's resource cannot be loaded; writeTerm would then throw on
		// the null term.
		Term term = null;
		URI termURI = URI.createURI(termEntry.getResourceURI());
		Resource res = resourceSet.getResource(termURI, true);
		if ( res != null && res.isLoaded()) {
			term = (Term)res.getContents().get(0);
		}
		return term;
	}


	/**
	 * write out message that no terms found
	 * @param document
	 */
	protected void writeNoTerms(WordDocument document) {
		Paragraph p = new Paragraph(document);
		document.add(p);
		// 720 twips is half an inch of indentation.
		p.setIndentation(720);
		Run run = new Run(p);
		p.add(run);
		// Attribute 1 is used as bold, matching the label runs in the attribute writers.
		run.addAttribute(1); // bold
		run.add(new Text(run,Messages.GlossaryDocWriter_No_Terms));
		
	}


	/**
	 * write out an attribute for a term. The bold label and the value,
	 * prefixed by a space, go into one indented paragraph, and an empty
	 * paragraph is added to the document.
	 * 
	 * @param document
	 * @param key
	 * @param value
	 */
	protected static void writeTermAttribute(WordDocument document, String key, String value) {
		// add attribute location: tabbed past the item it belongs to and bold
		Paragraph p = new Paragraph(document);
		document.add(p);
		p.setIndentation(720);
		Run run = new Run(p);
		p.add(run);
		run.addAttribute(1); // bold
		run.add(new Text(run,key));
		
		// This empty paragraph is added to the document after p, so it follows the attribute; the
		// value run is still appended to p.
		document.add(new Paragraph(document));
		run = new Run(p);
		p.add(run);
		// The leading space separates the value from the bold label in the same paragraph.
		Text t = new Text(run, RDMConstants.SPACE + value);
		run.add(t);		
	}
	
	/**
	 * write out a list of attributes for a term: the bold label and the
	 * comma separated values go into one indented paragraph
	 * @param document
	 * @param key - label for the attributes
	 * @param values - list of values separated by commas 
	 */	
	protected static void writeTermAttributes(WordDocument document, String key, List values) {
		// add attribute location: tabbed past the item it belongs to and bold
		Paragraph p = new Paragraph(document);
		document.add(p);
		p.setIndentation(720);
		Run run = new Run(p);
		p.add(run);
		run.addAttribute(1); // bold
		run.add(new Text(run,key));
		
		document.add(new Paragraph(document));
		run = new Run(p);
		p.add(run);
		// The values share one paragraph with the label, such as "Synonyms: a, b, c".
		Text t = new Text(run, RDMConstants.SPACE + listAsString(values));
		run.add(t);		
	}	

	/**
	 * convert a list into comma separated string
	 * @param values
	 * @return comma separated string
	 */
	protected static String listAsString(List values) {
		String list = ""; //$NON-NLS-1$
		// Separators are added only between items: ["a","b"] gives "a, b", and an empty list gives
		// "".
		for(ListIterator itr = values.listIterator(); itr.hasNext();) {
			list += itr.next();
			if(itr.hasNext()) {
				list +=","+RDMConstants.SPACE; //$NON-NLS-1$
			}
		}
		return list;
	}

	
	/**
	 * add a single blank line by creating an empty paragraph
	 * @param document
	 */
	protected static void writeSpacing(WordDocument document) {
		document.add(new Paragraph(document));
	}	
	
	public List<ILink> getOutgoingLinks(Entry entry) {
		Resource resource = getResource(getURI(entry));
		return GlossaryOutgoingLinksHelper.gatherLinks(resource, new HashMap<>());
	}
}
