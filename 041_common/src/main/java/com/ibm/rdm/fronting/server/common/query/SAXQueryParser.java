/*
 * A SAX handler that builds a QueryResults from an Atom feed whose entries hold named bindings,
 * each a URI, literal or blank node. startElement creates objects and sets flags for where the
 * parser is, characters collects text only while a text-bearing flag is set, and endElement stores
 * that text and clears the flag. Results are appended in document order, and their index equals
 * their position in the list. Call getQueryResults after the parse has finished.
 */
package com.ibm.rdm.fronting.server.common.query;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXQueryParser extends DefaultHandler {

  /**
   * Stays null until an Atom feed element starts, so getQueryResults returns null for a document
   * without one.
   */
  QueryResults queryResults = null;
  
  protected static Log logger = LogFactory.getLog(SAXQueryParser.class);
  
  List<Result> resultList = new ArrayList<Result>();
  
  boolean inFeed = false;
  boolean inEntry = false;
  
  String nextPageUrl = null;
  
  /**
   * Shared buffer for the text of the element now open; it is replaced with a fresh buffer when
   * such an element starts and after its text is stored.
   */
  StringBuffer textContent = new StringBuffer();
  boolean inBinding = false;
  boolean inTitle = false;
  private boolean inUri;
  private boolean inLiteral;
  private boolean inBnode;
  private Result result;
  private Binding binding;
  private boolean inTotalResults;
  
  public String getNextPageUrl(){
    
    return nextPageUrl;
    
  }

  @Override
  public void startElement(String uri, String localName, String name,
      Attributes attributes) throws SAXException {

    // A new feed reuses and clears the same resultList, so results from an earlier feed parsed by
    // this handler are dropped from both result objects.
    if ("feed".equals(localName) && "http://www.w3.org/2005/Atom".equals(uri) && !inEntry){
      
      inFeed = true;
      queryResults = new QueryResults();
      resultList.clear();
      queryResults.setResults(resultList);
      
    } else if("entry".equals(localName) && inFeed){
      
      inEntry = true;
      
      result = new Result();
      // The index is the list size before the add, so the first entry gets 0 and the third gets 2.
      result.setIndex(resultList.size());
      resultList.add(result);
      
    } else if ("binding".equals(localName) && inEntry){
      
      inBinding = true;
      String bindingName = attributes.getValue("name");
      binding = new Binding();
      binding.setName(bindingName);
      // Bindings are keyed by the name attribute, so a repeated name within one entry replaces the
      // earlier binding.
      result.getBindingsMap().put(bindingName, binding);
      
    } else if (inBinding){
      
      textContent = new StringBuffer();
      
      if("uri".equals(localName)){
        inUri = true;
        binding.setBindingType(Binding.BINDING_TYPE.URI);
      } else if("literal".equals(localName)){
        inLiteral = true;
        Literal literal = new Literal();
        binding.setLiteral(literal);
        if(attributes!=null){
          
          String datatype = attributes.getValue("datatype");
          if(datatype!=null){
            
            literal.setDatatype(datatype);
          }
          
          // xml:lang is looked up by namespace URI, so it is found only when the parser reports
          // namespaces.
          String lang = attributes.getValue("http://www.w3.org/XML/1998/namespace","lang");
          if(lang!=null){
            
            literal.setLang(lang);
          }
        }
        binding.setBindingType(Binding.BINDING_TYPE.LITERAL);
      } else if("bnode".equals(localName)){
        inBnode = true;
        binding.setBindingType(Binding.BINDING_TYPE.BNODE);
      }
      
    } else if ("totalResults".equals(localName) && inFeed && !inEntry) {
      
      textContent = new StringBuffer();
      inTotalResults = true;
    } else if ("link".equals(localName) && inFeed && !inEntry){
      
      // Feed-level links need both rel and href; any other rel value is ignored.
      String rel = attributes.getValue("rel");
      if(rel!=null){
        
        String href = attributes.getValue("href");
        if(href!=null){
          
          if(rel.equals("self")){
            queryResults.setQueryUrl(href);
          } else if(rel.equals("first")){
            queryResults.setFirstPageUrl(href);
          } else if(rel.equals("previous")){
            queryResults.setPreviousPageUrl(href);
          } else if(rel.equals("next")){
            queryResults.setNextPageUrl(href);
          } else if(rel.equals("last")){
            queryResults.setLastPageUrl(href);
          }
        }
      }
    } else if ("title".equals(localName) && inFeed && !inEntry){
      
      inTitle = true;
    } 
    
  }

  @Override
  public void endElement(String uri, String localName, String name)
      {

    // Feed, entry and binding ends are matched by name before the flag-guarded branches, so those
    // names never reach the text-storing cases.
    if ("feed".equals(localName) && "http://www.w3.org/2005/Atom".equals(uri)) {
      
      if (!inEntry) {
        inFeed = false;
      }
      
    } else if ("entry".equals(localName) ) {
      
      if(inFeed){
        inEntry = false;
      }
      
    } else if ("binding".equals(localName)){
      
      if(inBinding){
        inBinding = false;
      }
    } else if (inUri && "uri".equals(localName)){
      
      inUri = false;
      String uritext = textContent.toString();
      binding.setUri(uritext);
      textContent = new StringBuffer();
    } else if (inLiteral && "literal".equals(localName)){
      
      inLiteral = false;
      String literal = textContent.toString();
      binding.getLiteral().setContent(literal);
      textContent = new StringBuffer();
      
    } else if (inBnode && "bnode".equals(localName)){
      
      inBnode = false;
      String bnode = textContent.toString();
      binding.setBnode(bnode);
      textContent = new StringBuffer();
    
    } else if (inTitle && "title".equals(localName)){
           
      inTitle = false;
      String title = textContent.toString();
      queryResults.setTitle(title);      
      textContent = new StringBuffer();
      
    } else if ("totalResults".equals(localName) && inTotalResults) {
      inTotalResults = false;
      String total = textContent.toString();
      // An empty total leaves the count unset; "42" sets 42, while "abc" prints a stack trace and
      // is skipped.
      if (total != null && total.length()>0) {
        try {
          int totalResults = Integer.valueOf(total);
          queryResults.setTotalResults(totalResults);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      textContent = new StringBuffer();
    }
    
  }

  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException {

    // SAX may deliver one text node in several chunks, so text is appended; text outside the
    // flagged elements, such as whitespace between tags, is ignored.
    if(inUri || inLiteral || inBnode || inTitle || inTotalResults){
      
      textContent.append(ch, start, length);
    }
  }

    public QueryResults getQueryResults() {
      
      return queryResults;
    }
}
