/*
 * Saves a dashboard's two columns into an XML memento, writes it to a string, reads it into a new
 * list, and checks the column count, each column's attribute type and a column name.
 */
package com.ibm.rdm.ui.search.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.attribute.style.AttributeType;

import java.io.StringReader;
import java.io.StringWriter;

import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/**
 * A dashboard's columns are kept in the view state and come back from it as they were.
 */
class DashboardColumnListTest {

	@Test
	void restoredColumnsKeepTheirAttributeType() throws Exception {
		DashboardColumnList columns = new DashboardColumnList();
		// The first identifier has only a name and the second has a namespace and a name; both
		// must come back with their types, STRING and DATE.
		columns.addColumn(new DashboardColumn(new ColumnIdentifier("name", AttributeType.STRING), "Name", true, true, 200, 0, false, "none"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		columns.addColumn(new DashboardColumn(new ColumnIdentifier("http://rm/types/g1#", "due", AttributeType.DATE), "Due", true, false, 100, 1, true, "none"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		XMLMemento state = XMLMemento.createWriteRoot("view"); //$NON-NLS-1$
		columns.saveState(state, "artifacts"); //$NON-NLS-1$
		StringWriter saved = new StringWriter();
		// Writing the state to text and parsing it again makes restoreState read the serialized
		// form, not the memento still held in memory.
		state.save(saved);

		DashboardColumnList restored = new DashboardColumnList();
		// Restoring under the same key, "artifacts", that was used when saving is what finds the
		// columns.
		restored.restoreState(XMLMemento.createReadRoot(new StringReader(saved.toString())), "artifacts"); //$NON-NLS-1$

		assertEquals(2, restored.size());
		assertEquals(AttributeType.STRING, restored.getColumns().get(0).getIdentifier().getType());
		assertEquals(AttributeType.DATE, restored.getColumns().get(1).getIdentifier().getType());
		assertEquals("Due", restored.getColumns().get(1).getName()); //$NON-NLS-1$
	}
}
