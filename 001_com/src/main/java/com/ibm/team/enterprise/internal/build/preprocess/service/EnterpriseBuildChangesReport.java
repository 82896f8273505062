/*
 * Collects what changed for an enterprise build request: each changed versionable keyed by item
 * UUID, and for each change reason a map from host component UUID to the changed file UUIDs. It
 * also holds forced-load lists, linked work item numbers per versionable, deleted buildable files,
 * files to load and three change flags. The add methods fill these collections, and the getters
 * read them back, resolving file UUIDs to versionables through fChangedFiles. The constructors
 * that take a request seed the per-reason map with an empty component map for every
 * FileChangeReason, so later lookups by reason find a map rather than null. The copy constructor
 * copies every non-static instance field by reflection, so the copy and its source share the same
 * collection objects.
 */
package com.ibm.team.enterprise.internal.build.preprocess.service;

import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.enterprise.build.common.IDeletedBuildableFile;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildChangesReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessRequest;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class EnterpriseBuildChangesReport 
    extends EnterpriseBuildPreprocessRequest
    implements IEnterpriseBuildChangesReport{

    /**
     * Maps a versionable's item UUID to the versionable itself. The UUID lists in
     * fChangedFilesPerReason are resolved through this map, and a file added under several reasons
     * or components is stored here only once.
     */
    private Map<UUID, IVersionable> fChangedFiles;
    
    /**
     * Key is the versionable UUID
     * Value is the set of linked work item numbers
     */
    protected Map<UUID, Set<Integer>> fVersionableUUIDPerWI;
    
    /**
     * Key is the reason of the changes
     * Key2 is the component uuid
     */
    protected Map<FileChangeReason, Map<UUID, List<UUID>>> fChangedFilesPerReason;
    /**
     * Key is the reason of the loading. 
     * Value is the list of versionables UUIDs to load
     */
    protected Map<FileLoadForceOpts, List<UUID>> fFilesLoadForce;

    /**
     * Keyed by the string returned by getFileUUID, so adding a second deleted file with the same
     * key replaces the first.
     */
    protected Map<String, IDeletedBuildableFile> fDeletedBFiles;
    
    /**
     * Indicates if the build model components, ie components to build definitions and build results,
     * have changed since last build. This does not include the impacted models, for which model files
     * have changed. 
     */
    protected boolean fBuildComponentsChanged;
    
    /**
     * Indicates if the build properties (ie options, properties, stream properties)
     * have changed since last build
     */
    protected boolean fBuildPropertiesChanged;
    
    /**
     * Indicates if there were changes in the list of language definitions
     * that will be used for build
     */
    protected boolean fLangDefsListChanged;

    /**
     * Created lazily by addFileToLoad, so getLoadFilesInfo returns null until the first file is
     * added.
     */
    protected Set<FAFileInfo> fFilesToLoad;
    
    /**
     * Change report for a build request. Copies the state of the given request
     * 
     * @param request
     * @throws SecurityException 
     * @throws NoSuchFieldException 
     * @throws IllegalAccessException 
     * @throws IllegalArgumentException 
     */
    public EnterpriseBuildChangesReport(IEnterpriseBuildPreprocessRequest request) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException{
        // The superclass constructor copies the request's state first; only then are this report's
        // own collections created.
        super(request);
        fDeletedBFiles = new HashMap<String, IDeletedBuildableFile>();
        fChangedFiles = new HashMap<UUID, IVersionable>();
        fChangedFilesPerReason = new HashMap<FileChangeReason, Map<UUID,List<UUID>>>();
        // Every reason gets an empty component map up front, so addChangedFile and the getters can
        // call get(reason) without a null check.
        for(FileChangeReason reason: FileChangeReason.values())
            fChangedFilesPerReason.put(reason, new HashMap<UUID, List<UUID>>());
        fFilesLoadForce = new HashMap<FileLoadForceOpts, List<UUID>>();
        fVersionableUUIDPerWI = new HashMap<UUID, Set<Integer>>();
        // A personal build is treated as having changed properties from the start, before any
        // comparison sets the flag.
        if(isFlagSet(RequestFlag.PERSONAL_BUILD))
            fBuildPropertiesChanged = true;
    }
    
    
    /**
     * Builds an empty report from a plain build request, with the same per-reason seeding and
     * personal-build rule as the public constructor.
     */
    protected EnterpriseBuildChangesReport(IBuildRequest buildRequest){
        super(buildRequest);
        fChangedFiles = new HashMap<UUID, IVersionable>();
        fChangedFilesPerReason = new HashMap<FileChangeReason, Map<UUID,List<UUID>>>();
        for(FileChangeReason reason: FileChangeReason.values())
            fChangedFilesPerReason.put(reason, new HashMap<UUID, List<UUID>>());
        fFilesLoadForce = new HashMap<FileLoadForceOpts, List<UUID>>();
        fVersionableUUIDPerWI = new HashMap<UUID, Set<Integer>>();
        if(isFlagSet(RequestFlag.PERSONAL_BUILD))
            fBuildPropertiesChanged = true;
    }
    /**
     * Copy contructor copies the state of the given change report
     * @param changesReport
     * @throws NoSuchFieldException 
     * @throws SecurityException 
     * @throws IllegalAccessException 
     * @throws IllegalArgumentException 
     */
    protected EnterpriseBuildChangesReport(EnterpriseBuildChangesReport changesReport) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
        // Starts from the runtime class of the source and climbs to Object, so fields declared in
        // subclasses and superclasses are all copied.
        Class<?> clazz = changesReport.getClass();
        while(clazz != null){
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields){
                // Needed because most fields here are private or protected; without it, field.get
                // and field.set throw IllegalAccessException.
                field.setAccessible(true);
                int mod = field.getModifiers();
                // Static fields are skipped so that class-wide state is not rewritten by copying
                // one instance.
                if(!(Modifier.isNative(mod) || Modifier.isStatic(mod))){
                    Object value = field.get(changesReport);
                    // Only references are copied, so both reports share the same maps and lists,
                    // and a change made through one is seen through the other.
                    field.set(this, value);
                }
            }
            clazz = clazz.getSuperclass();
        }

    }

    @Override
    public List<UUID> getFilesUUIDAlwaysLoad() {
        List<UUID> alwaysLoad = fFilesLoadForce.get(FileLoadForceOpts.ALWAYS_LOAD);
        // Returns the immutable empty list when nothing was forced to always load, so callers
        // never get null but must not add to the result.
        return alwaysLoad == null ? Collections.EMPTY_LIST : alwaysLoad;
    }
    
    @Override
    public List<UUID> getFilesUUIDNotLoad() {
        List<UUID> notLoad = fFilesLoadForce.get(FileLoadForceOpts.IGNORE_LOAD);
        return notLoad == null ? Collections.EMPTY_LIST : notLoad;
    }
    
    @Override
    public List<UUID> getFilesUUILoadByReason(FileLoadForceOpts option) {
        // General form of the two getters above, with the same empty-list fallback for an option
        // that has no entry.
        List<UUID> files =  fFilesLoadForce.get(option);
        return files == null ? Collections.EMPTY_LIST: files;
    }

    @Override
    public Map<UUID, Set<Integer>> getVersionablesUUIDWorkItem() {
        // Returns the live map, not a copy, so callers' changes alter this report.
        return fVersionableUUIDPerWI;
    }

    public void addIgnoredComponent(UUID compUUId, ComponentIgnoreReason reason){
        // When the reason has no list yet, an empty one is handed to addIgnoredComponents before
        // the component UUID is appended to it.
        List<UUID> ignores = getIgnoredComponentsPerReason(reason);
        if(ignores == null){
            ignores = new ArrayList<UUID>();
            addIgnoredComponents(ignores, reason);
        }
        ignores.add(compUUId);
    }

    @Override
    public IVersionable getVersionableChange(UUID fileUUID) {
        // Returns null for a UUID that was never passed to addChangedFile.
        return fChangedFiles.get(fileUUID);
    }

    @Override
    public boolean haveBuildComponentsChanged() {
        return fBuildComponentsChanged;
    }

    @Override
    public boolean haveBuildLangListChanged() {
        return fLangDefsListChanged;
    }

    @Override
    public boolean haveBuildPropertiesChanged() {
        return fBuildPropertiesChanged;
    }
    
    protected void setBuildComponentsChanged(boolean haveChanged){
        fBuildComponentsChanged = haveChanged;
    }
    
    protected void setBuildPropertiesChanged(boolean haveChanged){
        fBuildPropertiesChanged = haveChanged;
    }
    
    protected void setBuildLangDefsChanged(boolean haveChanged){
        fLangDefsListChanged = haveChanged;
    }

    @Override
    public List<UUID> getAllFilesUUIDByChange(FileChangeReason reason) {
        List<UUID> allChangedFiles = new ArrayList<UUID>();
        // The reason must be one of the seeded values; lists of all components are appended in
        // HashMap order, e.g. component A [f1, f2] and B [f3] give the three UUIDs in unspecified
        // component order, with duplicates kept.
        Map<UUID, List<UUID>> changesPerComponent = fChangedFilesPerReason.get(reason);
        for(Entry<UUID, List<UUID>> componentChanges : changesPerComponent.entrySet()){
            if(componentChanges.getValue() != null)
                allChangedFiles.addAll(componentChanges.getValue());
        }
        return allChangedFiles;
    }
    
    @Override
    public Map<UUID, List<UUID>> getFilesUUIDByChangeComponent(
            FileChangeReason reason) {
        // Returns the live per-component map for the reason, not a copy.
        return fChangedFilesPerReason.get(reason);
    }

    @Override
    public List<UUID> getAllChangedFilesUUID() {
        // Copies the key set, so each changed file appears once however many reasons or components
        // it was added under.
        return new ArrayList<UUID>(fChangedFiles.keySet());
    }
    
    public boolean addChangedFile(IVersionable versionable, UUID hostComponent, FileChangeReason reason){
        // The versionable is stored by UUID before its UUID is listed, so every listed UUID added
        // here can be resolved by getVersionableChange.
        fChangedFiles.put(versionable.getItemId(), versionable);
        // A component's list is created on first use; adding the same file twice under one reason
        // and component lists its UUID twice, and the method returns true in every case.
        List<UUID> changedFiles = fChangedFilesPerReason.get(reason).get(hostComponent);
        if(changedFiles == null){
            changedFiles = new ArrayList<UUID>();
            fChangedFilesPerReason.get(reason).put(hostComponent, changedFiles);
        }
        changedFiles.add(versionable.getItemId());
        return true;
    }
    
    public void addFileLoad(IVersionable versionable,  FileLoadForceOpts reason){
        // Same lazy list creation as addChangedFile; duplicate UUIDs are not filtered.
        List<UUID> load = fFilesLoadForce.get(reason);
        if(load == null){
            load = new ArrayList<UUID>();
            fFilesLoadForce.put(reason, load);
        }
        load.add(versionable.getItemId());
    }
    
    protected void addVersionableWorkItems(IVersionable versionable, List<Integer> linkedWI){
        // Work item numbers are merged into a set, so repeated calls union them: [12, 15] then
        // [15, 20] leaves {12, 15, 20}.
        Set<Integer> workitems = fVersionableUUIDPerWI.get(versionable.getItemId());
        if(workitems == null){
            workitems = new HashSet<Integer>();
            fVersionableUUIDPerWI.put(versionable.getItemId(), workitems);
        }
        workitems.addAll(linkedWI);
    }

    @Override
    public List<IVersionable> getAllVersionablesByChange(FileChangeReason reason) {
        List<IVersionable> versionables = new ArrayList<IVersionable>();
        Map<UUID, List<UUID>> changesPerComp = fChangedFilesPerReason.get(reason);
        for(Entry<UUID, List<UUID>> uuidentry: changesPerComp.entrySet()){
            List<UUID> vChanged = uuidentry.getValue();
            if(vChanged != null){
                for(UUID uuid: vChanged){
                    // UUIDs with no stored versionable are skipped rather than added as null.
                    IVersionable v = fChangedFiles.get(uuid);
                    if(v != null)
                        versionables.add(v);
                }
            }
        }
        return versionables;
    }

    @Override
    public Map<UUID, List<IVersionable>> getVersionablesByChangeComponent(
            FileChangeReason reason) {
        Map<UUID, List<IVersionable>> vPerComponent = new HashMap<UUID, List<IVersionable>>();
        List<IVersionable> versionables = null;
        Map<UUID, List<UUID>> changesPerComp = fChangedFilesPerReason.get(reason);
        for(Entry<UUID, List<UUID>> uuidentry: changesPerComp.entrySet()){
            List<UUID> vChanged = uuidentry.getValue();
            if(vChanged != null){
                // A fresh list is created per component, so a component whose UUIDs all fail to
                // resolve still appears with an empty list; components with a null list are left
                // out.
                versionables = new ArrayList<IVersionable>();
                vPerComponent.put(uuidentry.getKey(), versionables);
                for(UUID uuid: vChanged){
                    IVersionable v = fChangedFiles.get(uuid);
                    if(v != null)
                        versionables.add(v);
                }
            }
        }
        return vPerComponent;
    }


    @Override
    public List<IVersionable> getAllChangedVersionables() {
        // Returns a new list of the stored versionables, one per distinct UUID.
        return new ArrayList<IVersionable>(fChangedFiles.values());
    }

    @Override
    public Map<String, IDeletedBuildableFile> getDeletedBuildables() {
        // Returns the live map; addDeletedBuildableFile writes to the same map.
        return fDeletedBFiles;
    }

    @Override
    public void addDeletedBuildableFile(IDeletedBuildableFile deletedBF) {
        fDeletedBFiles.put(deletedBF.getFileUUID(), deletedBF);
    }

 
    /**
     * Delegates to addChangedFile for each versionable in list order, so the same duplicate rules
     * apply, and returns true in every case.
     */
    protected boolean addChangedFiles(List<IVersionable> versionables, UUID hostComponent, FileChangeReason reason){
        for(IVersionable version: versionables){
            addChangedFile(version, hostComponent, reason);
        }
        return true;
    }
    
    
    @Override
    public Map<UUID, List<UUID>> getAllFilesUUIDByChangeComponent() {
        Map<UUID, List<UUID>> allChangesMap = new HashMap<UUID, List<UUID>>();
        // Reasons are visited in declaration order; a component found under several reasons gets
        // its lists concatenated, e.g. [f1] then [f2, f1] give [f1, f2, f1], with duplicates not
        // removed.
        for(FileChangeReason reason: FileChangeReason.values()){
            Map<UUID, List<UUID>> subMap = fChangedFilesPerReason.get(reason);
            if(subMap != null){
                for(Entry<UUID, List<UUID>> subEntry: subMap.entrySet()){
                    if(subEntry.getValue() != null){
                        if(allChangesMap.containsKey(subEntry.getKey())){
                            allChangesMap.get(subEntry.getKey()).addAll(subEntry.getValue());
                        }else{
                            // copy so that merging does not alter the per-reason lists
                            allChangesMap.put(subEntry.getKey(), new ArrayList<UUID>(subEntry.getValue()));
                        }
                    }
                }
            }
        }
        return allChangesMap;
    }
    
    @Override
    public Map<UUID, List<IVersionable>> getAllChangedFilesByComponent() {
        Map<UUID, List<IVersionable>> allChangesMap = new HashMap<UUID, List<IVersionable>>();
        for(FileChangeReason reason: FileChangeReason.values()){
            Map<UUID, List<UUID>> subMap = fChangedFilesPerReason.get(reason);
            if(subMap != null){
                for(Entry<UUID, List<UUID>> subEntry: subMap.entrySet()){
                    if(subEntry.getValue() != null){
                        // A new list is built for each per-reason entry, so storing it directly or
                        // appending to it never alters fChangedFilesPerReason.
                        List<IVersionable> changedFiles = new ArrayList<IVersionable>();
                        for(UUID uuidFile: subEntry.getValue()){
                            // Unlike getAllVersionablesByChange, there is no null filter here, so
                            // a UUID with no stored versionable is added as null.
                            changedFiles.add(getVersionableChange(uuidFile));
                        }
                        
                        if(allChangesMap.containsKey(subEntry.getKey())){
                            allChangesMap.get(subEntry.getKey()).addAll(changedFiles);
                        }else{
                            allChangesMap.put(subEntry.getKey(), changedFiles);
                        }
                    }
                }
            }
        }
        return allChangesMap;
    }

    @Override
    public void addFileToLoad(FAFileInfo file) {
        // The set is created on the first call.
        if(fFilesToLoad == null)
            fFilesToLoad = new HashSet<FAFileInfo>();
        // Files without a source resource definition are dropped without notice.
        if(file.hasSourceResourceDefinition()){
            // Files whose component is an always-load component are not added, since that
            // component is loaded anyway; the duplicate check relies on FAFileInfo equality.
            if(!fFilesToLoad.contains(file) && !isAlwaysLoadComponent(file.getComponentUUID()))
                fFilesToLoad.add(file);
        }
    }

    @Override
    public Set<FAFileInfo> getLoadFilesInfo() {
        // Returns the live set, or null if addFileToLoad has never been called.
        return fFilesToLoad;
    }
}
