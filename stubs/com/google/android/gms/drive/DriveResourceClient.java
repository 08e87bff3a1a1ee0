/*
 * Stand-in for Drive's DriveResourceClient (see Drive): every call fails.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;

import static com.google.android.gms.drive.DriveClient.unavailable;

public class DriveResourceClient {
    /**
     * The library returns the account's Drive root folder; this stub fails, like every other call
     * here.
     */
    public Task<DriveFolder> getRootFolder() {
        return unavailable();
    }

    public Task<MetadataBuffer> listChildren(DriveFolder folder) {
        return unavailable();
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return unavailable();
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        return unavailable();
    }

    public Task<DriveContents> createContents() {
        return unavailable();
    }

    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changes, DriveContents contents) {
        return unavailable();
    }

    public Task<DriveFolder> createFolder(DriveFolder folder, MetadataChangeSet changes) {
        return unavailable();
    }

    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changes) {
        return unavailable();
    }

    public Task<Void> discardContents(DriveContents contents) {
        return unavailable();
    }
}
