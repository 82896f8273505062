package com.ibm.rdm.ui.search.query;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.ResultSet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helper class to execute a query for all secondary resource definitions that match a set of secondary resource definition property/values that are provided.
 */
public class SecondaryResourceQueryParameter extends QueryParameter<String> {

	private String indexPropertyName;
	private String secondaryIndexIDName;
	private String[] values;

	private boolean exclude;
	/**
	 * Keyed by the entry URL string; getMatches(Entry) reads this back, so the key has to be built
	 * the same way in both places.
	 */
	private Map<String, List<SecondaryResourceMatch>> matches = new HashMap<String, List<SecondaryResourceMatch>>();
	private String matchListString;

	/**
	 * Subject URI to ID pairs from one properties document. It is emptied after each entry so IDs
	 * never carry over between entries.
	 */
	private Map<String, String> subjectURIsToIds = new HashMap<String, String>();

	SecondaryResourceQueryParameter(String indexPropertyName, String secondaryIndexIDName, String matchListString) {
		super(indexPropertyName);
		this.indexPropertyName = indexPropertyName;
		this.secondaryIndexIDName = secondaryIndexIDName;
		this.matchListString = matchListString;
	}
	
	/**
	 * Create parameter to execute a query for all secondary resource definitions that match a set of secondary resource definition property/values that are provided.
	 * 
	 * @param id String to use for the index property name
	 * @param secondaryIndexIDName String to use for the index ID name
	 * @param matchListString String to use to display the results
	 * @return QueryParameter configured to execute a search using the provided secondary resource property name/values
	 */
	public static QueryParameter<String> newSecondaryResourceQueryParameter(String id, String secondaryIndexIDName, String matchListString){
		return new SecondaryResourceQueryParameter(id, secondaryIndexIDName, matchListString);
	}
	
	public static class SecondaryResourceMatch {
		public String name;
		public String subjectURI;
		public String id;

		public SecondaryResourceMatch(String name, String subjectURI) {
			this.name = name;
			this.subjectURI = subjectURI;
		}
	}

	protected String evaluateXQuery() {
		return null;
	}

	protected boolean isSet() {
		return false;
	}

	@Override
	public void is(String... value) {
		// The last call to is, isNot or startsWith wins, because each one replaces values and
		// resets exclude.
		this.values = value;
		this.exclude = false;
	}
	
	/** 
	 * Set properties that are not equal to the provided values
	 * @param value array of String values
	 */
	public void isNot(String... value){
		values = value;
		exclude = true;
	}
	
	/** 
	 * Set properties that start with the provided values, the parameter handles the asterisk for the entire string
	 * @param value array of String values
	 */
	public void startsWith(String... value){
		// This changes the caller's array in place. For example {"ab", "cd*"} becomes {"ab*",
		// "cd*"}, and no asterisk is added twice.
		for(int i = 0; i < value.length; i++){
			if(!value[i].endsWith("*"))
				value[i] = value[i]+"*";
		}
		values = value;
		exclude = false;
	}

	/**
	 * For each returned resource, request its properties and determine
	 * if the property/value match the provided values.
	 */
	protected void filterResults(ResultSet results) {
		for (Iterator<Entry> it = results.getEntries().iterator(); it.hasNext();) {
			Entry entry = it.next();

			boolean foundMatch = false;

			try {
				// Asks for the resource's property document by appending "?properties" to the
				// entry URL.
				URL propertiesURL = new URL(entry.getUrl().toString() + "?properties");
				InputStream is = RepositoryClient.INSTANCE.read(propertiesURL, new Token[1]);
				if (is != null) {
					Node propertiesNode = read(is);

					List<SecondaryResourceMatch> list = getMatches(propertiesNode);
					// The list is stored even when it is empty, so getMatches(Entry) returns an
					// empty list rather than null for entries that were checked.
					matches.put(entry.getUrl().toString(), list);
					foundMatch = !list.isEmpty();

					// look up the ID for each match's subject URI:
					for (Iterator<SecondaryResourceMatch> matchIt = list.iterator(); matchIt.hasNext();) {
						SecondaryResourceMatch match = matchIt.next();
						match.id = subjectURIsToIds.get(match.subjectURI);
					}

					subjectURIsToIds.clear();
				}

			} catch (Exception e) {
				// ignore
			}

			// An entry is removed when it has no match or when reading or parsing fails, since any
			// exception leaves foundMatch false.
			if (!foundMatch) {
				it.remove();
			}
		}
	}

	static String getAttribute(Node node, String namespaceURI, String attributeName) {
		Node attNode = null;
		// A null namespace looks the attribute up by its plain name and ignores namespaces.
		if (namespaceURI == null) {
			attNode = node.getAttributes().getNamedItem(attributeName);
		} else {
			attNode = node.getAttributes().getNamedItemNS(namespaceURI, attributeName);
		}
		String result = null;
		if (attNode != null) {
			result = attNode.getNodeValue();
		}
		return result;
	}

	/*
	 * remember, that the document might have defined an explicit namespace
	 */
	List<SecondaryResourceMatch> getMatches(Node entryNode) {
		return getMatches(entryNode, new ArrayList<SecondaryResourceMatch>());
	}

	/**
	 * Walks the tree depth first. Indexing property elements are not descended into; every other
	 * element is searched recursively.
	 */
	List<SecondaryResourceMatch> getMatches(Node entryNode, List<SecondaryResourceMatch> result) {
		NodeList children = entryNode.getChildNodes();
		for (int index = 0; index < children.getLength(); index++) {
			Node node = children.item(index);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if ("http://galbenia.net/xmlns/indexing/v0.6".equals(node.getNamespaceURI()) && "property".equals(node.getLocalName())) {
					String attribute = getAttribute(node, null, "name");
					if (indexPropertyName.equals(attribute)) {
						String value = node.getTextContent().trim();
						Pattern searchPattern;
						boolean matchedAny = false;

						// An entry gets one match for each value that matches, so two values that
						// both match give two matches with the same name.
						for (int i = 0; i < values.length; i++) {
							searchPattern = Pattern.compile(getRegex(values[i]), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

							Matcher m = searchPattern.matcher(value);
							// Only a match that starts at the first character counts, so the value
							// must match from its start.
							if (m.find() && m.start() == 0) {
								matchedAny = true;
								if (!exclude) {
									attribute = getAttribute(node, null, "subject");
									if (attribute != null) {
										result.add(new SecondaryResourceMatch(value, attribute));
									}
								}
							}
						}
						// With isNot, a value that matches none of the provided values gives one match.
						if (exclude && !matchedAny) {
							attribute = getAttribute(node, null, "subject");
							if (attribute != null) {
								result.add(new SecondaryResourceMatch(value, attribute));
							}
						}
					} else if (secondaryIndexIDName.equals(attribute)) {
						attribute = getAttribute(node, null, "subject");
						if (attribute != null) {
							subjectURIsToIds.put(attribute, node.getTextContent().trim());
						}
					}
				} else {
					getMatches(node, result);
				}
			}
		}
		return result;
	}

	static Node read(InputStream input) throws IOException, SAXException, ParserConfigurationException {
		Node root = null;
		DocumentBuilder parser = JRSResultsParser.getDocumentBuilder();
		try {
			InputSource source = new InputSource(input);
			source.setEncoding("UTF-8"); //$NON-NLS-1$
			Document document = parser.parse(source);
			
			// Leading comment nodes are removed so the root is the first element. The loop assumes
			// the document has at least one non-comment child.
			root = document.getFirstChild();
			while (root.getNodeType() == Node.COMMENT_NODE){
				document.removeChild(root);
				root = document.getFirstChild();
			}
			
		} finally {
			// The builder goes back to the shared pool even when parsing fails.
			JRSResultsParser.returnDocumentBuilder(parser);
		}
		return root;
	}
	
	/**
	 * Returns the string to display the matches for this parameter
	 */
	public String getMatchListDisplayString() {
		return matchListString;
	}

	/**
	 * Returns the matches found by the request by filterResults
	 * @param entry the Entry that was returned by the request
	 * @return List of SecondaryResourceMatches that matched the provided values
	 */
	public List<SecondaryResourceMatch> getMatches(Entry entry) {
		// Returns null for an entry that filterResults never saw.
		return matches.get(entry.getUrl().toString());
	}
}
