/*
 * Builds an XQuery string over an RDF index collection and parses the server's feed response into
 * a ResultSet. The query is made of namespace declarations, for clauses, a tree of query
 * conditions, a sort clause and a return clause. constructXQuery drives the build:
 * processConditions turns the collected parameters or the supplied root node into an AND-rooted
 * tree and appends the default filter once, guarded by filterAdded. Before running, prepareQuery
 * may switch the instance to a URI query by copying flattened parameters into the inherited
 * conditions, and isXQuery then reports which form was chosen.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.internal.Debug;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

public class XQuery extends Query {
    /**
     * Prolog keyword. Each fragment ending in a newline is appended verbatim by constructXQuery,
     * so these constants carry their own separators.
     */
    public static final String xquery = "xquery \n";
    public static final String rdf = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String rdf_namespace = "declare namespace rdf = \"" + rdf + "\"; \n";
    public static final String dc_namespace_var = "dc";
    public static final String dc_namespace = "declare namespace " + dc_namespace_var + " = \"http://purl.org/dc/terms/\"; \n";
    public static final String atom = "http://www.w3.org/2005/Atom#";
    public static final String atom_namespace = "declare namespace atom = \"" + atom + "\"; \n";
    public static final String req_namespace = "declare namespace req = \"http://galbenia.net/xmlns/alm/rm/Requirement/v0.1#\"; \n";
    public static final String group_namespace = "declare namespace group = \"http://schema.ibm.com/rdm/2008/Attribute#\"; \n";
    public static final String ref_namespace = "declare namespace ref = \"http://galbenia.net/xmlns/alm/rm/Reference/v0.1#\"; \n";
    public static final String prop_namespace = "declare namespace prop = \"http://galbenia.net/xmlns/properties/v0.6#\"; \n";
    public static final String bpmn20_namespace = "declare namespace bpmn20 = \"http://www.omg.org/bpmn20\"; \n";
    /**
     * Default for clause, which binds $index, the variable that x_default_variable and x_return
     * use. If a replacement added through clearForLoops and addForLoop binds a different variable,
     * setReturn and setSortVariable must be changed to match.
     */
    public static final String x_for = "for $index in collection('JRS_RDF_INDEX')/rdf:Description \n";
    private static final String x_orderby = "order by ";
    public static final String x_default_variable = "$index";
    public static final String x_return = "return $index";

    /**
     * Conditions collected by addCondition and setConditions. They are read only while rootNode is
     * still null at build time; after that, later additions do not reach the where clause.
     */
    private List<QueryParameter> parameters = new ArrayList<QueryParameter>();
    /**
     * A set, so adding the same declaration twice emits it once. Iteration order, and so the
     * declaration order in the prolog, is unspecified.
     */
    private Set<String> namespaces = new HashSet<String>();
    private List<String> forLoops = new ArrayList<String>();
    protected QueryNode rootNode;
    /**
     * Set to true once the default mime type and archived filter has been appended to rootNode, or
     * when setShouldFilter(false) asks to skip it. setRootNode resets it to false.
     */
    protected boolean filterAdded;
    private QueryProperty[] sortOrder = new QueryProperty[0];
    protected String xQueryReturn = x_return;
    /**
     * Variables put in front of each sort path, matched to sortOrder by position.
     */
    private String[] sortVariables = new String[]{x_default_variable};
    private int tempNamespaceNumber;
    /**
     * Row limit handed to the results parser; the constructor sets it to -1.
     */
    protected int maxRows;
    /**
     * Records whether prepareQuery chose the XQuery form (true) or the URI query form (false).
     */
    private boolean xq = true;
    private boolean processSortInQuery = true;

    public XQuery() {
        super();
        // Default namespace declarations. req, group and bpmn20 are declared only if a caller
        // passes them to addNamespace.
        namespaces.add(rdf_namespace);
        namespaces.add(dc_namespace);
        namespaces.add(atom_namespace);
        namespaces.add(ref_namespace);
        namespaces.add(prop_namespace);

        forLoops.add(x_for);
        maxRows = -1;
    }

    /**
     * Concatenates the clauses in FLWOR order. processConditions creates rootNode and adds the
     * default filter as a side effect, so the first call changes this object's state.
     */
    String constructXQuery() {
        StringBuffer buf = new StringBuffer();
        buf.append(xquery);
        buf.append(processNamespaces());
        buf.append(processForLoops());
        buf.append("where ");
        buf.append(processConditions());
        buf.append(" \n");
        buf.append(processSortOrder());
        buf.append(getReturn());

        return buf.toString();
    }

    protected String getReturn() {
        return xQueryReturn;
    }

    public void setReturn(String ret) {
        this.xQueryReturn = ret;
    }

    public void addNamespace(String namespace) {
        namespaces.add(namespace);
    }

    protected String processNamespaces() {
        StringBuffer namespacesBuffer = new StringBuffer();

        for (Iterator itr = namespaces.iterator(); itr.hasNext(); ) {
            String namespace = (String) itr.next();
            namespacesBuffer.append(namespace);
        }

        return namespacesBuffer.toString();
    }

    public void clearForLoops() {
        forLoops.clear();
    }

    public void addForLoop(String forLoop) {
        forLoops.add(forLoop);
    }

    protected String processForLoops() {
        StringBuffer forLoopsBuffer = new StringBuffer();

        for (Iterator itr = forLoops.iterator(); itr.hasNext(); ) {
            String forLoop = (String) itr.next();
            forLoopsBuffer.append(forLoop);
        }

        return forLoopsBuffer.toString();
    }

    private String processConditions() {
        // With no root node, the collected parameters become the children of a new AND node. A
        // bare parameter root is wrapped in an AND node so that addFilter has a node to add the
        // filter under.
        if (rootNode == null)
            rootNode = new QueryNode(QueryNode.Operation.and, parameters.toArray(new QueryNode[]{}));
        else if (rootNode instanceof QueryParameter)
            rootNode = new QueryNode(QueryNode.Operation.and, rootNode);
        // Runs after the root exists. filterAdded keeps a repeated build from appending the filter
        // a second time.
        addFilter();
        return rootNode.evaluateXQuery();
    }

    /**
     * Adds (mime type is not application/atom+xml AND archived parameter set to false) as one more
     * child of the AND root, so that condition joins the other conditions.
     */
    protected void addFilter() {
        if (!filterAdded) {
            QueryParameter<String> mimeParam = ResourceQuery.newMimeTypesParameter();
            mimeParam.isNot(new String[]{"application/atom+xml"});
            XStringParameter archived = XStringParameter.newArchivedParameter(false);
            rootNode.addNodes(new QueryNode(QueryNode.Operation.and, mimeParam, archived));
            filterAdded = true;
        }
    }

    public void addCondition(QueryParameter qp) {
        parameters.add(qp);
    }

    public void setConditions(QueryParameter... params) {
        parameters.addAll(Arrays.asList(params));
    }

    public void setSortVariable(String... vars) {
        this.sortVariables = vars;
    }

    /**
     * Kept locally for processSortOrder and also passed to the base class.
     */
    public void setSortBy(QueryProperty... sort) {
        sortOrder = sort;
        super.setSortBy(sort);
    }

    @Override
    public void setGroupAndSortBy(QueryProperty... sort) {
        setSortBy(sort);
        super.setGroupAndSortBy(sort);
    }

    /**
     * Returns an empty string when in-query sorting is off or no sort properties are set.
     * Otherwise it emits one path per property; for example, sortOrder {name, date} with the
     * default variable gives "order by $index/fn:lower-case(*:name), $index/dc:modified
     * descending" followed by a newline.
     */
    protected String processSortOrder() {
        StringBuffer buf = new StringBuffer();

        if (!processSortInQuery)
            return buf.toString();

        buf.append(x_orderby);

        if (sortOrder.length == 0)
            return "";

        for (int i = 0, sortOrderLength = sortOrder.length; i < sortOrderLength; i++) {
            QueryProperty sort = sortOrder[i];
            String variable;

            // When there are fewer variables than sort properties, the extra properties use the
            // first variable: with {$a, $b} and three properties, the paths use $a, $b, $a.
            if (sortVariables.length < i + 1)
                variable = sortVariables[0];
            else
                variable = sortVariables[i];

            buf.append(variable + "/");
            if (sort instanceof ResourceProperties.NameProperty) {
                buf.append("fn:lower-case(*:name)");
            } else if (sort instanceof ResourceProperties.PathProperty) {
                buf.append("@*:about");
            } else if (sort instanceof QueryProperty.URLProperty) {
                buf.append("@*:about");
            } else if (sort instanceof ResourceProperties.MimeTypeProperty) {
                buf.append(dc_namespace_var + ":format");
            } else if (sort instanceof ResourceProperties.OwningTeamProperty) {
                //http://galbenia.net/xmlns/properties/v0.6#
                buf.append("prop:owning-team");
            } else if (sort instanceof QueryProperty.DateProperty) {
                // Only the date sort is given an explicit descending direction.
                buf.append(dc_namespace_var + ":modified descending");
            } else if (sort instanceof ResourceProperties.ModifiedByProperty) {
                buf.append("prop:resource-last-modified-by");
            } else
                buf.append(getSortString(sort));

            buf.append(", ");
        }
        // Removes the separator left after the last term.
        buf.replace(buf.length() - ", ".length(), buf.length(), "");
        buf.append(" \n");

        return buf.toString();
    }


    protected String getSortString(QueryProperty sort) {
        return "";
    }

    /**
     * An OR root is wrapped in an AND node, so the default filter added later is combined with the
     * whole disjunction instead of becoming one more alternative. Resetting filterAdded undoes an
     * earlier setShouldFilter(false), so to skip the filter, call that method after this one.
     */
    public void setRootNode(QueryNode node) {
        if (QueryNode.Operation.or.equals(node.getOperation()))
            node = new QueryNode(QueryNode.Operation.and, node);
        this.rootNode = node;
        filterAdded = false;
    }

    public QueryNode getRootNode() {
        return rootNode;
    }

    /**
     * Any exception from reading or parsing is logged and swallowed rather than thrown to the
     * caller.
     */
    void parseResults(ResultSet results, InputStream response) {
        try {
            Node feed = JRSResultsParser.read(response);
            XQueryResultsParser.parseFeed(feed, results, maxRows);
        } catch (Exception e) {
            RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
        }
    }

    /**
     * @param filter whether or not the query should have the default filter added
     */
    public void setShouldFilter(boolean filter) {
        // Inverted: passing false marks the filter as already added, so addFilter skips it.
        filterAdded = !filter;
    }

    public void setProcessSortOrderInQuery(boolean shouldProcess) {
        processSortInQuery = shouldProcess;
    }

    /**
     * Per-instance counter: successive calls return ns0, ns1 and so on.
     */
    public String creteTempNamespace() {
        return "ns" + (tempNamespaceNumber++);
    }

    public void setMaxRows(int rows) {
        maxRows = rows;
    }

    protected boolean isXQuery() {
        return xq;
    }

    /**
     * Stays with XQuery in three cases: the default filter is still pending, sort properties are
     * to be applied in the query, or the root tree is missing or cannot run as a URI query.
     * Otherwise it rebuilds the inherited conditions from the tree's parameters. Every path
     * returns true.
     */
    protected boolean prepareQuery() {
        if (!filterAdded) {
            xq = true;
            return true;
        }

        if (sortOrder.length != 0 && processSortInQuery) {
            xq = true;
            return true;
        }

        QueryNode node = getRootNode();
        if (node == null || !node.canExecuteUriQuery()) {
            xq = true;
            return true;
        }

        xq = false;
        getConditions().clear();

        List<QueryParameter> allParams = new ArrayList<QueryParameter>();
        // The tree is flattened into a plain parameter list, so its AND and OR nesting is not
        // carried into the conditions.
        node.getAllParameters(allParams);
        XStringParameter.MultiResourceUrlStringParameter multiUrlParam = null;

        for (QueryParameter param : allParams) {
            // All resource URL parameters are merged into one multi-URL parameter, which is added
            // after the others. Archived parameters are left out of the URI form.
            if (param instanceof XStringParameter.ResourceUrlStringParameter) {
                XStringParameter.ResourceUrlStringParameter urlParam = (XStringParameter.ResourceUrlStringParameter) param;
                if (multiUrlParam == null)
                    multiUrlParam = new XStringParameter.MultiResourceUrlStringParameter(urlParam.getUrl());
                else
                    multiUrlParam.addUrl(urlParam.getUrl());
            } else if (!(param instanceof XStringParameter.ArchivedParameter)) {
                getConditions().add(param);
            }
        }

        if (multiUrlParam != null)
            getConditions().add(multiUrlParam);

        setFetchAllProperties(true);
        if (Debug.TRACE_QUERY || Debug.TRACE_XQUERY) {
            try {
                // constructQueryURL runs only when query tracing is on; a malformed URL is logged,
                // not thrown.
                Tracing.message("converted to uri query :" + constructQueryURL());
            } catch (MalformedURLException e) {
                RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
            }
        }

        return true;
    }

    /**
     * Returns a fresh instance with the default namespaces, for clause and filter state; nothing
     * set on this instance carries over.
     */
    public XQuery newQueryInstance() {
        return new XQuery();
    }
}
