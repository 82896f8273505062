/*
 * Holds localized display labels as public static fields, read by the model classes'
 * getDisplayName methods. The static initializer has NLS fill each field from the "messages"
 * bundle by matching the field name to a key, so renaming a field requires renaming its key.
 */
package com.ibm.rdm.richtext.model.util;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	public static String Body;
	public static String BlockQuote;
	public static String Paragraph;
	
	public static String Heading1;
	public static String Heading2;
	public static String Heading3;
	public static String Heading4;
	
	public static String NumberedList;
	public static String BulletedList;
	
	public static String ListItem;
	public static String TableImpl_Table, TableRowImpl_TableRow, TableColumnImpl_TableColumn, TableDataImpl_TableCell;
	public static String Image;
	
	public static String Text;
	public static String StyledText;
	public static String Hyperlink;
	public static String LineBreak;
	public static String SubscriptImpl_Subscript;
	
	static {
		NLS.initializeMessages("messages", Messages.class);
	}

	private Messages() {
	}
}
