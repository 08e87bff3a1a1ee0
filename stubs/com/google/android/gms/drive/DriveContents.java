/* Stand-in for Drive's DriveContents (see Drive). */
package com.google.android.gms.drive;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {
    InputStream getInputStream();

    OutputStream getOutputStream();
}
