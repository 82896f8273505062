/*
 * Collects a feed's metadata, authors, namespaces, extra attributes and entries, then renders them
 * as Atom XML, RSS 2.0 XML or activity-stream JSON, according to the format fixed at construction.
 * Adding an entry also merges that entry's namespaces into the feed's own, so the root element
 * declares them. Both XML renderers append entries in insertion order until the next one would
 * push the text past the service's maximum size, then report the cut and stop. The JSON path has
 * no size limit. Two feeds are equal when their ids match.
 */
package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.feed.IFeed;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedLink;
import com.ibm.team.repository.service.feed.IFeedPerson;
import com.ibm.team.repository.service.feed.IFeedText;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Feed implements IFeed
{
  /**
   * The string from toString is the short format name, such as "rss20" for RSS.
   */
  public enum Format
  {
    ATOM("atom10"), RSS("rss20"), ACTIVITYSTREAM("activitystream");
    private final String _name;
    Format(String name)
    {
      _name = name;
    }

    @Override
    public String toString()
    {
      return _name;
    }

    /**
     * Return the media type associated with this format
     * @return MediaType
     */
    public HttpUtil.MediaType toMediaType(){
      if(this == ATOM)return HttpUtil.MediaType.APP;
      if(this == RSS)return HttpUtil.MediaType.RSS;
      if(this == ACTIVITYSTREAM)return HttpUtil.MediaType.JSON;
      return HttpUtil.MediaType.ANY;
    }
  }
  
  /**
   * Per-instance logger for debug output; namespace conflicts are logged through the static logger
   * declared at the end, which uses the same category.
   */
  private Log LOGGER = LogFactory.getLog(Feed.class);

  /**
   * Constructor
   * 
   * @param format
   *          feeds render format
   * @param id
   *          feed id
   * @param title
   *          feed title
   * @param updated
   *          feed last updated time
   */
  protected Feed(Format format, UUID id, IFeedText title, Timestamp updated, IFeedLink url, FeedService feedService, Map<String, String[]> parmMap)
  {
    // Only url, feedService and parmMap go unchecked; a null url is allowed because each renderer
    // tests it. The title and url must be FeedText and FeedLink instances, or the casts below
    // throw ClassCastException. Atom and RSS rendering call the feed service, so it must be set
    // before either of them runs.
    if (format == null)
    {
      throw new IllegalArgumentException("format must not be null");
    }
    if (id == null)
    {
      throw new IllegalArgumentException("id must not be null");
    }
    if (title == null)
    {
      throw new IllegalArgumentException("title must not be null");
    }
    if (updated == null)
    {
      throw new IllegalArgumentException("updated must not be null");
    }

    _format = format;
    _id = id;
    _title = (FeedText) title;
    _updated = updated;
    _url = (FeedLink) url;
    _feedService = feedService;
    _parmMap = parmMap;
  }

  public void addEntry(IFeedEntry entry)
  {
    if (entry == null)
    {
      throw new IllegalArgumentException("entry must not be null");
    }
    // The entry's namespaces are merged before the entry is stored, so the feed's root element can
    // declare the prefixes that entry uses.
    for (Map.Entry<String, String> nsEntry : entry.getNamespaces().entrySet()) {
      addNamespace(nsEntry.getKey(), nsEntry.getValue());
    }
    _entries.add(entry);
  }
  
  public void addAttribute(String name, String value)
  {
      // Names are neither checked nor de-duplicated; each pair is kept and rendered in the order
      // it was added.
      feedAttributes.add(new FeedAttribute(name, value));
      LOGGER.debug(String.format("Added attribute %s=%s", name, value));
  }

  protected List<IFeedAttribute> getAttributes()
  {
      // A read-only view that still shows attributes added later.
      return Collections.unmodifiableList(feedAttributes);
  }

  @Override
  public void addAuthor(IFeedPerson author)
  {
    if (author == null)
    {
      throw new IllegalArgumentException("author must not be null");
    }
    _authors.add(author);
  }

  @Override
  public List<IFeedPerson> getAuthors()
  {
    // Returns the live list, so changes made by callers show up in the rendered authors.
    return _authors;
  }

  public void addNamespace(String prefix, String uri)
  {
    if (prefix == null)
    {
      throw new IllegalArgumentException("prefix must not be null");
    }
    if (uri == null)
    {
      throw new IllegalArgumentException("uri must not be null");
    }
    
    // Only add the namespace if it is new, otherwise sanity check
    // that there are no conflicting mappings.
    String existingURI = _namespaces.get(prefix);
    // The first mapping for a prefix wins. Adding ("a", "x") and then ("a", "y") keeps "x" and
    // logs a warning, while adding ("a", "x") a second time does nothing.
    if (existingURI != null) {
      if (! existingURI.equals(uri)) {
        String msg = NLS.bind(Messages.getServerString("Feed.ERROR_CONFLICTING_NS"), prefix, new Object[] { existingURI, uri });
        _logger.warn(msg);
      }
    } else {
      _namespaces.put(prefix, uri);
    }
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (obj == null)
    {
      return false;
    }

    if (getClass() != obj.getClass())
    {
      return false;
    }

    Feed rhs = (Feed) obj;

    // At this level, equality is achieved by identity comparison only.
    return _id.equals(rhs._id);
  }

  public int hashCode()
  {
    return _id.hashCode();
  }

  public String toString()
  {
    // Always Atom, pretty-printed, whatever format was chosen.
    return XMLFormatter.format(toAtom());
  }

  // Renders this feed into the feed's format.
  String render()
  {
    if (_format == Format.ATOM)
    {
      return toAtom();
    }

    if (_format == Format.RSS)
    {
      return toRSS();
    }
    
    if (_format == Format.ACTIVITYSTREAM)
    {
      return this.toActivityStream().toString();
    }

    // We should most definitely never get here
    throw new IllegalStateException("Unexpected render format " + "kind");
  }

  // Converts this feed into an Atom feed.
  String toAtom()
  {
    LOGGER.debug("#toAtom - rendering in Atom");
    // The capacity is only a starting size; the buffer grows as needed.
    StringBuffer buf = new StringBuffer(262144);
    buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    buf.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"");
    buf.append(' ');
    buf.append(FeedUtils.formatNamespace("syndication", "http://www.ibm.com/jazz/0.1.0/syndication"));

    // Remaining namespaces
    Iterator iter = _namespaces.keySet().iterator();
    while (iter.hasNext())
    {
      String key = (String) iter.next();
      String value = _namespaces.get(key);

      buf.append(' ');
      // Both prefix and URI are quoted first. HashMap iteration gives no fixed order for these
      // declarations.
      buf.append(FeedUtils.formatNamespace(FeedUtils.quote(key), FeedUtils.quote(value)));
    }

    buf.append(">");

    // Attributes
    buf.append("<id>" + FeedUtils.quote(FeedUtils.uuidToURN(_id)) + "</id>");
    buf.append(_title.toAtom("title"));
    buf.append("<updated>" + DateUtils.formatTimeISO8601(_updated) + "</updated>");

    // Authors
    iter = _authors.iterator();
    while (iter.hasNext())
    {
      FeedPerson author = (FeedPerson) iter.next();

      // Add xml for each author
      buf.append(author.toAtom("author"));
    }

    // Feed attributes
    for (IFeedAttribute feedAttribute : feedAttributes)
    {
        buf.append(feedAttribute.toAtom());
    }
    
    // Each entry is tested before it is appended. The first one that does not fit ends the loop,
    // so later, smaller entries are not tried. With a maximum of 1000, 900 characters written and
    // a 150-character entry, 1050 is over the limit, and the service is told the limit and how
    // many entries were written. The closing tag is appended after this check.
    int maxFeedSize = _feedService.getMaxFeedSize();
    // Entries
    int entryNumber = 0;
    iter = _entries.iterator();
    while (iter.hasNext())
    {
      // Entries must be FeedEntry instances, or rendering throws ClassCastException.
      FeedEntry entry = (FeedEntry) iter.next();
      String atom = entry.toAtom();
      if (buf.length() + atom.length() > maxFeedSize) {
        _feedService.logFeedTooBig(maxFeedSize, entryNumber, _parmMap);
        break;
      }
      
      buf.append(atom);
      entryNumber++;
    }

    buf.append("</feed>");
    String result = buf.toString();
    LOGGER.debug(String.format("#toAtom - Atom string:%n%s", result));
    return result;
  }

  // Converts this feed into an RSS feed.
  String toRSS()
  {
    LOGGER.debug("#toRSS rendering in RSS");
    StringBuffer buf = new StringBuffer(262144);
    buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    buf.append("<rss version=\"2.0\"");
    buf.append(' ');
    buf.append(FeedUtils.formatNamespace("syndication", "http://www.ibm.com/jazz/0.1.0/syndication"));

    // Remaining namespaces
    Iterator iter = _namespaces.keySet().iterator();
    while (iter.hasNext())
    {
      String key = (String) iter.next();
      String value = _namespaces.get(key);

      buf.append(' ');
      buf.append(FeedUtils.formatNamespace(FeedUtils.quote(key), FeedUtils.quote(value)));
    }

    buf.append(">");

    // Attributes
    buf.append("<channel>");
    // The link element is written only when a url was given.
    if (_url != null)
    {
      buf.append(_url.toRSS());
    }

    buf.append(_title.toRSS("title"));
    // RSS dates use RFC 822, while Atom uses ISO 8601.
    buf.append("<pubDate>" + DateUtils.formatTimeRFC822(_updated) + "</pubDate>");

    // Feed attributes
    for (IFeedAttribute feedAttribute : feedAttributes)
    {
        buf.append(feedAttribute.toRSS());
    }
    
    // Entries
    iter = _entries.iterator();
    // The same size cap as in Atom: entries are measured in characters before they are appended,
    // and the count reported is the number already written.
    int maxFeedSize = _feedService.getMaxFeedSize();
    int entryNumber = 0;
    while (iter.hasNext())
    {
      FeedEntry entry = (FeedEntry) iter.next();
      String rss = entry.toRSS();
      if (buf.length() + rss.length() > maxFeedSize) {
        _feedService.logFeedTooBig(maxFeedSize, entryNumber, _parmMap);
        break;
      }
      buf.append(rss);
      entryNumber++;
    }

    buf.append("</channel>");
    buf.append("</rss>");
    String result = buf.toString();
    LOGGER.debug(String.format("#toRSS - RSS string:%n%s", result));
    return result;
  }
  
  JSONObject toActivityStream()
  {
    JSONObject result = new JSONObject();
    if (_url != null)
    {
      // The link's JSON keys are merged into the top level of the result, not nested under it.
      result.putAll(_url.toActivityStream("url"));
    }
    JSONArray items = new JSONArray();
    for (Iterator iter = _entries.iterator(); iter.hasNext();){
      FeedEntry entry = (FeedEntry)iter.next();
      JSONObject obj = entry.toActivityStream();
      // Entries that produce no JSON are skipped and not counted, so totalItems always equals the
      // size of items.
      if(obj == null)continue;
      items.add(obj);
    }
    result.put("items", items);
    result.put("totalItems", items.size());
    return result;
  }

  /**
   * Maps each namespace prefix to its URI; the first mapping added for a prefix is kept.
   */
  private final HashMap<String, String> _namespaces = new HashMap<String, String>();
  private final ArrayList<IFeedAttribute> feedAttributes = new ArrayList<IFeedAttribute>(); 
  private final Format _format;
  private final UUID _id;
  private final FeedText _title;
  private final Timestamp _updated;
  private final FeedLink _url;
  private final ArrayList<IFeedPerson> _authors = new ArrayList<IFeedPerson>();
  private final ArrayList<IFeedEntry> _entries = new ArrayList<IFeedEntry>();
  /**
   * Supplies the maximum rendered size and receives the report when entries are cut.
   */
  private final FeedService _feedService;
  /**
   * Used only when reporting an oversized feed.
   */
  private final Map<String, String[]> _parmMap;

  private static Log _logger = LogFactory.getLog(Feed.class);

}
