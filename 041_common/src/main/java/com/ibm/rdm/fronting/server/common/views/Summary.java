/*
 * Parses summary XML whose root element holds one element per solution, each containing binding
 * elements with a name attribute, into name-to-text maps stored in solutionList. The constructor
 * parses at once and throws a RuntimeException on malformed XML or on a binding without a name.
 * The lookups then scan that list in document order and return the first match.
 */
package com.ibm.rdm.fronting.server.common.views;

import java.io.CharArrayReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Query summary parsing/access
 */
public class Summary {
	
	private List<Map<String,String>> solutionList = new ArrayList<Map<String,String>>();
	
	public Summary(String xml){
		parse(xml);
	}

	public int getNumSolutions(){
		return solutionList.size();
	}
	
	public Map<String,String> getSolution(int i){		
		return solutionList.get(i);
	}
	
	/**
	 * A solution lacking whereName never matches, and a null whereValue throws
	 * NullPointerException.
	 */
	public Map<String,String> findSolution(String whereName, String whereValue){
		for (int i=0; i<getNumSolutions(); i++){
			Map<String, String> solution = getSolution(i);
			String value = solution.get(whereName);
			if (whereValue.equals(value)){
				return solution;
			}
		}
		return null;
	}
	
	/**
	 * Returns null both when no solution matches and when the matching solution has no selectName.
	 */
	public String findValue(String whereName, String whereValue, String selectName){
		Map<String, String> solution = findSolution(whereName, whereValue);
		return solution == null ? null : solution.get(selectName);
	}
	
	private void parse(String xml){
		Document doc = parse(xml, true);
		parseDocument(doc);
	}
	
	private void parseDocument(Document doc){
		NodeList nodes = doc.getChildNodes();
		// nodes.item(0) is the document's first child; parse was called with throwParseError true,
		// so malformed input has already thrown.
		Node summaryNode = nodes.item(0);
		if (summaryNode == null){
			error("Expected <summary> node");
		}
		
		parseSolutions(summaryNode.getChildNodes());
	}
	
	private void parseSolutions(NodeList solutions){
		// Non-element children such as whitespace text are skipped, so each child element becomes
		// one solution, even one holding no bindings (an empty map).
		for (int i=0; i<solutions.getLength(); i++){
			Node solution = solutions.item(i);
			if (solution.getNodeType()==Node.ELEMENT_NODE){
				solutionList.add(parseSolution(solution));
			}
		}
	}
	
	private Map<String,String> parseSolution(Node solution){
		Map<String, String> solutionMap = new HashMap<String,String>();
		
		NodeList bindings = solution.getChildNodes();
		for (int i=0; i<bindings.getLength(); i++){
			Node binding = bindings.item(i);
			if (binding.getNodeType()==Node.ELEMENT_NODE){
				parseBinding(binding, solutionMap);
			}
		}
		
		return solutionMap;
	}
	
	private void parseBinding(Node binding, Map<String,String> solutionMap){
		NamedNodeMap attributes = binding.getAttributes();
		
		Node nameNode = attributes.getNamedItem("name");
		if (nameNode == null){
			error("Binding is defined without a name");
		}
		String name = nameNode.getTextContent();
		// The value is the whole text content of the binding, including nested element text; a
		// name repeated in one solution keeps its last value.
		String value = binding.getTextContent();
		solutionMap.put(name, value);
	}
	
	private void error(String msg){
		throw new RuntimeException(msg);
	}
	
	/**
	 * Returns null for null xml. On any setup or parse failure it throws with the cause and the
	 * input text, or returns null when throwParseError is false.
	 */
	public Document parse(String xml, boolean throwParseError) {
		if (xml == null)
			return null;

		Document doc = null;

		try {
			Reader reader = new CharArrayReader(xml.toCharArray());
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder;

			builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(reader));
		} catch (Exception se) {
			if (throwParseError)
				throw new RuntimeException("Error parsing: " + se + "\n" + xml,
						se);
		}

		return doc;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for (Map<String,String> solution: solutionList){
			sb.append(solution);
			sb.append("\n");
		}
		return sb.toString();
	}	
}
