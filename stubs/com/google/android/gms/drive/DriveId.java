/* Stand-in for Drive's DriveId (see Drive). */
package com.google.android.gms.drive;

public interface DriveId {
    DriveFile asDriveFile();

    DriveFolder asDriveFolder();
}
