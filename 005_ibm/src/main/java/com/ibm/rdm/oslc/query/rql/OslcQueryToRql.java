/*
 * Turns an OSLC query, given either as a URL with a query string or as a name-to-values map, into
 * an RQL query. The constructor builds the parameter map, creates one query manager and converts
 * at once, so a bad query fails at construction. Conversion passes each value of the six
 * recognised oslc.* parameters to a parser for that clause, and every parser reports into the
 * shared manager. Afterwards toRql, toRqlSimpleText and the select-list getters only read results
 * back from the manager. Every failure is rethrown as a RuntimeException whose message lists the
 * oslc.* parameters.
 */
package com.ibm.rdm.oslc.query.rql;

import com.ibm.oslc.query.parser.orderBy.OslcOrderByParser;
import com.ibm.oslc.query.parser.prefix.OslcPrefixParser;
import com.ibm.oslc.query.parser.searchTerms.OslcSearchTermsParser;
import com.ibm.oslc.query.parser.select.OslcSelectParser;
import com.ibm.oslc.query.parser.where.OslcWhereParser;
import com.ibm.rdm.rql.expr.RqlQuery;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OslcQueryToRql {
   /**
    * Passed to the manager, and also used so that error messages show parameter values unencoded
    * on separate lines.
    */
   private static final boolean VERBOSE = true;

   /**
    * getOslcQuery uses this prefix to pick which parameters appear in error messages.
    */
   private static final String OSLC = "oslc.";
   private static final String OSLC_PREFIX = "oslc.prefix";
   private static final String OSLC_SELECT = "oslc.select";
   private static final String OSLC_PROPERTIES = "oslc.properties";
   private static final String OSLC_SEARCH_TERMS = "oslc.searchTerms";
   private static final String OSLC_WHERE = "oslc.where";
   private static final String OSLC_ORDER_BY = "oslc.orderBy";

   /**
    * Each parameter name maps to all of its values. When built by toParamMap, the values keep the
    * order they had in the URL.
    */
   private Map<String, String[]> params;
   private OslcQueryToRqlQueryManager manager;

   /**
    * Defaults to no base URL and hasViewsQueryBase set to true.
    */
   public OslcQueryToRql(String oslcQuery) {
      this(toParamMap(oslcQuery), null, true);
   }

   public OslcQueryToRql(String oslcQuery, String baseUrl, boolean hasViewsQueryBase) {
      this(toParamMap(oslcQuery), baseUrl, hasViewsQueryBase);
   }

   /**
    * The map is stored as given, not copied, and getParams returns that same map.
    */
   public OslcQueryToRql(Map<String, String[]> params, String baseUrl, boolean hasViewsQueryBase) {
      this.params = params;
      manager = new OslcQueryToRqlQueryManager(VERBOSE, baseUrl, hasViewsQueryBase);
      convert();
   }
   
   /**
    * Anything the manager throws, including Errors, is wrapped so the message carries the query
    * text.
    */
   public RqlQuery toRql() {
      try {
         return manager.getRqlQuery();
      }
      catch (Throwable t) {
         String msg = "Error when converting:\n" + getOslcQuery(VERBOSE) + "\n" + t; 
         throw new RuntimeException(msg, t);
      }
   }
   
   public String toRqlSimpleText() {
      try {
         return manager.getRqlSimpleTextQuery();
      }
      catch (Throwable t) {
         throw new RuntimeException("Error when converting:\n" + getOslcQuery(VERBOSE) + "\n" + t, t);
      }
   }

   /**
    * Clauses are parsed in a fixed order (prefix, select, searchTerms, properties, where,
    * orderBy), whatever their order in the URL. Repeated values of one parameter are each parsed
    * separately into the same manager.
    */
   private void convert() {
      try {
         String[] prefixList = params.get(OSLC_PREFIX);
         if (prefixList != null) {
            for (String prefix: prefixList) {
               invokePrefixParser(prefix);
            }
         }

         String[] selectList = params.get(OSLC_SELECT);
         if (selectList != null) {
            for (String select: selectList) {
               invokeSelectParser(select);
            }
         }

         String[] searchTermsList = params.get(OSLC_SEARCH_TERMS);
         if (searchTermsList != null) {
            for (String searchTerms: searchTermsList) {
               invokeSearchTermsParser(searchTerms);
            }
         }

         String[] propertiesList = params.get(OSLC_PROPERTIES);
         if (propertiesList != null) {
            for (String properties: propertiesList) {
               invokePropertiesParser(properties);
            }
         }

         String[] whereList = params.get(OSLC_WHERE);
         if (whereList != null) {
            for (String where: whereList) {
               invokeWhereParser(where);
            }
         }

         String[] orderByList = params.get(OSLC_ORDER_BY);
         if (orderByList != null) {
            for (String orderBy: orderByList) {
               invokeOrderByParser(orderBy);
            }
         }
      }
      catch (Throwable t) {
         throw new RuntimeException("Error when converting:\n" + getOslcQuery(VERBOSE) + "\n" + t, t);
      }
   }

   private void invokePrefixParser(String query) throws Exception {
      OslcPrefixParser parser = new OslcPrefixParser(new StringReader(query));
      parser.setQueryManager(manager);
      parser.select();
   }

   private void invokeSelectParser(String query) throws Exception {
      OslcSelectParser parser = new OslcSelectParser(new StringReader(query));
      // The select flag is on only while this parse runs. If the parse throws, the flag stays on,
      // but convert rethrows and construction fails.
      manager.setParsingSelect(true);
      parser.setQueryManager(manager);
      parser.select();
      manager.setParsingSelect(false);
   }

   /**
    * oslc.properties uses the select grammar. Only the manager's properties flag tells it apart
    * from oslc.select.
    */
   private void invokePropertiesParser(String query) throws Exception {
      OslcSelectParser parser = new OslcSelectParser(new StringReader(query));
      manager.setParsingProperties(true);
      parser.setQueryManager(manager);
      parser.select();
      manager.setParsingProperties(false);
   }

   private void invokeSearchTermsParser(String query) throws Exception {
      OslcSearchTermsParser parser = new OslcSearchTermsParser(new StringReader(query));
      parser.setQueryManager(manager);
      parser.searchTerms();
   }

   private void invokeWhereParser(String query) throws Exception {
      OslcWhereParser parser = new OslcWhereParser(new StringReader(query));
      parser.setQueryManager(manager);
      parser.where();
   }

   private void invokeOrderByParser(String query) throws Exception {
      OslcOrderByParser parser = new OslcOrderByParser(new StringReader(query));
      parser.setQueryManager(manager);
      parser.orderBy();
   }

   /**
    * Only the text between the first and second '?' is read. A URL with no '?' gives an empty map.
    * For example, "h?oslc.where=a%3D1&x&oslc.where=b=2" yields oslc.where → ["a=1", "b=2"] and x →
    * [""]. Keys and values are decoded with URLDecoder, so '+' becomes a space.
    */
   private static Map<String, String[]> toParamMap(String url) {
      try {
         Map<String,List<String>> params = new HashMap<String,List<String>>();
         String[] urlParts = url.split("\\?");
         if (urlParts.length > 1) {
            String query = urlParts[1];
            for (String param: query.split("&")) {
               // Split only on the first '=' so values may contain '='
               String pair[] = param.split("=", 2);
               String key = URLDecoder.decode(pair[0], "UTF-8");
               // A parameter with no '=' is kept with an empty value instead of being dropped.
               String value = "";
               if (pair.length > 1) {
                  value = URLDecoder.decode(pair[1], "UTF-8");
               }

               List<String> values = params.get(key);
               if (values == null) {
                  values = new ArrayList<String>();
                  params.put(key, values);
               }
               values.add(value);
            }
         }

         // Turns each collected list into an array, the form the public constructor and convert
         // expect.
         Map<String, String[]> paramArray = new HashMap<String, String[]>(params.size());
         for (Map.Entry<String, List<String>> e: params.entrySet()) {
            String name = e.getKey();
            String[] values = e.getValue().toArray(new String[e.getValue().size()]);
            paramArray.put(name, values);
         }
         return paramArray;
      }
      catch (Exception e) {
         throw new RuntimeException("Error getting parameters:\n" + url + "\n" + e, e);
      }
   }

   /**
    * Joins every oslc.* value as name=value with '&', adding a newline after each '&' when
    * humanReadable is true. Otherwise values are URL-encoded. For example, oslc.select=a and
    * oslc.where=b give "oslc.select=a&\noslc.where=b". The order follows the map's key iteration,
    * which a HashMap does not fix.
    */
   private String getOslcQuery(boolean humanReadable) {
      StringBuilder sb = new StringBuilder();

      int n = 0;
      for (String param: params.keySet()) {
         // Only include oslc parameters in qs
         if (!param.startsWith(OSLC)) {
            continue;
         }
         String[] values = params.get(param);
         for (String value: values) {
            // n counts the values written so far, so a separator comes before every value except
            // the first.
            if (n++ > 0) {
               sb.append("&");
               if (humanReadable) {
                  sb.append("\n");
               }
            }
            sb.append(param).append("=");
            try {
               sb.append(humanReadable ? value : URLEncoder.encode(value, "UTF8"));
            }
            catch (Exception e) {
               throw new RuntimeException("Error encoding param: " + e, e);
            }
         }
      }

      return sb.toString();
   }

   public Map<String, String[]> getParams() {
      return params;
   }

   public List<String> getSelectParams() {
      return manager.getSelectParams();
   }

   /**
    * Same as getSelectParams, but asks the manager with the flag set to true.
    */
   public List<String> getSelectParamsMappedToInternalProperties() {
      return manager.getSelectParams(true);
   }

}
