/*
 * Turns RQL field values and format operations into SPARQL triple patterns, each added to a new
 * SparqlFragment. visitFieldValue emits type, attribute-value and resource-context triples for an
 * object or one of its fields. visitFormatOp splits its operand into artifact formats and MIME
 * types, then emits artifact-format and wrapped-resource MIME type patterns plus a FILTER joining
 * them, inverted when the operator is negated. Both methods read the environment, resource context
 * and cross-project flag from the GenContext. They also share the varGen and typeModel fields they
 * use but do not declare, so the variable names they generate depend on earlier calls on the same
 * generator.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.SparqlOptimiser;
import com.ibm.rdm.rql.expr.op.FormatOp;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.MapValue;
import com.ibm.rdm.rql.expr.value.Value;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.ArrayList;
import java.util.List;

public class SparqlRqlVisitorWithDenormalisation extends SparqlRqlVisitor {

	protected SparqlRqlVisitorWithDenormalisation() {
		super();
	}		
	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.views.execution.sparql.SparqlRqlVisitor#visitFieldValue(com.ibm.rdm.rql.expr.visitor.Context, com.ibm.rdm.rql.expr.value.FieldValue)
	 */
	@Override
	public SparqlFragment visitFieldValue(Context context, FieldValue fieldValue){

		// The context must be a GenContext; any other Context type fails here with a
		// ClassCastException.
		GenContext genContext = (GenContext)context;
		
		SparqlFragment sparql = new SparqlFragment ();
		String fieldName = fieldValue.getName ();
		sparql.setField (fieldName);
		
		String object = fieldValue.getObject ();

		String indent = "  ";
		
		sparql.setOptional(fieldValue.isOptional());
		
		//
		// Mark the use of a top level object with its resource context.
		// 
		String topLevelObject = genContext.getEnv().getTopLevelObject();
		// The top level object gets its resource context triple here, before the null check below,
		// so a null object is skipped here.
		if (object != null && object.equals (topLevelObject)) {
			String resourceContext = genContext.getResourceContext();
			if (!genContext.isCrossProject()) {
				sparql.append("  ?" + object + " jfs:resourceContext <" + resourceContext + "> .\n");
			}
		}
				
		// A FieldValue with no field stands for the object itself, such as ?req, rather than for
		// one of its attributes.
		boolean isObject = fieldValue.getField() == null;
		if (isObject) {
			// With neither a field nor an object, the fragment carries only the field name and
			// optional flag and has no triples.
			if (object == null) {
				return sparql;
			}
			
			boolean unconstrainedLinkedObject = fieldValue.isUnconstrainedLinkedObject();
			
			//
			// Just add the type criteria for the object
			//
			if (!unconstrainedLinkedObject) {
				sparql.append(indent + "?" + object + " rdf:type " + objType(object) + " .\n");
			}
			return sparql;
		}
		
		String appliesToObjectType = fieldValue.getType ();
		// A non-null type marks the retired % operator, so generation always stops here.
		if (appliesToObjectType != null) {
			throw new RuntimeException ("The % operator is no longer supported");
		}
		else {

			String objVar = "?"+object;
			// For object "req" and an attribute whose URL is U, the next lines emit "?req <U> ?v",
			// where ?v comes from getValueVariable.
			AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(fieldValue, context);
			
			String valuePred = getUnderlyingValuePredicate(fieldValue, context);
			
			String subject = "?"+object;
			String predicate = "<"+ad.getUrl()+">";
			String obj = getValueVariable(genContext, fieldValue);

			// Add the triple that will be used to match the value
			sparql.append(indent + subject + " " + predicate + " " + obj + " .\n");
			
			// For physical definitions the value variable is mapped to its attribute definition in
			// varGen, so later code can look up the definition from the variable name.
			if (ad.isPhysicalAttributeDefinition()) {
				
				if (ad.getType() != null) {
					String valVar = getValueVariable(genContext, fieldValue);					
					varGen.setAttributeDefinition(valVar, ad);
				}

				// introduce the criteria on the object type
				sparql.append(indent + objVar + " rdf:type " + objType (objVar) + " .\n");
			}

			// Tag the object with its resource context so that it only
			// matches objects in this resource.
			// (Only do this if in the same project as the resource context)
			if (!genContext.isCrossProject()) {
				sparql.append(indent + objVar + " jfs:resourceContext <"
					+ genContext.getResourceContext() + "> .\n");
			}

			// When the attribute has an underlying value predicate, a second triple chains the
			// value variable to the underlying value variable.
			if (valuePred != null) {
				sparql.append(indent + getValueVariable(genContext, fieldValue) + " " + valuePred
					  + " " + getUnderlyingValueVariable(context, fieldValue) + " .\n");
			}
			
		}

		return sparql;
	}
	
	

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.views.execution.sparql.SparqlRqlVisitor#visitFormatOp(com.ibm.rdm.rql.expr.visitor.Context, com.ibm.rdm.rql.expr.op.FormatOp)
	 */
	@Override
	public SparqlFragment visitFormatOp(Context context, FormatOp formatOp) {
		GenContext genContext = (GenContext)context;
	
		SparqlFragment sparql = new SparqlFragment ();
		String e1 = formatOp.getE1AsString ();
		sparql.setField (e1);

		String varName = e1.toString();
		Var var = ((GenContext)context).getEnv().getVar (varName);
		FieldValue varValue = (FieldValue)var.getValue();
		// A variable with no bound value cannot be formatted, so this is reported as an error.
		if (varValue == null) {
			throw new RuntimeException (Messages.SparqlRqlVisitor_100+varName);
		}
		
		MapValue e2 = new MapValue (context, formatOp.getModel (), (Resource)formatOp.getE2 ());
		// Each flattened value is rendered by this visitor and must come back as a double-quoted
		// literal, for example "\"Collection\"". Any unquoted rendering throws.
		List<Value> values = e2.flatten ();

		List<RRMType.ArtifactFormats> artifactFormats = new ArrayList<RRMType.ArtifactFormats>();
		List<String> mimeTypes = new ArrayList<String>();

		for (Value value : values) {
			String v = value.accept (context, this).toString ();
			if (!(v.startsWith ("\"") && v.endsWith ("\""))) {
				throw new RuntimeException (Messages.SparqlRqlVisitor_104+v);
			}
			v = v.substring (1, v.length ()-1);
			
			RRMType.ArtifactFormats af = null;
			// valueOf throws for names that are not enum constants. The exception is swallowed so
			// the value can be tried as a MIME type instead.
			try {
				af = RRMType.ArtifactFormats.valueOf (v);
			} catch (IllegalArgumentException ex) {
			}
			if (af != null) {
				artifactFormats.add (af);
			}
			else {
				// Only values containing a slash, such as "text/plain", count as MIME types. A
				// value that is neither a format nor contains a slash is silently dropped.
				if (v.indexOf ("/") >= 0) {
					mimeTypes.add (v);
				}
			}
			
		}

		String resourceContext = genContext.getResourceContext();
		if (!genContext.isCrossProject()) {
			sparql.append("  ?" + e1 + " jfs:resourceContext <" + resourceContext + "> .\n");
		}

		// The graph prefix is used only when graph optimisation is on. generateGraphId returns the
		// same id every time for a given object.
		String graph = (SparqlOptimiser.graphOptimisationEnabled) ? varGen.generateGraphId(e1)+" " : "";

    	// Fast path: exactly one format, Collection, with no MIME types and no negation. It
    	// becomes a fixed triple with no format variable and no FILTER.
    	boolean searchForCollections = (artifactFormats.size() == 1) && artifactFormats.get (0).equals (RRMType.ArtifactFormats.Collection) && 
  			 (mimeTypes.size () == 0)
  		 	&& !formatOp.isNot();

    	if (searchForCollections) {
      		String objVar = "?" + e1;
      		String predicate = "<http://www.ibm.com/xmlns/rdm/types/ArtifactFormat>";
      		sparql.append(graph + "  " + objVar + " " + predicate + " <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#Collection> .\n");
      		sparql.append(graph + "  " + objVar + " rdf:type " + objType (objVar) + " .\n");

			if (!genContext.isCrossProject()) {
				sparql.append("  ?" + e1 + " jfs:resourceContext <" + resourceContext + "> .\n");
			}
			
      		return sparql;
		}

		// The counter is kept per prefix: for variable "a" the first call gives "a_fv1" and the
		// next gives "a_fv2".
		String artifactFormatVar = varGen.genVar (varName + "_fv");
		if ((artifactFormats.size() > 0) || formatOp.isNot() || (mimeTypes.size () > 0)) {
			// Under negation the format triple goes inside OPTIONAL instead of being required.
			if (formatOp.isNot()) {
				sparql.append ("OPTIONAL {\n");
			}

			String subject = "?" + e1;
	        String predicate = "<http://www.ibm.com/xmlns/rdm/types/ArtifactFormat>";
	        String obj = "?" + artifactFormatVar;
	        sparql.append ("  " + subject + " " + predicate + " " + obj + " .\n");	        

			if (formatOp.isNot()) {
				sparql.append ("} .\n");
			}
		}

		String mimeTypeVar = null;
		if (mimeTypes.size () > 0) {
			mimeTypeVar = varGen.genVar (varName + "_mtv");
			// The MIME triple is required only when the operator is not negated and the sole
			// format is WrapperResource. For example, formats [WrapperResource] with "text/plain"
			// gives a required triple, while no formats with "text/plain" gives an OPTIONAL one.
			boolean optional = formatOp.isNot () || (artifactFormats.size() != 1 || !artifactFormats.get (0).getName ().equals (RRMType.ArtifactFormats.WrapperResource.getName ()));
			if (optional) {
				sparql.append ("OPTIONAL {\n");
			}

	        sparql.append ("  ?" + e1 + " <http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceMimeType> ?"
	        	       + mimeTypeVar + " .\n");	        
	        
			if (optional) {
				sparql.append ("} .\n");
			}

		}
		
		if ((artifactFormats.size () > 0) || (mimeTypes.size () > 0)) {
			// Negation applies De Morgan's law: each equality becomes != and each disjunction
			// becomes &&.
			String orOp = formatOp.isNot () ? " && " : " || ";
			String eqOp = formatOp.isNot () ? " != " : " = ";
			sparql.setFilter (true);
			sparql.append ("  FILTER (");
			
			if (artifactFormats.size () > 0) {
				if (artifactFormats.size () > 1) {
					sparql.append ("(");
				}
				int i = 0;
				// Every format adds a comparison of the format variable with the ArtifactFormat
				// URI plus the enum's name. The comparisons are joined by orOp and put in brackets
				// when there are two or more.
				for (RRMType.ArtifactFormats artifactFormat : artifactFormats) {
					if (i++ > 0) {
						sparql.append (orOp);
					}
					sparql.append ("?" + artifactFormatVar + eqOp + "<");
					sparql.append ("http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#" + artifactFormat.getName ());
					sparql.append (">");
				}
				if (artifactFormats.size () > 1) {
					sparql.append (")");
				}

				if ((mimeTypes.size() > 0) && (artifactFormats.size () > 0)) {
					sparql.append (orOp);
				}

			}
			
			if (mimeTypes.size () > 0) {
				int i = 0;
				sparql.append ("(");
				// A MIME match means format = WrapperResource and the MIME variable equals one of
				// the types. Under negation this becomes format != WrapperResource, or the MIME
				// variable differs from every type.
				if (formatOp.isNot ()) {
					sparql.append ("?" + artifactFormatVar + " != <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#"
					           + RRMType.ArtifactFormats.WrapperResource.getName () + "> || ");
				}
				else {
					sparql.append ("?" + artifactFormatVar + " = <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat#"
					           + RRMType.ArtifactFormats.WrapperResource.getName () + "> && ");					
				}

				if (mimeTypes.size () > 1) {
					sparql.append ("(");
				}
				
				for (String mimeType : mimeTypes) {
					if (i++ > 0) {
						sparql.append (orOp);
					}
					sparql.append ("?" + mimeTypeVar + eqOp + "\"" + mimeType + "\"");
				}

				if (mimeTypes.size () > 1) {
					sparql.append (")");
				}
				
				sparql.append (")");
				
			}
			
			// This closing parenthesis belongs to the FILTER opened above.
			sparql.append (") .\n");
		}

 		// With no formats, no MIME types and no negation, the fragment holds only the
 		// resource-context triple, and even that is left out when the query is cross-project.
 		return sparql;
	}

}
