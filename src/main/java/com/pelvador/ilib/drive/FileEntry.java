/*
 * Holds a Drive item's id, title, created and modified dates, MIME type, size, ordinal and
 * version. Each setter stores its value as given, without checks or conversion, and only the
 * DriveId has a getter. The dates are kept as the Date instances passed in, so a caller that
 * changes one later also changes what this entry holds.
 */
package com.pelvador.ilib.drive;

import com.google.android.gms.drive.DriveId;

import java.util.Date;

public class FileEntry {
    private DriveId driveId;
    private String title;
    private Date createdDate;
    private Date modifiedDate;
    private String mimeType;
    private long size;
    private long ordinal;
    private long version;

    public DriveId getDriveId() {
        return driveId;
    }

    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDriveId(DriveId driveId) {
        this.driveId = driveId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

}
