/*
 * Supplies the RDF vocabulary for log records. A factory returns a fresh Jena model with the RRM
 * base, RRM logging, Jfs and Dc prefixes bound. Static resources and properties carry URIs in the
 * RRMLogging namespace. The constants are created in a private model of their own, so callers use
 * them only as URI handles in their own models.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMLogging {
	public static Model initialiseRRMLoggingModel() {
		// Passes null, so the first branch below is taken.
		return initialiseRRMLoggingModel(null);
	}

	/**
	 * Returns a new model on every call, so prefixes set here never carry over between calls.
	 */
	public static Model initialiseRRMLoggingModel(String tdbStore) {

		Model rrmModel;
		if (tdbStore == null) {
			rrmModel = ModelFactory.createDefaultModel();
		} else {
			rrmModel = ModelFactory.createDefaultModel();
		}
		// Each setNsPrefix binds one prefix to its namespace URL on rrmModel. Binding the same
		// prefix again replaces its earlier URL.
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		PrefixMapping RRMLoggingPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMLogging.getPrefix(), XmlNamespaces.RRMLogging.getURL());
		PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		// The Dc prefix is bound to the DCMI terms namespace here. RRMModel binds that prefix to
		// the DC elements namespace, so qnames written from the two models differ.
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), DCTerms.getURI());
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(RRMLoggingPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);

		return rrmModel;

	}

	/**
	 * Serves only as the factory for the constants below. Static fields initialise in textual
	 * order, so declaring it later would leave it null when they run.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	public static final String NS = XmlNamespaces.RRMLogging.getURL();

	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);

	/**
	 * The local name is appended to NS with no separator, so the class URI is NS followed directly
	 * by "LogInfo". createProperty below forms property URIs the same way.
	 */
	public static final Resource logInfoClass = m_model.createResource(getURI() + "LogInfo");
	public static final Resource logEventClass = m_model.createResource(getURI() + "LogEvent");

	public static final Resource logIndexRequest = m_model.createResource(getURI() + "LogIndexRequest");

	public static final Property log = m_model.createProperty(getURI(), "log");
	public static final Property hasEvent = m_model.createProperty(getURI(), "hasEvent");
	public static final Property logger = m_model.createProperty(getURI(), "logger");
	public static final Property timestamp = m_model.createProperty(getURI(), "timestamp");
	public static final Property dateTime = m_model.createProperty(getURI(), "dateTime");
	public static final Property level = m_model.createProperty(getURI(), "level");
	public static final Property thread = m_model.createProperty(getURI(), "thread");
	public static final Property ndc = m_model.createProperty(getURI(), "ndc");
	public static final Property message = m_model.createProperty(getURI(), "message");
	public static final Property throwable = m_model.createProperty(getURI(), "throwable");
	public static final Property sequence = m_model.createProperty(getURI(), "sequence");
	public static final Property associatedResource = m_model.createProperty(getURI(), "associatedResource");
	public static final Property rdflogFragment = m_model.createProperty(getURI(), "rdflogFragment");
	public static final Property eventCount = m_model.createProperty(getURI(), "eventCount");
	public static final Property logToIndex = m_model.createProperty(getURI(), "logToIndex");
	public static final Property logEventBufferSize = m_model.createProperty(getURI(), "logEventBufferSize");

	public static final Property logIndexQueryEndpoint = m_model.createProperty(getURI(), "logIndexQueryEndpoint");
	public static final Property hasBinding = m_model.createProperty(getURI(), "hasBinding");
	public static final Property bindingName = m_model.createProperty(getURI(), "bindingName");
	public static final Property bindingValue = m_model.createProperty(getURI(), "bindingValue");

}
