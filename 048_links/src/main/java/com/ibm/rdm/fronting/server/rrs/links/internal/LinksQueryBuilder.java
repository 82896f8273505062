/*
 * Builds a SPARQL DESCRIBE or SELECT over ?uri that finds rm:Link resources in any named graph by
 * source, target, either end, and an optional link type. Each input is percent-encoded before it
 * goes inside angle brackets. Which of the given ends are non-null decides the WHERE clause.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class LinksQueryBuilder implements ILinksQueryBuilder
{
   
   @Override
   public String buildQuery(String source, String target, String sourceOrTarget, String linkTypeFilter, boolean describe)
   {
      // sourceOrTarget matches either end of the link, so use it for both source and target
      if(sourceOrTarget != null)
      {
         source = sourceOrTarget;
         target = sourceOrTarget;
      }
      
      // Encoding happens after sourceOrTarget is copied, so both ends get the same encoded value;
      // null stays null, which the branches below test.
      source = encodeIriRef(source);
      target = encodeIriRef(target);
      linkTypeFilter = encodeIriRef(linkTypeFilter);
      
      StringBuilder queryBuilder = new StringBuilder();
      queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
            .append(String.format("PREFIX rm: <%s>\n", XmlNamespaces.RRS30.getURL()))
            .append("\n");
      
      queryBuilder.append(describe ? "DESCRIBE ?uri\n" : "SELECT ?uri\n");
      
      // build link type url clause if parameter present
      String linkTypeUrl = "";
      // The trailing ';' chains into the subject or object triple on the same ?uri, for example
      // ?uri rdf:predicate <T>; rdf:subject <S>.
      if(linkTypeFilter != null)
         linkTypeUrl = "rdf:predicate <" + linkTypeFilter + ">;";
      
      String querySourceFragment = "?uri "+linkTypeUrl+" rdf:subject <" + source+ ">";
      String queryTargetFragment = "?uri "+linkTypeUrl+" rdf:object <" + target+ ">";
      
      // build WHERE part of SPARQL query
      if ( sourceOrTarget != null)
      {
         // A UNION inside GRAPH ?g matches links whose subject or whose object is the URL, and the
         // type test applies to both arms.
         queryBuilder.append(" WHERE {")
            .append(new StringBuilder().append(" GRAPH ?g { ").append("{ "+querySourceFragment + " .}\n").toString())
            .append(new StringBuilder().append(" UNION " + "{ "+queryTargetFragment + " .} ").toString())
            .append(" ?uri rdf:type rm:Link . } }");
     }
     else if (source == null && target == null) 
     {
         // With no ends given, every link is matched, capped at 1024 results. With no filter this
         // produces "rm:Link; .", and SPARQL accepts the trailing ';'.
         queryBuilder.append(new StringBuilder().append(" WHERE { GRAPH ?g { ?uri rdf:type rm:Link; ").append(linkTypeUrl).append(". } }").toString())
         .append(" Limit 1024");
     }
     else if ((source != null) && (target != null))
     {
         // With both ends given, subject and object are matched on the same ?uri; this branch has
         // no rdf:type rm:Link test.
         queryBuilder.append(new StringBuilder().append(" WHERE { GRAPH ?g { ").append(querySourceFragment).append("; rdf:object <").append(target).append("> .} }\n").toString());
     }
     else if ((source != null) && (target == null))
     {
        queryBuilder.append(new StringBuilder().append(" WHERE { GRAPH ?g { ").append(querySourceFragment).append(" .").toString())
        .append(" ?uri rdf:type rm:Link . } }");
     }
     else if ((source == null) && (target != null))
     {
        queryBuilder.append(new StringBuilder().append(" WHERE { GRAPH ?g { ").append(queryTargetFragment).append(" .").toString())
        .append(" ?uri rdf:type rm:Link . } }");
     } 
     
     return queryBuilder.toString();
   }

   // Percent-encodes characters that are not permitted inside a SPARQL IRIREF
   private static String encodeIriRef(String value)
   {
      if (value == null)
         return null;
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         // Control characters, space and the characters SPARQL forbids in an IRIREF become %XX, so
         // a space becomes %20 and '<' becomes %3C.
         if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
            sb.append(String.format("%%%02X", (int) c));
         else
            sb.append(c);
      }
      return sb.toString();
   }

}
