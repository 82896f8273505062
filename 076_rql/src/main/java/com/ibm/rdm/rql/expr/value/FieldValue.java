package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * field term
 * 
 */
public class FieldValue extends Value implements Comparable<FieldValue> {
	
	private final static String OBJECT_P = new StringBuilder("http://www.ibm.com/xmlns/rdm/rql/")
											.append(Prop.OBJECT)
											.toString();
	private final static String FIELD_P = new StringBuilder("http://www.ibm.com/xmlns/rdm/rql/")
											.append(Prop.FIELD)
											.toString();
	private final static String TYPE_P = new StringBuilder("http://www.ibm.com/xmlns/rdm/rql/")
											.append(Prop.TYPE)
											.toString();
	/**
	 * Stored as a plain URI; setWildcardField brackets it, and a single-part field with no ">.<"
	 * is stored as given, brackets included.
	 */
	private final static String WILDCARD_FIELD_VALUE = "https://all";
	
	private Set<String> types;
	private String from;
	private String to;
	private List<String> links = new ArrayList<String>();
	private boolean constrained;
	private String constrainedValue;
	private Boolean optional;
	private boolean generate = true;
	private String genVar;
	
	public FieldValue() {
		this(ModelFactory.createDefaultModel());
	}
	
	public FieldValue(Model model) {
		super(model);
	}

	public FieldValue(Model model, RDFNode resource) {
		super(model, resource);
	}

	public FieldValue(Model model, String object, String field) {
		super(model);
		setObject(object);
		setField(field);
	}
	
	/**
	 * Joins the parts' fields as "<a>.<b>"; an empty list gives "" and so leaves the field unset.
	 */
	public FieldValue(List<FieldValue> parts) {
		StringBuilder sb = new StringBuilder();
		int i =0;
		for (FieldValue fv : parts) {
			if (i++ > 0) {
				sb.append(".");
			}
			sb.append("<");
			sb.append(fv.getField());
			sb.append(">");
		}
		String field = sb.toString();
		
		// No object has been set on this new value yet, so this sets it to whatever getObject
		// returns now.
		String object = getObject();
		setObject(object);
		setField(field);
	}
	
	public String getName() {
		String name = getObject();
		String field = getField();
		if (field != null) {
			if (!field.startsWith("<")) {
				field = "<" + field + ">";
			}
			// If no object is set, this concatenation yields "null.<field>".
			name += "." + field;
		}
		return name;
	}
	
	public void setName(String name) {
		// Only the first dot splits object from field, so "o.<a>.<b>" gives object "o" and field
		// "<a>.<b>".
		int dotIdx = name.indexOf(".");
		if (dotIdx >=0) {
			setObject(name.substring(0, dotIdx));
			setField(name.substring(dotIdx+1));
		}
		else {
			setObject(name);
			// An empty field leaves any earlier field property untouched.
			setField("");
		}
	}
	
	public Set<String> getTypes() {
		return types;
	}
	public void setTypes(Set<String> types) {
		this.types = types;
	}

	/**
	 * 
	 * @return
	 *   null if empty field
	 */
	public String getSimpleFieldName() {
		return simpleName(getField());
	}

	public String getObject() {
		return getStringProperty(OBJECT_P);
	}
	
	public void setObject(String object) {
		setProperty(OBJECT_P, object);
	}
	/**
	 * Split multiple field parts.
	 * 
	 * @return
	 *   list of field parts
	 */
	public List<FieldValue> getFieldParts() {
		String fieldString = getField();
		if (fieldString == null) {
			return new ArrayList<FieldValue>();
		}
		// A single-part field has no ">.<" and comes back as one part; addBrackets then gives each
		// part exactly one pair of brackets.
		String[] parts = fieldString.split(">\\.<");
		List<FieldValue> result = new ArrayList<FieldValue>();
		for (String part : parts) {
			part = addBrackets(part);
			FieldValue fv = new FieldValue();
			// Only the object is copied to each part; type, links and flags are not.
			fv.setObject(getObject());  //TODO reduce risk of inconsistencies by copying rest of properties too?
			fv.setField(part);
			result.add(fv);
		}
		return result;
	}
	
	/**
	 * 
	 * @return
	 *   tail of field parts - 1st field is not included!  Empty field if only 1 part.
	 */
	public FieldValue getFieldTail() {
		List<FieldValue> partsTail = getFieldPartsTail();
		FieldValue result = new FieldValue(partsTail);
		result.setObject(getObject());
		return result;
	}
	
	/**
	 * 
	 * @return
	 *   field list w/o last part
	 */
	public FieldValue getFieldWithoutLastPart() {
		List<FieldValue> partsWithoutLast = getFieldPartsWithoutLast();
		FieldValue fv = new FieldValue(partsWithoutLast);
		
		fv.setObject(getObject());  //TODO reduce risk of inconsistencies by copying rest of properties too?
		return fv;
	}
	
	/**
	 * 
	 * @return
	 *   tail of field parts - 1st field is not included!  Empty list if only 1 part.
	 */
	public List<FieldValue> getFieldPartsTail() {
		List<FieldValue> tail = getFieldParts();
		if (tail.size() > 0) {
			// subList is a view backed by the list from getFieldParts, which was built fresh for
			// this call.
			tail = tail.subList(1, tail.size());
		}
		return tail;
	}
	
	/**
	 * 
	 * @return
	 *   field list w/o last part
	 */
	public List<FieldValue> getFieldPartsWithoutLast() {
		List<FieldValue> sublist = getFieldParts();
		if (sublist.size() > 0) {
			sublist = sublist.subList(0, sublist.size()-1);
		}
		return sublist;
	}
	
	/**
	 * 
	 * @return
	 *   null if none
	 */
	public FieldValue getFirstPart() {
		List<FieldValue> parts = getFieldParts();
		if (parts.size() == 0) {
			return null;
		}
		return parts.get(0);
	}
	public FieldValue getLastPart() {
		List<FieldValue> parts = getFieldParts();
		if (parts.size() == 0) {
			return null;
		}
		return parts.get(parts.size()-1);
	}

	/**
	 * @return
	 *   field made of all parts but the last, with the same object
	 */
	public FieldValue getDirname() {
		StringBuilder sb = new StringBuilder();
		List<FieldValue> parts = getFieldParts();
		// For zero or one part the loop does not run and the field is "", so the result keeps the
		// object only.
		for(int i=0; i<parts.size()-1; i++) {
			if (i>0) {
				sb.append(".");
			}
			sb.append("<");
			// getField on a part returns the bare uri, so it is bracketed here.
			sb.append(parts.get(i).getField());
			sb.append(">");
		}
		FieldValue fv = new FieldValue();
		fv.setObject(getObject());
		fv.setField(sb.toString());
		return fv;
	}
	
	/**
	 * Encloses the field part in a single pair of angle brackets.
	 */
	private String addBrackets(String fieldPart) {
		if (fieldPart.startsWith("<")) {
			// Strips at most one bracket per end, so "<a>", "a" and "<a" all become "<a>".
			fieldPart = fieldPart.substring(1);
		}
		if (fieldPart.endsWith(">")) {
			fieldPart = fieldPart.substring(0, fieldPart.length()-1);
		}
		fieldPart = "<" + fieldPart + ">";
		return fieldPart;
	}
	
	/**
	 * E.g., "<rqlns/Object> <rqlns/Field> <foo.com/bar>;"
	 * will result in "foo.com/bar" as a result.
	 * 
	 * A multi-part field stored as a Seq results in "<uri1>.<uri2>".
	 *  
	 * @return
	 *   may be null if there is no field.
	 */
	public String getField() {
		String field = null;
		com.hp.hpl.jena.rdf.model.Resource fieldRes = (com.hp.hpl.jena.rdf.model.Resource)getProperty(FIELD_P);
		if (fieldRes != null) {
			Node node = fieldRes.asNode();
			if (node.isURI()) {
				field = fieldRes.getURI();
			}
			else {
				// A non-URI field node is read as a Seq whose members are URI resources; a member
				// that is not a resource makes the cast throw.
				com.hp.hpl.jena.rdf.model.Seq seq = model.getSeq(fieldRes);
				if (seq != null) {
					int i = 0;
					StringBuilder sb = new StringBuilder();
					NodeIterator it = seq.iterator();
					while (it.hasNext()) {
						com.hp.hpl.jena.rdf.model.Resource fRes = (com.hp.hpl.jena.rdf.model.Resource)it.next();
						if (i++ > 0) {
							sb.append(".");
						}
						sb.append("<");
						sb.append(fRes.getURI());
						sb.append(">");
						// An empty Seq leaves field null, as if no field were set.
						field = sb.toString();
					}
				}
			}
		}
		
		return field;	
	}
	
	public boolean isWildcardField() {
		String field = getField();
		return WILDCARD_FIELD_VALUE.equals(field);
	}
	
	/**
	 * Wildcard for attribute name in field.
	 */
	public void setWildcardField() {
		setField('<'+WILDCARD_FIELD_VALUE+'>');
	}

	/**
	 * 
	 * @param type (aka of_type)
	 */
	public void setOfType(String type) {
		setUri(TYPE_P, type);
	}
	
	public String getType() {
		UriValue uri = getUri(TYPE_P);
		return uri == null ? null : uri.getUri();
	}
	
	/**
	 * @param field
	 *   may be multi-part, brackets may be enclosing field uris. e.g., <uri1>.<uri2> 
	 *   If empty, no field is set.
	 */
	public void setField(String field) {
		
		// A multi-part field becomes a new RDF Seq of URI resources; a single part is stored as
		// one URI.
		if (field.indexOf('>'+"."+'<')  >= 0) {
			// split takes a regex, so the dot here matches any character between ">" and "<".
			String[] parts = field.split(">.<");
			List<String> uris = new ArrayList<String>();
			for (String part : parts) {
				if (part.startsWith("<")) {
					part = part.substring(1);
				}
				if (part.endsWith(">")) {
					part = part.substring(0, part.length()-1);
				}
				uris.add(part);
			}
			com.hp.hpl.jena.rdf.model.Seq seq = model.createSeq();
			for (String uri : uris) {
				com.hp.hpl.jena.rdf.model.Resource res = model.getResource(uri);
				seq.add(res);
			}
			setProperty(FIELD_P, seq);
		}
		else if (!field.equals("")) {  //not default
			setUri(FIELD_P, field);
		}
	}
	
	/**
	 * ...for laymens or non-ontologists :-)
	 * 
	 * @return
	 */
	public String getResourceName() {
		return getField();
	}
	
	/**
	 * ...for laymens or non-ontologists :-)
	 * 
	 * @return
	 */
	public String getAttributeName() {
		return getField();
	}
	
	/**
	 * Explicitly mark field as optional or not.
	 * @param optional
	 */
	public void setOptional(boolean optional) {
		this.optional = optional;
	}
	
	/**
	 * By default, optional if type was specified.
	 * @return
	 */
	public boolean isOptional() {
		if (optional != null) {
			// An explicit setting overrides the default that depends on type.
			return optional;
		}
		if (getType() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Top level if has an object specified only.
	 * 
	 * @return
	 */
	public boolean isTopLevel() {
		String fieldName = getField();
		if (fieldName == null) {
			return true;
		} else {
			return false;
		}
	}

	private String simpleName(String url) {
		if (url == null) {
			return null;
		}
		
		int lastSlashIdx = url.lastIndexOf("/");
		// A slash at index 0 is not used as a split, so "/x" is returned unchanged.
		if (lastSlashIdx > 0) {
			return url.substring(lastSlashIdx+1);
		}
		else {
			return url;
		}
		
	}
	
	/**
	 * 
	 * @param link
	 *   vocab uri
	 */
	public void addLink(String link) {
		links.add(link);
	}
	
	/**
	 * Linked by testing if any links.
	 * @return
	 */
	public boolean isLinked() {
		if (links.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isUnconstrainedLinkedObject() {
		// The constrained flag is never cleared once set.
		if (isLinked() && !constrained) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setConstrained() {
		constrained = true;
	}

	/**
	 * A link field if from or to is set.
	 */
	public boolean isLink() {
		if (from == null && to == null) {
			return false;
		}
		else {
			return true;
		}
		
	}
	
	/**
	 * A link field- get the from uri
	 * @return
	 */
	public String getFrom() {
		return from;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * A link field- get the to uri
	 * @return
	 */
	public String getTo() {
		return to;
	}
	
	/**
	 * Should be a linked object for a link field
	 * @param to
	 */
	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * Should a :- clause be generated in a rule？
	 * 
	 * @param generate
	 */
	public void setGenerate(boolean generate) {
		this.generate = generate;
	}
	
	/**
	 * Should a :- clause be generated in a rule？
	 */
	public boolean isGenerate() {
		return generate;
	}
	
	@Override
	public String toString() {
		return (String)getPrettyPrinter().visitFieldValue(defaultContext, this);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitFieldValue(context, this);
	}
	
	/**
	 * Only used after field has just been created and before it's
	 * possible being discarded for some reason.
	 * 
	 * An easier way to keep track of generated names.
	 * 
	 * @return
	 */
	public String getGenVar() {
		return genVar;
	}

	/**
	 * Only used after field has just been created and before it's
	 * possible being discarded for some reason.
	 * 
	 * @param genVar
	 */
	public void setGenVar(String genVar) {
		this.genVar = genVar;
	}
	
	/**
	 * Bypass the constrained property when rendering the object
	 * explicitly.
	 * 
	 * @return
	 */
	public String getConstrainedValue() {
		return constrainedValue;
	}
	
	public void setConstrainedValue(String constrainedValue) {
		this.constrainedValue = constrainedValue;
	}

	@Override
	public int hashCode() {
		// Hash uses getName, which is null when neither object nor field is set; equals uses
		// compareTo and so tolerates null objects and fields.
		String name = getName();
		return name == null ? 0 : name.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof FieldValue) {
			int comp = compareTo((FieldValue)other);
			if (comp == 0) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int compareTo(FieldValue other) {
		String obj1 = getObject();
		String obj2 = other.getObject();
		// Ordered by object first, null before non-null, then by the field string, so "<a>.<b>"
		// compares as text.
		if (obj1 != null && obj2 != null && !obj1.equals(obj2)) {
			return obj1.compareTo(obj2);
		}
		if (obj1 == null && obj2 != null) {
			return -1;
		}
		if (obj1 != null && obj2 == null) {
			return 1;
		}
		
		String f1 = getField();
		String f2 = other.getField();
		if (f1 != null && f2 != null) {
			return f1.compareTo(f2);
		}
		if (f1 == null && f2 != null) {
			return -1;
		}
		if (f1 != null && f2 == null) {
			return 1;
		}
		return 0;
	}

	/**
	 * Element-wise equality of two field lists; two nulls are equal.
	 */
	public static boolean fieldsEq(List<FieldValue> fvs1, List<FieldValue> fvs2) {
		if (fvs1 == null) {
			if (fvs2 == null) {
				return true;
			}
			return false;
		}
		if (fvs2 == null) {
			// Unreachable, since fvs1 is known to be non-null here.
			if (fvs1 == null) {
				return true;
			}
			return false;
		}
		if (fvs1.size() != fvs2.size()) {
			return false;
		}
		for (int i=0; i<fvs1.size(); i++) {
			if (!fvs1.get(i).equals(fvs2.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return
	 *   the first field with the fewest parts, null if none
	 */
	public static FieldValue getShortest(Collection<FieldValue> fvs) {
		FieldValue shortestField = null;
		Integer shortest = null;
		for (FieldValue fv : fvs) {
			int length = fv.getFieldParts().size();
			// The strict less-than keeps the earliest field among ties; an empty collection
			// returns null.
			if (shortest == null || length < shortest) {
				shortest = length;
				shortestField = fv;
			}
		}
		return shortestField;
	}
}
