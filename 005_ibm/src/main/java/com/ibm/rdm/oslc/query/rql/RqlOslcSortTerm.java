/*
 * Renders a sort term, possibly scoped over nested sort terms, as comma-separated dotted paths,
 * each prefixed by its own + or - sign, with prefixes expanded through the manager.
 * OslcQueryToRqlQueryManager splits the result on commas and turns the signs into asc or desc.
 */
package com.ibm.rdm.oslc.query.rql;

import com.ibm.oslc.query.parser.symbols.IOslcSortTerm;
import com.ibm.oslc.query.parser.symbols.impl.OslcSortTerm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RqlOslcSortTerm extends OslcSortTerm
{
  private OslcQueryToRqlQueryManager manager;
  
  public RqlOslcSortTerm(OslcQueryToRqlQueryManager manager)
  {
    this.manager = manager;
  }
  
  // returns a list, each element being each individual property (expanded fully)
  private List<String> expandNested(String path, String property, List<IOslcSortTerm> nestedProperties, String sortOrder)
  {
    // When children exist, the parent's own sort order is ignored and each leaf keeps its own.
    // Example: "a:p" scoped over ("-", "a:q") and ("+", "a:r") gives "-<nsp>.<nsq>" and
    // "+<nsp>.<nsr>".
    List<String> results = new ArrayList<String>();

    if ( nestedProperties != null)
    {
      Iterator<IOslcSortTerm> nestedPropertyIterator = nestedProperties.iterator();
      while (nestedPropertyIterator.hasNext()) 
      {
        IOslcSortTerm child = nestedPropertyIterator.next();

        String childProp = child.getIdentifier();
        List<IOslcSortTerm> childNestedProps = child.getScopedSortTerms();
        String childSort = child.getSortOrder();
        List<String> childResults = expandNested(path + expand(property) + ".", childProp, childNestedProps, childSort);
        results.addAll(childResults);
      }
    } 
    else 
    {
        // Only "-" means descending; "+", null or any other value gives "+".
        String sort = "-".equals(sortOrder) ? "-" : "+";
        results.add(sort + path + expand(property));    
    }

    return results;
    
  }
  
  // expands namespace prefixes via the manager
  private String expand(String s)
  {
    return manager.expandNS(s);
  }
  
  public String toString() {

    StringBuffer buffer = new StringBuffer();

    // The term's own sort order is used only when it has no scoped children.
    List<String> expandedList = expandNested("", this.getIdentifier(), this.getScopedSortTerms(), this.getSortOrder());

    for (String prop : expandedList)
    {
      // Leaves are separated by commas, so a scoped term with several children yields
      // one signed path per leaf.
      if (buffer.length() > 0)
      {
        buffer.append(",");
      }
      buffer.append(prop);
    }
    
    return buffer.toString();

  }

}
