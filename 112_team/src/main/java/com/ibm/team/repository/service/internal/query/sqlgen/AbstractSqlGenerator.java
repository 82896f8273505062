/*
 * Base class for generators that turn a parsed query tree into SQL text for the configured
 * database. Subclasses write the whole statement in toSqlOn. The shared helpers send each query
 * data element to a writer that appends SQL to a JazzStringBuilder: field paths, literals, input
 * arguments, scalar and aggregate functions, and item-type pseudo variables. Each writer picks the
 * spelling for the current database by testing the provider's name. Field paths are resolved to
 * columns through Path and the mapping service, qualified by aliases from the shared TableJoins,
 * and each alias used is recorded. Each input argument writes a '?' and registers itself in the
 * InputArgPositionMap, so the map follows the order the placeholders are written; the query, table
 * joins and map must be set before generating.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AggregateFunction;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.Count;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.InputArg;
import com.ibm.team.repository.common.internal.queryast.ItemTypePseudoVariable;
import com.ibm.team.repository.common.internal.queryast.Literal;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.PseudoVariable;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.ScalarFunction;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.SafeSimpleDataFormat;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.common.query.ast.IAggregateFunction;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IBooleanLiteral;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import com.ibm.team.repository.common.query.ast.IEnumLiteral;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.ILiteral;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.INumericLiteral;
import com.ibm.team.repository.common.query.ast.IScalarFunction;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IStringLiteral;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDLiteral;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.db.util.InListValueTempTableManager;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.query.crud.util.SymbolLookup;
import com.ibm.team.repository.service.internal.query.crud.util.SymbolTable;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

public abstract class AbstractSqlGenerator implements ISqlGenerator {

	/**
	 * Shared by every instance and built on the first functionMap() call, from the database
	 * provider seen at that moment; later calls reuse it whichever provider is current.
	 */
	private static SymbolLookup FUNCTION_MAP;
	/**
	 * Shared table of result type codes for functions, built once on first use and reused by both
	 * type lookups.
	 */
	private static SymbolTable	FUNCITON_TYPE_MAP;
	
	protected IMappingService	mappingService;
	/**
	 * Supplies the database provider, schemas, ORM providers and the URL mapping state.
	 */
	protected IComponentMetadataProviderManagerService cmpms;

	/**
	 * The query being translated; the path, type and table-map helpers all read it, so it must be
	 * set through query(AstQuery) before any SQL is written.
	 */
	private AstQuery			fQuery;
	/**
	 * Source of every table alias used to qualify column names; it is injected and handed on
	 * unchanged to predicate generators.
	 */
	private TableJoins			fTableJoins;
	/**
	 * Lazily created set of the table aliases written into column references; resetAliasesUsed
	 * sets it back to null.
	 */
	private Set					fAliasesUsed;
	/**
	 * Binding list for the '?' placeholders; it is created lazily unless injected, and is shared
	 * with predicate generators so that all placeholders of one statement go into one map.
	 */
	private InputArgPositionMap	fArgPositionMap;
	private boolean fReadAccessControl = false;
	private Object[] fUserSuppliedContextInfo;
	private InListValueTempTableManager	fTempTables;
	private Locale		fLocale;		// client side locale for translated messages
	
	public AbstractSqlGenerator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService) {
		this.cmpms = cmpms;
		this.mappingService = mappingService;
	}
	
	public void query(AstQuery aQuery) {
		fQuery = aQuery;
	}

	public AstQuery query() {
		return fQuery;		
	}	
	/**
	 * Subclasses write their full statement here using the helpers below; each helper appends
	 * straight to the builder rather than returning text.
	 */
	public abstract void toSqlOn(JazzStringBuilder b) throws InternalRepositoryException;
	
	/**
	 * Maps query function names to database function names, given as space-separated name/target
	 * pairs. Oracle and SQL Server get their own spellings, and every other database takes the
	 * last branch. For example, substring becomes jazz_substr on Oracle, substring on SQL Server
	 * and substr otherwise. The provider is consulted only while the cache is empty.
	 */
	public SymbolLookup functionMap() throws InternalRepositoryException {
		if (FUNCTION_MAP == null) {
			//  TODO: move this to the database provider framework for extensibility
			if (isOracle()) {
				// On Oracle, locate and indexof both map to jazz_instr; addLocateForOracle writes
				// the same function but adds an explicit start position.
				FUNCTION_MAP = new SymbolLookup(
						"abs abs " +
						"indexof jazz_instr " +
						"locate jazz_instr " +
						"mod mod " +
						"sqrt sqrt " +
						"count count " +
						"sum sum " +
						"avg avg " +
						"min min " +
						"max max " +
						"concat jazz_concat " +
						"substring jazz_substr " +
						"upper upper " +
						"lower lower "+
						"length jazz_length");						
			} else if (isSqlServer()) {
				// On SQL Server, concat, mod and locate never reach the generic writer, because
				// addScalarFunction sends them to the + operator, the % operator and charindex
				// with swapped arguments.
				FUNCTION_MAP = new SymbolLookup(
						"abs abs " +
						"indexof charindex " +
						"locate charindex " +
						"mod null " +
						"sqrt sqrt " +
						"count count " +
						"sum sum " +
						"avg avg " +
						"min min " +
						"max max " +
						"concat null " +
						"substring substring " +
						"upper upper " +
						"lower lower "+
						"length len");
			} else {
				FUNCTION_MAP = new SymbolLookup(
						"abs abs " +
						"indexof locate " +
						"locate locate " +
						"mod mod " +
						"sqrt sqrt " +
						"count count " +
						"sum sum " +
						"avg avg " +
						"min min " +
						"max max " +
						"concat concat " +
						"substring substr " +
						"upper upper " +
						"lower lower "+
						"length length");
			}
		}
		
		//  TODO:  if lower case the name, can tighten by using array.
		return FUNCTION_MAP;
	}

	/**
	 * 	TODO: move this to the database provider framework for extensibility
	 */
	public SymbolTable functionTypeMap() {
		// Each name is paired with the type code that getJdbcType(int) receives unchanged; unlike
		// functionMap, this table has no indexof entry.
		if (FUNCITON_TYPE_MAP == null) {
			FUNCITON_TYPE_MAP =	new SymbolTable(
					"abs -1000 " +
					"locate 4 " +
					"mod -1000 " +
					"sqrt 8 " +
					"count -5 " +
					"sum -1000 " +
					"avg -1000 " +
					"min -1000 " +
					"max -1000 " +
					"concat 12 " +
					"substring 12  "+
					"upper 12 "+
					"lower 12 "+
					"length -5");
		
		}
		// using -1000 to indicate that we must evaluate the type using the field (e.g., min of a string field)
		return FUNCITON_TYPE_MAP;
	}
	
	/**
	 * Created on first use unless a map was injected earlier.
	 */
	protected InputArgPositionMap argPositionMap() {
		if (fArgPositionMap == null) {
			fArgPositionMap = new InputArgPositionMap();
		}
		return fArgPositionMap;
	}
	
	/**
	 * Injecting one map lets several generators append their placeholders to a single binding
	 * list.
	 */
	protected void argPositionMap(InputArgPositionMap aMap) {
		fArgPositionMap = aMap;
	}

	/**
	 * Returns only what was injected; every helper that qualifies a column needs it to be set
	 * first.
	 */
	protected TableJoins tableJoins() throws InternalRepositoryException {
		return fTableJoins;
	}
	
	protected void tableJoins(TableJoins j) {
		fTableJoins = j;
	}
	
	/**
	 * Wraps the text in single quotes as given, so abc becomes 'abc'.
	 */
	protected String toStringLiteral(String aString) {
		JazzStringBuilder b = new JazzStringBuilder();
		b.append("'").append(aString).append("'");
		return b.toString();		
	}

	/**
	 * Central dispatcher: every writer calls back into it for nested arguments, so a function
	 * argument can itself be a function, a field or a literal. The instanceof tests run in order
	 * and the first match wins; any other element fails with InternalRepositoryException.
	 */
	protected void addQueryDataElement(QueryDataElement anElement, JazzStringBuilder b) throws InternalRepositoryException {
		if (anElement instanceof AggregateFunction) {
			addAggregateFunction((AggregateFunction) anElement, b);
		} else if (anElement instanceof InputArg) {
			addInputArg((InputArg) anElement, b);
		} else if (anElement instanceof IField) {
			addFieldColumn((IField) anElement, b);
		} else if (anElement instanceof FeaturePath) {
			addFieldColumn((FeaturePath) anElement, b);
		} else if (anElement instanceof Literal) {
			addLiteral((Literal) anElement, b);
		} else if (anElement instanceof ScalarFunction) {
			addScalarFunction((ScalarFunction) anElement, b);
		} else if (anElement instanceof PseudoVariable) {
			addPseudoVariable((PseudoVariable) anElement, b);
		} else {
			throw new InternalRepositoryException(NLS.bind("Unknown query data element \"{0}\""/*NLS_MESSAGE*/, anElement));
		}
	}
	
	/**
	 * Writes one placeholder and appends the argument to the position map, so each call adds one
	 * binding; calling it twice for the same argument binds its value twice.
	 */
	protected void addInputArg(InputArg anArg, JazzStringBuilder b) throws InternalRepositoryException {
		b.append("?");
		argPositionMap().addArg(anArg);
	}
	
	/**
	 * Typed variant; the output differs from the plain placeholder only on DB2 for z/OS when the
	 * type is EDate.
	 */
	protected void addInputArg(InputArg anArg, EDataType type, JazzStringBuilder b) throws InternalRepositoryException {
		if (isDB2z()) {
			// Two placeholders are written, so the argument is registered twice. The SQL keeps the
			// cast value up to and including its first space: for 'abc def', LOCATE gives 4, so
			// substr keeps 'abc '.
			if (EcorePackage.eINSTANCE.getEDate().equals(type)) {
				// need to do this: substr(cast(? as varchar(4000)), 1, LOCATE(' ', cast(? as varchar(4000))))
				b.append(" substr(");
				b.append("cast(");
				addInputArg(anArg, b);
				b.append(" as ");
				b.append("varchar(4000)");
				b.append(")");
				b.append(", ");
				b.append(1);
				b.append(", ");
				b.append("LOCATE(' ', ");
				b.append("cast(");
				addInputArg(anArg, b);
				b.append(" as ");
				b.append("varchar(4000)");
				b.append(")");
				b.append(")");
				b.append(")");				
			} else {
				addInputArg(anArg, b);
			}
		} else {
			addInputArg(anArg, b);
		}
	}
	
	/**
	 * Oracle and SQL Server get the bare placeholder. DB2 for z/OS gets a varchar(4000) cast and
	 * every other database a varchar(32000) cast, so Derby gets cast(? as varchar(32000)).
	 */
	protected void addString32kCastOnInputArg(InputArg anArg, JazzStringBuilder b) throws InternalRepositoryException {
		if (isOracle() || isSqlServer()) {
			addInputArg(anArg, b);
		} else {
			b.append("cast(");
			addInputArg(anArg, b);
			b.append(" as ");			
			if (isDB2z()) {			
				b.append("varchar(4000)");
			} else {
				b.append("varchar(32000)");
			}
			b.append(")");
		}
		
	}

	
	/**
	 * Casts on every database, giving cast(? as varchar(4000)); it is used for string operands of
	 * DB2 locate and of DB2 for i substring and concat.
	 */
	protected void addString4kCastOnInputArg(InputArg anArg, JazzStringBuilder b) throws InternalRepositoryException {
		b.append("cast(");
		addInputArg(anArg, b);
		b.append(" as ").append("varchar(4000)").append(")");
	}
	/**
	 * Writes cast(? as integer); it is used for numeric operands on DB2, such as start positions,
	 * lengths and the operands of mod.
	 */
	protected void addIntegerCastOnInputArg(InputArg anArg, JazzStringBuilder b) throws InternalRepositoryException {
		b.append("cast(");
		addInputArg(anArg, b);
		b.append(" as ").append("integer").append(")");
	}
	
	/**
	 * Infers the result type of an element, in the same order as addQueryDataElement but tested
	 * against the interfaces. Aggregate and scalar functions recurse into their field or first
	 * argument when their table entry is the sentinel.
	 */
	protected DataType getJdbcType(QueryDataElement anElement) throws InternalRepositoryException {
		if (anElement instanceof IAggregateFunction) {
			return getAggregateFunctionType((AggregateFunction) anElement);
		} else if (anElement instanceof IInputArg) {
			return getInputArgType((IInputArg) anElement);
		} else if (anElement instanceof IField) {
			return getFieldColumnType((IField) anElement);
		} else if (anElement instanceof FeaturePath) {
			return getFieldColumnType((FeaturePath) anElement);
		} else if (anElement instanceof ILiteral) {
			return getLiteralType((ILiteral) anElement);
		} else if (anElement instanceof IScalarFunction) {
			return getScalarFunctionType((ScalarFunction) anElement);
		} else if (anElement instanceof PseudoVariable) {
			return getPseudoVariableType((PseudoVariable) anElement);
		} else {
			throw new InternalRepositoryException(NLS.bind("Unknown query data element \"{0}\""/*NLS_MESSAGE*/, anElement));
		}		
	}
	
	/**
	 * Takes the JDBC type of the first column mapped for the path, resolving the path from the
	 * query's root item type.
	 */
	protected DataType getJdbcType(EClass aClass, String aField) throws InternalRepositoryException {
		return getJdbcType(((ColumnMap) getColumnMapsForPath(aField).get(0)).getColumn().getJdbcType());
	}
	
	/**
	 * The name is lowercased in the English locale before the lookup, so COUNT and count match.
	 * count gets its fixed code, while sum resolves to the type of the field's column.
	 */
	private DataType getAggregateFunctionType(AggregateFunction anElement)
			throws InternalRepositoryException {
		// look up if we have an entry already.
		int t = functionTypeMap().get(anElement.getFunction().getName().toLowerCase(Locale.ENGLISH));
		if (t !=  -1000 )
			return getJdbcType(t);
		else
			return getJdbcType(anElement.getField());
	}

	private DataType getFieldColumnType(IField aField) throws InternalRepositoryException {
		return getDataTypeForPath(((IQueryPath) aField).pathStep());
	}

	private DataType getFieldColumnType(FeaturePath aField) throws InternalRepositoryException {
		return getDataTypeForPath(aField.getPath());
	}
	
	/**
	 * Each argument kind has a fixed type, tested in order; an argument of none of the six kinds
	 * raises InternalRepositoryException. Numeric arguments always get code 2, whatever value is
	 * bound later.
	 */
	private DataType getInputArgType(IInputArg in) throws InternalRepositoryException {
		if (in instanceof IDateTimeInputArg)
			return DataType.newTimeStamp();
		if (in instanceof INumericInputArg)
			return getJdbcType(2);
		if (in instanceof IStringInputArg)
			return DataType.newString();
		if (in instanceof IUUIDInputArg)
			return DataType.newUUID();
		if (in instanceof IEnumInputArg)
			return DataType.newInteger();
		if (in instanceof IBooleanInputArg)
			return DataType.newBoolean();		
		
		throw new InternalRepositoryException(NLS.bind("Unknown input argument type \"{0}\"."/*NLS_MESSAGE*/, in));		
	}
	
	/**
	 * Literal counterpart of getInputArgType, with the same fixed types and the same failure for
	 * unknown kinds.
	 */
	private DataType getLiteralType(ILiteral in) throws InternalRepositoryException {		
		if (in instanceof IDateTimeInputArg)
			return DataType.newTimeStamp();
		if (in instanceof INumericLiteral)
			return getJdbcType(2);
		if (in instanceof IStringLiteral)
			return DataType.newString();
		if (in instanceof IUUIDLiteral)
			return DataType.newUUID();	
		if (in instanceof IEnumLiteral)
			return DataType.newInteger();
		if (in instanceof IBooleanLiteral)
			return DataType.newBoolean();		
		
		throw new InternalRepositoryException(NLS.bind("Unknown input argument type \"{0}\"."/*NLS_MESSAGE*/, in));
	}
	
	/**
	 * upper takes its code from the table, while abs(x) takes the type of x, found by recursing
	 * into the first argument.
	 */
	private DataType getScalarFunctionType(ScalarFunction anElement) throws InternalRepositoryException {
		int t = functionTypeMap().get(anElement.getFunction().getName().toLowerCase(Locale.ENGLISH));
		if (t != -1000)
			return getJdbcType(t);
		else 
			return getJdbcType((QueryDataElement) anElement.getArgs().get(0));
	}			
	
	/**
	 * Every pseudo variable is typed as an item type, whatever its path.
	 */
	private DataType getPseudoVariableType(PseudoVariable anElement) throws InternalRepositoryException {
		return DataType.newItemType();
	}


	/**
	 * The cast assumes every pseudo variable is an item-type variable. The output is either a
	 * qualified discriminator column, so the type is read from each row, or a constant database id
	 * when the mapping has no discriminator.
	 */
	private void addPseudoVariable(PseudoVariable v, JazzStringBuilder b) throws InternalRepositoryException {	
		ItemTypePseudoVariable p = (ItemTypePseudoVariable) v;
		if (p.getFeature().getPath().length() == 0 ) {
			// empty path: use the root table's discriminator column, or the root type's id if it has none
			IItemType rootType = p.getFeature().getPathRootItemType();
			ItemTableMap itemMap = mappingService.getTableMapFor(rootType);
			ColumnMap discrimCol = itemMap.getInheritanceDiscriminatorColumn();
			if (discrimCol != null) {
				b.append(toQualifiedName(tableJoins().tableAlias(""), discrimCol.getDbName()));
			} else {
				b.append(ItemTypesToDBIDs.INSTANCE.getDBID(rootType));
			}
			return;
		} else {
			// For a non-empty path, the terminal feature's reference discriminator is used,
			// qualified by the alias of the table that holds that column; without one, the id of
			// the reference's declared type is written instead.
			Path aPath = this.toPath(p.getFeature().getPath());
			FeatureMap featureMap = aPath.getPathTerminalMap(); 
			// TODO, what about operations?
			ColumnMap discrimCol = aPath.getPathTerminalMap().getReferenceDiscriminatorColumn();
			if (discrimCol == null) {
				b.append(ItemTypesToDBIDs.INSTANCE.getDBID(featureMap.getEReferenceType()));
				return;
			}
			b.append(toQualifiedName(tableJoins().tableAlias(discrimCol.getColumn().getTable()), discrimCol.getDbName()));
		}
	}

	/**
	 * Date-time literals are caught through isDateTime before the kind is examined, so the quoted
	 * DATE_TIME_LITERAL branch below is reached only when isDateTime is false.
	 */
	private void addLiteral(Literal aLiteral, JazzStringBuilder b) throws InternalRepositoryException {
		if (aLiteral.isDateTime()) {
			addDateTimeLiteral(aLiteral, b);
			return;
		}		
		
		ElementType kind = aLiteral.getKind();
		if (kind.equals(ElementType.STRING_LITERAL)) {
			addStringLiteral(aLiteral, b);			
		} else if (kind.equals(ElementType.UUID_LITERAL) || kind.equals(ElementType.DATE_TIME_LITERAL)) {
			// UUID and date time values are written as quoted strings
			b.append("'");
			// Single quotes are doubled, so it's becomes 'it''s'.
			String quotedString = aLiteral.getStringValue().replace("'", "''");
			b.append(quotedString);
			b.append("'");
		}
		else if (kind.equals(ElementType.ITEM_TYPE_LITERAL)) {
			// item type literals are strings
			b.append("'");
			// The stored string is parsed into an ItemType, and only that type's name is written,
			// inside quotes.
			ItemType type = ItemUtil.string2ItemType(aLiteral.getStringValue());
			b.append(type.getName()).append("'");
		} else {
			// Any other kind is written unquoted, as its string value.
			b.append(aLiteral.getStringValue());
		}
	}

	/**
	 * On SQL Server the N prefix makes a national character literal. Quotes are doubled before the
	 * provider's convertInputStringData sees the text, so that conversion works on the escaped
	 * form.
	 */
	private void addStringLiteral(Literal aLiteral, JazzStringBuilder b)
			throws InternalRepositoryException {
		if (isSqlServer()) {
			b.append("N");
		}
		b.append("'");
		String quotedString = aLiteral.getStringValue().replace("'", "''");
		b.append(getDbProvider().convertInputStringData(quotedString));
		b.append("'");
	}

	private void addDateTimeLiteral(Literal aLiteral, JazzStringBuilder b)
			throws InternalRepositoryException {
		// The literal string is parsed to a date and turned into a Timestamp. Providers that store
		// timestamps as longs get the millisecond count; the others get a JDBC escape of the form
		// {ts '...'}, using the provider's own timestamp text.
		Timestamp ts = new Timestamp(SafeSimpleDataFormat.convertStringToDate(aLiteral.getStringValue()).getTime());
		// TODO: need to handle DB2 extensions to JDBC
		if (getDbProvider().storesLongsForTimestamps()) {
			b.append(ts.getTime());
		} else {
			b.append("{ts ").append("'").append(getDbProvider().getTimestampLiteral(ts)).append("'").append("}");	
		}
	}	
	
	/**
	 * Picks a writer for the current database. The checks run Derby, DB2, Oracle, SQL Server, and
	 * the first matching case returns; the DB2 check also covers DB2 for i and z/OS, whose names
	 * contain DB2. A function that no branch claims, such as upper on Oracle, falls through to the
	 * generic name mapping.
	 */
	private void addScalarFunction(ScalarFunction f, JazzStringBuilder b) throws InternalRepositoryException {
		if (isDerby()) {
			if (f.isConcat()) {
				addConcatDerby(f, b);
				return;
			} else if (f.isLocate()) {
				addLocateForDerby(f, b);
				return;
			}
		}		
		if (isDB2()) {
			if (f.isLocate()) {
				addLocateForDB2(f, b);
				return;
			} else if (f.isUpperOrLower()) {
				addUpperLowerDb2(f, b);
				return;
			} else if (f.isMod()) {
				addModDb2(f, b);
				return;
			} else if (f.isSubstring() && isDB2i() ) {
				addSubstringDb2i(f, b);
				return;
			} else if (f.isConcat() && isDB2i()) {
				addConcatDB2i(f, b);
				return;
			} 
		}
		if (isOracle() && f.isLocate()) {
			addLocateForOracle(f, b);
			return;
		}
		if (isSqlServer()) {
			if (f.isConcat()) {
				addConcatSQLServer(f, b);
				return;
			} else if (f.isMod()) {
				addModSQLServer(f, b);
				return;
			} else if (f.isLocate()){
				addLocateForSQLServer(f, b);
				return;
			}
		}		
		// do nothing special.
		addGenralScalarFunction(f, b);
	}

	/**
	 * Maps the query's function name through functionMap and writes name(a, b, ...), with ', '
	 * between arguments but none after the last; on Oracle, substring with three arguments becomes
	 * jazz_substr(a, b, c). An unmapped name fails.
	 */
	private void addGenralScalarFunction(ScalarFunction f, JazzStringBuilder b) throws InternalRepositoryException {
		String dbFunction = functionMap().get(f.getFunction().getFunctionName());
		if (dbFunction == null)
			throw new InternalRepositoryException(NLS.bind("Unknown database scalar function \"{0}\"."/*NLS_MESSAGE*/, f.getFunction().getFunctionName()));
		b.append(dbFunction).append("(");
		Iterator it = f.getArgs().iterator();
		while (it.hasNext()) {
			Object each = it.next();			
			addQueryDataElement((QueryDataElement) each, b);
			if (it.hasNext()) {
				b.append(", ");
			}
		}
		b.append(")");
	}
	
	/**
	 * Reads exactly two arguments. Derby gets (lhs || rhs), wrapped as cast((lhs || rhs) as
	 * varchar(32000)) when either side is a string input argument; the operands themselves are not
	 * cast.
	 */
	private void addConcatDerby(ScalarFunction f, JazzStringBuilder b) throws InternalRepositoryException {
		QueryDataElement lhs = (QueryDataElement)f.getArgs().get(0);
		QueryDataElement rhs = (QueryDataElement)f.getArgs().get(1);
		
		boolean castConcatFlag = (lhs instanceof InputArg && ((InputArg)lhs).isStringArg()) || 
		(rhs instanceof InputArg && ((InputArg)rhs).isStringArg());
		
		// cast the concatenation when either side is a string input arg
		if (castConcatFlag)
			b.append("cast(");
		b.append("(");
		addQueryDataElement(lhs, b);
		b.append(" || ");
		addQueryDataElement(rhs, b);
		b.append(")");
		if (castConcatFlag)
			b.append(" as ").append("varchar(32000)").append(")");
		
	}
	
	/**
	 * Writes the mapped concat function with two arguments and casts each side that is an input
	 * argument to varchar(4000), giving for example concat(cast(? as varchar(4000)), alias.col).
	 */
	private void addConcatDB2i(ScalarFunction f, JazzStringBuilder b) throws InternalRepositoryException {
		QueryDataElement lhs = (QueryDataElement)f.getArgs().get(0);
		QueryDataElement rhs = (QueryDataElement)f.getArgs().get(1);
		String dbFunction = functionMap().get(f.getFunction().getFunctionName());
		b.append(dbFunction).openParen();
		if (lhs instanceof InputArg) {			
			addString4kCastOnInputArg((InputArg)lhs, b);
		} else {
			addQueryDataElement(lhs, b);
		}
		b.commaSpace();
		if (rhs instanceof InputArg) {			
			addString4kCastOnInputArg((InputArg)rhs, b);
		} else {
			addQueryDataElement(rhs, b);
		}
		b.closeParen();		
	}
	
	/**
	 * SQL Server joins strings with +, giving (lhs + rhs).
	 */
	private void addConcatSQLServer(ScalarFunction f, JazzStringBuilder b) throws InternalRepositoryException {
		QueryDataElement lhs = (QueryDataElement)f.getArgs().get(0);
		QueryDataElement rhs = (QueryDataElement)f.getArgs().get(1);
		b.append("(");
		addQueryDataElement(lhs, b);
		b.append(" + ");
		addQueryDataElement(rhs, b);
		b.append(")");		
		
	}

	/**
	 * Uses the query's function name as written rather than functionMap. The string operand gets a
	 * varchar(4000) cast when it is an input argument, and the start and the optional length get
	 * integer casts.
	 */
	private void addSubstringDb2i(ScalarFunction f, JazzStringBuilder b)
			throws InternalRepositoryException {
		b.append(f.getFunction().getFunctionName()).append("(");
		
		Object arg = f.getArgs().get(0);
		if (arg instanceof InputArg) {			
			addString4kCastOnInputArg((InputArg)arg, b);
		} else {
			addQueryDataElement((QueryDataElement) arg, b);
		}				
		
		b.commaSpace();
		arg = f.getArgs().get(1);
		if (arg instanceof InputArg) {			
			addIntegerCastOnInputArg((InputArg)arg, b);
		} else {
			addQueryDataElement((QueryDataElement) arg, b);
		}
		if (f.getArgs().size() == 3) {
			b.commaSpace();
			arg = f.getArgs().get(2);
			if (arg instanceof InputArg) {			
				addIntegerCastOnInputArg((InputArg)arg, b);
			} else {
				addQueryDataElement((QueryDataElement) arg, b);
			}
		}
		b.append(")");
	}

	
	/**
	 * Writes the query's own function name with one argument; an input argument gets the DB2
	 * string cast, varchar(32000), or varchar(4000) on z/OS.
	 */
	private void addUpperLowerDb2(ScalarFunction f, JazzStringBuilder b)
			throws InternalRepositoryException {
		b.append(f.getFunction().getFunctionName()).append("(");
		
		Object arg1 = f.getArgs().get(0);
		if (arg1 instanceof InputArg) {			
			addString32kCastOnInputArg((InputArg)arg1, b);
		} else {
			addQueryDataElement((QueryDataElement) arg1, b);
		}		
		b.append(")");		
	}
	
	/**
	 * Each operand that is an input argument is cast to integer, giving for example mod(cast(? as
	 * integer), alias.col).
	 */
	private void addModDb2(ScalarFunction f, JazzStringBuilder b)
			throws InternalRepositoryException {
		b.append(f.getFunction().getFunctionName()).append("(");
		
		Object arg1 = f.getArgs().get(0);
		if (arg1 instanceof InputArg) {			
			addIntegerCastOnInputArg((InputArg)arg1, b);
		} else {
			addQueryDataElement((QueryDataElement) arg1, b);
		}		
		
		b.append(", ");
		
		Object arg2 = f.getArgs().get(1);
		if (arg2 instanceof InputArg) {			
			addIntegerCastOnInputArg((InputArg)arg2, b);
		} else {
			addQueryDataElement((QueryDataElement) arg2, b);
		}
		
		b.append(")");
				
	}

	/**
	 * SQL Server has the modulo operator, so this writes (a % b) instead of a function call.
	 */
	private void addModSQLServer(ScalarFunction f, JazzStringBuilder b)
			throws InternalRepositoryException {
		b.append("(");
		Object arg1 = f.getArgs().get(0);
		addQueryDataElement((QueryDataElement) arg1, b);		
		b.append(" % ");
		Object arg2 = f.getArgs().get(1);
		addQueryDataElement(((QueryDataElement) arg2), b);
		b.append(")");		
	}
	
	/**
	 * Derby's LOCATE takes the string to search for first, so the first two query arguments are
	 * written in swapped order, second argument first; an optional third follows unchanged.
	 */
	private void addLocateForDerby(ScalarFunction f, JazzStringBuilder b) throws InternalRepositoryException {
		b.append(f.getFunction().getFunctionName()).append("(");
		
		Object arg1 = f.getArgs().get(1);
		Object arg2 = f.getArgs().get(0);
		
		addQueryDataElement((QueryDataElement) arg1, b);
		b.append(", ");
				
		addQueryDataElement(((QueryDataElement) arg2), b);
		
		if (f.getArgs().size() == 3) {
			b.append(", ");
			Object arg3 = f.getArgs().get(2);
			addQueryDataElement(((QueryDataElement) arg3), b);
		}
		
		b.append(")");
	}	


	/**
	 * Keeps the query's argument order and always supplies a start position: the third argument if
	 * there is one, otherwise 1, giving jazz_instr(a, b, 1).
	 */
	private void addLocateForOracle(ScalarFunction f, JazzStringBuilder b) throws InternalRepositoryException {
		b.append("jazz_instr").append("(");
		
		Object arg1 = f.getArgs().get(0);
		Object arg2 = f.getArgs().get(1);
		
		addQueryDataElement((QueryDataElement) arg1, b);
		b.append(", ");
				
		addQueryDataElement(((QueryDataElement) arg2), b);
		b.append(", ");				
				
		
		if (f.getArgs().size() == 3) {		
			Object arg3 = f.getArgs().get(2);
			addQueryDataElement(((QueryDataElement) arg3), b);
		} else {
			b.append(1);	// set default starting position to 1 to make it consist with locate
		}
		
		b.append(")");		
	}

	/**
	 * charindex gets the first two query arguments swapped, the second one first, followed by an
	 * optional third.
	 */
	private void addLocateForSQLServer(ScalarFunction f, JazzStringBuilder b) throws InternalRepositoryException {
		b.append("charindex(");
		Object arg1 = f.getArgs().get(0);
		Object arg2 = f.getArgs().get(1);
		
		addQueryDataElement(((QueryDataElement) arg2), b);
		b.append(", ");
		
		addQueryDataElement((QueryDataElement) arg1, b);
		
		if (f.getArgs().size() == 3) {
			b.append(", ");
			Object arg3 = f.getArgs().get(2);
			addQueryDataElement(((QueryDataElement) arg3), b);
		}

		b.append(")");		
		
	}

	/**
	 * Uses the same swapped order as Derby. String casts go on the first two operands when they
	 * are input arguments, and an integer cast on a third.
	 */
	private void addLocateForDB2(ScalarFunction f, JazzStringBuilder b)
			throws InternalRepositoryException {
		b.append(f.getFunction().getFunctionName()).append("(");
		
		Object arg1 = f.getArgs().get(1);
		Object arg2 = f.getArgs().get(0);
		
		if (arg1 instanceof InputArg) {
			addString4kCastOnInputArg((InputArg)arg1, b);					
		} else {
			addQueryDataElement((QueryDataElement) arg1, b);
		}

		b.append(", ");
		
		if (arg2 instanceof InputArg) {
			addString4kCastOnInputArg((InputArg)arg2, b);					
		} else {
			addQueryDataElement((QueryDataElement) arg2, b);
		}
		
		if (f.getArgs().size() == 3) {
			b.append(", ");
			Object arg3 = f.getArgs().get(2);
			if (arg3 instanceof InputArg) {
				addIntegerCastOnInputArg((InputArg)arg3, b);					
			} else {
				addQueryDataElement((QueryDataElement) arg3, b);
			}
		}
		
		b.append(")");
	}

	protected void addUpper(QueryDataElement anElement, JazzStringBuilder b) throws InternalRepositoryException {
		b.append("upper(");
		addQueryDataElement(anElement, b);
		b.append(")");
	}
	
	/**
	 * Writes the function, then distinct if requested, then the field. A Count with no field gets
	 * *, giving for example count(*) or count(distinct alias.col).
	 */
	private void addAggregateFunction(AggregateFunction f, JazzStringBuilder b)
			throws InternalRepositoryException {
		b.append(f.getFunction()).append("(");
		if (f.isDistinct()) {
			b.append("distinct ");
		}
		if (!(f instanceof Count && f.getField() == null))
			addQueryDataElement(f.getField(), b);
		else
			b.append("*");
		b.append(")");
	}	

	/**
	 * Resolves the path's alias from the table joins, records it in aliasesUsed and writes
	 * alias.column.
	 */
	protected void addFieldColumn(IField aField, JazzStringBuilder b) throws InternalRepositoryException {
		String a = getAlias(((IQueryPath) aField).pathStep());
		aliasesUsed().add(a);
		b.append(toQualifiedName(a, getColumnName(((IQueryPath) aField).pathStep())));
	}

	protected void addFieldColumn(FeaturePath aField, JazzStringBuilder b) throws InternalRepositoryException {
		
		String a = getAlias(aField.getPath());
		aliasesUsed().add(a);
		b.append(toQualifiedName(a, getColumnName(aField.getPath())));
	}

	/**
	 * @param ownColumnOnly <code>false</code>: a URL attribute that is joined to the queryable URL
	 *            mapping table (URL mappings active) is written as the mapped URL column, as the
	 *            query compares URLs while the attribute's column holds the stored form;
	 *            <code>true</code>: always the attribute's own column (e.g. null tests)
	 */
	protected void addFieldColumn(FeaturePath aField, JazzStringBuilder b, boolean ownColumnOnly) throws InternalRepositoryException {
		// The mapped URL column is used only when mappings exist and the joins really contain the
		// mapping-table join for this path; otherwise the attribute's own column is written.
		if (!ownColumnOnly && hasJPIMappings()) {
			String uriPath = tableJoins().getPathForURIMappingTableJoin(aField.getPath());
			if (tableJoins().hasJoinFor(uriPath)) {
				String a = getAlias(uriPath);
				aliasesUsed().add(a);
				b.append(toQualifiedName(a, findURIQueryTable(mappingService).getColumnName("URL"))); //$NON-NLS-1$
				return;
			}
		}
		addFieldColumn(aField, b);
	}

	/**
	 * A feature path as in {@link #addFieldColumn(FeaturePath, JazzStringBuilder, boolean)}.
	 */
	protected void addQueryDataElement(FeaturePath aField, JazzStringBuilder b, boolean ownColumnOnly) throws InternalRepositoryException {
		addFieldColumn(aField, b, ownColumnOnly);
	}

	/**
	 * A state extension key, written as a string literal (quotes doubled) like the string literals
	 * of the query.
	 */
	protected void addQueryDataElement(String key, JazzStringBuilder b) {
		b.singleQuote(key);
	}

	protected String getColumnName(String aPath) throws InternalRepositoryException {
		return getColumn(aPath).getDbName();
	}

	/**
	 * A primary-key column known to the table joins takes precedence; otherwise the first column
	 * map of the path is used, so a mapping with several columns yields its first.
	 */
	protected Column getColumn(String aPath) throws InternalRepositoryException {
		Column c = tableJoins().getPKColumnFor(aPath);
		if (c != null) {
			return c;
		} else {
			List colMaps = getColumnMapsForPath(aPath);
			return ((ColumnMap) colMaps.get(0)).getColumn();
		}
	}
	
	/**
	 * Qualifies the column with the alias of the column's own table rather than the path's alias,
	 * so an inlined reference is read from the table that holds it.
	 */
	protected void addInLinedRefFieldColumn(FeaturePath aField, JazzStringBuilder b) throws InternalRepositoryException {
		Column col = getColumn(aField.getPath());
		b.append(toQualifiedName(tableJoins().tableAlias(col.getTable()), col.getDbName()));
	}

	protected SchemaMap getSchemaMap() throws InternalRepositoryException {
			// Looks up the provider registered for the query's root namespace URI and casts it to
			// ComponentORMProvider.
			ComponentORMProvider provider = (ComponentORMProvider) cmpms.getProviderForPackage(query().getRootNsURI());
			return provider.getSchemaMap();
	}

	/**
	 * Searches all attributes, inherited ones included, by exact name; references are not
	 * searched, and null means no match.
	 */
	protected EStructuralFeature getFeature(EClass aClass, String aFieldName) {
		for (Iterator it = aClass.getEAllAttributes().iterator(); it.hasNext(); ) {
			EStructuralFeature each = (EStructuralFeature) it.next();
			if (each.getName().equals(aFieldName)) {
				return each;
			}
		}
		return null;
	}

	protected String toQualifiedName(Table table) {
		return table.getQualifiedName();
	}
	
	/**
	 * Joins the two parts with a dot, so T1 and NAME give T1.NAME.
	 */
	protected String toQualifiedName(String first, String second) {
		JazzStringBuilder b = new JazzStringBuilder();
		b.append(first).append(".").append(second);
		return b.toString();
	}

	/**
	 * True when the query returns the same item type it is rooted at.
	 */
	protected boolean isTagetSameAsRoot() {
		return query().getRootItemType().equals(query().getReturnItemType());
	}

	protected boolean isItemQuery() {
		return query().getSelectList().isEmpty();
	}

	protected EClass targetEClass() {
		return ItemUtil.getTypeEClass((Type) query().getReturnItemType());
	}

	protected ItemTableMap rootTableMap() throws InternalRepositoryException {
		return tableMap(query().getRootEClass());
	}

	protected ItemTableMap targetTableMap() throws InternalRepositoryException {
		return tableMap(targetEClass());
	}

	protected ItemTableMap tableMap(EClass aClass) throws InternalRepositoryException {
		return mappingService.getTableMapForEClass(aClass);
	}

	public String getAlias(String path) throws InternalRepositoryException {
		return tableJoins().tableAlias(path);
	}

	protected DataType getJdbcType(int i) {
		return new DataType(i);
	}
	
	/**
	 * Each of these path helpers builds a new Path from the query's root item type, so query()
	 * must be set; nothing is cached between calls.
	 */
	protected List getColumnMapsForPath(String aPath) throws InternalRepositoryException {
		return new Path(mappingService, aPath, query().getRootItemType()).getColumnMapsForPath();
	}
	
	protected boolean isInLinedRef(String aPath) throws InternalRepositoryException {
		return new Path(mappingService, aPath, query().getRootItemType()).isInLinedRef();
	}
	
	protected boolean isSingle(String aPath) throws InternalRepositoryException {
		return new Path(mappingService, aPath, query().getRootItemType()).isSingle();
	}
	protected boolean isPrimaryKey(String aPath) throws InternalRepositoryException {
		return new Path(mappingService, aPath, query().getRootItemType()).isPrimaryKey();
	}

	protected DataType getDataTypeForPath(String aPath) throws InternalRepositoryException {
		return new Path(mappingService, aPath, query().getRootItemType()).getDataTypeForPath();
	}

	/**
	 * Resolves itemId against the return type rather than the root type, and returns the name of
	 * the first mapped column.
	 */
	protected String resultItemIdColumnName() throws InternalRepositoryException {
		Path p = new Path(mappingService, "itemId", query().getReturnType());
		List colMaps = p.getColumnMapsForPath();
		return ((ColumnMap) colMaps.get(0)).getColumn().getDbName();
	}

	protected Set aliasesUsed() {
		if (fAliasesUsed == null) {
			fAliasesUsed = new HashSet();
		}
		return fAliasesUsed;
	}

	/**
	 * Once the set is dropped, the next aliasesUsed() call starts from an empty set.
	 */
	protected void resetAliasesUsed() {
		fAliasesUsed = null;
	}

	protected Path toPath(String aPath) {
		return new Path(mappingService, aPath, query().getRootItemType());		
	}
	
	private String getTargetDB() throws InternalRepositoryException {
		return getDbProvider().getName();
	}
	
	/**
	 * Matches a substring of the uppercased provider name, so names containing DB2I or DB2Z also
	 * count as DB2. Uppercasing in the English locale keeps the test independent of the server's
	 * default locale; under a Turkish default, for example, i would not become I.
	 */
	protected boolean isDB2() throws InternalRepositoryException {
		return getTargetDB().toUpperCase(Locale.ENGLISH).contains("DB2");
	}
	/**
	 * Plain DB2: a DB2 name that matches neither the DB2 for i test nor the z/OS test.
	 */
	protected boolean isDB2UDB() throws InternalRepositoryException {
		if (isDB2() && !isDB2z() && !isDB2i()) {
			return true;
		}
		return false;
	}
	
	protected boolean isDB2i() throws InternalRepositoryException {
		return getTargetDB().toUpperCase(Locale.ENGLISH).contains("DB2I");
	}	
	protected boolean isDB2z() throws InternalRepositoryException {
		return getTargetDB().toUpperCase(Locale.ENGLISH).contains("DB2Z");
	}
	protected boolean isOracle() throws InternalRepositoryException {
		return getTargetDB().toUpperCase(Locale.ENGLISH).contains("ORACLE");
	}
	
	protected boolean isSqlServer() throws InternalRepositoryException {
		return getTargetDB().toUpperCase(Locale.ENGLISH).contains("SQLSERVER");
	}
	
	
	protected boolean isDerby() throws InternalRepositoryException {
		return getTargetDB().toUpperCase(Locale.ENGLISH).contains("DERBY");
	}

	/**
	 * H2, run in its DB2 compatibility mode: it takes DB2's table expressions and VALUES rows, but
	 * none of DB2's own functions (collation keys, 32K casts), so it is no DB2 here.
	 */
	protected boolean isH2() throws InternalRepositoryException {
		// Unlike the other tests, this one is an exact case-insensitive match, not a substring
		// test.
		return getTargetDB().equalsIgnoreCase("h2"); //$NON-NLS-1$
	}

	
	protected IDbProvider getDbProvider() {
		return cmpms.getDbProvider();
	}

	/**
	 * Matches the logical column name case-insensitively, so CONTEXTID counts as well.
	 */
	protected boolean hasContextId(Table aTable) {
		for (Iterator it=aTable.getColumns().iterator(); it.hasNext(); ) {
			Column each = (Column) it.next();
			if (each.getLogicalName().equalsIgnoreCase("contextId")) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean readAccessControl() {
		return fReadAccessControl;
	}

	protected void readAccessControl(boolean aFlag) {
		fReadAccessControl = aFlag;
	}

	/**
	 * The initial position is one more than the number of extra arguments already in the map, so
	 * it is 3 when two exist.
	 */
	protected SqlInputArg newInputArg(int aType) {
		return new SqlInputArg(argPositionMap().additionalArgs().size() + 1, aType);
	}
	
	/**
	 * Unlike the numbering in newInputArg, the position stored here is the builder's length just
	 * after the '?', a character offset into the SQL text.
	 */
	protected void addInputArg(SqlInputArg anArg, JazzStringBuilder b) {
		b.append("?");
		anArg.setPosition(b.length());
		argPositionMap().addArg(anArg);
	}

	protected Schema getRepositorySchema() throws MappingException {
		return cmpms.getSchema("com.ibm.team.repository");
	}
	
	protected Table getRepoTable(String aLogicalName) throws MappingException {
		return getRepositorySchema().getTable(aLogicalName);
	}

	/**
	 * The repository table of the queryable URL (JPI) mappings. The mapping service is the
	 * component metadata provider manager, which holds the schemas.
	 */
	public static Table findURIQueryTable(IMappingService mappingService) {
		// The cast requires the mapping service object to implement
		// IComponentMetadataProviderManagerService as well; any other implementation raises
		// ClassCastException.
		return ((IComponentMetadataProviderManagerService) mappingService).getSchema("com.ibm.team.repository").getTable("QUERYABLE_JPI_MAPPING"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return whether URL mappings are active and some mapping exists (URL attributes are then
	 *         queried through the queryable mapping table)
	 */
	protected boolean hasJPIMappings() throws InternalRepositoryException {
		return cmpms.getMediatorDependencies().hasJPIMappings();
	}

	/**
	 * Derby is the only database reported as unable to use temporary tables for queries.
	 */
	protected boolean supportsTempTableQuery() throws InternalRepositoryException {
		if (isDerby()) {
			return false;
		} else {
			return true;
		}
	}	
	protected Object[] userSuppliedContextInfo() {
		return fUserSuppliedContextInfo;
	}	
	protected void userSuppliedContextInfo(Object[] uuids) {		
		fUserSuppliedContextInfo = uuids;
	}	

	/**
	 * The new predicate generator shares this generator's query, table joins and argument position
	 * map objects, so its placeholders go into the same binding list and its columns use the same
	 * aliases; the read access control flag is copied as a value.
	 */
	protected PredicateGenerator predicateGen(Predicate aPred) throws InternalRepositoryException {
		PredicateGenerator p = new PredicateGenerator(cmpms, mappingService);
		p.query(query());
		p.tableJoins(tableJoins());
		p.argPositionMap(argPositionMap());
		p.predicate(aPred);
		p.readAccessControl(readAccessControl());
		return p;
	}
	
	protected InListValueTempTableManager tempTables() {
		return fTempTables;
	}
	
	protected void tempTables(InListValueTempTableManager m) {
		fTempTables = m;
	}

	/**
	 * Defaults lazily to the first locale from ClientMessages.getLocales(). A locale set through
	 * locale(Locale) takes precedence, and setting null brings the default back on the next read.
	 */
	public Locale locale() {
		if (fLocale == null) {
			fLocale = ClientMessages.getLocales().nextElement();
		}
		return fLocale;
	}

	public void locale(Locale l) {
		fLocale = l;
	}	
}
