package com.ibm.team.enterprise.smpe.ui.utils;

import com.ibm.team.build.extensions.common.util.BooleanUtil;
import com.ibm.team.build.extensions.common.util.StringUtil;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.build.ui.metadata.api.IMetadata;
import com.ibm.team.enterprise.build.ui.metadata.core.api.Metadata;
import com.ibm.team.enterprise.smpe.client.packaging.PackagingFactory;
import com.ibm.team.enterprise.smpe.common.IPackagingPropertyKey;
import com.ibm.team.enterprise.systemdefinition.client.cache.ItemCacheFactory;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingItemFile;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingItemFolder;
import com.ibm.team.enterprise.systemdefinition.common.model.Disttype;
import com.ibm.team.enterprise.systemdefinition.common.model.Hfsdata;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IStringHelper;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IResource;

/**
 * Converts packaging file and folder items to and from metadata properties. File keys are used as
 * literal strings. Folder keys are routed through an IPackagingPropertyKey built from the owning
 * language's item id, so folders under different languages store under their own key variants.
 */
public class PackagingTools
{

  /**
   * Creates a packaging file item definition extracting properties from the incoming version.
   * 
   * @param metadataFile
   *        The resource whose name is given to the packaging file.
   * @param metadata
   *        The metadata to extract properties from.
   * @param repository
   *        The connection to use to resolve any FMIDs which exist in the metadata.
   * @param packagingFolder
   *        The folder containing this file, to allow defaults if information is missing from the metadata.
   * @return a new packaging file, initialized with the information from the metadata.
   */
  @SuppressWarnings({ "unchecked" })
  public final IPackagingItem createPackagingFileItem(IResource metadataFile, IMetadata metadata,
    ITeamRepository repository, IPackagingItem packagingFolder)
  {
    IProjectAreaHandle projectArea = packagingFolder.getProjectArea();
    // The cast means this only works for IMetadata instances that are Metadata. The map read here
    // is the current versionable property set, and every lookup below reads from it.
    Map<String, String> properties = ((Metadata) metadata).getVersionableProperties().getCurrentProperties();

    // A table list stays null when its property is missing or blank, so init receives null instead
    // of an empty list in that case.
    List<String> tableAdd = null;
    List<String> tableOrder = null;
    List<String> tableRemove = null;

    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.tableAdd") &&
        Verification.isNonBlank(properties.get("team.enterprise.smpe.packagingdetail.file.tableAdd")))
    {
      // The list is split on bare commas with no trimming, so "a, b" yields "a" and " b". It is
      // wrapped in an ArrayList so later code can modify it, because Arrays.asList alone is
      // fixed-size.
      tableAdd = new ArrayList<String>(Arrays.asList(properties.get("team.enterprise.smpe.packagingdetail.file.tableAdd").split(",")));
    }
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.tableOrder") &&
        Verification.isNonBlank(properties.get("team.enterprise.smpe.packagingdetail.file.tableOrder")))
    {
      tableOrder =
          new ArrayList<String>(Arrays.asList(properties.get("team.enterprise.smpe.packagingdetail.file.tableOrder").split(",")));
    }
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.tableRemove") &&
        Verification.isNonBlank(properties.get("team.enterprise.smpe.packagingdetail.file.tableRemove")))
    {
      tableRemove =
          new ArrayList<String>(Arrays.asList(properties.get("team.enterprise.smpe.packagingdetail.file.tableRemove").split(",")));
    }

    // create the file item
    IPackagingItem packagingFile = new PackagingItemFile(packagingFolder);
    // The add/remove/order tables are applied before any attribute or detail value is set. The
    // per-detail commands below rely on hasPackagingDetail, which only sees details that exist
    // after init.
    packagingFile.init(tableAdd, tableRemove, tableOrder);

    // update file attributes
    packagingFile.setName(metadataFile.getName());
    // Non-impacting is inherited from the parent folder and is never read from the file's own
    // properties.
    packagingFile.setNonImpacting(packagingFolder.isNonImpacting());

    // update the file item properties
    if (properties.containsKey("team.enterprise.smpe.packaging.file.alias") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.alias")))
    {
      packagingFile.setAlias(properties.get("team.enterprise.smpe.packaging.file.alias"));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.class") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.class")))
    {
      packagingFile.setClazz(properties.get("team.enterprise.smpe.packaging.file.class"));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.csect") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.csect")))
    {
      packagingFile.setCsect(properties.get("team.enterprise.smpe.packaging.file.csect"));
    }

    // Boolean keys are applied only when the value passes isTrueFalse. Any other text leaves the
    // item's default untouched instead of being parsed as false.
    if (properties.containsKey("team.enterprise.smpe.packaging.file.deleted") &&
        Verification.isTrueFalse(properties.get("team.enterprise.smpe.packaging.file.deleted")))
    {
      packagingFile.setDeleted(Boolean.parseBoolean(properties.get("team.enterprise.smpe.packaging.file.deleted")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.description") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.description")))
    {
      packagingFile.setDescription(properties.get("team.enterprise.smpe.packaging.file.description"));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.disttype") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.disttype")))
    {
      packagingFile.setDisttype(Disttype.get(properties.get("team.enterprise.smpe.packaging.file.disttype")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.fmid") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.fmid")))
    {
      // The stored value is a function UUID, resolved back to a definition through the item cache
      // for this repository and project area.
      packagingFile.setFmid(getFunction(repository, projectArea,
          properties.get("team.enterprise.smpe.packaging.file.fmid")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.ignore") &&
        Verification.isTrueFalse(properties.get("team.enterprise.smpe.packaging.file.ignore")))
    {
      packagingFile.setIgnore(Boolean.parseBoolean(properties.get("team.enterprise.smpe.packaging.file.ignore")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.jclin") &&
        Verification.isTrueFalse(properties.get("team.enterprise.smpe.packaging.file.jclin")))
    {
      packagingFile.setJclin(Boolean.parseBoolean(properties.get("team.enterprise.smpe.packaging.file.jclin")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.hfsdata") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.hfsdata")))
    {
      packagingFile.setHfsdata(Hfsdata.get(properties.get("team.enterprise.smpe.packaging.file.hfsdata")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.hfspath") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.hfspath")))
    {
      packagingFile.setHfspath(properties.get("team.enterprise.smpe.packaging.file.hfspath"));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.leparm") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.leparm")))
    {
      packagingFile.setLeparm(properties.get("team.enterprise.smpe.packaging.file.leparm"));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.mcsclass") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.mcsclass")))
    {
      packagingFile.setMcsclass(Mcstype.get(properties.get("team.enterprise.smpe.packaging.file.mcsclass")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.module") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.module")))
    {
      packagingFile.setModule(properties.get("team.enterprise.smpe.packaging.file.module"));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.originalfmid") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.originalfmid")))
    {
      packagingFile.setOriginalFmid(getFunction(repository, projectArea,
          properties.get("team.enterprise.smpe.packaging.file.originalfmid")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.originalstateid") &&
        Verification.isNonNull(properties.get("team.enterprise.smpe.packaging.file.originalstateid")))
    {
      // UUID.valueOf is given the raw stored string, so a malformed value here fails at this point
      // rather than being skipped.
      packagingFile
          .setOriginalStateId(UUID.valueOf(properties.get("team.enterprise.smpe.packaging.file.originalstateid")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.updated") &&
        Verification.isTrueFalse(properties.get("team.enterprise.smpe.packaging.file.updated")))
    {
      packagingFile.setUpdated(Boolean.parseBoolean(properties.get("team.enterprise.smpe.packaging.file.updated")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.transform") &&
        Verification.isTrueFalse(properties.get("team.enterprise.smpe.packaging.file.transform")))
    {
      packagingFile.setTransform(Boolean.parseBoolean(properties.get("team.enterprise.smpe.packaging.file.transform")));
    }

    if (properties.containsKey("team.enterprise.smpe.packaging.file.vpl") &&
        Verification.isTrueFalse(properties.get("team.enterprise.smpe.packaging.file.vpl")))
    {
      packagingFile.setVpl(Boolean.parseBoolean(properties.get("team.enterprise.smpe.packaging.file.vpl")));
    }

    // process the binary property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.binary"))
    {
      // Detail properties are checked only for key presence, not blankness. Whatever the value is,
      // it goes to the JSON parser in setPackagingDetailValues.
      CommandBinary command = new CommandBinary();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.binary", command);
    }

    // process the description property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.description"))
    {
      CommandDescription command = new CommandDescription();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.description", command);
    }

    // process the distlib property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.distlib"))
    {
      CommandDistlib command = new CommandDistlib();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.distlib", command);
    }

    // process the distname property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.distname"))
    {
      CommandDistname command = new CommandDistname();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.distname", command);
    }

    // process the extension property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.extension"))
    {
      CommandExtension command = new CommandExtension();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.extension", command);
    }

    // process the fmidoverride property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.fmidoverride"))
    {
      CommandFmidoverride command = new CommandFmidoverride();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.fmidoverride",
          command);
    }

    // process the folder property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.folder"))
    {
      CommandFolder command = new CommandFolder();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.folder", command);
    }

    // process the id property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.id"))
    {
      CommandId command = new CommandId();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.id", command);
    }

    // process the location property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.location"))
    {
      CommandLocation command = new CommandLocation();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.location", command);
    }
    // process the mcstype property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.mcstype"))
    {
      CommandMcstype command = new CommandMcstype();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.mcstype", command);
    }

    // process the originalDistlib property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.originaldistlib"))
    {
      CommandOriginalDistlib command = new CommandOriginalDistlib();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.originaldistlib",
          command);
    }

    // process the originalFmidoverride property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.originalfmidoverride"))
    {
      CommandOriginalFmidoverride command = new CommandOriginalFmidoverride();
      setPackagingDetailValues(packagingFile, properties,
          "team.enterprise.smpe.packagingdetail.file.originalfmidoverride", command);
    }

    // process the originalSyslib property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.originalsyslib"))
    {
      CommandOriginalSyslib command = new CommandOriginalSyslib();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.originalsyslib",
          command);
    }

    // process the name property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.name"))
    {
      CommandName command = new CommandName();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.name", command);
    }

    // process the processor property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.processor"))
    {
      CommandProcessor command = new CommandProcessor();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.processor",
          command);
    }

    // process the relfileOverride property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.relfileOverride"))
    {
      // relfileOverride is read for files only; the folder path has no equivalent block.
      CommandRelfileOverride command = new CommandRelfileOverride();
      setPackagingDetailValues(packagingFile, properties,
          "team.enterprise.smpe.packagingdetail.file.relfileOverride", command);
    }

    // process the shipalias property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.shipalias"))
    {
      CommandShipalias command = new CommandShipalias();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.shipalias",
          command);
    }

    // process the syslib property
    if (properties.containsKey("team.enterprise.smpe.packagingdetail.file.syslib"))
    {
      CommandSyslib command = new CommandSyslib();
      setPackagingDetailValues(packagingFile, properties, "team.enterprise.smpe.packagingdetail.file.syslib", command);
    }

    return packagingFile;
  }

  /**
   * Creates a packaging folder item definition extracting properties from the incoming version.
   * 
   * @param metadataFolder
   *        The resource whose name is given to the packaging folder.
   * @param metadata
   *        The metadata to extract properties from.
   * @param repository
   *        The connection to use to resolve any FMIDs which exist in the metadata.
   * @param packagingLanguage
   *        The language containing this folder, to allow defaults if information is missing from the metadata.
   * @return a new packaging folder, initialized with the information from the metadata.
   */
  @SuppressWarnings({ "unchecked" })
  public final IPackagingItem createPackagingFolderItem(IResource metadataFolder, IMetadata metadata,
    ITeamRepository repository, IPackagingItem packagingLanguage)
  {
    IProjectAreaHandle projectArea = packagingLanguage.getProjectArea();

    // By default, folder property keys are built from the language's item UUID.
    String guid = packagingLanguage.getLanguage().getItemId().getUuidValue();
    if (Verification.isNonEmpty(packagingLanguage.getLanguage().getDefaultPatterns()))
    {
      // Only the first default pattern is compared, ignoring case, against the folder name.
      if (((IStringHelper) packagingLanguage.getLanguage().getDefaultPatterns().get(0)).getValue()
          .equalsIgnoreCase(metadataFolder.getName()))
      {
        // match on alternative property key format
        guid = "";
      }
    }

    IPackagingPropertyKey packagingPropertykey = PackagingFactory.createPackagingPropertyKey(guid);

    Map<String, String> properties = ((Metadata) metadata).getVersionableProperties().getCurrentProperties();

    List<String> tableAdd = null;
    List<String> tableOrder = null;
    List<String> tableRemove = null;

    // Every folder key, including the table keys, goes through packagingPropertykey. Passing a
    // literal key string here would miss the language-qualified entries.
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableAdd")) &&
        Verification.isNonBlank(properties.get(packagingPropertykey
            .get("team.enterprise.smpe.packagingdetail.folder.tableAdd"))))
    {
      tableAdd =
          new ArrayList<String>(Arrays.asList(properties.get(
              packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableAdd")).split(",")));
    }
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableOrder")) &&
        Verification.isNonBlank(properties.get(packagingPropertykey
            .get("team.enterprise.smpe.packagingdetail.folder.tableOrder"))))
    {
      tableOrder =
          new ArrayList<String>(Arrays.asList(properties.get(
              packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableOrder")).split(",")));
    }
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableRemove")) &&
        Verification.isNonBlank(properties.get(packagingPropertykey
            .get("team.enterprise.smpe.packagingdetail.folder.tableRemove"))))
    {
      tableRemove =
          new ArrayList<String>(Arrays.asList(properties.get(
              packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableRemove")).split(",")));
    }

    // create the folder item
    IPackagingItem packagingFolder = new PackagingItemFolder(packagingLanguage);
    packagingFolder.init(tableAdd, tableRemove, tableOrder);

    // update folder attributes
    packagingFolder.setName(metadataFolder.getName());
    // Non-impacting is inherited from the parent language, as files inherit it from their folder.
    packagingFolder.setNonImpacting(packagingLanguage.isNonImpacting());

    // update the folder item properties
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.alias")) &&
        Verification
            .isNonNull(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.alias"))))
    {
      packagingFolder.setAlias(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.alias")));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.class")) &&
        Verification
            .isNonNull(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.class"))))
    {
      packagingFolder.setClazz(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.class")));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.csect")) &&
        Verification
            .isNonNull(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.csect"))))
    {
      packagingFolder.setCsect(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.csect")));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.deleted")) &&
        Verification.isTrueFalse(properties.get(packagingPropertykey
            .get("team.enterprise.smpe.packaging.folder.deleted"))))
    {
      packagingFolder.setDeleted(Boolean.parseBoolean(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.deleted"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.description")) &&
        Verification.isNonNull(properties.get(packagingPropertykey
            .get("team.enterprise.smpe.packaging.folder.description"))))
    {
      packagingFolder.setDescription(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.description")));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.disttype")) &&
        Verification
            .isNonNull(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.disttype"))))
    {
      packagingFolder.setDisttype(Disttype.get(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.disttype"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.fmid")) &&
        Verification.isNonNull(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.fmid"))))
    {
      packagingFolder.setFmid(getFunction(repository, projectArea,
          properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.fmid"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.ignore")) &&
        Verification
            .isTrueFalse(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.ignore"))))
    {
      packagingFolder.setIgnore(Boolean.parseBoolean(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.ignore"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.hfsdata")) &&
        Verification
            .isNonNull(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.hfsdata"))))
    {
      packagingFolder.setHfsdata(Hfsdata.get(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.hfsdata"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.hfspath")) &&
        Verification
            .isNonNull(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.hfspath"))))
    {
      packagingFolder
          .setHfspath(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.hfspath")));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.leparm")) &&
        Verification
            .isNonNull(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.leparm"))))
    {
      packagingFolder
          .setLeparm(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.leparm")));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.mcsclass")) &&
        Verification.isNonNull(properties.get(packagingPropertykey
            .get("team.enterprise.smpe.packaging.folder.mcsclass"))))
    {
      packagingFolder.setMcsclass(Mcstype.get(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.mcsclass"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.module")) &&
        Verification
            .isNonNull(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.module"))))
    {
      packagingFolder.setModule(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.module")));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.originalfmid")) &&
        Verification.isNonNull(properties.get(packagingPropertykey
            .get("team.enterprise.smpe.packaging.folder.originalfmid"))))
    {
      packagingFolder.setOriginalFmid(getFunction(repository, projectArea,
          properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.originalfmid"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.originalstateid")) &&
        Verification.isNonNull(properties.get(packagingPropertykey
            .get("team.enterprise.smpe.packaging.folder.originalstateid"))))
    {
      packagingFolder.setOriginalStateId(UUID.valueOf(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.originalstateid"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.updated")) &&
        Verification
            .isTrueFalse(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.updated"))))
    {
      packagingFolder.setUpdated(Boolean.parseBoolean(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.updated"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.transform")) &&
        Verification.isTrueFalse(properties.get(packagingPropertykey
            .get("team.enterprise.smpe.packaging.folder.transform"))))
    {
      packagingFolder.setTransform(Boolean.parseBoolean(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.transform"))));
    }

    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.vpl")) &&
        Verification.isTrueFalse(properties.get(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.vpl"))))
    {
      packagingFolder.setVpl(Boolean.parseBoolean(properties.get(packagingPropertykey
          .get("team.enterprise.smpe.packaging.folder.vpl"))));
    }

    // process the binary property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.binary")))
    {
      CommandBinary command = new CommandBinary();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.binary"), command);
    }

    // process the description property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.description")))
    {
      CommandDescription command = new CommandDescription();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.description"), command);
    }

    // process the distlib property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.distlib")))
    {
      CommandDistlib command = new CommandDistlib();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.distlib"), command);
    }

    // process the distname property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.distname")))
    {
      CommandDistname command = new CommandDistname();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.distname"), command);
    }

    // process the extension property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.extension")))
    {
      CommandExtension command = new CommandExtension();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.extension"), command);
    }

    // process the fmidoverride property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.fmidoverride")))
    {
      CommandFmidoverride command = new CommandFmidoverride();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.fmidoverride"), command);
    }

    // process the folder property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.folder")))
    {
      CommandFolder command = new CommandFolder();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.folder"), command);
    }

    // process the id property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.id")))
    {
      CommandId command = new CommandId();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.id"), command);
    }

    // process the location property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.location")))
    {
      CommandLocation command = new CommandLocation();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.location"), command);
    }
    // process the mcstype property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.mcstype")))
    {
      CommandMcstype command = new CommandMcstype();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.mcstype"), command);
    }

    // process the originalDistlib property
    if (properties.containsKey(packagingPropertykey
        .get("team.enterprise.smpe.packagingdetail.folder.originaldistlib")))
    {
      CommandOriginalDistlib command = new CommandOriginalDistlib();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.originaldistlib"), command);
    }

    // process the originalFmidoverride property
    if (properties.containsKey(packagingPropertykey
        .get("team.enterprise.smpe.packagingdetail.folder.originalfmidoverride")))
    {
      CommandOriginalFmidoverride command = new CommandOriginalFmidoverride();
      setPackagingDetailValues(
          packagingFolder,
          properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.originalfmidoverride"),
          command);
    }

    // process the originalSyslib property
    if (properties.containsKey(packagingPropertykey
        .get("team.enterprise.smpe.packagingdetail.folder.originalsyslib")))
    {
      CommandOriginalSyslib command = new CommandOriginalSyslib();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.originalsyslib"), command);
    }

    // process the name property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.name")))
    {
      CommandName command = new CommandName();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.name"), command);
    }

    // process the processor property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.processor")))
    {
      CommandProcessor command = new CommandProcessor();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.processor"), command);
    }

    // process the shipalias property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.shipalias")))
    {
      CommandShipalias command = new CommandShipalias();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.shipalias"), command);
    }

    // process the syslib property
    if (properties.containsKey(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.syslib")))
    {
      CommandSyslib command = new CommandSyslib();
      setPackagingDetailValues(packagingFolder, properties,
          packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.syslib"), command);
    }

    return packagingFolder;
  }

  /**
   * Properties for the packaging file are resolved and updated.
   * 
   * @param packagingFolder
   *        The packaging folder containing this file.
   * @param packagingFile
   *        The packaging file which is being pushed into the metadata.
   * @param properties
   *        The properties to add the resolved values to.
   * @param removed
   *        The list collecting the keys of properties to remove.
   */
  @SuppressWarnings("serial")
  public final void resolveFileItemProperties(final IPackagingItem packagingFolder, final IPackagingItem packagingFile,
    final Properties properties, final List<String> removed)
  {
    // Each attribute either writes its key or queues it in removed. Every key therefore ends up in
    // exactly one of the two, so the caller can drop values that are no longer set.
    if (packagingFile.hasAlias(true))
    {
      // Alias and csect are written condensed through StringUtil.toCondensed; other text
      // attributes are written as returned.
      properties.put("team.enterprise.smpe.packaging.file.alias",
          StringUtil.toCondensed(packagingFile.getAlias(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.alias");
    }

    if (packagingFile.hasClazz(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.class", packagingFile.getClazz(true));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.class");
    }

    if (packagingFile.hasCsect(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.csect", StringUtil.toCondensed(packagingFile.getCsect(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.csect");
    }

    if (packagingFile.hasDeleted(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.deleted", BooleanUtil.toString(packagingFile.getDeleted(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.deleted");
    }

    if (packagingFile.hasDescription(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.description", packagingFile.getDescription(true));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.description");
    }

    if (packagingFile.hasDisttype(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.disttype", Disttype.toString(packagingFile.getDisttype(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.disttype");
    }

    if (packagingFile.hasFmid(true))
    {
      // Function references are stored as UUID strings, the same form createPackagingFileItem
      // passes to getFunction.
      properties.put("team.enterprise.smpe.packaging.file.fmid",
          StringUtil.toString(getFunctionUuid(packagingFile.getFmid(true))));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.fmid");
    }
    if (packagingFile.hasHfsdata(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.hfsdata", Hfsdata.toString(packagingFile.getHfsdata(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.hfsdata");
    }

    if (packagingFile.hasHfspath(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.hfspath", packagingFile.getHfspath(true));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.hfspath");
    }

    if (packagingFile.hasIgnore(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.ignore", BooleanUtil.toString(packagingFile.getIgnore(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.ignore");
    }

    // jclin is written only when set and not false. A false value is removed rather than stored,
    // so reading it back yields the item default.
    if (packagingFile.hasJclin(true) && !packagingFile.getJclin(true).equals(Verification.toBoolean("false")))
    {
      properties.put("team.enterprise.smpe.packaging.file.jclin", BooleanUtil.toString(packagingFile.getJclin(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.jclin");
    }

    if (packagingFile.hasLeparm(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.leparm", packagingFile.getLeparm(true));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.leparm");
    }

    if (packagingFile.hasMcsclass(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.mcsclass", Mcstype.toString(packagingFile.getMcsclass(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.mcsclass");
    }

    if (packagingFile.hasModule(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.module", packagingFile.getModule(true));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.module");
    }

    if (packagingFile.hasOriginalFmid(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.originalfmid",
          StringUtil.toString(getFunctionUuid(packagingFile.getOriginalFmid(true))));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.originalfmid");
    }

    if (packagingFile.hasOriginalStateId(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.originalstateid", packagingFile
          .getOriginalStateId(true).getUuidValue());
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.originalstateid");
    }

    if (packagingFile.hasUpdated(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.updated", BooleanUtil.toString(packagingFile.getUpdated(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.updated");
    }

    if (packagingFile.hasTransform(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.transform", BooleanUtil.toString(packagingFile.getTransform(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.transform");
    }

    if (packagingFile.hasVpl(true))
    {
      properties.put("team.enterprise.smpe.packaging.file.vpl", BooleanUtil.toString(packagingFile.getVpl(true)));
    }
    else
    {
      removed.add("team.enterprise.smpe.packaging.file.vpl");
    }

    // Three UUID lists are built from this file's displayable details and reduced below to deltas
    // against the parent folder's details.
    List<String> addList = new ArrayList<String>();
    List<String> orderList = new ArrayList<String>();
    List<String> removeList = new ArrayList<String>();
    // obtain a list of all the local displayable packaging details
    for (IPackagingDetail detail : packagingFile.getDetails(true))
    {
      if (detail != null)
      {
        // Only details flagged as added go into the add table. Order and remove start from every
        // non-null detail.
        if (detail.isAdded())
        {
          // add mask enabled (delta records)
          addList.add(detail.getUuid());
        }
        // need to add all, as any reorder of elements in the list, even if
        // only one item moves, will change the order of other items when
        // referenced by order only (current record order), best to take an
        // order snapshot before pushing changes and compare for differences
        orderList.add(detail.getUuid());
        // need to add all as any deletions are only reflected if not the complete
        // list (removed record tombstones), so need to take a central snapshot
        // of the live record before removing any
        removeList.add(detail.getUuid());
      }
    }
    // obtain the details for the displayable folder detail list
    List<String> packagingFolderOrderList = new ArrayList<String>();
    List<String> packagingFolderRemoveList = new ArrayList<String>();
    // obtain a list of all the parent packaging details
    for (IPackagingDetail detail : packagingFolder.getDetails())
    {
      if (detail != null)
      {
        // need to add all, as any reorder of elements in the list, even if
        // only one item moves, will change the order of other items when
        // referenced by order only (current record order), best to take an
        // order snapshot before pushing changes and compare for differences
        packagingFolderOrderList.add(detail.getUuid());
        // need to add all as any deletions are only reflected if not the complete
        // list (removed record tombstones), so need to take a central snapshot
        // of the live record before removing any
        packagingFolderRemoveList.add(detail.getUuid());
      }
    }

    // Lists are compared by their toString forms, so the order must match element for element. For
    // example, file [b,c,d] against folder [b,c,d] clears the order, while [c,b,d] keeps all three
    // UUIDs.
    if (orderList.toString().equals(packagingFolderOrderList.toString()))
    {
      // match on order information, clear order
      orderList.clear();
    }

    // cannot mask (add) remove these entries
    removeList.removeAll(addList);
    // if already in parent list, resolve as delta
    removeList.removeAll(packagingFolderRemoveList);
    
    // An empty list removes the table key instead of storing an empty CSV. This matches the read
    // side, which treats a blank table as null.
    if (addList.size() > 0)
    {
      // add defined
      properties.put("team.enterprise.smpe.packagingdetail.file.tableAdd",
          StringUtil.toCsv(addList));
    }
    else
    {
      removed.add("team.enterprise.smpe.packagingdetail.file.tableAdd");
    }

    if (orderList.size() > 0)
    {
      // order defined
      properties.put("team.enterprise.smpe.packagingdetail.file.tableOrder",
          StringUtil.toCsv(orderList));
    }
    else
    {
      removed.add("team.enterprise.smpe.packagingdetail.file.tableOrder");
    }

    if (removeList.size() > 0)
    {
      // remove defined
      properties.put("team.enterprise.smpe.packagingdetail.file.tableRemove",
          StringUtil.toCsv(removeList));
    }
    else
    {
      removed.add("team.enterprise.smpe.packagingdetail.file.tableRemove");
    }

    // The size only sets the initial capacity. Every map receives one entry per detail returned by
    // getDetails(true), with null for unset values.
    Map<String, String> binaryProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> descriptionProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> distlibProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> distnameProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> extensionProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> fmidoverrideProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> folderProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> idProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> locationProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> nameProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> mcstypeProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> originalDistlibProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> originalFmidoverrideProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> originalSyslibProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> processorProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> relfileOverrideProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> shipaliasProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    Map<String, String> syslibProperty =
        new HashMap<String, String>(packagingFile.getPackagingDetails().size());

    // iterate the local displayable packaging detail list and construct records for the properties
    for (IPackagingDetail detail : packagingFile.getDetails(true))
    {
      // retrieve the binary attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasBinary(true))
      {
        binaryProperty.put(detail.getUuid(),
            BooleanUtil.toString(detail.getBinary(true), null));
      }
      else
      {
        // Null entries are kept in the map but skipped by setPackagingDetailProperty, so an unset
        // attribute never reaches the stored JSON.
        binaryProperty.put(detail.getUuid(), null);
      }

      // retrieve the description attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasDescription(true))
      {
        descriptionProperty.put(detail.getUuid(), detail.getDescription(true));
      }
      else
      {
        descriptionProperty.put(detail.getUuid(), null);
      }

      // retrieve the distlib attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasDistlib(true))
      {
        distlibProperty.put(detail.getUuid(), getDatasetUuid(detail.getDistlib(true)));
      }
      else
      {
        distlibProperty.put(detail.getUuid(), null);
      }

      // retrieve the distname attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasDistname(true))
      {
        distnameProperty.put(detail.getUuid(), detail.getDistname(true));
      }
      else
      {
        distnameProperty.put(detail.getUuid(), null);
      }

      // retrieve the extension attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasExtension(true))
      {
        extensionProperty.put(detail.getUuid(), detail.getExtension(true));
      }
      else
      {
        extensionProperty.put(detail.getUuid(), null);
      }

      // retrieve the fmidoverride attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasFmidoverride(true))
      {
        fmidoverrideProperty.put(detail.getUuid(),
            getFunctionUuid(detail.getFmidoverride(true)));
      }
      else
      {
        fmidoverrideProperty.put(detail.getUuid(), null);
      }

      // retrieve the folder attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasFolder(true))
      {
        folderProperty.put(detail.getUuid(), detail.getFolder(true));
      }
      else
      {
        folderProperty.put(detail.getUuid(), null);
      }

      // retrieve the id attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasId(true))
      {
        idProperty.put(detail.getUuid(), Id.toString(detail.getId(true)));
      }
      else
      {
        idProperty.put(detail.getUuid(), null);
      }

      // retrieve the location attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasLocation(true))
      {
        locationProperty.put(detail.getUuid(),
            getDatasetUuid(detail.getLocation(true)));
      }
      else
      {
        locationProperty.put(detail.getUuid(), null);
      }

      // retrieve the name attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasName(true))
      {
        nameProperty.put(detail.getUuid(), detail.getName(true));
      }
      else
      {
        nameProperty.put(detail.getUuid(), null);
      }

      // retrieve the mcstype attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasMcstype(true))
      {
        mcstypeProperty.put(detail.getUuid(), Mcstype.toString(detail.getMcstype(true)));
      }
      else
      {
        mcstypeProperty.put(detail.getUuid(), null);
      }

      // retrieve the originalDistlib attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasOriginalDistlib(true))
      {
        originalDistlibProperty.put(detail.getUuid(),
            getDatasetUuid(detail.getOriginalDistlib(true)));
      }
      else
      {
        originalDistlibProperty.put(detail.getUuid(), null);
      }

      // retrieve the originalFmidoverride attribute for the specified detail value, setting a default value of null if
      // not set
      if (detail.hasOriginalFmidoverride(true))
      {
        originalFmidoverrideProperty.put(detail.getUuid(),
            getFunctionUuid(detail.getOriginalFmidoverride(true)));
      }
      else
      {
        originalFmidoverrideProperty.put(detail.getUuid(), null);
      }

      // retrieve the originalSyslib attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasOriginalSyslib(true))
      {
        originalSyslibProperty
            .put(detail.getUuid(), getDatasetUuid(detail.getOriginalSyslib(true)));
      }
      else
      {
        originalSyslibProperty.put(detail.getUuid(), null);
      }

      // retrieve the processor attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasProcessor(true))
      {
        processorProperty.put(detail.getUuid(), Processor.toString(detail.getProcessor(true)));
      }
      else
      {
        processorProperty.put(detail.getUuid(), null);
      }

      // retrieve the relfileOverride attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasRelfileOverride(true))
      {
        // relfileOverride is written with toString and read back with Integer.valueOf, so the
        // stored text must stay a plain integer.
        relfileOverrideProperty.put(detail.getUuid(), detail.getRelfileOverride(true).toString());
      }
      else
      {
        relfileOverrideProperty.put(detail.getUuid(), null);
      }

      // retrieve the shipalias attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasShipalias(true))
      {
        shipaliasProperty.put(detail.getUuid(), detail.getShipalias(true));
      }
      else
      {
        shipaliasProperty.put(detail.getUuid(), null);
      }

      // retrieve the syslib attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasSyslib(true))
      {
        syslibProperty.put(detail.getUuid(), getDatasetUuid(detail.getSyslib(true)));
      }
      else
      {
        syslibProperty.put(detail.getUuid(), null);
      }
    }

    // store the packaging detail attributes
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.binary", binaryProperty, removed);
    // Each detail attribute is packed into its own JSON property keyed by detail UUID. If every
    // value is null, the key goes into removed.
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.description", descriptionProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.distlib", distlibProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.distname", distnameProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.extension", extensionProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.fmidoverride", fmidoverrideProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.folder", folderProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.id", idProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.location", locationProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.name", nameProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.mcstype", mcstypeProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.originaldistlib", originalDistlibProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.originalfmidoverride", originalFmidoverrideProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.originalsyslib", originalSyslibProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.processor", processorProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.relfileOverride", relfileOverrideProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.shipalias", shipaliasProperty, removed);
    setPackagingDetailProperty(properties,
        "team.enterprise.smpe.packagingdetail.file.syslib", syslibProperty, removed);
  }

  /**
   * Properties for the packaging folder are resolved and updated.
   * 
   * @param packagingLanguage
   *        The packaging language containing this folder.
   * @param packagingFolder
   *        The packaging folder which is being pushed into the metadata.
   * @param properties
   *        The properties to add the resolved values to.
   * @param removed
   *        The list collecting the keys of properties to remove.
   */
  @SuppressWarnings("serial")
  public final void resolveFolderItemProperties(final IPackagingItem packagingLanguage,
    final IPackagingItem packagingFolder, final Properties properties, final List<String> removed)
  {
    // This key selection must match createPackagingFolderItem, so a folder named like the
    // language's first default pattern round-trips through the alternative key format.
    String guid = packagingLanguage.getLanguage().getItemId().getUuidValue();
    if (Verification.isNonEmpty(packagingLanguage.getLanguage().getDefaultPatterns()))
    {
      if (((IStringHelper) packagingLanguage.getLanguage().getDefaultPatterns().get(0)).getValue()
          .equalsIgnoreCase(packagingFolder.getName()))
      {
        // match on alternative property key format
        guid = "";
      }
    }

    IPackagingPropertyKey packagingPropertykey = PackagingFactory.createPackagingPropertyKey(guid);
    if (packagingFolder.hasAlias(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.alias"),
          StringUtil.toCondensed(packagingFolder.getAlias(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.alias"));
    }

    if (packagingFolder.hasClazz(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.class"),
          packagingFolder.getClazz(true));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.class"));
    }

    if (packagingFolder.hasCsect(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.csect"),
          StringUtil.toCondensed(packagingFolder.getCsect(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.csect"));
    }

    if (packagingFolder.hasDeleted(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.deleted"),
          BooleanUtil.toString(packagingFolder.getDeleted(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.deleted"));
    }

    if (packagingFolder.hasDescription(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.description"),
          packagingFolder.getDescription(true));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.description"));
    }

    if (packagingFolder.hasDisttype(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.disttype"),
          Disttype.toString(packagingFolder.getDisttype(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.disttype"));
    }

    if (packagingFolder.hasFmid(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.fmid"),
          StringUtil.toString(getFunctionUuid(packagingFolder.getFmid(true))));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.fmid"));
    }
    if (packagingFolder.hasHfsdata(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.hfsdata"),
          Hfsdata.toString(packagingFolder.getHfsdata(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.hfsdata"));
    }

    if (packagingFolder.hasHfspath(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.hfspath"),
          packagingFolder.getHfspath(true));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.hfspath"));
    }

    // Folder ignore is written only when set and not equal to the boolean from
    // packagingPropertykey.get("false"); otherwise it is removed.
    if (packagingFolder.hasIgnore(true) && !packagingFolder.getIgnore(true).equals(Verification.toBoolean(packagingPropertykey.get("false"))))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.ignore"),
          BooleanUtil.toString(packagingFolder.getIgnore(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.ignore"));
    }

    if (packagingFolder.hasLeparm(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.leparm"),
          packagingFolder.getLeparm(true));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.leparm"));
    }

    if (packagingFolder.hasMcsclass(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.mcsclass"),
          Mcstype.toString(packagingFolder.getMcsclass(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.mcsclass"));
    }

    if (packagingFolder.hasModule(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.module"),
          packagingFolder.getModule(true));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.module"));
    }

    if (packagingFolder.hasOriginalFmid(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.originalfmid"),
          StringUtil.toString(getFunctionUuid(packagingFolder.getOriginalFmid(true))));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.originalfmid"));
    }

    if (packagingFolder.hasOriginalStateId(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.originalstateid"),
          packagingFolder.getOriginalStateId(true).getUuidValue());
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.originalstateid"));
    }

    if (packagingFolder.hasUpdated(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.updated"),
          BooleanUtil.toString(packagingFolder.getUpdated(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.updated"));
    }

    if (packagingFolder.hasTransform(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.transform"),
          BooleanUtil.toString(packagingFolder.getTransform(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.transform"));
    }

    if (packagingFolder.hasVpl(true))
    {
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.vpl"),
          BooleanUtil.toString(packagingFolder.getVpl(true)));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packaging.folder.vpl"));
    }

    List<String> addList = new ArrayList<String>();
    List<String> orderList = new ArrayList<String>();
    List<String> removeList = new ArrayList<String>();
    // obtain a list of all the local displayable packaging details
    for (IPackagingDetail detail : packagingFolder.getDetails(true))
    {
      if (detail != null)
      {
        if (detail.isAdded())
        {
          // add mask enabled (delta records)
          addList.add(detail.getUuid());
        }
        // need to add all, as any reorder of elements in the list, even if
        // only one item moves, will change the order of other items when
        // referenced by order only (current record order), best to take an
        // order snapshot before pushing changes and compare for differences
        orderList.add(detail.getUuid());
        // need to add all as any deletions are only reflected if not the complete
        // list (removed record tombstones), so need to take a central snapshot
        // of the live record before removing any
        removeList.add(detail.getUuid());
      }
    }
    // obtain the details for the displayable language detail list
    List<String> packagingLanguageOrderList = new ArrayList<String>();
    List<String> packagingLanguageRemoveList = new ArrayList<String>();
    // obtain a list of all the parent packaging details
    for (IPackagingDetail detail : packagingLanguage.getDetails())
    {
      if (detail != null)
      {
        // need to add all, as any reorder of elements in the list, even if
        // only one item moves, will change the order of other items when
        // referenced by order only (current record order), best to take an
        // order snapshot before pushing changes and compare for differences
        packagingLanguageOrderList.add(detail.getUuid());
        // need to add all as any deletions are only reflected if not the complete
        // list (removed record tombstones), so need to take a central snapshot
        // of the live record before removing any
        packagingLanguageRemoveList.add(detail.getUuid());
      }
    }

    // Same order delta as for files, but measured against the language's details instead of a
    // folder's.
    if (orderList.toString().equals(packagingLanguageOrderList.toString()))
    {
      // match on order information, clear order
      orderList.clear();
    }

    // cannot mask (add) remove these entries
    removeList.removeAll(addList);
    // if already in parent list, resolve as delta
    removeList.removeAll(packagingLanguageRemoveList);
    
    if (addList.size() > 0)
    {
      // add defined
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableAdd"),
          StringUtil.toCsv(addList));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableAdd"));
    }

    if (orderList.size() > 0)
    {
      // order defined
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableOrder"),
          StringUtil.toCsv(orderList));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableOrder"));
    }

    if (removeList.size() > 0)
    {
      // remove defined
      properties.put(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableRemove"),
          StringUtil.toCsv(removeList));
    }
    else
    {
      removed.add(packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.tableRemove"));
    }

    Map<String, String> binaryProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> descriptionProperty =
        new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> distlibProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> distnameProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> extensionProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> fmidoverrideProperty =
        new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> idProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> folderProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> locationProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> nameProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> mcstypeProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> originalDistlibProperty =
        new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> originalFmidoverrideProperty =
        new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> originalSyslibProperty =
        new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> processorProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> shipaliasProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    Map<String, String> syslibProperty = new HashMap<String, String>(packagingFolder.getPackagingDetails().size());

    // iterate the local displayable packaging detail list and construct records for the properties
    for (IPackagingDetail detail : packagingFolder.getDetails(true))
    {
      // retrieve the binary attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasBinary(true))
      {
        binaryProperty.put(detail.getUuid(), BooleanUtil.toString(detail.getBinary(true), null));
      }
      else
      {
        binaryProperty.put(detail.getUuid(), null);
      }

      // retrieve the description attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasDescription(true))
      {
        descriptionProperty.put(detail.getUuid(), detail.getDescription(true));
      }
      else
      {
        descriptionProperty.put(detail.getUuid(), null);
      }

      // retrieve the distlib attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasDistlib(true))
      {
        distlibProperty.put(detail.getUuid(), getDatasetUuid(detail.getDistlib(true)));
      }
      else
      {
        distlibProperty.put(detail.getUuid(), null);
      }

      // retrieve the distname attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasDistname(true))
      {
        distnameProperty.put(detail.getUuid(), detail.getDistname(true));
      }
      else
      {
        distnameProperty.put(detail.getUuid(), null);
      }

      // retrieve the extension attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasExtension(true))
      {
        extensionProperty.put(detail.getUuid(), detail.getExtension(true));
      }
      else
      {
        extensionProperty.put(detail.getUuid(), null);
      }

      // retrieve the fmidoverride attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasFmidoverride((true)))
      {
        fmidoverrideProperty.put(detail.getUuid(), getFunctionUuid(detail.getFmidoverride((true))));
      }
      else
      {
        fmidoverrideProperty.put(detail.getUuid(), null);
      }

      // retrieve the id attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasId((true)))
      {
        idProperty.put(detail.getUuid(), Id.toString(detail.getId((true))));
      }
      else
      {
        idProperty.put(detail.getUuid(), null);
      }

      // retrieve the folder attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasFolder((true)))
      {
        folderProperty.put(detail.getUuid(), detail.getFolder(true));
      }
      else
      {
        folderProperty.put(detail.getUuid(), null);
      }

      // retrieve the location attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasLocation(true))
      {
        locationProperty.put(detail.getUuid(), getDatasetUuid(detail.getLocation(true)));
      }
      else
      {
        locationProperty.put(detail.getUuid(), null);
      }

      // retrieve the name attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasName(true))
      {
        nameProperty.put(detail.getUuid(), detail.getName(true));
      }
      else
      {
        nameProperty.put(detail.getUuid(), null);
      }

      // retrieve the mcstype attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasMcstype(true))
      {
        mcstypeProperty.put(detail.getUuid(), Mcstype.toString(detail.getMcstype(true)));
      }
      else
      {
        mcstypeProperty.put(detail.getUuid(), null);
      }

      // retrieve the originalDistlib attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasOriginalDistlib(true))
      {
        originalDistlibProperty.put(detail.getUuid(), getDatasetUuid(detail.getOriginalDistlib(true)));
      }
      else
      {
        originalDistlibProperty.put(detail.getUuid(), null);
      }

      // retrieve the originalFmidoverride attribute for the specified detail value, setting a default value of null if
      // not set
      if (detail.hasOriginalFmidoverride(true))
      {
        originalFmidoverrideProperty.put(detail.getUuid(), getFunctionUuid(detail.getOriginalFmidoverride(true)));
      }
      else
      {
        originalFmidoverrideProperty.put(detail.getUuid(), null);
      }

      // retrieve the originalSyslib attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasOriginalSyslib(true))
      {
        originalSyslibProperty.put(detail.getUuid(), getDatasetUuid(detail.getOriginalSyslib(true)));
      }
      else
      {
        originalSyslibProperty.put(detail.getUuid(), null);
      }

      // retrieve the processor attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasProcessor(true))
      {
        processorProperty.put(detail.getUuid(), Processor.toString(detail.getProcessor(true)));
      }
      else
      {
        processorProperty.put(detail.getUuid(), null);
      }

      // retrieve the shipalias attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasShipalias(true))
      {
        shipaliasProperty.put(detail.getUuid(), detail.getShipalias(true));
      }
      else
      {
        shipaliasProperty.put(detail.getUuid(), null);
      }

      // retrieve the syslib attribute for the specified detail value, setting a default value of null if not set
      if (detail.hasSyslib(true))
      {
        syslibProperty.put(detail.getUuid(), getDatasetUuid(detail.getSyslib(true)));
      }
      else
      {
        syslibProperty.put(detail.getUuid(), null);
      }
    }

    // store the packaging detail attributes
    setPackagingDetailProperty(properties, packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.binary"),
        binaryProperty, removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.description"), descriptionProperty,
        removed);
    setPackagingDetailProperty(properties, packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.distlib"),
        distlibProperty, removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.distname"), distnameProperty, removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.extension"), extensionProperty,
        removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.fmidoverride"), fmidoverrideProperty,
        removed);
    setPackagingDetailProperty(properties, packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.folder"),
        folderProperty, removed);
    setPackagingDetailProperty(properties, packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.id"),
        idProperty, removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.location"), locationProperty,
        removed);
    setPackagingDetailProperty(properties, packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.name"),
        nameProperty, removed);
    setPackagingDetailProperty(properties, packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.mcstype"),
        mcstypeProperty, removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.originaldistlib"), originalDistlibProperty,
        removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.originalfmidoverride"),
        originalFmidoverrideProperty, removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.originalsyslib"), originalSyslibProperty,
        removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.processor"), processorProperty,
        removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.shipalias"), shipaliasProperty,
        removed);
    setPackagingDetailProperty(properties,
        packagingPropertykey.get("team.enterprise.smpe.packagingdetail.folder.syslib"), syslibProperty, removed);
  }

  /**
   * Obtain the dataset attribute for a specified uuid value.
   * 
   * @param repository
   *        - the current team repository performing the operation
   * @param projectArea
   *        - the project area containing the dataset reference
   * @param datasetUUID
   *        - the uuid of the dataset
   * @return an IDataSetDefinitionHandle
   */
  private IDataSetDefinitionHandle getDataset(final ITeamRepository repository, final IProjectAreaHandle projectArea,
    final String datasetUUID)
  {
    // Resolves a dataset UUID string through the item cache scoped to this repository and project
    // area.
    return (IDataSetDefinitionHandle) ItemCacheFactory.getDatasetHandle(repository, projectArea).getUuid(datasetUUID);
  }

  /**
   * Obtain the UUID for a specified dataset.
   * 
   * @param datasetHandle
   *        - the IDataSetDefinitionHandle object
   * @return a String uuid of the dataset
   */
  private String getDatasetUuid(final IDataSetDefinitionHandle datasetHandle)
  {
    // A null handle yields null, which the caller's map keeps as an unset entry.
    return (datasetHandle == null) ? null : datasetHandle.getItemId().getUuidValue();
  }

  /**
   * Obtain the function attribute for a specified uuid value.
   * 
   * @param repository
   *        - the current team repository performing the operation
   * @param projectArea
   *        - the project area containing the function reference
   * @param functionUUID
   *        - the uuid of the function
   * @return an IFunctionDefinition
   */
  private IFunctionDefinition getFunction(final ITeamRepository repository, final IProjectAreaHandle projectArea,
    final String functionUUID)
  {
    return (IFunctionDefinition) ItemCacheFactory.getFunction(repository, projectArea).getUuid(functionUUID);
  }

  /**
   * Obtain the UUID for a specified function.
   * 
   * @param functionHandle
   *        - the IFunctionDefinitionHandle object
   * @return a String uuid of the function
   */
  private String getFunctionUuid(final IFunctionDefinitionHandle functionHandle)
  {
    // A null handle yields null. For top-level fmid values, StringUtil.toString converts that
    // before storing.
    return (functionHandle == null) ? null : functionHandle.getItemId().getUuidValue();
  }

  /**
   * Obtain the json object for a specified string value.
   * 
   * @param value
   *        - the string value representing a json object
   * @return a JSONObject
   */
  private JSONObject getJsonObject(final String value)
  {
    // create a json object to store the packaging detail values
    JSONObject jsonObject = new JSONObject();

    // If parsing fails, the trace is printed and the empty object is returned, so no detail values
    // are applied for that key.
    try
    {
      // parse the metadata to create the json object
      jsonObject = JSONObject.parse(new StringReader(value));
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    return jsonObject;
  }

  /**
   * Pack a mapped property into a json object and join to a property list.
   * 
   * @param properties
   *        - the properties to store the mapped property within
   * @param key
   *        - the key of the mapped property to store
   * @param value
   *        - the map of the property to store
   * @param removed
   *        - the list receiving the key when no value is present
   */
  private void setPackagingDetailProperty(final Properties properties, final String key,
    final Map<String, String> value, List<String> removed)
  {
    // create a json object to store the packaging detail values
    JSONObject detailEntries = new JSONObject();

    // iterate through the map and store in a json object
    for (String sKey : value.keySet())
    {
      // Spaces are encoded as %20 before serialising. The whitespace stripping below would
      // otherwise delete spaces inside values too. For example, "MY LIB" is stored as "MY%20LIB"
      // and decoded back on read.
      if (value.get(sKey) != null)
      {
        // add the detail entry and escape any spaces
        detailEntries.put(sKey, value.get(sKey).replaceAll(" ", "%20"));
      }
    }

    // check if a valid value is present before storing the property
    if (!detailEntries.isEmpty())
    {
      // set the property value
      properties.put(key, detailEntries.toString().replaceAll("\\s", ""));
    }
    else
    {
      // An empty object means no detail had a value, so the key is queued for removal instead of
      // being stored as "{}".
      removed.add(key);
    }
  }

  /**
   * Unpack a mapped detail property from a json string value for a property key and apply it to a packaging item.
   * 
   * @param packagingItem
   *        - the packaging item to update
   * @param properties
   *        - the properties to retrieve the user defined packaging property details from
   * @param key
   *        - the property key containing the set of details to store
   * @param command
   *        - the command applying each detail value
   */
  private void setPackagingDetailValues(final IPackagingItem packagingItem, final Map<String, String> properties,
    final String key, Command command)
  {
    // retrieve the saved property value
    String value = properties.get(key);

    // process the property property value if set
    JSONObject jsonObject = getJsonObject(value);

    // iterate through the json object and assign the detailed values
    for (Object keyValue : jsonObject.keySet())
    {
      // check if the key to process is a string object and proceed as required
      if (keyValue instanceof String)
      {
        // obtain the uuid of the detail to process and detail value
        String uuidValue = (String) keyValue;
        // The cast assumes every stored value is a JSON string, which is the only form
        // setPackagingDetailProperty writes.
        String detailValue = (String) jsonObject.get(keyValue);

        // Entries for UUIDs the item does not hold are skipped. This covers details that were
        // removed since the property was written.
        if (packagingItem.hasPackagingDetail(uuidValue))
        {
          // Reverses the %20 encoding from setPackagingDetailProperty before the command applies
          // the value.
          command.execute(packagingItem, uuidValue, detailValue.replaceAll("%20", " "));
        }
      }
    }
  }

  /**
   * Applies one decoded detail value to the detail with the given UUID on a packaging item. One
   * implementation exists for each packagingdetail property key.
   */
  public interface Command
  {
    void execute(IPackagingItem packagingItem, String uuidValue, String detailValue);
  }

  /**
   * The value goes through Verification.toBoolean, the reverse of BooleanUtil.toString used when
   * writing.
   */
  public class CommandBinary implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed binary value
      packagingItem.setBinary(uuidValue, Verification.toBoolean(detailValue));
    }
  }

  public class CommandDescription implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed description value
      packagingItem.setDescription(uuidValue, detailValue);
    }
  }

  /**
   * Dataset-valued commands assume the item's origin is an ITeamRepository and resolve the stored
   * UUID through the item cache.
   */
  public class CommandDistlib implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed distlib value
      packagingItem.setDistlib(uuidValue,
          getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), detailValue));
    }
  }

  public class CommandDistname implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed distname value
      packagingItem.setDistname(uuidValue, detailValue);
    }
  }

  public class CommandExtension implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed extension value
      packagingItem.setExtension(uuidValue, detailValue);
    }
  }

  /**
   * The stored function UUID is resolved back to a definition in the item's project area.
   */
  public class CommandFmidoverride implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed fmidoverride value
      packagingItem.setFmidoverride(uuidValue,
          getFunction((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), detailValue));
    }
  }

  public class CommandFolder implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed folder value
      packagingItem.setFolder(uuidValue, detailValue);
    }
  }

  /**
   * Id.get reverses the Id.toString used when writing.
   */
  public class CommandId implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed id value
      packagingItem.setId(uuidValue, Id.get(detailValue));
    }
  }

  public class CommandLocation implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed location value
      packagingItem.setLocation(uuidValue,
          getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), detailValue));
    }
  }

  public class CommandMcstype implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed mcstype value
      packagingItem.setMcstype(uuidValue, Mcstype.get(detailValue));
    }
  }

  public class CommandOriginalDistlib implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed originalDistlib value
      packagingItem.setOriginalDistlib(uuidValue,
          getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), detailValue));
    }
  }

  public class CommandOriginalFmidoverride implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed originalFmidoverride value
      packagingItem.setOriginalFmidoverride(uuidValue,
          getFunction((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), detailValue));
    }
  }

  public class CommandOriginalSyslib implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed originalSyslib value
      packagingItem.setOriginalSyslib(uuidValue,
          getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), detailValue));
    }
  }

  public class CommandName implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed name value
      packagingItem.setName(uuidValue, detailValue);
    }
  }

  public class CommandProcessor implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed processor value
      packagingItem.setProcessor(uuidValue, Processor.get(detailValue));
    }
  }

  /**
   * Sets the override directly on the detail, because the item offers no per-UUID setter for it.
   * Integer.valueOf throws on text that is not an integer.
   */
  public class CommandRelfileOverride implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed relfileOverride value
      IPackagingDetailDefinition packagingDetail = packagingItem.getDetail(uuidValue);

      if (packagingDetail != null)
      {
        // Definitions that are not IPackagingDetail are left unchanged.
        if (packagingDetail instanceof IPackagingDetail)
        {
          ((IPackagingDetail) packagingDetail).setRelfileOverride(Integer.valueOf(detailValue));
        }
      }
    }
  }

  public class CommandShipalias implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed shipalias value
      packagingItem.setShipalias(uuidValue, detailValue);
    }
  }

  public class CommandSyslib implements Command
  {
    @Override
    public void execute(IPackagingItem packagingItem, String uuidValue, String detailValue)
    {
      // apply the detailed syslib value
      packagingItem.setSyslib(uuidValue,
          getDataset((ITeamRepository) packagingItem.getOrigin(), packagingItem.getProjectArea(), detailValue));
    }
  }
}
