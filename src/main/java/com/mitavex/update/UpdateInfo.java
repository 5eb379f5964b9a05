/*
 * Holds one update's version code, file name and file MD5, and compares two of them field by
 * field.
 */
package com.mitavex.update;

public class UpdateInfo {
    public final int versionCode;
    public final String fileName;
    public final String fileMD5;

    public UpdateInfo(int versionCode, String fileName, String fileMD5) {
        this.versionCode = versionCode;
        this.fileName = fileName;
        this.fileMD5 = fileMD5;
    }


    /**
     * Gives false for a null argument, and true only when all three fields match; this instance's
     * fileName and fileMD5 must not be null.
     */
    public boolean equals(UpdateInfo updateInfo) {
        return updateInfo != null &&
                this.versionCode == updateInfo.versionCode &&
                this.fileName.equals(updateInfo.fileName) &&
                this.fileMD5.equals(updateInfo.fileMD5);
    }
}
