/*
 * Pairs the path of a found database backup with the schema version taken from its file name, as
 * returned by DatabaseBackup.findLatestBackup.
 */
package com.midato.shopberry.util;

public final class BackupFile {
 final DatabaseBackup owner;
  
  private String path;
  private int version;
  
  public BackupFile(
      DatabaseBackup owner,
      String path,
      int version){
    this.owner = owner;
    this.path = path;
    this.version = version;
  }
  
  public final String getPath() {
    return this.path;
  }
  
  public final int getVersion() {
    return this.version;
  }
}
