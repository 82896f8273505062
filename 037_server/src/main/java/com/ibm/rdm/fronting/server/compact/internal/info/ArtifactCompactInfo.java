/*
 * Holds an artifact's attributes for compact rendering and orders them for display. addAttribute
 * appends each attribute to a list and also indexes it by its sameAs URI when that URI is not
 * null; the type and primary text getters read only that index. getAttributes builds the display
 * order: attributes with a fixed rank come first, then mandatory ones by title, then optional ones
 * by title. Summary and full loading each run the superclass step before the artifact loader. The
 * preferred size is 600 by 600 for both the small and the large view.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.compact.internal.loader.ArtifactDataLoader;
import com.ibm.rdm.fronting.server.compact.internal.loader.ArtifactSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class ArtifactCompactInfo extends ResourceCompactInfo {

	private static final int ARTIFACT_PREFERRED_WIDTH = 600;
	private static final int ARTIFACT_PREFERRED_HEIGHT = 600;

	private static final int MAX_PRIMARY_TEXT_SUMMARY_LENGTH = 200;

	/**
	 * Keeps insertion order; each attribute with a non-null sameAs is also stored in
	 * attributesBySameAs.
	 */
	private List<AttributeValue> attributes = new Vector<AttributeValue>();
	private Map<String,AttributeValue> attributesBySameAs = new HashMap<String, AttributeValue>();
	
	/**
	 * Ranks for attributes that always lead the sorted list: the type attribute gets 1 and the
	 * artifact format gets 2, so type comes before format.
	 */
	private static Map<String,Integer> attributeOrdering = new HashMap<String, Integer>();
	
	static {
		attributeOrdering.put(RRMType.ofType.getURI(),1);
		attributeOrdering.put(RRMType.WellKnownTypes.ArtifactFormat.getNamespace(),2);
	}
	

	public void initialize(boolean summaryOnly, boolean large, String uri,
			Model resourceGraph, IInternalHttpServiceExecutionContext c, String contentType)
			throws Exception {

		super.initialize(summaryOnly, large, uri, resourceGraph, c, contentType);
	}
	
	protected void loadSummaryData(IInternalHttpServiceExecutionContext c)
		throws Exception {
		
		super.loadSummaryData(c);
		ArtifactSummaryDataLoader.getInstance(this).load(c);
	}
	
	public void loadFullData(IInternalHttpServiceExecutionContext c)
		throws Exception {
	
		super.loadFullData(c);
	
		ArtifactDataLoader.getInstance(this).load(c);
	}

	
	/**
	 * excluding must not be null, because Arrays.asList is called on it. An attribute is left out
	 * of the title sorts when its sameAs or url is in excluding, or when its sameAs has a fixed
	 * rank. Fixed-rank attributes are then added at the front even if excluding names them. For
	 * example, with type, format, Priority (mandatory) and Notes (optional) and nothing excluded,
	 * the result is type, format, Priority, Notes.
	 */
	public List<AttributeValue> getAttributes(String[] excluding) {

		List<String> exclude = Arrays.asList(excluding);
		
		List<AttributeValue> sortedMandatoryAttributes = new ArrayList<AttributeValue>();
		List<AttributeValue> sortedOptionalAttributes = new ArrayList<AttributeValue>();
		List<AttributeValue> fixedOrderAttributes = new ArrayList<AttributeValue>();
		
		List<AttributeValue> allAttributesSorted = new ArrayList<AttributeValue>();

		for(AttributeValue attribute : attributes) {



		String sameAs = attribute.getAttributeDefintionDetails().getSameAs();
		String url = attribute.getAttributeDefintionDetails().getUrl();
		
		
			boolean isMandatory = attribute.getAttributeDefintionDetails().isMandatory();

		    // all things being well, we just exclude based on what we are being asked to exclude, 
		    // but there is a fall back check as well
		    
		    boolean shouldExcludeFromSort = (sameAs != null && exclude.contains(sameAs)) ||
		    exclude.contains(url) || attributeOrdering.containsKey(sameAs);
		    
		    if(!shouldExcludeFromSort && isMandatory) {
		    	sortedMandatoryAttributes.add(attribute);
		    } else if(!shouldExcludeFromSort && !isMandatory) {
		    	sortedOptionalAttributes.add(attribute);
		    } 
		    
			if(attributeOrdering.containsKey(sameAs)) {
		    	fixedOrderAttributes.add(attribute);
		    }
		
		}
		
		Collections.sort(fixedOrderAttributes, new Comparator<AttributeValue>() {

			public int compare(AttributeValue o1, AttributeValue o2) {
				
				String o1SameAs = o1.getAttributeDefintionDetails().getSameAs();
				String o2SameAs = o2.getAttributeDefintionDetails().getSameAs();
				
				Integer o1Ordering = attributeOrdering.get(o1SameAs);
				Integer o2Ordering = attributeOrdering.get(o2SameAs);
				
				if(o1Ordering == null) {
					o1Ordering = 1000000;
				}

				if(o2Ordering == null) {
					o2Ordering = 1000000;
				}

				return o1Ordering.compareTo(o2Ordering);
			}
			
		
		});
		
		
		
		  // Ignores case, so "alpha" comes before "Beta"; Collections.sort is stable, so
		  // attributes with equal titles keep their insertion order.
		  Collections.sort(sortedMandatoryAttributes,new Comparator<AttributeValue>(){

				public int compare(AttributeValue o1, AttributeValue o2) {
					return o1.getAttributeDefintionDetails().getTitle().compareToIgnoreCase(o2.getAttributeDefintionDetails().getTitle());
				}});
				
				Collections.sort(sortedOptionalAttributes,new Comparator<AttributeValue>(){

					public int compare(AttributeValue o1, AttributeValue o2) {
						return o1.getAttributeDefintionDetails().getTitle().compareToIgnoreCase(o2.getAttributeDefintionDetails().getTitle());
					}});

				allAttributesSorted.addAll(fixedOrderAttributes);
				allAttributesSorted.addAll(sortedMandatoryAttributes);
				allAttributesSorted.addAll(sortedOptionalAttributes);
		
				return allAttributesSorted;
		
	}
	
	/**
	 * Creates new containers instead of clearing the old ones, so a list already returned by
	 * getAttributes() keeps its old contents.
	 */
	public void removeAttributes() {
		
		attributes = new Vector<AttributeValue>();
		attributesBySameAs = new HashMap<String, AttributeValue>();
	}
	
	public void addAttribute(AttributeValue attribute) {
		
		attributes.add(attribute);
		String sameAs = attribute.getAttributeDefintionDetails().getSameAs();
		if(sameAs != null) {
			// A later attribute with the same sameAs replaces the earlier one in the index, while
			// both stay in the list.
			attributesBySameAs.put(sameAs, attribute);
		}
	}
	
	/**
	 * Replaces only the list; attributesBySameAs is left as it was, so the well-known getters
	 * still answer from attributes added through addAttribute.
	 */
	public void setAttributes(List<AttributeValue> attributes) {
		this.attributes = attributes;
	}

	
	/**
	 * Reads the ofType attribute from the sameAs index; getTypeTitle does the same lookup but
	 * returns "" when the attribute is absent.
	 */
	public String getOfType() {
		AttributeValue av = getWellKnownAttribute(RRMType.ofType.getURI());
		return av.getValue().toString();
	}


	public String getTypeTitle() {
		AttributeValue av = getWellKnownAttribute(RRMType.ofType.getURI());
		return av == null?"":av.getValue().toString();
	}
	
	/**
	 * Newlines are replaced with <br> after summarising, adding three characters for each one, and
	 * the ellipsis test runs on the longer text. A 190-character summary with three newlines grows
	 * to 199 characters and gets no "...", while one with four newlines grows to 202 and does.
	 */
	public String getPrimaryTextSummary() {
		AttributeValue av = getWellKnownAttribute(RRMType.WellKnownTypes.PrimaryText.getNamespace());
		if(av == null)
			return "";
		
		String plainText = Formatter.summariseXhtml(av.getValue().toString(), MAX_PRIMARY_TEXT_SUMMARY_LENGTH);		
		String html = plainText.replace("\n", "<br>");
		if(html.length() >= MAX_PRIMARY_TEXT_SUMMARY_LENGTH) {
			html += "...";
		}
		return html;
	}
	
	private AttributeValue getWellKnownAttribute(String known) {
		
		return attributesBySameAs.get(known);
	}
	

	public List<AttributeValue> getAttributes() {
		return attributes;
	}

	/**
	 * Joins the inherited id and title fields; for example, id 12 and title Login give "12:
	 * Login".
	 */
	public String getCompactTitle() {
		return id + ": " + title;
	}
	
	
	public String getIconName() {
		return "unknown_obj.gif";
	}
	public String getFormatIconName() {
		return getIconName();
	}

	/**
	 * Joins getImagesUrl, which has no trailing slash, with the format icon name, so a subclass
	 * that overrides getFormatIconName or getIconName changes this URL.
	 */
	public String getFormatIconUrl() throws Exception {
		return getImagesUrl() + "/" + getFormatIconName();
	}

	public int getSmallPreferredWidth() {
		return ARTIFACT_PREFERRED_WIDTH;
	}

	public int getSmallPreferredHeight() {
		return ARTIFACT_PREFERRED_HEIGHT;
	}

	public int getLargePreferredWidth() {
		return ARTIFACT_PREFERRED_WIDTH;
	}

	public int getLargePreferredHeight() {
		return ARTIFACT_PREFERRED_HEIGHT;
	}

}
