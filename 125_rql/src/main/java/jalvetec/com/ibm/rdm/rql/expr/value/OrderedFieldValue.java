/*
 * Pairs a field with a sort order, both stored as properties of this value's RDF resource.
 * setField links the field's resource, and setOrder stores the order text.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.Prop;

public class OrderedFieldValue
	extends Value
{

	private static final String FIELD_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.OBJ_FIELD;
	private static final String ORDER_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.ORDER;
	
	public OrderedFieldValue( Model model ) {
		super( model );
	}

	public OrderedFieldValue( Model model, Resource resource ) {
		super( model, resource );
	}
	
	public void setField( FieldValue field ) {
		setProperty( OrderedFieldValue.FIELD_P, field.getResource() );
	}
	
	/**
	 * Each call wraps the stored resource in a new FieldValue, so only model-held data such as
	 * object, field and type comes back. Ops, links, flags and genVar set on the instance passed
	 * to setField are not carried over.
	 */
	public FieldValue getField() {
		return new FieldValue( this.model, (Resource) getProperty( OrderedFieldValue.FIELD_P ) );
	}
	
	public String getOrder() {
		return getStringProperty( OrderedFieldValue.ORDER_P );
	}
	
	public void setOrder( String order ) {
		setProperty( OrderedFieldValue.ORDER_P, order );
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitOrderedFieldValue( defaultContext, this );
	}	

	@Override    
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitOrderedFieldValue( ctx, this );
	}

}
