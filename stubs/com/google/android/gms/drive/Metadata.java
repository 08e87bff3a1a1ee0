/* Stand-in for Drive's Metadata (see Drive). */
package com.google.android.gms.drive;

public interface Metadata {
    DriveId getDriveId();

    String getTitle();

    boolean isFolder();

    boolean isTrashed();

    long getFileSize();

    String getMimeType();
}
