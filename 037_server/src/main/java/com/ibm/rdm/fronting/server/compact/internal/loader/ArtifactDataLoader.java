/*
 * Builds the detailed compact view of an artifact: a static factory picks the loader subclass that
 * matches the runtime type of the info object, and load fills that same info in place. load
 * resolves the request URI, loads the artifact, then assembles the attribute list in four steps:
 * an entry for each of-type, one entry for each attribute value, a filter that keeps only
 * attributes of the artifact's first type, and empty entries for type attributes that have no
 * value. Repeated values of a multi-valued attribute are merged into one entry through a
 * MultiValueContext that lives for a single load.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.ArtifactCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeValue;
import com.ibm.rdm.fronting.server.compact.internal.info.CollectionCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.GlossaryCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.TermCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.TextCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.WrapperResourceCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.requirements.MultiValueAttributeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ArtifactDataLoader extends DataLoader<ArtifactCompactInfo> {
	
	/**
	 * Returns the appropriate data loader for the given info
	 */
	public static ArtifactDataLoader getInstance(ArtifactCompactInfo  info) {
		// The checks run in order and the first match wins. A null info, or any other info type,
		// falls through to null, so callers must check the result.
		if (info instanceof CollectionCompactInfo)
			return new CollectionDataLoader((CollectionCompactInfo)info);
		if (info instanceof TextCompactInfo)
			return new TextDataLoader((TextCompactInfo)info);
		if (info instanceof GlossaryCompactInfo)
			return new GlossaryDataLoader((GlossaryCompactInfo)info);
		if (info instanceof TermCompactInfo)
			return new TermDataLoader((TermCompactInfo)info);
		if (info instanceof WrapperResourceCompactInfo)
			return new WrapperResourceDataLoader((WrapperResourceCompactInfo)info);
		return null;
	}

	/**
	 * Shared with subclasses. load fills this object and returns the same instance rather than a
	 * copy.
	 */
	protected ArtifactCompactInfo info;


	protected ArtifactDataLoader(ArtifactCompactInfo info) {
		this.info = info;
	}

	
	public ArtifactCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {
		String resourceURI = CompactRenderer.getBaseRequestURI(context);
		// The artifact has to be loaded first because its of-type list and attribute values drive
		// every later step of loadAttributes.
		Artifact artifact = loadArtifact(context, resourceURI);
		loadAttributes(context, artifact);

		return info;
	}

	private void loadAttributes(IInternalHttpServiceExecutionContext context, Artifact artifact) throws Exception {
		info.removeAttributes();	// Safety net, unlikely to have any attributes
		
	    // A new context for each call keeps the merging of multi-valued attributes scoped to this
	    // one artifact.
	    MultiValueContext multiValueContext = new MultiValueContext(context);
		
		List<String> ofTypes = artifact.getOfTypeList();
		// Of-type entries are added before the regular attributes; a null from
		// buildOfTypeAttribute is skipped.
		for (String ofTypeUri : ofTypes) {
			AttributeValue av = buildOfTypeAttribute(context, ofTypeUri, info);
		    if (av != null)
			    info.addAttribute(av);
		}
		
	    for (Attribute attr : artifact.getAttrValList())
	    {
			loadAttribute(context, multiValueContext, attr);
	    }
	    
	    // Filtering runs only after all values are collected, so it sees the of-type entries and
	    // every merged multi-value entry.
	    Set<String> objectTypeAttributes = getObjectTypeAttributes(context, artifact);
	    // remove attributes assigned to the artifact that are not part of its type
   	    filterAttributes(info.getAttributes(), objectTypeAttributes);
   	    // Blanks are added after filtering, so only attributes of the type that are still missing
   	    // get an empty entry.
   	    populateBlankAttributes(context, info.getAttributes(), objectTypeAttributes);
	}

	private void loadAttribute(IInternalHttpServiceExecutionContext context, MultiValueContext multiValueContext,
			Attribute attr) throws Exception {
		String attrDef = attr.getAttrDef();
		AttributeDefinitionDetails ad = loadAttributeDefinition(context, attrDef);
		// An attribute whose definition cannot be loaded (null) is silently dropped from the view.
		if (ad != null) {
			loadAttribute(context, multiValueContext, attr, ad);
		}
	}

	private void loadAttribute(IInternalHttpServiceExecutionContext context, MultiValueContext multiValueContext,
			Attribute attr, AttributeDefinitionDetails ad) throws Exception {
		
		String value = attr.getAttrValue();
		
		String formattedValue = formatValue(context, attr, value);

		// The first value of a multi-valued definition creates the entry, keeping both the
		// formatted value and the raw value. Each later value appends its raw URI and rebuilds the
		// whole display string. For raw values a then b, the first call stores "A" with URI list
		// [a]; the second makes the list [a, b] and the value "A, B".
		if (ad.isMultiValued()) {
			AttributeValue attributeValue = multiValueContext.getMvAttribute(ad);
			if (attributeValue == null) {
				
				// Registering the entry in multiValueContext is what makes later values for the
				// same definition URL take the else branch.
				AttributeValue av = new AttributeValue(ad, formattedValue, value);
				mapAttribute(ad, av);
			    info.addAttribute(av);

			    multiValueContext.mapMvAttribute(ad, av);
			}
			else {
				attributeValue.getUriValues().add(value);
				String formattedMv = multiValueContext.formatMultiValue(attr, attributeValue);
				attributeValue.setValue(formattedMv);
			}			
		}
		else {
			
			AttributeValue av = new AttributeValue(ad, formattedValue);
			mapAttribute(ad, av);
		    info.addAttribute(av);
		}
	    
	}


	private void mapAttribute(AttributeDefinitionDetails ad,
			AttributeValue av) throws Exception {
		
		// Only a definition whose title equals this message is renamed, and its value gets the
		// info's format icon. The rename changes the definition object itself.
		if (Messages.ArtifactDataLoader_2.equals(ad.getTitle())) // internal changing attribute title
		{
			ad.setTitle(Messages.ArtifactDataLoader_3);
			av.setImage(info.getFormatIconUrl());
		}
	}

	/**
	 * Matches are collected first and removed afterwards, because removing from the list while
	 * iterating over it would throw ConcurrentModificationException.
	 */
	private void filterAttributes(List<AttributeValue> attributes, Set<String> objectTypeAttributes) throws Exception {
		List<AttributeValue> toRemove = new ArrayList<AttributeValue>();
		for (AttributeValue av : attributes) {
			if (!objectTypeAttributes.contains(av.getAttributeDefintionDetails().getUrl())) {

				String sameAs = av.getAttributeDefintionDetails().getSameAs();
				// An entry outside the type's attribute set is still kept when its definition is
				// sameAs the ofType property. This lets the of-type entries added earlier survive
				// the filter.
				boolean isOfType = sameAs != null && sameAs.equals(RRMType.ofType.getURI());
				if (!isOfType)
					toRemove.add(av);
			}
		}
		attributes.removeAll(toRemove);
	}
	
	/**
	 * Compares by definition URL. For type attributes {x, y, z} and existing entries for x and y,
	 * one entry with value "" is appended, for z.
	 */
	private void populateBlankAttributes(IInternalHttpServiceExecutionContext context, List<AttributeValue> attributes, Set<String> objectTypeAttributes) throws Exception {
		Set<String> infoAttributes = new HashSet<String>();
		for (AttributeValue infoAv : attributes)
		{
			infoAttributes.add(infoAv.getAttributeDefintionDetails().getUrl());
		}
		List<AttributeValue> blankAttributes = new ArrayList<AttributeValue>();
		for (String attribute : objectTypeAttributes) {
			if (!infoAttributes.contains(attribute))
			{
				AttributeDefinitionDetails add = loadAttributeDefinition(context, attribute);
				AttributeValue blankAttribute = new AttributeValue(add, ""); //$NON-NLS-1$
				blankAttributes.add(blankAttribute);
			}
		}
		attributes.addAll(blankAttributes);
	}
	
	private Set<String> getObjectTypeAttributes(IInternalHttpServiceExecutionContext context,
			Artifact artifact) throws Exception {
		
		// In case attributes from different types are used by an object (typically in cases 
		// where one type is a subclass of another - e.g. formal and informal requirements)
		// we'll use the attributes for the first type when filtering.
		
	    Set<String> typeAttributes;
		List<String> ofTypes = artifact.getOfTypeList();
		// A null or empty of-type list gives an empty set. Then filterAttributes drops every entry
		// except the of-type ones, and no blanks are added.
		if (ofTypes != null && ofTypes.size() > 0) {
			String ofType = ofTypes.get(0);
			typeAttributes = getAttributes(context, ofType);
		}
		else {
			typeAttributes = new HashSet<String>();
		}
		return typeAttributes;
	}
	
	/**
	 * Tracks the entry for each multi-valued definition, keyed by definition URL. The same
	 * multiValueSort map is passed to the sort helper on every call during one artifact load.
	 */
	private class MultiValueContext {
		private IInternalHttpServiceExecutionContext context;

		private Map<String, AttributeValue> multiValuedAttributes = new HashMap<String, AttributeValue>();
		private Map<String, Map<String, NodeValue>> multiValueSort = new HashMap<String, Map<String, NodeValue>>();
		
		public MultiValueContext(IInternalHttpServiceExecutionContext context) {
			this.context = context;
		}
		
		public void mapMvAttribute(AttributeDefinitionDetails add, AttributeValue av) {
			multiValuedAttributes.put(add.getUrl(), av);
		}

		public AttributeValue getMvAttribute(AttributeDefinitionDetails add) {
			return multiValuedAttributes.get(add.getUrl());
		}

		private String formatMultiValue(Attribute attr, AttributeValue attributeValue) throws Exception {
			
			// The sort runs before the join, so the output follows whatever order the helper
			// leaves in the URI list.
			sort(attr, attributeValue);
			
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<attributeValue.getUriValues().size(); i++) {
				if (i > 0)
					sb.append(", ");
				
				// Every accumulated value is formatted again with the attribute being added now,
				// not with the attribute it came from.
				String formattedVal = formatValue(context, attr, attributeValue.getUriValues().get(i));
				sb.append(formattedVal);
			}
			String s = sb.toString();
			s = s.replace(", ,", ", "); // remove any empty values
			return s;
		}

		private void sort(Attribute attr, AttributeValue attributeValue) {
			 String attrDef = attr.getAttrDef();
			 String value = attr.getAttrValue();

			 MultiValueAttributeHelper.sortMultiValueList(multiValueSort, attrDef, attributeValue.getUriValues(), value, context);
		}
	}
	




}
