/*
 * Renders a selected property, possibly with nested properties, as comma-separated dotted paths of
 * prefix-expanded URIs. OslcQueryToRqlQueryManager splits the result on those commas.
 */
package com.ibm.rdm.oslc.query.rql;

import com.ibm.oslc.query.parser.symbols.IOslcProperty;
import com.ibm.oslc.query.parser.symbols.impl.OslcProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RqlOslcProperty extends OslcProperty
{
  private OslcQueryToRqlQueryManager manager;
  
  public RqlOslcProperty(OslcQueryToRqlQueryManager manager)
  {
    this.manager = manager;
  }
  
  // returns a list, each element being each individual property (expanded fully)
  private List<String> expandNested(String path, String property, List<IOslcProperty> nestedProperties)
  {
    // Each nested level appends its expanded identifier and a dot to the path, and a leaf emits
    // the full path. Example: with prefix a mapped to "ns", "a:x" with children "a:y" and "a:z"
    // yields ["<nsx>.<nsy>", "<nsx>.<nsz>"]. A non-null but empty child list yields no entries.
    List<String> results = new ArrayList<String>();

    if ( nestedProperties != null)
    {
      Iterator<IOslcProperty> nestedPropertyIterator = nestedProperties.iterator();
      while (nestedPropertyIterator.hasNext()) 
      {
        IOslcProperty child = nestedPropertyIterator.next();

        String childProperty = child.getIdentifierWildcard();
        List<IOslcProperty> childNestedProps = child.getNestedProperties();
        List<String> propResults = expandNested(path + expand(property) + ".", childProperty, childNestedProps);
        results.addAll(propResults);
      }
    }
	else 
	{
      results.add(path + expand(property));	
	}

    return results;
    
  }
  
  // expands namespace prefixes via the manager
  private String expand(String s)
  {
    // Throws when a segment uses an undefined prefix.
    return manager.expandNS(s);
  }
  
  public String toString() {

    StringBuffer buffer = new StringBuffer();

    // Starts with an empty path so top-level names carry no leading dot.
    List<String> expandedList = expandNested("", this.getIdentifierWildcard(), this.getNestedProperties());

    for (String prop : expandedList)
    {
      // Leaves are separated by commas, so several nested children stay distinct property paths.
      if (buffer.length() > 0)
      {
        buffer.append(",");
      }
      buffer.append(prop);
    }
    
    return buffer.toString();

  }

}
