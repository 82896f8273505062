/*
 * Translates OSLC query clauses into repository query predicates for test script step results, and
 * supplies the queries that list which step results currently exist. Each andPredicate overload
 * validates its input and builds one predicate for the named property. For the '*' wildcard it
 * builds one for every property it can, joins them with OR and swallows the failures of individual
 * branches. The result goes to the inherited single-argument andPredicate, so successive clauses
 * are combined by AND. Step results are reached through their owning execution results: the
 * current-resource queries filter execution results, and getSecondaryItems turns matching
 * execution results into step-result handles. Sorting and direct querying do nothing or fail, and
 * the advertised query shape is trimmed of a fixed set of properties and of custom attributes.
 */
package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.model.query.BaseExecutionElementResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.AbstractOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcQueryPage;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.IOslcSortTermList;
import com.ibm.rqm.oslc.common.IOslcTermList;
import com.ibm.rqm.oslc.common.OslcQueryException;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.StringUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.planning.common.model.query.BaseVersionableItemQueryModel;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.IFullTextRestService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestScriptStepResultQuerySupport extends AbstractOslcQuerySupport {
    /**
     * Query model of the step results themselves; every filter predicate built in the andPredicate
     * overloads reads its fields (startTime, endTime, modified, result, stepType, testedBy,
     * modifiedBy).
     */
    private final BaseExecutionElementResultQueryModel.ExecutionElementResultQueryModel queryModel;

    /**
     * Query model of the owning execution results. The current-resource and secondary-item queries
     * are built on it, because step results are found through the stepResults collection of an
     * execution result.
     */
    private final BaseExecutionResultQueryModel.ExecutionResultQueryModel          resultQueryModel;

    /**
     * Used only when building dcterms:relation predicates.
     */
    private final IIntegrationService                integrationService;
    /**
     * Used only when stripping custom attribute properties from the query resource shape.
     */
    private final ICustomAttributeRestService        attrRestSvc;

    public TestScriptStepResultQuerySupport(
        BaseExecutionElementResultQueryModel.ExecutionElementResultQueryModel queryModel,
        BaseExecutionResultQueryModel.ExecutionResultQueryModel resultQueryModel,
        IOslcService oslcService,
        IContributorService contributorService,
        IIntegrationService integrationService,
        ILinkService linkService,
        ICustomAttributeRestService attrRestSvc,
        IRepositoryItemService itemService)
    {
        // The base class receives the step-result model, so the predicates it helps create and
        // later combines are expressed against step results, not execution results.
        super(
            queryModel,
            oslcService,
            contributorService,
            linkService,
            itemService);

        this.queryModel = queryModel;
        this.resultQueryModel = resultQueryModel;
        this.integrationService = integrationService;
        this.attrRestSvc = attrRestSvc;
    }

    /**
     * Direct querying through this support object is not offered; every call fails regardless of
     * its arguments.
     */
    public IOslcQueryPage queryItems(
        IOslcServiceUri uri,
        IQueryService queryService,
        IFullTextRestService fullTextRestService,
        boolean isPLEEnabledOnPA)
        throws OslcQueryException
    {
        throw new OslcQueryException("operation is not supported");
    }

    /**
     * Adds one comparison clause. It checks the name, operator and value in that order; the first
     * check that fails throws. The message joins the three parts with no separator. For example,
     * rqm_qm:testedBy, "=", "" fails on the value with "invalid value: rqm_qm:testedBy=". Bound
     * arguments are appended to queryParams in the order their placeholders are created on the
     * query.
     */
    public void andPredicate(IQuery query, List<Object> queryParams, String propertyName, String operator, String value)
                                                                                                                       throws OslcQueryException
    {
        if ((propertyName == null) || (propertyName.length() == 0))
        {
            throw new OslcQueryException("invalid property name: " + propertyName + operator + value);
        }

        if ((operator == null) || (operator.length() == 0))
        {
            throw new OslcQueryException("invalid operator: " + propertyName + operator + value);
        }

        // Only the six comparison operators pass this check; any other text, such as "in", is
        // rejected before any predicate is built.
        if (!("=".equals(operator)) && !("!=".equals(operator)) && !("<".equals(operator)) && !(">".equals(operator)) &&
            !("<=".equals(operator)) && !(">=".equals(operator)))
        {
            throw new OslcQueryException("invalid operator: " + propertyName + operator + value);
        }

        if ((value == null) || (value.length() == 0))
        {
            throw new OslcQueryException("invalid value: " + propertyName + operator + value);
        }

        // With "*" every branch below is tried. A branch that throws is skipped instead of failing
        // the call, and each branch that succeeds is ORed onto the result.
        boolean isWildcard = ("*".equals(propertyName));
        IPredicate predicate = null;

        // The identifier branch runs first, so it can assign the predicate directly without
        // checking for an earlier one.
        if (("dcterms:identifier".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate = createIdentifierPredicate(query, queryParams, operator, value);

                if (propertyPredicate != null)
                {
                    predicate = propertyPredicate;
                }
            }
            catch (OslcQueryException o)
            {
                // Outside wildcard mode a bad identifier is a hard error, because it was the only
                // property requested.
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        // dcterms:created is matched against the startTime field of the step result, not against a
        // separate creation field.
        if (("dcterms:created".equals(propertyName)) || (isWildcard))
        {
            try
            {
                // The value is parsed to a timestamp and passed on as its epoch-millisecond count
                // in decimal text. A timestamp of 1000 ms after the epoch becomes "1000", which
                // createLongPredicate compares with the long field.
                Timestamp timestamp = TimeUtils.parseTime(value);
                String longValue = Long.valueOf(timestamp.getTime()).toString();
                if (timestamp != null)
                {
                    IPredicate propertyPredicate =
                        createLongPredicate(
                            query,
                            queryParams,
                            operator,
                            longValue,
                            queryModel.startTime());

                    if (propertyPredicate != null)
                    {
                        if (predicate == null)
                        {
                            predicate = propertyPredicate;
                        }
                        else
                        {
                            predicate = predicate._or(propertyPredicate);
                        }
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
            catch (ParseException e)
            {
                // A date that cannot be parsed is wrapped as a query exception when created was
                // named explicitly; under the wildcard it is ignored.
                if (!isWildcard)
                {
                    throw new OslcQueryException(e);
                }
            }
        }

        // Unlike the created, startTime and endTime branches, the modified branch passes the raw
        // string and leaves parsing to createTimestampPredicate.
        if (("dcterms:modified".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createTimestampPredicate(query, queryParams, operator, value, queryModel.modified());

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        // rdf:type needs no bound argument here, so the query and parameter list are not passed.
        if (("rdf:type".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate = createTypePredicate(operator, value);

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        // This branch and the two change-request branches below differ only in the link type id
        // they pass, which selects which kind of link must connect the step result to the given
        // resource.
        if (("oslc_qm:validatesRequirement".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createLinkedResourcePredicate(
                        query,
                        queryParams,
                        operator,
                        value,
                        "com.ibm.rqm.calmrequirement.linkType.testResultStep");

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        // Relation predicates are resolved with the integration service held by this instance.
        if (("dcterms:relation".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createRelationPredicate(query, queryParams, operator, value, integrationService);

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("oslc_qm:affectedByChangeRequest".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createLinkedResourcePredicate(
                        query,
                        queryParams,
                        operator,
                        value,
                        "com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult");

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("oslc_qm:relatedChangeRequest".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createLinkedResourcePredicate(
                        query,
                        queryParams,
                        operator,
                        value,
                        "com.ibm.rqm.execution.linktype.testitem.relatedToExecutionElementResult");

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("rqm_qm:scriptStepType".equals(propertyName)) || (isWildcard))
        {
            try
            {
                // Keeps only the text after the first '#'. A value "x#Y" becomes "Y". Without a
                // '#', indexOf returns -1 and substring(0) keeps the whole value.
                String transformedValue = value.substring(value.indexOf("#") + 1);
                // An unknown step type throws here, before any predicate is built, so nothing is
                // added for it.
                validateExecutionElementType(transformedValue);
                IPredicate propertyPredicate = queryModel.stepType()._eq(transformedValue);

                // "=", "<=" and ">=" all give the plain equality; "!=", "<" and ">" give its
                // negation. No ordering comparison is done on step types.
                if (("!=".equals(operator)) || (">".equals(operator)) || ("<".equals(operator)))
                {
                    propertyPredicate = propertyPredicate._not();
                }

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        // This branch has no try block. A verdict URI that cannot be resolved is detected by a
        // null state id, so it fails explicitly only when verdict was named, and is skipped
        // silently under the wildcard.
        if (("rqm_qm:verdict".equals(propertyName)) || (isWildcard))
        {
            String stateId = OslcUtils.resolveTestResultStateId(value);

            if ((stateId == null) && (!isWildcard))
            {
                throw new OslcQueryException("Invalid state URI: " + value);
            }

            if (stateId != null)
            {
                // The string placeholder is created before the state id is appended to
                // queryParams, which keeps the parameter list aligned with the placeholders.
                IPredicate propertyPredicate = queryModel.result()._eq(query.newStringArg());
                queryParams.add(stateId);

                // The operators map to equality or negated equality on the verdict, the same way
                // as for the step type.
                if (("!=".equals(operator)) || (">".equals(operator)) || ("<".equals(operator)))
                {
                    propertyPredicate = propertyPredicate._not();
                }

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
        }

        // Parsed the same way as dcterms:created, into epoch milliseconds compared with startTime.
        if (("rqm_qm:startTime".equals(propertyName)) || (isWildcard))
        {
            try
            {
                Timestamp timestamp = TimeUtils.parseTime(value);
                String longValue = Long.valueOf(timestamp.getTime()).toString();
                if (timestamp != null)
                {
                    IPredicate propertyPredicate =
                        createLongPredicate(
                            query,
                            queryParams,
                            operator,
                            longValue,
                            queryModel.startTime());

                    if (propertyPredicate != null)
                    {
                        if (predicate == null)
                        {
                            predicate = propertyPredicate;
                        }
                        else
                        {
                            predicate = predicate._or(propertyPredicate);
                        }
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
            catch (ParseException e)
            {
                if (!isWildcard)
                {
                    throw new OslcQueryException(e);
                }
            }
        }

        // Same parsing as startTime, but compared with the endTime field.
        if (("rqm_qm:endTime".equals(propertyName)) || (isWildcard))
        {
            try
            {
                Timestamp timestamp = TimeUtils.parseTime(value);
                String longValue = Long.valueOf(timestamp.getTime()).toString();
                if (timestamp != null)
                {
                    IPredicate propertyPredicate =
                        createLongPredicate(
                            query,
                            queryParams,
                            operator,
                            longValue,
                            queryModel.endTime());

                    if (propertyPredicate != null)
                    {
                        if (predicate == null)
                        {
                            predicate = propertyPredicate;
                        }
                        else
                        {
                            predicate = predicate._or(propertyPredicate);
                        }
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
            catch (ParseException e)
            {
                if (!isWildcard)
                {
                    throw new OslcQueryException(e);
                }
            }
        }

        // testedBy filters on who ran the step, while dcterms:contributor below uses the same
        // builder on the modifiedBy field.
        if (("rqm_qm:testedBy".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createContributorPredicate(query, queryParams, operator, value, queryModel.testedBy());

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("dcterms:contributor".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createContributorPredicate(query, queryParams, operator, value, queryModel.modifiedBy());

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        // A null predicate means no branch matched the name, or under the wildcard every branch
        // failed or was skipped. Either way the clause is rejected rather than dropped.
        if (predicate != null)
        {
            // Hands the combined predicate to the inherited method, which ANDs it with clauses
            // added by earlier calls.
            andPredicate(predicate);
        }
        else
        {
            throw new OslcQueryException("unsupported predicate: " + propertyName + operator + value);
        }
    }

    /**
     * Adds an "in" clause. It matches a step result whose property equals any of the values.
     * Branch handling and wildcard behaviour are the same as in the comparison overload.
     */
    public void andPredicate(IQuery query, List<Object> queryParams, String propertyName, String[] values)
                                                                                                         throws OslcQueryException
    {
        if ((propertyName == null) || (propertyName.length() == 0))
        {
            throw new OslcQueryException("invalid property name: " + propertyName + " in " +
                                         StringUtils.serializeValues(values));
        }

        // An empty array is rejected up front, so each branch below can assume at least one value.
        if ((values == null) || (values.length == 0))
        {
            throw new OslcQueryException("invalid values: " + propertyName + " in " +
                                         StringUtils.serializeValues(values));
        }

        // Every element must be non-empty. For example, {"a", ""} is rejected as a whole, and the
        // message shows all the values.
        for (String value : values)
        {
            if ((value == null) || (value.length() == 0))
            {
                throw new OslcQueryException("invalid values: " + propertyName + " in " +
                                             StringUtils.serializeValues(values));
            }
        }

        boolean isWildcard = ("*".equals(propertyName));
        IPredicate predicate = null;

        if (("dcterms:identifier".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate = createIdentifierPredicate(query, queryParams, values);

                if (propertyPredicate != null)
                {
                    predicate = propertyPredicate;
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        // Each value is parsed to epoch milliseconds and the list is matched against startTime, as
        // in the single-value overload.
        if (("dcterms:created".equals(propertyName)) || (isWildcard))
        {
            List<Long> longs = new ArrayList<Long>();

            try
            {
                // A parse failure ends the loop at that value. Under the wildcard the exception is
                // swallowed, so the values parsed before it still form the in-list.
                for (int counter = 0; counter < values.length; counter++)
                {
                    Timestamp timestamp = TimeUtils.parseTime(values[counter]);
                    longs.add(Long.valueOf(timestamp.getTime()));
                }
            }
            catch (ParseException e)
            {
                if (!isWildcard)
                {
                    throw new OslcQueryException(e);
                }
            }

            // If nothing parsed, no created predicate is added, so an all-invalid list under the
            // wildcard leaves the other branches to decide.
            if (longs.size() > 0)
            {
                // Builds a predicate that the field equals one of the given longs. The values are
                // supplied through queryParams and the query.
                IPredicate propertyPredicate =
                    CommonUtils.getBoundInListLongPredicate(
                        queryModel.startTime(),
                        longs.toArray(new Long[longs.size()]),
                        queryParams,
                        query);

                if (predicate == null)
                {
                    predicate = propertyPredicate;
                }
                else
                {
                    predicate = predicate._or(propertyPredicate);
                }
            }
        }

        // The modified branch passes the raw strings on; createTimestampPredicate does its own
        // parsing of the whole array.
        if (("dcterms:modified".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createTimestampPredicate(query, queryParams, values, queryModel.modified());

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("rdf:type".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate = createTypePredicate(values);

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("oslc_qm:validatesRequirement".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createLinkedResourcePredicate(
                        query,
                        queryParams,
                        values,
                        "com.ibm.rqm.calmrequirement.linkType.testResultStep");

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("dcterms:relation".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate = createRelationPredicate(
                                                                                  query,
                                                                                  queryParams,
                                                                                  values,
                                                                                  integrationService);

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("oslc_qm:affectedByChangeRequest".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate = createLinkedResourcePredicate(
                    query,
                    queryParams,
                    values,
                    "com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult");

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("oslc_qm:relatedChangeRequest".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate = createLinkedResourcePredicate(
                    query,
                    queryParams,
                    values,
                    "com.ibm.rqm.execution.linktype.testitem.relatedToExecutionElementResult");

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        // Same collection and partial-list behaviour as dcterms:created, matched against
        // startTime.
        if (("rqm_qm:startTime".equals(propertyName)) || (isWildcard))
        {
            List<Long> longs = new ArrayList<Long>();

            try
            {
                for (int counter = 0; counter < values.length; counter++)
                {
                    Timestamp timestamp = TimeUtils.parseTime(values[counter]);
                    longs.add(Long.valueOf(timestamp.getTime()));
                }
            }
            catch (ParseException e)
            {
                if (!isWildcard)
                {
                    throw new OslcQueryException(e);
                }
            }

            if (longs.size() > 0)
            {
                IPredicate propertyPredicate =
                    CommonUtils.getBoundInListLongPredicate(
                        queryModel.startTime(),
                        longs.toArray(new Long[longs.size()]),
                        queryParams,
                        query);

                if (predicate == null)
                {
                    predicate = propertyPredicate;
                }
                else
                {
                    predicate = predicate._or(propertyPredicate);
                }
            }
        }

        // Same as startTime, but the resulting in-list is matched against endTime.
        if (("rqm_qm:endTime".equals(propertyName)) || (isWildcard))
        {
            List<Long> longs = new ArrayList<Long>();

            try
            {
                for (int counter = 0; counter < values.length; counter++)
                {
                    Timestamp timestamp = TimeUtils.parseTime(values[counter]);
                    longs.add(Long.valueOf(timestamp.getTime()));
                }
            }
            catch (ParseException e)
            {
                if (!isWildcard)
                {
                    throw new OslcQueryException(e);
                }
            }

            if (longs.size() > 0)
            {
                IPredicate propertyPredicate =
                    CommonUtils.getBoundInListLongPredicate(
                        queryModel.endTime(),
                        longs.toArray(new Long[longs.size()]),
                        queryParams,
                        query);

                if (predicate == null)
                {
                    predicate = propertyPredicate;
                }
                else
                {
                    predicate = predicate._or(propertyPredicate);
                }
            }
        }

        if (("rqm_qm:testedBy".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createContributorPredicate(query, queryParams, values, queryModel.testedBy());

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("dcterms:contributor".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createContributorPredicate(query, queryParams, values, queryModel.modifiedBy());

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        // Translates each verdict URI to a state id. Under the wildcard, values that do not
        // resolve are dropped. Given two values of which only the first resolves, the in-list
        // holds one state id. Otherwise the first unresolved value throws.
        if (("rqm_qm:verdict".equals(propertyName)) || (isWildcard))
        {
            List<String> xlatedValues = new ArrayList<String>();

            for (String value : values)
            {
                String stateId = OslcUtils.resolveTestResultStateId(value);

                if ((stateId == null) && (!isWildcard))
                {
                    throw new OslcQueryException("Invalid state URI: " + value);
                }

                if (stateId != null)
                {
                    xlatedValues.add(stateId);
                }
            }

            // If no value resolved, no verdict predicate is added at all, rather than an empty
            // in-list.
            if (xlatedValues.size() > 0)
            {
                IPredicate propertyPredicate =
                    CommonUtils.getBoundInListStringPredicate(
                        queryModel.result(),
                        xlatedValues.toArray(new String[xlatedValues.size()]),
                        queryParams,
                        query);

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
        }

        // Every value is stripped to the text after its first '#' and validated. A single invalid
        // type aborts the whole branch, so under the wildcard none of the step types is used.
        if (("rqm_qm:scriptStepType".equals(propertyName)) || (isWildcard))
        {
            try
            {
                String[] transformedValues = new String[values.length];

                for (int index = 0; index < values.length; index++)
                {
                    String value = values[index];
                    String transformedValue = value.substring(value.indexOf("#") + 1);
                    validateExecutionElementType(transformedValue);
                    transformedValues[index] = transformedValue;
                }

                // The array form has no operator, so step types are matched by plain membership;
                // no negation is applied here.
                IPredicate propertyPredicate =
                    CommonUtils.getBoundInListStringPredicate(
                        queryModel.stepType(),
                        transformedValues,
                        queryParams,
                        query);

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (predicate != null)
        {
            andPredicate(predicate);
        }
        else
        {
            // This message uses Arrays.toString, while the validation messages above use
            // StringUtils.serializeValues, so the two may format the values differently.
            throw new OslcQueryException(
                "unsupported predicate: " + propertyName + " in " + Arrays.toString(values));
        }
    }

    /**
     * Adds a clause whose value is a nested term list. Only three properties are handled here: the
     * owning test result, testedBy and dcterms:contributor.
     */
    public void andPredicate(IQuery query, List<Object> queryParams, String propertyName, IOslcTermList terms)
                                                                                                              throws OslcQueryException
    {
        if ((propertyName == null) || (propertyName.length() == 0))
        {
            throw new OslcQueryException("invalid property name: " + propertyName + terms);
        }

        // The term list must yield at least one term; a list whose iterator is empty at once is
        // treated like a missing one.
        if ((terms == null) || (terms.iterator().hasNext() == false))
        {
            throw new OslcQueryException("invalid terms: " + propertyName + terms);
        }

        boolean isWildcard = ("*".equals(propertyName));
        IPredicate predicate = null;

        // Builds a predicate on the execution result that owns the step, using the execution
        // result item type. It is the first branch, so it assigns directly.
        if (("rqm_qm:includedInTestResult".equals(propertyName)) || (isWildcard))
        {
            try
            {
                predicate =
                    createModeledResourcePredicate(
                        query,
                        queryParams,
                        terms,
                        IExecutionResult.ITEM_TYPE);
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("rqm_qm:testedBy".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createContributorPredicate(query, queryParams, terms, queryModel.testedBy());

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (("dcterms:contributor".equals(propertyName)) || (isWildcard))
        {
            try
            {
                IPredicate propertyPredicate =
                    createContributorPredicate(query, queryParams, terms, queryModel.modifiedBy());

                if (propertyPredicate != null)
                {
                    if (predicate == null)
                    {
                        predicate = propertyPredicate;
                    }
                    else
                    {
                        predicate = predicate._or(propertyPredicate);
                    }
                }
            }
            catch (OslcQueryException o)
            {
                if (!isWildcard)
                {
                    throw o;
                }
            }
        }

        if (predicate != null)
        {
            andPredicate(predicate);
        }
        else
        {
            throw new OslcQueryException("unsupported predicate: " + propertyName + terms);
        }
    }

    /**
     * Sort requests are accepted and discarded, so results come back in whatever order the query
     * yields; no exception is raised for an unknown property.
     */
    public void sortBy(String propertyName, IOslcQuerySupport.SortOrder order)
                                                            throws OslcQueryException
    {
        // ignored
    }

    public void sortBy(String propertyName, IOslcSortTermList sortTerms)
                                                                        throws OslcQueryException
    {
        // ignored
    }

    /**
     * The type URI under which these step results are advertised to OSLC clients.
     */
    public String getResourceType()
    {
        return "http://galbenia.net/ns/qm/rqm#TestScriptStepResult";
    }

    /**
     * Lists every current step result by querying execution results. It keeps only execution
     * results that are not archived, not snapshot clones, in a project area that is not archived,
     * and that have at least one step result with a non-null item id. Each row carries four
     * columns in this order: step result item id, project area id, step result state id and step
     * result item type.
     */
    public IDataQuery getCurrentResourcesQuery(IItemType itemType)
                                                                  throws TeamRepositoryException
    {
        IDataQuery resultQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(resultQueryModel);
        IPredicate predicate = resultQueryModel.archived()._isFalse();
        predicate = predicate._and(resultQueryModel.clonedForSnapshot()._isFalse());
        predicate = predicate._and(resultQueryModel.processArea().projectArea().archived()._isFalse());
        // Both checks are needed: the collection must be non-empty, and the joined step-result id
        // must not be null, which keeps rows from describing a missing step.
        predicate = predicate._and(resultQueryModel.stepResults()._isEmpty()._not());
        predicate = predicate._and(resultQueryModel.stepResults().itemId()._isNull()._not());
        resultQuery.filter(predicate);
        resultQuery.select(new ISelectionElement[] { resultQueryModel.stepResults().itemId(),
                                                             resultQueryModel.processArea().projectArea().itemId(),
                                                             resultQueryModel.stepResults().stateId(),
                                                             resultQueryModel.stepResults()._itemType() });
        return resultQuery;
    }

    /**
     * Convenience form that excludes archived project areas by passing false for
     * includeArchivedProjectArea.
     */
    public IQuery getCurrentResourcesQueryByProject(List<Object> parameters, IItemType itemType,
                                                    IProjectAreaHandle projectAreaHandle,
                                                    MutableBoolean usesSecondaryQuery)
    {
        return this.getCurrentResourcesQueryByProject(parameters, itemType, projectAreaHandle, usesSecondaryQuery,
                                                      false);
    }

    public IQuery getCurrentResourcesQueryByProject(List<Object> parameters, IItemType itemType,
                                                    IProjectAreaHandle projectAreaHandle,
                                                    MutableBoolean usesSecondaryQuery,
                                                    boolean includeArchivedProjectArea)
    {
        // The item query returns execution results, not step results; callers must expand them
        // with getSecondaryItems.
        IItemQuery resultQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(resultQueryModel);
        IPredicate predicate =
            getCurrentResourcesPredicateByProject(
                                                          resultQuery,
                                                          parameters,
                                                          itemType,
                                                          projectAreaHandle,
                                                          usesSecondaryQuery,
                                                          includeArchivedProjectArea);
        resultQuery.filter(predicate);
        // Always reports that a secondary query is needed. This is what tells the caller the
        // primary items are execution results that must be expanded into step results.
        usesSecondaryQuery.setValue(Boolean.TRUE);
        return resultQuery;
    }

    /**
     * Builds the filter for one project area. The results must not be archived, not snapshot
     * clones, and must have step results. The project area must not be archived unless
     * includeArchivedProjectArea is set.
     */
    public IPredicate getCurrentResourcesPredicateByProject(IItemQuery query, List<Object> parameters,
                                                            IItemType itemType, IProjectAreaHandle projectAreaHandle,
                                                            MutableBoolean useSecondaryQuery,
                                                            boolean includeArchivedProjectArea)
    {
        IPredicate predicate = resultQueryModel.archived()._isFalse();
        predicate = predicate._and(resultQueryModel.clonedForSnapshot()._isFalse());
        // The UUID placeholder is created on the query, and its value is appended to parameters
        // just below. Any caller-built parameters already in the list must come from placeholders
        // created before this one.
        predicate = predicate._and(resultQueryModel.processArea().projectArea().itemId()._eq(query.newUUIDArg()));
        predicate = predicate._and(resultQueryModel.stepResults()._isEmpty()._not());
        parameters.add(projectAreaHandle.getItemId());

        if (!includeArchivedProjectArea)
        {
            predicate = predicate._and(resultQueryModel.processArea().projectArea().archived()._isFalse());
        }

        return predicate;
    }

    /**
     * Expands execution result handles into handles of their step results. It queries execution
     * results by item id, optionally limited to one project area, and returns one handle per
     * distinct step result item id and state id pair. A null projectAreaHandle means no project
     * filter.
     */
    public List<IItemHandle> getSecondaryItems(IItemHandle[] primaryItemStateHandles, IItemType itemType,
                                               IProjectAreaHandle projectAreaHandle, IServerQueryService sqSvc,
                                               boolean queryAllConfigurations) throws TeamRepositoryException
    {
        Log testScriptStepResultQuerySupportLogger = LogFactory.getLog("TestScriptStepResultQuerySupportLogger");
        // Only the item ids of the primary handles are used; their state ids play no part in the
        // lookup.
        UUID[] uuids = new UUID[primaryItemStateHandles.length];

        for (int i = 0; i < primaryItemStateHandles.length; i++)
        {
            uuids[i] = primaryItemStateHandles[i].getItemId();
        }

        if (testScriptStepResultQuerySupportLogger.isTraceEnabled())
        {
            testScriptStepResultQuerySupportLogger.trace("Primary items received:"
                                                         + com.ibm.rqm.service.util.StringUtils.serialize(uuids));
        }

        // A data query rather than an item query, so the step-result ids can be read as plain
        // columns.
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(resultQueryModel);
        List<Object> parameters = new ArrayList<Object>();
        // The in-list over the execution result ids is built first. Its bound values go into
        // parameters before the optional project-area argument, in creation order.
        IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(
                                                                               resultQueryModel.itemId(),
                                                                               uuids,
                                                                               parameters,
                                                                               query);
        // Rows whose step-result state id is null are excluded, so every handle built below has
        // both an item id and a state id.
        predicate = predicate._and(resultQueryModel.stepResults().stateId()._isNull()._not());

        if (projectAreaHandle != null)
        {
            predicate =
                predicate._and(resultQueryModel.processArea().projectArea().itemId()._eq(query.newUUIDArg()));
            parameters.add(projectAreaHandle.getItemId());
        }

        // Column 0 is the step-result item id and column 1 its state id. The handle construction
        // below reads them in that order.
        query.select(resultQueryModel.stepResults().itemId(), resultQueryModel.stepResults().stateId());

        // When set, the lookup covers all active streams and baselines rather than only the
        // current configuration.
        if (queryAllConfigurations)
        {
            query.setQueryAgainstAllActiveStreamsAndBaselines(true);
        }

        query.filter(predicate);
        // Duplicate item id and state id pairs are collapsed, so each step-result state appears
        // once even if the same row is reached more than once.
        query.distinct();
        IDataQueryResult result = sqSvc.queryData(query, parameters.toArray());
        List<IItemHandle> secondaryItems = new ArrayList<IItemHandle>();
        StringBuilder secondaryItemsString = new StringBuilder();

        while (result.hasNext())
        {
            IDataRow dataRow = result.nextDataRow();
            // Creates a handle to the specific state of the step result, from item id and state
            // id, typed as an execution element result.
            IExecutionElementResultHandle eer =
                (IExecutionElementResultHandle) IExecutionElementResult.ITEM_TYPE.createItemHandle(
                                                                                                           dataRow.getUUID(0),
                                                                                                           dataRow.getUUID(1));
            secondaryItems.add(eer);

            if (testScriptStepResultQuerySupportLogger.isTraceEnabled())
            {
                // Separates entries with ", ". Two rows with item ids a, c and state ids b, d give
                // "a#b, c#d".
                if (!secondaryItemsString.toString().isEmpty())
                {
                    secondaryItemsString.append(", ");
                }

                secondaryItemsString.append(eer.getItemId().getUuidValue() + "#" +
                                            eer.getStateId().getUuidValue());
            }
        }

        if (testScriptStepResultQuerySupportLogger.isTraceEnabled())
        {
            testScriptStepResultQuerySupportLogger.debug("Secondary items generated:"
                                                         + secondaryItemsString);
        }

        return secondaryItems;
    }

    /**
     * Step results have no versioned item type here, so the versioned-item support in the base
     * class gets null.
     */
    protected IItemType getVersionedItemType()
    {
        return null;
    }

    /**
     * Items handled here are execution element results, which are the step results this class
     * describes.
     */
    protected IItemType getItemType()
    {
        return IExecutionElementResult.ITEM_TYPE;
    }

    /**
     * No versionable query model exists for this resource, matching the null versioned item type
     * above.
     */
    protected BaseVersionableItemQueryModel getVersionedItemQueryModel()
    {
        return null;
    }

    /**
     * Returns the step-result query model given to the constructor.
     */
    protected BaseItemQueryModel getItemQueryModel()
    {
        return queryModel;
    }

    /**
     * Navigates from the step-result model to its owning execution result, then to that result's
     * process area and project area. The cast is needed because _target returns a generic model.
     */
    protected BaseProjectAreaQueryModel.ProjectAreaQueryModel getProjectAreaQueryModel()
    {
        return ((BaseExecutionResultQueryModel.ExecutionResultQueryModel) queryModel._target(resultQueryModel))
            .processArea().projectArea();
    }

    /**
     * Handles are returned unchanged; no mapping to another state or item is done.
     */
    protected IItemHandle normalize(IItemHandle itemHandle)
                                                           throws TeamRepositoryException
    {
        return itemHandle;
    }

    /**
     * Takes the shape built by the base class and removes a fixed list of properties, plus all
     * custom attribute properties, from the shape resource. If the base class returns no model,
     * null is passed through unchanged.
     */
    @Override
    public Model getQueryResourceShape(final IOslcServiceUri queryResourceShapeUri)
    {
        Model model = super.getQueryResourceShape(queryResourceShapeUri);

        if (model != null)
        {
            // The shape resource is looked up by the URI's string form, so it must match the
            // subject URI the base class used when building the model.
            Resource resourceShapeResource = model.getResource(queryResourceShapeUri.toString());

            if (resourceShapeResource != null)
            {
                removeResourceShapeProperty(resourceShapeResource, "dcterms:title");
                removeResourceShapeProperty(resourceShapeResource, "rqm_qm:comment");
                removeResourceShapeProperty(resourceShapeResource, "rqm_qm:compare");
                removeResourceShapeProperty(resourceShapeResource, "rqm_qm:actualResult");
                removeResourceShapeProperty(resourceShapeResource, "rqm_qm:expectedResult");
                removeResourceShapeProperty(resourceShapeResource, "rqm_qm:index");
                removeResourceShapeProperty(resourceShapeResource, "rqm_qm:attachment");
                removeResourceShapeProperty(resourceShapeResource, "rqm_qm:includedInTestResult");
                removeResourceShapeProperty(resourceShapeResource, "process:projectArea");
                removeResourceShapeProperty(resourceShapeResource, "process:teamArea");
                removeResourceShapeProperty(resourceShapeResource, "oslc:serviceProvider");
                removeResourceShapeProperty(resourceShapeResource, "oslc:instanceShape");
                // Custom attributes are removed last, through the custom attribute REST service
                // held by this instance.
                removeCustomAttributeProps(queryResourceShapeUri, resourceShapeResource, attrRestSvc);
            }
        }

        return model;
    }
}
