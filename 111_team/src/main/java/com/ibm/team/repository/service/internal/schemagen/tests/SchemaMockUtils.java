/*
 * Assembles a small in-memory database schema out of mock objects for schema-generation tests, in
 * which the column points at its table, the table and view point at the schema, and the schema
 * lists the table and view. Because these references form a circle, two forwarding wrappers stand
 * in for the schema and the table. The constructor hands each wrapper to the mocks that need it
 * first, then attaches the real delegate with setProxy once that delegate is built. Each create
 * method fills a list of MethodCall entries, each naming a no-argument method and a value for it,
 * and passes that list to MockObject.createMock.
 */
package com.ibm.team.repository.service.internal.schemagen.tests;

import com.ibm.team.repository.common.utest.framework.mock.MockObject;
import com.ibm.team.repository.common.utest.framework.mock.MockObject.ExecMethodCall;
import com.ibm.team.repository.common.utest.framework.mock.MockObject.IFunctor;
import com.ibm.team.repository.common.utest.framework.mock.MockObject.MethodCall;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Key;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Builds a small fixed schema of mocks: one schema holding table "test" (one column) and view
 * "testview". The constructor stores the built schema, so getSchema returns it until setSchema
 * replaces it.
 */
public class SchemaMockUtils {
	/**
	 * Set by the constructor to the SchemaWrapper, so callers see the wrapper rather than the raw
	 * schema mock.
	 */
	private Schema schema;
	/**
	 * Lets table and view mocks hold a Schema reference before the schema mock exists; the
	 * delegate stays null until setProxy, so any forwarding call made before that throws
	 * NullPointerException.
	 */
	private static class SchemaWrapper implements Schema {
		// just an empty wrapper class that forwards all call 
		// to the class we set with the setProxy function
		private Schema schema;
		public void setProxy(Schema schema) {
			this.schema = schema;
		}
		
		public SchemaWrapper() {
			// Runs while schema is still null, so the reflective lookup in eInvoke fails with a
			// NullPointerException and its catch-all turns that into a null return; the call has
			// no other effect.
			try {
				this.eInvoke(null, null);
			} catch (InvocationTargetException e) {
				
			}
		}
		
		public EList<Adapter> eAdapters() {
			return schema.eAdapters();
		}
		public TreeIterator<EObject> eAllContents() {
			return schema.eAllContents();
		}
		public EClass eClass() {
			return schema.eClass();
		}
		public EObject eContainer() {
			return schema.eContainer();
		}
		public EStructuralFeature eContainingFeature() {
			return schema.eContainingFeature();
		}
		public EReference eContainmentFeature() {
			return schema.eContainmentFeature();
		}
		public EList<EObject> eContents() {
			return schema.eContents();
		}
		public EList<EObject> eCrossReferences() {
			return schema.eCrossReferences();
		}
		public boolean eDeliver() {
			return schema.eDeliver();
		}
		public Object eGet(EStructuralFeature feature, boolean resolve) {
			return schema.eGet(feature, resolve);
		}
		public Object eGet(EStructuralFeature feature) {
			return schema.eGet(feature);
		}
		public boolean eIsProxy() {
			return schema.eIsProxy();
		}
		public boolean eIsSet(EStructuralFeature feature) {
			return schema.eIsSet(feature);
		}
		public void eNotify(Notification notification) {
			schema.eNotify(notification);
		}
		public Resource eResource() {			
			return schema.eResource();
		}
		public void eSet(EStructuralFeature feature, Object value) {
			schema.eSet(feature, value);
		}
		public void eSetDeliver(boolean deliver) {
			schema.eSetDeliver(deliver);
		}
		public void eUnset(EStructuralFeature feature) {
			schema.eUnset(feature);
		}
		public String getDbName() {
			return schema.getDbName();
		}
		public String getDbPath() {
			return schema.getDbPath();
		}
		public String getLogicalName() {
			return schema.getLogicalName();
		}
		public String getName() {
			return schema.getName();
		}
		public String getQualifiedName(Table table) {
			return schema.getQualifiedName(table);
		}
		public Table getTable(String logicalName) {
			return schema.getTable(logicalName);
		}
		public EList<Table> getTables() {
			return schema.getTables();
		}
		public EList<View> getViews() {
			return schema.getViews();
		}
		public boolean isVirtual() {
			return schema.isVirtual();
		}
		public void setDbName(String value) {
			schema.setDbName(value);
		}
		public void setDbProvider(IDbProvider provider) {
			schema.setDbProvider(provider);
		}
		public void setLogicalName(String value) {
			schema.setLogicalName(value);
		}
		public void setVirtual(boolean value) {
			schema.setVirtual(value);
		}

		/**
		 * Finds the public eInvoke(EOperation, EList) on the delegate's runtime class by
		 * reflection, invokes it on the delegate and returns its result.
		 */
		public Object eInvoke(EOperation operation, EList<?> arguments)
				throws InvocationTargetException {
			try {
				Method method = schema.getClass().getMethod("eInvoke", EOperation.class, EList.class);
				return method.invoke(schema, operation, arguments);
			} catch (InvocationTargetException e) {
				// Unwrap reflective exception
				Throwable cause = e.getCause();
				// Method.invoke wraps whatever the delegate threw; a RuntimeException cause is
				// rethrown unchanged, and a cause that is itself an InvocationTargetException is
				// rethrown to fit this method's throws clause.
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else if (cause instanceof InvocationTargetException) {
					throw (InvocationTargetException) cause;
				} else {
					// Any other cause, checked exception or Error alike, is wrapped in an
					// IllegalStateException.
					throw new IllegalStateException("Only RuntimeException or InvalidRegistryObjectException were expected, but an exception other than those was thrown", cause);
				}				
			} catch (Throwable e) { // Just in case
				// Exceptions thrown from the catch block above are not caught here; this clause
				// only covers failures of the lookup or call itself, such as a null delegate, a
				// missing method or denied access, and turns them into a null result.
				return null;
			}
		}		
	}
	/**
	 * Lets the column mock hold an ITable reference before the table mock exists; every method but
	 * eInvoke delegates to proxy, which is null until setProxy runs.
	 */
	private static class TableWrapper implements Table {
		private Table proxy;
		public TableWrapper() {
			try {
				// eInvoke here never touches proxy and returns null, so this call does nothing.
				this.eInvoke(null, null);
			} catch (InvocationTargetException e) {
				
			}
		}
		
		public void setProxy(Table proxy) {
			this.proxy = proxy;
		}
		public EList<Adapter> eAdapters() {
			return proxy.eAdapters();
		}

		public TreeIterator<EObject> eAllContents() {
			return proxy.eAllContents();
		}
		public EClass eClass() {
			return proxy.eClass();
		}
		public EObject eContainer() {
			return proxy.eContainer();
		}
		public EStructuralFeature eContainingFeature() {
			return proxy.eContainingFeature();
		}
		public EReference eContainmentFeature() {
			return proxy.eContainmentFeature();
		}
		public EList<EObject> eContents() {
			return proxy.eContents();
		}
		public EList<EObject> eCrossReferences() {
			return proxy.eCrossReferences();
		}
		public boolean eDeliver() {
			return proxy.eDeliver();
		}
		public Object eGet(EStructuralFeature feature, boolean resolve) {			
			return proxy.eGet(feature, resolve);
		}
		public Object eGet(EStructuralFeature feature) {
			return proxy.eGet(feature);
		}
		public boolean eIsProxy() {
			return proxy.eIsProxy();
		}
		public boolean eIsSet(EStructuralFeature feature) {
			return proxy.eIsSet(feature);
		}
		public void eNotify(Notification notification) {
			proxy.eNotify(notification);
		}
		public Resource eResource() {
			return proxy.eResource();
		}
		public void eSet(EStructuralFeature feature, Object value) {
			proxy.eSet(feature, value);
		}
		public void eSetDeliver(boolean deliver) {
			proxy.eSetDeliver(deliver);
		}
		public void eUnset(EStructuralFeature feature) {
			proxy.eUnset(feature);
		}
		public String getColumnName(String logicalName) {
			return proxy.getColumnName(logicalName);
		}
		public EList<Column> getColumns() {
			return proxy.getColumns();
		}
		public String getDbName() {
			return proxy.getDbName();
		}
		public EList<Index> getIndices() {
			return proxy.getIndices();
		}
		public String getLogicalName() {
			return proxy.getLogicalName();
		}
		public String getName() {
			return proxy.getName();
		}
		public Key getPrimaryKey() {
			return proxy.getPrimaryKey();
		}
		public String getQualifiedName() {
			return proxy.getQualifiedName();
		}
		public Schema getSchema() {
			return proxy.getSchema();
		}
		public void setDbName(String value) {
			proxy.setDbName(value);
		}
		public void setLogicalName(String value) {
			proxy.setLogicalName(value);
		}
		public void setPrimaryKey(Key value) {
			proxy.setPrimaryKey(value);
		}
		public void setSchema(Schema value) {
			proxy.setSchema(value);
		}
		public Column findColumn(String logicalName) {
			return proxy.findColumn(logicalName);
		}
		public Index findIndex(String logicalName) {
			return proxy.findIndex(logicalName);
		}
		public String getDbPath() {
			return proxy.getDbPath();
		}
		/**
		 * Not forwarded, unlike SchemaWrapper: returns null for any operation and never throws.
		 */
		public Object eInvoke(EOperation operation, EList<?> arguments)
				throws InvocationTargetException {
			return null;
		}
		
	}

	/**
	 * Steps run in dependency order: the table wrapper exists before the column that points to it,
	 * the schema wrapper exists before the table and view that point to it, and each wrapper
	 * receives its delegate only after the lists that delegate returns are filled.
	 */
	public SchemaMockUtils() {
		TableWrapper wrap = new TableWrapper();
		// Raw EList, so the list can be passed where createTable expects EList<IColumn> through an
		// unchecked conversion.
		EList columns = new BasicEList<Column>();
		// The column and the table share the logical name logicaltest.
		columns.add(createColumn("testcolumn", "string", true, wrap, "logicaltest"));
		SchemaWrapper aSchema = new SchemaWrapper();		
		wrap.setProxy(createTable("test", columns, aSchema, "dbtest", "logicaltest"));
		View view = crateView("testview", "select * from whatever", aSchema, "dbtest", "logicaltest");
		EList tables = new BasicEList<Table>();
		// The wrapper, not the table mock, goes into the list, so lookups through the schema
		// return the same object the column refers to.
		tables.add(wrap);
		
		EList views = new BasicEList<View>();
		views.add(view);
		// Completes the circle: from here on, calls on aSchema reach a mock whose getTables list
		// contains wrap.
		aSchema.setProxy(createSchema(tables, views, false, "dbtest", "logicaltest"));
		this.schema = aSchema;
	}
	/**
	 * Builds a Column mock answering getName, getDbType, isNullable, getTable and getLogicalName
	 * with the given arguments; isNullable is autoboxed to Boolean when put into the MethodCall.
	 */
	public Column createColumn(String name, String type, boolean isNullable, ITable table, final String logicalName) {
		final List<MethodCall> calls = new ArrayList<MethodCall>(10);
		
		calls.add(new MethodCall("getName", new Object[0], name));
		calls.add(new MethodCall("getDbType", new Object[0], type));
		calls.add(new MethodCall("isNullable", new Object[0], isNullable));
		calls.add(new MethodCall("getTable", new Object[0], table));
		calls.add(new MethodCall("getLogicalName", new Object[0], logicalName));
		

		return (Column) MockObject.createMock(Column.class, calls);
	}
	/**
	 * Same pattern as createColumn, for a View answering getName, getSelect, getSchema, getDbName
	 * and getLogicalName.
	 */
	public View crateView(String name, String select, Schema aSchema, String dbName, final String logicalName) {
		final List<MethodCall> calls = new ArrayList<MethodCall>(10);
		
		calls.add(new MethodCall("getName", new Object[0], name));
		calls.add(new MethodCall("getSelect", new Object[0], select));
		calls.add(new MethodCall("getSchema", new Object[0], aSchema));
		calls.add(new MethodCall("getDbName", new Object[0], dbName));
		calls.add(new MethodCall("getLogicalName", new Object[0], logicalName));
		

		return (View) MockObject.createMock(View.class, calls);
	}
	
	/**
	 * Same pattern for a Table answering getName, getColumns, getSchema, getDbName and
	 * getLogicalName, with the columns list itself as the getColumns answer.
	 */
	public Table createTable(String name, EList<IColumn> columns, Schema aSchema, String dbName, final String logicalName) {		
		final List<MethodCall> calls = new ArrayList<MethodCall>(10);
		
		calls.add(new MethodCall("getName", new Object[0], name));
		calls.add(new MethodCall("getColumns", new Object[0], columns));
		calls.add(new MethodCall("getSchema", new Object[0], aSchema));
		calls.add(new MethodCall("getDbName", new Object[0], dbName));
		calls.add(new MethodCall("getLogicalName", new Object[0], logicalName));
		

		return (Table) MockObject.createMock(Table.class, calls);
	}
	/**
	 * Static, unlike the other create methods, so it needs no instance; it works in two stages,
	 * first the fixed answers and then, once the mock exists, an ExecMethodCall for getTable whose
	 * functor needs the mock itself.
	 */
	public static  Schema createSchema(EList tables, EList views, boolean isVirtual, String dbName, final String logicalName) {		
		final List<MethodCall> calls = new ArrayList<MethodCall>(10);
		
		calls.add(new MethodCall("getTables", new Object[0], tables));
		calls.add(new MethodCall("getViews", new Object[0], views));
		calls.add(new MethodCall("isVirtual", new Object[0], isVirtual));
		calls.add(new MethodCall("getDbName", new Object[0], dbName));
		calls.add(new MethodCall("getTable", new Object[0], isVirtual));
		calls.add(new MethodCall("getLogicalName", new Object[0], logicalName));

		// Declared final so the anonymous functor below can capture it.
		final Schema schema = (Schema) MockObject.createMock(Schema.class, calls);
		
		// Appended to calls only after createMock has returned; the functor calls
		// schema.getTables() each time it runs, so it searches this very mock's tables.
		calls.add(new ExecMethodCall("getTable", new IFunctor() {
			public Object execute(Object[] args) {
				// The first argument must be a String; a null name makes equalsIgnoreCase throw
				// NullPointerException.
				String logicalNameString = (String) args[0];
					for (Iterator iterator = schema.getTables().iterator(); iterator.hasNext();) {					
						Table table = (Table) iterator.next();
						// Case-insensitive, and the first match wins: for the constructor's
						// schema, getTable("LogicalTest") returns the table wrapper, whose
						// getLogicalName yields logicaltest from the table mock. A table whose
						// logical name is null never matches.
						if (logicalNameString.equalsIgnoreCase(table.getLogicalName())) {
							return table;
						}
					}
					// No match, or an empty table list, gives null.
					return null;					
				}
		}));
		return schema;
	}

	/**
	 * Returns the constructor's SchemaWrapper unless setSchema has replaced it.
	 */
	public Schema getSchema() {
		return schema;
	}

	/**
	 * Only changes what getSchema returns; the column, table and view mocks still point at the
	 * wrappers built by the constructor.
	 */
	public void setSchema(Schema schema) {
		this.schema = schema;
	}
	

}
