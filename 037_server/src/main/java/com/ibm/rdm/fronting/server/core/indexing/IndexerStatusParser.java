/*
 * Collects indexer status from a SAX parse of an indexing status document. For each queryIndexer
 * and searchIndexer element it records the backlog and remainingTime numbers, but only those that
 * follow a consumerKey equal to the given consumer's key. Results accumulate in a per-indexer map
 * that isBacklog reads after a parse. The map is never cleared, so when one instance is reused
 * across parses, old values are replaced only where new ones appear.
 */
package com.ibm.rdm.fronting.server.core.indexing;

import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IndexerStatusParser extends DefaultHandler 
{

	protected enum QName {
		BACKLOG ("backlog"),
		CONSUMER_KEY ("consumerKey"),
		QUERY_INDEXER ("queryIndexer"),
		REMAINING_TIME ("remainingTime"),
		SEARCH_INDEXER ("searchIndexer")
		;
	
		private final String qnameLiteral;
	
		private QName(String qnameLiteral)
		{
			// Names are stored with the jazz: prefix and compared with the raw qName, so they
			// match only documents that use that prefix.
			this.qnameLiteral = new StringBuilder().append("jazz:").append(qnameLiteral).toString();
		}
		
		public String toString()
		{
			return qnameLiteral;
		}
	
		/**
		 * This overloads Object.equals rather than overriding it, so it is chosen only when the
		 * argument is typed as String.
		 */
		public boolean equals(String literal)
		{
			return literal.equals(qnameLiteral);
		}
		
		public static QName forLiteral(String literal)
		{	
			for(QName qname : QName.values())
			{
				if(literal.equals(qname.toString()))
				{
					return qname;
				}
			}
			return null;
		}
	}
	private StringBuilder stringBuilder = new StringBuilder();
	protected final Map<QName, Map<QName, Long>> longValues = new HashMap<QName, Map<QName, Long>>();
	private QName currentIndexerQName = null;
	private final OAuthConsumerProperties consumer;
	private String currentConsumerKey = null;	
	
	public IndexerStatusParser(OAuthConsumerProperties consumer)
	{
		this.consumer = consumer;
	}
	

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		if (QName.QUERY_INDEXER.equals(qName) || QName.SEARCH_INDEXER.equals(qName))
		{
			currentIndexerQName = QName.forLiteral(qName);		
		}
		else if (QName.CONSUMER_KEY.equals(qName))
		{
			currentConsumerKey = null;
		}
		// The buffer is reset on every start tag, so it holds only the text of the element opened
		// most recently.
		stringBuilder = new StringBuilder();
	}

	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] chars, int start, int length)
		throws SAXException 
	{
		stringBuilder.append(chars, start, length);
	}


	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{	
		if (currentIndexerQName != null && 
				(QName.BACKLOG.equals(qName) || QName.REMAINING_TIME.equals(qName)))
		{
			// Values are kept only when the latest consumerKey text equals this consumer's key.
			// The key is captured at its end tag, so it must come before the values it governs.
			if (currentConsumerKey.equals(consumer.consumerKey))
			{
				long longValue = Long.parseLong(stringBuilder.toString());
				Map<QName, Long> values = longValues.get(currentIndexerQName);
				if (values == null)
				{
					values = new HashMap<QName, Long>();
					longValues.put(currentIndexerQName, values);
				}
				values.put(QName.forLiteral(qName), longValue);
			}
		}
		else if (QName.QUERY_INDEXER.equals(qName) || QName.SEARCH_INDEXER.equals(qName))
		{
			currentIndexerQName = null;
		}
		else if (QName.CONSUMER_KEY.equals(qName))
		{
			currentConsumerKey = stringBuilder.toString();
		}
		
	}
	
	public boolean isBacklog()
	{
		Map<QName, Long> queryLongValues = longValues.get(QName.QUERY_INDEXER);
		Map<QName, Long> searchLongValues = longValues.get(QName.SEARCH_INDEXER);
		
		// no backlog only when both indexers report a backlog of zero
		if (queryLongValues.get(QName.BACKLOG) != null && 0 == queryLongValues.get(QName.BACKLOG) && 
			searchLongValues.get(QName.BACKLOG) != null && 0 == searchLongValues.get(QName.BACKLOG))
		{
			return false;
		}	
		else
		{
			return true;
		}
	}
}
