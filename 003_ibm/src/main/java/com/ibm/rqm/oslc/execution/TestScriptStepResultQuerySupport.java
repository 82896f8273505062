package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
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
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds OSLC queries over test script step results. Each andPredicate overload ORs together the
 * predicates for every property the name matches, then ANDs that result into the query. The name
 * "*" tests the value against every property and skips those that reject it.
 */
public class TestScriptStepResultQuerySupport extends AbstractOslcQuerySupport
{
	public TestScriptStepResultQuerySupport(BaseExecutionElementResultQueryModel.ExecutionElementResultQueryModel queryModel,
			BaseExecutionResultQueryModel.ExecutionResultQueryModel resultQueryModel, IOslcService oslcRestSvc, IContributorService contribSvc,
			IIntegrationService integrationService, ILinkService linkService, ICustomAttributeRestService attrRestSvc,
			IRepositoryItemService itemHandleSvc)
	{
		// The step result query model goes to the base class. The execution result model is kept
		// here for the project area join and the current resources queries.
		super(queryModel, oslcRestSvc, contribSvc, linkService, itemHandleSvc);
		_queryModel = queryModel;
		_resultQueryModel = resultQueryModel;
		_integrationService = integrationService;
		_attrRestSvc = attrRestSvc;
	}

	/**
	 * Direct item queries are not offered for this resource, so this always throws.
	 */
	public IOslcQueryPage queryItems(IOslcServiceUri uri, IQueryService queryService,
			IFullTextRestService fullTextRestService, boolean usePPE) throws OslcQueryException
	{
		// not supported
		throw new OslcQueryException("operation is not supported");
	}

	public void andPredicate(IQuery query, List<Object> queryParams, String propertyName, String operator, String value)
			throws OslcQueryException
	{
		// The name, operator and value are concatenated into messages with no separators.
		if (propertyName == null || propertyName.length() == 0)
		{
			throw new OslcQueryException("invalid property name: " + propertyName + operator + value);
		}

		// Only the six comparison operators are accepted here. Anything else is rejected before
		// any property is looked at.
		if (operator == null || operator.length() == 0 ||
				!"=".equals(operator) && !"!=".equals(operator) && !"<".equals(operator) && !">".equals(operator)
				&& !"<=".equals(operator) && !">=".equals(operator))
		{
			throw new OslcQueryException("invalid operator: " + propertyName + operator + value);
		}

		// An empty value is rejected outright, even when the property is "*".
		if (value == null || value.length() == 0)
		{
			throw new OslcQueryException("invalid value: " + propertyName + operator + value);
		}

		// the property name is one of:
		// "dcterms:identifier" for the resource identifier
		// "dcterms:created" for creation date
		// "dcterms:modified" for modification date
		// "rdf:type" for resource type
		// "oslc_qm:validatesRequirement" for validated requirements
		// "dcterms:relation" for a resource relation
		// "oslc_qm:relatedChangeRequest" for related change requests
		// "rqm_qm:scriptStepType" for step types
		// "rqm_qm:verdict"
		// "rqm_qm:startTime"
		// "rqm_qm:endTime"
		// "rqm_qm:testedBy" for testedBy contributor
		// "dcterms:contributor" for modifying contributor
		// or "*" for all of them
			
		// if we support wild-card predicates then we catch an exception when
		// a particular predicate fails and keep processing other predicates
		boolean wc = "*".equals(propertyName);
		// Predicates from each matching property block are ORed into this. It stays null when
		// nothing applied, which makes the method throw at the end.
		IPredicate predicate = null;

		if ("dcterms:identifier".equals(propertyName) || wc)
		{
			try
			{
				IPredicate identifierPredicate = createIdentifierPredicate(query, queryParams, operator, value);
				if (identifierPredicate != null) predicate = identifierPredicate;
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
			
		if ("dcterms:created".equals(propertyName) || wc)
		{
			try
			{
				// when we compare creation date / time, this is modeled in the DB
				// as a raw long value not as a real timestamp so we have to be careful 
				// to use substitution and a number...
				Timestamp realDate = TimeUtils.parseTime(value);
				// getTime gives milliseconds since the epoch. For example, 1970-01-01T00:00:01Z
				// becomes "1000", which is then compared as a long.
				String longReplacement = new Long(realDate.getTime()).toString();
				if (realDate != null)
				{
					IPredicate timestampPredicate = createLongPredicate(query, queryParams, operator, longReplacement, _queryModel.startTime());
					if (timestampPredicate != null) predicate = (predicate == null) ? timestampPredicate : predicate._or(timestampPredicate);
				}
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
			catch (ParseException pe)
			{
				// if this was a specific property, and not part of a wildcard
				// predicate, then raise the failure to the caller
				if (!wc) throw new OslcQueryException(pe);
			}
		}
			
		if ("dcterms:modified".equals(propertyName) || wc)
		{
			try
			{
				IPredicate timestampPredicate = createTimestampPredicate(query, queryParams, operator, value, _queryModel.modified());
				if (timestampPredicate != null) predicate = (predicate == null) ? timestampPredicate : predicate._or(timestampPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
		
		if ("rdf:type".equals(propertyName) || wc)
		{
			try
			{
				IPredicate typePredicate = createTypePredicate(operator, value);
				if (typePredicate != null) predicate = (predicate == null) ? typePredicate : predicate._or(typePredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
		
		if ("oslc_qm:validatesRequirement".equals(propertyName) || wc)
		{
			try
			{
				// go indicating the link type to use for requirements validated by a step result
				IPredicate linkPredicate = createLinkedResourcePredicate(query, queryParams, operator, value,
						"com.ibm.rqm.calmrequirement.linkType.testResultStep");
				if (linkPredicate != null) predicate = (predicate == null) ? linkPredicate : predicate._or(linkPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
		
		if ("dcterms:relation".equals(propertyName) || wc)
		{
			try
			{
				IPredicate linkPredicate = createRelationPredicate(query, queryParams, operator, value, _integrationService);
				if (linkPredicate != null) predicate = (predicate == null) ? linkPredicate : predicate._or(linkPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
		
		if ("oslc_qm:relatedChangeRequest".equals(propertyName) || wc)
		{
			try
			{
				IPredicate linkPredicate = createLinkedResourcePredicate(query, queryParams, operator, value,
						"com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest");
				if (linkPredicate != null) predicate = (predicate == null) ? linkPredicate : predicate._or(linkPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		if ("rqm_qm:scriptStepType".equals(propertyName) || wc)
		{
			try
			{
				// we cleave off everything up to the '#' so that only the
				// step type itself is compared
				String translatedValue = value.substring(value.indexOf("#") + 1);
				validateExecutionElementType(translatedValue);
				IPredicate propPredicate = _queryModel.stepType()._eq(translatedValue);
				// Step types only support equality. "!=", "<" and ">" all become not-equal, while
				// "=", "<=" and ">=" all act as equal.
				if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) propPredicate = propPredicate._not();
				if (propPredicate != null) predicate = (predicate == null) ? propPredicate : predicate._or(propPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		if ("rqm_qm:verdict".equals(propertyName) || wc)
		{
			// the verdict URI is translated into a state id string parameter; an
			// unmapped value is only tolerated when the caller is using wildcards
			String translatedValue = OslcUtils.resolveTestResultStateId(value);
			// This block has no try, because only this explicit check can fail. Under "*" an
			// unmapped verdict simply adds nothing.
			if (translatedValue == null && !wc)
			{
				// can't find a mapped value, and we're strict about this
				throw new OslcQueryException("Invalid state URI: " + value);
			}
			else if (translatedValue != null)
			{
				// successfully mapped value
				IPredicate propPredicate = _queryModel.result()._eq(query.newStringArg());
				queryParams.add(translatedValue);
				// As with step types, "!=", "<" and ">" become not-equal, and the other operators
				// act as equal.
				if ("!=".equals(operator) || ">".equals(operator) || "<".equals(operator)) propPredicate = propPredicate._not();
				if (propPredicate != null) predicate = (predicate == null) ? propPredicate : predicate._or(propPredicate);
			}
		}
		
		if ("rqm_qm:startTime".equals(propertyName) || wc)
		{
			try
			{
				// when we compare creation date / time, this is modeled in the DB
				// as a raw long value not as a real timestamp so we have to be careful 
				// to use substitution and a number...
				Timestamp realDate = TimeUtils.parseTime(value);
				// The value is compared as milliseconds since the epoch in string form, matching
				// how the time column is stored.
				String longReplacement = new Long(realDate.getTime()).toString();
				if (realDate != null)
				{
					IPredicate timestampPredicate = createLongPredicate(query, queryParams, operator, longReplacement, _queryModel.startTime());
					if (timestampPredicate != null) predicate = (predicate == null) ? timestampPredicate : predicate._or(timestampPredicate);
				}
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
			catch (ParseException pe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw new OslcQueryException(pe);
			}
		}

		if ("rqm_qm:endTime".equals(propertyName) || wc)
		{
			try
			{
				// when we compare creation date / time, this is modeled in the DB
				// as a raw long value not as a real timestamp so we have to be careful 
				// to use substitution and a number...
				Timestamp realDate = TimeUtils.parseTime(value);
				// The end time uses the same millisecond conversion as the start time, but runs
				// against endTime.
				String longReplacement = new Long(realDate.getTime()).toString();
				if (realDate != null)
				{
					IPredicate timestampPredicate = createLongPredicate(query, queryParams, operator, longReplacement, _queryModel.endTime());
					if (timestampPredicate != null) predicate = (predicate == null) ? timestampPredicate : predicate._or(timestampPredicate);
				}
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
			catch (ParseException pe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw new OslcQueryException(pe);
			}
		}

		if ("rqm_qm:testedBy".equals(propertyName) || wc)
		{
			try
			{
				IPredicate contributorPredicate = createContributorPredicate(query, queryParams, operator, value,
						_queryModel.testedBy());
				if (contributorPredicate != null) predicate = (predicate == null) ? contributorPredicate : predicate._or(contributorPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		if ("dcterms:contributor".equals(propertyName) || wc)
		{
			try
			{
				IPredicate contributorPredicate = createContributorPredicate(query, queryParams, operator, value,
						_queryModel.modifiedBy());
				if (contributorPredicate != null) predicate = (predicate == null) ? contributorPredicate : predicate._or(contributorPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		// if we have one or more valid predicates after processing then we
		// just eval them and get outta dodge
		if (predicate != null)
		{
			// Hands the combined OR of all matching properties to the inherited single-argument
			// andPredicate.
			andPredicate(predicate);
		}
		else
		{
			// This is reached for an unknown property name, or for "*" when no property accepted
			// the value.
			throw new OslcQueryException("unsupported predicate: " + propertyName + operator + value);
		}
	}	// end method andPredicate()
	
	/**
	 * This is the multi-value form, as in an "in" list. Values within one property become an IN
	 * list, and properties are ORed as in the single-value form.
	 */
	public void andPredicate(IQuery query, List<Object> queryParams, String propertyName, String[] values)
			throws OslcQueryException
	{
		if (propertyName == null || propertyName.length() == 0)
		{
			throw new OslcQueryException("invalid property name: "
					+ propertyName + " in " + StringUtils.serializeValues(values));
		}

		// A null or empty array is rejected, and so is any null or empty element.
		if (values == null || values.length == 0)
		{
			throw new OslcQueryException("invalid values: " + propertyName
					+ " in " + StringUtils.serializeValues(values));
		}

		for (String value : values)
		{
			// A single empty element makes the whole list invalid. It is never skipped.
			if (value == null || value.length() == 0)
			{
				throw new OslcQueryException("invalid values: " + propertyName
						+ " in " + StringUtils.serializeValues(values));
			}
		}

		// the property name is one of:
		// "dcterms:identifier" for the resource identifier
		// "dcterms:created" for creation date
		// "dcterms:modified" for modification date
		// "rdf:type" for resource type
		// "oslc_qm:validatesRequirement" for validated requirements
		// "dcterms:relation" for a resource relation
		// "oslc_qm:relatedChangeRequest" for related change requests
		// "rqm_qm:startTime"
		// "rqm_qm:endTime"
		// "rqm_qm:testedBy" for testedBy contributor
		// "dcterms:contributor" for modifying contributor
		// "rqm_qm:verdict"
		// "rqm_qm:scriptStepType" for step types
		// or "*" for all of them
		// if we support wild-card predicates then we catch an exception when
		// a particular predicate fails and keep processing other predicates
		boolean wc = "*".equals(propertyName);
		IPredicate predicate = null;

		if ("dcterms:identifier".equals(propertyName) || wc)
		{
			try
			{
				IPredicate identifierPredicate = createIdentifierPredicate(query, queryParams, values);
				if (identifierPredicate != null) predicate = identifierPredicate;
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
			
		if ("dcterms:created".equals(propertyName) || wc)
		{
			// Parsing stops at the first bad value. Under "*" the values parsed before it are
			// kept. For example, [valid, bad, valid] keeps only the first value.
			List<Long> longs = new ArrayList<Long>();
			try
			{
				// pick up the values and convert to timestamps
				// make what will ultimately be an IN list of the timestamps
				for (int i = 0; i < values.length; i++)
				{
					Timestamp realDate = TimeUtils.parseTime(values[i]);
					longs.add(Long.valueOf(realDate.getTime()));
				}
			}
			catch (ParseException pe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw new OslcQueryException(pe);
			}
			
			// No IN list is built when nothing parsed. An empty IN list is never added.
			if (longs.size() > 0)
			{
				// adjust the predicate - adding an IN list on the timestamp values
				IPredicate poorGeometryPredicate = CommonUtils.getBoundInListLongPredicate(_queryModel.startTime(), (Long[]) longs.toArray(new Long[longs.size()]), queryParams, query);
				predicate = (predicate == null) ? poorGeometryPredicate : predicate._or(poorGeometryPredicate);
			}
		}
			
		if ("dcterms:modified".equals(propertyName) || wc)
		{
			try
			{
				IPredicate contributorPredicate = createTimestampPredicate(query, queryParams, values, _queryModel.modified());
				if (contributorPredicate != null) predicate = (predicate == null) ? contributorPredicate : predicate._or(contributorPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
		
		if ("rdf:type".equals(propertyName) || wc)
		{
			try
			{
				IPredicate typePredicate = createTypePredicate(values);
				if (typePredicate != null) predicate = (predicate == null) ? typePredicate : predicate._or(typePredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
		
		if ("oslc_qm:validatesRequirement".equals(propertyName) || wc)
		{
			try
			{
				// go indicating the link type to use for requirements validated by a step result
				IPredicate linkPredicate = createLinkedResourcePredicate(query, queryParams, values,
						"com.ibm.rqm.calmrequirement.linkType.testResultStep");
				if (linkPredicate != null) predicate = (predicate == null) ? linkPredicate : predicate._or(linkPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
		
		if ("dcterms:relation".equals(propertyName) || wc)
		{
			try
			{
				IPredicate linkPredicate = createRelationPredicate(query, queryParams, values, _integrationService);
				if (linkPredicate != null) predicate = (predicate == null) ? linkPredicate : predicate._or(linkPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
		
		if ("oslc_qm:relatedChangeRequest".equals(propertyName) || wc)
		{
			try
			{
				IPredicate linkPredicate = createLinkedResourcePredicate(query, queryParams, values,
						"com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest");
				if (linkPredicate != null) predicate = (predicate == null) ? linkPredicate : predicate._or(linkPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		if ("rqm_qm:startTime".equals(propertyName) || wc)
		{
			// The same stop-at-first-failure parsing applies to start times.
			List<Long> longs = new ArrayList<Long>();
			try
			{
				// pick up the values and convert to timestamps
				// make what will ultimately be an IN list of the timestamps
				for (int i = 0; i < values.length; i++)
				{
					Timestamp realDate = TimeUtils.parseTime(values[i]);
					longs.add(Long.valueOf(realDate.getTime()));
				}
			}
			catch (ParseException pe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw new OslcQueryException(pe);
			}
			
			if (longs.size() > 0)
			{
				// adjust the predicate - adding an IN list on the timestamp values
				IPredicate poorGeometryPredicate = CommonUtils.getBoundInListLongPredicate(_queryModel.startTime(), (Long[]) longs.toArray(new Long[longs.size()]), queryParams, query);
				predicate = (predicate == null) ? poorGeometryPredicate : predicate._or(poorGeometryPredicate);
			}
		}
			
		if ("rqm_qm:endTime".equals(propertyName) || wc)
		{
			// The same stop-at-first-failure parsing applies to end times.
			List<Long> longs = new ArrayList<Long>();
			try
			{
				// pick up the values and convert to timestamps
				// make what will ultimately be an IN list of the timestamps
				for (int i = 0; i < values.length; i++)
				{
					Timestamp realDate = TimeUtils.parseTime(values[i]);
					longs.add(Long.valueOf(realDate.getTime()));
				}
			}
			catch (ParseException pe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw new OslcQueryException(pe);
			}
			
			if (longs.size() > 0)
			{
				// adjust the predicate - adding an IN list on the timestamp values
				IPredicate poorGeometryPredicate = CommonUtils.getBoundInListLongPredicate(_queryModel.endTime(), (Long[]) longs.toArray(new Long[longs.size()]), queryParams, query);
				predicate = (predicate == null) ? poorGeometryPredicate : predicate._or(poorGeometryPredicate);
			}
		}

		if ("rqm_qm:testedBy".equals(propertyName) || wc)
		{
			try
			{
				IPredicate contributorPredicate = createContributorPredicate(query, queryParams, values,
						_queryModel.testedBy());
				if (contributorPredicate != null) predicate = (predicate == null) ? contributorPredicate : predicate._or(contributorPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		if ("dcterms:contributor".equals(propertyName) || wc)
		{
			try
			{
				IPredicate contributorPredicate = createContributorPredicate(query, queryParams, values,
						_queryModel.modifiedBy());
				if (contributorPredicate != null) predicate = (predicate == null) ? contributorPredicate : predicate._or(contributorPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}
		
		// each verdict URI is translated into a state id; unmapped values are
		// only tolerated when the caller is using wildcards
		if ("rqm_qm:verdict".equals(propertyName) || wc)
		{
			// Each verdict is mapped on its own. Under "*" unmapped values are dropped and the
			// mapped ones are still used.
			List<String> listOfValues = new ArrayList<String>();

			for (String currentValue : values)
			{
				String translatedValue = OslcUtils.resolveTestResultStateId(currentValue);
				if (translatedValue == null && !wc)
				{
					throw new OslcQueryException("Invalid state URI: " + currentValue);
				}
				else if (translatedValue != null)
				{
					// we found it, add it to our set
					listOfValues.add(translatedValue);
				}
			}

			// The verdict predicate is only added when at least one verdict mapped.
			if (listOfValues.size() > 0)
			{
				IPredicate poorGeometryPredicate = CommonUtils.getBoundInListStringPredicate(_queryModel.result(), listOfValues.toArray(new String[listOfValues.size()]), queryParams, query);
				if (poorGeometryPredicate != null) predicate = (predicate == null) ? poorGeometryPredicate : predicate._or(poorGeometryPredicate);
			}
		}

		if ("rqm_qm:scriptStepType".equals(propertyName) || wc)
		{
			try
			{
				// we cleave off everything up to the '#' so that only the
				// step type itself is compared
				String translatedValues[] = new String[values.length];
				// One invalid step type throws out of the loop. Under "*" that drops the whole
				// step type list, not just that value.
				for (int i = 0; i < values.length; i++)
				{
					String value = values[i];
					String translatedValue = value.substring(value.indexOf("#") + 1);
					validateExecutionElementType(translatedValue);
					translatedValues[i] = translatedValue;
				}
				// The values are bound as parameters through queryParams, in the same way as the
				// other IN lists.
				IPredicate poorGeometryPredicate = CommonUtils.getBoundInListStringPredicate(_queryModel.stepType(), translatedValues, queryParams, query);
				if (poorGeometryPredicate != null) predicate = (predicate == null) ? poorGeometryPredicate : predicate._or(poorGeometryPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		// if we have one or more valid predicates after processing then we
		// just eval them and get outta dodge
		if (predicate != null)
		{
			andPredicate(predicate);
		}
		else
		{
			throw new OslcQueryException("unsupported predicate: " + propertyName + " in " + Arrays.toString(values));
		}
	}	// end method andPredicate()

	/**
	 * This is the term-list form. Only testedBy, includedInTestResult, modifying contributor and
	 * "*" are handled here.
	 */
	public void andPredicate(IQuery query, List<Object> queryParams, String propertyName, IOslcTermList terms)
			throws OslcQueryException
	{
		if (propertyName == null || propertyName.length() == 0)
		{
			throw new OslcQueryException("invalid property name: " + propertyName + terms);
		}

		// At least one term is required, because an empty iterator is rejected.
		if (terms == null || !terms.iterator().hasNext())
		{
			throw new OslcQueryException("invalid terms: " + propertyName + terms);
		}

		// the property name is one of:
		// "rqm_qm:testedBy" and "*" for testedBy contributor
		// "rqm_qm:includedInTestResult" and "*" for test result
		// "dcterms:contributor" and "*" for modifying contributor
		// if we support wild-card predicates then we catch an exception when
		// a particular predicate fails and keep processing other predicates
		boolean wc = "*".equals(propertyName);
		IPredicate predicate = null;

		if ("rqm_qm:includedInTestResult".equals(propertyName) || wc)
		{
			try
			{
				// This is the first block, so assigning directly loses nothing. Any later block is
				// ORed onto it.
				predicate = createModeledResourcePredicate(query, queryParams, terms, IExecutionResult.ITEM_TYPE);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		if ("rqm_qm:testedBy".equals(propertyName) || wc)
		{
			try
			{
				IPredicate contributorPredicate = createContributorPredicate(query, queryParams, terms, _queryModel.testedBy());
				if (contributorPredicate != null) predicate = (predicate == null) ? contributorPredicate : predicate._or(contributorPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		if ("dcterms:contributor".equals(propertyName) || wc)
		{
			try
			{
				IPredicate contributorPredicate = createContributorPredicate(query, queryParams, terms, _queryModel.modifiedBy());
				if (contributorPredicate != null) predicate = (predicate == null) ? contributorPredicate : predicate._or(contributorPredicate);
			}
			catch (OslcQueryException oqe)
			{
				// just ignore the failure if wildcards are supported
				if (!wc) throw oqe;
			}
		}

		if (predicate != null)
		{
			andPredicate(predicate);
		}
		else
		{
			// This is thrown when no handled property produced a predicate, including under "*".
			throw new OslcQueryException("unsupported predicate: " + propertyName + terms);
		}
	}	// end method andPredicate()

	/**
	 * Sorting requests are accepted and silently ignored rather than rejected.
	 */
	public void sortBy(String propertyName, IOslcQuerySupport.SortOrder sortOrder)
			throws OslcQueryException
	{
		// no support for sorting
	}

	/**
	 * Sort term lists are likewise ignored without an error.
	 */
	public void sortBy(String propertyName, IOslcSortTermList sortOrder)
			throws OslcQueryException
	{
		// no support for sorting
	}

	/**
	 * Step results are not versioned, so the base class gets null for both the versioned type and
	 * the versioned query model.
	 */
	protected IItemType getVersionedItemType()
	{
		// this resource has no versioned item type
		return null;
	}

	protected IItemType getItemType()
	{
		return IExecutionElementResult.ITEM_TYPE;
	}
	
	protected BaseVersionableItemQueryModel getVersionedItemQueryModel()
	{
		// this resource has no versioned item query model
		return null;
	}

	protected BaseItemQueryModel getItemQueryModel()
	{
		return _queryModel;
	}
	
	protected BaseProjectAreaQueryModel.ProjectAreaQueryModel getProjectAreaQueryModel()
	{
		// A step result has no project area of its own here. It is reached by joining to the
		// owning execution result, then its process area, then its project area.
		return ((BaseExecutionResultQueryModel.ExecutionResultQueryModel) _queryModel._target(_resultQueryModel)).processArea().projectArea();
	}

	// selected item handles are used as they are
	protected IItemHandle normalize(IItemHandle selectedHandle) throws TeamRepositoryException
	{
		// Handles are returned unchanged, with no mapping to another item.
		return selectedHandle;
	}

	// returns the resource type that this query builder supports
	public String getResourceType()
	{
		return "http://galbenia.net/ns/qm/rqm#TestScriptStepResult";
	}

	/**
	 * This queries execution results rather than step results, and selects each contained step
	 * result's id, state id and item type. Results are excluded if they are archived, cloned for a
	 * snapshot, belong to an archived project area, or have no step results.
	 */
	public IDataQuery getCurrentResourcesQuery(IItemType itemType) throws TeamRepositoryException
	{
		IDataQuery resultQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(_resultQueryModel);

		// Each filter is ANDed in turn, so a result must pass all of them.
		IPredicate predicate = _resultQueryModel.archived()._isFalse();
		predicate = predicate._and(_resultQueryModel.clonedForSnapshot()._isFalse());
		predicate = predicate._and(_resultQueryModel.projectArea().archived()._isFalse());
		predicate = predicate._and(_resultQueryModel.stepResults()._isEmpty()._not());

		resultQuery.filter(predicate);
		resultQuery.select(new ISelectionElement[] { _resultQueryModel.stepResults().itemId(), _resultQueryModel.projectArea().itemId(), 
				_resultQueryModel.stepResults().stateId(), _resultQueryModel.stepResults()._itemType() });

		return resultQuery;
	}

	public IDataQuery getCurrentResourcesQueryByProject(IItemType itemType, IProjectAreaHandle projectAreaHandle)
	{
		// This is the same query as getCurrentResourcesQuery, further restricted to one project
		// area.
		IDataQuery resultQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(_resultQueryModel);

		IPredicate predicate = _resultQueryModel.archived()._isFalse();
		predicate = predicate._and(_resultQueryModel.clonedForSnapshot()._isFalse());
		// projectAreaHandle must be non-null, because its item id is read directly.
		predicate = predicate._and(_resultQueryModel.projectArea().itemId()._eq(projectAreaHandle.getItemId()));
		predicate = predicate._and(_resultQueryModel.projectArea().archived()._isFalse());
		predicate = predicate._and(_resultQueryModel.stepResults()._isEmpty()._not());

		resultQuery.filter(predicate);
		resultQuery.select(new ISelectionElement[] { _resultQueryModel.stepResults().itemId(), _resultQueryModel.projectArea().itemId(),
				_resultQueryModel.stepResults().stateId(), _resultQueryModel.stepResults()._itemType() });

		return resultQuery;
	}

	public Model getQueryResourceShape(IOslcServiceUri queryResourceShapeUri)
	{
		// The base shape is trimmed, and the trimming only happens when both the model and the
		// shape resource exist.
		Model resourceShape = super.getQueryResourceShape(queryResourceShapeUri);
		if (resourceShape != null)
		{
			Resource resource = resourceShape.getResource(queryResourceShapeUri.toString());
			if (resource != null)
			{
				// These properties are removed from the shape advertised for step result queries.
				removeResourceShapeProperty(resource, "dcterms:title");
				removeResourceShapeProperty(resource, "rqm_qm:comment");
				removeResourceShapeProperty(resource, "rqm_qm:compare");
				removeResourceShapeProperty(resource, "rqm_qm:actualResult");
				removeResourceShapeProperty(resource, "rqm_qm:expectedResult");
				removeResourceShapeProperty(resource, "rqm_qm:index");
				removeResourceShapeProperty(resource, "rqm_qm:attachment");
				removeResourceShapeProperty(resource, "rqm_qm:includedInTestResult");
				removeResourceShapeProperty(resource, "process:projectArea");
				removeResourceShapeProperty(resource, "process:teamArea");
				removeResourceShapeProperty(resource, "oslc:serviceProvider");
				removeResourceShapeProperty(resource, "oslc:instanceShape");

				// Custom attribute properties are removed as well, using the attribute REST
				// service passed to the constructor.
				removeCustomAttributeProps(queryResourceShapeUri, resource, _attrRestSvc);
			}
		}

		return resourceShape;
	}

	private final BaseExecutionElementResultQueryModel.ExecutionElementResultQueryModel _queryModel;
	private final BaseExecutionResultQueryModel.ExecutionResultQueryModel _resultQueryModel;
	private final IIntegrationService _integrationService;
	private final ICustomAttributeRestService _attrRestSvc;
}
