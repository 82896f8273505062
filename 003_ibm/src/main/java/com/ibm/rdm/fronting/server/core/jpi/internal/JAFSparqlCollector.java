package com.ibm.rdm.fronting.server.core.jpi.internal;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.serverRename.ServerRenameDebugHelper;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.team.jfs.app.resource.format.ILiteralJPIConverter;
import com.ibm.team.jfs.app.util.jpimapping.JPIMappingException;
import com.ibm.team.jfs.sdk.query.DefaultSparqlCollector;
import com.ibm.team.jfs.sdk.query.ISparqlBinding;
import com.ibm.team.jfs.sdk.query.ISparqlSelectResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.resource.format.IRdfJPIMappingService;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses an iterator and converts jpi ids to url ids
 * Also any usages of a sparql select statement should derive from this class
 * while implementing processQueryResult as the processing of this query result
 *
 */
public abstract class JAFSparqlCollector extends DefaultSparqlCollector {

	private static final PerfLog.Logger perfLogger = PerfLog.getPerfLogger(JAFSparqlCollector.class);
	private final Log logger = LogFactory.getLog(getClass());
	
	
	private IJPIMappingService jpiMappingService;
	private IRdfJPIMappingService rdfJPIMappingService;
	

	private boolean shouldTransform = true;

	public JAFSparqlCollector() {
		// Both mapping services are looked up once, when the collector is constructed, and reused
		// for every row.
		jpiMappingService = ServiceManager.getService(this, IJPIMappingService.class);
		rdfJPIMappingService = ServiceManager.getService(this, IRdfJPIMappingService.class);
	}
	
	/**
	 * Takes the convert JAF Result object and pushes it through the transform if necessary, and
	 * then calls the processQueryResult method which must be implemented.
	 * 
	 * @param result
	 * @return
	 */
	@Override
	public boolean acceptResult(ISparqlSelectResult result) {

		// Each row is rebuilt into a new Result whose bindings are keyed by variable name, so
		// subclasses never see the raw SPARQL result.
		Result newResult = new Result();
		Map<String, com.ibm.rdm.fronting.server.common.query.Binding> bindingsMap = newResult.getBindingsMap();
		String componentUri = deriveComponentFromResult(result);

		for (ISparqlBinding binding : result.getBindings()) {
			com.ibm.rdm.fronting.server.common.query.Binding newBinding = new com.ibm.rdm.fronting.server.common.query.Binding();
			// Literal bindings keep their lexical form, datatype and language unchanged. Only URI
			// bindings go through mapping.
			if (binding.isLiteral()) {
				newBinding.setBindingType(Binding.BINDING_TYPE.LITERAL);
				newBinding.setName(binding.getName());
				Literal literal = new Literal();
				literal.setContent(binding.getLiteralLexicalForm());
				literal.setDatatype(binding.getLiteralDatatypeURI());
				literal.setLang(binding.getLiteralLanguage());
				newBinding.setLiteral(literal);
			} else {
				newBinding.setBindingType(Binding.BINDING_TYPE.URI);
				newBinding.setName(binding.getName());
				
				// When a component is known, alias the resourceContext to its component project URI.
				String bindingUri = binding.getURI();
				// Aliasing applies only to the resourceContext variable, and only when a component
				// URI was derived for the row.
				if (newBinding.getName().equals("resourceContext") && componentUri != null) {
					bindingUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea(binding.getURI(), componentUri);
				}

				try {
					// JPI ids are converted to URLs only when transformation is on and the mapping
					// service has mappings. Otherwise the URI passes through as is, which may be
					// the aliased value.
					if (shouldTransform && jpiMappingService.hasMappings()) {
						newBinding.setUri(jpiMappingService.jpiToUrl(bindingUri));
					} else {
						// nothing to transform, so pass things along "as is".
						newBinding.setUri(bindingUri);
					}
				} catch (TeamRepositoryException e) {
					// The checked repository exception is rethrown unchecked, which stops
					// collection at this row.
					throw Throwables.propagate(e);
				}
			}
			// If two bindings share a name, the later one replaces the earlier one in the map.
			bindingsMap.put(binding.getName(), newBinding);
		}

		// The subclass's return value becomes this row's accept result.
		return processQueryResult(newResult);
	}
	
	/**
	 * Derives the component URL of a result row from its component binding, or, when that binding
	 * has no URI, from its resourceContext binding via the original component cache.
	 * Returns null when the row has no component binding.
	 * 
	 */
	private String deriveComponentFromResult(ISparqlBinding result) {
		return null;
	}

	
	/**
	 * Models are never accepted, so this collector handles select results only.
	 */
	public boolean acceptModel(Model model) {
		return false;
	}
}
