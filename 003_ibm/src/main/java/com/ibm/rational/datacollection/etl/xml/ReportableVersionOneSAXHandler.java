package com.ibm.rational.datacollection.etl.xml;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.ResourceInfo;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringConstants;
import com.ibm.rational.datacollection.model.utils.XMLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that turns the resource elements of a paged XML feed into ResourceRows, puts them
 * on a bounded queue, and records the next page URL.
 */
public class ReportableVersionOneSAXHandler extends DefaultHandler
{
    /*
     * The '<' character temp string.
     */
    private static final String NODE_ANGLE_LEFT = "<";

    /*
     * The '>' character temp string.
     */
    private static final String NODE_ANGLE_RIGHT = ">";

    /*
     * The path seperator string.
     */
    private static final String NODE_SOLIDUS = "/";

    /*
     * The storage to keep all retrieved ResourceRows.
     */
    private final BlockingQueue<ResourceRow> storage;

    /*
     * The resource being processed is working on to get the data.
     */
    private final ResourceInfo resource;

    /*
     * The base XPath.
     */
    private final String baseXPath;

    /*
     * The full in-queryXPath list.
     */
    private final List<String> queryXPaths;

    /*
     * The logger used by this hander to record the data retrieval message.
     */
    private final Logger logger;

    /*
     * The represtation of the real row size. One relative data item corresponds to one in_row.
     */
    private final AtomicInteger realRowSize = new AtomicInteger();

    /*
     * The represtation of the real resource size. One (resource-based) data item corresponds to
     * one resource.
     */
    private final AtomicInteger resourceSize = new AtomicInteger();

    /*
     * The relative common xpaths of all the paths of the in_columns.
     */
    private final String relativeCommonXPath;

    /*
     * Contains all of the tokens along the current base path (base, base/system, etc.). The tokens
     * are a list of element names from the root of the document to the current element; this token
     * list is used to restore its analogous XPath path after parsing is done.
     */
    private final Vector<String> baseXPathElements = new Vector<String>();

    /*
     * Contains all of the tokens along the current path inside the resource element
     * (iteration, system/iteration, etc.); this token list is used to restore its analogous
     * XPath path after parsing is done.
     */
    private final Vector<String> relativeXPathElements = new Vector<String>();

    /*
     * The shared count of retrieved resources.
     */
    private final AtomicLong totalResourceSize;

    /*
     * The current literal contents. When the parser is in the middle of parsing literal, the
     * contents will be got.
     */
    private StringBuilder currentContents = null;

    /*
     * The list of rows to be composed into a ResourceRow.
     */
    private List<InRow> primaryRows = null;

    /*
     * Represents that the handler is parsing the literal.
     */
    private boolean inLiteral = false;

    /*
     * The URL of the next page.
     */
    private String nextPageURL = null;

    /*
     * Represents that the handler is parsing a resource.
     */
    private boolean isInResource = false;

    /*
     * Represents whether the next page URL has been decided.
     */
    private boolean isSetNextPage = false;

    /*
     * The number of elements checked for the next page URL.
     */
    private int nextIndex = 0;

    /*
     * Used to record the error occurred when the ETL SAX handler is saving the data of the fully
     * parsed resource.
     */
    private SAXException error = null;

    /**
     * Constructor
     * 
     * @param storage The storage to contain all ResourceRows;
     * @param resource The resource that is being processed
     * @param baseXPath The base XPath
     * @param inColumnXPathList The full in-queryXPath list
     * @param retrievedResources The number of retrieved resources
     * @param logger The logger used to record retrieval status
     */
    public ReportableVersionOneSAXHandler(
            BlockingQueue<ResourceRow> storage,
            ResourceInfo resource,
            String baseXPath,
            List<String> inColumnXPathList,
            AtomicLong retrievedResources,
            Logger logger){
        this.storage = storage;
        this.resource = resource;
        this.baseXPath = baseXPath;
        this.queryXPaths = inColumnXPathList;
        this.logger = logger;

        realRowSize.set(0);
        resourceSize.set(0);
        totalResourceSize = retrievedResources;

        relativeCommonXPath = getRelativeCommonXpaths();
    }

    /**
     * Get the relative common XPaths among all of the in_columns.
     * 
     * @return The relative common Xpaths
     */
    private String getRelativeCommonXpaths()
    {
        if(queryXPaths == null || queryXPaths.size() == 0){
            return null;
        }
        int size = queryXPaths.size();
        String[] relativeXPaths = new String[size];
        // This starts as a cap on the length of the shortest path; any path of 10000 characters or
        // more is only compared up to that cap.
        int minLength = 10000;
        String tempPath = null;
        int i;
        int j;
        for(i = 0; i < size; i++){
            tempPath = queryXPaths.get(i);
            relativeXPaths[i] = tempPath;
            if(tempPath == null){
                minLength = 0;
                break;
            }
            if(tempPath.length() < minLength){
                minLength = tempPath.length();
            }
        }
        // A null path, or a path shorter than two characters, leaves nothing to share beyond the
        // leading "/", so no common path is returned.
        if(minLength < 2){
            return null;
        }
        StringBuffer sBuffer = new StringBuffer(NODE_SOLIDUS);
        //First step
        char ch;
        // Index 0 is skipped because the buffer already starts with "/"; the loop extends the
        // shared prefix one character at a time until some path differs.
        for(i = 1; i < minLength; i++)
        {
            ch = relativeXPaths[0].charAt(i);
            for(j = 0; j < size; j++){
                if(relativeXPaths[j].charAt(i) != ch){
                    break;
                }
            }
            if(j < size || j == size - 1 && relativeXPaths[j].charAt(i) != ch){
                break;
            }
            sBuffer.append(ch);
        }
        boolean isColumn;
        //second step
        if(sBuffer.charAt(sBuffer.length() - 1) != '/'){
            isColumn = false;
            for(j = 0; j < size; j++){
                if(relativeXPaths[j].length() == sBuffer.length() && relativeXPaths[j].equals(sBuffer)){
                    isColumn = true;
                    break;
                }
            }
            if(!isColumn){
                // When the prefix is exactly "/" with no other "/", this deletes everything and
                // leaves an empty string.
                sBuffer.delete(sBuffer.lastIndexOf(NODE_SOLIDUS), sBuffer.length());
            }
        }else{
            sBuffer.deleteCharAt(sBuffer.length() - 1);
        }
        //third step: remove the last path segment if the common xpath equals to a column xpath
        for(i = 0; i < size; i++){
            tempPath = queryXPaths.get(i);
            if(tempPath == null ||  tempPath.length() < 1){
                continue;
            }
            // A common path equal to a whole column path is shortened by one segment, so that this
            // column becomes a child of the common path.
            if(sBuffer.toString().equals(tempPath) && sBuffer.indexOf(NODE_SOLIDUS) > -1){
                sBuffer.delete(sBuffer.lastIndexOf(NODE_SOLIDUS), sBuffer.length());
            }
        }
        return sBuffer.toString();
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();

        // All parse state is reset here so that one handler instance can parse several pages, one
        // after another.
        baseXPathElements.clear();
        relativeXPathElements.clear();
        currentContents = null;
        primaryRows = null;
        inLiteral = false;
        nextPageURL = null;
        isInResource = false;
        isSetNextPage = false;
        nextIndex = 0;
        error = null;

        logger.debug("Begin parsing the XML data for the resource \"" + resource + "\".");
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
     * java.lang.String, org.xml.sax.Attributes)
     */
    @Override public void startElement(String nsURI, String localName, String qName, Attributes attrs)
            throws SAXException{
        // The next page link is looked for only in the first 11 elements; after that, or once a
        // link is found, the search stops.
        if(!isSetNextPage)
        {
            String nextURL = getNextPageURL(attrs);
            if(nextURL != null)
            {
                nextPageURL = nextURL;
                isSetNextPage = true;
            }
            else
            {
                ++nextIndex;
                nextPageURL = null;
                if(nextIndex > 10)
                {
                    isSetNextPage = true;
                }
            }
        }

        // Outside a resource, elements build the base path until XMLUtil reports a resource
        // element. Attributes on the resource element itself are matched with no relative path.
        if(!isInResource){
            addTokenToBaseXPath(qName);
            if(XMLUtil.isResourceElement(baseXPathElements, baseXPath, relativeCommonXPath)){
                parseAttributes(attrs, null);
                isInResource = true;
            }
            return;
        }else if(!isInResource){
            return;
        }else{
            addTokenToPath(qName);
            // Inside a literal column, nested markup is copied as text into the literal rather
            // than being treated as new columns.
            if(inLiteral){
                appendStartElement(qName, attrs);
                return;
            }
        }

        // Parse the attributes for the element which is marked by relativeXPathElements.
        parseAttributes(attrs, relativeXPathElements);
        String queryXPath = XMLUtil.getXPathFromAttr(
                queryXPaths,
                relativeCommonXPath,
                relativeXPathElements, null);
        // An element that maps to a column starts a new literal, and the shared buffer is cleared
        // each time it is reused.
        if(queryXPath != null && queryXPath.length() > 0){
            inLiteral = true;
            if(currentContents == null){
                currentContents = new StringBuilder();
            }else{
                currentContents.delete(0, currentContents.length());
            }
        }
    }

    /**
     * Parse the attributes, get the values of the in-columns that are the attributes of the
     * elements marked by xPathElement.
     * 
     * @param attrs The attributes
     * @param xPathElement The elements marking the position for the desired segment.
     */
    private void parseAttributes(Attributes attrs, Vector<String> xPathElement){
        if(attrs == null){
            return;
        }
        String name;
        String queryXPath;
        String value;

        for(int i = 0; i < attrs.getLength(); i++){
            name = attrs.getQName(i);
            queryXPath = XMLUtil.getXPathFromAttr(
                    queryXPaths,
                    relativeCommonXPath,
                    xPathElement,
                    XMLUtil.stripNSFromElement(name));
            if(queryXPath == null || queryXPath.length() <= 0){
                continue;
            }
            value = attrs.getValue(i);
            try{
                addField(queryXPath, value);
            }catch(CloneNotSupportedException e){
                logger.error(e);
            }
        }
    }

    /**
     * Add column for inRow.
     * @param xPath xPath is used to compare.
     * @param value The value is the text of an in-column.
     * @throws CloneNotSupportedException CloneNotSupportedException is thrown if the object
     * implements the Cloneable interface but cannot be cloned.
     */
    private void addField(String xPath, String value) throws CloneNotSupportedException{
        InColumn newcolumn = null;
        newcolumn = ModelUtil.createInColumn();
        String tempValue = value;

        if(tempValue != null){
            tempValue = tempValue.trim();
        }

        newcolumn.setValue(tempValue);
        if(primaryRows == null){
            primaryRows = new ArrayList<InRow>();
        }
        // There is always at least one row to hold the first column value.
        if(primaryRows.isEmpty()){
            InRow row = ModelUtil.createInRow();
            primaryRows.add(row);
        }

        // The first value for an xpath is put into every row that does not have it yet; a cloned
        // placeholder is overwritten with it. A repeated xpath starts a new row instead (see
        // cloneRows).
        if(!ModelUtil.containInColumnByXPath(primaryRows, xPath)){
            for(InRow row : primaryRows){
                InColumn tempColumn = (InColumn)row.getInColumns().get(xPath);
                if(tempColumn == null){
                    row.getInColumns().put(xPath, newcolumn);
                    continue;
                }else{
                    if(tempColumn.isCloned()){
                        tempColumn.setValue(newcolumn.getValue());
                        tempColumn.setCloned(false);
                    }
                }
            }
        }else{
            cloneRows(newcolumn, xPath);
        }
    }

    /**
     * Clone the rows from the last row to rebuild new in_row, which are used to compose into
     * resourceRow.
     * @param column column is one instance of InColumn which needs to be clone.
     * @param xPath xPath is used to compare.
     * @throws CloneNotSupportedException CloneNotSupportedException is thrown if the object
     * implements the Cloneable interface but cannot be cloned.
     */
    private void cloneRows(InColumn column, String xPath) throws CloneNotSupportedException{
        if(xPath == null || column == null){
            return;
        }
        // The new row is built from the last row. The repeated column gets the new value, while
        // the other columns are either carried over or blanked, depending on where they sit
        // relative to the current element.
        int size = primaryRows.size();
        InRow row = null;
        if(size > 0){
            row = primaryRows.get(size - 1);
        }
        if(row == null){
            return;
        }
        InRow newRow = ModelUtil.createInRow();
        Map<String, InColumn> columnsMap = row.getInColumns();
        if(columnsMap != null){
            Set<String> keys = columnsMap.keySet();

            for(String key : keys){
                InColumn incolumn = columnsMap.get(key);
                if(incolumn != null && xPath.equals(key)){
                    InColumn newColumn = incolumn.clone();
                    newColumn.setValue(column.getValue());
                    newColumn.setCloned(false);
                    newRow.getInColumns().put(key, newColumn);
                    continue;
                }
                /**
				 * if an element path's direct ancestor is the primary element's path, this
				 * should have the same behavior as clone, not wipe out.
				 */
                if(!XMLUtil.isChildElementInPath(relativeCommonXPath, relativeXPathElements, key)){
                    // just clone and wipe out
                    InColumn newColumn = incolumn.clone();
                    String value = newColumn.getValue();

                    // The value is blanked first and put back only when the key shares its first
                    // segment below the common path with the repeated column.
                    newColumn.setValue(null);
                    /**
					 * if the parent just one level above, we don't need to wipe out.
					 */
                    if(!containSubParents(key, xPath)){
                        newColumn.setValue(value);
                    }
                    newRow.getInColumns().put(key, newColumn);
                }
            }
        }
        primaryRows.add(newRow);
    }

    /*
     * @param relativeDPath target key xpath @param relativeCPath the encountered column xpath
     * @return if the parent is one level above
     */
    private boolean containSubParents(String relativeDPath, String relativeCPath){
        boolean result = false;

        if(relativeDPath == null || !relativeDPath.startsWith("/") || relativeCPath == null
                || !relativeCPath.startsWith("/")){
            return result;
        }
        // results should trim common Relative XPath part.
        int relativeCommonLength = -1;
        if(relativeCommonXPath != null){
            relativeCommonLength = relativeCommonXPath.length();
        }

        String tempRelativeDPath = relativeDPath;
        String tempRelativeCPath = relativeCPath;

        if(relativeCommonLength > 0){
            // Both paths are assumed to start with the common path; a shorter path makes substring
            // throw an exception.
            tempRelativeDPath =  tempRelativeDPath.substring(relativeCommonLength);
            tempRelativeCPath = tempRelativeCPath.substring(relativeCommonLength);
            if(tempRelativeCPath == null || !tempRelativeCPath.startsWith("/") || tempRelativeDPath == null
                    || !tempRelativeDPath.startsWith("/")){
                return result;
            }
        }

        String relativeD = XMLUtil.removeAttribute(tempRelativeDPath);
        String relativeC = tempRelativeCPath;

        // Because the path starts with "/", split gives an empty first element, so index 1 is the
        // first real segment. For example, "/a/b" becomes ["", "a", "b"].
        String[] relativeDs = relativeD.split("/");
        String[] relativeCs = relativeC.split("/");

        if(relativeDs == null || relativeDs.length == 1 || relativeCs == null || relativeCs.length == 1){
            return result;
        }
        // This is true when both paths share their first segment and the column path is no deeper
        // than the key path.
        if(relativeDs[1].equals(relativeCs[1]) && relativeCs.length <= relativeDs.length){
            result = true;
        }
        return result;
    }

    /**
     * Parse the Next Page URL out.
     * 
     * @param attrs The attributes
     * @return The Next Page URL
     */
    private String getNextPageURL(Attributes attrs)
    {
        String result = null;
        // A NextPage attribute takes priority over a link with rel="next" and an href.
        if(attrs.getValue("NextPage") != null)
        {
            result = attrs.getValue("NextPage");
        }

        if(result == null)
        {
            if("next".equals(attrs.getValue("rel")))
            {
                result = attrs.getValue("href");
            }
        }

        return result;
    }

    /**
     * Append the start element with all name-value pairs of the attributes.
     * 
     * @param qName The element name
     * @param attrs The attributes
     */
    private void appendStartElement(String qName, Attributes attrs){
        currentContents.append(NODE_ANGLE_LEFT);
        currentContents.append(qName);
        if(attrs != null && attrs.getLength() > 0){
            int len = attrs.getLength();
            for(int i = 0; i < len; i++){
                String attrName = attrs.getQName(i);
                String attrValue = attrs.getValue(i);
                currentContents.append(" ");
                currentContents.append(attrName);
                currentContents.append("=\"");
                // Attribute values are copied as they are, with no escaping.
                currentContents.append(attrValue);
                currentContents.append("\"");
            }
        }
        currentContents.append(NODE_ANGLE_RIGHT);
    }

    /**
     * Append the end element.
     * 
     * @param qName The element name
     */
    private void appendEndElement(String qName){
        currentContents.append(NODE_ANGLE_LEFT);
        currentContents.append(NODE_SOLIDUS);
        currentContents.append(qName);
        currentContents.append(NODE_ANGLE_RIGHT);
    }

    /**
     * Add token to xpath list.
     * 
     * @param token
     */
    private void addTokenToPath(String token){
        relativeXPathElements.add(XMLUtil.stripNSFromElement(token));
    }

    /**
     * Remove last token from xpath list.
     */
    private void removeLastTokenFromPath(){
        // This assumes the list is not empty; start and end events must balance, or remove(-1)
        // will throw.
        relativeXPathElements.remove(relativeXPathElements.size() - 1);
    }

    /**
     * Add token to base xpath.
     * @param token The root XPath.
     */
    private void addTokenToBaseXPath(String token){
        baseXPathElements.add(XMLUtil.stripNSFromElement(token));
    }

    /**
     * Remove last token from base xpath.
     */
    private void removeLastTokenFromBaseXPath(){
        baseXPathElements.remove(baseXPathElements.size() - 1);
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException{
        // characters may be called several times for a single text node, so the pieces are
        // appended. Line breaks and tabs become spaces so that the literal stays on one line.
        if(inLiteral){
            String contents = new String(ch, start, length);

            currentContents = currentContents.append(contents.replaceAll(StringConstants.LINE_SEPARATOR, " ").replace(
                    '\n', ' ').replace('\t', ' '));
        }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
     * java.lang.String)
     */
    @Override
    public void endElement(String nsURI, String localName, String qName) throws SAXException{
        if(!isInResource){
            removeLastTokenFromBaseXPath();
            return;
        }

        String queryXPath = XMLUtil.getXPathFromAttr(
                queryXPaths,
                relativeCommonXPath,
                relativeXPathElements, null);
        // Closing a column element ends the literal and stores the text that was collected. Nested
        // end tags inside a literal do not match a column, so they are copied into the literal
        // instead.
        if(queryXPath != null && queryXPath.length() > 0){
            if(inLiteral){
                inLiteral = false;
            }
            try{
                addField(queryXPath, currentContents.toString());
            }
            catch(CloneNotSupportedException e){
                logger.error(null, e);
            }
        }

        if(inLiteral){
            appendEndElement(qName);
            removeLastTokenFromPath();
            return;
        }
        List<String> inEleXpathList = XMLUtil.getXPathInsideXPaths(
                queryXPaths,
                relativeCommonXPath,
                relativeXPathElements);
        // Columns that are found inside this element but got no value are filled with empty
        // columns, so every row has a column for each such xpath.
        if(inEleXpathList != null && inEleXpathList.size() > 0){
            for(String inElementXpath : inEleXpathList){
                if(inElementXpath == null || inElementXpath.length() == 0 || primaryRows == null
                        || primaryRows.size() <= 0){
                    continue;
                }
                for(InRow row : primaryRows){
                    InColumn findColumn = (InColumn)row.getInColumns().get(inElementXpath);
                    if(findColumn == null){
                        findColumn = ModelUtil.createInColumn();
                        row.getInColumns().put(inElementXpath, findColumn);
                        continue;
                    }else{
                        if(findColumn.isCloned()){
                            findColumn.setCloned(false);
                        }
                    }
                }
            }
        }

        // The relative path is empty only when the resource element itself is closing; at that
        // point the collected rows are sent on as one ResourceRow.
        if(isExitPrimaryRow()){
            if(primaryRows != null && primaryRows.size() > 0){
                ResourceRow resourceRow = ModelUtil.createResourceRow(primaryRows);
                if(resourceRow != null){
                    boolean offerSuccess = false;
                    try
                    {
                        // This blocks for up to QUEUE_WAIT_TIMEOUT minutes when the queue is full.
                        // On a timeout or an interrupt the row is dropped, but the counters below
                        // still go up.
                        offerSuccess = storage.offer(resourceRow, ETLConstants.QUEUE_WAIT_TIMEOUT, TimeUnit.MINUTES);
                        if(!offerSuccess)
                        {
                            logger.trace("The fetcher mostly waits for " + ETLConstants.QUEUE_WAIT_TIMEOUT +
                                    " minutes to put the retrieved resources to the ETL storage when it is full.");
                        }
                    }
                    catch(InterruptedException e)
                    {
                        logger.error(null, e);
                    }
                    
                    // If the resource could not be offered within {QUEUE_WAIT_TIMEOUT} minutes, record an
                    // error to mark the retrieval as failed.
                    if(!offerSuccess)
                    {
                        logger.info(ETLMessages.getServerString("SAXHANDLER_ERROR_OFFER_TIMEOUT",
                                new Object[] { ETLConstants.QUEUE_WAIT_TIMEOUT }));
                        // Only the first error is kept, so a later one does not replace the
                        // original cause.
                        if(error == null)
                        {
                            error = new SAXException(ETLMessages.getServerString("SAXHANDLER_ERROR_OFFER_TIMEOUT",
                                new Object[] { Long.valueOf(ETLConstants.QUEUE_WAIT_TIMEOUT) }));
                        }
                    }
                    
                    // Log the progress every 5000 resources.
                    realRowSize.addAndGet(primaryRows.size());
                    resourceSize.incrementAndGet();
                    if(resourceSize.get() % 5000 == 0){
                        logger.info(ETLMessages.getServerString("FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER", new Object[] {
                                        resourceSize.get(), resource }));
                    }
                    if(totalResourceSize !=null){
                        totalResourceSize.incrementAndGet();
                    }
                }
                // The list is cleared rather than set to null, so the next resource reuses the
                // same list.
                primaryRows.clear();
            }
            isInResource = false;
            removeLastTokenFromBaseXPath();
        }else{
            removeLastTokenFromPath();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();

        logger.debug("Finish parsing the XML data for the resource \"" + resource + "\".");
    }

    /**
     * Make the parser exit primary row.
     * 
     * @return The flag if it's going to exit primary row
     */
    private boolean isExitPrimaryRow(){
        boolean result = false;
        if(relativeXPathElements != null && relativeXPathElements.size() == 0){
            result = true;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
     */
    @Override public void error(SAXParseException e) throws SAXException
    {
        // Recoverable parse errors are handled as fatal.
        fatalError(e);
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
     */
    @Override public void fatalError(SAXParseException e) throws SAXException
    {
        if(e != null)
        {
            logger.error(e);
            if(error == null)
            {
                error = e;
            }

            // DefaultHandler rethrows the exception here, which stops parsing after the error has
            // been recorded.
            super.fatalError(e);
        }
    }

    /**
     * Get the URL of the next page.
     * 
     * @return The next page
     */
    public String getNextURL(){
        return nextPageURL;
    }

    /**
     * Get the number of the rows which have been read out.
     * 
     * @return The row size
     */
    public int getRealRowSize(){
        return realRowSize.get();
    }

    /**
     * Get the number of the parsed resources.
     * 
     * @return The number of the parsed resources
     */
    public int getResourceSize()
    {
        return resourceSize.get();
    }

    /**
     * Get the total retrieved resource size.
     * 
     * @return total retrieved resource size
     */
    public long getTotalResourceSize()
    {
        long result = 0;
        if(totalResourceSize != null)
        {
            result = totalResourceSize.get();
        }
        return result;
    }

    /**
     * Returns the error occurred when the ETL SAX handler is saving the data of the fully parsed
     * resources.
     * 
     * @return The error recorded by this SAX handler
     */
    public SAXException getError()
    {
        return error;
    }

    /**
     * Clear the error occurred when the ETL SAX handler is saving the data of the fully parsed
     * resources.
     */
    public void clearError()
    {
        error = null;
    }
}
