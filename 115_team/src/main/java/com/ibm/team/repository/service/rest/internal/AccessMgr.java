/*
 * Keeps a process-wide map from class names to the user ids granted access, backed by a
 * properties-style file. Keys are simple or fully qualified class names or "*", and values are
 * comma lists in which "*" means any user. Static init finds the file in this order: the system
 * property path, then the app config directory, then a temp file. It seeds an empty file with
 * default keys. isAccessAllowed reloads the map when the file's modification time has advanced,
 * checking at most every 10 seconds. Grant and revoke edit the file's unnamed section and save,
 * which reloads the map. If the file is missing, they edit only the in-memory map.
 */
package com.ibm.team.repository.service.rest.internal;

import com.ibm.juno.core.ini.ConfigFile;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.SimpleServerDescription;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AccessMgr {

   private static final String FILE_access_properties = "access.properties";
   private static final String SP_access_properties = "com.ibm.team.repository.access.properties";

   /**
    * The defaults are written with empty user lists, so they grant nothing until users are added.
    */
   private static final String[] defaultAccessKeys = {

      "*",

      // Change permissions of specific services.
      "AccessService",
      "DeleteItemService",
      "ExecuteJarService",
      "JvmDumpService",
      "RawSqlService",
      "RawUserSyncDataService",
      "ServicesService",
   };

   private static JazzLog log = JazzLog.getLog(AccessMgr.class);
   private static ConfigFile accessCfg;
   private static File accessFile;
   /**
    * load replaces this map as a whole; it is changed in place only while the file does not exist.
    */
   private static Map<String,Set<String>> accessMap = new TreeMap<String,Set<String>>();
   /**
    * Time of the last successful entry into load, used to throttle file checks.
    */
   private static long lastChecked;
   /**
    * The file's modification time recorded at the end of the last load.
    */
   private static long modifiedTimestamp;

   static {
      init();
   }

   private synchronized static void init() {
      try {

         File parentDir = null;
         String f = System.getProperty(SP_access_properties);
         if (! StringUtils.isEmpty(f)) {
            accessFile = new File(f);
            parentDir = accessFile.getParentFile();
         } else {
            parentDir = SimpleServerDescription.INSTANCE.getAppConfigDir();
            if (parentDir != null)
               accessFile = new File(parentDir, FILE_access_properties);
         }

         // If the directory cannot be created, accessFile is cleared so that a temp file is used
         // instead.
         if (parentDir != null && ! parentDir.exists()) {
            if (! parentDir.mkdirs()) {
               log.debug("Could not create directory {0}", parentDir.getAbsolutePath());
               accessFile = null;
            }
         }

         if (accessFile == null) {
            accessFile = File.createTempFile("access", "properties");
            log.debug("Creating temp file {0}", accessFile.getAbsolutePath());
         }

         if (! accessFile.exists()) {
            if (! accessFile.createNewFile())
               log.debug("Could not create file {0}", accessFile.getAbsolutePath());
         }

         accessCfg = new ConfigFile(accessFile);

         // Only a file with no entries is seeded, so existing grants are left untouched.
         if (accessFile.exists() && accessCfg.isEmpty()) {
            accessCfg.addHeaderComments(null,
               "--------------------------------------------------------------------------------",
               " Grant access to particular REST services for particular services.",
               " This overrides any existing role restrictions such as JazzAdmins or JazzDebug.",
               " Keys are class names, and can be simple or fully-qualified.",
               " A server restart is not required to pick up changes.",
               "--------------------------------------------------------------------------------");

            for (String key : defaultAccessKeys)
               accessCfg.append(key, "");

            accessCfg.save();
         }
      } catch (Exception e) {
         log.error(e);
      }
   }

   public static boolean isAccessAllowed(Class c, String userId) {
      // lastChecked changes only in load, so once 10 seconds have passed every call checks the
      // file's timestamp until it changes; a file edited 5 seconds after a load goes unseen until
      // that window ends.
      if (System.currentTimeMillis() - lastChecked > 10000l) {
         if (accessFile.lastModified() > modifiedTimestamp)
            load();
      }

      // The lookup order is simple name, then full name, then the "*" key; in each, the exact user
      // id or a "*" entry matches, so "*" mapped to "*" admits everyone to every class.
      Set<String> users = accessMap.get(c.getSimpleName());
      if (users != null && (users.contains(userId) || users.contains("*")))
         return true;

      users = accessMap.get(c.getName());
      if (users != null && (users.contains(userId) || users.contains("*")))
         return true;

      users = accessMap.get("*");
      if (users != null && (users.contains(userId) || users.contains("*")))
         return true;

      return false;
   }

   /**
    * Forces a reload first; the returned read-only view wraps the current map, and a later load
    * swaps in a new map without changing that view.
    */
   public static Map<String,Set<String>> getAccessMap() {
      load();
      return Collections.unmodifiableMap(accessMap);
   }

   /**
    * Ids already present are skipped, so granting "b,c" to an existing "a,b" writes "a,b,c".
    */
   public static synchronized void grantAccess(String className, String... userIds) {
      if (! accessFile.exists()) {
         if (! accessMap.containsKey(className))
            accessMap.put(className, new HashSet<String>());
         Set<String> users = accessMap.get(className);
         for (String userId : userIds)
            if (! users.contains(userId))
               users.add(userId);
         return;
      }

      load();
      // The unnamed section is the one load reads from.
      ConfigFile.Section sec = accessCfg.getSection(null);
      List<String> users = StringUtils.split(sec.getString(className, ""), ",");
      for (String userId : userIds) {
         if (! users.contains(userId)) {
            users.add(userId);
            sec.put(className, StringUtils.join(users, ","));
         }
      }
      save();
   }

   /**
    * Removes the whole key and saves only if the key was present.
    */
   public static synchronized void revokeAccess(String className) {
      if (! accessFile.exists()) {
         if (accessMap.containsKey(className))
            accessMap.remove(className);
         return;
      }
      load();
      ConfigFile.Section sec = accessCfg.getSection(null);
      if (sec.containsKey(className)) {
         sec.remove(className);
         save();
      }
   }

   /**
    * The list is written back and saved even when no listed id was present.
    */
   public static synchronized void revokeAccess(String className, String... userIds) {
      if (! accessFile.exists()) {
         if (accessMap.containsKey(className)) {
            Set<String> users = accessMap.get(className);
            for (String userId : userIds)
               users.remove(userId);
         }
         return;
      }
      load();
      ConfigFile.Section sec = accessCfg.getSection(null);
      List<String> users = StringUtils.split(sec.getString(className, ""), ",");
      for (String userId : userIds)
         users.remove(userId);
      sec.put(className, StringUtils.join(users, ","));
      save();
   }

   /**
    * If the file is missing, this returns without touching the map or either timestamp.
    */
   private synchronized static void load() {
      if (! accessFile.exists())
         return;

      lastChecked = System.currentTimeMillis();
      try {
         accessCfg.reload();
         Map<String,Set<String>> m = new TreeMap<String,Set<String>>();
         ConfigFile.Section s = accessCfg.getSection(null);
         for (String key : s.keySet())
            m.put(key, new TreeSet<String>(StringUtils.split(s.getString(key), ",")));
         // The new map is built aside and swapped in with one assignment, so a reader sees either
         // the old map or the new one.
         accessMap = m;
      } catch (IOException e) {
         log.error(e);
      }
      // The timestamp is updated even when reload failed, so a bad file is not retried until it
      // changes again.
      modifiedTimestamp = accessFile.lastModified();
   }

   private synchronized static void save() {
      try {
         accessCfg.save();
      } catch (IOException e) {
         log.error(e);
      }
      // Reloading after the save makes accessMap match what was just written.
      load();
   }
}
