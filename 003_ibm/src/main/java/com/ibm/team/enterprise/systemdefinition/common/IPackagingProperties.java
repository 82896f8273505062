/*
 * Defines the property keys and default values for four groups of packaging properties: folder
 * details, folder items, file details and file items. Each property appears three times in its
 * group: a PROPERTY_ key string, a DEFAULT_ value that is always a String, and an EDEFAULT_ value
 * declared with the property's model type, such as a handle, enum, Boolean or UUID. Detail keys
 * use the segment packagingdetail and item keys use packaging, followed by folder or file and the
 * property name. In every group the three blocks list the same properties in the same order, so a
 * new property needs an entry in all three. The interface declares only fields, and Java makes
 * each of them public, static and final, with or without those modifiers written out.
 */
package com.ibm.team.enterprise.systemdefinition.common;

import com.ibm.team.enterprise.systemdefinition.common.model.Disttype;
import com.ibm.team.enterprise.systemdefinition.common.model.Hfsdata;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.PartStatus;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;

/**
 * Package generation properties
 */
public interface IPackagingProperties {
	// Package Detail properties
	public final static String PROPERTY_FOLDERDETAIL_DESCRIPTION = "team.enterprise.smpe.packagingdetail.folder.description"; //$NON-NLS-1$
	/**
	 * Every key in this block starts with team.enterprise.smpe.packagingdetail.folder. and differs
	 * from its file-detail twin only in the folder/file segment. The //$NON-NLS-1$ marker tells
	 * the Eclipse string-externalization check that the literal is not text to translate.
	 */
	public final static String PROPERTY_FOLDERDETAIL_NAME = "team.enterprise.smpe.packagingdetail.folder.name"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_ADDED = "team.enterprise.smpe.packagingdetail.folder.added"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_BINARY = "team.enterprise.smpe.packagingdetail.folder.binary"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_DISTLIB = "team.enterprise.smpe.packagingdetail.folder.distlib"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_DISTNAME = "team.enterprise.smpe.packagingdetail.folder.distname"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_EXTENSION = "team.enterprise.smpe.packagingdetail.folder.extension"; //$NON-NLS-1$
	/**
	 * Holds an override whose model default, EDEFAULT_FOLDERDETAIL_FMIDOVERRIDE, is an
	 * IFunctionDefinitionHandle, the same type used for FMID and ORIGINALFMID in the item blocks.
	 */
	public final static String PROPERTY_FOLDERDETAIL_FMIDOVERRIDE = "team.enterprise.smpe.packagingdetail.folder.fmidoverride"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_FOLDER = "team.enterprise.smpe.packagingdetail.folder.folder"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_ID = "team.enterprise.smpe.packagingdetail.folder.id"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_LOCATION = "team.enterprise.smpe.packagingdetail.folder.location"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_MCSTYPE = "team.enterprise.smpe.packagingdetail.folder.mcstype"; //$NON-NLS-1$
	/**
	 * Each ORIGINAL key in this block pairs with an unprefixed key (DISTLIB, FMIDOVERRIDE,
	 * SYSLIB), and the typed defaults of each pair share one handle type, so a value can move
	 * between the two without conversion.
	 */
	public final static String PROPERTY_FOLDERDETAIL_ORIGINALDISTLIB = "team.enterprise.smpe.packagingdetail.folder.originaldistlib"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_ORIGINALFMIDOVERRIDE = "team.enterprise.smpe.packagingdetail.folder.originalfmidoverride"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_ORIGINALSYSLIB = "team.enterprise.smpe.packagingdetail.folder.originalsyslib"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_PROCESSOR = "team.enterprise.smpe.packagingdetail.folder.processor"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_SHIPALIAS = "team.enterprise.smpe.packagingdetail.folder.shipalias"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_SYSLIB = "team.enterprise.smpe.packagingdetail.folder.syslib"; //$NON-NLS-1$
	/**
	 * Unlike the other keys, the last segment of the three table keys uses mixed case (tableAdd,
	 * tableOrder, tableRemove); a key is an exact string, so a lowercase spelling would be a
	 * different key.
	 */
	public final static String PROPERTY_FOLDERDETAIL_TABLEADD = "team.enterprise.smpe.packagingdetail.folder.tableAdd"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_TABLEORDER = "team.enterprise.smpe.packagingdetail.folder.tableOrder"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERDETAIL_TABLEREMOVE = "team.enterprise.smpe.packagingdetail.folder.tableRemove"; //$NON-NLS-1$
	
	// Default property values
	String DEFAULT_FOLDERDETAIL_DESCRIPTION = null;
	String DEFAULT_FOLDERDETAIL_NAME = null;
	/**
	 * ADDED is the only property in this block whose string default is not null; "false" matches
	 * the primitive false of EDEFAULT_FOLDERDETAIL_ADDED.
	 */
	String DEFAULT_FOLDERDETAIL_ADDED = "false"; //$NON-NLS-1$
	/**
	 * The string defaults are null even where the model type is a handle, enum or Boolean, so
	 * every DEFAULT_ entry from here to the end of the block is null.
	 */
	String DEFAULT_FOLDERDETAIL_BINARY = null;
	String DEFAULT_FOLDERDETAIL_DISTLIB = null;
	String DEFAULT_FOLDERDETAIL_DISTNAME = null;
	String DEFAULT_FOLDERDETAIL_EXTENSION = null;
	String DEFAULT_FOLDERDETAIL_FMIDOVERRIDE = null;
	String DEFAULT_FOLDERDETAIL_FOLDER = null;
	String DEFAULT_FOLDERDETAIL_ID = null;
	String DEFAULT_FOLDERDETAIL_LOCATION = null;
	String DEFAULT_FOLDERDETAIL_MCSTYPE = null;
	String DEFAULT_FOLDERDETAIL_ORIGINALDISTLIB = null;
	String DEFAULT_FOLDERDETAIL_ORIGINALFMIDOVERRIDE = null;
	String DEFAULT_FOLDERDETAIL_ORIGINALSYSLIB = null;
	String DEFAULT_FOLDERDETAIL_PROCESSOR = null;
	String DEFAULT_FOLDERDETAIL_SHIPALIAS = null;
	String DEFAULT_FOLDERDETAIL_SYSLIB = null;
	String DEFAULT_FOLDERDETAIL_TABLEADD = null;
	String DEFAULT_FOLDERDETAIL_TABLEORDER = null;
	String DEFAULT_FOLDERDETAIL_TABLEREMOVE = null;
	
	// Model property values
	String EDEFAULT_FOLDERDETAIL_DESCRIPTION = null;
	String EDEFAULT_FOLDERDETAIL_NAME = null;
	/**
	 * A primitive boolean cannot hold null, so ADDED always has a definite model default of false,
	 * while BINARY below can also be left unset.
	 */
	boolean EDEFAULT_FOLDERDETAIL_ADDED = false;
	/**
	 * The Boolean wrapper allows three states, null, TRUE and FALSE, and null is the model default
	 * here; unboxing a null Boolean into a boolean throws NullPointerException.
	 */
	Boolean EDEFAULT_FOLDERDETAIL_BINARY = null;
	/**
	 * Data set locations (DISTLIB, LOCATION, ORIGINALDISTLIB, ORIGINALSYSLIB, SYSLIB) are typed as
	 * IDataSetDefinitionHandle references to other model items, not names, and all default to
	 * null.
	 */
	IDataSetDefinitionHandle EDEFAULT_FOLDERDETAIL_DISTLIB = null;
	String EDEFAULT_FOLDERDETAIL_DISTNAME = null;
	String EDEFAULT_FOLDERDETAIL_EXTENSION = null;
	IFunctionDefinitionHandle EDEFAULT_FOLDERDETAIL_FMIDOVERRIDE = null;
	String EDEFAULT_FOLDERDETAIL_FOLDER = null;
	/**
	 * The ID property's model type is Id, while its string default is a plain null String.
	 */
	Id EDEFAULT_FOLDERDETAIL_ID = null;
	IDataSetDefinitionHandle EDEFAULT_FOLDERDETAIL_LOCATION = null;
	/**
	 * Mcstype is also the model type of MCSCLASS in both item blocks, so detail and item
	 * properties of this kind share one enum-like type.
	 */
	Mcstype EDEFAULT_FOLDERDETAIL_MCSTYPE = null;
	IDataSetDefinitionHandle EDEFAULT_FOLDERDETAIL_ORIGINALDISTLIB = null;
	IFunctionDefinitionHandle EDEFAULT_FOLDERDETAIL_ORIGINALFMIDOVERRIDE = null;
	IDataSetDefinitionHandle EDEFAULT_FOLDERDETAIL_ORIGINALSYSLIB = null;
	/**
	 * Processor is declared only for the detail blocks; no item property uses it.
	 */
	Processor EDEFAULT_FOLDERDETAIL_PROCESSOR = null;
	String EDEFAULT_FOLDERDETAIL_SHIPALIAS = null;
	IDataSetDefinitionHandle EDEFAULT_FOLDERDETAIL_SYSLIB = null;
	String EDEFAULT_FOLDERDETAIL_TABLEADD = null;
	String EDEFAULT_FOLDERDETAIL_TABLEORDER = null;
	String EDEFAULT_FOLDERDETAIL_TABLEREMOVE = null;
	
	
	// Package Item properties
	public final static String PROPERTY_FOLDERITEM_DESCRIPTION = "team.enterprise.smpe.packaging.folder.description"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_NAME = "team.enterprise.smpe.packaging.folder.name"; //$NON-NLS-1$
	/**
	 * The component, folder and project properties from here to PROJECTNAME appear only among
	 * folder items; file items have FILEITEM, FILENAME, FILEVERSIONABLE and JCLIN in their place.
	 */
	public final static String PROPERTY_FOLDERITEM_COMPONENTHANDLE = "team.enterprise.smpe.packaging.folder.componenthandle"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_COMPONENTNAME = "team.enterprise.smpe.packaging.folder.componentname"; //$NON-NLS-1$
	/**
	 * The model default for this key is an IVersionable, the SCM type that the file-item block
	 * also uses for FILEVERSIONABLE.
	 */
	public final static String PROPERTY_FOLDERITEM_FOLDERVERSIONABLE = "team.enterprise.smpe.packaging.folder.folderversionable"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_FOLDERNAME = "team.enterprise.smpe.packaging.folder.foldername"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_FOLDERNAMEEXTENDED = "team.enterprise.smpe.packaging.folder.foldernameextended"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_PROJECTNAME = "team.enterprise.smpe.packaging.folder.projectname"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_IGNORE = "team.enterprise.smpe.packaging.folder.ignore"; //$NON-NLS-1$
	/**
	 * From ALIAS to VPL the folder-item keys match the file-item keys name for name and in the
	 * same order, differing only in the folder/file segment.
	 */
	public final static String PROPERTY_FOLDERITEM_ALIAS = "team.enterprise.smpe.packaging.folder.alias"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_CLASS = "team.enterprise.smpe.packaging.folder.class"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_CSECT = "team.enterprise.smpe.packaging.folder.csect"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_DELETED = "team.enterprise.smpe.packaging.folder.deleted"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_DISTTYPE = "team.enterprise.smpe.packaging.folder.disttype"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_FMID = "team.enterprise.smpe.packaging.folder.fmid"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_HFSDATA = "team.enterprise.smpe.packaging.folder.hfsdata"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_HFSPATH = "team.enterprise.smpe.packaging.folder.hfspath"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_LEPARM = "team.enterprise.smpe.packaging.folder.leparm"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_MCSCLASS = "team.enterprise.smpe.packaging.folder.mcsclass"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_MODULE = "team.enterprise.smpe.packaging.folder.module"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_ORIGINALFMID = "team.enterprise.smpe.packaging.folder.originalfmid"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_ORIGINALSTATEID = "team.enterprise.smpe.packaging.folder.originalstateid"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_TRANSFORM = "team.enterprise.smpe.packaging.folder.transform"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_UPDATED = "team.enterprise.smpe.packaging.folder.updated"; //$NON-NLS-1$
	public final static String PROPERTY_FOLDERITEM_VPL = "team.enterprise.smpe.packaging.folder.vpl"; //$NON-NLS-1$
	
	// Default property values
	String DEFAULT_FOLDERITEM_DESCRIPTION = null;
	String DEFAULT_FOLDERITEM_NAME = null;
	String DEFAULT_FOLDERITEM_COMPONENTHANDLE = null;
	String DEFAULT_FOLDERITEM_COMPONENTNAME = null;
	String DEFAULT_FOLDERITEM_FOLDERVERSIONABLE = null;
	String DEFAULT_FOLDERITEM_FOLDERNAME = null;
	String DEFAULT_FOLDERITEM_FOLDERNAMEEXTENDED = null;
	String DEFAULT_FOLDERITEM_PROJECTNAME = null;
	/**
	 * IGNORE is the only folder-item property whose string default is not null.
	 */
	String DEFAULT_FOLDERITEM_IGNORE = "false"; //$NON-NLS-1$
	String DEFAULT_FOLDERITEM_ALIAS = null;
	String DEFAULT_FOLDERITEM_CLASS = null;
	String DEFAULT_FOLDERITEM_CSECT = null;
	String DEFAULT_FOLDERITEM_DELETED = null;
	String DEFAULT_FOLDERITEM_DISTTYPE = null;
	String DEFAULT_FOLDERITEM_FMID = null;
	String DEFAULT_FOLDERITEM_HFSDATA = null;
	String DEFAULT_FOLDERITEM_HFSPATH = null;
	String DEFAULT_FOLDERITEM_LEPARM = null;
	String DEFAULT_FOLDERITEM_MCSCLASS = null;
	String DEFAULT_FOLDERITEM_MODULE = null;
	String DEFAULT_FOLDERITEM_ORIGINALFMID = null;
	String DEFAULT_FOLDERITEM_ORIGINALSTATEID = null;
	String DEFAULT_FOLDERITEM_TRANSFORM = null;
	String DEFAULT_FOLDERITEM_UPDATED = null;
	String DEFAULT_FOLDERITEM_VPL = null;

	// Model property values
	String EDEFAULT_FOLDERITEM_DESCRIPTION = null;
	String EDEFAULT_FOLDERITEM_NAME = null;
	/**
	 * The component is held as an IComponentHandle, with COMPONENTNAME as a separate String
	 * property beside it.
	 */
	IComponentHandle EDEFAULT_FOLDERITEM_COMPONENTHANDLE = null;
	String EDEFAULT_FOLDERITEM_COMPONENTNAME = null;
	IVersionable EDEFAULT_FOLDERITEM_FOLDERVERSIONABLE = null;
	String EDEFAULT_FOLDERITEM_FOLDERNAME = null;
	String EDEFAULT_FOLDERITEM_FOLDERNAMEEXTENDED = null;
	String EDEFAULT_FOLDERITEM_PROJECTNAME = null;
	/**
	 * The folder-item flags IGNORE, DELETED, TRANSFORM, UPDATED and VPL use Boolean wrappers with
	 * a null model default, so unset is a third state next to TRUE and FALSE.
	 */
	Boolean EDEFAULT_FOLDERITEM_IGNORE = null;
	String EDEFAULT_FOLDERITEM_ALIAS = null;
	String EDEFAULT_FOLDERITEM_CLASS = null;
	String EDEFAULT_FOLDERITEM_CSECT = null;
	Boolean EDEFAULT_FOLDERITEM_DELETED = null;
	Disttype EDEFAULT_FOLDERITEM_DISTTYPE = null;
	/**
	 * FMID and ORIGINALFMID share the type IFunctionDefinitionHandle, which the detail blocks use
	 * for FMIDOVERRIDE and ORIGINALFMIDOVERRIDE.
	 */
	IFunctionDefinitionHandle EDEFAULT_FOLDERITEM_FMID = null;
	Hfsdata EDEFAULT_FOLDERITEM_HFSDATA = null;
	String EDEFAULT_FOLDERITEM_HFSPATH = null;
	String EDEFAULT_FOLDERITEM_LEPARM = null;
	Mcstype EDEFAULT_FOLDERITEM_MCSCLASS = null;
	String EDEFAULT_FOLDERITEM_MODULE = null;
	IFunctionDefinitionHandle EDEFAULT_FOLDERITEM_ORIGINALFMID = null;
	/**
	 * ORIGINALSTATEID is typed as a repository UUID, while its key's string default is a null
	 * String.
	 */
	UUID EDEFAULT_FOLDERITEM_ORIGINALSTATEID = null;
	Boolean EDEFAULT_FOLDERITEM_TRANSFORM = null;
	Boolean EDEFAULT_FOLDERITEM_UPDATED = null;
	Boolean EDEFAULT_FOLDERITEM_VPL = null;
	
	
	// Package Detail properties
	public final static String PROPERTY_FILEDETAIL_DESCRIPTION = "team.enterprise.smpe.packagingdetail.file.description"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_NAME = "team.enterprise.smpe.packagingdetail.file.name"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_ADDED = "team.enterprise.smpe.packagingdetail.file.added"; //$NON-NLS-1$
	/**
	 * PARTSTATUS, RELFILE and RELFILEOVERRIDE appear only in the file-detail groups; the remaining
	 * keys match the folder-detail block with folder replaced by file.
	 */
	public final static String PROPERTY_FILEDETAIL_PARTSTATUS = "team.enterprise.smpe.packagingdetail.file.partstatus"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_RELFILE = "team.enterprise.smpe.packagingdetail.file.relfile"; //$NON-NLS-1$
	/**
	 * The last segment relfileOverride uses mixed case like the three table keys, and the key
	 * string must keep that exact spelling.
	 */
	public final static String PROPERTY_FILEDETAIL_RELFILEOVERRIDE = "team.enterprise.smpe.packagingdetail.file.relfileOverride"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_BINARY = "team.enterprise.smpe.packagingdetail.file.binary"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_DISTLIB = "team.enterprise.smpe.packagingdetail.file.distlib"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_DISTNAME = "team.enterprise.smpe.packagingdetail.file.distname"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_EXTENSION = "team.enterprise.smpe.packagingdetail.file.extension"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_FMIDOVERRIDE = "team.enterprise.smpe.packagingdetail.file.fmidoverride"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_FOLDER = "team.enterprise.smpe.packagingdetail.file.folder"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_ID = "team.enterprise.smpe.packagingdetail.file.id"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_LOCATION = "team.enterprise.smpe.packagingdetail.file.location"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_MCSTYPE = "team.enterprise.smpe.packagingdetail.file.mcstype"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_ORIGINALDISTLIB = "team.enterprise.smpe.packagingdetail.file.originaldistlib"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_ORIGINALFMIDOVERRIDE = "team.enterprise.smpe.packagingdetail.file.originalfmidoverride"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_ORIGINALSYSLIB = "team.enterprise.smpe.packagingdetail.file.originalsyslib"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_PROCESSOR = "team.enterprise.smpe.packagingdetail.file.processor"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_SHIPALIAS = "team.enterprise.smpe.packagingdetail.file.shipalias"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_SYSLIB = "team.enterprise.smpe.packagingdetail.file.syslib"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_TABLEADD = "team.enterprise.smpe.packagingdetail.file.tableAdd"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_TABLEORDER = "team.enterprise.smpe.packagingdetail.file.tableOrder"; //$NON-NLS-1$
	public final static String PROPERTY_FILEDETAIL_TABLEREMOVE = "team.enterprise.smpe.packagingdetail.file.tableRemove"; //$NON-NLS-1$
	
	// Default property values
	String DEFAULT_FILEDETAIL_DESCRIPTION = null;
	String DEFAULT_FILEDETAIL_NAME = null;
	/**
	 * As in the folder-detail block, ADDED is the only non-null string default here, and "false"
	 * matches the primitive false of EDEFAULT_FILEDETAIL_ADDED.
	 */
	String DEFAULT_FILEDETAIL_ADDED = "false"; //$NON-NLS-1$
	String DEFAULT_FILEDETAIL_PARTSTATUS = null;
	String DEFAULT_FILEDETAIL_RELFILE = null;
	String DEFAULT_FILEDETAIL_RELFILEOVERRIDE = null;
	String DEFAULT_FILEDETAIL_BINARY = null;
	String DEFAULT_FILEDETAIL_DISTLIB = null;
	String DEFAULT_FILEDETAIL_DISTNAME = null;
	String DEFAULT_FILEDETAIL_EXTENSION = null;
	String DEFAULT_FILEDETAIL_FMIDOVERRIDE = null;
	String DEFAULT_FILEDETAIL_FOLDER = null;
	String DEFAULT_FILEDETAIL_ID = null;
	String DEFAULT_FILEDETAIL_LOCATION = null;
	String DEFAULT_FILEDETAIL_MCSTYPE = null;
	String DEFAULT_FILEDETAIL_ORIGINALDISTLIB = null;
	String DEFAULT_FILEDETAIL_ORIGINALFMIDOVERRIDE = null;
	String DEFAULT_FILEDETAIL_ORIGINALSYSLIB = null;
	String DEFAULT_FILEDETAIL_PROCESSOR = null;
	String DEFAULT_FILEDETAIL_SHIPALIAS = null;
	String DEFAULT_FILEDETAIL_SYSLIB = null;
	String DEFAULT_FILEDETAIL_TABLEADD = null;
	String DEFAULT_FILEDETAIL_TABLEORDER = null;
	String DEFAULT_FILEDETAIL_TABLEREMOVE = null;
	
	// Model property values
	String EDEFAULT_FILEDETAIL_DESCRIPTION = null;
	String EDEFAULT_FILEDETAIL_NAME = null;
	boolean EDEFAULT_FILEDETAIL_ADDED = false;
	/**
	 * PartStatus is used only by this property, and its null default leaves the status unset.
	 */
	PartStatus EDEFAULT_FILEDETAIL_PARTSTATUS = null;
	/**
	 * RELFILE and RELFILEOVERRIDE are Integer wrappers defaulting to null, so unboxing either into
	 * an int without a null check throws NullPointerException.
	 */
	Integer EDEFAULT_FILEDETAIL_RELFILE = null;
	Integer EDEFAULT_FILEDETAIL_RELFILEOVERRIDE = null;
	Boolean EDEFAULT_FILEDETAIL_BINARY = null;
	IDataSetDefinitionHandle EDEFAULT_FILEDETAIL_DISTLIB = null;
	String EDEFAULT_FILEDETAIL_DISTNAME = null;
	String EDEFAULT_FILEDETAIL_EXTENSION = null;
	IFunctionDefinitionHandle EDEFAULT_FILEDETAIL_FMIDOVERRIDE = null;
	String EDEFAULT_FILEDETAIL_FOLDER = null;
	Id EDEFAULT_FILEDETAIL_ID = null;
	IDataSetDefinitionHandle EDEFAULT_FILEDETAIL_LOCATION = null;
	Mcstype EDEFAULT_FILEDETAIL_MCSTYPE = null;
	IDataSetDefinitionHandle EDEFAULT_FILEDETAIL_ORIGINALDISTLIB = null;
	IFunctionDefinitionHandle EDEFAULT_FILEDETAIL_ORIGINALFMIDOVERRIDE = null;
	IDataSetDefinitionHandle EDEFAULT_FILEDETAIL_ORIGINALSYSLIB = null;
	Processor EDEFAULT_FILEDETAIL_PROCESSOR = null;
	String EDEFAULT_FILEDETAIL_SHIPALIAS = null;
	IDataSetDefinitionHandle EDEFAULT_FILEDETAIL_SYSLIB = null;
	String EDEFAULT_FILEDETAIL_TABLEADD = null;
	String EDEFAULT_FILEDETAIL_TABLEORDER = null;
	String EDEFAULT_FILEDETAIL_TABLEREMOVE = null;
	
	
	// Package Item properties
	public final static String PROPERTY_FILEITEM_DESCRIPTION = "team.enterprise.smpe.packaging.file.description"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_NAME = "team.enterprise.smpe.packaging.file.name"; //$NON-NLS-1$
	/**
	 * The value under this key is itself a packaging item; its model default
	 * EDEFAULT_FILEITEM_FILEITEM is typed IPackagingItem.
	 */
	public final static String PROPERTY_FILEITEM_FILEITEM = "team.enterprise.smpe.packaging.file.fileitem"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_FILENAME = "team.enterprise.smpe.packaging.file.filename"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_FILEVERSIONABLE = "team.enterprise.smpe.packaging.file.fileversionable"; //$NON-NLS-1$
	/**
	 * JCLIN is the one property found only among file items that has a non-null default.
	 */
	public final static String PROPERTY_FILEITEM_JCLIN = "team.enterprise.smpe.packaging.file.jclin"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_IGNORE = "team.enterprise.smpe.packaging.file.ignore"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_ALIAS = "team.enterprise.smpe.packaging.file.alias"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_CLASS = "team.enterprise.smpe.packaging.file.class"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_CSECT = "team.enterprise.smpe.packaging.file.csect"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_DELETED = "team.enterprise.smpe.packaging.file.deleted"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_DISTTYPE = "team.enterprise.smpe.packaging.file.disttype"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_FMID = "team.enterprise.smpe.packaging.file.fmid"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_HFSDATA = "team.enterprise.smpe.packaging.file.hfsdata"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_HFSPATH = "team.enterprise.smpe.packaging.file.hfspath"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_LEPARM = "team.enterprise.smpe.packaging.file.leparm"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_MCSCLASS = "team.enterprise.smpe.packaging.file.mcsclass"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_MODULE = "team.enterprise.smpe.packaging.file.module"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_ORIGINALFMID = "team.enterprise.smpe.packaging.file.originalfmid"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_ORIGINALSTATEID = "team.enterprise.smpe.packaging.file.originalstateid"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_TRANSFORM = "team.enterprise.smpe.packaging.file.transform"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_UPDATED = "team.enterprise.smpe.packaging.file.updated"; //$NON-NLS-1$
	public final static String PROPERTY_FILEITEM_VPL = "team.enterprise.smpe.packaging.file.vpl"; //$NON-NLS-1$
	
	// Default property values
	String DEFAULT_FILEITEM_DESCRIPTION = null;
	String DEFAULT_FILEITEM_NAME = null;
	String DEFAULT_FILEITEM_FILEITEM = null;
	String DEFAULT_FILEITEM_FILENAME = null;
	String DEFAULT_FILEITEM_FILEVERSIONABLE = null;
	/**
	 * JCLIN is the only file-item property with a non-null string default; IGNORE here defaults to
	 * null, unlike DEFAULT_FOLDERITEM_IGNORE.
	 */
	String DEFAULT_FILEITEM_JCLIN = "false"; //$NON-NLS-1$
	String DEFAULT_FILEITEM_IGNORE = null;
	String DEFAULT_FILEITEM_ALIAS = null;
	String DEFAULT_FILEITEM_CLASS = null;
	String DEFAULT_FILEITEM_CSECT = null;
	String DEFAULT_FILEITEM_DELETED = null;
	String DEFAULT_FILEITEM_DISTTYPE = null;
	String DEFAULT_FILEITEM_FMID = null;
	String DEFAULT_FILEITEM_HFSDATA = null;
	String DEFAULT_FILEITEM_HFSPATH = null;
	String DEFAULT_FILEITEM_LEPARM = null;
	String DEFAULT_FILEITEM_MCSCLASS = null;
	String DEFAULT_FILEITEM_MODULE = null;
	String DEFAULT_FILEITEM_ORIGINALFMID = null;
	String DEFAULT_FILEITEM_ORIGINALSTATEID = null;
	String DEFAULT_FILEITEM_TRANSFORM = null;
	String DEFAULT_FILEITEM_UPDATED = null;
	String DEFAULT_FILEITEM_VPL = null;

	// Model property values
	String EDEFAULT_FILEITEM_DESCRIPTION = null;
	String EDEFAULT_FILEITEM_NAME = null;
	/**
	 * IPackagingItem needs no import because it is referenced from this interface's own package.
	 */
	IPackagingItem EDEFAULT_FILEITEM_FILEITEM = null;
	String EDEFAULT_FILEITEM_FILENAME = null;
	IVersionable EDEFAULT_FILEITEM_FILEVERSIONABLE = null;
	/**
	 * Boolean.FALSE makes JCLIN the only Boolean wrapper in these model blocks with a non-null
	 * default, matching its string default "false".
	 */
	Boolean EDEFAULT_FILEITEM_JCLIN = Boolean.FALSE;
	Boolean EDEFAULT_FILEITEM_IGNORE = null;
	String EDEFAULT_FILEITEM_ALIAS = null;
	String EDEFAULT_FILEITEM_CLASS = null;
	String EDEFAULT_FILEITEM_CSECT = null;
	Boolean EDEFAULT_FILEITEM_DELETED = null;
	Disttype EDEFAULT_FILEITEM_DISTTYPE = null;
	IFunctionDefinitionHandle EDEFAULT_FILEITEM_FMID = null;
	Hfsdata EDEFAULT_FILEITEM_HFSDATA = null;
	String EDEFAULT_FILEITEM_HFSPATH = null;
	String EDEFAULT_FILEITEM_LEPARM = null;
	Mcstype EDEFAULT_FILEITEM_MCSCLASS = null;
	String EDEFAULT_FILEITEM_MODULE = null;
	IFunctionDefinitionHandle EDEFAULT_FILEITEM_ORIGINALFMID = null;
	/**
	 * The file-item ORIGINALSTATEID uses the same UUID type as the folder-item one, and defaults
	 * to null.
	 */
	UUID EDEFAULT_FILEITEM_ORIGINALSTATEID = null;
	Boolean EDEFAULT_FILEITEM_TRANSFORM = null;
	Boolean EDEFAULT_FILEITEM_UPDATED = null;
	/**
	 * The file-item flags from IGNORE to VPL, apart from JCLIN, default to a null Boolean, so code
	 * that reads them has to handle the unset case.
	 */
	Boolean EDEFAULT_FILEITEM_VPL = null;
}
