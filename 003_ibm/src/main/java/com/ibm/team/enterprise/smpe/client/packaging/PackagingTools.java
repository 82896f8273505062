/*
 * Turns the user properties stored on versioned files and folders into packaging items for the
 * packaging model. Each create method reads three comma-separated uuid lists (add, remove, order),
 * builds a new file or folder item under its parent item, and calls init on it. It then copies
 * each scalar property that is present and passes its Verification check, and passes each
 * detail-table property through setPackagingDetailValues. That method parses the property as JSON
 * and sends each detail uuid and value to a Command object, which calls the matching setter on the
 * item. Dataset and function uuids are resolved through a supplied dataset map, the item cache or
 * the build cache, chosen by the constructor arguments.
 */
package com.ibm.team.enterprise.smpe.client.packaging;

import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.Debugger;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.MethodName;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.build.extensions.client.BuildCacheFactoryEE;
import com.ibm.team.enterprise.smpe.common.IPackagingPropertyKey;
import com.ibm.team.enterprise.systemdefinition.client.cache.ItemCacheFactory;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDataset;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingItemFile;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingItemFolder;
import com.ibm.team.enterprise.systemdefinition.common.model.Disttype;
import com.ibm.team.enterprise.systemdefinition.common.model.Hfsdata;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IStringHelper;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.scm.common.IVersionable;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * All four fields are final and the methods only read them, so one instance can build many items
 * with the same lookup settings and debugger.
 */
public class PackagingTools {

    /**
     * Receives the trace calls at method entry and exit, and only when its isDebug() is true.
     */
    private final IDebugger dbg;
    private final String simpleName;
    /**
     * When true, dataset and function uuids are resolved through ItemCacheFactory instead of
     * BuildCacheFactoryEE. For datasets this applies only when packagingDatasetMap is null,
     * because the map is checked first.
     */
    private final boolean useItemCache;
    /**
     * Holds the caller-supplied dataset lookup; null unless one of the map constructors was used.
     * When non-null, getDataset answers only from this map, even for uuids it does not contain.
     * getFunction never consults it.
     */
    private final Map<String, IPackagingDataset> packagingDatasetMap;

    /**
     * Defaults to cache-based lookups through BuildCacheFactoryEE, no dataset map, and a fresh
     * Debugger.
     */
    public PackagingTools() {
        this(false, new Debugger());
    }

    /**
     * Keeps the default debugger but lets the caller choose between the item cache and the build
     * cache.
     */
    public PackagingTools(boolean useItemCache) {
        this(useItemCache, new Debugger());
    }

    /**
     * Uses the build cache for lookups and traces through the caller's debugger.
     */
    public PackagingTools(IDebugger dbg) {
        this(false, dbg);
    }

    /**
     * Base constructor for instances without a dataset map. Every lookup goes to one of the two
     * caches, as selected by useItemCache.
     */
    public PackagingTools(boolean useItemCache, IDebugger dbg) {
        this.useItemCache = useItemCache;
        this.dbg = dbg;
        this.simpleName = getClass().getSimpleName();
        // A null map makes getDataset fall through to the cache branches.
        this.packagingDatasetMap = null;
        // Debug setup happens only in debug mode, which matches the guarded enter and exit calls
        // in the create methods.
        if (dbg.isDebug()) {
            Debug.setup(dbg, simpleName);
        }
    }

    /**
     * Dataset uuids are served from the given map; function uuids still come from the build cache.
     */
    public PackagingTools(Map<String, IPackagingDataset> packagingDatasetMap) {
        this(packagingDatasetMap, false, new Debugger());
    }

    /**
     * Supplies a dataset map and selects the cache used for function lookups.
     */
    public PackagingTools(Map<String, IPackagingDataset> packagingDatasetMap, boolean useItemCache) {
        this(packagingDatasetMap, useItemCache, new Debugger());
    }

    /**
     * Supplies a dataset map with the caller's debugger; function lookups use the build cache.
     */
    public PackagingTools(Map<String, IPackagingDataset> packagingDatasetMap, IDebugger dbg) {
        this(packagingDatasetMap, false, dbg);
    }

    /**
     * Full constructor. The map takes precedence over both caches for datasets, while useItemCache
     * still decides which cache serves functions.
     */
    public PackagingTools(Map<String, IPackagingDataset> packagingDatasetMap, boolean useItemCache, IDebugger dbg) {
        this.useItemCache = useItemCache;
        this.dbg = dbg;
        this.simpleName = getClass().getSimpleName();
        this.packagingDatasetMap = packagingDatasetMap;
        if (dbg.isDebug()) {
            Debug.setup(dbg, simpleName);
        }
    }

    /**
     * Create a file packaging item from the team artifact/file.
     * 
     * @param file
     *            - team artifact/file.
     * @param repository
     *            - team repository.
     * @param packagingFolder
     *            - related packaging folder item.
     * @return The file packaging item created.
     */
    @SuppressWarnings("nls")
    public final IPackagingItem createPackagingFileItem(IVersionable file, ITeamRepository repository, IPackagingItem packagingFolder) {
        // The name comes from an anonymous MethodName subclass and is used only in the debug trace
        // calls below.
        final String mthSN = new MethodName() {
        }.getName();
        if (dbg.isDebug()) {
            Debug.enter(dbg, simpleName, mthSN);
        }

        // The project area comes from the parent folder item and scopes the fmid and originalfmid
        // lookups below.
        IProjectAreaHandle projectArea = packagingFolder.getProjectArea();

        // gather user properties for file object
        Map<String, String> propertyMap = file.getUserProperties();
        // Each list stays null when its property is missing or blank, and init then receives null
        // for that list.
        List<String> addUuids = null;
        List<String> orderUuids = null;
        List<String> removeUuids = null;
        // split(",") does no trimming and drops trailing empty strings. For example, "u1,u2,"
        // yields [u1, u2], while "u1, u2" yields "u1" and " u2". The ArrayList copy makes the
        // result resizable, unlike the fixed-size Arrays.asList view.
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.tableAdd") && Verification.isNonBlank(propertyMap.get("team.enterprise.smpe.packagingdetail.file.tableAdd"))) {
            addUuids = new ArrayList<String>(Arrays.asList(propertyMap.get("team.enterprise.smpe.packagingdetail.file.tableAdd").split(",")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.tableOrder") && Verification.isNonBlank(propertyMap.get("team.enterprise.smpe.packagingdetail.file.tableOrder"))) {
            orderUuids = new ArrayList<String>(Arrays.asList(propertyMap.get("team.enterprise.smpe.packagingdetail.file.tableOrder").split(",")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.tableRemove") && Verification.isNonBlank(propertyMap.get("team.enterprise.smpe.packagingdetail.file.tableRemove"))) {
            removeUuids = new ArrayList<String>(Arrays.asList(propertyMap.get("team.enterprise.smpe.packagingdetail.file.tableRemove").split(",")));
        }

        // create and initialize packaging item
        IPackagingItem packagingFile = new PackagingItemFile(packagingFolder, dbg);
        // Arguments are passed as add, remove, order, which differs from the declaration order of
        // the locals above. init runs before any detail value is applied, and
        // setPackagingDetailValues only touches uuids for which hasPackagingDetail is true.
        packagingFile.init(addUuids, removeUuids, orderUuids);

        // set primitive fields in packaging item
        packagingFile.setName(file.getName());
        // The file inherits the non-impacting flag from its folder item; there is no file property
        // that overrides it.
        packagingFile.setNonImpacting(packagingFolder.isNonImpacting());

        // Each scalar setter runs only when the key exists and its Verification check accepts the
        // value. Otherwise the item keeps whatever init or the constructor gave it.
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.alias") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.alias"))) {
            packagingFile.setAlias(propertyMap.get("team.enterprise.smpe.packaging.file.alias"));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.class") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.class"))) {
            packagingFile.setClazz(propertyMap.get("team.enterprise.smpe.packaging.file.class"));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.csect") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.csect"))) {
            packagingFile.setCsect(propertyMap.get("team.enterprise.smpe.packaging.file.csect"));
        }
        // Boolean properties must pass isTrueFalse first. Boolean.parseBoolean then yields true
        // only for "true" ignoring case, so "TRUE" sets true and "false" sets false.
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.deleted") && Verification.isTrueFalse(propertyMap.get("team.enterprise.smpe.packaging.file.deleted"))) {
            packagingFile.setDeleted(Boolean.parseBoolean(propertyMap.get("team.enterprise.smpe.packaging.file.deleted")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.description") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.description"))) {
            packagingFile.setDescription(propertyMap.get("team.enterprise.smpe.packaging.file.description"));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.disttype") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.disttype"))) {
            // The raw string is converted by Disttype.get before being stored; hfsdata and
            // mcsclass below are converted the same way by their own types.
            packagingFile.setDisttype(Disttype.get(propertyMap.get("team.enterprise.smpe.packaging.file.disttype")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.fmid") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.fmid"))) {
            // The value is a function uuid resolved through getFunction, so it goes to the item
            // cache or the build cache and never to the dataset map.
            packagingFile.setFmid(getFunction(repository, projectArea, propertyMap.get("team.enterprise.smpe.packaging.file.fmid")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.ignore") && Verification.isTrueFalse(propertyMap.get("team.enterprise.smpe.packaging.file.ignore"))) {
            packagingFile.setIgnore(Boolean.parseBoolean(propertyMap.get("team.enterprise.smpe.packaging.file.ignore")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.jclin") && Verification.isTrueFalse(propertyMap.get("team.enterprise.smpe.packaging.file.jclin"))) {
            packagingFile.setJclin(Boolean.parseBoolean(propertyMap.get("team.enterprise.smpe.packaging.file.jclin")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.hfsdata") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.hfsdata"))) {
            packagingFile.setHfsdata(Hfsdata.get(propertyMap.get("team.enterprise.smpe.packaging.file.hfsdata")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.hfspath") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.hfspath"))) {
            packagingFile.setHfspath(propertyMap.get("team.enterprise.smpe.packaging.file.hfspath"));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.leparm") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.leparm"))) {
            packagingFile.setLeparm(propertyMap.get("team.enterprise.smpe.packaging.file.leparm"));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.mcsclass") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.mcsclass"))) {
            packagingFile.setMcsclass(Mcstype.get(propertyMap.get("team.enterprise.smpe.packaging.file.mcsclass")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.module") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.module"))) {
            packagingFile.setModule(propertyMap.get("team.enterprise.smpe.packaging.file.module"));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.originalfmid") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.originalfmid"))) {
            packagingFile.setOriginalFmid(getFunction(repository, projectArea, propertyMap.get("team.enterprise.smpe.packaging.file.originalfmid")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.originalstateid") && Verification.isNonNull(propertyMap.get("team.enterprise.smpe.packaging.file.originalstateid"))) {
            // The stored state id is parsed into a UUID object rather than kept as text.
            packagingFile.setOriginalStateId(UUID.valueOf(propertyMap.get("team.enterprise.smpe.packaging.file.originalstateid")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.updated") && Verification.isTrueFalse(propertyMap.get("team.enterprise.smpe.packaging.file.updated"))) {
            packagingFile.setUpdated(Boolean.parseBoolean(propertyMap.get("team.enterprise.smpe.packaging.file.updated")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.transform") && Verification.isTrueFalse(propertyMap.get("team.enterprise.smpe.packaging.file.transform"))) {
            packagingFile.setTransform(Boolean.parseBoolean(propertyMap.get("team.enterprise.smpe.packaging.file.transform")));
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packaging.file.vpl") && Verification.isTrueFalse(propertyMap.get("team.enterprise.smpe.packaging.file.vpl"))) {
            packagingFile.setVpl(Boolean.parseBoolean(propertyMap.get("team.enterprise.smpe.packaging.file.vpl")));
        }

        // set command table fields in packaging item
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.binary")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.binary", new CommandBinary());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.description")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.description", new CommandDescription());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.distlib")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.distlib", new CommandDistlib());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.distname")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.distname", new CommandDistname());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.extension")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.extension", new CommandExtension());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.fmidoverride")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.fmidoverride", new CommandFmidoverride());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.folder")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.folder", new CommandFolder());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.id")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.id", new CommandId());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.location")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.location", new CommandLocation());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.mcstype")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.mcstype", new CommandMcstype());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.originaldistlib")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.originaldistlib", new CommandOriginalDistlib());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.originalfmidoverride")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.originalfmidoverride", new CommandOriginalFmidoverride());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.originalsyslib")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.originalsyslib", new CommandOriginalSyslib());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.name")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.name", new CommandName());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.processor")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.processor", new CommandProcessor());
        }
        // The relfileOverride table is read only for files; the folder method has no matching
        // property.
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.relfileOverride")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.relfileOverride", new CommandRelfileOverride());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.shipalias")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.shipalias", new CommandShipalias());
        }
        if (propertyMap.containsKey("team.enterprise.smpe.packagingdetail.file.syslib")) {
            setPackagingDetailValues(packagingFile, propertyMap, "team.enterprise.smpe.packagingdetail.file.syslib", new CommandSyslib());
        }
        // Trace exit is logged only in debug mode, mirroring the guarded entry trace.
        if (dbg.isDebug()) {
            Debug.lvmth(dbg, simpleName, mthSN);
        }
        // The returned item has been initialized and filled, but no code here attaches it to
        // anything beyond the parent passed to its constructor.
        return packagingFile;
    }

    /**
     * Create a folder packaging item from the team artifact/folder.
     * 
     * @param folder
     *            - team artifact/folder.
     * @param repository
     *            - team repository.
     * @param packagingLanguage
     *            - related packaging language item.
     * @return The folder packaging item created.
     */
    @SuppressWarnings("nls")
    public final IPackagingItem createPackagingFolderItem(IVersionable folder, ITeamRepository repository, IPackagingItem packagingLanguage) {
        final String mthSN = new MethodName() {
        }.getName();
        if (dbg.isDebug()) {
            Debug.enter(dbg, simpleName, mthSN);
        }

        // The project area comes from the language item and scopes all function lookups for this
        // folder.
        IProjectAreaHandle projectArea = packagingLanguage.getProjectArea();
        IPackagingPropertyKey propertyKey;

        // By default every property name is suffixed with the language's uuid, so one folder can
        // carry separate settings for several languages.
        String propertySuffix = packagingLanguage.getLanguage().getItemId().getUuidValue();
        // The isNonEmpty guard keeps get(0) from running on an empty pattern list. When the first
        // default pattern equals the folder name ignoring case (pattern "COBOL", folder "cobol"),
        // the suffix becomes empty and the plain keys are used.
        if (Verification.isNonEmpty(packagingLanguage.getLanguage().getDefaultPatterns()) && ((IStringHelper) packagingLanguage.getLanguage().getDefaultPatterns().get(0)).getValue().equalsIgnoreCase(folder.getName())) {
            propertySuffix = ""; // $NON-NLS-1$
        }
        // All later lookups go through propertyKey.get, so the stored key names read from the
        // folder depend on the suffix chosen above.
        propertyKey = PackagingFactory.createPackagingPropertyKey(propertySuffix);

        // gather user properties for folder object
        Map<String, String> propertyMap = folder.getUserProperties();
        // Each list stays null when its property is absent or blank. Splitting follows the same
        // comma rules as in the file method.
        List<String> addUuids = null;
        List<String> orderUuids = null;
        List<String> removeUuids = null;
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.tableAdd")) && Verification.isNonBlank(propertyMap.get(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.tableAdd")))) {
            addUuids = new ArrayList<String>(Arrays.asList(propertyMap.get(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.tableAdd")).split(","))); // $NON-NLS-1$
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.tableOrder")) && Verification.isNonBlank(propertyMap.get(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.tableOrder")))) {
            orderUuids = new ArrayList<String>(Arrays.asList(propertyMap.get(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.tableOrder")).split(","))); // $NON-NLS-1$
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.tableRemove")) && Verification.isNonBlank(propertyMap.get(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.tableRemove")))) {
            removeUuids = new ArrayList<String>(Arrays.asList(propertyMap.get(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.tableRemove")).split(","))); // $NON-NLS-1$
        }

        // create and initialize packaging item
        IPackagingItem packagingFolder = new PackagingItemFolder(packagingLanguage, dbg);
        // The argument order here is also add, remove, order, and init must precede the
        // detail-table updates further down.
        packagingFolder.init(addUuids, removeUuids, orderUuids);

        // set primitive fields in packaging item
        packagingFolder.setName(folder.getName());
        // The folder takes its non-impacting flag from the language item, and its files later copy
        // it from the folder.
        packagingFolder.setNonImpacting(packagingLanguage.isNonImpacting());

        // Scalar folder properties follow the same present-and-valid rule as the file properties,
        // read through the suffixed keys.
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.alias")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.alias")))) {
            packagingFolder.setAlias(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.alias")));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.class")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.class")))) {
            packagingFolder.setClazz(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.class")));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.csect")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.csect")))) {
            packagingFolder.setCsect(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.csect")));
        }
        // Only values accepted by isTrueFalse are parsed; any other text leaves the flag unset.
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.deleted")) && Verification.isTrueFalse(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.deleted")))) {
            packagingFolder.setDeleted(Boolean.parseBoolean(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.deleted"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.description")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.description")))) {
            packagingFolder.setDescription(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.description")));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.disttype")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.disttype")))) {
            packagingFolder.setDisttype(Disttype.get(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.disttype"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.fmid")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.fmid")))) {
            // The fmid uuid is resolved in the language's project area through the selected cache.
            packagingFolder.setFmid(getFunction(repository, projectArea, propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.fmid"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.ignore")) && Verification.isTrueFalse(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.ignore")))) {
            packagingFolder.setIgnore(Boolean.parseBoolean(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.ignore"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.hfsdata")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.hfsdata")))) {
            packagingFolder.setHfsdata(Hfsdata.get(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.hfsdata"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.hfspath")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.hfspath")))) {
            packagingFolder.setHfspath(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.hfspath")));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.leparm")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.leparm")))) {
            packagingFolder.setLeparm(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.leparm")));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.mcsclass")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.mcsclass")))) {
            packagingFolder.setMcsclass(Mcstype.get(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.mcsclass"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.module")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.module")))) {
            packagingFolder.setModule(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.module")));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.originalfmid")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.originalfmid")))) {
            packagingFolder.setOriginalFmid(getFunction(repository, projectArea, propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.originalfmid"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.originalstateid")) && Verification.isNonNull(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.originalstateid")))) {
            // The original state id is parsed into a UUID before being stored on the folder.
            packagingFolder.setOriginalStateId(UUID.valueOf(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.originalstateid"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.updated")) && Verification.isTrueFalse(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.updated")))) {
            packagingFolder.setUpdated(Boolean.parseBoolean(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.updated"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.transform")) && Verification.isTrueFalse(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.transform")))) {
            packagingFolder.setTransform(Boolean.parseBoolean(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.transform"))));
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packaging.folder.vpl")) && Verification.isTrueFalse(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.vpl")))) {
            packagingFolder.setVpl(Boolean.parseBoolean(propertyMap.get(propertyKey.get("team.enterprise.smpe.packaging.folder.vpl"))));
        }

        // set command table fields in packaging item
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.binary"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.binary"), new CommandBinary());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.description"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.description"), new CommandDescription());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.distlib"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.distlib"), new CommandDistlib());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.distname"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.distname"), new CommandDistname());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.extension"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.extension"), new CommandExtension());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.fmidoverride"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.fmidoverride"), new CommandFmidoverride());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.folder"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.folder"), new CommandFolder());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.id"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.id"), new CommandId());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.location"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.location"), new CommandLocation());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.mcstype"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.mcstype"), new CommandMcstype());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.originaldistlib"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.originaldistlib"), new CommandOriginalDistlib());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.originalfmidoverride"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.originalfmidoverride"), new CommandOriginalFmidoverride());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.originalsyslib"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.originalsyslib"), new CommandOriginalSyslib());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.name"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.name"), new CommandName());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.processor"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.processor"), new CommandProcessor());
        }
        // The folder tables mirror the file tables except for relfileOverride, which is absent
        // here.
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.shipalias"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.shipalias"), new CommandShipalias());
        }
        if (propertyMap.containsKey(propertyKey.get("team.enterprise.smpe.packagingdetail.folder.syslib"))) {
            setPackagingDetailValues(packagingFolder, propertyMap, propertyKey.get("team.enterprise.smpe.packagingdetail.folder.syslib"), new CommandSyslib());
        }
        if (dbg.isDebug()) {
            Debug.lvmth(dbg, simpleName, mthSN);
        }
        // The folder item is returned after all tables are applied; it is built with the same
        // instance settings as its files.
        return packagingFolder;
    }

    // get the assigned team artifact/dataset from the dataset map or a team repository.
    private IDataSetDefinitionHandle getDataset(ITeamRepository repository, IProjectAreaHandle projectArea, String uuid) {
        if (packagingDatasetMap != null) {
            // Map values are declared as IPackagingDataset and cast here, so they must also
            // implement IDataSetDefinitionHandle or the cast throws ClassCastException.
            return (IDataSetDefinitionHandle) packagingDatasetMap.get(uuid);
        }
        if (useItemCache) {
            return (IDataSetDefinitionHandle) ItemCacheFactory.getDataset(repository, projectArea).getUuid(uuid);
        }
        // Without a map or the item-cache flag, the dataset is resolved through the build cache
        // for this repository and project area.
        return (IDataSetDefinitionHandle) BuildCacheFactoryEE.getDataset(repository, projectArea).getUuid(uuid);
    }

    // get the assigned team artifact/function from a team repository.
    private IFunctionDefinition getFunction(ITeamRepository repository, IProjectAreaHandle projectArea, String uuid) {
        if (useItemCache) {
            return (IFunctionDefinition) ItemCacheFactory.getFunction(repository, projectArea).getUuid(uuid);
        }
        return (IFunctionDefinition) BuildCacheFactoryEE.getFunction(repository, projectArea).getUuid(uuid);
    }

    // get the JSON object from the JSON formatted string.
    @SuppressWarnings("nls")
    private JSONObject getJsonObject(String jsonString) {
        // Starting from an empty object means that when parsing throws IOException the caller gets
        // an empty object, and no detail values are applied for that property.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = JSONObject.parse(new StringReader(jsonString));
        } catch (IOException e) {
            // The IOException is only printed; item creation continues without the values from
            // this property.
            e.printStackTrace();
        }
        return jsonObject;
    }

    // apply each JSON entry (detail uuid -> value) of the property to the packaging item via the command
    @SuppressWarnings("nls")
    private void setPackagingDetailValues(IPackagingItem packagingItem, Map<String, String> propertyMap, String propertyKey, Command command) {
        // The property value is expected to be a JSON object mapping detail uuids to string
        // values. For example, {"u1":"SYS1%20LIB"} updates detail u1.
        JSONObject jsonObject = getJsonObject(propertyMap.get(propertyKey));
        for (Object key : jsonObject.keySet()) {
            // Keys that are not strings are skipped. Each value is cast to String, so a number or
            // boolean in the JSON throws ClassCastException.
            if (key instanceof String) {
                String uuid = (String) key;
                String value = (String) jsonObject.get(key);
                // Entries naming a uuid that the item does not hold as a packaging detail are
                // silently ignored. This is why init must run first.
                if (packagingItem.hasPackagingDetail(uuid)) {
                    // "%20" is turned back into a space before the command runs, so "SYS1%20LIB"
                    // reaches the setter as "SYS1 LIB". The pattern has no regex metacharacters.
                    command.execute(packagingItem, uuid, value.replaceAll("%20", " "));  // $NON-NLS-1$//$NON-NLS-2$
                }
            }
        }
    }

    // method command classes to update packaging detail items
    public interface Command {

        /**
         * Called once per accepted JSON entry, with the detail uuid and the decoded string value;
         * each implementation converts the value as its setter needs.
         */
        public void execute(IPackagingItem packagingDetailItem, String uuid, String value);
    }

    /**
     * The command classes are inner, not static, so they can call the enclosing instance's
     * getDataset and getFunction. They are therefore created inside instance methods.
     */
    public class CommandBinary implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The text is converted by Verification.toBoolean rather than Boolean.parseBoolean.
            packagingItem.setBinary(uuid, Verification.toBoolean(value));
        }
    }

    public class CommandDescription implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The description is stored on the detail unchanged after %20 decoding.
            packagingItem.setDescription(uuid, value);
        }
    }

    public class CommandDistlib implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The repository is taken from the item's origin and cast to ITeamRepository. The
            // value is a dataset uuid resolved through getDataset, so it may come from the map.
            packagingItem.setDistlib(uuid, getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), value));
        }
    }

    public class CommandDistname implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The distribution name is stored as plain text on the named detail.
            packagingItem.setDistname(uuid, value);
        }
    }

    public class CommandExtension implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The extension text is stored without any conversion.
            packagingItem.setExtension(uuid, value);
        }
    }

    public class CommandFmidoverride implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The value is a function uuid resolved with the item's own origin and project area,
            // never through the dataset map.
            packagingItem.setFmidoverride(uuid, getFunction((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), value));
        }
    }

    public class CommandFolder implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The folder value is stored as text, not resolved to any object.
            packagingItem.setFolder(uuid, value);
        }
    }

    public class CommandId implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The text is converted by Id.get before being stored on the detail.
            packagingItem.setId(uuid, Id.get(value));
        }
    }

    public class CommandLocation implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The location value is a dataset uuid, resolved the same way as distlib.
            packagingItem.setLocation(uuid, getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), value));
        }
    }

    public class CommandMcstype implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The text is converted by Mcstype.get, the same conversion used for the item-level
            // mcsclass.
            packagingItem.setMcstype(uuid, Mcstype.get(value));
        }
    }

    public class CommandOriginalDistlib implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The original distlib is a dataset uuid resolved through getDataset, like distlib.
            packagingItem.setOriginalDistlib(uuid, getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), value));
        }
    }

    public class CommandOriginalFmidoverride implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The original fmid override is resolved as a function uuid, like fmidoverride.
            packagingItem.setOriginalFmidoverride(uuid, getFunction((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), value));
        }
    }

    public class CommandOriginalSyslib implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The original syslib is a dataset uuid resolved through getDataset.
            packagingItem.setOriginalSyslib(uuid, getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), value));
        }
    }

    public class CommandName implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // This sets the name on the detail with the given uuid, not the item's own name.
            packagingItem.setName(uuid, value);
        }
    }

    public class CommandProcessor implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The text is converted by Processor.get before being stored.
            packagingItem.setProcessor(uuid, Processor.get(value));
        }
    }

    public class CommandRelfileOverride implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // Unlike the other commands, this one writes to the detail object directly instead of
            // calling a setter on the item.
            IPackagingDetailDefinition detailDefinition = packagingItem.getDetail(uuid);
            if (detailDefinition != null) {
                // Details that are null or that do not implement IPackagingDetail are left
                // unchanged.
                if (detailDefinition instanceof IPackagingDetail) {
                    IPackagingDetail detail = (IPackagingDetail) detailDefinition;
                    // Integer.valueOf needs a decimal integer: "3" stores 3, while "x" throws
                    // NumberFormatException and stops the create call.
                    detail.setRelfileOverride(Integer.valueOf(value));
                }
            }
        }
    }

    public class CommandShipalias implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The ship alias is stored as plain text on the detail.
            packagingItem.setShipalias(uuid, value);
        }
    }

    public class CommandSyslib implements Command {

        @Override
        public void execute(IPackagingItem packagingItem, String uuid, String value) {
            // The syslib value is a dataset uuid, resolved with the map-first lookup order of
            // getDataset.
            packagingItem.setSyslib(uuid, getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), value));
        }
    }
}
