/*
 * Copies the app's SQLite database file into the app's external backup folder, and finds the
 * newest backup there by the version number in its file name. Both methods return null instead of
 * throwing when storage is unavailable, the file is missing or an exception occurs. Callers must
 * therefore check for null.
 */
package com.midato.shopberry.util;

import android.util.Log;

import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.provider.ShopBerryDatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class DatabaseBackup {

  private static DatabaseBackup instance = new DatabaseBackup();
  
  private DatabaseBackup() {
    
  }
  
  public static DatabaseBackup getInstance() {
    return instance;
  }
  
  public static String exportDatabase() {
    String returnString = null;
    try {
      final File backupDir = ShopBerryApplication
          .getInstance()
          .getApplicationContext()
          .getExternalFilesDir("backup");

      if(backupDir == null || 
          !backupDir.canWrite()){
        Log.e("ShopBerry Database Export Utils", "SD Card is not mounted or in ReadOnly mode");
        returnString = null;
      }
      else {
        final File currentDB = ShopBerryApplication
          .getInstance()
          .getApplicationContext()
          .getDatabasePath("shopberry.db");

        if(!currentDB.exists()){
          Log.e("ShopBerry Database Export Utils", "Current database file is not found");
          returnString = null;
        }
        else {
          // The copy is named shopberry2.db, the same shopberry<version>.db pattern that
          // findLatestBackup looks for.
          String nameBackup = String.format(
              "shopberry%s.db",
              2);
          final File backupDB = new File(backupDir, nameBackup);

          // The whole file is copied channel to channel. The finally block closes both channels
          // even when the transfer throws, and the exception then reaches the outer catch, so null
          // is returned.
          final FileChannel src = new FileInputStream(currentDB).getChannel();
          FileChannel dst = null;
          try {
            dst = new FileOutputStream(backupDB).getChannel();
            dst.transferFrom(src, 0, src.size());
          } finally {
            src.close();
            if (dst != null) {
              dst.close();
            }
          }

          returnString = backupDB.getAbsolutePath();
        }
      }
    }
    catch(Exception notExported){
    	
    }
    return returnString;
  }
  
  /**
   * Finds the most recent database backup out of the supported versions
   */
  public final BackupFile findLatestBackup() {
    BackupFile returnValue = null;
      try {
      File backupDir = ShopBerryApplication.getInstance()
          .getApplicationContext()
          .getExternalFilesDir("backup");
        if (backupDir == null || 
            !backupDir.canRead()) {
            Log.e("ShopBerry Database Export Utils", "SD Card is not mounted or in ReadOnly mode");
            returnValue = null;
        } 
        else {
          int[] supportedVersions = ShopBerryDatabaseHelper.supportedVersions;
          // go from latest to earliest
          for(int i = supportedVersions.length - 1; i >= 0; i--) {
            int currentVersion = supportedVersions[i];
            String backupFileName = String.format("shopberry%s.db", currentVersion);
            File backupDB = new File(backupDir, backupFileName);
            // use the first backup file that exists
            if (backupDB.exists()) {
              returnValue =  new BackupFile(
                  this,
                  backupDB.getPath(), 
                  ShopBerryDatabaseHelper.supportedVersions[i]);
              break;
            }
          }
        }
      } catch (Throwable t) {
      }
    return returnValue;
  }
}
