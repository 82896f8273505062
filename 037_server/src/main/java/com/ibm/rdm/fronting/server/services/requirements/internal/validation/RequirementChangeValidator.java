/*
 * Checks a proposed change to a requirement resource and returns every problem as a
 * ValidationError instead of throwing. validateChanges first runs property checks: ofType and
 * rdf:type changes, then each requirement attribute change. It then runs an artifact-format check
 * that can hand the whole diff to WrapperResourceChangeValidator. For attribute changes, the
 * requirement types named by the updated resource are read once into a map of type URL to
 * attribute definitions. Each new value is then checked against a well-known value type, an enum's
 * entries, or a custom value type with min and max bounds taken from a static validator table. One
 * error list is passed through every method, and most lookup failures are either logged or turned
 * into errors.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.RmType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.requirements.RequirementService;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeChangeValidator;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Keeps no per-call state in fields; each validateChanges call builds its own error list and
 * attribute map, so only the three lookup fields and the validateUsers flag persist between calls.
 */
public class RequirementChangeValidator implements IResourceChangeValidator {
	
	/**
	 * Execution context passed to every type-system and service lookup in this class.
	 */
	protected final IInternalHttpServiceExecutionContext context;
	/**
	 * User lookup service taken from the context at construction; validateUser asks it for a user
	 * model.
	 */
	protected final IJazzUsers jazzUsers;
	/**
	 * Either the type system given to the constructor or, when that was null, the context's own
	 * one.
	 */
	protected final IProjectTypeSystem projectTypeSystem;
	
	
	// when false, users that cannot be resolved are only checked for a well-formed URL
	protected boolean validateUsers = true;
	
	/**
	 * Uses the context's project type system and strict user checking.
	 */
	public RequirementChangeValidator(IInternalHttpServiceExecutionContext context) {
		this(context, (IProjectTypeSystem)null);
	}
	/**
	 * Same as the single-argument form; passing false lets unknown users through when their value
	 * parses as a URL.
	 */
	public RequirementChangeValidator(IInternalHttpServiceExecutionContext context, boolean validateUsers) {
		this(context, (IProjectTypeSystem)null);
		this.validateUsers = validateUsers;
	}

	/**
	 * A null projectTypeSystem falls back to context.getProjectTypeSystem(), so the field is set
	 * from one of the two sources.
	 */
	public RequirementChangeValidator(IInternalHttpServiceExecutionContext context, IProjectTypeSystem projectTypeSystem) {
		this.context = context;
		this.jazzUsers = this.context.getService(IJazzUsers.class);
		this.projectTypeSystem = (projectTypeSystem == null) ? context.getProjectTypeSystem() : projectTypeSystem;
	}

	/**
	 * for a given set of changes provided by the changes descriptor, validate any (known/supported) RRM properties
	 */
	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes) {
		// A fresh list per call; both passes append to it, and an empty result means no problem
		// was found.
		List<ValidationError> errors = new ArrayList<ValidationError>();
		//do some basic validation of the the types of the test properties being added
		validatePropertyChanges(changes, errors);
		
		// Runs after the property pass, so any wrapper-resource errors follow the attribute errors
		// in the list.
		validateSpecificArtifactFormats(changes, errors);
		
		return errors;
	}
	/**
	 * Finds the project's ArtifactFormat attribute definition and the WrapperResource format. When
	 * the first attribute change on that definition sets a resource whose URI is the wrapper
	 * format, the whole diff is also run through WrapperResourceChangeValidator.
	 */
	private void validateSpecificArtifactFormats(IResourceDiffDescriptor changes,List<ValidationError> errors) {
		com.hp.hpl.jena.rdf.model.Resource projectScopedArtifactFormatDef = null;
		com.hp.hpl.jena.rdf.model.Resource wrappperResource = null;
		try {
			projectScopedArtifactFormatDef = projectTypeSystem.getWellKnownAttributeDefinition(WellKnownAttributeDefinition.ArtifactFormat,context);
			wrappperResource = projectTypeSystem.getWellKnownArtifactFormat(ArtifactFormats.WrapperResource, context);
		}catch (Exception e) {
			RequirementService.logger.error(e);
		}
		
		
		// Without an artifact-format definition there is nothing to match, so no format check
		// runs.
		if(projectScopedArtifactFormatDef==null){
			return;
		}
		// The loop stops after the first change on the artifact-format definition, whether or not
		// it led to delegation.
		for (IRequirementAttributePropertyChange propertyChange : changes.getChanges(IRequirementAttributePropertyChange.class)) {
			String attrDefURL = propertyChange.getPropertyUri();
			if(attrDefURL !=null && attrDefURL.equals(projectScopedArtifactFormatDef.getURI())){
				// Only the first new statement counts; a change that removes the format has no new
				// statement and is not delegated.
				Statement s = propertyChange.getFirstToStatment();
				if(s!=null){
					RDFNode object = s.getObject();
					if(object.isResource()){
						String uri = object.asResource().getURI();
						if(uri!=null){
							// A literal or blank-node value has no URI and never matches the
							// wrapper format.
							if(wrappperResource!=null && uri.equals(wrappperResource.getURI()) ){
								IResourceChangeValidator changeValidator = new WrapperResourceChangeValidator(context);
								List<ValidationError> wrapperResourceErrors = changeValidator.validateChanges(changes);
								errors.addAll(wrapperResourceErrors);
							}
						}
					}
				}
				// only the first artifact format change is considered
				break;
			}
		}
		
	}
	/**
	 * Makes two passes: generic property changes are checked for ofType and rdf:type, then
	 * requirement attribute changes are checked against the requirement's types.
	 */
	private void validatePropertyChanges(IResourceDiffDescriptor changes,List<ValidationError> errors) {
		for (IRDFPropertyValueChange propertyChange : changes.getChanges(IRDFPropertyValueChange.class)) {
			
			// A change of ofType has its new type URL checked; getPropertyUri must be non-null
			// here because equals is called on it.
			if (propertyChange.getPropertyUri().equals(RRMRequirements.ofType.getURI())) {
				validateOfType(changes, propertyChange.getFrom(), propertyChange.getTo(), errors);
			} else if (propertyChange.getPropertyUri().equals(RDF.type.getURI())) {
				validateType(propertyChange.getFrom(), propertyChange.getTo(), errors);
			}
			
		}
		
		// Maps each requirement type URL to a map of attribute definition URL to Attribute; it
		// stays empty when the diff has no attribute changes.
		HashMap<String,HashMap<String,Attribute>> attributeMap = new HashMap<String,HashMap<String,Attribute>>();
		boolean readInTypes = false;
		List<String> specifiedAttributes = new ArrayList<String>();
		
		for (IRequirementAttributePropertyChange propertyChange : changes.getChanges(IRequirementAttributePropertyChange.class)) {
			// The types are read only on the first attribute change, so a diff without attribute
			// changes triggers no type lookups at all.
			if(readInTypes==false){
				
					attributeMap = new HashMap<String,HashMap<String,Attribute>>();
					
					// The types come from the updated model, so they are the ofType values as they
					// stand after the change.
					Model model = changes.getUpdatedResource();
		
					Resource resource = model.getResource(changes.getResourceUri());
					
					IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
					
					try {
							// A failure here is only logged and may leave the map partial or
							// empty; validateAttribute then finds no Attribute and skips the value
							// checks.
							readRequirementTypes(context, httpClient, resource, attributeMap, errors);
					} catch (UnexpectedResponseException e) {
						RequirementService.logger.error(e);
					}catch (Exception e) {
						RequirementService.logger.error(e);
					}
					//we only do this it the update contains attribute changes
					readInTypes = true;
			}
			
			// Each attribute change is validated against the same map, which is shared across the
			// loop.
			validateAttribute(changes, propertyChange.getPropertyUri(), propertyChange.getFromStatements(), propertyChange.getToStatements(),errors,attributeMap);
			
			//collect the attributes which were given a value
			if(propertyChange.getPropertyUri()!=null && propertyChange.getFirstToStatment()!=null){
				specifiedAttributes.add(propertyChange.getPropertyUri());
			}
		}
		
	}
	private void validateMandatoryAttributes(HashMap<String, HashMap<String, Attribute>> attributeMap, List<String> specifiedAttributes,
			List<ValidationError> errors) {
		
		//Check for mandatory attributes which have not been specified
		Iterator<String> iterator = attributeMap.keySet().iterator();
		while (iterator.hasNext()) {
			String typeURL = iterator.next();
			
			HashMap<String, Attribute> attributes = attributeMap.get(typeURL);
			Iterator<String> iterator2 = attributes.keySet().iterator();
			while (iterator2.hasNext()) {

				String attributeDefURL = iterator2.next();
				
				if(attributeDefURL!=null && !specifiedAttributes.contains(attributeDefURL)){
					Attribute attribute = attributes.get(attributeDefURL);
					if(attribute!=null){
						Resource attributeResource = attribute.getAttributeDefinition();
						if(attributeResource!=null){
							if(attributeResource.hasProperty(RRMType.mandatory)){
								Statement mandatory = attributeResource.getProperty(RRMType.mandatory);
								if(mandatory.getBoolean()){
									String title = "";
									if(attributeResource.hasProperty(RRMType.title)){
										title = attributeResource.getProperty(RRMType.title).getString();
									}
									addError(errors, new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_1, title,attributeDefURL)));
								}
							}
						}
					}
				}
				
			}
		}
		
	}
	/**
	 * Checks one attribute change in a fixed order: it needs a definition URL, rejects system
	 * attributes, resolves the definition, checks multiplicity, and then checks each new value
	 * against the range type of the first requirement type in attributeMap that declares the
	 * attribute. Each failing step adds one error and returns.
	 */
	private void validateAttribute(IResourceDiffDescriptor changes,
			String attrDefURL, List<Statement> fromStatements,List<Statement> toStatements, List<ValidationError> errors,HashMap<String,HashMap<String,Attribute>> attributeMap) {
		
		//	Check there is actually an attribute definition in the model
		if (attrDefURL == null) {
			// A change with no definition URL gets this error and no further checks.
			addError(
					errors,
					new RequirementValidationError(
							ServerMessages.RequirementChangeValidator_3));
			return;
		}
	
		try {
			// System attributes may not be set through an attribute change; the message quotes the
			// first new value, so when a system attribute has no new values, get(0) throws and the
			// catch below reports it.
			boolean isSystemProperty = isSystemProperty(attrDefURL);
			if (isSystemProperty) {
				addError(
						errors,
						new RequirementValidationError(
								NLS.bind(ServerMessages.RequirementChangeValidator_4, attrDefURL, toStatements.get(0).getObject().toString()))); //$NON-NLS-1$
				return;
			}
		} catch (Exception ex) {
			// Any exception from the system-attribute check becomes an error carrying its message,
			// and checking of this attribute stops.
			addError(
					errors,
					new RequirementValidationError(
							NLS.bind(ServerMessages.RequirementChangeValidator_6, ex
									.getLocalizedMessage()))); //$NON-NLS-1$
			return;
		}
	
		try {
			Resource attributeDefinition = null;
			WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
			try{
				// A definition unknown to the project type system gives a generic error and ends
				// the checks for this attribute.
				attributeDefinition = projectTypeSystem.getTypeResource(attrDefURL, context);
				wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(context, new RequirementServiceInternal(), attributeDefinition);
				
			}catch (Exception e) {
				//the attribute or its type is not known by the project type system
				addError(errors,new RequirementValidationError(ServerMessages.RequirementChangeValidator_7)); 
				return;
			}
			// The multiplicity check uses the type system directly and runs even when attributeMap
			// has no entry for this attribute.
			validateValidMultiAttribute(attrDefURL, toStatements, errors);
			boolean wellKnownAttribute = (wellKnownAttributeDefinition != null);
		
			// When several requirement types declare the attribute, which one is used depends on
			// HashMap iteration order, because the loop breaks after the first match.
			Iterator iterator = attributeMap.keySet().iterator();
			while (iterator.hasNext()) {
				String requirementTypeUrl = (String) iterator.next();
				
				HashMap<String, Attribute> attMap = attributeMap.get(requirementTypeUrl);
				Attribute attribute = attMap.get(attrDefURL);
				// Types that do not declare this attribute are skipped; if none declares it, no
				// value checks run.
				if (attribute == null) {
					continue;
				}
				
				Resource attDef = attribute.getAttributeDefinition();
				// getAttributeDefinition yields null when the URL is outside the configured
				// front-side URL or its lookup failed.
				if (attDef == null) {
					addError(errors,new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_8, attrDefURL))); //$NON-NLS-1$
					return;
				}
				
				// A definition without a range gives null here, and the getURI call below then
				// throws inside the try, which reports error 9.
				Resource rangeResource = attribute.getRangeResource();
				
				WellKnownAttributeType wellKnownAttributeType= null;
				boolean wellKnownType = false;
				try{
					// Resolves the range to decide whether it is a well-known type such as Integer
					// or Date; any failure reports error 9 and stops.
					Resource attributeTypeResource = projectTypeSystem.getTypeResource(rangeResource.getURI(),context);
					wellKnownAttributeType = projectTypeSystem.getWellKnownAttributeType(context, new RequirementServiceInternal(), attributeTypeResource);
					wellKnownType = (wellKnownAttributeType != null);
				}catch (Exception e) {
					addError(errors,new RequirementValidationError(ServerMessages.RequirementChangeValidator_9)); 
					return;
				}
				
				// Resolves the same range URI again through the Attribute, which also stores the
				// result in that Attribute.
				Resource attributeTypeResource = attribute.getAttributeType(rangeResource);
	
				// Collects the allowed enum entry URIs as map keys; Seq indices are 1-based, so a
				// Seq of three entries is read at indices 1, 2 and 3.
				HashMap<String,Object> enumMap = new HashMap<String, Object>();
				if(attributeTypeResource.hasProperty(RRMType.enumEntries)){
					Statement property = attributeTypeResource.getProperty(RRMType.enumEntries);
					Seq enumSeq = property.getSeq();
					if(enumSeq!=null){
						for (int i = 1; i <= enumSeq.size(); i++) {
							Resource resource = enumSeq.getResource(i);
							enumMap.put(resource.getURI(), new Object());
						}
					}
				}
				
				// Every new value is checked, with this precedence: a well-known type other than
				// ArtifactFormats, then enum entries, then a custom valueType.
				for (Statement toStmt : toStatements) {
					// TODO should we create errors here as opposed to a warning
					//check to see if the attribute is associated with a well known value-type (Strings,Numbers,Dates,Enumerated Types,Resource Types  etc..)
					if (wellKnownType && !WellKnownAttributeType.ArtifactFormats.equals(wellKnownAttributeType)) {
						validateWellKnownAttributeType(errors, wellKnownAttributeType, toStmt);
					} else if (attributeTypeResource != null) {
						if (attributeTypeResource.hasProperty(RRMType.enumEntries)) {
							//this is an enum so check that the value is a valid URI of an enum
							validateEnumValue(errors, attributeTypeResource,
									toStmt, enumMap);
						} else if (attributeTypeResource.hasProperty(RRMType.valueType)) {
	
							// Only the first valueType statement is used if several exist.
							StmtIterator stmtIterator = attributeTypeResource.listProperties(RRMType.valueType);
							Statement valueTypeStatement = stmtIterator.next();
							wellKnownAttributeType = WellKnownAttributeType.findWellKnownAttributeTypeByResource((Resource) valueTypeStatement.getObject());
	
							//an attribute with a custom value-type could have a max and/min value
							if (validateWellKnownAttributeType(errors,wellKnownAttributeType, toStmt)) {
								validateMinAndMaxValues(errors,attributeTypeResource, wellKnownAttributeType, toStmt);
							}
						}
					}
				}
				// only the first requirement type defining the attribute is used
				break;
			}
	
		} catch (JenaException jex) {
			// Jena errors are logged and reported with the attribute URL, the exception class and
			// its message.
			RequirementService.logger.error(jex);
			addError(
					errors,
					new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_12, new String[] {attrDefURL,
							jex.getClass().toString(), jex.getLocalizedMessage()}))); //$NON-NLS-1$
		}
	}
	/**
	 * Runs only when more than one new value is given; a definition without a multiValued property
	 * counts as single-valued and gets an error. Lookup failures are only logged.
	 */
	private void validateValidMultiAttribute(String attrDefURL,List<Statement> toStatements,List<ValidationError> errors ){
		if(toStatements!=null && toStatements.size() >1){
			boolean isMultiValued = false;
			try {
				Resource attributeDefinition = projectTypeSystem.getAttributeDefinition(context, attrDefURL);
				Statement property = attributeDefinition.getProperty(RRMType.multiValued);
				if(property!=null){
					isMultiValued =property.getBoolean();
				}
				if(!isMultiValued){
					addError(errors,
							new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_30, attributeDefinition))); //$NON-NLS-1$	
				}
			} catch (Exception e) {
				RequirementService.logger.error(e);
			} 
			
		}
		
	
	}
	/**
	 * checks to see if an attribute is a system property
	 * 
	 * @param attrDefURL
	 * @return true if the attribute is a system attribute
	 * @throws Exception
	 */
	protected boolean isSystemProperty(String attrDefURL) throws Exception {
		// Delegates to the project type system; being protected, subclasses can change which
		// attributes count as system ones.
		return projectTypeSystem.isSystemAttribute(attrDefURL, context);
	}

	private void validateListItemValue(RDFDatatype datatype, Object to, List<ValidationError> errors) {
		if (!TypeChangeValidator.isDataTypeValid(datatype.getURI())) {
			addError(
					errors,
					new PropertyValidationError(RDF.value, to
							.toString()));
			return;
		}
		if (!datatype.isValidValue(to)) {
			addError(
					errors,
					new PropertyValidationError(RDF.value, to
							.toString()));
		}
	}
	/**
	 * For each ofType value on the resource, looks up the type and adds one Attribute per
	 * hasAttribute target under that type's URL. The Attribute objects are created without
	 * fetching anything; their definitions load on first use.
	 */
	private void readRequirementTypes(
			IInternalHttpServiceExecutionContext context,
			IHttpClientWrapperService httpClient,
			Resource requirmentModelResource,
			HashMap<String,HashMap<String,Attribute>> attributeMap,
			List<ValidationError> errors) throws UnexpectedResponseException, IOException, Exception {

		StmtIterator requirementsTypes = requirmentModelResource.listProperties(RRMRequirements.ofType);

		Statement s;
		while (requirementsTypes.hasNext()) {
			s = requirementsTypes.nextStatement();
			String typeUrl = s.getObject().toString();
			
			// An unknown type is skipped without an error, and a type with no attributes gets no
			// map entry.
			Resource typeResource = projectTypeSystem.getTypeResource(typeUrl,context);
			if(typeResource!=null){
				StmtIterator attributeStatements = typeResource.listProperties(RRMType.hasAttribute);
				while(attributeStatements.hasNext()){
					s = attributeStatements.nextStatement();
					String attributeURL = s.getObject().toString();
					HashMap<String,Attribute> attributes = attributeMap.get(typeUrl);
					if(attributes==null){
						attributes =  new HashMap<String,Attribute>();
						attributeMap.put(typeUrl, attributes);
					}
					// A duplicate hasAttribute entry keeps the Attribute already stored.
					Attribute existingAttribute = attributes.get(attributeURL);
					if(existingAttribute == null){
						// The Attribute receives the caller's error list.
						Attribute att = new Attribute(context,attributeURL,projectTypeSystem,errors);
						attributes.put(attributeURL, att);
					}
				}
			}
			
		}

		
	}
	/**
	 * Single point through which every error in this class is recorded.
	 */
	private void addError(List<ValidationError> errors, ValidationError newError) {
		errors.add(newError);
	}
	
	/**
	 * Looks up the new ofType value through getAttributeDefinition and accepts it when the
	 * returned resource's model contains any resource typed as ObjectType; a null model or no such
	 * resource adds an error.
	 */
	private void validateOfType(IResourceDiffDescriptor changes, String from, String to, List<ValidationError> errors) {
		try {
			Model model = projectTypeSystem.getAttributeDefinition(context, to).getModel();
			if (model != null) {
				ResIterator linkResources = model.listResourcesWithProperty(RDF.type, RmType.ObjectType.getResource());
				boolean isObjectType = linkResources.hasNext();
				if (!isObjectType) {
					addError(errors,new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_16, to))); //$NON-NLS-1$
				}
			} else {
				addError(errors,new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_17, to))); //$NON-NLS-1$	
			}
		} catch (UnexpectedResponseException ure) {
			// A 401 response is rethrown unchecked, so the authentication failure leaves
			// validateChanges instead of becoming a validation error; other response codes become
			// errors.
			if (ure.getErrorCode() == 401) {
				//TODO: throwing a RuntimeException is bad
				throw new RuntimeException(ure);
			}
			addError(errors,new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_18, 
					new String[] {to, ure.getClass().toString(), ure.getLocalizedMessage()}))); //$NON-NLS-1$
		} catch (Exception e) {
			addError(errors,new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_18,  
					new String[] {to, e.getClass().toString(), e.getLocalizedMessage()}))); //$NON-NLS-1$
		}
	}
	
	/**
	 * Accepts the value only when it is a resource whose URI is a key of enumMap; otherwise it
	 * adds one error naming the value and returns false.
	 */
	private boolean validateEnumValue(List<ValidationError> errors, Resource attributeTypeResource, Statement toStatement,
			 HashMap<String, Object> enumMap) {
		
		
		boolean enumMatch = false;
		com.hp.hpl.jena.rdf.model.Resource resource2 = toStatement.getResource();
		String specifiedEnumValue = "";
		if(resource2!=null){
			specifiedEnumValue = resource2.getURI();
			if (specifiedEnumValue!=null) {
				enumMatch = enumMap.get(specifiedEnumValue)!=null;
			}
		}
		if (!enumMatch) {
			addError(errors,new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_22, specifiedEnumValue)));
		}
		
		return enumMatch;
	}
	
	/**
	 * Checks one new value against a well-known type using its lexical form, which is the URI for
	 * resource values and the string for literals. Types not listed in the switch pass unchanged,
	 * and one error is added per failing value.
	 */
	private boolean validateWellKnownAttributeType(List<ValidationError> errors, WellKnownAttributeType wellKnownAttributeType, Statement toStatement) {
		
		String literalValue ="";
		Resource resourceValue = null;
		if(toStatement.getObject().isResource()){
			resourceValue = toStatement.getObject().asResource(); 
			literalValue = resourceValue.getURI();
		}else{
			literalValue = toStatement.getString();
		}
		
		boolean validated = true;
		
		switch (wellKnownAttributeType) {
		case Integer:
			// XSDint is limited to 32-bit values, so "42" passes while "3000000000" or "4.2"
			// fails.
			boolean validInteger = XSDDatatype.XSDint.isValid(literalValue);
			validated =  validInteger;
			break;
		case Float:
			boolean validFloat = XSDDatatype.XSDfloat.isValid(literalValue);
			validated =  validFloat;
			break;
		case String:
			validated =  validateRmXhtml(errors, literalValue);
			break;
		case Date:
			boolean validDate = XSDDatatype.XSDdate.isValid(literalValue);
			validated =  validDate;
			break;
		case Time:
			boolean validTime = XSDDatatype.XSDtime.isValid(literalValue);
			validated =  validTime;
			break;
		case DateTime:
			boolean validDateTime = XSDDatatype.XSDdateTime.isValid(literalValue);
			validated =  validDateTime;
			break;
		case Boolean:
			boolean validBoolean = XSDDatatype.XSDboolean.isValid(literalValue);
			validated =  validBoolean;
			break;
		case Duration:
			boolean validDuration = XSDDatatype.XSDduration.isValid(literalValue);
			validated =  validDuration;
			break;
		
		case User:
			String userVal = "";
			if(resourceValue!=null){
				userVal = resourceValue.getURI();
			}else{
				userVal = literalValue;
			}
			// With strict user checking the value must resolve to a known user; see validateUser
			// for the lenient mode.
			validated = validateUser(errors,userVal);
			break;
		}
		if (!validated) {
			addError(
					errors,
					new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_25, wellKnownAttributeType.name(), literalValue))); //$NON-NLS-1$
	
		}
		return validated;
	}
	
	/**
	 * Only Integer, Float, Date and DateTime have bound validators, so values of other types pass
	 * unchecked. Bounds are inclusive: with minValue 1 and maxValue 10, the value 10 passes and 11
	 * fails. Max is checked only if min passed, so at most one error is added.
	 */
	private boolean validateMinAndMaxValues(List<ValidationError> errors, Resource attributeTypeResource,
			WellKnownAttributeType wellKnownAttributeType, Statement toStatement) {
		boolean validated = true;
		
		MinMaxValueValidator minMaxValueValidator = minMaxValueValidators.get(wellKnownAttributeType.getResource().getURI());
		if (minMaxValueValidator != null) {
			String literalValue ="";
			String minValue ="";
			String maxValue ="";
			Resource resourceValue = null;
			if(toStatement.getObject().isResource()){
				resourceValue = toStatement.getObject().asResource(); 
				literalValue = resourceValue.getURI();
			}else{
				literalValue = toStatement.getString();
			}
			
			// TODO validate -Infinity, Infinity and Numbers on min and max value
			if (attributeTypeResource.hasProperty(RRMType.minValue)) {
				// The bound is read as the literal's Java value and turned back into a string for
				// the validator to parse.
				minValue = attributeTypeResource.getProperty(RRMType.minValue).getLiteral().getValue().toString();
				validated =  minMaxValueValidator.validateAgainstMin(minValue, literalValue);
			}
			if (validated && attributeTypeResource.hasProperty(RRMType.maxValue)) {
				maxValue = attributeTypeResource.getProperty(RRMType.maxValue).getLiteral().getValue().toString();
				validated =  minMaxValueValidator.validateAgainstMax(maxValue, literalValue);
			}
			
			if (!validated) {
				
				addError(
						errors,
						new RequirementValidationError(NLS.bind(ServerMessages.RequirementChangeValidator_26, 
								new Object[] {wellKnownAttributeType.name(), literalValue, minValue, maxValue}))); //$NON-NLS-1$
				
			}
		}
		return validated;
	}
	
	/**
	 * A user counts as valid when the lookup returns a model; any exception is treated as not
	 * found. In lenient mode a user who is not found is logged as a warning and accepted if the
	 * value parses as a URL.
	 */
	private boolean validateUser(List<ValidationError> errors,
			String userUri) {
		boolean validated = false;
	
		try {
			Model userModel = jazzUsers.getJazzUserAsModel(context, null, userUri);
			if (userModel != null) {
				// we found a user - so we're active
				validated = true;
			}
		} catch (Exception e) {
		}
		//not strictly validating user so log a warn and modify return value
		if(!this.validateUsers && !validated){
			String uri ="";
			// A null URI becomes the empty string, which fails the URL parse below.
			if(userUri!=null){
				uri = userUri;
			}
			RequirementService.logger.warn(NLS.bind(ServerMessages.RequirementChangeValidator_25, "User", uri));
			validated = true;
			try{
				URL url = new URL(uri);
				
			}catch (MalformedURLException mfe) {

				validated = false;
			}
			
		}
		
		return validated;
	}
	
	private boolean validateRmXhtml(List<ValidationError> errors,
			String valueString) {
		return true;
	}
	
	/**
	 * Records an error when rdf:type is set to the artifact type over a different, non-null
	 * earlier type; the new value must be non-null because equals is called on it.
	 */
	private void validateType(String from, String to, List<ValidationError> errors) {
		if (to.equals(RRMRequirements.artifactType.toString()) && from != null && from != to)
			addError(errors,new PropertyValidationError(RDF.type, from, to));
	}
	
	
	/**
	 * Each method returns true when the literal lies within the bound, inclusive; both arguments
	 * are lexical forms that the implementation parses.
	 */
	private static interface MinMaxValueValidator {
		boolean validateAgainstMin(String minValue, String literalValue);
		boolean validateAgainstMax(String maxValue, String literalValue);
	};
	
	/**
	 * Maps a well-known type's resource URI to its bound validator; it is filled once by the
	 * static initializer below and only read afterwards.
	 */
	private static Map<String, MinMaxValueValidator> minMaxValueValidators = 
			new HashMap<String, RequirementChangeValidator.MinMaxValueValidator>();
	static {
		
		minMaxValueValidators.put(WellKnownAttributeType.Integer.getResource().getURI(), new MinMaxValueValidator() {
			
			public boolean validateAgainstMax(String maxValue, String literalValue) {
				// Both strings are parsed as xsd:int and compared as ints.
				if (((Integer) XSDDatatype.XSDint.parse(maxValue)).intValue() >=((Integer) XSDDatatype.XSDint.parse(literalValue )).intValue()) {
					return true;
				}
				return false;
			}
			
			public boolean validateAgainstMin(String minValue, String literalValue) {
				if (((Integer) XSDDatatype.XSDint.parse(minValue )).intValue() <= ((Integer) XSDDatatype.XSDint.parse(literalValue) ).intValue()) {
					return true;
				}
				return false;
			}
			
		});
		minMaxValueValidators.put(WellKnownAttributeType.Float.getResource().getURI(), new MinMaxValueValidator() {
			
			public boolean validateAgainstMax(String maxValue, String literalValue) {
				// Both strings are parsed as xsd:float and compared as floats.
				if (((Float) XSDDatatype.XSDfloat.parse(maxValue)).floatValue() >=((Float) XSDDatatype.XSDfloat.parse(literalValue)).floatValue()) {
					return true;
				}
				return false;
			}
			
			public boolean validateAgainstMin(String minValue, String literalValue) {
				if (((Float) XSDDatatype.XSDfloat.parse(minValue)).floatValue() <= ((Float) XSDDatatype.XSDfloat.parse(literalValue)).floatValue()) {
					return true;
				}
				return false;
			}
			
		});
	
		// Shared by Date and DateTime; it parses both strings with the given XSD type and compares
		// them as epoch milliseconds of the resulting calendars.
		class DateTimeValueValidator implements MinMaxValueValidator {
			private XSDDatatype dateDataType;
			
			DateTimeValueValidator(XSDDatatype dateDataType) {
				this.dateDataType = dateDataType;
			}
			
			public boolean validateAgainstMax(String maxValue, String literalValue) {
				if (((XSDDateTime) dateDataType.parse(maxValue)).asCalendar().getTimeInMillis() >= ((XSDDateTime) dateDataType.parse(literalValue)).asCalendar().getTimeInMillis()) {
					return true;
				}
				return false;
			}
			
			public boolean validateAgainstMin(String minValue, String literalValue) {
				if (((XSDDateTime) dateDataType.parse(minValue)).asCalendar().getTimeInMillis() <= ((XSDDateTime) dateDataType.parse(literalValue)).asCalendar().getTimeInMillis()) {
					return true;
				}
				return false;
			}
			
		}
		
		minMaxValueValidators.put(WellKnownAttributeType.Date.getResource().getURI(), new DateTimeValueValidator(XSDDatatype.XSDdate));
		minMaxValueValidators.put(WellKnownAttributeType.DateTime.getResource().getURI(), new DateTimeValueValidator(XSDDatatype.XSDdateTime));
	}
	
	/**
	 * Lazily resolves one attribute definition and its range type through the project type system;
	 * it is created in readRequirementTypes and holds the caller's error list.
	 */
	private class Attribute {
		private IInternalHttpServiceExecutionContext context;
		public String attributeURL = null;
		public Resource attributeDefinitionResource = null;
		public Resource attributeTypeResource = null;
		private final IProjectTypeSystem projectTypeSystem;
		private final List<ValidationError> errors;
		
		public Attribute(IInternalHttpServiceExecutionContext context, String attributeURL,IProjectTypeSystem projectTypeSystem,List<ValidationError> errors) {
			this.context = context;
			this.attributeURL = attributeURL;
			this.projectTypeSystem = projectTypeSystem;
			this.errors = errors;
		}
	
		/**
		 * Fetches the definition on first call, but only when the URL starts with the configured
		 * front-side URL. A null result is not cached, so later calls retry the lookup, and
		 * failures are only logged.
		 */
		public Resource getAttributeDefinition() {
			if (this.attributeDefinitionResource == null && this.attributeURL != null) {
				try {
					// we're only retrieving the RM resource
					if (this.attributeURL != null && this.attributeURL.startsWith(Config.getInstance().getRDMFrontSideURL())) {
							
						this.attributeDefinitionResource = projectTypeSystem.getTypeResource(attributeURL,context);
						
						// TODO need to be able to effectively deal with range
						// which is subclass of Resource
						if (this.attributeDefinitionResource.hasProperty(RRMType.range)) {
							Statement range = this.attributeDefinitionResource.getProperty(RRMType.range);
						}
						if (this.attributeDefinitionResource.hasProperty(RRMType.defaultValue)) {
							Statement defaultValue = this.attributeDefinitionResource.getProperty(RRMType.defaultValue);
						}
						if (this.attributeDefinitionResource.hasProperty(RRMType.mandatory)) {
							Statement mandatory = this.attributeDefinitionResource.getProperty(RRMType.mandatory);
						}
					}
				} catch (UnexpectedResponseException e) {
					RequirementService.logger.error(e);
				} catch (Exception e) {
					RequirementService.logger.error(e);
				}
			}
			return this.attributeDefinitionResource;
		}
		
		/**
		 * Returns the range as a resource, or null when there is no definition or it has no range
		 * property.
		 */
		public Resource getRangeResource() {
			Resource attributeDefinition = getAttributeDefinition();
			if (attributeDefinition != null && attributeDefinition.hasProperty(RRMType.range)) {
				Statement range = attributeDefinition.getProperty(RRMType.range);
				// TODO this can't be asssumed to support ranges with Literal
				// types
				return range.getResource();
			}
			return null;
		}
		
		/**
		 * Looks up the range URI on every call and stores the result; with a null range or a
		 * failed lookup it returns the previously stored value, which is null at first.
		 */
		public Resource getAttributeType(Resource rangeResource) {
			if (rangeResource != null) {
				String attributeTypeURI = rangeResource.getURI();
		
				try {
					attributeTypeResource = projectTypeSystem.getTypeResource(attributeTypeURI,context);
				} catch (UnexpectedResponseException e) {
					RequirementService.logger.error(e);
				} catch (Exception e) {
					RequirementService.logger.error(e);
				}
		
			}
			return attributeTypeResource;
		}
	}
	
}
