/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): statuses of a server rename, and
 * the reading of the RDF status document an application's server rename status service answers.
 * The document describes one resource of type jfs:ServerRenameStatus with jfs:percentComplete,
 * jfs:result, jfs:resultMessage, jfs:state (NOT_STARTED, IN_PROGRESS, COMPLETED) and any number of
 * jfs:mappingEventStatus resources (jfs:mappingEventId, jfs:percentComplete, jfs:state,
 * jfs:severity, jfs:message); jfs is http://galbenia.net/xmlns/prod/jazz/jfs/1.0/.
 */
package com.ibm.team.jfs.app.util.urlmapping;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameApplicationStatus.MappingEventStatus;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameApplicationStatus.RESULT_STATE;

public final class ServerRenameStatusUtil {

	public static final String PLUGIN_ID = "com.ibm.team.jfs.app"; //$NON-NLS-1$
	public static final String JFS_NS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$

	private ServerRenameStatusUtil() {
	}

	public static IStatus createStatus(int severity, String message) {
		return new Status(severity, PLUGIN_ID, message);
	}

	public static IStatus createErrorStatus(String message, Throwable exception) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, exception);
	}

	/**
	 * Reads the status document of an application.
	 * @throws IllegalArgumentException when the model holds no server rename status
	 */
	public static ServerRenameApplicationStatus parseStatusUpdateModel(Model model) {
		Resource type = model.createResource(JFS_NS + "ServerRenameStatus"); //$NON-NLS-1$
		ResIterator subjects = model.listSubjectsWithProperty(RDF.type, type);
		try {
			if (!subjects.hasNext()) {
				throw new IllegalArgumentException("The document holds no server rename status"); //$NON-NLS-1$
			}
			Resource status = subjects.nextResource();
			int percentComplete = intValue(model, status, "percentComplete", 0); //$NON-NLS-1$
			int result = intValue(model, status, "result", 0); //$NON-NLS-1$
			String resultMessage = stringValue(model, status, "resultMessage"); //$NON-NLS-1$
			String state = stringValue(model, status, "state"); //$NON-NLS-1$
			List<MappingEventStatus> events = new ArrayList<MappingEventStatus>();
			StmtIterator eventStatements = status.listProperties(property(model, "mappingEventStatus")); //$NON-NLS-1$
			try {
				while (eventStatements.hasNext()) {
					RDFNode node = eventStatements.nextStatement().getObject();
					if (!node.isResource()) {
						continue;
					}
					Resource event = (Resource) node;
					String eventState = stringValue(model, event, "state"); //$NON-NLS-1$
					events.add(new MappingEventStatus(stringValue(model, event, "mappingEventId"), //$NON-NLS-1$
							createStatus(intValue(model, event, "severity", IStatus.OK), //$NON-NLS-1$
									nonNull(stringValue(model, event, "message"))), //$NON-NLS-1$
							Integer.valueOf(intValue(model, event, "percentComplete", 0)), //$NON-NLS-1$
							eventState == null ? MappingEventStatus.STATE.IN_PROGRESS : MappingEventStatus.STATE.valueOf(eventState)));
				}
			} finally {
				eventStatements.close();
			}
			return new ServerRenameApplicationStatus(percentComplete, result, resultMessage,
					state == null ? RESULT_STATE.NOT_STARTED : RESULT_STATE.valueOf(state), events);
		} finally {
			subjects.close();
		}
	}

	private static Property property(Model model, String name) {
		return model.createProperty(JFS_NS, name);
	}

	private static String stringValue(Model model, Resource subject, String name) {
		Statement statement = subject.getProperty(property(model, name));
		if (statement == null) {
			return null;
		}
		RDFNode object = statement.getObject();
		return object.isLiteral() ? statement.getString() : object.toString();
	}

	private static int intValue(Model model, Resource subject, String name, int defaultValue) {
		String text = stringValue(model, subject, name);
		return text == null ? defaultValue : Integer.parseInt(text.trim());
	}

	private static String nonNull(String text) {
		return text == null ? "" : text; //$NON-NLS-1$
	}
}
