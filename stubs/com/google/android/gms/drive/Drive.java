/*
 * Plain stand-in for the Google Drive Android API (play-services-drive is not served, and the
 * service itself was switched off): its clients answer every call with a failed Task.
 */
package com.google.android.gms.drive;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static DriveClient getDriveClient(Activity activity, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Activity activity, GoogleSignInAccount account) {
        return new DriveResourceClient();
    }
}
