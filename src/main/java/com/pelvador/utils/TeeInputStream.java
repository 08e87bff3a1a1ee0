/*
 * Wraps an input stream so that each byte read through it is also written to a branch output
 * stream. skip reads and copies instead of skipping, so skipped bytes still reach the branch.
 */
package com.pelvador.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from the stream to a branch.
 */
public class TeeInputStream extends FilterInputStream {
  private final OutputStream branch;
  private final boolean closeBranch;

  /** @param closeBranch whether closing this stream also closes the branch */
  public TeeInputStream(InputStream in, OutputStream branch, boolean closeBranch) {
    super(in);
    this.branch = branch;
    this.closeBranch = closeBranch;
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    if (b != -1) branch.write(b);
    return b;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int n = super.read(buffer, offset, length);
    // Only the n bytes actually read are copied; -1 at end of stream and 0 write nothing.
    if (n > 0) branch.write(buffer, offset, n);
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    byte[] buffer = new byte[1024];
    long skipped = 0;
    int count;
    while (skipped < n && (count = read(buffer, 0, (int) Math.min(buffer.length, n - skipped))) > 0)
      skipped += count;
    return skipped;
  }

  @Override
  public boolean markSupported() {
    // A reset would read bytes again and copy them to the branch twice, so mark is refused.
    return false;
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      // The branch is closed even when closing the wrapped stream throws.
      if (closeBranch) branch.close();
    }
  }
}
