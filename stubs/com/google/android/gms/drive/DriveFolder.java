/* Stand-in for Drive's DriveFolder (see Drive). */
package com.google.android.gms.drive;

public interface DriveFolder {
    String MIME_TYPE = "application/vnd.google-apps.folder";

    DriveId getDriveId();
}
