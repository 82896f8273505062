/*
 * Turns one repository change event into a feed entry and renders it as an Atom entry, an RSS item
 * or an Activity Streams JSON object. The event constructor fills the id, texts, update time,
 * author, contributors and link through the setters. It then stores extra values as text elements
 * named with the syndication prefix, keeping a list per name. The three render methods read the
 * same fields. toAtom writes nothing unless id, title and update time are set, toRSS writes
 * nothing unless a title or summary is set, and toActivityStream returns null when no event type
 * is set. Equality and hashing depend only on the id.
 */
package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.feeds.IFeedEventType;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.StringExtensionEntry;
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
 * The setters cast to the concrete FeedText, FeedPerson, FeedLink and FeedCategory classes, so
 * values must be those classes, as this package's factory creates them, or a ClassCastException
 * follows.
 */
class FeedEntry implements IFeedEntry {

	/**
	 * Leaves every field null, so setId must be called before equals or hashCode, and toAtom
	 * returns an empty string until id, title and update time are set.
	 */
	FeedEntry() {
		super();
	}
	
	/**
	 * eventType may be null, in which case toActivityStream later returns null; every other field
	 * is filled from the event and the two services.
	 */
	FeedEntry(ChangeEvent event, IFeedFactory feedFactory, FeedService feedService, IRepositoryItemService itemService, IFeedEventType eventType) {
		
		if (event == null) {
			throw new IllegalArgumentException("event must not be null");
		}

		if (feedService == null) {
			throw new IllegalArgumentException("feedFactory must not be null");
		}
		
		// Uses the state id when there is one and the item id otherwise; setId throws if the
		// chosen value is null.
		if (event.getStateId() != null) {
			setId(event.getStateId());
		}
		else {
			setId(event.getItemId());
		}
		
		// A missing title or description becomes an empty HTML text rather than null, so toAtom
		// still has its required title and toActivityStream finds a summary to read.
		if (event.getTitle() != null) {
			setTitle(feedFactory.createText(event.getTitle(), IFeedText.Type.HTML));
		}
		else {
			setTitle(feedFactory.createText("", IFeedText.Type.HTML));
		}
		
		if (event.getDescription() != null) {
			setSummary(feedFactory.createText(event.getDescription(), IFeedText.Type.HTML));
		}
		else {
			setSummary(feedFactory.createText("", IFeedText.Type.HTML));
		}
		
		// Takes the first non-null of the event time, the modified time and the current clock, so
		// the update time is always set. logTimeRangeError only writes log lines and never changes
		// the value stored.
		if (event.getTime() != null) {
			logTimeRangeError(event.getTime(), "ChangeEvent.getTime()");
			setUpdated(event.getTime());
		}
		else if (event.getModified() != null) {
			logTimeRangeError(event.getTime(), "ChangeEvent.getModified()");
			setUpdated(event.getModified());
		}
		else {
			logTimeRangeError(event.getTime(), "System.currentTimeMillis()");
			setUpdated(new Timestamp(System.currentTimeMillis()));
		}
		
		if (event.getCategory() != null) {
			setCategory(feedFactory.createCategory(event.getCategory()));
		}

		// The event category is also the key FeedFactory uses to look up this event type.
		entryEventType = eventType;
		
		// Falls back to the last modifier as author; if both are null the author stays null, and
		// toAtom and toRSS then leave it out.
		if (event.getAuthor() != null) {
			setAuthor(contributorToPerson(event.getAuthor(), feedFactory, itemService));
		}
		else if (event.getModifiedBy() != null) {
			setAuthor(contributorToPerson(event.getModifiedBy(), feedFactory, itemService));
		}
		
		// Each contributor handle is resolved to a person and appended in the event's order.
		for (Iterator iter = event.getContributors().iterator(); iter.hasNext(); ) {
			IContributorHandle handle = (IContributorHandle)iter.next();
			addContributor(contributorToPerson(handle, feedFactory, itemService));
		}

		IItemHandle item = event.getItem();
		String uri = FeedUtils.createLink(feedService, itemService, feedFactory, item);
		setLink(feedFactory.createLink(uri));
		
		// All extension elements share the syndication prefix, so repositoryURL is stored as
		// syndication:repositoryURL. The repository URL is always added; repository id, modified
		// time, item details and public URI are added only when they are non-null.
		String element = String.format("%s:%s", "syndication", "repositoryURL");
		addTextElement(element, feedFactory.createText(feedService.getRepositoryURI(), IFeedText.Type.TEXT));
		UUID repoId = feedService.getRepositoryId();
		if (repoId != null) {
			element = String.format("%s:%s", "syndication", "repositoryId");
			addTextElement(element, feedFactory.createText(repoId.getUuidValue(), IFeedText.Type.TEXT));
		}
		
		if (event.modified() != null) {
			element = String.format("%s:%s", "syndication", "modified");
			addTextElement(element, feedFactory.createText(DateUtils.formatTimeISO8601(event.modified()), IFeedText.Type.TEXT));
		}
		
		// The type name and item id stored here are read back by toActivityStream as the object's
		// displayName and id.
		if (item != null) {
			element = String.format("%s:%s", "syndication", "typeName");
			addTextElement(element, feedFactory.createText(item.getItemType().getName(), IFeedText.Type.TEXT));
			element = String.format("%s:%s", "syndication", "typeNamespace");
			addTextElement(element, feedFactory.createText(item.getItemType().getNamespaceURI(), IFeedText.Type.TEXT));
			element = String.format("%s:%s", "syndication", "itemId");
			addTextElement(element, feedFactory.createText(item.getItemId().getUuidValue(), IFeedText.Type.TEXT));
			if ( item.getStateId() != null ) {
				element = String.format("%s:%s", "syndication", "stateId");
				addTextElement(element, feedFactory.createText(item.getStateId().getUuidValue(), IFeedText.Type.TEXT));
			}
		}
		
		String publicUri = feedService.getPublicUri();
		if (publicUri != null) {
			element = String.format("%s:%s", "syndication", "publicUri");
			addTextElement(element, feedFactory.createText(publicUri, IFeedText.Type.TEXT));
		}
		
		// add any other extensions the change event has
		for (Iterator iter = event.getStringExtensions().iterator(); iter.hasNext(); ) {
			StringExtensionEntry entry = (StringExtensionEntry)iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			
			// A key that fails the element-name check, or a null value, is kept rather than
			// dropped. It is stored under syndication:errorInvalidElement as text such as NAME: k
			// VALUE: null and logged at debug level, and several bad entries append to the same
			// list.
			if (FeedUtils.isValidElementName(key) && value != null) {
				addTextElement(String.format("%s:%s", "syndication", key), feedFactory.createText(value, IFeedText.Type.TEXT));
			} else {
				addTextElement(String.format("%s:errorInvalidElement", "syndication"), feedFactory.createText(String.format("NAME: %s VALUE: %s", key, value), IFeedText.Type.TEXT)); 
				_logger.debug(String.format("Invalid string extension.%nChange Event: %s%nKey: %s%nValue: %s", event, key, value));
			}
		}
		
	}
	
	/**
	 * Uses the handle's full state when it is loaded and otherwise fetches the complete
	 * contributor. A failed fetch is only logged, and the null result is passed on to
	 * createPerson.
	 */
	private static IFeedPerson contributorToPerson(
			IContributorHandle contributor, IFeedFactory feedFactory, IRepositoryItemService itemService) {
		if (contributor == null) {
			throw new IllegalArgumentException("contributor must not be null");
		}

		if (feedFactory == null) {
			throw new IllegalArgumentException("feedFactory must not be null");
		}

		Contributor contributor1 = null;
		if (contributor.hasFullState())
			contributor1 = (Contributor) contributor.getFullState();
		else {
			try {
				contributor1 = (Contributor) itemService.fetchItem(contributor, IRepositoryItemService.COMPLETE );
			} catch (Exception ex) {
				_logger.debug(String.format("Error resolving contributor %s", 
						contributor), ex);
			}
		} 
		return feedFactory.createPerson((IContributor) contributor1);
	}

	
	/**
	 * The id drives equals, hashCode and the id or guid element of both XML forms.
	 */
	public void setId(UUID id) {
		
		if (id == null) {
			throw new IllegalArgumentException("id must not be null");
		}

		_id = id;
		
	}

	/**
	 * Title, id and update time are the three fields toAtom requires.
	 */
	public void setTitle(IFeedText title) {
		
		if (title == null) {
			throw new IllegalArgumentException("title must not be null");
		}

		_title = (FeedText)title;
	}

	public void setActivityStreamTitle(IFeedText title) {

		if (title == null) {
			throw new IllegalArgumentException("title must not be null");
		}

		_activityStreamTitle = (FeedText)title;
		
	}

	public void setActivityType(IFeedText type) {

		if (type == null) {
			throw new IllegalArgumentException("type must not be null");
		}

		_activityType = type;
		
	}

	
	public void setUpdated(Timestamp time) {
		
		if (time == null) {
			throw new IllegalArgumentException("time must not be null");
		}
		
		_updated = time;
	}

	/**
	 * Unlike the id, title and time setters, author, summary, link and category accept null, and
	 * the render methods treat null as absent.
	 */
	public void setAuthor(IFeedPerson author) {
		
		_author = (FeedPerson)author;
	}

	public void setSummary(IFeedText summary) {
		
		_summary = (FeedText)summary;
	}

	public void setLink(IFeedLink link) {
		
		_link = (FeedLink)link;
	}

	public void setCategory(IFeedCategory category) {
		
		_category = (FeedCategory)category;

	}

	public IFeedPerson getAuthor() {
		
		return _author;
	}

	public IFeedCategory getCategory() {
		
		return _category;
	}

	public UUID getId() {
		
		return _id;
	}

	public IFeedLink getLink() {
		
		return _link;
	}

	public IFeedText getSummary() {
		
		return _summary;
	}

	public IFeedText getTitle() {
		
		return _title;
	}

	public IFeedText getActivityStreamTitle() {
		return _activityStreamTitle;
	}

	public IFeedText getActivityType() {
		return _activityType;
	}

	
	public Timestamp getUpdated() {
		
		return _updated;
	}

	/**
	 * Returns a read-only view over the live list, so contributors added later show through it.
	 */
	public Collection getContributors() {
		return Collections.unmodifiableCollection(_contributors);
	}

	
	public void addContributor(IFeedPerson contributor) {
		
		if (contributor == null) {
			throw new IllegalArgumentException("contributor must not be null");
		}

		_contributors.add(contributor);
	}

	public void clearContributors() {
		
		_contributors.clear();
	}

	/**
	 * A repeated name appends rather than replaces. Two calls with syndication:x give a two-item
	 * list, which is rendered as two elements in the order they were added.
	 */
	public void addTextElement(String elementName, IFeedText text) {

		if (elementName == null) {
			throw new IllegalArgumentException("elementName must not be null");
		}

		if (text == null) {
			throw new IllegalArgumentException("text must not be null");
		}

		ArrayList<IFeedText> value = _textElements.get(elementName);
		if (value == null) {
			ArrayList<IFeedText> newValue = new ArrayList<IFeedText>();
			newValue.add(text);
			_textElements.put(elementName, newValue);
		}
		else {
			value.add(text);
		}
		
	}

	/**
	 * Works like addTextElement, keeping a list of people per element name.
	 */
	public void addPersonElement(String elementName, IFeedPerson person) {
		
		if (elementName == null) {
			throw new IllegalArgumentException("elementName must not be null");
		}

		if (person == null) {
			throw new IllegalArgumentException("person must not be null");
		}

		ArrayList<IFeedPerson> value = _personElements.get(elementName);
		if (value == null) {
			ArrayList<IFeedPerson> newValue = new ArrayList<IFeedPerson>();
			newValue.add(person);
			_personElements.put(elementName, newValue);
		}
		else {
			value.add(person);
		}
		
	}

	/**
	 * The first URI bound to a prefix wins. A later, different URI only logs a warning, and the
	 * same URI again is ignored.
	 */
	public void addNamespace(String prefix, String uri) {

		if (prefix == null) {
			throw new IllegalArgumentException("prefix must not be null");
		}
		
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null");
		}
		
		String existingURI = _namespaces.get(prefix);
		if (existingURI != null) {
			if (!existingURI.equals(uri)) {
				_logger.warn(NLS.bind(Messages.getServerString("FeedEntry.ERROR_CONFLICTING_NS"), prefix, new Object[] { existingURI, uri })); //$NON-NLS-1$
			}
		}
		else {
			_namespaces.put(prefix, uri);
		}
		
	}

	/**
	 * Returns the live map, so callers see and can change later bindings.
	 */
	public Map<String, String> getNamespaces() {
		
		return _namespaces;
	}

	public boolean equals(Object obj) {
		
		// equals is true iff the IDs are equal
		
		if (obj == this) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Requires the exact same class, so an instance of a subclass never equals a FeedEntry.
		if (getClass() != obj.getClass()) {
			return false;
		}

		FeedEntry rhs = (FeedEntry)obj;
		return _id.equals(rhs._id);
	}

	public int hashCode() {
		
		// hashCode is based entirely off the ID

		return _id.hashCode();
	}

	/**
	 * Pretty-prints the Atom form, so an entry lacking id, title or update time gives an empty
	 * string.
	 */
	public String toString() {
		
		return  XMLFormatter.format(toAtom());
	}

	// private methods

	private void logTimeRangeError(Timestamp time, String methodName) {
		// Only logs. A null time, or one later than INVALID_YEAR_BOUNDARY, is reported together
		// with the source name passed in methodName.
		if (time == null) {
			_logger.error(NLS.bind(Messages.getServerString("FeedEntry.ERROR_NULL_TIME"), methodName, new Object[0])); //$NON-NLS-1$
		} else if (time.getTime() > INVALID_YEAR_BOUNDARY) {
			_logger.error(NLS.bind(Messages.getServerString("FeedEntry.ERROR_INVALID_TIME"), time, new Object[] { methodName })); //$NON-NLS-1$
		}
	}
	

	/**
	 * Writes a fixed order: id, title and update time, then author, summary, link and category
	 * when present, then contributors, then text and person extension elements. Extension names
	 * come out in HashMap iteration order, not in the order they were added.
	 */
	String toAtom() {
		
		StringBuffer buf = new StringBuffer(4096);
		
		// entry requires ID, TITLE & UPDATED
		if (_id == null || _title == null || _updated == null) {
			return buf.toString();
		}

		// FULL ENTRY
		buf.append("<entry>");
		// The id is written as a URN built from the UUID and passed through FeedUtils.quote.
		buf.append(new StringBuilder("<id>")
				.append(FeedUtils.quote(FeedUtils.uuidToURN(_id)))
				.append("</id>")
				.toString());
		buf.append(_title.toAtom("title"));
		buf.append(new StringBuilder("<updated>")
				.append(DateUtils.formatTimeISO8601(_updated))
				.append("</updated>")
				.toString());
		
		if (_author != null) {
			buf.append(_author.toAtom("author"));
		}
		
		if (_summary != null) {
			buf.append(_summary.toAtom("summary"));
		}
		
		if (_link != null) {
			buf.append(_link.toAtom());
		}
		
		if (_category != null) {
			buf.append(_category.toAtom());
		}
		
		for (Iterator iter = _contributors.iterator(); iter.hasNext(); ) {
			FeedPerson contributor = (FeedPerson)iter.next();
			buf.append(contributor.toAtom("contributor"));
		}
		
		// Each stored text is cast to FeedText here, so only FeedText instances may be passed to
		// addTextElement.
		for (Iterator keyIter = _textElements.keySet().iterator(); keyIter.hasNext(); ) {
			String elementName = (String)keyIter.next();
			ArrayList textList = _textElements.get(elementName);
			for (Iterator textIter = textList.iterator(); textIter.hasNext(); ) {
				FeedText text = (FeedText)textIter.next();
				buf.append(text.toAtom(elementName));
			}
		}
		for (Iterator keyIter = _personElements.keySet().iterator(); keyIter.hasNext(); ) {
			String elementName = (String)keyIter.next();
			ArrayList personList = _personElements.get(elementName);
			for (Iterator personIter = personList.iterator(); personIter.hasNext(); ) {
				FeedPerson text = (FeedPerson)personIter.next();
				buf.append(text.toAtom(elementName));
			}
		}
		buf.append("</entry>");

		return buf.toString();
	}
	
	/**
	 * The activity stream title is used when set, and the regular title otherwise. The update time
	 * is written as published in RFC 3339 form, and the summary supplies the content keys.
	 */
	JSONObject toActivityStream() {
		
		if (entryEventType == null) {
			return null;
		}
		
		IFeedText title = getActivityStreamTitle();
		if (title == null) {
			title = getTitle();
		}
		
		JSONObject result = new JSONObject();

		// id
		result.put("id", _id.getUuidValue());
		
		// published
		result.put("published", DateUtils.formatTimeRFC3339(_updated));
		
		// content
		result.putAll(_summary.toActivityStream("content"));

		// title
		result.put("title", title.getText());
		
		// url
		if (_link != null) {
			result.putAll(_link.toActivityStream("url"));
		}
		
		// actor
		result.put("actor",_author.toActivityStream());
		
		// verb
		String verb = entryEventType.getVerb();
		// A missing verb defaults to post; otherwise the event type's verb is appended after a
		// slash to the same schema base string.
		if (verb == null) {
			result.put("verb", String.format("%s/%s", "http://activitystrea.ms/schema/1.0", "post"));
		} else {
			result.put("verb", String.format("%s/%s", "http://activitystrea.ms/schema/1.0", verb));
		}
		
		// object
		JSONObject objDict = new JSONObject();
		// The object block reads back syndication:typeName and syndication:itemId stored by the
		// constructor and uses only the first value of each list.
		String element = String.format("%s:%s", "syndication", "typeName");
		ArrayList<IFeedText> elements = _textElements.get(element);
		if (elements != null && elements.size() > 0) {
			objDict.put("displayName", elements.get(0).getText());
		}
		String objectType = entryEventType.getObjectType();
		if (objectType != null) {
			objDict.put("objectType", objectType);
		}
		element = String.format("%s:%s", "syndication", "itemId");
		elements = _textElements.get(element);
		if (elements != null && elements.size() > 0) {
			objDict.put("id", elements.get(0).getText());
		}
		if (_title != null) {
			objDict.put("summary", _title.getText());
		}
		if (_link != null) {
			objDict.put("url", _link.getHref());
		}
		result.put("object", objDict);
		
		// objectType
		if (getActivityType() != null) {
			result.put("objectType", getActivityType().getText());
		}
		
		// target
		element = String.format("%s:%s", "syndication", "targetUrl");
		elements = _textElements.get(element);
		if (elements != null && elements.size() > 0) {
			JSONObject tgtDict = new JSONObject();
			tgtDict.put("url", elements.get(0).getText());
			element = String.format("%s:%s", "syndication", "targetSummary");
			elements = _textElements.get(element);
			if (elements != null && elements.size() > 0) {
				tgtDict.put("summary", elements.get(0).getText());
			}
			result.put("target", tgtDict);
		}
	
		return result;
	}
	
	/**
	 * Unlike toAtom, it needs only a title or a summary. It writes the summary as description and
	 * the update time as pubDate in RFC 822 form, and it writes no contributors.
	 */
	String toRSS() {
		
		StringBuffer buf = new StringBuffer(4096);
		
		// item requires SUMMARY or TITLE
		if (_title == null && _summary == null) {
			return buf.toString();
		}

		// FULL ENTRY
		buf.append("<item>");
		buf.append(new StringBuilder("<guid>")
				.append(FeedUtils.quote(FeedUtils.uuidToURN(_id)))
				.append("</guid>")
				.toString());

		if (_title != null) {
			buf.append(_title.toRSS("title"));
		}
		buf.append(new StringBuilder("<pubDate>")
				.append(DateUtils.formatTimeRFC822(_updated))
				.append("</pubDate>")
				.toString());
		
		if (_author != null) {
			buf.append(_author.toRSS("author"));
		}
		
		if (_summary != null) {
			buf.append(_summary.toRSS("description"));
		}
		
		if (_link != null) {
			buf.append(_link.toRSS());
		}
		
		if (_category != null) {
			buf.append(_category.toRSS());
		}
		
		for (Iterator keyIter = _textElements.keySet().iterator(); keyIter.hasNext(); ) {
			String elementName = (String)keyIter.next();
			ArrayList textList = _textElements.get(elementName);
			for (Iterator textIter = textList.iterator(); textIter.hasNext(); ) {
				FeedText text = (FeedText)textIter.next();
				buf.append(text.toRSS(elementName));
			}
		}
		for (Iterator keyIter = _personElements.keySet().iterator(); keyIter.hasNext(); ) {
			String elementName = (String)keyIter.next();
			ArrayList personList = _personElements.get(elementName);
			for (Iterator personIter = personList.iterator(); personIter.hasNext(); ) {
				FeedPerson text = (FeedPerson)personIter.next();
				buf.append(text.toRSS(elementName));
			}
		}
		buf.append("</item>");

		return buf.toString();
	}

	// private data

	private UUID						_id;
	private FeedText					_title;
	private FeedText					_activityStreamTitle;
	private Timestamp					_updated;
	private FeedPerson					_author;
	private FeedText					_summary;
	private FeedLink					_link;
	private FeedCategory				_category;
	private IFeedEventType				entryEventType;
	private IFeedText					_activityType;

	/**
	 * Maps from qualified element name to a list. Each list holds at least one value, because a
	 * list is created only on the first add for that name.
	 */
	private final ArrayList<IFeedPerson> _contributors = new ArrayList<IFeedPerson>();
	private final HashMap<String, ArrayList<IFeedText>> _textElements = new HashMap<String, ArrayList<IFeedText>>();
	private final HashMap<String, ArrayList<IFeedPerson>> _personElements = new HashMap<String, ArrayList<IFeedPerson>>();
	private final HashMap<String, String> _namespaces = new HashMap<String, String>();
	// static data
	
	private static Log _logger = LogFactory.getLog(FeedEntry.class);
	
	

	/**
	 * The current moment with its year set to 11899, computed once when the class loads;
	 * logTimeRangeError reports times later than this.
	 */
	private static final long INVALID_YEAR_BOUNDARY;
	static {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 11899);
		INVALID_YEAR_BOUNDARY = cal.getTimeInMillis();
	}

}
