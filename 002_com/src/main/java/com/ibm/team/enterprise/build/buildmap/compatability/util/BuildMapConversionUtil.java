/*
 * Converts build maps in both directions between the older string-based model and the repository
 * item model. A whole-map call copies the map-level fields first, then the input, output and
 * parser-output file collections, with the per-file copy chosen by whether a file is an input or
 * an output. Going from old to new, an already populated target list is merged rather than
 * rebuilt. Existing items are matched to old files by a primary key (the file UUID, or path plus
 * name plus output type) and then by an alternate key that adds the file's types. Matched items
 * are updated, unmatched ones are dropped, and old files that match nothing are added as new
 * items.
 */
package com.ibm.team.enterprise.build.buildmap.compatability.util;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.buildmap.common.IInput;
import com.ibm.team.enterprise.buildmap.common.IOutput;
import com.ibm.team.enterprise.buildmap.common.impl.BuildFile;
import com.ibm.team.enterprise.buildmap.common.impl.BuildMap;
import com.ibm.team.enterprise.buildmap.common.impl.Input;
import com.ibm.team.enterprise.buildmap.common.impl.Output;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.VersionableHandle;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static helpers, so it has no state of its own beyond the logger.
 */
public class BuildMapConversionUtil {
	/**
	 * Standard Logger
	 */
	protected static Log logger = LogFactory
			.getLog(BuildMapConversionUtil.class);

	/**
	 * Creates a new item of the IBuildMap item type and fills it through the two-argument
	 * overload.
	 */
	public static IBuildMap convert(
			com.ibm.team.enterprise.buildmap.common.IBuildMap oldBuildMap) {
		IBuildMap bm = (IBuildMap) IBuildMap.ITEM_TYPE.createItem();
		return convert(bm, oldBuildMap);
	}

	/**
	 * Fills the given map in a fixed order (scalar fields, then inputs, outputs and parser
	 * outputs) and returns the same instance. Each collection goes through the merging
	 * convertBuildFiles, so a map that already holds files is reconciled rather than appended to.
	 */
	public static IBuildMap convert(
			IBuildMap bm,
			com.ibm.team.enterprise.buildmap.common.IBuildMap oldBuildMap) {

		convertBuildMapContents(bm, oldBuildMap);

		convertBuildFiles(bm.getInputs(), oldBuildMap.getInputs(),
				IInputBuildFile.ITEM_TYPE);

		convertBuildFiles(bm.getOutputs(), oldBuildMap.getOutputs(),
				IOutputBuildFile.ITEM_TYPE);

		// Parser outputs are only read when the old map exposes them as a Set. Null or any other
		// collection is treated as an empty set, and with an empty source the merge removes every
		// parser output already in the target list.
		if (oldBuildMap.getParserOutputs() != null && oldBuildMap.getParserOutputs() instanceof Set<?>) {
			convertBuildFiles(bm.getParserOutputs(), (Set<?>) oldBuildMap.getParserOutputs(), IOutputBuildFile.ITEM_TYPE);
		} else {
			convertBuildFiles(bm.getParserOutputs(), new HashSet<Object>(), IOutputBuildFile.ITEM_TYPE);
		}

		return bm;
	}

	/**
	 * Each ID string is turned into a handle or UUID only when it is non-null and non-empty, so
	 * blank IDs leave the target's existing value untouched. The plain fields at the end are
	 * copied unconditionally and will overwrite with null.
	 */
	protected static void convertBuildMapContents(IBuildMap bm,
			com.ibm.team.enterprise.buildmap.common.IBuildMap obm) {
		logger.debug("converting buildmap contents for oldbuildmap " + obm.getSlug()
				+ " and new-type buildmap location "
				+ Location.itemLocation(bm, null).toRelativeUri().toString());

		if (obm.getBuildableFile() != null && !obm.getBuildableFile().isEmpty()) {
			// The buildable file becomes a versionable handle that carries only an item ID, with
			// no state ID.
			VersionableHandle vh = ScmFactory.eINSTANCE
					.createVersionableHandle();
			vh.setItemId(UUID.valueOf(obm.getBuildableFile()));
			bm.setBuildableFile(vh);
		}
		if (obm.getBuildDefinitionUUID() != null && !obm.getBuildDefinitionUUID().isEmpty()) {
			// Handles are created with a null state ID, so they refer to the item rather than to a
			// particular state of it.
			IBuildDefinitionHandle bd = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE
					.createItemHandle(UUID.valueOf(obm.getBuildDefinitionUUID()),
							null);
			bm.setBuildDefinition(bd);
		}
		if (obm.getBuildResultUUID() != null && !obm.getBuildResultUUID().isEmpty()) {
			IBuildResultHandle br = (IBuildResultHandle) IBuildResult.ITEM_TYPE
					.createItemHandle(UUID.valueOf(obm.getBuildResultUUID()),
							null);
			bm.setBuildResult(br);
		}
		if (obm.getWorkspaceUUID() != null && !obm.getWorkspaceUUID().isEmpty()) {
			IWorkspaceHandle w = (IWorkspaceHandle) IWorkspace.ITEM_TYPE
					.createItemHandle(UUID.valueOf(obm.getWorkspaceUUID()), null);
			bm.setWorkspace(w);
		}
		// getBuild() is dereferenced here and below without a check, so the old map must always
		// carry a build object.
		String langDefUUID = obm.getBuild().getLanguageDefinitionUuid();
		if (langDefUUID != null && !langDefUUID.isEmpty()) {
			bm.setLanguageDefinitionUUID(UUID.valueOf(langDefUUID));
		}
		String langDefStateID = obm.getBuild().getLanguageDefinitionStateId();
		if (langDefStateID != null && !langDefStateID.isEmpty()) {
			bm.setLanguageDefinitionStateUUID(UUID.valueOf(langDefStateID));
		}
		bm.setBuildLabel(obm.getBuildLabel());
		bm.setFetchDestination(obm.getBuild().getLoadDirectory());
		bm.setPromotedSourceBuildMapSlug(obm.getBuild()
				.getSourceBuildMapSlug());
		bm.setResourcePrefix(obm.getResourcePrefix());
		bm.setSnapshot(obm.getSnapshot());
	}

	/**
	 * Only the target's type decides which fields are copied. A target that is neither an input
	 * nor an output gets just the build file name.
	 */
	protected static void convertBuildFileContents(
			IBuildFile bf,
			com.ibm.team.enterprise.buildmap.common.IBuildFile obf) {
		bf.setBuildFile(obf.getBuildFile());
		// For outputs the old sequential string is trimmed and compared case-insensitively, so "
		// TRUE " gives true while null or "yes" give false. The long timestamp is read as
		// milliseconds into a Timestamp.
		if (bf instanceof IOutputBuildFile) {
			bf.setBuildPath(obf.getBuildPath());
			if (obf.getResourceDefinitionID() != null && !obf.getResourceDefinitionID().isEmpty()) {
				((IOutputBuildFile) bf).setResourceDefinitionUUID(UUID
						.valueOf(obf.getResourceDefinitionID()));
			}
			if (obf.getResourceDefinitionStateID() != null && !obf.getResourceDefinitionStateID().isEmpty()) {
				((IOutputBuildFile) bf).setResourceDefinitionStateUUID(UUID
						.valueOf(obf.getResourceDefinitionStateID()));
			}
			((IOutputBuildFile) bf)
					.setTimestamp(new Timestamp(obf.getTimestamp()));
			((IOutputBuildFile) bf).setPromotionBuildPath(obf
					.getPromotionBuildPath());
			((IOutputBuildFile) bf).setType(obf.getType());
			((IOutputBuildFile) bf).setOutputType(obf.getOutputType());
			((IOutputBuildFile) bf).setSequential(obf.getSequential() != null && obf.getSequential().trim().equalsIgnoreCase("true"));
			((IOutputBuildFile) bf).setDeployType(obf.getDeployType());
		} else if (bf instanceof IInputBuildFile) {
			// The old input's build path must be non-null, because its length is read before
			// anything else.
			String buildPath = obf.getBuildPath();
			// Paths longer than 1000 characters are shortened by dropping repeated colon-separated
			// entries; shorter paths are kept exactly.
			if (buildPath.length() > 1000) {
				// long build paths are reduced to their distinct entries
				buildPath = removeDuplicates(buildPath);
			}
			bf.setBuildPath(buildPath);
			// Without a component UUID the component is left unset and only an info message is
			// logged.
			if (obf.getComponentUUID() != null && !obf.getComponentUUID().isEmpty()) {
				ComponentHandle c = ScmFactory.eINSTANCE
						.createComponentHandle();
				c.setItemId(UUID.valueOf(obf.getComponentUUID()));
				((IInputBuildFile) bf).setComponent(c);
			}
			else {
				logger.info("No available componentUUID for old build input file "
					+ obf.getBuildFile() + " at path " + obf.getBuildPath() + " at SCMLocation " + obf.getSCMLocation());
			}
			// A file state ID is applied only when a file UUID is also present. It is then set
			// both on the handle and as the file state UUID of the build file.
			if (obf.getFileUUID() != null && !obf.getFileUUID().isEmpty()) {
				VersionableHandle vh = ScmFactory.eINSTANCE
						.createVersionableHandle();
				vh.setItemId(UUID.valueOf(obf.getFileUUID()));
				if (obf.getFileStateUUID() != null && !obf.getFileStateUUID().isEmpty()) {
					vh.setStateId(UUID.valueOf(obf.getFileStateUUID()));
					((IInputBuildFile) bf).setFileStateUUID(UUID.valueOf(obf
							.getFileStateUUID()));
				}
				((IInputBuildFile) bf).setFile(vh);
			}
			if (obf.getResourceDefinitionID() != null && !obf.getResourceDefinitionID().isEmpty()) {
				((IInputBuildFile) bf).setResourceDefinitionUUID(UUID
						.valueOf(obf.getResourceDefinitionID()));
			}
			if (obf.getResourceDefinitionStateID() != null && !obf.getResourceDefinitionStateID().isEmpty()) {
				((IInputBuildFile) bf).setResourceDefinitionStateUUID(UUID
						.valueOf(obf.getResourceDefinitionStateID()));
			}
			((IInputBuildFile) bf).setModule(obf.getModule());
			((IInputBuildFile) bf).setPathName(obf.getPathName());
			((IInputBuildFile) bf).setSCMLocation(obf.getSCMLocation());
			((IInputBuildFile) bf).setServiceProgram(obf.getServiceProgram());
			((IInputBuildFile) bf)
					.setTimestamp(new Timestamp(obf.getTimestamp()));
			((IInputBuildFile) bf).setPromotionBuildPath(obf
					.getPromotionBuildPath());
			((IInputBuildFile) bf).setType(obf.getType());
			((IInputBuildFile) bf).setInputType(obf.getInputType());
		}
	}

	/**
	 * Splits on ':' and keeps the first occurrence of each entry in its original order. For
	 * example, "A:B:A:C" gives "A:B:C".
	 */
	private static String removeDuplicates(String buildPath) {
		StringBuilder result = new StringBuilder();
		Set<String> entries = new HashSet<String>();
		String entry;
		int pos=0;
		int end;
		do {
			end = buildPath.indexOf(':', pos);
			if (end>=0) {
				entry = buildPath.substring(pos, end);
			} else {
				entry = buildPath.substring(pos);
			}
			if (!entries.contains(entry)) {
				entries.add(entry);
				// The separator is added only once something is already in the result, so no
				// leading ':' appears.
				if (result.length()>0) {
					result.append(":");
				}
				result.append(entry);
			}
			// When no further ':' was found, end is -1 and the loop stops after this last entry.
			pos = end + 1;
		} while (end>=0);
		return result.toString();
	}

	/**
	 * The type argument decides the class of the items created, and it must match T because of the
	 * unchecked casts. With an empty target each old file is simply appended in source order,
	 * without keying.
	 */
	public static <T extends IBuildFileHandle> void convertBuildFiles(
			List<T> target, Collection<?> source, IItemType type) {
		if (target.isEmpty()) {
			for (Object o : source) {
				com.ibm.team.enterprise.buildmap.common.IBuildFile obf = getOldBuildFile(o);
				// Entries that are not old build files, or Input or Output wrappers of them, are
				// skipped.
				if (obf == null) {
					continue;
				}
				IBuildFile bf = (IBuildFile) type.createItem();
				convertBuildFileContents(bf, getOldBuildFile(obf));
				target.add((T) bf);
			}
			return; // No need to resolve duplicates
		}
		// Each old file is indexed by its primary key. When two files share a key, both are
		// re-indexed under their alternate keys and the shared primary key is queued for removal.
		// A third file with the same key repeats this, and a later file overwrites an earlier one
		// only when their alternate keys also coincide.
		Set<String> keysToRemove = new HashSet<String>();
		HashMap<String, com.ibm.team.enterprise.buildmap.common.IBuildFile> temp = new HashMap<String, com.ibm.team.enterprise.buildmap.common.IBuildFile>(source.size());
		for (Object o : source) {
			com.ibm.team.enterprise.buildmap.common.IBuildFile obf = getOldBuildFile(o);
			if (obf == null) {
				continue;
			}
			String key = getBuildFileKey(obf);
			com.ibm.team.enterprise.buildmap.common.IBuildFile possibleCollision = temp.put(key, obf);
			if (possibleCollision != null) {
				keysToRemove.add(key);
				temp.put(getAlternateBuildFileKey(obf), obf);
				temp.put(getAlternateBuildFileKey(possibleCollision), possibleCollision);
			}
		}
		// The shared primary keys are removed only after the loop, so a later duplicate is still
		// detected as a collision.
		temp.keySet().removeAll(keysToRemove);
		
		Set<IBuildFileHandle> toRemove = new HashSet<IBuildFileHandle>();
		// Every entry is replaced in place by its working copy, and that copy is what gets
		// updated. Matching tries the primary key first, then the alternate key. A matched old
		// file is removed from temp, so it can update at most one target item.
		for (int i = 0; i < target.size(); i++) {
			IBuildFileHandle bfh = target.get(i);
			if (bfh instanceof IBuildFile) {
				IBuildFile bf = (IBuildFile)((IBuildFile) bfh).getWorkingCopy();
				target.set(i, (T) bf);
				String key = getBuildFileKey(bf);
				String altKey = getAlternateBuildFileKey(bf);
				if (temp.containsKey(key)) {
					convertBuildFileContents(bf, temp.get(key));
					temp.remove(key);
				} else if (temp.containsKey(altKey)) {
					convertBuildFileContents(bf, temp.get(altKey));
					temp.remove(altKey);
				} else {
					// Items with no old counterpart are removed, and so are bare handles that are
					// not full IBuildFile objects.
					toRemove.add(bf);
				}
			} else {
				toRemove.add(bfh);
			}
		}
		// Removal happens after the indexed loop, so indices stay valid while entries are being
		// replaced.
		target.removeAll(toRemove);
		// add any leftovers from old build map
		for (com.ibm.team.enterprise.buildmap.common.IBuildFile obf : temp.values()) {
			IBuildFile bf = (IBuildFile) type.createItem();
			convertBuildFileContents(bf, obf);
			target.add((T) bf);
		}
	}

	/**
	 * Unwraps IOutput and IInput wrappers to their artifact and returns a plain old build file
	 * unchanged. Anything else yields null, which callers skip.
	 */
	protected static com.ibm.team.enterprise.buildmap.common.IBuildFile getOldBuildFile(
			Object o) {
		if (o instanceof IOutput) {
			return (com.ibm.team.enterprise.buildmap.common.IBuildFile) ((IOutput) o).getArtifact();
		} else if (o instanceof IInput) {
			return (com.ibm.team.enterprise.buildmap.common.IBuildFile) ((IInput) o).getArtifact();
		}
		// must be an old BuildFile
		else if (o instanceof com.ibm.team.enterprise.buildmap.common.IBuildFile) {
			return (com.ibm.team.enterprise.buildmap.common.IBuildFile) o;
		} else {
			return null;
		}
	}

	/**
	 * An input with a file handle is keyed by that handle's UUID string. Otherwise the key is
	 * build path plus build file, plus the output type for outputs. For example, path "DEV.LOAD",
	 * file "PGM1" and output type "LOAD" give "DEV.LOADPGM1LOAD".
	 */
	protected static String getBuildFileKey(IBuildFile bf) {
		if (bf instanceof IInputBuildFile &&
			((IInputBuildFile)bf).getFile() != null) {
			return ((IInputBuildFile)bf).getFile().
					getItemId().getUuidValue();
		}
		String key = bf.getBuildPath() + bf.getBuildFile();
		if (bf instanceof IOutputBuildFile && ((IOutputBuildFile)bf).getOutputType() != null &&
			!((IOutputBuildFile)bf).getOutputType().isEmpty()) {
			key += (((IOutputBuildFile)bf).getOutputType());
		}
		return key;
	}

	/**
	 * Mirrors the new-model key so that the same file yields the same string on both sides: the
	 * file UUID when non-empty, otherwise path plus name, plus any non-empty output type.
	 */
	protected static String getBuildFileKey(
			com.ibm.team.enterprise.buildmap.common.IBuildFile bf) {
		if (bf.getFileUUID() != null && !bf.getFileUUID().isEmpty()) {
			return bf.getFileUUID();
		}
		String key = bf.getBuildPath() + bf.getBuildFile();
		if (bf.getOutputType() != null && !bf.getOutputType().isEmpty()) {
			key += (bf.getOutputType());
		}
		return key;
	}
	
	/*
	 * We can have effectively duplicate build files. To reduce the chance of 
	 * these duplicates being treated as new Build Files, build a key based
	 * on the type of file.
	 */
	protected static String getAlternateBuildFileKey(IBuildFile bf) {
		// The suffix starts with "altKey", then adds the type and, when non-null, the input or
		// output type. A file with a null type gets only "altKey" after its primary key.
		String postScript = "altKey";
		if (bf instanceof IInputBuildFile &&
			((IInputBuildFile)bf).getType() != null){
			IInputBuildFile ibf =  (IInputBuildFile)bf;
			
			postScript += ibf.getType();
			if (ibf.getInputType() != null) {
				postScript += ibf.getInputType();
			}
		} else if (bf instanceof IOutputBuildFile &&
			((IOutputBuildFile)bf).getType() != null){
			IOutputBuildFile obf =  (IOutputBuildFile)bf;
			
			postScript += ((IOutputBuildFile)bf).getType();
			if (obf.getOutputType() != null) {
				postScript += obf.getOutputType();
			}
		}
		return getBuildFileKey(bf) + postScript;
	}
	
	protected static String getAlternateBuildFileKey(
			com.ibm.team.enterprise.buildmap.common.IBuildFile bf) {
		String postScript = "altKey";
		// The type is appended even when null, which string concatenation renders as "null". A
		// non-empty input type is preferred over the output type.
		postScript += bf.getType();
		if (bf.getInputType() != null && !bf.getInputType().isEmpty()) {
			postScript += bf.getInputType();
		} else if (bf.getOutputType() != null && !bf.getOutputType().isEmpty()) {
			postScript += bf.getOutputType();
		}
		return getBuildFileKey(bf) + postScript;
	}
	
	/**
	 * Creates a new old-model BuildMap and fills it from the repository item.
	 */
	public static com.ibm.team.enterprise.buildmap.common.IBuildMap convert(
			IBuildMap buildmap) {
		com.ibm.team.enterprise.buildmap.common.IBuildMap convertedBm = new BuildMap();
		return convert(convertedBm, buildmap);
	}

	/**
	 * Inputs and outputs are added to the converted map's existing sets as Input and Output
	 * wrappers, so entries already there remain. Parser outputs are added unwrapped.
	 */
	public static com.ibm.team.enterprise.buildmap.common.IBuildMap convert(
			com.ibm.team.enterprise.buildmap.common.IBuildMap convertedBuildmap,
			IBuildMap buildmap) {
		convertBuildMapContents(convertedBuildmap, buildmap);

		convertBuildFiles(convertedBuildmap.getInputs(),
				buildmap.getInputs());
		convertBuildFiles(convertedBuildmap.getOutputs(),
				buildmap.getOutputs());
		// If there are no parser outputs, the converted map's parser outputs keep whatever they
		// held. Otherwise they are replaced by a fresh HashSet before being filled.
		if (!buildmap.getParserOutputs().isEmpty()) {
			convertedBuildmap.setParserOutputs(new HashSet<Object>());
			convertBuildFiles((Set<Object>) convertedBuildmap.getParserOutputs(),
					buildmap.getParserOutputs(), false);
		}
		return convertedBuildmap;
	}

	/**
	 * A handle's ID is written only when both the handle and its item ID are non-null. Language
	 * definition values go into obm.getBuild(), which must be non-null.
	 */
	protected static void convertBuildMapContents(
			com.ibm.team.enterprise.buildmap.common.IBuildMap obm, IBuildMap bm) {

		logger.debug("converting buildmap contents for bm "
				+ Location.itemLocation(bm, null).toRelativeUri().toString());

		if (bm.getBuildableFile() != null && bm.getBuildableFile().getItemId() != null) {
			obm.setBuildableFile(bm.getBuildableFile().getItemId().getUuidValue());
		}
		if (bm.getBuildDefinition() != null && bm.getBuildDefinition().getItemId() != null) {
			obm.setBuildDefinitionUUID(bm.getBuildDefinition().getItemId()
					.getUuidValue());
		}
		if (bm.getBuildResult() != null && bm.getBuildResult().getItemId() != null) {
			obm.setBuildResultUUID(bm.getBuildResult().getItemId().getUuidValue());
		}
		if (bm.getWorkspace() != null && bm.getWorkspace().getItemId() != null) {
			obm.setWorkspaceUUID(bm.getWorkspace().getItemId().getUuidValue());
		}
		UUID langDefUUID = bm.getLanguageDefinitionUUID();
		if (langDefUUID != null) {
			obm.getBuild().setLanguageDefinitionUuid(langDefUUID.getUuidValue());
		}
		UUID langDefStateUUID = bm.getLanguageDefinitionStateUUID();
		if (langDefStateUUID != null) {
			obm.getBuild().setLanguageDefinitionStateId(
					langDefStateUUID.getUuidValue());
		}
		obm.setBuildLabel(bm.getBuildLabel());
		obm.getBuild().setLoadDirectory(bm.getFetchDestination());
		obm.getBuild().setSourceBuildMapSlug(
				bm.getPromotedSourceBuildMapSlug());
		obm.setResourcePrefix(bm.getResourcePrefix());
		obm.setSnapshot(bm.getSnapshot());
	}

	/**
	 * Uses wrapping, so inputs and outputs arrive as Input and Output objects.
	 */
	public static <T extends IBuildFileHandle, U> void convertBuildFiles(
			Set<U> target, List<T> source) {
		convertBuildFiles(target, source, true);
	}

	/**
	 * Every source entry is cast to IBuildFile, so bare handles would throw ClassCastException.
	 * When wrapping, entries that are neither inputs nor outputs are converted and then discarded.
	 */
	public static <T extends IBuildFileHandle, U> void convertBuildFiles(
			Set<U> target, List<T> source, boolean wrap) {
		for (T bf : source) {
			BuildFile obf = new BuildFile();
			convertBuildFileContents(obf, (IBuildFile) bf);
			if (wrap) {
				if (bf instanceof IInputBuildFile) {
					target.add((U) new Input(obf));
				} else if (bf instanceof IOutputBuildFile) {
					target.add((U) new Output(obf));
				}
			} else {
				target.add((U) obf);
			}
		}
	}

	/**
	 * Timestamps are read with getTime(), so outputs and inputs must carry a non-null timestamp.
	 * The sequential flag is stored as the string "true" or "false".
	 */
	protected static void convertBuildFileContents(
			com.ibm.team.enterprise.buildmap.common.IBuildFile obf,
			IBuildFile bf) {
		obf.setBuildFile(bf.getBuildFile());
		obf.setBuildPath(bf.getBuildPath());
		if (bf instanceof IOutputBuildFile) {
			if (((IOutputBuildFile) bf).getResourceDefinitionUUID() != null) {
				obf.setResourceDefinitionID(((IOutputBuildFile) bf)
						.getResourceDefinitionUUID().getUuidValue());
			}
			if (((IOutputBuildFile) bf).getResourceDefinitionStateUUID() != null) {
				obf.setResourceDefinitionStateID(((IOutputBuildFile) bf)
						.getResourceDefinitionStateUUID().getUuidValue());
			}
			obf.setTimestamp(((IOutputBuildFile) bf).getTimestamp().getTime());
			obf.setPromotionBuildPath(((IOutputBuildFile) bf)
					.getPromotionBuildPath());
			obf.setType(((IOutputBuildFile) bf).getType());
			obf.setOutputType(((IOutputBuildFile) bf).getOutputType());
			obf.setSequential(Boolean.toString(((IOutputBuildFile) bf).isSequential()));
			obf.setDeployType(((IOutputBuildFile) bf).getDeployType());
		} else if (bf instanceof IInputBuildFile) {
			// The component and file IDs are copied only when both the handle and its item ID
			// exist. A file state is written only alongside a file UUID.
			if (((IInputBuildFile) bf).getComponent() != null && ((IInputBuildFile) bf).getComponent().getItemId() != null) {
				obf.setComponentUUID(((IInputBuildFile) bf).getComponent()
					.getItemId().getUuidValue());
			}
			if (((IInputBuildFile) bf).getFile() != null && ((IInputBuildFile) bf).getFile().getItemId() != null) {
				obf.setFileUUID(((IInputBuildFile) bf).getFile().getItemId()
						.getUuidValue());
				if (((IInputBuildFile) bf).getFileStateUUID() != null) {
					obf.setFileStateUUID(((IInputBuildFile) bf)
							.getFileStateUUID().getUuidValue());
				}
			}
			if (((IInputBuildFile) bf).getResourceDefinitionUUID() != null) {
				obf.setResourceDefinitionID(((IInputBuildFile) bf)
						.getResourceDefinitionUUID().getUuidValue());
			}
			if (((IInputBuildFile) bf).getResourceDefinitionStateUUID() != null) {
				obf.setResourceDefinitionStateID(((IInputBuildFile) bf)
						.getResourceDefinitionStateUUID().getUuidValue());
			}
			// Null module, path name, promotion path and input type become empty strings on the
			// old model.
			obf.setModule(getStringNotNull(((IInputBuildFile) bf).getModule()));
			obf.setPathName(getStringNotNull(((IInputBuildFile) bf).getPathName()));
			String scmLocation = ((IInputBuildFile) bf).getSCMLocation();
			if (scmLocation != null) {
				obf.setSCMLocation(scmLocation);
				// The project name is the part of the SCM location before its first '/', so
				// "proj/src/a.cbl" gives "proj". A location with no slash, or one that starts with
				// '/', sets no project name.
				int projectInde = scmLocation.indexOf('/');
				if (projectInde > 0) {
					String projectName = scmLocation.substring(0, projectInde);
					if (projectName != null) {
						obf.setProjectName(projectName);
					}
				}
			}
			obf.setServiceProgram(((IInputBuildFile) bf).getServiceProgram());
			obf.setTimestamp(((IInputBuildFile) bf).getTimestamp().getTime());
			obf.setPromotionBuildPath(getStringNotNull(((IInputBuildFile) bf)
					.getPromotionBuildPath()));
			obf.setType(((IInputBuildFile) bf).getType());
			obf.setInputType(getStringNotNull(((IInputBuildFile) bf).getInputType()));
		}
	}
	
	/**
	 * Maps null to the empty string and returns any other value unchanged.
	 */
	protected static String getStringNotNull(String string) {
		if (string == null) {
			return "";
		} else {
			return string;
		}
	}

}
