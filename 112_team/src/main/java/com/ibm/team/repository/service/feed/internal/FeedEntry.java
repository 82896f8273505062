/*
 * Builds one syndication feed entry from a repository ChangeEvent and renders it either as an Atom
 * entry or as an RSS item. The event constructor fills the core fields through the public setters:
 * id, title, summary, updated time, category, author, contributors and link. It then adds custom
 * text elements prefixed "syndication:" for repository, item and extension data. Text and person
 * elements are kept in maps from element name to a list, so one name can occur several times.
 * toAtom and toRSS write the fixed fields first and then walk these maps. Entries compare and hash
 * by id alone, so the id must be set before equals, hashCode or any hashed collection is used.
 */
package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.feed.IFeedCategory;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedFactory;
import com.ibm.team.repository.service.feed.IFeedLink;
import com.ibm.team.repository.service.feed.IFeedPerson;
import com.ibm.team.repository.service.feed.IFeedText;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The setters cast their arguments to the concrete FeedText, FeedPerson, FeedLink and FeedCategory
 * classes, and toAtom and toRSS cast stored persons and texts the same way, so other
 * implementations of the feed interfaces fail with ClassCastException.
 */
class FeedEntry implements IFeedEntry {
    private static final Log LOGGER = LogFactory.getLog(FeedEntry.class);

    /**
     * Leaves every field unset, so toAtom returns an empty string until id, title and updated have
     * been set.
     */
    FeedEntry() {
    }

    /**
     * event and feedService must be non-null. feedFactory must be non-null as well, because it is
     * called for the title before anything else uses it. itemService is passed on to
     * contributorToPerson and FeedUtils.createLink.
     */
    FeedEntry(final ChangeEvent event, final IFeedFactory feedFactory, final FeedService feedService, IRepositoryItemService itemService) {
    	if (event == null)
    		throw new IllegalArgumentException("event must not be null"); //$NON-NLS-1$
    	
    	if (feedService == null)
    		throw new IllegalArgumentException("feedFactory must not be null"); //$NON-NLS-1$

    	// The state id is preferred over the item id, so the entry id, and with it equals and
    	// hashCode, follows the state id whenever the event has one.
    	if (event.getStateId() != null) {
    		this.setId(event.getStateId());
    	} else {
    		this.setId(event.getItemId());
    	}
    	
    	// Title and summary are never left null: a missing event value becomes an empty HTML text,
    	// which keeps the title check in toAtom satisfied.
    	if (event.getTitle() != null)
    		this.setTitle(feedFactory.createText(event.getTitle(), IFeedText.Type.HTML));
    	else {
    		this.setTitle(feedFactory.createText("", IFeedText.Type.HTML)); //$NON-NLS-1$
    	}
    	
    	if (event.getDescription() != null)
    		this.setSummary(feedFactory.createText(event.getDescription(), IFeedText.Type.HTML));
    	else {
    		this.setSummary(feedFactory.createText("", IFeedText.Type.HTML)); //$NON-NLS-1$
    	}
    	
    	// The updated time comes from the event time, then the modified time, then the current
    	// clock, and is passed to logTimeRangeError before it is stored. In the second and third
    	// branches event.getTime() is null, so logTimeRangeError logs its null-time message with
    	// the fallback source as the method name.
    	if (event.getTime() != null) {
    		logTimeRangeError(event.getTime(), "ChangeEvent.getTime()"); //$NON-NLS-1$
    		this.setUpdated(event.getTime());
    	} else if (event.getModified() != null) {
    		logTimeRangeError(event.getTime(), "ChangeEvent.getModified()"); //$NON-NLS-1$
    		this.setUpdated(event.getModified());
    	} else {
    		logTimeRangeError(event.getTime(), "System.currentTimeMillis()"); //$NON-NLS-1$
    		this.setUpdated(new Timestamp(System.currentTimeMillis()));
    	}
    	
    	// Category is optional; with no event category, _category stays null and no category
    	// element is written.
    	if (event.getCategory() != null)
    		this.setCategory(feedFactory.createCategory(event.getCategory()));

        // The author is taken from the event author, or else from the modifier. With neither,
        // _author stays null and toAtom and toRSS emit no author element.
        if (event.getAuthor() != null) {
			this.setAuthor(FeedEntry.contributorToPerson(event.getAuthor(), feedFactory, itemService));
        } else if (event.getModifiedBy() != null) {
			this.setAuthor(FeedEntry.contributorToPerson(event.getModifiedBy(), feedFactory,
					itemService));
        }

        // create an IFeedPerson object for each contributor in the event
		Iterator iter = event.getContributors().iterator();
		// Each contributor handle is resolved separately and in event order. Every element must be
		// an IContributorHandle, or the cast throws ClassCastException.
		while (iter.hasNext()) {
			IContributorHandle handle = (IContributorHandle) iter.next();
			this.addContributor(FeedEntry.contributorToPerson(handle, feedFactory, itemService));
		}
		
		// pull out the item handle so we can leverage it
		IItemHandle item = event.getItem();
		
		// item may be null at this point; it is handed to FeedUtils.createLink as it is, and the
		// returned URI becomes the entry's only link.
		String uri = FeedUtils.createLink(feedService, itemService, feedFactory, item);
		this.setLink(feedFactory.createLink(uri));
    	
    	// custom syndication extensions
    	String element = String.format("%s:%s", "syndication", "repositoryURL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Every custom element is named "syndication:<name>", for example
		// "syndication:repositoryURL", and carries plain TEXT rather than HTML. The repository URL
		// is always added; the elements below are added only when their source value is non-null.
		this.addTextElement(element, feedFactory.createText(feedService.getRepositoryURI(), IFeedText.Type.TEXT));
    	
		UUID repoId = feedService.getRepositoryId();
    	if (repoId != null) {
    		element = String.format("%s:%s", "syndication", "repositoryId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    		this.addTextElement(element, feedFactory.createText(repoId.getUuidValue(), IFeedText.Type.TEXT));
		}
    	
		// The modified value is written as ISO 8601 text in its own element, apart from the
		// updated timestamp chosen above.
		if (event.modified() != null) {
			element = String.format("%s:%s", "syndication", "modified"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.addTextElement(element, feedFactory.createText(
					DateUtils.formatTimeISO8601(event.modified()), IFeedText.Type.TEXT));
		}

		// For a non-null item, this adds its type name, type namespace URI and item id, plus its
		// state id when the handle carries one.
		if (item != null) {
			element = String.format("%s:%s", "syndication", "typeName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.addTextElement(element, feedFactory.createText(item.getItemType().getName(),
					IFeedText.Type.TEXT));

			element = String.format("%s:%s", "syndication", "typeNamespace"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.addTextElement(element, feedFactory.createText(item.getItemType()
					.getNamespaceURI(), IFeedText.Type.TEXT));

			element = String.format("%s:%s", "syndication", "itemId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.addTextElement(element, feedFactory.createText(item.getItemId().getUuidValue(),
					IFeedText.Type.TEXT));

			if (item.getStateId() != null) {
				element = String.format("%s:%s", "syndication", "stateId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				this.addTextElement(element, feedFactory.createText(item.getStateId()
						.getUuidValue(), IFeedText.Type.TEXT));
			}
		}
		
		String publicUri = feedService.getPublicUri();
		if (publicUri != null) {
			element = String.format("%s:%s", "syndication", "publicUri"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.addTextElement(element, feedFactory.createText(publicUri, IFeedText.Type.TEXT));
		}
		
		// add string extensions
		iter = event.getStringExtensions().entrySet().iterator();
		// Each string extension becomes "syndication:<key>" when FeedUtils.isValidElementName
		// accepts the key and the value is non-null. Otherwise one
		// "syndication:errorInvalidElement" text is added and the event is logged at debug level,
		// so a bad extension never aborts the entry. For example, key "priority" with a null value
		// gives the text "NAME: priority VALUE: null".
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			
			if ((FeedUtils.isValidElementName(key)) && (value != null)) {
				this.addTextElement(String.format("%s:%s", "syndication", key), feedFactory.createText(value, IFeedText.Type.TEXT)); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				this.addTextElement(String.format("%s:%s", "syndication", "errorInvalidElement"), feedFactory.createText(String.format("NAME: %s VALUE: %s", key, value), IFeedText.Type.TEXT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				LOGGER.debug(String.format("Invalid string extension.%nChange Event: %s%nKey: %s%nValue: %s", event, key, value)); //$NON-NLS-1$
			}
		}
    }

    /**
     * Uses the handle's full state when it is loaded, and otherwise fetches the complete item
     * through itemService; either result is cast to Contributor. Any exception from the fetch is
     * logged at debug level and leaves author null, and that null is passed to createPerson as it
     * is.
     */
    private static IFeedPerson contributorToPerson(IContributorHandle contributor, IFeedFactory feedFactory, IRepositoryItemService itemService) {
        
        if (contributor == null)
            throw new IllegalArgumentException("contributor must not be null"); //$NON-NLS-1$

        if (feedFactory == null)
            throw new IllegalArgumentException("feedFactory must not be null"); //$NON-NLS-1$

        IContributor author = null;
        if (contributor.hasFullState()) {
            author = (Contributor)contributor.getFullState();
        } else {
            try {
                author = (Contributor)itemService.fetchItem(contributor, IRepositoryItemService.COMPLETE);
            } catch (Exception ex) {
                // an unresolved contributor is only logged; the person is created from null
                _logger.debug(String.format("Error resolving contributor %s", contributor), ex); //$NON-NLS-1$
            }
        }

        return feedFactory.createPerson(author);
    }

    /**
     * id, title and updated are the three fields that toAtom requires, so only their setters
     * reject null.
     */
    public void setId(final UUID id) {
    	if (id == null)
    		throw new IllegalArgumentException("id must not be null"); //$NON-NLS-1$
    	
        this._id = id;
    }

    public void setTitle(final IFeedText title) {
    	if (title == null)
    		throw new IllegalArgumentException("title must not be null"); //$NON-NLS-1$
    	
        this._title = (FeedText)title;
    }

    public void setUpdated(final java.sql.Timestamp time) {
    	if (time == null)
    		throw new IllegalArgumentException("time must not be null"); //$NON-NLS-1$
    	
        this._updated = time;
    }

    /**
     * This setter and the summary, link and category setters accept null, which removes the
     * matching element from both renderings.
     */
    public void setAuthor(IFeedPerson author) {
        this._author = (FeedPerson)author;
    }

    public void setSummary(IFeedText summary) {
        this._summary = (FeedText)summary;
    }

    public void setLink(IFeedLink link) {
        this._link = (FeedLink)link;
    }

    public void setCategory(IFeedCategory category) {
        this._category = (FeedCategory)category;
    }

    public IFeedPerson getAuthor() {
        return this._author;
    }

    public IFeedCategory getCategory() {
        return this._category;
    }

    public UUID getId() {
        return this._id;
    }

    public IFeedLink getLink() {
        return this._link;
    }

    public IFeedText getSummary() {
        return this._summary;
    }

    public IFeedText getTitle() {
        return this._title;
    }

    public Timestamp getUpdated() {
        return this._updated;
    }

    /**
     * Returns a read-only view backed by the live list, so later addContributor or
     * clearContributors calls show through it.
     */
    public Collection getContributors() {
        return Collections.unmodifiableCollection(_contributors);
    }

    public void addContributor(IFeedPerson contributor) {
    	if (contributor == null)
    		throw new IllegalArgumentException("contributor must not be null"); //$NON-NLS-1$
    	
        this._contributors.add(contributor);
    }

    public void clearContributors() {
        this._contributors.clear();
    }

    /**
     * Appends the text under the element name and creates the list on first use. Texts added under
     * one name keep their add order, while the order across names follows HashMap iteration in
     * toAtom and toRSS.
     */
    public void addTextElement(String elementName, IFeedText text) {
    	if (elementName == null)
    		throw new IllegalArgumentException("elementName must not be null"); //$NON-NLS-1$
    	if (text == null)
    		throw new IllegalArgumentException("text must not be null"); //$NON-NLS-1$

    	ArrayList<IFeedText> value = this._textElements.get(elementName);
        if (value == null) {
        	ArrayList<IFeedText> newValue = new ArrayList<IFeedText>();
        	newValue.add(text);
            this._textElements.put(elementName, newValue);
        } else {
        	value.add(text);
        }
    }

    /**
     * Works like addTextElement for persons. Person elements are always written after all text
     * elements in both renderings.
     */
    public void addPersonElement(String elementName, IFeedPerson person) {
    	if (elementName == null)
    		throw new IllegalArgumentException("elementName must not be null"); //$NON-NLS-1$
    	if (person == null)
    		throw new IllegalArgumentException("person must not be null"); //$NON-NLS-1$

    	ArrayList<IFeedPerson> value = this._personElements.get(elementName);
        if (value == null) {
        	ArrayList<IFeedPerson> newValue = new ArrayList<IFeedPerson>();
        	newValue.add(person);
            this._personElements.put(elementName, newValue);
        } else {
        	value.add(person);
        }
    }

	/**
	 * The first URI registered for a prefix wins. A later, different URI only logs a warning and
	 * is dropped, and adding the same pair again does nothing.
	 */
	public void addNamespace(String prefix, String uri)
	{
		if (prefix == null)
			throw new IllegalArgumentException("prefix must not be null"); //$NON-NLS-1$
		if (uri == null)
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		
		String existingURI = _namespaces.get(prefix);
		if (existingURI != null) {
			if (!existingURI.equals(uri)) {
				_logger.warn(
					NLS.bind(
						Messages.getServerString("FeedEntry.ERROR_CONFLICTING_NS"), //$NON-NLS-1$
						prefix,
						new Object[] {existingURI, uri}
					)
				);
			}
		} else {
        	_namespaces.put(prefix, uri);
        }
	}	
	
	/**
	 * Returns the internal map itself, not a copy, so changes made through it skip the first-wins
	 * check in addNamespace.
	 */
	public Map<String, String> getNamespaces()
	{
		return _namespaces;
	}

    /**
     * Equal only to another object of exactly this class with an equal id; title, time, author and
     * elements are ignored.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        if (obj == null) {
            return false;
        }
        
        if (getClass() != obj.getClass()){
            return false;
        }
        
        FeedEntry rhs = (FeedEntry) obj;
        return this._id.equals(rhs._id);
    }

    /**
     * Hashes the id alone, to match equals.
     */
    public int hashCode() {
        return this._id.hashCode();
    }
    
	/**
	 * Shows the Atom rendering, not the RSS one, passed through XMLFormatter.format.
	 */
	public String toString() {
		return XMLFormatter.format(this.toAtom());
	}

    /**
	 * Logs an error based on whether the timestamp is null or outside of the
	 * bounds of our expected date range.
	 * 
	 * @param time
	 *            the Timestamp value to use in the log statement if applicable
	 * @param methodName
	 *            the method name to use in the log statement if null is passed
	 *            as a value to the time parameter.
	 */
	private void logTimeRangeError(Timestamp time, String methodName) {
		// Only an upper bound is checked: a time at or before INVALID_YEAR_BOUNDARY, including a
		// negative one, logs nothing. A time in year 2000, for example, passes silently.
		if (time == null) {
			_logger.error(NLS
					.bind(
							Messages.getServerString("FeedEntry.ERROR_NULL_TIME"), //$NON-NLS-1$
							methodName, new Object[0]));
		} else if (time.getTime() > INVALID_YEAR_BOUNDARY) {
			_logger.error(NLS
					.bind(
							Messages.getServerString("FeedEntry.ERROR_INVALID_TIME"), //$NON-NLS-1$
							time, new Object[]{methodName}));
		}
	}
    
    /**
     * Returns an empty string unless id, title and updated are all set. Output order is the id as
     * a quoted URN, the title, and updated in ISO 8601. Then come the optional author, summary,
     * link and category, each contributor, the text elements grouped by name, and the person
     * elements grouped by name.
     */
    String toAtom() {
        StringBuffer buf = new StringBuffer(BUFLEN);
        
        if ((this._id != null) && (this._title != null) && (this._updated != null)) {
            buf.append("<entry>"); //$NON-NLS-1$
            buf.append("<id>" + com.ibm.team.repository.service.feed.internal.FeedUtils.quote(com.ibm.team.repository.service.feed.internal.FeedUtils.uuidToURN(this._id)) + "</id>"); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append(this._title.toAtom("title")); //$NON-NLS-1$
            buf.append("<updated>" + DateUtils.formatTimeISO8601(this._updated) + "</updated>"); //$NON-NLS-1$ //$NON-NLS-2$
            
            if (this._author != null) {
                buf.append(this._author.toAtom("author")); //$NON-NLS-1$
            }
            
            if (this._summary != null) {
                buf.append(this._summary.toAtom("summary")); //$NON-NLS-1$
            }
            
            if (this._link != null) {
                buf.append(this._link.toAtom());
            }
            
            if (this._category != null) {
                buf.append(this._category.toAtom());
            }

            Iterator iter = this._contributors.iterator();
			while (iter.hasNext()) {
				FeedPerson contributor = (FeedPerson) iter.next();
                buf.append(contributor.toAtom("contributor")); //$NON-NLS-1$
			}
            
            Iterator keyIter = this._textElements.keySet().iterator();
            while (keyIter.hasNext()) {
                String elementName = (String) keyIter.next();
                ArrayList textList = this._textElements.get(elementName);
                Iterator textIter = textList.iterator();
                while (textIter.hasNext()) {
                    FeedText text = (FeedText)textIter.next();
                    buf.append(text.toAtom(elementName));
                }
            }
            
            keyIter = this._personElements.keySet().iterator();
            while (keyIter.hasNext()) {
                String elementName = (String) keyIter.next();
                ArrayList personList = this._personElements.get(elementName);
                Iterator personIter = personList.iterator();
                while (personIter.hasNext()) {
                    FeedPerson text = (FeedPerson)personIter.next();
                    buf.append(text.toAtom(elementName));
                }
            }
            
            buf.append("</entry>"); //$NON-NLS-1$
        }
        
        return buf.toString();
    }

    /**
     * An item is written when a title or a summary is present. guid and pubDate are built from _id
     * and _updated whatever they hold, so both must be set first. Compared with Atom, summary
     * becomes "description", updated becomes an RFC 822 pubDate, and contributors are not written.
     */
    String toRSS() {
        StringBuffer buf = new StringBuffer(BUFLEN);
        
        // RSS requires that you have at least a description or a title.
        if ((this._title != null) || (this._summary != null)) {
            buf.append("<item>"); //$NON-NLS-1$
            buf.append("<guid>" + com.ibm.team.repository.service.feed.internal.FeedUtils.quote(com.ibm.team.repository.service.feed.internal.FeedUtils.uuidToURN(this._id)) + "</guid>"); //$NON-NLS-1$ //$NON-NLS-2$
            if (this._title != null) {
                buf.append(this._title.toRSS("title")); //$NON-NLS-1$
            }
            buf.append("<pubDate>" + DateUtils.formatTimeRFC822(this._updated) + "</pubDate>"); //$NON-NLS-1$ //$NON-NLS-2$
            
            if (this._author != null) {
                buf.append(this._author.toRSS("author")); //$NON-NLS-1$
            }
            
            if (this._summary != null) {
                buf.append(this._summary.toRSS("description")); //$NON-NLS-1$
            }
            
            if (this._link != null) {
                buf.append(this._link.toRSS());
            }
            
            if (this._category != null) {
                buf.append(this._category.toRSS());
            }
            
            Iterator keyIter = this._textElements.keySet().iterator();
            while (keyIter.hasNext()) {
                String elementName = (String) keyIter.next();
                ArrayList textList = this._textElements.get(elementName);
                Iterator textIter = textList.iterator();
                while (textIter.hasNext()) {
                    FeedText text = (FeedText)textIter.next();
                    buf.append(text.toRSS(elementName));
                }
            }
            
            keyIter = this._personElements.keySet().iterator();
            while (keyIter.hasNext()) {
                String elementName = (String) keyIter.next();
                ArrayList personList = this._personElements.get(elementName);
                Iterator personIter = personList.iterator();
                while (personIter.hasNext()) {
                    FeedPerson text = (FeedPerson)personIter.next();
                    buf.append(text.toRSS(elementName));
                }
            }
            
            buf.append("</item>"); //$NON-NLS-1$
        }
        
        return buf.toString();
    }

    /**
     * The entry's identity for equals and hashCode, written as a URN in the Atom id and the RSS
     * guid.
     */
    private UUID _id;

    private FeedText _title;

    private Timestamp _updated;

    private FeedPerson _author;

    private FeedText _summary;

    private FeedLink _link;

    private FeedCategory _category;

    private final ArrayList<IFeedPerson> _contributors = new ArrayList<IFeedPerson>();
    
    /**
     * Maps an element name such as "syndication:itemId" to the texts added under it, in add order.
     */
    private final HashMap<String, ArrayList<IFeedText>> _textElements = new HashMap<String, ArrayList<IFeedText>>();
    
    private final HashMap<String, ArrayList<IFeedPerson>> _personElements = new HashMap<String, ArrayList<IFeedPerson>>();
	
	/**
	 * Maps a namespace prefix to the first URI registered for it.
	 */
	private final HashMap<String, String> _namespaces = new HashMap<String, String>();

    /**
     * Initial capacity of the output buffers in characters; the buffer grows when an entry needs
     * more.
     */
    private static final int BUFLEN = 4096;
    
    private static Log _logger = LogFactory.getLog(FeedEntry.class);

	/**
	 * This is an arbitrary year beyond which our code may produce timestamps
	 * which in no way resemble reality or even what we can cast into a
	 * Timestamp object.
	 */
	private static final long INVALID_YEAR_BOUNDARY;

	static {
		// Takes the current date and time and changes only the year. The boundary therefore falls
		// in year 11899 at today's month, day and time in the default time zone, computed once
		// when the class loads.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 11899);
		INVALID_YEAR_BOUNDARY = cal.getTimeInMillis();
	}
    
}
