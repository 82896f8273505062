package com.ibm.rqm.common.service.util;

import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.foundation.common.internal.model.InternalFactory;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamConstants;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * RTC Shared utility methods.
 *
 */
public class CommonUtils {
	
	private static Pattern urlEscapePattern = null;
	private static Pattern unicodeEscapePattern = null;
	
	private static final String URL_ESCAPE_REGULAR_EXPRESSION = "(%[a-fA-F\\d]{2})+"; //$NON-NLS-1$
	private static final String UNICODE_ESCAPE_REGULAR_EXPRESSION = "%u[a-fA-F\\d]{4}"; //$NON-NLS-1$
	
	private static final String UNICODE_UNRESERVED = // Characters that are not escaped when they are encoded using unicode
			 "/\\-  _.!~*'()<>&;%=\"" + //$NON-NLS-1$
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + //$NON-NLS-1$
            "abcdefghijklmnopqrstuvwxyz" + //$NON-NLS-1$
            " 0123456789"; //$NON-NLS-1$
	
	// Character class rules for XML element names: allowed first characters, and allowed characters after the first.
	private static final String REGEX_ELEMENT_NAME_FIRST_CHAR_RULE = "A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\u00f8-\\u02ff\\u0370-\\u037d\\u037f-\\u1fff\\u200c-\\u200d\\u2070-\\u218f\\u2c00-\\u2fef\\u3001-\\ud7ff\\uf900-\\ufdcf\\ufdf0-\\ufffd"; //$NON-NLS-1$
	private static final String REGEX_ELEMENT_NAME_CHAR_RULE = REGEX_ELEMENT_NAME_FIRST_CHAR_RULE+"\\-\\.0-9\\u00b7\\u0300-\\u036f\\u203f-\\u2040"; //$NON-NLS-1$
 
	
	private static final Logger log = Logger.getLogger(CommonUtils.class);
	
	/**
     * Number of values from which a bound in list is passed as an InLargeList predicate.
     */
    static final int IN_LARGE_LIST_THRESHOLD = 250;
	/**
	 * The section order.
	 */
	public static final String SECTIONS_ORDER = "sectionsOrder"; //$NON-NLS-1$

	static {
		urlEscapePattern = Pattern.compile(URL_ESCAPE_REGULAR_EXPRESSION);
		unicodeEscapePattern = Pattern.compile(UNICODE_ESCAPE_REGULAR_EXPRESSION);
	}

	/**
	 * Create a change log event and return the saved event.
	 * 
	 * @param changeSvc
	 * @param item
	 *            the item that causes the event
	 * @param projectArea
	 * @param author
	 * @param eventCategory
	 * @param logMessage
	 * @return the saved change log event
	 * @throws TeamRepositoryException
	 */
	public static IChangeEvent createLogEvent(IChangeEventService changeSvc,
			IItem item, IProjectAreaHandle projectArea,
			IContributorHandle author, String eventCategory, String logMessage)
			throws TeamRepositoryException {

		// The event expires 12 hours after the time it was created.
		IChangeEvent changeEvent = IChangeEvent.FACTORY.newInstance(item); 
		changeEvent.setAuthor(author);
		changeEvent.setProcessArea(projectArea);
		changeEvent.setCategory(eventCategory);
		changeEvent.setOwnerNamespace(item.getItemType().getNamespaceURI());
		changeEvent.setDescription(logMessage);
		// The title is a shortened form of the log message, while the description keeps the full
		// text.
		changeEvent.setTitle(StringUtils.truncateSmall(logMessage));
		long currentTime = System.currentTimeMillis();
		Timestamp logEventTime = new Timestamp(currentTime);
		changeEvent.setTime(logEventTime);
		Calendar expityCal = Calendar.getInstance();
		expityCal.setTime(logEventTime);
		expityCal.add(Calendar.HOUR_OF_DAY, 12);
		changeEvent.setExpiration(new Timestamp(expityCal.getTimeInMillis()));
		return changeSvc.save(changeEvent);
	}

/**
	 * Determines if the number of values reaches the threshold which is 250
	 * 
	 * @param numValues
	 * @return
	 */
	public static boolean isOverInQueryThreshold(int numValues) {
		// True at exactly 250, so 250 values already take the large-list path.
		if (numValues >= IN_LARGE_LIST_THRESHOLD) {
			return true;
		}
		return false;
	}

    /**
     * Gets an IInListValueSource for the large array. Will be used so the large array can be passed in to
     * a query instead of the normal query IN.
     * 
     * @param <T>
     * @param largeArray
     * @return
     */
    public static <T> IInListValueSource<T> getInLargeListArgReference(final T[] largeArray) {
        // The source is single pass: index only moves forward, and next past the end throws
        // ArrayIndexOutOfBoundsException.
        return new IInListValueSource<T>() {
            int index = 0;

            public boolean hasNext() throws TeamRepositoryException {
                if (index < largeArray.length) {
                    return true;
                }
                return false;
            }

            public T next() throws TeamRepositoryException {
                @SuppressWarnings("unchecked")
                T val = (T) largeArray[index];
                index++;
                return val;
            }
        };

    }
    
    /**
     * Gets an IInListValueSource for the large list. Will be used so the large list can be passed in to
     * a query instead of the normal query IN.
     * 
     * @param list
     * @return
     */
    public static IInListValueSource<UUID> getInLargeListArgReference(final List<? extends IItemHandle> list) {
        // Reads the list at iteration time, so changes made to the list before the query consumes
        // the source are seen by it.
        return new IInListValueSource<UUID>() {
            int index = 0;
            
            public boolean hasNext()
                    throws TeamRepositoryException {
                if(index < list.size())
                {
                    return true;
                }
                return false;
            }

            public UUID next()
                    throws TeamRepositoryException {
                UUID val = list.get(index).getItemId();
                index++;
                return val;
            }
        };
    }
    
    /**
     * Returns an IPredicate that checks for membership in the UUID list using either an IN predicate or Equals predicate if only one
     * UUID in the list.  If 250 or more IUUIDInputArgs would be used to create the IPredicate we will create an InLargeList predicate.
     * <p>
     * Using this method enables easier paging. All UUIDs are passed as arguments so a later paging query can use exactly the same variable query and
     * its paging will be consistent.
     * 
     * @param uuidField
     * @param uuids
     * @param args
     * @param query
     * @return
     */
	public static IPredicate getBoundInListUUIDPredicate(IUUIDField uuidField, 
			UUID[] uuids, List<Object> args, IQuery query) {
		
    	// An empty input becomes an is-null test and adds no arguments.
    	if (uuids.length == 0) {
    		return uuidField._isNull();
    	}
    	
    	if (uuids.length == 1) {
    		args.add(uuids[0]);
    		return uuidField._eq(query.newUUIDArg());
    	}
    	
    	// At 250 or more values the values are streamed through the large-list source and nothing
    	// is added to args, so args only holds values for the eq and IN forms.
    	if (isOverInQueryThreshold(uuids.length)) {
    		return uuidField._inLargeList(getInLargeListArgReference(uuids));	
    	}
    	
        // One argument placeholder per value is created, and args is appended in the same order,
        // so args must line up with the placeholders created on this query.
        IUUIDInputArg[] endArgs = new IUUIDInputArg[uuids.length];
		for (int j = 0; j < uuids.length; j++) {
        	endArgs[j] = query.newUUIDArg();
        	args.add(uuids[j]);
        }
		
        return uuidField._in(endArgs);
	}
	
	/**
     * Returns an IPredicate that checks for membership in the IItemHandle list using either an IN predicate or Equals predicate if only one
     * IItemHandle in the list.  If 250 or more IUUIDInputArgs would be used to create the IPredicate we will create an InLargeList predicate.
     * <p>
     * Using this method enables easier paging. All item ids are passed as arguments so a later paging query can use exactly the same variable query and
     * its paging will be consistent.
     * 
     * @param uuidField
     * @param itemHandles
     * @param args
     * @param query
     * @return
     */
    public static IPredicate getBoundInListUUIDPredicate(IUUIDField uuidField, List<? extends IItemHandle> itemHandles,
            List<Object> args, IQuery query) {
        if(itemHandles.size() == 0)
        {
            return uuidField._isNull();
        }
        
        if (itemHandles.size() == 1) {
            args.add(itemHandles.get(0).getItemId());
            return uuidField._eq(query.newUUIDArg());
        }
        
        if (isOverInQueryThreshold(itemHandles.size())) {
            return uuidField._inLargeList(getInLargeListArgReference(itemHandles)); 
        }
        
        IUUIDInputArg[] endArgs = new IUUIDInputArg[itemHandles.size()];
        for (int j = 0; j < itemHandles.size(); j++) {
            endArgs[j] = query.newUUIDArg();
            args.add(itemHandles.get(j).getItemId());
        }
        
        return uuidField._in(endArgs);
    }
	
    /**
     * Returns an IPredicate that checks for membership in the String list using either an IN predicate or Equals predicate if only one
     * String in the list.  If 250 or more IStringInputArgs would be used to create the IPredicate we will create an InLargeList predicate.
     * <p>
     * Using this method enables easier paging. All Strings are passed as arguments so a later paging query can use exactly the same variable query and
     * its paging will be consistent.
     * 
     * @param stringField
     * @param strings
     * @param args
     * @param query
     * @return
     */
	public static IPredicate getBoundInListStringPredicate(IStringField stringField, 
			String[] strings, List<Object> args, IQuery query) {
		
    	if (strings.length == 0) {
    		return stringField._isNull();
    	}
    	
    	if (strings.length == 1) {
    		args.add(strings[0]);
    		return stringField._eq(query.newStringArg());
    	}
    	
    	if (isOverInQueryThreshold(strings.length)) {
    		return stringField._inLargeList(getInLargeListArgReference(strings));	
    	}
    	
        IStringInputArg[] endArgs = new IStringInputArg[strings.length];
		for (int j = 0; j < strings.length; j++) {
        	endArgs[j] = query.newStringArg();
        	args.add(strings[j]);
        }
		
        return stringField._in(endArgs);
	}
	
    /**
     * Returns an IPredicate that checks for membership in the Long list using either an IN predicate or Equals predicate if only one
     * Long in the list.  If 250 or more INumericInputArgs would be used and all values fit into integers, an InLargeList predicate is created.
     * <p>
     * Using this method enables easier paging. All Longs are passed as arguments so a later paging query can use exactly the same variable query and
     * its paging will be consistent.
     * 
     * @param numericField
     * @param longs
     * @param args
     * @param query
     * @return
     */
    public static IPredicate getBoundInListLongPredicate(INumericField numericField, 
            Long[] longs, List<Object> args, IQuery query) {
        
        Integer[] ints = null;
        
        if (longs.length == 0) {
            return numericField._isNull();
        }
        
        if (longs.length == 1) {
            args.add(longs[0]);
            return numericField._eq(query.newLongArg());
        }
        
        // The large list is used only when every value fits into an int; otherwise the code falls
        // through to a plain IN with one long argument per value, whatever the count.
        if (isOverInQueryThreshold(longs.length)) {
            // The large list is only used when every value fits into an integer
            ints = getIntegersFromLongs(longs);
            if (ints != null) {
                return numericField._inLargeList(getInLargeListArgReference(ints));
            }
        }
        
        INumericInputArg endArgs[] = new INumericInputArg[longs.length];
        for (int j = 0; j < longs.length; j++) {
            endArgs[j] = query.newLongArg();
            args.add(longs[j]);
        }
        
        return numericField._in(endArgs);
    }

    private static Integer[] getIntegersFromLongs(Long[] longs) {
        Integer[] ints = new Integer[longs.length];
        for (int i = 0; i < longs.length; i++) {
            // A single value outside the int range rejects the whole array, so the caller falls
            // back to the normal IN predicate.
            if ((longs[i] > Integer.MAX_VALUE) || (longs[i] < Integer.MIN_VALUE)) {
                return null;
            }
            ints[i] = longs[i].intValue();
        }
        return ints;
    }

	 /**
	 * Create an AsyncParam.
	 *
	 * @return an AsyncParam.
	 */
	public static AsyncParam createAsyncParam(IInformationArtifact artifact) {
		AsyncParam asyncParam = InternalFactory.eINSTANCE.createAsyncParam();
		asyncParam.setParameter(artifact);
		return asyncParam;
	}
	
	/**
	 * Keeps only the sections whose ids are listed in the item's attributes.
	 *
	 * @param item TransactionItem
	 * @param eObject EObject
	 * @return EObject
	 */
	public static EObject trim(TransactionItem item, EObject eObject) {
		try {
			final JSONObject itemJSON = item.getItemDetail().getAttributes();
			// Section ids come from two attributes: the ids inside the sectionJsonString array,
			// then the names in the comma-separated sectionsOrder list, with duplicates skipped.
			final String sectionJsonString = (String)itemJSON.get("sectionJsonString"); //$NON-NLS-1$
			final List<String> sectionIds = new ArrayList<String>();
			if (sectionJsonString != null) {
				final JSONArray array = JSONArray.parse(new StringReader(sectionJsonString));
				final JSONObject[] jsonObjects = array.toArray(new JSONObject[] {});
				for( final JSONObject object: jsonObjects) {
					final String id = (String)object.get("id"); //$NON-NLS-1$
					if (id != null) {
						sectionIds.add(id);
					}
				}
			}
			final String sectionsOrder = (String)itemJSON.get(SECTIONS_ORDER);
			if (sectionsOrder != null) {
				final List<String> sectionIdsByOrder = Arrays.asList(sectionsOrder.split(",")); //$NON-NLS-1$
				for(final String id: sectionIdsByOrder) {
					if (!sectionIds.contains(id)) {
						sectionIds.add(id);
					}
				}
			}
			// When neither attribute gives an id the sections are left as they are, not cleared.
			if (!sectionIds.isEmpty()) {
				final EStructuralFeature sectionsFeature = eObject.eClass().getEStructuralFeature("sections"); //$NON-NLS-1$
				if (sectionsFeature != null) {
					final EList<EObject> sections = (EList<EObject>)eObject.eGet(sectionsFeature);
					final List<EObject> finalSections = new ArrayList<EObject>();
					for( final EObject section : sections) {
						final EStructuralFeature idFeature = section.eClass().getEStructuralFeature("id"); //$NON-NLS-1$
						final String id = (String)section.eGet(idFeature);
						if (sectionIds.contains(id)) {
							finalSections.add(section);
						}
					}
					// Sections are kept in their existing order; the order of ids in the
					// attributes does not change it.
					eObject.eSet(sectionsFeature, finalSections);
				}
			}
		} catch (final IOException e) {
			// ignore
		}
		return eObject;
	}

	public static String trimToSmallString(String string) {
		return trim(string, 250);
	}

	public static String trimToMediumString(String string) {
		return trim(string, 1000);
	}

	public static String trimToLargeString(String string) {
		return trim(string, 32768);
	}
	
	/**
	 * Trims a string to the desired maximum number of bytes in its UTF-8 encoding.
	 * @param string the potentially too-large string
	 * @param size the maximum number of bytes the string should occupy in UTF-8 encoding
	 * @return the original string if it does not exceed the maximum number of bytes
	 * or a trimmed string that does not exceed.
	 */
	public static String trim(String string, int size) {
		// A null string or a negative size returns the input untouched; a size of 0 trims any
		// non-empty string down to the empty string.
		if (string != null && size > -1) {
			
			// Note that Java uses UTF-16 so our simple scheme to estimate a more or less
			// appropriate substring being trimmed isn't Perfect but it gets done
			// quite quickly
			
			int utf8ByteSize = getUtf8ByteSize(string);
			if(utf8ByteSize > size) {
				// Initial cut scales the char count by size/utf8ByteSize, so 100 chars taking 200
				// UTF-8 bytes with size 50 keeps 25 chars; the loop below then drops one char at a
				// time until the byte count fits.
				String trimmedString = string.substring(0, (int) ((long) string.length() * size / utf8ByteSize));
				
				// While we appear to need to trim some more...
				while (getUtf8ByteSize(trimmedString) > size) {
					// Dropping one char can split a surrogate pair at the end, since the cut works
					// on UTF-16 units and not code points.
					trimmedString =  trimmedString.substring(0, trimmedString.length() - 1);
				}
				return trimmedString;
			}
		}			
    	

		return string;
	}
	
	/**
	 * Compute the UTF-8 byte size of a String
	 * @param string - the string object to compute the size of
	 * @return
	 */
	public static int getUtf8ByteSize(String string) {
		int utf8ByteSize = 0;

		if (string != null) {

			for (int index = 0; index < string.length(); index++) {
				char c = string.charAt(index);
				// Counts UTF-8 bytes per UTF-16 unit: 1 byte below 0x80, 2 below 0x800, 4 for a
				// high/low surrogate pair taken together, 3 for everything else.
				if    ((c & 0xFF80) == 0)    // fits into 7 bits
				{
					utf8ByteSize++;
				} else if ((c & 0xF800) == 0)    // below 0x800
				{
					utf8ByteSize += 2;

				} else if ((c & 0xFC00) == 0xD800)    // if it's a high surrogate
				{
					// Skips the paired low surrogate so the pair is counted once as 4 bytes; a
					// lone low surrogate falls through to the 3-byte branch.
					index++;                // eat up the next char, a low surrogate

					utf8ByteSize += 4;

				} else {        // must be >= 0x800, < 0xD800 || > 0xDBFF
					utf8ByteSize += 3;

				}
			}

		}
		
		return utf8ByteSize;
	}
	
	/**
	 * Return the matching element of the given name in the array if exists. null otherwise.
	 * @param handles - the elements to find in
	 * @param handle - the element to be found.
	 * @return
	 */
	public static IItemHandle findIn(IItemHandle[] handles, IItemHandle handle) {
		for (int i=0; i<handles.length; i++) {
			 if (handle.getItemId().equals(handles[i].getItemId()))
				 return handles[i];
		}
		return null;		 
	}
	
	/**
	 * Return true if it has defined the item handle, false
	 * otherwise.  We compare via item id.
	 * @param handles
	 * @param h
	 * @return
	 */
	public static boolean containsHandle(IItemHandle[] handles, IItemHandle h) {
		for (IItemHandle handle : handles) {
			if (handle.getItemId().equals(h.getItemId()))
				return true;
		}
		return false;
	}
	
	/**
	 * Return true if it has defined the item handle, false
	 * otherwise.  We compare via item id.
	 * @param handles
	 * @param h
	 * @return
	 */
	public static boolean containsHandle(List<? extends IItemHandle> handles, IItemHandle h) {
		for (IItemHandle handle : handles) {
			if (handle.getItemId().equals(h.getItemId()))
				return true;
		}
		return false;
	}
	
    /**
     * Return true if the handle was removed, false otherwise. We compare via
     * item id.
     */
    public static boolean removeHandle(List<? extends IItemHandle> handles, IItemHandle h) {
        for (ListIterator<? extends IItemHandle> iter = handles.listIterator(); iter.hasNext();) {
            IItemHandle handle = iter.next();
            if (handle.getItemId().equals(h.getItemId())) {
                iter.remove();
                return true;
            }
        }
        return false;
    }
    
    public static void removeAllHandles(List<? extends IItemHandle> handles, List<? extends IItemHandle> handlesToRemove) {
        for (IItemHandle h : handlesToRemove) {
            removeHandle(handles, h);
        }
    }

	/**
	 * Returns true if the list contains an IItemHandle with the given UUID
	 * @param handles
	 * @param uuidValue
	 * @return
	 */
	public static boolean containsHandle(List<IItemHandle> handles, String uuidValue) {
		for (IItemHandle handle : handles) {
			if (handle.getItemId().getUuidValue().equals(uuidValue))
				return true;
		}
		return false;
	}
	
    /**
     * @param contentId the UUID of the stored content 
     * @param teamContentService the TeamContentService
     * @return the content object 
     * @throws TeamRepositoryException when the content is not available
     */
    public static IContent getContent(UUID contentId, ITeamContentService teamContentService) throws TeamRepositoryException {
        Content content = RepositoryFactory.eINSTANCE.createContent();
        TeamContent teamContent = null;
        try {
            // An IOException whose cause is a TeamRepositoryException is rethrown as that cause;
            // any other IOException is wrapped.
            teamContent = teamContentService.get(contentId.getUuidValue());
        } catch (IOException e) {
            // If the cause of the problem is a TeamRepositoryException, throw
            // that inner TeamRepositoryException instead of wrapping the IOException.
            if (e.getCause() instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) e.getCause();
            } else {
                throw new TeamRepositoryException(e);
            }
        }
        content.setContentId(contentId);
        // The content fields are copied from the stored TeamContent metadata; the content bytes
        // are not read here.
        content.setCharacterEncoding(teamContent.getCharacterEncoding());
        content.setChecksum(teamContent.getContentHashCode().getValue());
        content.setContentLength(teamContent.getSize());
        content.setContentType(teamContent.getMediaType());
        return content;
    }

    public static List<IItem> getAllItems(IItemQueryResult result, IRepositoryItemService rSvc) throws TeamRepositoryException {
        List<IItem> allItems = new ArrayList<IItem>();
        
        while (result.hasNext()) {
            // Handles are fetched in batches of 2048 so that no single fetchItems call covers the
            // whole result.
            IItemHandle[] handles = result.nextHandles(2048);
            IItem[] items = rSvc.fetchItems(handles, IRepositoryItemService.COMPLETE);
            allItems.addAll(Arrays.asList(items));
        }
        
        return allItems;
    }
    
	public static List<IItem> getAllItemsForPages(IItemQueryPage page, IRepositoryItemService rSvc, IQueryService qSvc) throws TeamRepositoryException {
		List<IItem> results = new ArrayList<IItem>(page.getResultSize());
		while(true) {
			IItemHandle[] handles = page.handlesAsArray();
			IItem[] items = rSvc.fetchItems(handles, IRepositoryItemService.COMPLETE);
			for(IItem item : items) {
				results.add(item);
			}
			
			if(!page.hasNext()) {
				break;
			}
			// Later pages are fetched with no size limit, using the token and the next start
			// position of the current page.
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
		return results;
	}
	
	public static List<IItemHandle> getAllItemHandlesForPages(IItemQueryPage page, IQueryService qSvc) throws TeamRepositoryException {
		List<IItemHandle> results = new ArrayList<IItemHandle>(page.getResultSize());
		while(true) {
			List<IItemHandle> handles = page.getItemHandles();
			results.addAll(handles);

			if(!page.hasNext()) {
				break;
			}
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
		return results;
	}
	
	public static void visitAllRowValuesForPages(IDataQueryPage page, IQueryService qSvc, RowVisitor rowHandler) throws TeamRepositoryException {
		outer:
		while(true) {
			for (int i = 0; i < page.getSize(); i++) {
				IDataRow row = page.getRow(i);
				// A false return from the visitor stops both the loop over the rows and the
				// fetching of further pages.
				if (!rowHandler.visit(row))
					break outer;
			}
			
			if(!page.hasNext()) {
				break;
			}
			page = (IDataQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
		}
	}
	
	public static void visitAllItemHandlesForPages(IItemQueryPage page, IQueryService qSvc, ItemHandleVisitor visitor) throws TeamRepositoryException {
		outer:
		while(true) {
			for (IItemHandle h : page.getItemHandles()) {
				if (!visitor.visit(h))
					break outer;
			}
			
			if(!page.hasNext()) {
				break;
			}
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
		}
	}
	
	public static void visitAllItemsForPages(IItemQueryPage page, IQueryService qSvc, IRepositoryItemService rSvc, ItemVisitor visitor) throws TeamRepositoryException {
		while(true) {
			if (page.getSize() > 0) {
				IItemHandle[] handles = page.handlesAsArray();
				IItem[] items = rSvc.fetchItems(handles, IRepositoryItemService.COMPLETE);
				for (IItem item : items) {
					// Null entries from fetchItems are skipped; a false return from the visitor
					// ends the traversal at once.
					if (item == null)
						continue;
					if (!visitor.visit(item))
						return;
				}
			}
			
			if(!page.hasNext()) {
				break;
			}
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
		}
	}
	
	public static List<IItem> getAllProjectAreas(boolean includeArchived, IRepositoryItemService rSvc, IServerQueryService qSvc) throws TeamRepositoryException {
        BaseProjectAreaQueryModel.ProjectAreaQueryModel projectAreaQueryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(projectAreaQueryModel);
        
        if (!includeArchived) {
            itemQuery.filter(projectAreaQueryModel.archived()._isFalse());
        }
        
        IItemQueryResult result = qSvc.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS);
        
        try {
			return CommonUtils.getAllItems(result, rSvc);
		} finally {
			if (!result.isClosed())
				result.close();
		}
    }
	
	public static abstract class ItemVisitor {
		/**
		 * Visits an item
		 * 
		 * @param item
		 * @return true if the traversal should continue, false to end
		 * @throws TeamRepositoryException
		 */
		public abstract boolean visit(IItem item) throws TeamRepositoryException;
	}
	
	public static abstract class ItemHandleVisitor {
		/**
		 * Visits an item handle
		 * 
		 * @param handle
		 * @return true if the traversal should continue, false to end
		 * @throws TeamRepositoryException
		 */
		public abstract boolean visit(IItemHandle handle) throws TeamRepositoryException;
	}

	public static abstract class RowVisitor {
		/**
		 * Visits a row
		 * 
		 * @param row
		 * @return true if the traversal should continue, false to end
		 * @throws TeamRepositoryException
		 */
		public abstract boolean visit(IDataRow row) throws TeamRepositoryException;
	}

	public static abstract class RowHandler<T> {
		/**
		 * 
		 * @param row
		 * @return the value of the row
		 */
		public abstract T getValue(IDataRow row);
	}
	
	public static <T> List<T> getAllRowValuesForPages(IDataQueryPage page, IQueryService qSvc, RowHandler<T> rowHandler) throws TeamRepositoryException {
		List<T> results = new ArrayList<T>();
		while(true) {
			for (int i = 0; i < page.getSize(); i++) {
				IDataRow row = page.getRow(i);
				results.add(rowHandler.getValue(row));
			}
			if(!page.hasNext()) {
				break;
			}
			page = (IDataQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
		}
		return results;
	}
	
    /**
     * Loads a string from the file at filePath in the bundle pluginID
     */
    public static String loadFromFile(String filePath, String pluginID) throws TeamRepositoryException
    {
        String fileStr = null;
        
        URL fileUrl = FileLocator.find(pluginID, new Path(filePath));
        
        if (fileUrl == null)
        {
            log.error("file not found: '"+filePath+"' in bundle: "+pluginID);
            return(null);
        }

        ByteArrayOutputStream outBAOS = new ByteArrayOutputStream();
        
        try
        {
            InputStream     inStr = fileUrl.openStream();
            byte []         b = new byte[32000];
            
            try
            {
                int len = inStr.read(b);
                while (len != -1) 
                {
                    outBAOS.write(b, 0, len);
                    len = inStr.read(b);
                }
            }
            finally
            {
                inStr.close();
            }
        }
        catch(IOException e)
        {
            throw new TeamRepositoryException(e);
        }
        
        try {
            // The file bytes are decoded as UTF-8; a null result is returned only if that charset
            // were unsupported.
            fileStr = outBAOS.toString("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) 
        {
            e.printStackTrace();
        }
        return(fileStr);
    }
    
	/**
	 * Resolves the state id value for the given item handle, fetching the item when the
	 * handle carries no state id and a repository item service is given.
	 *
	 * @param itemHandle
	 * @param repositoryItemService may be null if item handle has item state handle
	 * @return null if there is no item state handle and item is deleted
	 */
	public static String resolveStateIdValue(IItemHandle itemHandle, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		
		UUID stateIdUuid = resolveStateId(itemHandle, repositoryItemService);
		if (stateIdUuid != null)
			return stateIdUuid.getUuidValue();
		else
			return null;
	}

	/**
	 * Resolves the state id for the given item handle, fetching the item when the
	 * handle carries no state id and a repository item service is given.
     *
	 * @param itemHandle
	 * @param repositoryItemService may be null if item handle has item state handle
	 * @return null if there is no item state handle and item is deleted
	 */
	public static UUID resolveStateId(IItemHandle itemHandle, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {

		UUID stateIdUuid = null;
		if (itemHandle != null) {
			// A handle that already has a state id needs no fetch; otherwise the item is fetched,
			// and a deleted item yields null.
			if (itemHandle.hasStateId()) {
				stateIdUuid = itemHandle.getStateId();
			} else if (repositoryItemService != null) {
			    try {
			        // fetch the item to get its current state id
		            stateIdUuid = repositoryItemService.fetchItem(itemHandle, null).getStateId();
			    } catch (ItemNotFoundException f) {
			        // the item has been deleted
			    }
			
			}
		}
		return stateIdUuid;
	}
	
	public static String readInputStream(InputStream input, String characterEncoding) throws IOException {
		return IOUtils.toString(input, characterEncoding);
	}	
	
	/**
	 * Use un-escaping for decoding the URL escaped and Unicode escaped string.
	 * 
	 * @param escaped string
	 * @return un-escaped string
	 */
	public static String unescape(String string){
		if(null == string || string.trim().isEmpty()){
			return string;
		}
		StringBuilder unescapedString = new StringBuilder();
		int lastEndIndex = 0; 
		// Get a matcher for the escaped pattern
		Matcher m = urlEscapePattern.matcher(string);
		// Go through all the matches while preserving the intermediary string
		while(m.find())
		{ 
			unescapedString.append(string.substring(lastEndIndex, m.start()));
			// 1st, get rid of any leading '%'
			String sequence = m.group().replaceFirst("^%", ""); //$NON-NLS-1$ //$NON-NLS-2$
			//2nd, split it by any other occurrences of '%'
			String[] parts = sequence.split("%"); //$NON-NLS-1$
			//3rd, collect all matched char[] into unescapedString 
			for (int i = 0; i < parts.length; i++) {
				// Each part holds two hex digits, so it is safe to convert it as int. 
				int hexInt = Integer.parseInt(parts[i], 16);
				char[] characters = Character.toChars(hexInt);
				unescapedString.append(characters);
			}
			lastEndIndex = m.end();
		}
		// Append the last part to the unescaped string
		unescapedString.append(string.substring(lastEndIndex));
		return unescapedString.toString();
	}


	
	/**
	* UTF-8 un-escapes a string containing percent encodings and returns a new string
	* @param string - the source string
	* @return
	*/
	public static String unEscapeURL(String string) {
	
		int lastEndIndex = 0;
		StringBuilder newString = new StringBuilder();
		
		if (string != null) {
			Matcher m = urlEscapePattern.matcher(string);
			while (m.find()) {
				String sequence = m.group();
				
				newString.append(string.substring(lastEndIndex, m.start()));
		
				sequence = sequence.replaceFirst("^%", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
				String[] parts = sequence.split("%");  //$NON-NLS-1$
				
				byte[] data = new byte[parts.length];
				
				for (int i=0; i<parts.length; i++) {
					// Bytes of one run are decoded together, so a multi-byte UTF-8 sequence such
					// as "%C3%A9" becomes a single character; invalid bytes are replaced by the
					// decoder.
					data[i] = (byte) Integer.parseInt(parts[i], 16);
				}
				
				try {
					newString.append(new String(data, "UTF-8")); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					// Ignore
				}
		
				lastEndIndex = m.end();
			}
		
			newString.append(string.substring(lastEndIndex));
		}else{
			return string;
		}
		
		return newString.toString();
	}
	
	/**
	 * Escapes every character outside the unreserved set as %uXXXX. 
	 * Use un-escaping for decoding.
	 * 
	 * @param string to escape
	 * @return escaped string
	 */
	public static String escapeAsUnicode(String string){
		if(null != string){
			StringBuilder buffer = new StringBuilder(string.length());
			for ( int i = 0; i < string.length(); i ++){
				int c = (int) string.charAt(i);
				if(UNICODE_UNRESERVED.indexOf(c) == -1){
					// Each UTF-16 unit is escaped separately and padded to four hex digits, so 'é'
					// (0xE9) becomes "%u00E9" and a surrogate pair becomes two %u escapes.
					String escapedStr =  Long.toHexString(c).toUpperCase();
					while(escapedStr.length() < 4){
						escapedStr = "0" + escapedStr; //$NON-NLS-1$
					}
					buffer.append("%u").append(escapedStr); //$NON-NLS-1$
				}
				else{
					buffer.append((char)c);
				}
			}
			string = buffer.toString(); 
		}
		return string;
	}
	
	/**
	 * UNICODE un-escapes a string containing percent encodings and returns a new string
	 * @param string - the source string
	 */
	public static String unEscapeUnicode(String string) {

		int lastEndIndex = 0;
		StringBuilder newString = new StringBuilder();

		if (string != null) {
			Matcher m = unicodeEscapePattern.matcher(string);
			while (m.find()) {
				String sequence = m.group();
				// Getting the encoded string without '%u'
				sequence = sequence.substring(2);
				try{
					// Get the original string using the code point
					Character c = Character.toChars((int) Long.parseLong(sequence, 16))[0];
					String ch = c.toString();
					newString.append(string.substring(lastEndIndex, m.start()));
					newString.append(ch);
					lastEndIndex = m.end();
				}catch(NumberFormatException nfe){
					// ignore a sequence that cannot be parsed
				}
			}
			
			newString.append(string.substring(lastEndIndex));
		} else {
			return string;
		}

		return newString.toString();
	}
	
	/**
	 * URL-encodes only the characters & ; < > and leaves all other characters as they are.
	 * @param string to encode
	 * @return encoded string
	 */
	public static String encodeUrl(String string){
		if(null != string){
			StringBuilder buffer = new StringBuilder(string.length());
			for ( int i = 0; i < string.length(); i ++){
				char c = string.charAt(i);
				if("&;<>".indexOf(c) != -1){ //$NON-NLS-1$
					String str = String.valueOf(c);
					String encodedStr = ""; //$NON-NLS-1$
					try {
						// URLEncoder percent-encodes each of these characters in UTF-8, for
						// example '&' becomes "%26".
						encodedStr = URLEncoder.encode(str, "UTF8"); //$NON-NLS-1$
					} catch (UnsupportedEncodingException e) {
						// do nothing
					}
					buffer.append(encodedStr);
				}
				else{
					buffer.append(c);
				}
				
			}
			string = buffer.toString(); 
		}
		return string;
	}
	
	/**
	 * Based on the encoding characteristics of string, determines type of escaping needed
	 * 
	 * @param string to evaluate
	 * @return EscapeType corresponding to string
	 */
	public static EscapeType resolveEscapeType(String string){
		EscapeType escapeType = EscapeType.NONE;
		
		if(null != string && !string.trim().isEmpty()){
			// urlEscapePattern is for URL_
			boolean isUrlEscapted = urlEscapePattern.matcher(string).find();
			if(isUrlEscapted){
				
				// check to see if it validates as a valid URL_Escape
				isUrlEscapted = string.equals(encodeUrl(string)); 
				
				if(isUrlEscapted){
					escapeType = EscapeType.URL;
				}
			}		
			// unicodeEscapePattern is for UNICODE_
			if(unicodeEscapePattern.matcher(string).find()){
				// the string counts as unicode escaped only if escaping it again leaves it unchanged
				boolean isUnicodeEscapted = string.equals(escapeAsUnicode(string));
				if(isUnicodeEscapted){
					if(!isUrlEscapted){
						escapeType = EscapeType.UNICODE;
					}else{
						escapeType = EscapeType.URL_UNICODE;
					}
				}
			}
			
			// If URL or URL_UNICODE, check that the string decodes and both un-escapings agree
			if(escapeType == EscapeType.URL || escapeType == EscapeType.URL_UNICODE){
				
				// Runs the string through JavaScript decodeURIComponent; a ScriptException marks
				// it undecodable and the type falls to URL_INDETERMINATE.
				if (!canDecodeUrlComponent(string)) {
					escapeType = EscapeType.URL_INDETERMINATE;
				}else{
				
					// A URL or URL_UNICODE guess stands only when un-escaping by that type gives
					// the same result as the generic unescape; otherwise the type becomes
					// URL_INDETERMINATE.
					boolean isDoubleUrlEncoded = unescape(string,escapeType).equals(unescape(string)); 						
					if(!isDoubleUrlEncoded){
						// if the un-escapings differ, the type is indeterminate
						escapeType = EscapeType.URL_INDETERMINATE;
					}
				}
			}
		}
		return escapeType;
	}

	private static boolean canDecodeUrlComponent(String encodedString) {
		
		try{
			ScriptEngineManager factory = new ScriptEngineManager();
	    	ScriptEngine engine = factory.getEngineByName("JavaScript"); //$NON-NLS-1$

	    	try {
	    		//Quotes and line breaks are removed from the encoded string before it is evaluated
		    	@SuppressWarnings("nls")
				String test = encodedString.replaceAll("\\\"", "").replaceAll("\'", "").replaceAll("\n", "")
		    			.replaceAll("\r", "");
		    	
	    		engine.put("encodedComponent", test); //$NON-NLS-1$
	    		//Throws when the string is not a valid encoding
	    		engine.eval("decodeURIComponent(encodedComponent)"); //$NON-NLS-1$
	    	} catch (ScriptException e) {
	    		log.debug("Javascript Engine: decodeURIComponent non-decodeable encoding detected: " + e.getMessage());
	    		//Decoding threw an error
	    		return false;
	    	}
		} catch (Exception e) {
			// When no JavaScript engine is available, getEngineByName returns null and engine.put
			// throws; that lands here and the method reports the string as decodable.
			log.info("Unable to run javascript engine");
		}
		return true;
	}
	
	/**
	 * Performs a type of escaping on string based on enum 
	 * 
	 * @param string to escape
	 * @param escapeType type of escaping 
	 * @return escapeType escaped string 
	 */
	public static String escape(String string, EscapeType escapeType){
		if(null != string && !string.trim().isEmpty() && escapeType != EscapeType.NONE){
			switch(escapeType){
			// URL_INDETERMINATE escapes the same way as URL, so escape followed by unescape is not
			// symmetric for that type.
			case URL_INDETERMINATE:
			case URL: return encodeUrl(string);
			case UNICODE: return escapeAsUnicode(string);
			case URL_UNICODE:return escapeAsUnicode(encodeUrl(string));
			default: return string;
			}				
		}
		return string;
	}	
	
	/**
	 * Performs a type of un-escaping on string based on enum 
	 * 
	 * @param string to un-escape
	 * @param escapeType type of un-escaping 
	 * @return escapeType un-escaped string 
	 */
	public static String unescape(String string, EscapeType escapeType){

		if(null != string && !string.trim().isEmpty() && escapeType != EscapeType.NONE){

			switch(escapeType){
				// URL_INDETERMINATE decodes each %XX pair as a single code point via unescape and
				// then resolves %uXXXX sequences.
				case URL_INDETERMINATE: return unEscapeUnicode(unescape(string));
				case URL: return unEscapeURL(string);
				case UNICODE: return unEscapeUnicode(string);  	
				case URL_UNICODE: return unEscapeUnicode(unEscapeURL(string));
			}				
		}
		return string;

	}

	public static String escapeSearchText( String searchText, char escape )

	{
		// The escape character itself is doubled first, so the escape prefixes added for '_' and
		// '%' below are not doubled again; the escape character is matched and inserted
		// literally.
		searchText = searchText.replaceAll(Pattern.quote(escape + ""), Matcher.quoteReplacement(escape + "" + escape) ); //$NON-NLS-1$ //$NON-NLS-2$
		searchText = searchText.replaceAll( "_", Matcher.quoteReplacement(escape + "_") ); //$NON-NLS-1$ //$NON-NLS-2$
		searchText = searchText.replaceAll( "%", Matcher.quoteReplacement(escape + "%") ); //$NON-NLS-1$ //$NON-NLS-2$
		
		return searchText;
		
	}

	/**
	 * Checks to see if the provided JSON string can be parsed into a JSON object
	 * @param jsonString
	 * @return true if the string can be parsed as a JSON object false otherwise
	 */
	public static boolean isJSONString(String jsonString) {
		if (jsonString !=null && jsonString.trim().length() > 0) {
			try {
				JSONObject.parseAny(new StringReader(jsonString));
			} catch (IOException e) {
				return false;
			}
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * returns true if content is XHTML
	 * 
	 * @param content
	 * @return
	 */
	public static boolean isXHTMLContent(IContent content) {
		if ( null != content ) {
			return isXHTMLContentType(content.getContentType());
		}
		return false;
	}
	
	public static boolean isXHTMLContentType(String type) {
		return ("application/xhtml+xml".equals(type));
	}
	
	/**
	 * Returns true if the element name can be used as part of a XML document structure, following the XML element naming rules.
	 * @param elementName
	 * @return
	 */
	public static boolean isElementNameValid(String elementName) {
		boolean isElementNameValid=false;
		if(elementName!=null) {
			// Matches the XML Name production: one first-char class character followed by any
			// number of name characters.
			isElementNameValid = elementName.matches("^["+REGEX_ELEMENT_NAME_FIRST_CHAR_RULE+"]["+REGEX_ELEMENT_NAME_CHAR_RULE+"]*"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return isElementNameValid;
	}
	
	/**
	 * Replaces invalid elementNameChars in the given elementName according to the XML element naming rules. Invalid chars are replaced with the replacementString
	 * @param elementName
	 * @return the new elementName with the invalid characters replaced
	 */
	public static String replaceInvalidElementNameChars(String elementName, String replacementString) {
		
		if(elementName!=null && replacementString!=null) {
			// Don't allow names that begin with " - ", " . ", digit, or other invalid chars 
			elementName=elementName.replaceAll("^[^"+REGEX_ELEMENT_NAME_FIRST_CHAR_RULE+"]",replacementString); //$NON-NLS-1$ //$NON-NLS-2$
			elementName=elementName.replaceAll("[^"+REGEX_ELEMENT_NAME_CHAR_RULE+ "]",replacementString); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return elementName;
	}
	

	
	/**
	 * User should have access rights to IContent.
	 * Uses the map content service for XHTML content and the content service otherwise.
	 * 
	 * @param contentSvc
	 * @param mapContentSvc
	 * @param content
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static String fromIContent( IContentService contentSvc, IMappingContentService mapContentSvc, IContent content) throws TeamRepositoryException {
		if ( null != content ) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			if ( isXHTMLContent(content)) {
				mapContentSvc.retrieveContent(content, outputStream);
			} else {
				contentSvc.retrieveContent(content, outputStream);
			}
			try {
				// The bytes are decoded with the content's own encoding; an unknown encoding is
				// rethrown as TeamRepositoryException.
				return outputStream.toString(content.getCharacterEncoding());
			} catch (UnsupportedEncodingException u) {
				throw new TeamRepositoryException(u);
			}
		}
		return null;
	}

	public static String getSimpleName(final String fullName) {
		if (fullName == null || fullName.length() == 0) {
			return "";//$NON-NLS-1$
		}
		final int length = fullName.length();
		// lastIndexOf returns -1 when there is no dot, so i is 0 and the whole name is kept; i can
		// never exceed length, so that branch never applies.
		int i = fullName.lastIndexOf('.') + 1;
		// so "abc" => "abc"
		// so "abc." => ""
		// so "abc*cd.ef" => "ef"

		final String simpleName = i > length ? "" : fullName.substring(i); //$NON-NLS-1$
		return simpleName;
	}
	
	public static boolean equalsIgnoreCase(String x, String y) {
		if (x == null && y == null) {
			return true;
		}
		if (x == null) {
			return false;
		}
		
		// A null y with a non-null x gives false, since equalsIgnoreCase returns false for null.
		return x.equalsIgnoreCase(y);
	}
		
	public static boolean isSerializedObject(byte[] data) {
		
		int streamMarker = 0;
		if(data != null){
 			ByteArrayInputStream inputByteStream = new ByteArrayInputStream(data);
			DataInputStream inputObjectStream = new DataInputStream(inputByteStream);
			try {
				// Reads the first two bytes as a big-endian short; fewer than two bytes leaves 0,
				// which is never equal to STREAM_MAGIC.
				streamMarker = inputObjectStream.readShort();
			} catch (IOException e) {
				// do nothing
			}
		    return ObjectStreamConstants.STREAM_MAGIC == streamMarker;
		}
		return false;
	}
	
	public static List<Locale> getClientLocales()
	{
		HttpServletRequest request = (HttpServletRequest) TeamServiceContext.getCurrent().getHttpServletRequest();
        if (request != null) {
            Enumeration<Locale> l = null;
            l = request.getLocales();
            // Uses the locales from the current HTTP request when there is one, otherwise falls
            // back to a single-element list with the JVM default locale.
            return(Collections.list(l));
        }
        
        List<Locale> locale = new ArrayList<Locale>();
        locale.add(Locale.getDefault());
		
        return locale;
	}
	
/*************************************************************************************************************/	
/*                                       Begin of enum                                                      */
/************************************************************************************************************/		
	
	public static enum EscapeType{
		NONE,
		URL_INDETERMINATE,
		URL,
		UNICODE,
		URL_UNICODE;
	};
	
    /**
     * This class holds the setting of the MultiFGC vendor property.
     */
    private static final class _setting {
        static boolean isMultiFGCEnabled;
        static {
            // Read once when _setting is first used and cached for the life of the class loader,
            // so later changes are not seen.
            isMultiFGCEnabled = SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled();
        }
    }
    
    public static boolean isMultiFGCEnabled() {
        return _setting.isMultiFGCEnabled;
    }
    
	public static String calculateMD5Hash( String artifact )
			throws TeamRepositoryException {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance( "MD5" ); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new TeamRepositoryException(e);
		}
		// getBytes uses the platform default charset, so the hash of a non-ASCII string depends on
		// the JVM charset.
		md.update(artifact.getBytes());
		byte[] digest = md.digest();
		 
		StringBuffer sb = new StringBuffer();
		for (byte b : digest) {
		   // Each byte is written as two lowercase hex digits, giving 32 characters for MD5.
		   sb.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
		}
		return sb.toString();
	}

}
