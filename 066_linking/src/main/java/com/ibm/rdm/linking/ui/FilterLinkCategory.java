/*
 * Provides the four fixed link filter categories and, for each, a lazily built list of
 * FilterLinkType entries. getAllFilterCategories builds one shared static list on first use in the
 * order ARTIFACT, UPLOADED, EXTERNAL, PLACEHOLDER. getFilterCategory searches that list, and
 * getAllFilterLinkTypes joins each category's entries in the same order. Equality and hash code
 * rest on the category type alone.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FilterLinkCategory {

	/**
	 * Each constant's toString gives its localized display label.
	 */
	public enum CategoryType {
		ARTIFACT {
			@Override
			public String toString() {
				return Messages.FilterLinkCategory_ArtifactTypes;
			}
		},
		UPLOADED {
			@Override
			public String toString() {
				return Messages.FilterLinkCategory_MimeTypes; 
			}
		},
		EXTERNAL{
			@Override
			public String toString() {
				return Messages.FilterLinkCategory_ExternalURLs;
			}
		},
		PLACEHOLDER{
			@Override
			public String toString() {
				return Messages.FilterLinkCategory_Placeholders;
			}
		};
	}
	
	public CategoryType type;
	
	private ArrayList<FilterLinkType> linkTypes = null;
	/**
	 * Static cache shared by all callers; callers get this list itself, not a copy.
	 */
	private static ArrayList<FilterLinkCategory> categories = null;
	
	public static List<FilterLinkCategory> getAllFilterCategories() {
		if (categories != null)
			return categories;
		
		categories = new ArrayList<FilterLinkCategory>();
		categories.add(new FilterLinkCategory(CategoryType.ARTIFACT));
		categories.add(new FilterLinkCategory(CategoryType.UPLOADED));
		categories.add(new FilterLinkCategory(CategoryType.EXTERNAL));
		categories.add(new FilterLinkCategory(CategoryType.PLACEHOLDER));
		return categories;
	}

	public static FilterLinkCategory getFilterCategory(CategoryType type) {
		for (FilterLinkCategory filterLinkCategory : getAllFilterCategories()) {
			// A null type matches nothing, so null is returned.
			if (filterLinkCategory.getType().equals(type)) {
				return filterLinkCategory;
			}
		}
		return null;
	}
	
	public static List<FilterLinkType> getAllFilterLinkTypes() {
		
		ArrayList<FilterLinkType> list = new ArrayList<FilterLinkType>();
		for (FilterLinkCategory category : getAllFilterCategories()) {
			// Each shared category keeps its own cached entries, so every call returns a new outer
			// list holding the same FilterLinkType objects.
			list.addAll(category.getFilterLinkTypes());
		}
		
		return list;
	}
	
	public FilterLinkCategory(CategoryType type)
	{
		this.type = type;
	}
		
	public CategoryType getType()
	{
		return type;
	}

	public int hashCode() {
		return type.hashCode();
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof FilterLinkCategory)
		{
		    FilterLinkCategory filterLinkCategory = (FilterLinkCategory) obj;
			return filterLinkCategory.getType().equals(getType());
		}
		return result;
	}
	
	public ArrayList<FilterLinkType> getFilterLinkTypes()
	{
		// Built on the first call for this instance, then returned as the same list.
		if (linkTypes != null)
			return linkTypes;
		
		linkTypes = new ArrayList<FilterLinkType>();
		
		if (type == CategoryType.EXTERNAL) {
			// External URLs and placeholders each have one entry with no mime type.
			linkTypes.add(new FilterLinkType(this, null));
		}
		else if (type == CategoryType.PLACEHOLDER) {
			linkTypes.add(new FilterLinkType(this, null));
		}
		else if (type == CategoryType.ARTIFACT) 
		{			
			// Artifact entries keep the registry's order and are not sorted.
			List<MimeType> typeList = MimeTypeRegistry.ARTIFACT_TYPES_ORDERED_LIST;
			
            Iterator<MimeType> iter = typeList.iterator();
            while(iter.hasNext()) 
            {
            	MimeType type = iter.next();
            	linkTypes.add(new FilterLinkType(this, type));            	
            }				
		}
		else if (type == CategoryType.UPLOADED) 
		{
			List<String> allNames = MimeTypeRegistry.getAllNames();
			List<MimeType> typeList = LinkUtil.getArtifactMimeTypes();
            for (String name : allNames) {
            	MimeType mimeType = MimeTypeRegistry.findMimeTypeForName(name);
            	// Any mime type in LinkUtil's artifact list is left out of the uploaded entries.
            	if (typeList.contains(mimeType))
            		continue;      //skip artifact types
            	linkTypes.add(new FilterLinkType(this, mimeType));             	
            }
            
            Comparator<FilterLinkType> comparator = new Comparator<FilterLinkType>()
            {
				public int compare(FilterLinkType l1, FilterLinkType l2) 
				{
					// Uploaded entries are sorted by mime display name, ignoring case.
					return l1.getMimeType().getDisplayName().compareToIgnoreCase(l2.getMimeType().getDisplayName());
				}            	
            };
           Collections.sort(linkTypes, comparator);
        }
		else {
			// Only reached when type is null, since all four enum values are handled above.
			return null;
		}
		return linkTypes;
	}
	
}
