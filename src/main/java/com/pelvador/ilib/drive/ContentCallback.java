/*
 * Callback for readFile: it receives the file's bytes with status 11, or status 41 and null.
 */
package com.pelvador.ilib.drive;

import java.nio.ByteBuffer;

interface ContentCallback {
    void onContent(int status, ByteBuffer buffer);
}
