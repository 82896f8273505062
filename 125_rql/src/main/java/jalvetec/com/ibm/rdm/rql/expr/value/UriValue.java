/*
 * Holds a URI with any surrounding angle brackets removed. toString always wraps it in brackets
 * again, so both <a> and a print as <a>.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class UriValue
	extends Value
{

	private String uri;
	
	public UriValue( String text ) {
		this.uri = removeParen( text );
	}

	/**
	 * Strips only when both brackets are present; text without them, such as a URI taken from a
	 * resource node, is stored unchanged.
	 */
	private String removeParen( String text ) {
		if( isUriValue( text ) ) {
			text = text.substring( 1, text.length() - 1 );
		}
		return text;
	}
	
	public static boolean isUriValue( String text ) {
		if( text.startsWith( "<" ) && text.endsWith( ">" ) ) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getUri() {
		return this.uri;
	}

	@Override
	public String toString() {
		return "<" + this.uri + ">";
	}
	
	@Override
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitUriValue( ctx, this );
	}
	
}
