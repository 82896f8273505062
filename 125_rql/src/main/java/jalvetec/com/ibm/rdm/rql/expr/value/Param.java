/*
 * Represents a named query parameter kept as properties of an RDF resource. The title holds the
 * name, the description optional text, and the default property a literal, a resource or an RDF
 * Seq built from a string array. fromString recognises the ${name} placeholder form. getName and
 * getDescription pass stored text through StringValue to drop surrounding double quotes. Unlike
 * the classes around it, this extends RqlExpr rather than Value.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;

import jalvetec.com.ibm.rdm.rql.expr.RqlExpr;
import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.Prop;

public class Param
	extends RqlExpr
{
	
	private static final String TITLE_P = "http://purl.org/dc/terms/title";
	private static final String DESCRIPTION_P = "http://purl.org/dc/terms/description";
	private static final String DEFAULT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.DEFAULT;
	
	/**
	 * Drops the two-character prefix and the closing brace, so "${limit}" gives a Param named
	 * "limit". Text without that wrapping yields null rather than a Param.
	 */
	public static Param fromString( Model model, String name ) {
		if( name.startsWith( "${" ) && name.endsWith( "}" ) ) {
			Param param = new Param( model );
			param.setName( name.substring( 2, name.length() - 1 ) );
			return param;
		} else {
			return null;
		}
	}
	
	public Param( Model model ) {
		super( model );
	}
	
	public Param( Model model, Resource resource ) {
		super( model, resource );
	}
	
	public Param( Model model, String name, Resource value ) {
		super( model );
		setName( name );
		setValue( value );
	}

	public Param( Model model, String name, String value ) {
		super( model );
		setName( name );
		setValue( value );
	}

	public Param( Model model, String name, String[] value ) {
		super( model );
		setName( name );
		setValue( value );
	}

	public String getName() {
		return new StringValue( getStringProperty( Param.TITLE_P ) ).toString();	// removes surrounding quotes
	}
	
	public void setName( String name ) {
		setProperty( Param.TITLE_P, name );
	}
	
	public String getDescription() {
		String desc = getStringProperty( Param.DESCRIPTION_P );
		if( desc == null ) {
			return null;
		} else {
			return new StringValue( desc ).toString(); // removes surrounding quotes
		}
	}
	
	public void setDescription( String description ) {
		setProperty( Param.DESCRIPTION_P, description );
	}
	
	public RDFNode getValue() {
		return getProperty( Param.DEFAULT_P );
	}
	
	/**
	 * Applies String.valueOf to the stored node, so a Seq default yields the Seq resource's own
	 * text, not a joined list of its items.
	 */
	public String getValueAsString() {
		Object v = getProperty( Param.DEFAULT_P );
		return v == null ? null : String.valueOf( v );
	}
	
	public void setValue( Resource value ) {
		setProperty( Param.DEFAULT_P, value );
	}
	
	public void setValue( String value ) {
		setProperty( Param.DEFAULT_P, value );
	}
	
	/**
	 * Items are added to a new Seq in array order, so their positions follow the array. An empty
	 * array stores an empty Seq.
	 */
	public void setValue( String[] value ) {
		Seq seq = this.model.createSeq();
		for( String v: value ) {
			seq.add( v );
		}
		setProperty( Param.DEFAULT_P, seq );
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitParam( defaultContext, this );
	}	

	@Override    
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitParam( ctx, this );
	}
	
}
