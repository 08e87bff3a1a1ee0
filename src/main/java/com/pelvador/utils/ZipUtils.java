/*
 * Extracts a zip archive into a directory and packs files into a flat zip archive, both copying
 * through a 1024-byte buffer. unzip builds each target path from the destination and the entry
 * name, and skips any entry whose canonical path leaves the destination. It returns the files and
 * directories it wrote, and on any exception it returns what it had extracted until then. zipFiles
 * stores each file under its name after the last slash and lets IOException reach the caller.
 */
package com.pelvador.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
  private static int BUFFER_SIZE = 1024;

  // Unzip to a directory
  public static ArrayList<File> unzip(String source, String destination) {
    byte[] data = new byte[BUFFER_SIZE];
    ArrayList<File> list = new ArrayList<>();
    // The trailing slash matters because entry paths are built by plain string concatenation.
    if (!destination.endsWith("/")) {
      destination += "/";
    }

    File df = new File(destination);
    if (!df.isDirectory()) {
      df.mkdirs();
    }

    try {
      FileInputStream fin = new FileInputStream(source);
      ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin, BUFFER_SIZE));

      try {
        // Canonical paths resolve "..", so an entry named "../x" lands outside root and is
        // skipped.
        String root = df.getCanonicalPath();
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {                            // for each entry
          File f = new File(destination + entry.getName());              // destination file
          String path = f.getCanonicalPath();
          if (!path.equals(root) && !path.startsWith(root + File.separator)) {
            continue;                                                     // outside the destination
          }

          if (entry.isDirectory()) {                                      // if directory, create it
            if (!f.isDirectory()) {
              f.mkdirs();
            }
          } else {
            File parent = f.getParentFile();                                // determine the parent
            if (parent != null && !parent.isDirectory()) {                   // if not exists, make it
              parent.mkdirs();
            }
            // Passing false overwrites an existing file instead of appending to it.
            FileOutputStream fout = new FileOutputStream(f, false);           // inflated into the destination file
            BufferedOutputStream buffer = new BufferedOutputStream(fout, BUFFER_SIZE);

            try {
              for (int c; (c = zin.read(data, 0, BUFFER_SIZE)) != -1; ) {
                buffer.write(data, 0, c);
              }
              zin.closeEntry();
            } finally {
              // The output is flushed and closed even when reading the entry fails, and that
              // exception then ends the whole loop.
              buffer.flush();
              buffer.close();
            }
          }
          // collect the extracted file
          list.add(f);
        }
      } finally {
        // Closing the zip stream also closes the file stream beneath it.
        zin.close();
      }
    } catch (Exception e) {
    }
    return list;
  }

  // Zip a list of files
  public static void zipFiles(String[] files, String destination) throws IOException {
    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
        new FileOutputStream(destination)));
    byte[] data = new byte[BUFFER_SIZE];

    try {
      for (int n = 0; n < files.length; n++) {
        FileInputStream fis = new FileInputStream(files[n]);
        BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);

        try {
          // Only the part after the last "/" is kept, so "a/b.txt" becomes "b.txt" at the archive
          // root, and two inputs with the same base name make putNextEntry throw a ZipException.
          ZipEntry entry = new ZipEntry(files[n].substring(files[n].lastIndexOf("/") + 1));
          zos.putNextEntry(entry);
          int count;
          while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
            zos.write(data, 0, count);
          }
        } finally {
          // Each input is closed even when copying fails, and the archive is finished and closed
          // in the outer finally.
          bis.close();
        }
      }
    } finally {
      zos.close();
    }
  }
}
