/*
 * Converts system-definition model objects, meaning language definitions and z/OS translators,
 * into the langdef model types that LanguageDefinitionFactory creates. getAdapter picks a
 * convertToOldModel overload from the requested type and the source's runtime type. Each overload
 * builds new target objects, copies scalar fields and item identity, and rebuilds each child list
 * element by element. Entry kind strings in the system-definition namespace are renamed to their
 * langdef form, and any other kind is copied through as it is.
 */
package com.ibm.teamz.langdef.common.adapters;

import com.ibm.team.enterprise.systemdefinition.common.model.IConcatenation;
import com.ibm.team.enterprise.systemdefinition.common.model.IDDAllocation;
import com.ibm.team.enterprise.systemdefinition.common.model.IStringHelper;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslatorEntry;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinitionHandle;
import com.ibm.teamz.internal.langdef.common.model.LanguageDefinition;
import com.ibm.teamz.internal.langdef.common.model.Translator;
import com.ibm.teamz.internal.langdef.common.model.TranslatorEntry;
import com.ibm.teamz.langdef.common.LanguageDefinitionFactory;
import com.ibm.teamz.langdef.common.model.IDataDefinitionEntry;
import com.ibm.teamz.langdef.common.model.ILanguageDefinition;
import com.ibm.teamz.langdef.common.model.ITranslator;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdapterFactory;

public class LanguageDefinitionAdapterFactory implements IAdapterFactory {


	/**
	 * The adapter type is compared with == against the exact interface class, so asking for a
	 * subtype or supertype gets null. A null adaptableObject also gets null, because instanceof is
	 * false for null.
	 */
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		
		if(adapterType == ILanguageDefinition.class && adaptableObject instanceof com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition) {
			return convertToOldModel((com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition)adaptableObject);
		} 
		
		if(adapterType == ITranslator.class && adaptableObject instanceof IZosTranslator) {
			return convertToOldModel((IZosTranslator)adaptableObject);
		} 
		
		return null;
	}

	@SuppressWarnings("rawtypes")
	public Class[] getAdapterList() {
		// Lists exactly the two target types that getAdapter's branches produce.
		return new Class[] { ILanguageDefinition.class, ITranslator.class };
	}

	private ILanguageDefinition convertToOldModel(com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition newLang) {
		// The factory result is cast to the concrete LanguageDefinition so that setters such as
		// setItemId can be called. Copying the item id and state id makes the result refer to the
		// same stored item state as the source.
		LanguageDefinition oldLang = (LanguageDefinition)  LanguageDefinitionFactory.createLanguageDefinition();
		oldLang.setItemId(newLang.getItemId());
		oldLang.setStateId(newLang.getStateId());
		oldLang.setArchived(newLang.isArchived());
		oldLang.setDescription(newLang.getDescription());
		oldLang.setLanguageCode(newLang.getLanguageCode());
		oldLang.setName(newLang.getName());
		oldLang.setProjectArea(newLang.getProjectArea());
		
	
		// Entries are converted in list order and appended to the translator list of the new
		// object. The source list must be non-null, since iterator() is called on it without a
		// check.
		List<ITranslatorEntry> newTEntries = newLang.getTranslators();
		for (Iterator<ITranslatorEntry> iterator = newTEntries.iterator(); iterator.hasNext();) {
			ITranslatorEntry translatorEntry = iterator.next();
			
			TranslatorEntry oldEntry =  (TranslatorEntry) LanguageDefinitionFactory.createTranslatorEntry(); 
			// Three system-definition kinds are renamed. For example,
			// "com.ibm.team.enterprise.systemdefinition.entry.constant" becomes
			// "com.ibm.teamz.langdef.entry.constant". Any other kind goes to default and is stored
			// unchanged. A null kind throws NullPointerException, because a String switch calls
			// hashCode.
			kind: switch (translatorEntry.getKind()) {
			case "com.ibm.team.enterprise.systemdefinition.entry.translator":
				oldEntry.setKind("com.ibm.teamz.langdef.entry.translator");
				break kind;
			case "com.ibm.team.enterprise.systemdefinition.entry.substitution_variable":
				oldEntry.setKind("com.ibm.teamz.langdef.entry.substitution_variable");
				break kind;
			case "com.ibm.team.enterprise.systemdefinition.entry.constant":
				oldEntry.setKind("com.ibm.teamz.langdef.entry.constant");
				break kind;
			default:
				oldEntry.setKind(translatorEntry.getKind());
				break kind;
			}
			oldEntry.setValue(translatorEntry.getValue());
			oldLang.getTranslators().add(oldEntry);
			
		}
		return oldLang;
	}

	private ITranslator convertToOldModel(IZosTranslator newTr) 
	{
		Translator oldTr = (Translator)LanguageDefinitionFactory.createTranslator();
		oldTr.setItemId(newTr.getItemId());
		oldTr.setStateId(newTr.getStateId());
		oldTr.setArchived(newTr.isArchived());
		oldTr.setCallMethod(newTr.getCallMethod());
		oldTr.setCommandMember(newTr.getCommandMember());
		// The data set definition is not copied by reference. A new IDataSetDefinition item handle
		// is built from the source's item id and state id. When the source has none, the target's
		// data definition is left unset.
		if(newTr.getDataSetDefinition()!=null) {
			IDataSetDefinitionHandle handle = (IDataSetDefinitionHandle) IDataSetDefinition.ITEM_TYPE.createItemHandle(newTr.getDataSetDefinition().getItemId(),newTr.getDataSetDefinition().getStateId());
			oldTr.setDataDefinition(handle);
		}
		oldTr.setDdnamelist(newTr.getDdNameList());
		oldTr.setDefaultOptions(newTr.getDefaultOptions());
		oldTr.setDescription(newTr.getDescription());
		oldTr.setMaxRC(newTr.getMaxRC());
		oldTr.setName(newTr.getName());
		oldTr.setProjectArea(newTr.getProjectArea());
		// Special types are guarded against null. Each IStringHelper value is wrapped in a new
		// langdef string helper.
		if(newTr.getSpecialTypes()!=null) {
			for (Iterator<IStringHelper> iterator = newTr.getSpecialTypes().iterator(); iterator.hasNext();) {
			
				IStringHelper specialTypeHelper = (IStringHelper) iterator.next();
				com.ibm.teamz.langdef.common.model.IStringHelper oldSpecType	 = LanguageDefinitionFactory.createStringHelper();
				oldSpecType.setString(specialTypeHelper.getValue());
				oldTr.getSpecialTypes().add(oldSpecType);
				
			}
		}
		// putAll adds the source properties to whatever the target map already holds, and a key
		// present in both takes the source value.
		oldTr.getProperties().putAll(newTr.getProperties());
		
		// Unlike special types, the allocation list has no null check.
		List<IDDAllocation> newAllocs = newTr.getDDAllocations();
		for (Iterator<IDDAllocation> iterator = newAllocs.iterator(); iterator.hasNext();) {
			IDDAllocation newAlloc = (IDDAllocation) iterator.next();
			com.ibm.teamz.langdef.common.model.IDDAllocation alloc = LanguageDefinitionFactory.createDDAllocation();
			if(newAlloc.getDataDefinitionEntry()!=null) {
				IDataDefinitionEntry ddEntry = LanguageDefinitionFactory.createDataDefinitionEntry();
				// This mapping differs from the translator-entry switch. The constant.input and
				// data_definition kinds are already langdef names and map to themselves, which
				// gives the same result as default. Only the substitution_variable and constant
				// kinds from system definition are renamed.
				kind: switch (newAlloc.getDataDefinitionEntry().getKind()) {
				case "com.ibm.teamz.langdef.entry.constant.input":
					ddEntry.setKind("com.ibm.teamz.langdef.entry.constant.input");
					break kind;
				case "com.ibm.team.enterprise.systemdefinition.entry.substitution_variable":
					ddEntry.setKind("com.ibm.teamz.langdef.entry.substitution_variable");
					break kind;
				case "com.ibm.team.enterprise.systemdefinition.entry.constant":
					ddEntry.setKind("com.ibm.teamz.langdef.entry.constant");
					break kind;
				case "com.ibm.teamz.langdef.entry.data_definition":
					ddEntry.setKind("com.ibm.teamz.langdef.entry.data_definition");
					break kind;
				default:
					ddEntry.setKind(newAlloc.getDataDefinitionEntry().getKind());
					break kind;
				}
				ddEntry.setValue(newAlloc.getDataDefinitionEntry().getValue());
				ddEntry.setMember(newAlloc.getDataDefinitionEntry().isMember());
				alloc.setDataDefinitionEntry(ddEntry);
			}
			// Keep, member, name, output and publish are copied whether or not a data definition
			// entry was present. A missing entry just leaves the allocation without one.
			alloc.setKeep(newAlloc.isKeep());
			alloc.setMember(newAlloc.isMember());
			alloc.setName(newAlloc.getName());
			alloc.setOutput(newAlloc.isOutput());
			alloc.setPublish(newAlloc.isPublish());
			oldTr.getDDAllocations().add(alloc);
		}
		

		List<IConcatenation> newConcats = newTr.getConcatenations(); 
		for (Iterator<IConcatenation> iterator = newConcats.iterator(); iterator.hasNext();) {
			IConcatenation newConcat = (IConcatenation) iterator.next();
			
			com.ibm.teamz.langdef.common.model.IConcatenation concat = LanguageDefinitionFactory.createConcatenation();
			concat.setName(newConcat.getName());
			
			// A null or empty entry list skips this block, but the concatenation is still added
			// with only its name set.
			if(!(newConcat.getDataDefinitionEntries() == null) && !newConcat.getDataDefinitionEntries().isEmpty()) {
				List<com.ibm.team.enterprise.systemdefinition.common.model.IDataDefinitionEntry> ddEntries = newConcat.getDataDefinitionEntries();
				for (Iterator<com.ibm.team.enterprise.systemdefinition.common.model.IDataDefinitionEntry> iterator2 = ddEntries.iterator(); iterator2.hasNext();) {
					com.ibm.team.enterprise.systemdefinition.common.model.IDataDefinitionEntry ddEntry = (com.ibm.team.enterprise.systemdefinition.common.model.IDataDefinitionEntry) iterator2.next();
					IDataDefinitionEntry ddEntryC = LanguageDefinitionFactory.createDataDefinitionEntry();
					// Uses the same kind mapping as the DD allocation switch, so allocation
					// entries and concatenation entries convert alike.
					kind: switch (ddEntry.getKind()) {
					case "com.ibm.teamz.langdef.entry.constant.input":
						ddEntryC.setKind("com.ibm.teamz.langdef.entry.constant.input");
						break kind;
					case "com.ibm.team.enterprise.systemdefinition.entry.substitution_variable":
						ddEntryC.setKind("com.ibm.teamz.langdef.entry.substitution_variable");
						break kind;
					case "com.ibm.team.enterprise.systemdefinition.entry.constant":
						ddEntryC.setKind("com.ibm.teamz.langdef.entry.constant");
						break kind;
					case "com.ibm.teamz.langdef.entry.data_definition":
						ddEntryC.setKind("com.ibm.teamz.langdef.entry.data_definition");
						break kind;
					default:
						ddEntryC.setKind(ddEntry.getKind());
						break kind;
					}
					ddEntryC.setValue(ddEntry.getValue());
					ddEntryC.setMember(ddEntry.isMember());
					concat.getDataDefinitionEntries().add(ddEntryC);
				}
			}
			oldTr.getConcatenations().add(concat);
		}
		return oldTr;
	}

}
