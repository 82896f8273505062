/*
 * Serves value sets for work item attributes to remote callers as DTOs. getValueSet looks up the
 * attribute and asks the attribute's registered provider, or the attribute itself, for its values.
 * It converts each value to a LiteralDTO and wraps the list with a status, so repository failures
 * come back as an ERROR status rather than an exception. testHttpFilteredValueSetProvider runs an
 * HTTP filtered provider against a caller-supplied XML configuration and returns the provider's
 * log as HTML next to the values. Both paths share createExceptionDTO and convertResultEntry to
 * build transferable results.
 */
package com.ibm.team.workitem.service.internal.valueset;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.api.common.connectors.ConnectorException;
import com.ibm.team.workitem.api.common.connectors.ILog;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.IValueSetService;
import com.ibm.team.workitem.common.internal.attributeValueProviders.AttributeValueProviderRegistry;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IFilteredValueSetProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider2;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ValueSetLiteral;
import com.ibm.team.workitem.common.internal.rcp.dto.ExceptionDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.LiteralDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueProviderTestResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;
import com.ibm.team.workitem.common.internal.valuesetproviders.HttpFilteredValueSetProvider;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;

public class ValueSetService extends AbstractService implements IValueSetService {

	/**
	 * Returns OK with the converted values, or ERROR with the exception message and a DTO of its
	 * cause chain when a TeamRepositoryException is thrown. In the error case the value list stays
	 * empty, because addAll is reached only after every entry has converted.
	 */
	@Override
	public ValueSetDTO getValueSet(IWorkItem workItem, IProjectAreaHandle projectArea, String attributeId, String filter) throws TeamRepositoryException {
		ValueSetDTO result = RcpFactory.eINSTANCE.createValueSetDTO();
		StatusResultDTO status = null;
		try {
			// If this lookup yields null, the private overload returns an empty array, so the
			// caller gets an OK status with no values.
			IAttribute attribute = getWorkItemServer().findAttribute(projectArea, attributeId, null);
			Object[] values = getValueSet(attribute, workItem, filter, null);
			List<LiteralDTO> valueSet = new ArrayList<LiteralDTO>(values.length);
			for (Object literal : values) {
				LiteralDTO entry = convertResultEntry(literal);
				valueSet.add(entry);
			}
			// Values keep the order in which the provider returned them.
			result.getValueSet().addAll(valueSet);
		} catch (TeamRepositoryException e) {
			status = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createStatusResultDTO();
			status.setSeverity(IStatus.ERROR);
			status.setMessage(e.getMessage());
			status.setException(createExceptionDTO(e));
		}
		// Status is still null only on the success path, so it is created here as OK.
		if (status == null) {
			status = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createStatusResultDTO();
			status.setSeverity(IStatus.OK);
		}
		result.setStatus(status);
		return result;
	}

	/**
	 * Resolved from the service registry on every call rather than cached in a field.
	 */
	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}

	private IAuditableServer getAuditableServer() {
		return getWorkItemServer().getAuditableServer();
	}

	/**
	 * Only providers implementing IFilteredValueSetProvider receive the filter. Otherwise the
	 * attribute's own value set is used and the filter is ignored. A null attribute and a null
	 * result from either path both give an empty array, so callers can iterate without a null
	 * check.
	 */
	private Object[] getValueSet(IAttribute attribute, IWorkItem workItem, String filter, IProgressMonitor monitor) throws TeamRepositoryException {
		Object[] values = new Object[0];
		if (attribute != null) {
			IWorkItemCommon workItemCommon = (IWorkItemCommon) getAuditableServer().getPeer(IWorkItemCommon.class);
			IProviderConfiguration providerConfiguration = workItemCommon.getProviderConfiguration(attribute, monitor);
			// An attribute with no provider configuration passes a null configuration to the
			// registry lookup.
			IConfiguration configuration = (providerConfiguration != null ? providerConfiguration.getValueSetProvider() : null);
			IValueSetProvider<?> provider = AttributeValueProviderRegistry.getInstance().getValueSetProvider(configuration, attribute, false);
	
			if (provider instanceof IFilteredValueSetProvider) {
				values = ((IFilteredValueSetProvider) provider).getFilteredValueSet(attribute, workItem, workItemCommon, configuration, filter,
						monitor).toArray();
			} else {
				values = attribute.getValueSet(getAuditableServer(), workItem, monitor);
			}
			if (values == null) {
				values = new Object[0];
			}
		}
		return values;
	}

	/**
	 * Parses xmlConfiguration, takes the child element named by the value set provider type id as
	 * the configuration, and runs a new HttpFilteredValueSetProvider with the given filter. An XML
	 * parse failure is thrown to the caller. A NotLoggedInException nested inside a
	 * ConnectorException is also thrown. Any other TeamRepositoryException becomes an ERROR
	 * status, and the log is still returned with it.
	 */
	@Override
	public ValueProviderTestResultDTO testHttpFilteredValueSetProvider(IWorkItem workItem, IProjectAreaHandle projectArea, String xmlConfiguration, String filter)
			throws TeamRepositoryException {
		ValueProviderTestResultDTO result = RcpFactory.eINSTANCE.createValueProviderTestResultDTO();
		ValueSetDTO valueSetDto = RcpFactory.eINSTANCE.createValueSetDTO();
		StatusResultDTO status = null;
		IConfiguration configuration;
		try {
			XMLMemento root = XMLMemento.createReadRoot(new StringReader(xmlConfiguration));
			configuration = new XMLConfiguration(root.getChild(ProviderType.VALUE_SET_PROVIDER.getId()));
		} catch (CoreException e) {
			// A parse failure is rethrown rather than reported in a status, so a malformed
			// configuration never produces a result DTO.
			throw new TeamRepositoryException(e);
		}
		// Created before the provider call so that entries logged before a failure still reach the
		// result.
		ILog log = new Log();
		try {
			HttpFilteredValueSetProvider valueSetProvider = new HttpFilteredValueSetProvider();
			// The filter and the log are attached through chained setters on the input object.
			List<?> values = valueSetProvider.getValueSet(new IValueSetProvider2.ValueSetProviderInput(null, workItem, configuration, false, getWorkItemServer()).setFilter(filter)
					.setLog(log), null);
			List<LiteralDTO> valueSet = new ArrayList<LiteralDTO>(values.size());
			for (Object literal : values) {
				LiteralDTO entry = convertResultEntry(literal);
				valueSet.add(entry);
			}
			valueSetDto.getValueSet().addAll(valueSet);
		} catch (TeamRepositoryException e) {
			// Unwraps two levels. For example, a TeamRepositoryException caused by a
			// ConnectorException that was itself caused by a NotLoggedInException rethrows the
			// NotLoggedInException, so the caller sees the login problem instead of a generic
			// error status.
			if (e.getCause() instanceof ConnectorException) {
				ConnectorException connectorException = (ConnectorException) e.getCause();
				if (connectorException.getCause() instanceof NotLoggedInException) {
					throw (NotLoggedInException) connectorException.getCause();
				}
			}
			status = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createStatusResultDTO();
			status.setSeverity(IStatus.ERROR);
			status.setMessage(e.getMessage());
			status.setException(createExceptionDTO(e));
		}
		if (status == null) {
			status = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createStatusResultDTO();
			status.setSeverity(IStatus.OK);
		}
		valueSetDto.setStatus(status);
		result.setValueSet(valueSetDto);
		// The log is delivered as an HTML page, not plain text.
		result.setLog(log.toString());
		return result;
	}

	/**
	 * Mirrors the cause chain recursively and ends with null at the innermost cause. For example,
	 * a TeamRepositoryException wrapping a ConnectorException yields two nested DTOs. Exception
	 * data is copied only when it is an EObject.
	 */
	private static ExceptionDTO createExceptionDTO(Throwable exception) {
		if (exception == null) {
			return null;
		}
		ExceptionDTO exceptionDTO = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createExceptionDTO();
		exceptionDTO.setClazz(exception.getClass().getName());
		exceptionDTO.setMessage(exception.getMessage());
		exceptionDTO.setCause(createExceptionDTO(exception.getCause()));
		if (exception instanceof TeamRepositoryException) {
			Object data = ((TeamRepositoryException) exception).getData();
			if (data instanceof EObject) {
				exceptionDTO.setData(data);
			}
		}
		return exceptionDTO;
	}

	/**
	 * A ValueSetLiteral maps to its string identifier, its name and, if present, its icon URL. Any
	 * other object uses its toString for both id and label, so an Integer 5 becomes id "5" and
	 * label "5".
	 */
	private static LiteralDTO convertResultEntry(Object entry) {
		LiteralDTO literal = RcpFactory.eINSTANCE.createLiteralDTO();
		if (entry instanceof ValueSetLiteral) {
			literal.setId(((ValueSetLiteral) entry).getIdentifier2().getStringIdentifier());
			literal.setLabel(((ValueSetLiteral) entry).getName());
			URL icon = ((ValueSetLiteral) entry).getIconURL();
			if (icon != null) {
				literal.setIconUrl(icon.toExternalForm());
			}
		} else {
			literal.setId(entry.toString());
			literal.setLabel(entry.toString());
		}
		return literal;
	}

	/**
	 * Keeps provider log calls in call order and renders them as a standalone HTML page in
	 * toString. This page is the log text that testHttpFilteredValueSetProvider returns.
	 */
	private static class Log implements ILog {

		private static class LogEntry {
			String fTag;
			String fHeader;
			String fMessage;
		}

		private List<LogEntry> logEntries = new LinkedList<ValueSetService.Log.LogEntry>();

		@Override
		public void log(String tag, String header, String message) {
			LogEntry entry = new LogEntry();
			entry.fTag = tag;
			entry.fHeader = header;
			entry.fMessage = message;
			logEntries.add(entry);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("<html><head><style type=\"text/css\">"); //$NON-NLS-1$
			builder.append("body {font-family: 'Lucida Grande', 'Helvetica Neue', Helvetica, Arial, sans-serif; font-size: 13px; }"); //$NON-NLS-1$
			builder.append(".entry {margin-top: 5px; }"); //$NON-NLS-1$
			builder.append(".tag {font-weight:bold; }"); //$NON-NLS-1$
			builder.append(".header {margin-left: 10px; }"); //$NON-NLS-1$
			builder.append(".message {display: block; margin: 3px 0px 0px 10px; }"); //$NON-NLS-1$
			builder.append("</style></head><body>"); //$NON-NLS-1$
			// Each entry becomes one div holding the tag in brackets followed by the header. A
			// null tag or header is appended as the text null.
			for (LogEntry entry : logEntries) {
				builder.append("<div class=\"entry\">"); //$NON-NLS-1$
				builder.append("<span class=\"tag\">["); //$NON-NLS-1$
				builder.append(entry.fTag);
				builder.append("]</span>"); //$NON-NLS-1$
				builder.append("<span class=\"header\">"); //$NON-NLS-1$
				builder.append(entry.fHeader);
				builder.append("</span>"); //$NON-NLS-1$
				// The message is optional, and its span is left out entirely when it is null.
				if (entry.fMessage != null) {
					builder.append("<span class=\"message\">"); //$NON-NLS-1$
					builder.append(entry.fMessage);
					builder.append("</span>"); //$NON-NLS-1$
				}
				builder.append("</div>"); //$NON-NLS-1$
			}
			builder.append("</body></html>"); //$NON-NLS-1$
			return builder.toString();
		}

	}

}
