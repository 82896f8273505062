package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.graph.TripleBoundary;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelExtract;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StatementTripleBoundary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.RolesOp;
import com.ibm.rdm.rql.expr.value.ConstraintLinkOption;
import com.ibm.rdm.rql.expr.value.LinkOption;
import com.ibm.rdm.rql.obj.ValidationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.IsOp;
import com.ibm.rdm.rql.expr.op.LinkOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.value.MapValue;
import com.ibm.rdm.rql.expr.value.Value;
import com.ibm.rdm.rql.expr.visitor.Context;

/**
 * Migrate a view if it needs it
 * 
 * 
 */
public class MigrateView 

{

	//
	// A view is a presentation over a query.  In this case the default row query
	//

	// where R1 links R2
	private static final String BASIC_LINK_QUERY = "where R1 links R2"; //$NON-NLS-1$


	/**
	 * Migrate a view if it needs it.  
	 * 
	 * This will return a new view that is not based on the same model.
	 * 
	 * @param view
	 * @return
	 * @throws Exception 
	 */
	public GridView migrate( com.ibm.rdm.fronting.server.common.views.GridView view ) throws Exception
	{
		
		
		GridView migratedView;
		
		// Rewrites the row query's where clause first, so the garbage collection below copies the
		// migrated operations.
		migrateLinkExpressions(view);
		
		migrateLinkQueries( view );
		
		// Only statements reachable from the view resource are copied into a fresh model, so
		// orphaned triples left by the rewrites are dropped.
		Model m13Model = garbageCollect(view.getResource(), view.getModel());
				
		migratedView = new GridView( m13Model );
		
		// Will throw a Exception if view is made invalid by migration
		validateView( migratedView );
		
		return migratedView;
	}




	private void migrateLinkExpressions(
			com.ibm.rdm.fronting.server.common.views.GridView view) {
		Model m8Model = view.getModel();
		RqlQuery query = view.getRowQuery();
		
		if(query != null) {
			WhereExpr where = query.getWhere();
			
			// (linkName, [uri, uri, uri])
			Map<String, List<String>> linkTypes = new HashMap<String, List<String>>();
			// (linkName, bool)
			Map<String,Boolean> linkNot = new HashMap<String, Boolean>();
			
			// remove and add operations
			List<Op> removeOps = new ArrayList<Op>();
			List<com.ibm.rdm.rql.expr.op.Op> addOps = new ArrayList<com.ibm.rdm.rql.expr.op.Op>();
			
			List<Op> ops =  where.getOps();
			
			//move type and link expressions from where clause
			Context context = new Context(){
	            public Params getParams() 
	            {
	                return null;
	            }				
	        };
			
			
			// Handle IsOp expressions
			for( Op op : ops) 
			{
				if( op instanceof IsOp ) 
				{
					IsOp isOp = (IsOp) op;
					String name = isOp.getE1AsString();
					
					// Only type tests on variables ending in "L1" are treated as link-type
					// filters; other IsOps stay in the where clause unchanged.
					if(!name.endsWith("L1")){
						continue;
					}
					
					MapValue mapVal = new MapValue( context, isOp.getModel(), (Resource)isOp.getE2() );
					
					List<Value> flattened = mapVal.flatten();
					
					List<String> urls = new ArrayList<String>();
					
					for( Value value : flattened )
					{
						String string = value.toString();
						urls.add(string);
					}
					
					// A later IsOp on the same variable name replaces the earlier entry in both
					// maps.
					linkTypes.put(name, urls);
					
					Boolean not = isOp.isNot();
					linkNot.put(name,not);
					removeOps.add(op);
				}
			}	
			
			// Handle LinkOp expressions
			for( Op op : ops) 
			{
				if( op instanceof LinkOp ) 
				{
					LinkOp linkOp = (LinkOp) op;
					
					String linkName = linkOp.getLink();
					
					LinksOp links = new LinksOp(m8Model);
					String from = linkOp.getFrom();
					links.setFrom(from);
					String to = linkOp.getTo();
					
					boolean isNot = linkOp.isNot();
					links.setNot(isNot);
					
					List<LinkOption> options = new ArrayList<LinkOption>();
					
					// Set by the same IsOp that named this link, if any.
					Boolean isOpNot = linkNot.get(linkName);
				
					List<String> includes = new ArrayList<String>();
					// Set by the IsOp that named this link; null when no IsOp named it.
					List<String> linkURIs = linkTypes.get(linkName);
					
					// FIXME May want to look up using prefix instead?
					// Is checking the variable (R1 or R2) more effecient??
					String direction =  from.equals("R1") ? "out" : "in"; 
					
					if(direction.equals("out")) {
						links.setFrom(from);
						links.setTo(to);
					} else {
						links.setFrom(to);
						links.setTo(from);
					}
					
					// A link with no type test on its L1 variable takes links of any type, so it
					// gets no roles.
					if(linkURIs != null) {
						for( String linkUri : linkURIs) {
							
							// Each role is the link type URI plus the direction, e.g. "T" with from
							// "R1" becomes "T.out".
							String linkRole = linkUri + "." + direction;
							includes.add(linkRole);
						}
					
						RolesOp rolesOp = new RolesOp(m8Model, includes);
						rolesOp.setNot(isOpNot);
						ConstraintLinkOption option = new ConstraintLinkOption(m8Model, rolesOp);
						
						options.add(option);
					}
					
					links.setLinkOptions(options);
					
					addOps.add(links);
					removeOps.add(op);
				}
			}
			
			// remove old ops, add new ops
			for(Op op : removeOps){
				ops.remove(op);
			}
			
			// 'Migrate' by making a new view then copy over ops!
			GridView newView = new GridView(m8Model);
			com.ibm.rdm.rql.expr.RqlQuery rowQuery = newView.getRowQuery();
			com.ibm.rdm.rql.expr.WhereExpr newWhere = rowQuery.getWhere();
			// Starts from an empty list so that only the surviving ops and the new LinksOps end up
			// in the where clause.
			newWhere.setOps(new ArrayList<com.ibm.rdm.rql.expr.op.Op>());
			
			for(Op oldOp : ops){
				// Each surviving op is rebuilt from its resource by the new op type, keeping its
				// original order, with the new LinksOps appended after.
				com.ibm.rdm.rql.expr.op.Op migratedOp = com.ibm.rdm.rql.expr.op.Op.create(m8Model, oldOp.getResource());
				newWhere.addOp(migratedOp);
			}
			
			for(com.ibm.rdm.rql.expr.op.Op op : addOps){
				newWhere.addOp(op);
			}			
		}	
	}


	private void migrateLinkQueries(
			com.ibm.rdm.fronting.server.common.views.GridView view) {

		GridView migratedView = new GridView(view.getModel());
		
		RqlQuery linkFromQuery = view.getLinkFromQuery();
		RqlQuery linkToQuery = view.getLinkToQuery();
		// Only runs when the view had a from or to link query; both are then dropped and replaced
		// by the basic link query.
		if(linkFromQuery != null || linkToQuery != null){
		
			if(linkFromQuery!=null){
				view.setLinkFromQuery(null);
			}
			if(linkToQuery != null){
				view.setLinkToQuery(null);
			}
			
			//for now replace the link query to select all R1 links R2
			//TODO:convert from and to queries to suitable link expressions
			
			com.ibm.rdm.rql.expr.RqlQuery linkQuery =com.ibm.rdm.rql.expr.RqlQuery.parse( migratedView.getModel(), BASIC_LINK_QUERY );
			migratedView.setLinkQuery(linkQuery);
		}
		
	}

	/**
	 * Validate the migrated view
	 *
	 * @param view
	 * @throws Exception if view validation fails
	 */
	private void validateView( View view ) throws Exception
	{
		ValidationContext validationContext = new ValidationContext();
		view.validate("migratedView", validationContext);
		List<String> errorMsgs = validationContext.getErrors();
		// All validation errors are joined one per line into a single exception message.
		if(errorMsgs.size()>0) {
			String errorMessage="";
			for(String errorMsg:errorMsgs) {
				errorMessage+=errorMsg+"\n";
			}
			throw new Exception(NLS.bind(Messages.MigrateView_0, errorMessage));
		}
	}
	
	
	private Model garbageCollect(Resource root, Model model){

		
		Model result = RRMViews.initialiseRRMModel();
		//TODO: modify magic form line once stoppoints working
	    ModelExtract extract = new ModelExtract(new StatementTripleBoundary(TripleBoundary.stopNowhere));
	    
	    extract.extractInto(result, root, model);
		return result;
		
	}


}
