/*
 * Checks the diff of a type definition and returns every error it finds in one list, instead of
 * stopping at the first. Each property change is sent by property URI to a small check, and
 * rdf:value data changes are checked against the allowed datatypes. When the diff sets rdf:type to
 * a known RmType, each changed property outside that type's required and optional attributes is
 * reported as unknown. For object types, each new system attribute is also resolved through the
 * project type system, and any failure is reported as an error.
 */
package com.ibm.rdm.fronting.server.services.types.internal.validation;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.diff.IRDFDataPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Performs basic validation logic when types are changed.
 *
 */
public class TypeChangeValidator implements IResourceChangeValidator {

	protected final IInternalHttpServiceExecutionContext context;
	protected final IProjectTypeSystem projectTypeSystem;

	public TypeChangeValidator(IInternalHttpServiceExecutionContext context, IProjectTypeSystem projectTypeSystem) {
		this.context = context;
		// The one-argument constructor passes null here, so it always uses the context's type
		// system.
		this.projectTypeSystem = projectTypeSystem == null ? context.getProjectTypeSystem() : projectTypeSystem;
	}

	public TypeChangeValidator(IInternalHttpServiceExecutionContext context) {
		this(context, null);
	}

	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		validatePropertyChanges(changes, errors);
		return errors;
	}

	private void validatePropertyChanges(IResourceDiffDescriptor changes, List<ValidationError> errors) {
		IRDFPropertyValueChange rdfTypePropertyChange = null;
		List<IRDFPropertyValueChange> systemAttributePropertyChanges = new ArrayList<IRDFPropertyValueChange>();

		//TODO: This could be replaced with an automatically generated property set
		Set<String> propertyUris = new HashSet<String>();
		List<IRDFPropertyValueChange> propertyChanges = changes.getChanges(IRDFPropertyValueChange.class);
		for (IRDFPropertyValueChange propertyChange : propertyChanges) {
			// Every changed property URI is collected for the unknown-property check below,
			// whether or not a check exists for it here.
			propertyUris.add(propertyChange.getPropertyUri());
			//validate property change
			if(propertyChange.getPropertyUri().equals(RRMType.title.getURI())){
				String typeURI =changes.getResourceTypeUri();
				validateTitle(typeURI,propertyChange.getFrom(),propertyChange.getTo(),errors);
			}
			if (propertyChange.getPropertyUri().equals(RDF.type.getURI())) 
			{
				validateType(propertyChange.getFrom(),propertyChange.getTo(), errors);
				
				// If the diff holds several rdf:type changes, the last one decides the RmType used
				// below.
				rdfTypePropertyChange = propertyChange;
			}
			if (propertyChange.getPropertyUri().equals(RRMType.hasAttribute.getURI()))
			{
				validateHasAttribute(propertyChange.getFrom(),propertyChange.getTo(), errors);
			}
			if (propertyChange.getPropertyUri().equals(RRMType.hasSystemAttribute.getURI()))
			{
				validateHasAttribute(propertyChange.getFrom(),propertyChange.getTo(), errors);
				// Kept for the lookup below, which runs only when the new type is ObjectType.
				systemAttributePropertyChanges.add(propertyChange);
			}
			if (propertyChange.getPropertyUri().equals(RRMType.range.getURI()))
			{
				validateRange(propertyChange.getFrom(),propertyChange.getTo(), errors);
			}
			if (propertyChange.getPropertyUri().equals(RRMType.valueType.getURI())) {
				validateValueType(propertyChange.getFrom(),propertyChange.getTo(), errors);
			}
			if (propertyChange.getPropertyUri().equals(RRMType.defaultValue.getURI()))
			{
				validateDefaultValue(propertyChange.getFrom(),propertyChange.getTo(), errors);
			}
			if (propertyChange.getPropertyUri().equals(RRMType.multiValued.getURI()))
			{
				validateMultiValued(propertyChange.getFrom(),propertyChange.getTo(), errors);
			}
			if (propertyChange.getPropertyUri().equals(RRMType.mandatory.getURI()))
			{
				validateMandatory(propertyChange.getFrom(),propertyChange.getTo(), errors);
			}
			if (propertyChange.getPropertyUri().equals(OWL.sameAs.getURI()))
			{
				validateSameAs(propertyChange.getFrom(),propertyChange.getTo(), errors);
			}
		}
		
		List<IRDFDataPropertyValueChange> dataPropertyChanges = changes.getChanges(IRDFDataPropertyValueChange.class);
		for (IRDFDataPropertyValueChange dataPropertyChange : dataPropertyChanges) {
			if (dataPropertyChange.getPropertyUri().equals(RDF.value.getURI())) {
				validateListItemValue(dataPropertyChange.getDatatype(), dataPropertyChange.getTo(),errors);
			}
		}
		
		
		// The RmType comes from the new rdf:type value. A diff with no type change, or one that
		// removes the type, skips both the unknown-property and the system-attribute checks.
		RRMType.RmType rmType = (rdfTypePropertyChange == null || rdfTypePropertyChange.getTo() == null) ? null : RRMType.RmType.findByResourceUri(rdfTypePropertyChange.getTo());
		if (rmType != null) {
			for (Property property : rmType.getRequiredAttributes()) {
				propertyUris.remove(property.getURI());
			}
			for (Property property : rmType.getOptionalAttributes()) {
				propertyUris.remove(property.getURI());
			}
			// Whatever is left was neither required nor optional for the type, and each such URI
			// gives one error; a diff touching X and Y, both outside the lists, gives two.
			for (String propertyUri : propertyUris) {
				errors.add(new RequirementValidationError("Unknown property specified:  " + propertyUri));
			}
			if (rmType == RRMType.RmType.ObjectType) {
				List<RRMType.WellKnownAttributeDefinition> wellKnownAttributeDefinitions = new ArrayList<RRMType.WellKnownAttributeDefinition>();
				for (IRDFPropertyValueChange propertyChange : systemAttributePropertyChanges) {
					try {
						RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem
								.getWellKnownAttributeDefinition(context, null, propertyChange.getTo());
						wellKnownAttributeDefinitions.add(wellKnownAttributeDefinition);
					} catch (Exception e) {
						// A lookup failure becomes an error naming the URI and the exception, so
						// validation goes on with the remaining system attributes.
						errors.add(new RequirementValidationError("Failed to retrieve URI specified as a system attribute " + propertyChange.getTo() + "; Exception: " + e.getClass() + ": " + e.getLocalizedMessage()));
					}
				}
			}
		}
	}

	private void validateListItemValue(RDFDatatype datatype, Object to, List<ValidationError> errors) {
		// The same error is reported whether the datatype is not allowed or the value is not valid
		// for it; the datatype check comes first.
		if (!isDataTypeValid(datatype.getURI())) {
			errors.add(new PropertyValidationError(RDF.value,to.toString()));
		} else if (!datatype.isValidValue(to)) {
			errors.add(new PropertyValidationError(RDF.value,to.toString()));
		}
	}
	
	private void validateTitle(String typeURI, String from, String to, List<ValidationError> errors){
		// An empty string counts as missing. The two-argument error is used, so the message
		// reports the new value.
		if (to == null || to.length() == 0)
		{
			errors.add(new PropertyValidationError(RRMType.title,to));
		}
	}
	
	private void validateHasAttribute(String from, String to,  List<ValidationError> errors) {
		// no checks performed
	}
	
	private void validateRange(String from, String to,  List<ValidationError> errors) {
		// no checks performed
	}
	
	private void validateDefaultValue(String from, String to,  List<ValidationError> errors) {
		// no checks performed
	}
	
	private void validateMultiValued(String from, String to, List<ValidationError> errors)
	{
		// Both multiValued and mandatory are checked against the AttributeDefinition resource of
		// RmType, which isBooleanValueValid seeds with the two boolean values.
		boolean result = isBooleanValueValid(RRMType.RmType.AttributeDefinition.getResource(), RRMType.multiValued, to);

		if(!result)
		{
			errors.add(new PropertyValidationError(RRMType.multiValued,from, to));
		}
	}
	private void validateMandatory(String from, String to, List<ValidationError> errors)
	{
		boolean result = isBooleanValueValid(RRMType.RmType.AttributeDefinition.getResource(), RRMType.mandatory, to);

		if(!result)
		{
			errors.add(new PropertyValidationError(RRMType.mandatory,from, to));
		}
	}
	
	private void validateValueType(String from, String to, List<ValidationError> errors)
	{	
		if(!isDataTypeValid(to) )
		{
			errors.add(new PropertyValidationError(RRMType.valueType,from,to));
		}
	}
	/**
	 * Accepts the value only if it equals the string form of some object of this property on the
	 * resource. The true and false literals are added to the resource's model on every call. A
	 * Jena model holds statements as a set, so repeats add nothing, but any other values already
	 * on that resource are accepted as well.
	 */
	private boolean isBooleanValueValid(Resource resource, Property property, String value)
	{	
		resource.addProperty(property, String.valueOf(false), XSDDatatype.XSDboolean);
		resource.addProperty(property, String.valueOf(true), XSDDatatype.XSDboolean);
		
		List<Statement> stmts = resource.listProperties(property).toList();
		for(Statement stmt : stmts)
		{
			if(stmt.getObject().toString().equals(value))
			{
				return true;
			}
		}
		return false;
	}
	private void validateType(String from, String to, List<ValidationError> errors) 
	{
		// Allow a change between a resource type and itself (no-op)
		if (to == null) {
			// Removing the type is always an error.
			errors.add(new PropertyValidationError(RDF.type,from, to));
		} else if (to.equals(RRMType.RmType.ObjectType.getResource().toString())
				|| to.equals(RRMType.RmType.AttributeDefinition.getResource().toString())
				|| to.equals(RRMType.RmType.AttributeType.getResource().toString())
				|| to.equals(RRMType.RmType.LinkType.getResource().toString())) {
			// A change from one of the four known types to a different one is rejected. A change
			// from no type is allowed, and a target outside the four is not checked at all.
			// Example: ObjectType to LinkType fails, and nothing to ObjectType passes.
			if (from != null && !from.equals(to)) {
				errors.add(new PropertyValidationError(RDF.type,from, to));
			}
		} 
	}
	/**
	 * A datatype is valid when its URI equals a WellKnownAttributeType resource URI or xsd:anyURI;
	 * null matches neither and is invalid.
	 */
	public static boolean isDataTypeValid(String dataType)
	{
		for(RRMType.WellKnownAttributeType wellKnownAttributeType : RRMType.WellKnownAttributeType.values())
		{
			if(wellKnownAttributeType.getResource().getURI().toString().equals(dataType))
			{
				return true;
			}
		}
		if(XSD.anyURI.toString().equals(dataType))
		{
			return true;
		}
		return false;
	}

	private void validateSameAs(String from, String to, List<ValidationError> errors) 
	{
		// Once sameAs is set it can't be changed or removed. Setting it from nothing is allowed,
		// and stating the same value again passes.
		if (from != null && !from.equals(to))
		{
			errors.add(new PropertyValidationError(OWL.sameAs,from, to));
		} 
	}
}
