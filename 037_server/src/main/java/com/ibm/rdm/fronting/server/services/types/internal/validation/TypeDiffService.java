/*
 * Builds a descriptor of what changed in a type resource between an optional earlier model and a
 * new model. getDiffDescriptor works out the resource's RM type from the new model and uses the
 * first subject typed with it. It then gathers property changes for that type's required and
 * optional attributes. Attribute types also report their value type, their typed rdf:value entries
 * and the title and value of each enumeration entry. A null earlier model makes every property
 * count as new, which is how getCreationDescriptor reports a creation.
 */
package com.ibm.rdm.fronting.server.services.types.internal.validation;

import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.diff.RDFDataPropertyChange;
import com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.RmType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class TypeDiffService implements IResourceDiffService {
	
	public IResourceDiffDescriptor getDiffDescriptor(Model fromModel, Model toModel) {
		// getTypeFromModel throws IllegalArgumentException when the model holds none of the known
		// type resources, so a model with no type never reaches the diff.
		Resource typeResource = getTypeFromModel(toModel);		
		
		String resourceTypeUri = typeResource.getURI();
		
		String uri = getResourceURI(toModel, typeResource);
		Resource toResource = toModel.getResource(uri);
		String title = getTitle(toResource); 
		
		Resource fromResource = null;
		if(fromModel != null)
			fromResource = fromModel.getResource(uri);

		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		changes.addAll(getBaseProperties(typeResource, fromResource, toResource));
		
		return new TypeDiffDescriptor(fromModel, toModel, title, uri, resourceTypeUri, changes);
	}

	private String getResourceURI(Model model, Resource typeResource) {		
		ResIterator resources = model.listSubjectsWithProperty(RDF.type, typeResource);
		
		// Only the first subject is used; if several resources share the type, the others are
		// ignored, and with none the URI is null.
		if(resources.hasNext()){
			Resource resource = resources.nextResource();
			return resource.getURI();
		}
		
		return null;
	}

	public IResourceDiffDescriptor getCreationDescriptor(Model toModel) {
		return getDiffDescriptor(null, toModel);
	}

	private Resource getTypeFromModel(Model model) {
		// The checks run in a fixed order and the first match wins, so a model holding both an
		// object type and a link type is treated as an object type.
		if(model.containsResource(RmType.ObjectType.getResource())){
			return RmType.ObjectType.getResource();
		}else if(model.containsResource(RmType.AttributeDefinition.getResource())){ 
			return RmType.AttributeDefinition.getResource();
		}else if(model.containsResource(RmType.AttributeType.getResource())){
			return RmType.AttributeType.getResource();
		}else if(model.containsResource(RmType.LinkType.getResource())){
			return RmType.LinkType.getResource();
		}else{
			String msg = NLS.bind(ServerMessages.No_Type_Resource_In_Model, new String[]{RDF.type.getURI()});
			
			throw new IllegalArgumentException(msg);
		}
	}

	private List<IRDFChange> getBaseProperties(Resource typeResource, Resource fromResource, Resource toResource) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		RmType rmType = RmType.findByResourceUri(typeResource.getURI());

		for (Property requiredProperty : rmType.getRequiredAttributes()) {
			changes.addAll(getPropertyChanges(requiredProperty, fromResource,
					toResource));
		}

		for (Property optionalProperty : rmType.getOptionalAttributes()) {
			changes.addAll(getPropertyChanges(optionalProperty, fromResource,
					toResource));
		}
		
		// The enumeration entries are read only from the new resource and passed with a null
		// from-resource, so each entry is reported as added even if it existed before.
		if(RmType.AttributeType.getResource().equals(typeResource)){
			changes.addAll(getPropertyChanges(RRMType.valueType, 
					fromResource, 
					toResource));
			
			changes.addAll(getPropertyChangesWithDataType(RDF.value,
					toResource));

			Statement enumStmt = toResource.getProperty(RRMType.enumEntries);
			if(enumStmt != null){
				List<Statement> stmts = enumStmt.getResource().listProperties().toList();
				for(Statement stmt: stmts){
					// Every property of the enumeration resource other than rdf:type is treated as
					// an entry whose object must be a resource.
					if(!(RDF.type.equals(stmt.getPredicate()))){
						Resource liResource = stmt.getResource();
						changes.addAll(getPropertyChanges(RRMType.title, 
								null, 
								liResource));
					
						changes.addAll(getPropertyChangesWithDataType(RDF.value,
								liResource));
					}
				}
			}
		}
		
		return changes;
	}
	
	/**
	 * Each rdf:value literal becomes a change with a null old value. It carries the literal's
	 * datatype, and its parsed value, or the lexical string if the literal does not parse under
	 * that datatype.
	 */
	private Collection<? extends IRDFChange> getPropertyChangesWithDataType(
			Property value, Resource toResource) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		StmtIterator toStmts = toResource.listProperties(RDF.value);
			
		while(toStmts.hasNext()){
			Statement toStmt = toStmts.nextStatement();
			
			RDFDatatype datatype = toStmt.getLiteral().getDatatype();
			
			Object to = toStmt.getObject();
			
			try{
				to = toStmt.getLiteral().getValue();
			}catch(DatatypeFormatException e){
				//Use the string representation instead
				to = toStmt.getLiteral().getString();
			}
		
			changes.add(new RDFDataPropertyChange(toResource.getURI(), 
					RDF.value.getURI(), 
					datatype,
					null,
					to));
		}

		return changes;
	}

	/**
	 * Compares each value of the property on the new resource with the old resource's value, both
	 * as strings. An old value is used only when the old resource has exactly one statement for
	 * the predicate. For example, new "A" against a single old "A" is skipped, while new "A"
	 * against two old values is reported with a null old value.
	 */
	private List<IRDFChange> getPropertyChanges(Property property,
			Resource fromResource, Resource toResource) {
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		StmtIterator toStmts = toResource.listProperties(property);
			
		while(toStmts.hasNext()){
			Statement toStmt = toStmts.nextStatement();
			
			String to = toStmt.getObject().toString();
			String from = null;
			//If a fromResource, then check fromStmt
			if(fromResource != null){
				List<Statement> fromStmts = fromResource.listProperties(toStmt.getPredicate()).toList();
				if(fromStmts.size() == 1){
					Statement fromStmt = fromStmts.get(0);
					from = fromStmt.getObject().toString();
				}
			}
			
			//Don't add if the from string equals the to string
			if(to != null && (from == null || !from.equals(to))){
				changes.add(new RDFPropertyChange(toResource.getURI(), 
						property.getURI(), 
						from, 
						to));
			}
		}
		
		return changes;
	}
	
	private String getTitle(Resource resource) {
		Statement titleTriple = resource.getProperty(RRMType.title);
		// Returns the string form of the first title statement's object, or null when the resource
		// has no title.
		return titleTriple != null ? titleTriple.getObject().toString() : null;
	}

}
