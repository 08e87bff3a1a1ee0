/* Stand-in for Drive's DriveFile (see Drive). */
package com.google.android.gms.drive;

public interface DriveFile {
    int MODE_READ_ONLY = 268435456;
    int MODE_WRITE_ONLY = 536870912;
}
