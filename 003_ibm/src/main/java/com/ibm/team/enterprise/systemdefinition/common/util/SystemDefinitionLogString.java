/*
 * Static helpers that turn system definition objects into short strings for log messages, without
 * the caller having to check for null first. A null argument gives the text "null", except for
 * IPackagingExtension. Named objects and Enumerator values print their name, and each model item
 * or handle type prints the UUID of its item id. Java picks the overload from the argument's
 * declared type at compile time, so the same object prints differently depending on how the
 * variable holding it is typed.
 */
package com.ibm.team.enterprise.systemdefinition.common.util;

import com.ibm.team.enterprise.systemdefinition.common.IPackagingExtension;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPathHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslatorHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinitionHandle;

import org.eclipse.emf.common.util.Enumerator;

public class SystemDefinitionLogString {
	
	/**
	 * Used in place of a missing object, so a log line shows the word null and calls on a null
	 * argument never run.
	 */
	private static final String nullString = "null"; //$NON-NLS-1$

	/**
	 * Prints the enum literal's name. Because an Enumerator argument picks this method, the text
	 * is the name and not the toString result that valueOf(Object) would give.
	 */
	public static String getName(Enumerator o) {
		return o == null ? nullString : o.getName();
	}
	
	/**
	 * Prints the definition's name, not its UUID; use valueOf on the specific type when the UUID
	 * is wanted.
	 */
	public static String getName(ISystemDefinition o) {
		return o == null ? nullString : o.getName();
	}
	
	/**
	 * Fallback for any type without its own overload. A definition held in a variable declared as
	 * Object ends up here and prints toString instead of its UUID.
	 */
	public static String valueOf(Object o) {
		return o == null ? nullString : o.toString();
	}

	/**
	 * An item and a handle with the same item id print the same UUID. A variable typed
	 * IDataSetDefinition picks this method over the handle one, because the item type is more
	 * specific.
	 */
	public static String valueOf(IDataSetDefinition o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	public static String valueOf(IDataSetDefinitionHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}

	/**
	 * Passing a bare null literal will not compile, because several of these overloads match it
	 * equally; a variable with a declared type picks one of them without trouble.
	 */
	public static String valueOf(IFmidItemDefinition o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	public static String valueOf(IFmidItemDefinitionHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}

	public static String valueOf(IFunctionDefinition o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	public static String valueOf(IFunctionDefinitionHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}

	public static String valueOf(ILanguageDefinition o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	public static String valueOf(ILanguageDefinitionHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}

	public static String valueOf(IPackagingDetailDefinition o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	public static String valueOf(IPackagingDetailDefinitionHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}

	public static String valueOf(IPackagingItemDefinition o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	public static String valueOf(IPackagingItemDefinitionHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	/**
	 * For a null extension this returns a null reference rather than nullString, so a caller that
	 * uses the result beyond string concatenation must allow for null.
	 */
	public static String valueOf(IPackagingExtension<?, ?> o) {
		return o == null ? null : o.toString();
	}

	/**
	 * Same pattern as the other types: null gives "null", and anything else gives its item id's
	 * UUID value.
	 */
	public static String valueOf(IResourceDefinition o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	public static String valueOf(IResourceDefinitionHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}

	public static String valueOf(ISearchPath o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	public static String valueOf(ISearchPathHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}

	public static String valueOf(ITranslator o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	public static String valueOf(ITranslatorHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}

	/**
	 * An IVersionDefinition argument chooses this method over the handle one below, and both print
	 * the same item UUID.
	 */
	public static String valueOf(IVersionDefinition o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}
	
	/**
	 * Last of the handle overloads; a version handle that is not null prints its item id's UUID
	 * value.
	 */
	public static String valueOf(IVersionDefinitionHandle o) {
		return o == null ? nullString : o.getItemId().getUuidValue();
	}

}
