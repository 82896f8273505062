/*
 * Base class of the value types and the factory that maps an RDF node to one of them. For literal
 * text, create first lets a matching query parameter supply its own node. It then tries a fixed
 * sequence of type checks. Nodes that are neither literals nor URI resources become a MapValue,
 * which recurses through create.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.Params;
import jalvetec.com.ibm.rdm.rql.expr.RqlExpr;
import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;

public abstract class Value
	extends RqlExpr
{

	public Value() {
	}
	
	public Value( Model model ) {
		super( model );
	}
	
	public Value( Model model, RDFNode node ) {
		super( model, node );
	}
	
	/**
	 * ctx is dereferenced for literals and must not be null. The first passing test wins, so "1.5"
	 * gives a FloatValue, "42" an IntegerValue and "true" a BooleanValue. Text that no test
	 * accepts falls back to a StringValue.
	 */
	public static Value create( Context ctx, Model model, RDFNode node ) {
		Value value;
		
		if( node.isLiteral() ) {
			String text = node.toString();

			value = matchesParam( model, ctx, text );
			if( value != null ) {
				return value;
			}
			
			if( FloatValue.isFloatValue( text ) ) {
				value = new FloatValue( text );
			} else if( IntegerValue.isIntegerValue( text ) ) {
				value = new IntegerValue( text );
			} else if( BooleanValue.isBooleanValue( text ) ) {
				value = new BooleanValue( text );
			} else if( DateValue.isDateValue( text ) ) {
				value = new DateValue( text );
			} else if( TimeValue.isTimeValue( text ) ) {
				value = new TimeValue( text );
			} else if( DateTimeValue.isDateTimeValue( text ) ) {
				value = new DateTimeValue( text );
			} else if( DurationValue.isDurationValue( text ) ) {
				value = new DurationValue( text );
			} else if( UriValue.isUriValue( text ) ) {
				value = new UriValue( text );
			} else {
				value = new StringValue( text );
			}
			
		} else if( node.isURIResource() ) {
			value = new UriValue( node.asNode().getURI() );
		} else {
			value = new MapValue( ctx, model, (Resource) node );
		}
		
		return value;
	}

	/**
	 * When the params lookup returns a node for the text, that node goes through create itself, so
	 * a parameter's value gets the same typing as an inline literal.
	 */
	private static Value matchesParam( Model model, Context ctx, String text ) {
        Params params = ctx.getParams();
        if (params == null) {
            return null;
        }
        RDFNode res = params.matchesParam(text);
        if (res == null) {
            return null;
        }
        return create( ctx, model, res );
	}
	
}
