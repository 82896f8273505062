package com.ibm.rdm.emf.document;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.BooleanAttribute;
import com.ibm.rdm.attribute.CollectionAttribute;
import com.ibm.rdm.attribute.DateAttribute;
import com.ibm.rdm.attribute.DecimalAttribute;
import com.ibm.rdm.attribute.EnumerationAttribute;
import com.ibm.rdm.attribute.FloatAttribute;
import com.ibm.rdm.attribute.IntegerAttribute;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.attribute.URIAttribute;
import com.ibm.rdm.attribute.impl.BooleanAttributeImpl;
import com.ibm.rdm.attribute.impl.CollectionAttributeImpl;
import com.ibm.rdm.attribute.impl.DateAttributeImpl;
import com.ibm.rdm.attribute.impl.DecimalAttributeImpl;
import com.ibm.rdm.attribute.impl.EnumerationAttributeImpl;
import com.ibm.rdm.attribute.impl.FloatAttributeImpl;
import com.ibm.rdm.attribute.impl.IntegerAttributeImpl;
import com.ibm.rdm.attribute.impl.StringAttributeImpl;
import com.ibm.rdm.attribute.impl.URIAttributeImpl;
import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.StyleFactory;
import com.ibm.rdm.attribute.style.ValidContentType;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.client.api.AttributeGroup;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.Messages;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.resource.attribute.style.AttributeGroupStyleResource;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.osgi.util.NLS;

/*
 * Utility to provide client access to Attributes.
 *
 */
public class AttributeUtil {

	/**
	 * The instance is created during class initialization, so its constructor runs init() before
	 * any static getter is called.
	 */
	private static final AttributeUtil INSTANCE = new AttributeUtil();
	private static ResourceSet resourceSet;
	private static boolean initialized = false;
	public static final String ATTRIBUTEGROUPSTYLEKEYPREFIX = "http://com.ibm.rdm.attribute.group.";

	private AttributeUtil() {
		init();
	}

	/**
	 * The initialized flag makes this run once; every extension maps to the attribute group style
	 * resource factory, so any URI loaded through this resource set is read as an attribute group
	 * style.
	 */
	private static void init() {
		if (!initialized) {
			// The flag is set before the resource set is built; this is not synchronized, so
			// concurrent first calls can still race.
			initialized = true;
			resourceSet = new CommonResourceSetImpl();
			Map<String, Object> extensionToFactoryMap = resourceSet
					.getResourceFactoryRegistry().getExtensionToFactoryMap();
			extensionToFactoryMap.put("*",
					AttributeGroupStyleResource.Factory.INSTANCE);
		}
	}

	/**
	 * Retrieve the shared instance of the attribute utility.
	 * 
	 * @return
	 */
	public static AttributeUtil getInstance() {
		init();
		return INSTANCE;
	}

	/**
	 * Retrieve the resource set which can be used to load Attributes.
	 * 
	 * @return
	 */
	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	/**
	 * Retrieve the attribute group style resource from the resource set.
	 * 
	 * @param URI
	 *            of the style
	 * @return
	 */
	public AttributeGroupStyleResource getAttributeGroupStyleResource(
			URI uri) {
		// The cast assumes the "*" factory registered in init() produced the resource; a resource
		// set entry made by another factory would fail here with ClassCastException.
		return (AttributeGroupStyleResource) getResourceSet().getResource(uri, true);
	}

	/**
	 * Retrieve the attribute group style for the given entry.
	 * 
	 * @param Entry
	 *            for the style
	 * @return - returns the style, null of no style has been set
	 */
	public AttributeGroupStyle getAttributeGroupStyle(StyleEntry groupStyleEntry) {
		URI uri = URI.createURI(groupStyleEntry.getUrl().toString());
		AttributeGroupStyleResource attributeGroupStyleResource = getAttributeGroupStyleResource(uri);
		return attributeGroupStyleResource.getAttributeGroupStyle();
	}

	/**
	 * Return the content type for the given resource
	 * 
	 * @param Resource
	 *            to check
	 * @return Content Type
	 */
	public String getContentType(Resource repositoryClientResource) {
		return ProjectUtil.getInstance().getContentType(
				repositoryClientResource.getURL());
	}

	/**
	 * Check to see if the given resource is a 'requirement' resource.
	 * 
	 * @param Resource
	 *            to check
	 * @return true if the resource is a requirement
	 */
	public boolean isRequirementResource(Resource repositoryClientResource) {
		return getContentType(repositoryClientResource)
				.equals(MimeTypeRegistry.REQUIREMENT.getMimeType());
	}


	/**
	 * Validate a value vs. an Attribute type.
	 * @param value
	 * @param typeLiteral
	 * @return null if not valid, otherwise the value in its valid form
	 */
	public String validValueForType(String value, String typeLiteral) {
		// Returns null for an unparseable value and also for ENUM, COLLECTION and FLOAT, which are
		// never accepted here; the empty string is always accepted unchanged regardless of type.
		String validatedValue = null;
		if (value == null) return null;
		if (value.equals("")) return "";
		try {
			// The case numbers are AttributeType ordinal values; an unknown literal makes get()
			// return null and the NullPointerException is caught below as "invalid".
			switch (AttributeType.get(typeLiteral).getValue()) {
			case 0: // ENUM, superclass for literals
				return null;
			case 4: // BOOLEAN
				// Accepts t/true/y/yes and f/false/n/no in any case and normalizes to "true" or
				// "false"; anything else leaves the result null.
				if (value.equalsIgnoreCase("t"))
					validatedValue="true";
				else if (value.equalsIgnoreCase("true"))
					validatedValue="true";
				else if (value.equalsIgnoreCase("y"))
					validatedValue="true";
				else if (value.equalsIgnoreCase("yes"))
					validatedValue="true";
				else if (value.equalsIgnoreCase("f"))
					validatedValue="false";
				else if (value.equalsIgnoreCase("false"))
					validatedValue="false";
				else if (value.equalsIgnoreCase("n"))
					validatedValue="false";
				else if (value.equalsIgnoreCase("no"))
					validatedValue="false";
				break;
			case 8: // COLLECTION
				break;
			case 2: // DATE
				// The date is parsed then reformatted in MEDIUM style, so "3/15/09" comes back in
				// the locale's medium form rather than as typed.
				XMLGregorianCalendar date = getCalendarDate(value);
				if (date != null)
					validatedValue=getCalendarDateString(date);
				break;
			case 5: // DECIMAL
				// Parsed as a double, so "1" becomes "1.0" and very long decimals lose precision.
				validatedValue=Double.valueOf(value).toString();
				break;
			case 6: // FLOAT
				break;
			case 3: // INTEGER
				// Values outside the int range throw NumberFormatException and are reported as
				// invalid.
				validatedValue=Integer.valueOf(value).toString();
				break;
			case 7: // URI
				if (!value.startsWith("http://") && !value.startsWith("https://"))
					value = "http://" + value;
				validatedValue=URI.createURI(value).toString();
				break;
			case 1: // STRING
				validatedValue = value;
				break;
			}
		} catch (Exception e) {
			return null;
		}
		return validatedValue;
	}

	/**
	 * Get simple date string for a calendar value.
	 * @param value an XMLGregorianCalendar
	 * @return date string for value in the medium date format
	 */
	public static String getCalendarDateString(Object value) {
		// Only year, month and day are copied; the time of day comes from the current clock since
		// the Calendar was not cleared, but the MEDIUM format shows the date only.
		XMLGregorianCalendar calendar = (XMLGregorianCalendar) value;
		Calendar utilCal = Calendar.getInstance();
		// XMLGregorianCalendar months run 1 to 12 while Calendar months are zero-based, hence the
		// minus one.
		utilCal.set(calendar.getYear(), calendar.getMonth()-1,calendar.getDay());
		Date date = utilCal.getTime();
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return dateFormat.format(date);
	}

	/**
	 * Return the string describing the form the attribute value should be in
	 * @param value
	 * @param typeLiteral
	 * @return
	 */
	public String invalidValueForTypeMessage(String value, String typeLiteral) {
		// For ENUM this returns null before building a message; COLLECTION and FLOAT fall through
		// with an empty form.
		String form = new String();
		switch (AttributeType.get(typeLiteral).getValue()) {
		case 0: // ENUM, superclass for literals
			return null;
		case 4: // BOOLEAN
			form = MessageFormat.format(Messages.AttributeUtil_True_Or_False, "true", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 8: // COLLECTION
			break;
		case 2: // DATE
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			// Shows the locale's actual MEDIUM pattern when the format is a SimpleDateFormat,
			// otherwise a fixed hint.
			if (dateFormat instanceof SimpleDateFormat)
				form = ((SimpleDateFormat)dateFormat).toLocalizedPattern();
			else
				form = "mm/dd/yyyy";
			break;
		case 5: // DECIMAL
			form = Messages.AttributeUtil_Decimal;
			break;
		case 6: // FLOAT
			break;
		case 3: // INTEGER
			form = Messages.AttributeUtil_Int;
			break;
		case 7: // URI
			form = Messages.AttributeUtil_URL;
			break;
		case 1: // STRING
			form = "All strings are valid, program error.";
			break;
		}
		return NLS.bind(Messages.AttributeUtil_IncorrectForm, new String[] {value, form});
	}
	/**
	 * Check to see if a groupID is unique to a project
	 * 
	 * @param groupID
	 *            the AttributeGroupStyle identifier to be tested for uniqueness
	 * @param project
	 *            to check in
	 * @return true if the groupID is unique
	 */
	public boolean isGroupIDUnique(String groupID, Project project) {

		// The group id is unique only if no group exists under its full prefixed namespace in the
		// project.
		List<AttributeGroup> attributeGroups = AttributeGroupStyleQueryManager
				.getInstance()
				.getByKey(getNamespace(groupID), project);
		if (attributeGroups.size() > 0)
			return false;
		else
			return true;
	}

	/**
	 * Gets the full Namespace for a StyleID
	 * 
	 * @return namespace
	 */
	public String getNamespace(String groupID) {
		return ATTRIBUTEGROUPSTYLEKEYPREFIX.concat(groupID);
	}

	/**
	 * Add an AttributeGroup to an Element. Does not add default values.
	 * 
	 * @param namespace
	 * @param element
	 * @return true if group was added
	 */
	public boolean addAttributeGroup(String attributeGroupStyleNamespace, Element element) {

		com.ibm.rdm.attribute.AttributeGroup attributeGroup = AttributeFactory.eINSTANCE
				.createAttributeGroup();
		attributeGroup.setKey(attributeGroupStyleNamespace);
		element.getAnnotations().add(attributeGroup);

		return true;
	}

	/**
	 * Remove an AttributeGroup and its attributes from element
	 * 
	 * @param namespace
	 * @param element
	 * @return true if group was removed
	 */
	public boolean removeAttributeGroup(String attributeGroupStyleNamespace, Element element) {

		// Every group with the given key is removed, so duplicates are all handled; the loop
		// iterates a separate set, so removing from the annotation list does not break iteration.
		Boolean isRemoved = false;
		Set<com.ibm.rdm.attribute.AttributeGroup> attributeGroups = getAttributeGroups(element);
		
		for (com.ibm.rdm.attribute.AttributeGroup attributeGroup : attributeGroups) {
			if (attributeGroup.getKey().equals(attributeGroupStyleNamespace)) {
				element.getAnnotations().remove(attributeGroup);
				removeAttributes(attributeGroupStyleNamespace, element);
				isRemoved = true;
			}
		}

		return isRemoved;
	}

	/**
	 * The attribute groups among the element's annotations, in a set of its own.
	 * 
	 * @param element
	 * @return the attribute groups of the element
	 */
	public static Set<com.ibm.rdm.attribute.AttributeGroup> getAttributeGroups(Element element) {
		Set<com.ibm.rdm.attribute.AttributeGroup> attributeGroups = new LinkedHashSet<com.ibm.rdm.attribute.AttributeGroup>();
		for (Annotation annotation : element.getAnnotations()) {
			if (annotation instanceof com.ibm.rdm.attribute.AttributeGroup) {
				attributeGroups.add((com.ibm.rdm.attribute.AttributeGroup) annotation);
			}
		}
		return attributeGroups;
	}

	/**
	 * The attributes among the element's annotations, in a set of its own.
	 * 
	 * @param element
	 * @return the attributes of the element
	 */
	public static Set<Attribute> getAttributes(Element element) {
		Set<Attribute> attributes = new LinkedHashSet<Attribute>();
		for (Annotation annotation : element.getAnnotations()) {
			if (annotation instanceof Attribute) {
				attributes.add((Attribute) annotation);
			}
		}
		return attributes;
	}

	/**
	 * Remove the attributes of an AttributeGroup from element: those whose key is the group's
	 * namespace followed by '#'.
	 * 
	 * @param attributeGroupStyleNamespace
	 * @param element
	 */
	public void removeAttributes(String attributeGroupStyleNamespace, Element element) {
		String prefix = attributeGroupStyleNamespace + "#"; //$NON-NLS-1$
		for (Iterator<Annotation> iter = element.getAnnotations().iterator(); iter.hasNext();) {
			Annotation annotation = iter.next();
			if (annotation instanceof Attribute && !(annotation instanceof com.ibm.rdm.attribute.AttributeGroup)
					&& ((Attribute) annotation).getKey() != null && ((Attribute) annotation).getKey().startsWith(prefix)) {
				iter.remove();
			}
		}
	}

	/**
	 * Update AttributeGroups, adding them if new, removing them if not in new list
	 * 
	 * @param annotations
	 * @param entries
	 * @return the result of adding the new attribute groups
	 */
	public boolean updateAll(EList<Annotation> annotations, Collection<StyleEntry> entries) {
		boolean isUpdated = false;
		// The removal result is overwritten, so the return value reflects only whether groups were
		// added, as the doc says.
		isUpdated = removeAttributesAndAttributeGroups(entries, annotations);
		isUpdated = addAllAttributeGroups(annotations, entries);
		return isUpdated;
	}

	/**
	 * Loop through all the attributes and groups of all valid entries. And remove 
	 * the attributes and groups which do not have a matching entry in selected list.
	 * @param entries - the list of selected entries.
	 */
	private boolean removeAttributesAndAttributeGroups(
			Collection<StyleEntry> entries, EList<Annotation> annotations) {
		
		boolean isAnnotationListChanged = false;
		// With no entries selected, every attribute is dropped, but groups that are not attributes
		// stay.
		if (entries.isEmpty())
		{
			isAnnotationListChanged = removeAllAttributesAndAttributeGroups(annotations);
			return isAnnotationListChanged;
		}
		
		//loop through all the annotations and remove the ranks and groups 
		//that are not in the select list.
		for (ListIterator<Annotation> iter = annotations.listIterator(); iter.hasNext();)
		{
			Annotation annotation = iter.next();
			// Only attributes whose group id is not among the entry ids are removed; any other
			// annotation stays.
			if (annotation instanceof Attribute && !contains(entries, annotation))
			{
				iter.remove();
				isAnnotationListChanged = true;
			}
		}
		
		return isAnnotationListChanged;
	}

	private boolean removeAllAttributesAndAttributeGroups(
			EList<Annotation> annotations) {
		boolean isAnnotationListChanged = false;
		//loop through all the annotations and remove every attribute and group
		for (ListIterator<Annotation> iter = annotations.listIterator(); iter.hasNext();)
		{
			Annotation annotation = iter.next();
			if (annotation instanceof Attribute)
			{
				iter.remove();
				isAnnotationListChanged = true;
			}
		}
		
		return isAnnotationListChanged;
	}

	/**
	 * Loop through the list of attributeGroups and return the ids of all entries
	 * @param entries 
	 * @return list of attributeGroupIDs from entries
	 */
	private Set<String> getAttributeGroupStyleEntryIDs(
			Collection<StyleEntry> entries) {
		Set<String> entryIDs = new HashSet<String>();
		for (StyleEntry entry : entries)
			entryIDs.add(entry.getID());
		
		return entryIDs;
	}
	
	/**
	 * 
	 * @param annotation which is an instance of Attribute
	 * @return the key of attribute/rank 
	 */
	private String getAttributeKey(Annotation annotation) {
		String key = null;
		if (annotation instanceof Attribute)
		{
			key = ((Attribute)annotation).getKey();
			key = getKey(key);
		}
		return key;
	}
	
	private String getKey(String keyURL) {
		// A key "prefix.Group#attr" first loses "#attr", then everything up to the last dot,
		// giving "Group"; keys without either marker pass through unchanged.
		int indexOfHash = keyURL.lastIndexOf('#');
		if (indexOfHash != -1)
		{
			keyURL = keyURL.substring(0, indexOfHash);
		}
		int indexOfLastDot = keyURL.lastIndexOf('.');
		if (indexOfLastDot !=  -1) {
			keyURL = keyURL.substring(indexOfLastDot+1);
		}
		return keyURL;
	}
	
	/**
	 * 
	 * @param annotations
	 * @return every annotation cast to an attribute
	 */
	public List<Attribute> getAttributes(EList<Annotation> annotations)
	{
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (Annotation annotation : annotations)
		{
				// Every element is cast, so a list holding any non-Attribute annotation throws
				// ClassCastException.
				attributes.add((Attribute)annotation);
		}
		return attributes;
	}
	
	/**
	 * Loop through all the attributeGroups that are part of the selected list and add them
	 * to the annotations list. If a group with same ID is already present then do not add the annotation.
	 * @param entries
	 * @return
	 */
	private boolean addAllAttributeGroups(EList<Annotation> annotations,
			Collection<StyleEntry> entries) {
		
		boolean isAnnotationListChanged = false;
		if (entries.isEmpty())
			{
			return isAnnotationListChanged;
		}

		com.ibm.rdm.attribute.AttributeGroup newAttributeGroup = null;
		for (StyleEntry entry : entries)
		{
			// A group is added only when no existing group key ends with the entry id, so an entry
			// already present is not duplicated and its defaults are not reapplied.
			if (!contains(annotations, entry))
			{
				newAttributeGroup = createAttributeGroup(entry);
				annotations.add(newAttributeGroup);
				// Defaults are added after the group so the new attributes follow their group in
				// the annotation list.
				addDefaultAttributes(annotations, entry, newAttributeGroup);
				isAnnotationListChanged = true;
			}
		}
		
		return isAnnotationListChanged;
	}

	/**
	 * 
	 * @param annotations
	 * @param entry
	 * @param attributeGroup  add attributes (ranks) with default values to annotations
	 */
	private void addDefaultAttributes(EList<Annotation> annotations, StyleEntry entry,
			com.ibm.rdm.attribute.AttributeGroup attributeGroup) {
		URI uri = URI.createURI(entry.getUrl().toString());
		AttributeGroupStyleResource group = getAttributeGroupStyleResource(uri);
		EList<AttributeStyle> attributeStyles = group.getAttributeGroupStyle().getAttributeStyles();
		
		String attributeDefault = null;
		EnumerationLiteralStyle enumerationLiteralDefault = null;
		for (AttributeStyle attributeStyle : attributeStyles)
		{
			attributeDefault = null;
			// Enumeration defaults come from the default literal's id; other types use the raw
			// default string, and styles with no default get no attribute.
			if (attributeStyle instanceof EnumerationAttributeStyle) {
				enumerationLiteralDefault = ((EnumerationAttributeStyle)attributeStyle).getDefault();
				if (enumerationLiteralDefault != null)
					attributeDefault = enumerationLiteralDefault.getId();
			} else {
				attributeDefault = attributeStyle.getDefaultValue();
			}
			if (attributeDefault != null)
			{
				Attribute attribute = createAttribute(attributeGroup.getKey(), entry, attributeStyle);
				annotations.add(attribute); 
			}
		}
	}
	
	/**
	 * @param attributeGroupStyle
	 * @param validContentTypeToMatch
	 * @return the ValidContentType that matches the content type name or null
	 * if not found
	 */
	public ValidContentType getValidContentType(
			AttributeGroupStyle attributeGroupStyle,
			String validContentTypeToMatch) {
		// Content types not in the valid list are matched as the wrapper type.
		validContentTypeToMatch = checkForWrapperType(validContentTypeToMatch);
		for (Iterator iterator = attributeGroupStyle.getValidContentTypes().iterator(); iterator.hasNext();) {
			ValidContentType validContentType = (ValidContentType) iterator
					.next();
			if (validContentType.getName().equals(validContentTypeToMatch)) {
				return validContentType;
			}
		}
		return null;
	}
	
	/**
	 * Returns true if the style applies (or is globally applicable)
	 * to the specified content type and is a default style.
	 * 
	 * @param styleEntry
	 * @param contentType
	 * @return
	 */
	public Boolean isStyleDefaultFor(StyleEntry styleEntry, String contentType) {
		// When the entry carries its content type lists, the answer comes from the entry alone;
		// only when it has none is the style resource loaded to decide.
		if (styleEntry.getValidContentTypes() != null) {
			List<String> validContentTypeDefaults = styleEntry.getValidContentTypeDefaults();
			if (validContentTypeDefaults != null && validContentTypeDefaults.contains(contentType)) {
				return true;
			}
		}
		else {
			URI styleURI = URI.createURI(styleEntry.getUrl().toString());
			AttributeGroupStyleResource styleResource = getAttributeGroupStyleResource(styleURI);
			ValidContentType validContentType = getValidContentType(styleResource.getAttributeGroupStyle(), contentType);
			if (validContentType == null) {
				return false;
			}
			return validContentType.isDefault();
		}
		return false;
	}
	
	/**
	 * Checks to see if the selected list which represents all the selected attriubteGroupStyleEntries
	 * contains the given annotation.
	 * @param entries - list of attributeGroupStyleEntries
	 * @param annotation to be checked if present in list
	 * @return true if the annotation is part of this  
	 */
	private boolean contains(Collection<StyleEntry> entries, Annotation annotation) {
		if (annotation instanceof Attribute) {
				// Compares the group part of the attribute key (between the last dot and '#') with
				// the entry ids.
				return getAttributeGroupStyleEntryIDs(entries).contains(getAttributeKey(annotation));
		}
		return false;
	}
	
	/**
	 * Checks to see a styleEntry is part of the list of annotations
	 * 
	 * @param annotations:
	 *            the list to look through
	 * @param styleEntry:
	 *            the style to find
	 * @return whether or not a annotation list contains an attributeGroup
	 *         selected
	 */
	public boolean contains(Collection<Annotation> annotations, StyleEntry entry) {
		// Matches on the key suffix after the last dot, so an entry id that itself contains a dot
		// never matches.
		return getAttributeGroupKeys (annotations).contains(entry.getID());
	}
	
	/**
	 * @param annotations
	 * @return the set of AttributeGroupStyle key (suffixes - ex - ID) from attributes
	 */
	public Set<String> getAttributeGroupKeys(Collection<Annotation> annotations) {
		Set<String> entryIDs = new HashSet<String>();
		for (Annotation annotation : annotations) {
			if (annotation instanceof com.ibm.rdm.attribute.AttributeGroup) {
				String key = getKey(((com.ibm.rdm.attribute.AttributeGroup)(annotation)).getKey());
				entryIDs.add(key);
			}
		}
		return entryIDs;
	}

	/**
	 * Get the attribute group style by the suffix add to 
	 * ATTRIBUTEGROUPSTYLEKEYPREFIX
	 * 
	 * @param attributeGroupKeySuffix
	 * @param project
	 * @return the AttributeGroupStyle or null if it does not exist
	 * @throws IOException 
	 */
	public AttributeGroupStyle getAttributeGroupStyle(
			String attributeGroupKeySuffix, Project project) throws IOException {
		
		return AttributeGroupStyleQueryManager.getInstance().getStyle(
				ATTRIBUTEGROUPSTYLEKEYPREFIX + attributeGroupKeySuffix, project);
	}
	
	/**
	 * Set an attribute value. Adds a attributeGroup to the element if it is not present
	 * @param group  
	 * @param name
	 * @param value
	 * @param attributeGroupStyle
	 * @param annotations
	 * @return true if the attribute was created and set, else false
	 */
	public boolean setAttributeValue(String group, String name, String value, AttributeGroupStyle attributeGroupStyle, EList<Annotation> annotations) {
		
		Map<String, com.ibm.rdm.attribute.AttributeGroup> groups = mapAttributeGroups(annotations, attributeGroupStyle);
		Map<String, Attribute> attributes = mapAttributes(annotations, attributeGroupStyle);
		
		// The group map is keyed by the suffix after the last dot, so a group name containing a
		// dot is never found and a second group would be added.
		if (!groups.containsKey(group)) {				
			com.ibm.rdm.attribute.AttributeGroup attrGroup = createAttributeGroup (group);
			annotations.add(attrGroup);
		}
		
		AttributeStyle attributeStyle = findAttributeStyle(name,attributeGroupStyle);
		if (attributeStyle == null)
			return false;
		
		// Attribute keys have the form prefix + group + "#" + style id, matching those built by
		// the entry-based creator.
		String attributeKey = getAttributeKey(group, attributeStyle.getId());
		Attribute attribute = attributes.get(attributeKey);
		if (attribute == null) {
			// Types without a case in the type-only creator, such as COLLECTION and FLOAT, yield
			// null here, and nothing is added to the annotations.
			attribute = createAttribute(attributeKey, attributeStyle.getType());
			if (attribute == null)
				return false;
			annotations.add(attribute);
		}
		setAttribute(attribute, value, attributeStyle);
		return true;
			
	}

	private AttributeStyle findAttributeStyle(String id, AttributeGroupStyle attributeGroupStyle) {
		AttributeStyle attributeStyle = null;
		for (AttributeStyle style : attributeGroupStyle.getAttributeStyles()) {
			// The lookup is by display name, not id, so callers pass the name shown to users.
			if (id.equals(style.getDisplayName())) {
				attributeStyle = style;
				break;
			}
		}
		
		return attributeStyle;
	}
	
	private void setAttribute(Attribute attribute, String value, AttributeStyle style) {
		AttributeType type = style.getType();
		switch (type.getValue()) {
		case 1: // STRING
			((StringAttribute)attribute).setValue(value);
			break;		
		case 4: // BOOLEAN
			((BooleanAttribute)attribute).setValue(Boolean.valueOf(value));
			break;
		case 3: // INTEGER
			((IntegerAttribute)attribute).setValue(Integer.valueOf(value));
			break;
		case 5: // DECIMAL
			((DecimalAttribute)attribute).setValue(BigDecimal.valueOf(Double.parseDouble(value)));
			break;
		case 2: // DATE
			((DateAttribute)attribute).setValue(getCalendarDate(value));
			break;
		case 7: // URI
			((URIAttribute)attribute).setValue(value);
			break;
		case 0: // ENUM
			setLiteralAttribute((EnumerationAttribute)attribute, value, (EnumerationAttributeStyle)style);
			break;
		}
	}

	private void setLiteralAttribute(EnumerationAttribute attribute, String value,
			EnumerationAttributeStyle attributeStyle) {
		// match the display name first, then fall back to the literal id
		String literalID = null;
		// Display names are matched first; if none match, the value is accepted as a literal id;
		// if neither matches, the value is set to null.
		for (EnumerationLiteralStyle enumerationLiteralStyle : attributeStyle.getLiterals()) {
			if (value.equals(enumerationLiteralStyle.getDisplayName())) {
				literalID = enumerationLiteralStyle.getId();
				break;
			}
		}
		if (literalID == null) {
			for (EnumerationLiteralStyle enumerationLiteralStyle : attributeStyle.getLiterals()) {
				if (value.equals(enumerationLiteralStyle.getId())) {
					literalID = value;
					break;
				}
			}
		}
		attribute.setValue(literalID);
	}
	
	private Attribute createAttribute(String key, AttributeType type) {
		Object o = null;
		
		switch (type.getValue()) {
		case 1: // STRING
			o = AttributeFactory.eINSTANCE.createStringAttribute();
			break;		
		case 4: // BOOLEAN
			o = AttributeFactory.eINSTANCE.createBooleanAttribute();
			break;
		case 3: // INTEGER
			o = AttributeFactory.eINSTANCE.createIntegerAttribute();
			break;
		case 5: // DECIMAL
			o = AttributeFactory.eINSTANCE.createDecimalAttribute();
			break;
		case 7: // URI
			o = AttributeFactory.eINSTANCE.createURIAttribute();
			break;
		case 2: // DATE
			o = AttributeFactory.eINSTANCE.createDateAttribute();
			break;
		case 0: // ENUM
			o = AttributeFactory.eINSTANCE.createEnumerationAttribute();
			break;
		}
		
		if (o != null)
			((Attribute)o).setKey(key);
		
		return (Attribute)o;
	}
	
	private Attribute createAttribute(String groupKey, StyleEntry entry, AttributeStyle style) {
		Object o = null;
		int typeValue = style.getType().getValue();
		
		String defaultValue = style.getDefaultValue();
		
		switch (typeValue) {
		case 1: // STRING
			StringAttribute stringAttribute = AttributeFactory.eINSTANCE.createStringAttribute();
			if (defaultValue != null)
				stringAttribute.setValue(defaultValue);
			o=stringAttribute;
			break;		
		case 4: // BOOLEAN
			BooleanAttribute booleanAttribute = AttributeFactory.eINSTANCE.createBooleanAttribute();
			if (defaultValue != null)
				booleanAttribute.setValue(Boolean.valueOf(defaultValue));
			o=booleanAttribute;
			break;
		case 3: // INTEGER
			IntegerAttribute integerAttribute = AttributeFactory.eINSTANCE.createIntegerAttribute();
			if (defaultValue != null)
				integerAttribute.setValue(Integer.valueOf(defaultValue));
			o=integerAttribute;
			break;
		case 5: // DECIMAL
			DecimalAttribute decimalAttribute = AttributeFactory.eINSTANCE.createDecimalAttribute();
			if (defaultValue != null) {
				Double val = Double.valueOf(defaultValue);
				decimalAttribute.setValue(BigDecimal.valueOf(val));
			}
			o=decimalAttribute;
			break;
		case 6: // FLOAT
			FloatAttribute floatAttribute = AttributeFactory.eINSTANCE.createFloatAttribute();
			if (defaultValue != null)
				floatAttribute.setValue(Float.parseFloat(defaultValue));
			o=floatAttribute;
			break;
		case 7: // URI
			URIAttribute uriAttribute = AttributeFactory.eINSTANCE.createURIAttribute();
			if (defaultValue != null)
				uriAttribute.setValue(defaultValue);
			o=uriAttribute;
			break;
		case 2: // DATE
			DateAttribute dateAttribute = AttributeFactory.eINSTANCE.createDateAttribute();
			if (defaultValue != null) {
				XMLGregorianCalendar date = getCalendarDate(defaultValue);
				dateAttribute.setValue(date);
			}
			o=dateAttribute;
			break;
		case 0: // ENUM
			EnumerationAttribute enumerationAttribute = AttributeFactory.eINSTANCE.createEnumerationAttribute();
			if (style instanceof EnumerationAttributeStyle) {
				EnumerationLiteralStyle default1 = ((EnumerationAttributeStyle)style).getDefault();
				if (default1 != null)
					enumerationAttribute.setValue(default1.getId());
			}
			o=enumerationAttribute;
			break;
		case 8: // COLLECTION
			CollectionAttribute collectionAttribute = AttributeFactory.eINSTANCE.createCollectionAttribute();
			if (defaultValue != null) {
				collectionAttribute.setValue(defaultValue);
			}
			o = collectionAttribute;
			break;
		}
		
		if (o != null) {
			// The key is the group key, '#', then the style id; convertToRDF depends on exactly
			// one '#' in it.
			String key = groupKey + "#" + style.getId();
			((Attribute)o).setKey(key);
		}
		
		return (Attribute)o;
	}
	
    /**
     * Converts a date string in one of the locale's date formats into an XMLGregorianCalendar
     * @param s the date string
     * @return XMLGregorianCalendar, or null if the string cannot be parsed
     */
	public XMLGregorianCalendar getCalendarDate(String s) {
		XMLGregorianCalendar date = null;
		Date utildate = null;
		
		
		// An empty string yields null without trying any format; a null argument would throw here.
		if (s.length() == 0) {
			return null;
		}
		
		try {
			date = DatatypeFactory.newInstance().newXMLGregorianCalendar();
		} catch (DatatypeConfigurationException e1) {
			return null;
		}
		
		try {
			utildate = parseDate(s, DateFormat.SHORT);
			if (utildate == null) 
				return null;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(utildate);
			date.setYear(calendar.get(Calendar.YEAR));
			// Calendar months are zero-based but XMLGregorianCalendar months run 1 to 12, so
			// January (0) is stored as 1.
			date.setMonth(calendar.get(Calendar.MONTH) + 1);
			date.setDay(calendar.get(Calendar.DATE));
		} catch (IllegalArgumentException e) {
			return null;
		}
        return date;
    }
	
	/**
	 * Tries the SHORT, MEDIUM, LONG and FULL date formats in turn.
	 * 
	 * @param s string of date
	 * @param style unused
	 * @return date or null if not parseable into a date object
	 */
	private Date parseDate(String s, int style) {
		// Formats are tried from SHORT to FULL in the default locale; the first that parses wins.
		// The style parameter is ignored.
		DateFormat dateFormat = DateFormat
				.getDateInstance(DateFormat.SHORT);
		Date date;
		try {
			date = dateFormat.parse(s);
		} catch (ParseException e) {
			dateFormat = DateFormat
			.getDateInstance(DateFormat.MEDIUM);
			try {
				date = dateFormat.parse(s);
			} catch (ParseException e1) {
				dateFormat = DateFormat
				.getDateInstance(DateFormat.LONG);
				try {
					date = dateFormat.parse(s);
				} catch (ParseException e2) {
					dateFormat = DateFormat
					.getDateInstance(DateFormat.FULL);
					try {
						date = dateFormat.parse(s);
					} catch (ParseException e3) {
						date = null;
					}
				}
			}
		}
		return date;
	}
	
	/**
	 * Create an AttributeGroup whose key is built from a name
	 * 
	 * @param name
	 * @return the attributeGroup
	 */
	public com.ibm.rdm.attribute.AttributeGroup createAttributeGroup(String name) {
		com.ibm.rdm.attribute.AttributeGroup attributeGroup = AttributeFactory.eINSTANCE
				.createAttributeGroup();
		attributeGroup.setKey(createAttributeGroupKey(name));
		return attributeGroup;
	}

	/**
	 * Create an AttributeGroup for the same based on a StyleEntry's name
	 * 
	 * @param String
	 * @return the attributeGroup
	 */
	public com.ibm.rdm.attribute.AttributeGroup createAttributeGroup(StyleEntry entry) {
		return createAttributeGroup(entry.getID());
	}

	/**
	 * Create an AttributeGroupStyle for name and namespace defaults
	 * 
	 * @param name
	 * @return the attributeGroupStyle
	 */
	public AttributeGroupStyle createAttributeGroupStyle(String name) {
		
		AttributeGroupStyle attributeGroupStyle = StyleFactory.eINSTANCE.createAttributeGroupStyle();
		attributeGroupStyle.setId(name);
		attributeGroupStyle.setDisplayName(name);
		attributeGroupStyle.setDescription(name);
		attributeGroupStyle.setNamespace(ATTRIBUTEGROUPSTYLEKEYPREFIX + name);
		
		return attributeGroupStyle;
	}
	
	/**
	 * Delete an AttributeGroupStyle
	 * 
	 * @param Entry of the AttributeGroupStyle
	 * @throws IOException 
	 */
	public void deleteAttributeGroupStyle(Entry entry) throws IOException {
		CachingRRCRestClient.INSTANCE.performDelete(RepositoryList.getInstance().findRepositoryForResource(entry.getUrl()).getJFSRepository(), entry.getUrl().toString(), null);
	}
	
	/**
	 * Get the name of the AttributeGroup 
	 * @param attributeGroup
	 * @return attributeGroup's ID
	 */
	public String getAttributeGroupKey(com.ibm.rdm.attribute.AttributeGroup attributeGroup) {
		// When the key has no dot, lastIndexOf gives -1 and the pre-increment makes it 0, so the
		// whole key is returned.
		int indexOfLastDot = attributeGroup.getKey().lastIndexOf('.');
		return attributeGroup.getKey().substring(++indexOfLastDot);
	}
	
	/**
	 * 
	 * @param name
	 * @return the group key prefix followed by the name
	 */
	private String createAttributeGroupKey(String name) {
		return ATTRIBUTEGROUPSTYLEKEYPREFIX + name;
	}

	/**
	 * 
	 * @param group AttributeGroup ID
	 * @param name Attribute ID
	 * @return namespace for Attribute in format AG#ATTR
	 */
	private String getAttributeKey(String group, String name) {
		return this.createAttributeGroupKey(group) + "#" + name;
	}

	/**
	 * Makes a mapping of attributeGroup's key suffices and the attributeGroups
	 * for every attributeGroup on the annotations collection of an artifact. Note the
	 * suffix is null if the key contains no dot
	 * 
	 * @param annotations
	 *            to map
	 * @param attributeGroupStyle
	 * @return the mapping of key suffices to attributeGroups
	 */
	public Map<String, com.ibm.rdm.attribute.AttributeGroup> mapAttributeGroups(
			EList<Annotation> annotations, AttributeGroupStyle attributeGroupStyle) {
		Map<String, com.ibm.rdm.attribute.AttributeGroup> groups = new HashMap<String, com.ibm.rdm.attribute.AttributeGroup>();
		com.ibm.rdm.attribute.AttributeGroup attributeGroup = null;
		String key = null;

		for (Annotation annotation : annotations) {
			if (annotation instanceof com.ibm.rdm.attribute.AttributeGroup) {
				attributeGroup = (com.ibm.rdm.attribute.AttributeGroup) annotation;
				key = getAttributeGroupKeySuffix(attributeGroup.getKey());
				groups.put(key, attributeGroup);
			}
		}
		return groups;
	}
	
	/**
	 * Get the substring after the last dot of the attributeGroupKey
	 * @param attributeGroupKey
	 * @return the substring after the last dot or null if no match
	 */
	public String getAttributeGroupKeySuffix(String attributeGroupKey) {
		// Unlike getAttributeGroupKey, a key with no dot gives null, which then becomes a null map
		// key.
		int start = attributeGroupKey.lastIndexOf(".");
		if (start==-1)
			return null;
		return attributeGroupKey.substring(start + 1);
	}

	/**
	 * Makes a mapping for every attribute on the annotations collection of an
	 * artifact.
	 * 
	 * @param annotations
	 *            to map
	 * @param groupStyle
	 * @return the mapping of keys to attributes
	 */
	private Map<String, Attribute> mapAttributes(
			EList<Annotation> annotations, AttributeGroupStyle groupStyle) {
		Map<String, Attribute> attributes = new HashMap<String, Attribute>();
		Attribute attribute = null;
		String key = null;

		for (Annotation annotation : annotations) {
			// Groups are excluded explicitly so an annotation that is both a group and an
			// attribute is not mapped as an attribute.
			if (!(annotation instanceof com.ibm.rdm.attribute.AttributeGroup) && annotation instanceof Attribute) {
				attribute = (Attribute) annotation;
				key = attribute.getKey();
				attributes.put(key, attribute);
			}
		}
		return attributes;
	}
	
	public String getAttributeDisplayName(String key, AttributeGroupStyle groupStyle) {
		String displayName = null;
		// Match id on styles in groupStyle 
		for (AttributeStyle style : groupStyle.getAttributeStyles()) {
			// No break, so if several styles share an id the last one's display name wins.
			if (key.equals(style.getId())) {
				displayName = style.getDisplayName();
			}
		}
	
		return displayName ;
	}	

	/** 
	 * Checks the mimetype against MimeTypeRegistry.ATTRIBUTE_GROUP_VALID_TYPES_LIST.
	 * 
	 * @param mimetype to check against the MimeTypeRegistry
	 * @return mimeType if it is found else WRAPPER mimeType type
	 */
	public static String checkForWrapperType(String mimetype) {
		if (!MimeTypeRegistry.contains(mimetype, MimeTypeRegistry.ATTRIBUTE_GROUP_VALID_TYPES_LIST)) {
			mimetype = MimeTypeRegistry.WRAPPER.getMimeType();
		}
		return mimetype;
	}

	/**
	 * Convert String to an ID
	 * @param name in user form
	 * @return string for attributes representing application id.  Application ids must start with a letter followed by letters or numbers.
	 */
	public String textToID(String text) {
		
		//Application ids must start with a letter followed by letters or numbers.
		String id = text.replaceAll(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// An all-space input gives "empty_ID"; otherwise spaces are removed and "_ID" is appended.
		if (id.length() == 0)
			return "empty_ID";
		// Checks the original text, not the space-stripped id, and prefixes the original, so " 1a"
		// stays unprefixed while "1 a" becomes "u1 a" and keeps its space until the escape pass.
		if (Character.isDigit(text.charAt(0)))
			id = "u" + text; //$NON-NLS-1$
		id = replaceEntityChars(id);
		id = id + "_ID";
		return id;
	}

	/**
	 * Loop through the input String and replace all non word characters
	 * (alphanumeric and underscore) with a unicode rep of the characater.
	 * 
	 * @param input
	 * @return String with entities replaced
	 */
	private String replaceEntityChars(String input) {
		Pattern pattern = Pattern.compile("[\\W]"); //$NON-NLS-1$
		Matcher match = pattern.matcher(input);

		StringBuffer buf = new StringBuffer();
		while (match.find()) {
			String replaceStr = match.group();
			// Each non-word character becomes "u" plus its decimal code, e.g. "-" becomes "u45";
			// the result contains no '$' or '\', so appendReplacement reads it literally.
			replaceStr = "u" + (int) replaceStr.toCharArray()[0]; //$NON-NLS-1$

			match.appendReplacement(buf, replaceStr);
		}
		match.appendTail(buf);

		return buf.toString();
	}

	/**
	 * Loop through the input String and find any entity character
	 * 
	 * @param input
	 * @return boolean true if found
	 */
	public boolean findEntityChars(String input) {
		Pattern pattern = Pattern.compile("[\\W]"); //$NON-NLS-1$
		Matcher match = pattern.matcher(input);

		return match.find();
	}

	/**
	 * A private model used only as a factory for Property objects; properties are added to the
	 * caller's resource, never to this model.
	 */
	private final static Model m_model = ModelFactory.createDefaultModel() ;
	public final static Property attgroup = m_model.createProperty("http://schema.ibm.com/rdm/2008/Attribute#", "key"); //$NON-NLS-1$ //$NON-NLS-2$
	
	private static interface AttributePropertyRDFConverter<T> {
		String getValue(T attribute);
		void setValue(T attribute, String value);
	}
	
	static void putConverter(AttributePropertyRDFConverter converter, String ...keys) {
		for (String key : keys) {
			converters.put(key, converter);
		}
	}
	
	/**
	 * Static initializers run in textual order, so this map must be declared above the static
	 * block that fills it; moving it below would leave it null during registration.
	 */
	private static Map<String, AttributePropertyRDFConverter> converters = new HashMap<String, AttributePropertyRDFConverter>();
	static {
		// Each converter is registered under two keys, the Impl class name and the AttributeType
		// name, so RDF export (by instance class) and RDF import (by style type) share one table.
		putConverter(new AttributePropertyRDFConverter<BooleanAttribute>() {
			public String getValue(BooleanAttribute attribute) {
				return Boolean.toString(attribute.isValue());
			}
			public void setValue(BooleanAttribute attribute, String value) {
				attribute.setValue(Boolean.valueOf(value));
			}
		}, BooleanAttributeImpl.class.getName(), AttributeType.BOOLEAN.getName());
		
		putConverter(new AttributePropertyRDFConverter<CollectionAttribute>() {
			public String getValue(CollectionAttribute attribute) {
				return attribute.getValue();
			}
			public void setValue(CollectionAttribute attribute, String value) {
				attribute.setValue(value);
			}
		}, CollectionAttributeImpl.class.getName(), AttributeType.COLLECTION.getName());
		
		putConverter(new AttributePropertyRDFConverter<DateAttribute>() {
			public String getValue(DateAttribute attribute) {
				if (attribute.getValue() == null)
					return null;
				return getCalendarDateString(attribute.getValue());
			}
			public void setValue(DateAttribute attribute, String value) {
				// Calls getInstance() to reach the non-static date parser; this runs only when a
				// value is set, after class initialization has finished.
				attribute.setValue(AttributeUtil.getInstance().getCalendarDate(value));
			}
		}, DateAttributeImpl.class.getName(), AttributeType.DATE.getName());
		
		putConverter(new AttributePropertyRDFConverter<DecimalAttribute>() {
			public String getValue(DecimalAttribute attribute) {
				return attribute.getValue().toString();
			}
			public void setValue(DecimalAttribute attribute, String value) {
				attribute.setValue(BigDecimal.valueOf(Double.parseDouble(value)));
			}
		}, DecimalAttributeImpl.class.getName(), AttributeType.DECIMAL.getName());
		
		putConverter(new AttributePropertyRDFConverter<EnumerationAttribute>() {
			public String getValue(EnumerationAttribute attribute) {
				return attribute.getValue();
			}
			public void setValue(EnumerationAttribute attribute, String value) {
				attribute.setValue(value);
			}
		}, EnumerationAttributeImpl.class.getName(), AttributeType.ENUM.getName());
		
		putConverter(new AttributePropertyRDFConverter<FloatAttribute>() {
			public String getValue(FloatAttribute attribute) {
				return String.valueOf(attribute.getValue());
			}
			public void setValue(FloatAttribute attribute, String value) {
				attribute.setValue(Float.parseFloat(value));
			}
		}, FloatAttributeImpl.class.getName(), AttributeType.FLOAT.getName());
		
		putConverter(new AttributePropertyRDFConverter<IntegerAttribute>() {
			public String getValue(IntegerAttribute attribute) {
				return String.valueOf(attribute.getValue());
			}
			public void setValue(IntegerAttribute attribute, String value) {
				attribute.setValue(Integer.parseInt(value));
			}
		}, IntegerAttributeImpl.class.getName(), AttributeType.INTEGER.getName());
		
		putConverter(new AttributePropertyRDFConverter<StringAttribute>() {
			public String getValue(StringAttribute attribute) {
				return attribute.getValue();
			}
			public void setValue(StringAttribute attribute, String value) {
				attribute.setValue(value);
			}
		}, StringAttributeImpl.class.getName(), AttributeType.STRING.getName());
		
		putConverter(new AttributePropertyRDFConverter<URIAttribute>() {
			public String getValue(URIAttribute attribute) {
				return attribute.getValue();
			}
			public void setValue(URIAttribute attribute, String value) {
				attribute.setValue(value);
			}
		}, URIAttributeImpl.class.getName(), AttributeType.URI.getName());
		
	}

	public void convertToRDF(com.hp.hpl.jena.rdf.model.Resource rdfResource, Element element) {
		for (Annotation annotation : element.getAnnotations()) {
			if (annotation instanceof com.ibm.rdm.attribute.AttributeGroup) {
				com.ibm.rdm.attribute.AttributeGroup attrGroup = (com.ibm.rdm.attribute.AttributeGroup) annotation;
				rdfResource.addProperty(attgroup, attrGroup.getKey());
			} else if (annotation instanceof Attribute) {
				Attribute attribute = (Attribute) annotation;
				StringTokenizer st = new StringTokenizer(attribute.getKey(), "#"); //$NON-NLS-1$
				if (2 == st.countTokens()) {
					// Converters are keyed by both the implementation class name and the type
					// literal name; this lookup uses the class name, so an attribute whose runtime
					// class is not one of the registered Impl classes is silently left out of the
					// RDF.
					AttributePropertyRDFConverter converter = converters.get(attribute.getClass().getName());
					if (converter != null) {
						// The key was split on '#' into exactly two tokens, so the namespace gets
						// its '#' back and the second token becomes the local name; keys with no
						// '#' or more than one are skipped rather than written.
						Property prop = m_model.createProperty(st.nextToken()+"#", st.nextToken());
						String attributeValue = converter.getValue(attribute);
						if (attributeValue != null) {
							rdfResource.addProperty(prop, attributeValue);
						}
					}
				}
			}
		}
	}
	
	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared static state, so concurrent
	 * callers of formatPersistedDate share one parser.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Reformats a persisted ISO-style date, e.g. "2009-03-15", into the locale SHORT form; returns
	 * null when the input does not match yyyy-MM-dd.
	 */
	public static String formatPersistedDate(String persistedDate) {
		try {
			return DateFormat.getDateInstance(DateFormat.SHORT).format(sdf.parse(persistedDate));
		} catch (ParseException e) {
			return null;
		}
	}

	public boolean isValidAttributeForStyle(Attribute attribute, AttributeStyle attributeStyle) {
		switch (attributeStyle.getType().getValue()) {
		case 4 : // BOOLEAN
			return attribute instanceof BooleanAttribute;
		case 8 : // COLLECTION
			return attribute instanceof CollectionAttribute;
		case 2 : // DATE
			return attribute instanceof DateAttribute;
		case 5 : // DECIMAL
			return attribute instanceof DecimalAttribute;
		case 0 : // ENUM
			return attribute instanceof EnumerationAttribute;
		case 6 : // FLOAT
			return attribute instanceof FloatAttribute;
		case 3 : // INTEGER
			return attribute instanceof IntegerAttribute;
		case 1 : // STRING
			return attribute instanceof StringAttribute;
		case 7 : // URI
			return attribute instanceof URIAttribute;
		}
		return false;
	}
	
	public void convertFromRDF(com.hp.hpl.jena.rdf.model.Resource rdfResource, List<Annotation> elementAnnotations, Project project) throws IOException {
		StmtIterator properties = rdfResource.listProperties(attgroup);
		while (properties.hasNext()) {
			RDFNode object = properties.next().getObject();
			String groupNamespace = object.toString();
			AttributeGroupStyle attributeGroupStyle = AttributeGroupStyleQueryManager.getInstance().getStyle(groupNamespace, project);
			if (attributeGroupStyle != null) {
				// The group is added even if none of its attributes have a value in the RDF, so a
				// group survives a round trip with no attributes.
				elementAnnotations.add(createAttributeGroup(attributeGroupStyle.getId()));
				for (AttributeStyle attributeStyle : attributeGroupStyle.getAttributeStyles()) {
					// This lookup uses the type literal name, the second key each converter was
					// registered under, because here only the style's type is known and no
					// attribute instance exists yet.
					AttributePropertyRDFConverter converter = converters.get(attributeStyle.getType().getName());
					if (converter != null) {
						StringTokenizer st = new StringTokenizer(attributeStyle.getKey(), "#"); //$NON-NLS-1$
						if (2 == st.countTokens()) {
							Property prop = m_model.createProperty(st.nextToken()+"#", st.nextToken()); //$NON-NLS-1$
							Statement property = rdfResource.getProperty(prop);
							if (property != null) {
								// No entry is passed; the entry-taking creator never reads it, so
								// null is fine here. The attribute is built with the style default
								// first and the RDF value then overwrites it.
								Attribute createAttribute = createAttribute(attributeGroupStyle.getNamespace(), null, attributeStyle);
								converter.setValue(createAttribute, property.getObject().toString());
								elementAnnotations.add(createAttribute);
							}
						}
					}
				}
			}
		}
	}
	
	private interface PrimGetAttributeGroupsHelper {
		List<AttributeGroup> getAttributeGroups();
		AttributeGroupStyle getStyle(String namespace, String etag) throws IOException;
	}

	public List<AttributeGroupStyle> getAttributeGroupsInBaseline(final Project project, final String baselineUrl) {
		return primGetAttributeGroups(new PrimGetAttributeGroupsHelper() {
			
			public List<AttributeGroup> getAttributeGroups() {
				return AttributeGroupStyleQueryManager.getInstance().getAttributeGroupsInBaseline(project.getJFSProject(), baselineUrl);
			}
			
			public AttributeGroupStyle getStyle(String namespace, String etag) throws IOException {
				return AttributeGroupStyleQueryManager.getInstance().getStyleInBaseline(namespace, project, baselineUrl, etag);
			}
		});
	}

	/**
	 * Get all attribute group styles in a project.
	 * @param project
	 * @return
	 */
	public List<AttributeGroupStyle> getAttributeGroups(final Project project) {
		return primGetAttributeGroups(new PrimGetAttributeGroupsHelper() {
			
			public List<AttributeGroup> getAttributeGroups() {
				return AttributeGroupStyleQueryManager.getInstance().getAttributeGroups(project);
			}
			
			public AttributeGroupStyle getStyle(String namespace, String etag) throws IOException {
				return AttributeGroupStyleQueryManager.getInstance().getStyle(namespace, project, etag);
			}
		});
	}
	
	private List<AttributeGroupStyle> primGetAttributeGroups(PrimGetAttributeGroupsHelper helper) {
		List<AttributeGroupStyle> groups = new ArrayList<AttributeGroupStyle>();

		List<AttributeGroup> attrGroups = helper.getAttributeGroups();
		for (AttributeGroup group : attrGroups) {
			try {
				// A group whose style cannot be fetched is logged and skipped, so the result can
				// be shorter than the group list.
				AttributeGroupStyle groupStyle = helper.getStyle(group.getNamespace(), group.getETag());
				groups.add(groupStyle);
			} catch (IOException e) {
				RDMPlatform.log(RDMPlatform.getPluginId(), e);
			}
		}
		return groups;
	}
}
