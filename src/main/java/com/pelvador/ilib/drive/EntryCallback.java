/*
 * Receives file entries in lists, error statuses, and a completion signal.
 */
package com.pelvador.ilib.drive;

import java.util.ArrayList;

public interface EntryCallback {
    void onError(int status);
    void onEntries(ArrayList<FileEntry> entries);
    void onComplete();
}
