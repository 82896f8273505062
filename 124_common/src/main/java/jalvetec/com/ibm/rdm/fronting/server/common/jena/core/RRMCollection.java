package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Property;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Wrapper class for the RRM Collection Namespace. Uses the RDF model of RRMModel and
 * adds attributes representing RRM collection properties. See the Javadoc of com.hp.hpl.jena.rdf.model
 * for information on using the Attributes of the class. 
 * 
 *
 */

public class RRMCollection extends RRMModel{
		/**
		 * This static field hides any NS of the same name in RRMModel. Code that refers to
		 * RRMModel.NS or RRMModel.getURI() does not see this value.
		 */
		public static final String NS = XmlNamespaces.RRMCollection.getURL();

		public static String getURI() {
			return NS;
		}
		
		/**
		 * Created on the m_model inherited from RRMModel rather than on a model of its own. The
		 * URI is the RRM Collection URL followed by "artifact".
		 */
		public static final Property artifact = m_model.createProperty(getURI(), "artifact");
}
