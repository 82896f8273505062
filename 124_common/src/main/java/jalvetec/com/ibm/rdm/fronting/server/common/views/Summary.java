package jalvetec.com.ibm.rdm.fronting.server.common.views;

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
 * Wrapper for results from the summary API.  For example, query
 * 
 * select ?res where { ?res public.name? ?nm  
 * 					   filter (contains(?nm,'1'))
 * }
 * 
 * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
 * <summary version="4.0">
 * 		<result 
 *    		xmlns="http://www.w3.org/2005/sparql-results#">
 *    		<binding name="res">...</binding>
 *    	</result>
 * 		<result 
 *    		xmlns="http://www.w3.org/2005/sparql-results#">
 *    		<binding name="res">...</binding>
 *    	</result>
 *      ...
 * 
 * The query
 * select ?nm (max(?fkar) as ?m) (avg(?fkar) as ?a) where { ?res public.name? ?nm  
 * 					   														  ?res rm_workitem.FiledAgainst ?fkar
 * 					   filter (contains(?nm,'1')) 
 * }
 * 
 * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
 *	<summary version="4.0">
 *		<result 
 *   		  xmlns="http://www.w3.org/2005/sparql-results#">
 *   		  <binding name="nm">1</binding>
 *   		  <binding name="m">...</binding>
 *   		  <binding name="a">...</binding>
 *   	  </result>
 *   	  <result 
 *  		   xmlns="http://www.w3.org/2005/sparql-results#">
 *   		   <binding name="nm">11</binding>
 *   		   <binding name="m">...</binding>
 *   		   <binding name="a">...</binding>
 *   	  </result>
 *   ...
 *   
 *    Methods in this class represent common operations on the parsed XML.  The invoking code is 
 *   responsible for knowing what the variable names are in the query. 
 * 
 *
 */
public class Summary {

	/**
	 * One map per <result>, mapping each binding name to its text content.
	 */
	private List<Map<String,String>> solutionList = new ArrayList();
	
	
	public Summary(String xml){
		parse(xml);
	}
	
	public int getNumSolutions(){
		return solutionList.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when i is not below getNumSolutions().
	 */
	public Map<String,String> getSolution(int i){
		return solutionList.get(i);
	}
	
	/**
	 * Find a solution which contains <whereName> = <whereValue>
	 * @param whereName
	 * @param whereValue
	 * @return the first matching solution, or null if none matches
	 */
	public Map<String,String> findSolution(String whereName, String whereValue){
		for(int i = 0; i < getNumSolutions(); i++){
			Map<String,String> solution = getSolution(i);
			String value = solution.get(whereName);
			// Comparing in this order means a solution without whereName never matches, though a
			// null whereValue throws.
			if(whereValue.equals(value)){
				return solution;
			}
		}
		return null;
	}

	/**
	 * Find a solution which contains <whereName> = <whereValue> and return the value for
	 * selectName
	 * @param whereName
	 * @param whereValue
	 * @param selectName
	 * @return the selected value, or null if no solution matches
	 */
	public String findValue(String whereName, String whereValue, String selectName){
		Map<String,String> solution = findSolution(whereName, whereValue);
		// A null return is the same whether no solution matched or the matching solution had no
		// selectName binding.
		return solution == null ? null : solution.get(selectName);
	}
	
	private void parse(String xml){
		// Parse errors are rethrown, so a bad document fails the constructor; a null xml gives a
		// null document and fails in parseDocument.
		Document doc = parse(xml, true);
		parseDocument(doc);
	}


	private void parseDocument(Document doc){
		NodeList nodes = doc.getChildNodes();
		// The first child of the document is taken as <summary>; a leading comment or processing
		// instruction would be taken instead.
		Node summaryNode = nodes.item(0); // <summary/>
		if(summaryNode == null){
			error("Expected <summary> node");
		}
		parseSolutions(summaryNode.getChildNodes());
	}
	
	private void parseSolutions(NodeList solutions){
		for(int i = 0; i < solutions.getLength(); i++){
			Node solution = solutions.item(i); // <result/>
			// Whitespace text between elements is skipped, so only <result> elements become
			// solutions.
			if(solution.getNodeType() == Node.ELEMENT_NODE){
				solutionList.add(parseSolution(solution));
			}
		}
	}
	
	private Map<String,String> parseSolution(Node solution){
		Map<String,String> solutionMap = new HashMap();
		NodeList bindings = solution.getChildNodes();
		for(int i = 0; i < bindings.getLength(); i++){
			Node binding = bindings.item(i); // <binding/>
			if(binding.getNodeType() == Node.ELEMENT_NODE){
				parseBinding(binding, solutionMap);
			}
		}
		
		return solutionMap;
	}
	
	private void parseBinding(Node binding, Map<String,String> solutionMap){
		NamedNodeMap  attributes = binding.getAttributes();

		Node nameNode = attributes.getNamedItem("name"); // <binding name="..."/>
		if(nameNode == null){
			error("Binding is defined without a name");
		}
		// If a binding name repeats within one result, the last value wins.
		String name = nameNode.getTextContent();
		// The binding's full text content is stored, so nested markup inside a binding is
		// flattened to text.
		String value = binding.getTextContent();
		solutionMap.put(name, value);
	}
	
	private void error(String msg){
		throw new RuntimeException(msg);
	}
	   /**
	    * Returns null for null input, and also on a parse error when throwParseError is false.
	    */
	   public Document parse(String xml, boolean throwParseError){
		      if(xml == null){
		    	  return null;
		      }

		      Document doc = null;

		      try {
		         Reader reader = new CharArrayReader(xml.toCharArray());

		         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		         // do not resolve external entities or DTDs
		         factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		         // External parameter entities, external DTDs, XInclude and entity expansion are
		         // turned off as well, so parsing reads nothing outside the given string.
		         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		         factory.setXIncludeAware(false);
		         factory.setExpandEntityReferences(false);

		         DocumentBuilder builder = factory.newDocumentBuilder();

		         doc = builder.parse(new InputSource(reader));
		      }catch(Exception se){
		         if(throwParseError){
		            // The full input is put in the exception message, so large documents make long
		            // messages.
		            throw new RuntimeException("Error parsing: " +  se + "\n" + xml, se); //$NON-NLS-1$ //$NON-NLS-2$
		         }
		      }
		      return doc;
		   }
	   
	   /**
	    * One line per solution in the map's own toString form; key order follows HashMap and is
	    * not fixed.
	    */
	   public String toString(){
		   StringBuilder sb = new StringBuilder();
		   for(Map<String,String> solution : solutionList){
			   sb.append(solution);
			   sb.append("\n");
		   }
		   return sb.toString();
	   }
	
}
