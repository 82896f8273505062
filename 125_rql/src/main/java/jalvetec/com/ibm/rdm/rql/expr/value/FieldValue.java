/*
 * Describes a query field backed by an RDF resource. The object name, field URI and type URI are
 * stored as properties in the Jena model. Ops, link bookkeeping, optionality, the generate flag
 * and genVar are plain Java fields on this instance. Links are recorded with addLink, and the ends
 * with setFrom and setTo. isUnconstrainedLinkedObject combines the link list with the flag set by
 * setConstrained.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jalvetec.com.ibm.rdm.rql.expr.op.Op;
import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.Prop;

public class FieldValue
	extends Value
{

	/**
	 * Property URIs under which the object name, the field and the type are stored on the
	 * underlying resource.
	 */
	private static final String OBJECT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.OBJECT;
	private static final String FIELD_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.FIELD;
	private static final String TYPE_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.TYPE;  
	// stands in for "*" as the wildcard field
	private static final String WILDCARD_FIELD_VALUE = "https://all";
	
	private Set<String> types;
	/**
	 * Created lazily by addOp, so getOps returns null until the first op is added.
	 */
	private List<Op> ops;
	
	// for link processing
	private String from;
	private String to;
	private List<String> links = new ArrayList<String>();
	private boolean constrained;

	/**
	 * Boxed so that null means never set; an explicit value, even false on a typed field, wins
	 * over isOptional's fallback to whether a type is present.
	 */
	private Boolean optional;
	private boolean generate = true;
	private String genVar;
	
	public FieldValue( Model model ) {
		super( model );
	}

	public FieldValue( Model model, RDFNode node ) {
		super( model, node );
	}
	
	public void addOp( Op op ) {
		if( this.ops == null ) {
			this.ops = new ArrayList<Op>();
		}
		this.ops.add( op );
	}
	
	/**
	 * Joins object and field with a dot: object "req" and field "title" give "req.title". With no
	 * field, only the object is returned.
	 */
	public String getName() {
		return getObject() + ( getField() == null ? "" : "." + getField() );
	}
	
	public Set<String> getTypes() {
		return this.types;
	}
	
	public void setTypes( Set<String> types ) {
		this.types = types;
	}

	public String getSimpleFieldName() {
		return simpleName( getField() );
	}
	
	public String getObject() {
		return getStringProperty( FieldValue.OBJECT_P );
	}
	
	public void setObject( String object ) {
		setProperty( FieldValue.OBJECT_P, object );
	}
	
	public String getField() {
		UriValue uri = getUri( FieldValue.FIELD_P );
		return uri == null ? null : uri.getUri();
	}
	
	/**
	 * Compares against the unbracketed constant, while setWildcardField hands the angle-bracketed
	 * form to setUri.
	 */
	public boolean isWildcardField() {
		String field = getField();
		return FieldValue.WILDCARD_FIELD_VALUE.equals( field );
	}

	public void setWildcardField() {
		setField( "<https://all>" );
	}
	
	public void setOfType( String typeUrl ) {
		setUri( TYPE_P, typeUrl );
	}

	public String getType() {
		UriValue type = getUri( FieldValue.TYPE_P );
		return type == null ? null : type.getUri();
	}
	
	public void setField( String field ) {
		setUri( FieldValue.FIELD_P, field );
	}

	public String getResourceName() {
		return getField();
	}

	public String getAttributeName() {
		return getField();
	}

	public void setOptional( boolean optional ) {
		this.optional = optional;
	}
	
	public boolean isOptional() {
		if( this.optional != null ) {
			return this.optional;
		}
		if( getType() != null ) {
			// typed field values are optional unless set otherwise
			return true;
		}
		return false;
	}	

	/**
	 * Keeps the text after the last slash, so "a/b/title" gives "title". A name whose only slash
	 * is at index 0, such as "/title", comes back unchanged because idx must be positive.
	 */
	private String simpleName( String name ) {
		if( name == null ) {
			return null;
		}
		// use lastIndexOf / for full URL-type names
		int idx = name.lastIndexOf( "/" );
		if( idx > 0 ) {
			return name.substring( idx + 1 ); 
		} else {
			return name;
		}
	}
	
	public List<Op> getOps() {
		return this.ops;
	}
	
	/**
	 * Appends the argument to the links list without touching the from field; duplicates are kept.
	 */
	public void addLink( String from ) {
		this.links.add( from );
	}

	// True if any links to this field have been added
	public boolean isLinked() {
		if( this.links.size() > 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True once a link has been added and setConstrained has not been called; nothing here clears
	 * the constrained flag.
	 */
	public boolean isUnconstrainedLinkedObject() {
		if( isLinked() && !this.constrained ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setConstrained() {
		this.constrained = true;
	}

	/**
	 * A field counts as a link when either end is set, even if the other is null.
	 */
	public boolean isLink() {
		if( this.from == null && this.to == null ) {
			return false;
		}
		return true;
	}
	
	public String getFrom() {
		return this.from;
	}
	
	public void setFrom( String id ) {
		this.from = id;
	}
	
	public String getTo() {
		return this.to;
	}
	
	public void setTo( String id ) {
		this.to = id;
	}
	
	public boolean isGenerate() {
		return this.generate;
	}
	
	public void setGenerate( boolean generate ) {
		this.generate = generate;
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitFieldValue( defaultContext, this );
	}	

	@Override    
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitFieldValue( ctx, this );
	}
	
	public String getGenVar() {
		return this.genVar;
	}
	
	public void setGenVar( String genVar ) {
		this.genVar = genVar;
	}
	
}
