/*
 * Receives DriveManager outcomes as action and status pairs, plus queryFiles' metadata list.
 */
package com.pelvador.ilib.drive;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;

interface ResultCallback {
    void onStatus(int action, int status);
    void onFiles(ArrayList<Metadata> files);
}
