/*
 * Walks a parsed RQL query and fills the Env held by the GenContext. Each term registers its field
 * as a Var and counts a where or sort use. It also flags the field as constrained, optional, typed
 * or linked. The select clause is handed to a FetchPlanner. Every visit returns null, so the
 * results exist only in the Env, the FieldValues and the LinksOp names, and they must be in place
 * before anything reads them.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.op.BetweenOp;
import com.ibm.rdm.rql.expr.op.ExistsOp;
import com.ibm.rdm.rql.expr.op.FormatOp;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.InOp;
import com.ibm.rdm.rql.expr.op.IsOp;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.MatchesOp;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.MapValue;
import com.ibm.rdm.rql.expr.value.OrderedFieldValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.rql.expr.value.Value;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.List;

public class BuildEnvRqlVisitor extends DefaultRqlVisitor {

	/**
	 * Sets the inherited type model, so both FetchPlanner and enum checks use the caller's model.
	 */
	public BuildEnvRqlVisitor(IViewExecutionTypeModel typeModel) {
		this.typeModel = typeModel;
	}
	
	/*
	 * Marks the field as constrained unless it refers to a root object
	 * (i.e. has no simple field name).
	 */
	@Override
	public Object visitFieldValue(Context context, FieldValue fieldValue) {
		
		// A null simple name means the value is a root object, which stays unconstrained.
		String simpleFieldName = fieldValue.getSimpleFieldName();
		
		boolean isObject = simpleFieldName == null;
		
		if (!isObject) {
			fieldValue.setConstrained();
		}
		
		return null;
	}

	@Override
	public Object visitSelect(Context context, SelectExpr select) {
		
		GenContext genContext = (GenContext)context;
		// A new planner is created for each select, using this visitor's type model and the same
		// context.
		IFetchPlanner fetchPlanner = new FetchPlanner(typeModel, genContext);
		
		fetchPlanner.planFetch(select);

		return null;
	}
	
	
	@Override
	public Object visitIsOp(Context context, IsOp isOp) {
		Env env = ((GenContext)context).getEnv();
		
		//
		// Get field
		//
		String e1 = isOp.getE1AsString();
		
		//
		// Get types
		//
		MapValue types = new MapValue(context, isOp.getModel(), (Resource) isOp.getE2());
		
		// The Var is created only if absent. Repeated IS terms on one field therefore share one
		// FieldValue and raise its where count each time.
		Var var = env.getVar(e1.toString());
		if (var == null) {
			var = env.addVar(e1.toString(), new FieldValue(isOp.getModel(), isOp.getNode()));
		}
		var.incWhereUseCount(env);
		FieldValue value = (FieldValue) var.getValue();
		value.setTypes(types.keySet());
		value.setConstrained();

		
		return null;
	}
	
	@Override
	public Object visitFormatOp(Context context, FormatOp formatOp) {

		Env env = ((GenContext)context).getEnv();
		
		//
		// Get field
		//
		String e1 = formatOp.getE1AsString();
		
		Var var = env.getVar(e1.toString());
		if (var == null) {
			var = env.addVar(e1.toString(), new FieldValue(formatOp.getModel(), formatOp.getNode()));
		}
		var.incWhereUseCount(env);
		FieldValue value = (FieldValue) var.getValue();
		value.setConstrained();

		
		return null;
	}


	@Override
	public Object visitInOp(Context context, InOp inOp) {
		Env env = ((GenContext)context).getEnv();
		
		FieldValue field = inOp.getE1AsField();
		
		// Unlike IS and FORMAT, this registers the op's own field under its name without first
		// looking for an existing Var.
		Var var = env.addVar(field.getName(), field);
		var.incWhereUseCount(env);
		
		// Marks the field optional for NOT IN, the same as for NOT MATCHES, NOT EXISTS, negated
		// links and '!='.
		if (inOp.isNot()) {
			field.setOptional(true);
		}

		return null;
	}
	
	@Override
	public Object visitLinksOp(Context context, LinksOp linkOp) {
		GenContext genContext = (GenContext)context;
		Env env = genContext.getEnv();
		
		String from = linkOp.getFrom();
		// A new L-prefixed link name is stored on the op, and both ends and the link Var refer to
		// it.
		String link = varGen.genVar("L");
		
		linkOp.setLink(link);
		
		String to = linkOp.getTo();

		// Each end reuses the FieldValue already in the Env if there is one. Otherwise it gets a
		// new one whose object is the end's name. The link is then attached and the end registered
		// again, raising its where count.
		FieldValue fromField;
		Var fromVar = env.getVar(from);
		if (fromVar != null) {
			fromField = (FieldValue)fromVar.getValue();
		} else {
			fromField = new FieldValue(genContext.getModel());
			fromField.setObject(from);
		}		
		fromField.addLink(link);
		Var addedFromVar = env.addVar(from, fromField);
		addedFromVar.incWhereUseCount(env);
		
		FieldValue toField;
		Var toVar = env.getVar(to);
		if (toVar != null) {
			toField = (FieldValue)toVar.getValue();
		} else {
			toField = new FieldValue(genContext.getModel());
			toField.setObject(to);
		}		
		toField.addLink(link);
		Var addedToVar = env.addVar(to, toField);
		addedToVar.incWhereUseCount(env);
		
		FieldValue value;
		// The link Var is created the first time this name is seen. Its optional flag follows the
		// op's NOT, and the from and to names are recorded on its value.
		Var linkVar = env.getVar(link);
		if (linkVar == null) {
			value = new FieldValue(linkOp.getModel(), linkOp.getNode());
			linkVar = env.addVar(link, value );
		} else {
			value = (FieldValue)linkVar.getValue();
			if (value== null) {
				value = new FieldValue(linkOp.getModel(), linkOp.getNode());
			}
		}
		linkVar.incWhereUseCount(env);
		value.setOptional(linkOp.isNot());
		
		value.setFrom(from);
		value.setTo(to);
		
		return null;
	}
	
	@Override
	public Object visitGenericOp(Context context, GenericOp genericOp) {
		Env env = ((GenContext)context).getEnv();
		
		FieldValue field = genericOp.getE1AsField();
		Var var = env.addVar(field.getName(), field);
		var.incWhereUseCount(env);
		
		RDFNode e2 = genericOp.getE2();
		// A URI right-hand side gets its own 'ev' Var. Unlike in BETWEEN and MATCHES, that Var's
		// where count is not raised here.
		if (UriValue.isUriValue(e2.toString())) {
			env.addVar(varGen.getVar("ev", e2.toString()), Value.create(context, genericOp.getModel(), e2));
		}
		
		String op = genericOp.getOp();
		// The operator is negated first, so a NOT term is judged by the operator it becomes. If it
		// becomes '=', e2 is stored as the constrained value; if it becomes '!=', the field is
		// made optional.
		if (genericOp.isNot()) {
			op = SparqlRqlVisitor.notOp(op);
		}		
		
		if ("=".equals(op)) {
			field.setConstrainedValue(e2.toString());
		}
		if ("!=".equals(op)) {
			field.setOptional(true);
		}
		
		return null;
	}
	
	@Override
	public Object visitBetweenOp(Context context, BetweenOp betweenOp) {
		Env env = ((GenContext)context).getEnv();
		FieldValue field = betweenOp.getE1AsField();
		
		Var var = env.addVar(field.getName(), field);
		var.incWhereUseCount(env);
		
		RDFNode lower = betweenOp.getLower();
		
		// Each URI bound of the range gets an 'ev' Var and a where use; literal bounds add
		// nothing.
		if (UriValue.isUriValue(lower.toString())) {
			Var v = env.addVar(varGen.getVar("ev", lower.toString()), Value.create(context, betweenOp.getModel(), lower));
			v.incWhereUseCount(env);
		}
		
		RDFNode upper = betweenOp.getUpper();
		
		if (UriValue.isUriValue(upper.toString())) {
			Var v = env.addVar(varGen.getVar("ev", upper.toString()), Value.create(context, betweenOp.getModel(), upper));
			v.incWhereUseCount(env);
		}
		
		return null;
	}

	@Override
	public Object visitMatchesOp(Context context, MatchesOp matchesOp) {
		Env env = ((GenContext)context).getEnv();
		FieldValue field = matchesOp.getE1AsField();
		
		Var var = env.addVar(field.getName(), field);
		var.incWhereUseCount(env);
		
		RDFNode e2 = matchesOp.getE2();
		
		if (UriValue.isUriValue(e2.toString())) {
			Var v = env.addVar(varGen.getVar("ev", e2.toString()), Value.create(context, matchesOp.getModel(), e2));
			v.incWhereUseCount(env);
		}

		if (matchesOp.isNot()) {
			field.setOptional(true);
		}

		
		return null;
	}
	
	@Override
	public Object visitExistsOp(Context context, ExistsOp existsOp) {
		Env env = ((GenContext)context).getEnv();
		FieldValue field = existsOp.getE1AsField();
		
		if (existsOp.isNot()) {
			field.setOptional(true);
		}
		
		Var var = env.addVar(field.getName(), field);
		var.incWhereUseCount(env);
		
		return null;
	}

	
	@Override
	public String visitSort(Context context, SortExpr sort) {
		GenContext genContext = (GenContext)context;
		Env env = genContext.getEnv();
		
		List<OrderedFieldValue> fields = sort.getFields();
		for (OrderedFieldValue orderedField : fields) {
			FieldValue field = orderedField.getField();
			String name = field.getName();
			// A sort field already used in the where clause reuses that Var. A field used only for
			// sorting is marked optional and added. Either way the Var is recorded as a sort var
			// on the context and its sort count goes up.
			Var var = env.getVar(name);
			if (var == null) {
				field.setOptional(true);
				var = env.addVar(name, field);
			}
			genContext.addSortVar(var);
			var.incSortUseCount(env);
		}
		
		
		return null;
	}
	
}
