/*
 * Renders one where condition, possibly scoped over nested conditions, as RQL text for
 * OslcQueryToRqlQueryManager. The text is a dotted property path of expanded URIs followed by a
 * comparison, an in-list or nothing. The identifier is prefix-expanded when it is set, and nested
 * levels are flattened into leaves joined by " and R1.".
 */
package com.ibm.rdm.oslc.query.rql;

import com.ibm.oslc.query.parser.symbols.IOslcTerm;
import com.ibm.oslc.query.parser.symbols.impl.OslcTerm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RqlOslcTerm extends OslcTerm
{

  private OslcQueryToRqlQueryManager manager;
  
  public RqlOslcTerm(OslcQueryToRqlQueryManager manager)
  {
    this.manager = manager;
  }
  
  public void setIdentifierWildcard(String identifierWildcard)
  {
    // Expanding here stores a prefixed name as <uri>, so the later expand calls in expandNested
    // leave it as it is.
    super.setIdentifierWildcard(manager.expandNS(identifierWildcard));
  }
  
  // returns a list, each element being each individual property (expanded fully)
  private List<String> expandNested(String path, String property, List<IOslcTerm> nestedProperties, String comparisonOperator, String value, String[] inValues)
  {
    // Each leaf takes its operator and values from its own child term; a parent's comparison and
    // values are used only when it has no compound terms. Example: scoped "<p>" over "<q>=1" and
    // "<r>=2" gives ["<p>.<q>=1", "<p>.<r>=2"], which toString joins and the manager prefixes with
    // "R1.".
    List<String> results = new ArrayList<String>();

    if ( nestedProperties != null)
    {
      Iterator<IOslcTerm> nestedPropertyIterator = nestedProperties.iterator();
      while (nestedPropertyIterator.hasNext()) 
      {
        IOslcTerm child = nestedPropertyIterator.next();

        String childProperty = child.getIdentifierWildcard();
        List<IOslcTerm> childNestedProps = child.getCompoundTerms();
        String childCmpOp = child.getComparisonOperator();
        String childValue = child.getValue();
        String[] childInValues = child.getInValues();
        List<String> propResults = expandNested(path + expand(property) + ".", childProperty, childNestedProps, childCmpOp, childValue, childInValues);
        results.addAll(propResults);
      }
    } 
    else 
    {
      StringBuffer buffer = new StringBuffer(path);
      buffer.append(expand(property));
      // A comparison wins over in-values when both are present; with neither, only the path is
      // written.
      if (comparisonOperator != null && value != null)
      {
        buffer.append(comparisonOperator);
        buffer.append(formatValue(value));
      }
      else if (inValues != null)
      {
        buffer.append(" in ");
        for (int counter = 0; counter < inValues.length; counter++)
        {
          buffer.append(formatValue(inValues[counter]));
          if ((counter + 1) < inValues.length)
          {
            buffer.append(',');
          }
        }
      }
      results.add(buffer.toString());
    }

    return results;
    
  }
  
  // expands namespace prefixes unless the value is already a full <uri>
  private String expand(String s)
  {
    // expandNS would split a full <uri> at its first colon and look up the part before it as a
    // prefix, so such values must skip it.
    if (!s.startsWith("<") || !s.endsWith(">"))
    {
      s = manager.expandNS(s);
    }
    return s;
  }
  
  public String toString() {

    StringBuffer buffer = new StringBuffer();

    List<String> expandedList = expandNested("", this.getIdentifierWildcard(), this.getCompoundTerms(), this.getComparisonOperator(), this.getValue(), this.getInValues());

    for (String prop : expandedList)
    {
      // The manager writes "R1." before the whole term, so each further leaf is joined by "and"
      // with its own "R1.".
      if (buffer.length() > 0)
      {
        buffer.append(" and R1.");
      }
      buffer.append(prop);
    }
    
    return buffer.toString();

  }
  
  public String xtoString()
  {
    // Renders the term without flattening: nested terms appear in braces joined by " and ", each
    // through its own toString, and the stored identifier is not expanded again.
    StringBuffer buffer = new StringBuffer();
    if (identifierWildcard != null)
    {
      buffer.append(identifierWildcard);
    }
    if (comparisonOperator != null && value != null)
    {
      buffer.append(comparisonOperator);
      buffer.append(formatValue(value));
    }
    else if (inValues != null)
    {
      buffer.append(" in ");
      for (int counter = 0; counter < inValues.length; counter++)
      {
        buffer.append(formatValue(inValues[counter]));
        if ((counter + 1) < inValues.length)
        {
          buffer.append(',');
        }
      }
    }
    else if (compoundTerms != null)
    {
      buffer.append('{');
      Iterator<IOslcTerm> compoundTermsIterator = compoundTerms.iterator();
      while (compoundTermsIterator.hasNext())
      {
        buffer.append(compoundTermsIterator.next());
        if (compoundTermsIterator.hasNext())
        {
          buffer.append(" and ");
        }
      }
      buffer.append('}');
    }
    return buffer.toString();
  }
  
  private String formatValue(String value)
  {
    // Strips the quotes and the xsd datatype suffix from a typed literal. Example:
    // "\"5\"^^xsd:integer" gives 5, while a plain quoted string or any other value passes
    // unchanged.
    Pattern valueWithDataType = Pattern.compile("^\"(.*)\"\\^\\^(xsd:[A-Za-z0-9]+)$");
    Matcher matcher = valueWithDataType.matcher(value);
    if (matcher.matches())
    {
      value = matcher.group(1);
    }
    return value;
  }

}
