/*
 * Wraps an HTTP entity so that writing its body reports progress through a callback. writeTo swaps
 * the target stream for a counting filter stream and lets the wrapped entity write into it. Each
 * write then adds to a running byte count and calls the callback with the percentage of the
 * content length sent so far.
 */
package com.prirenia.doctorassistant.misc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntityWrapper extends HttpEntityWrapper
{
  private final ProgressCallback progressCallback;

  public ProgressHttpEntityWrapper(final HttpEntity entity, final ProgressCallback progressCallback)
  {
    super(entity);
    this.progressCallback = progressCallback;
  }

  @Override
  public void writeTo(OutputStream out) throws IOException
  {
    // If the stream is already a counting stream, it is not wrapped again, so bytes are not
    // counted twice through nested wrappers.
    if (!(out instanceof ProgressFilterOutputStream))
      out = new ProgressFilterOutputStream(out, progressCallback, getContentLength());
    wrappedEntity.writeTo(out);
  }

  //-----------------------------------------------------

  public interface ProgressCallback
  {
    void progress(float progress);
  }

  static class ProgressFilterOutputStream extends FilterOutputStream
  {
    private final ProgressCallback progressCallback;
    private       long             transferred;
    private       long totalBytes;

    ProgressFilterOutputStream(final OutputStream out,
                               final ProgressCallback progressCallback,
                               final long totalBytes)
    {
      super(out);
      this.progressCallback = progressCallback;
      this.transferred = 0;
      this.totalBytes = totalBytes;
    }

    // Report progress as a percentage after every write
    @Override
    public void write(final byte[] buffer, final int offset, final int length) throws IOException
    {
      out.write(buffer, offset, length);
      // Counts the length handed in, and reports once per chunk, so a large body triggers many
      // callbacks.
      transferred += length;
      progressCallback.progress(getCurrentProgress());
    }

    @Override
    public void write(final int oneByte) throws IOException
    {
      out.write(oneByte);
      transferred++;
      progressCallback.progress(getCurrentProgress());
    }

    private float getCurrentProgress()
    {
      // An unknown length (HttpEntity reports a negative value) or a zero length yields 0 and
      // avoids dividing by zero; otherwise 512 of 2048 bytes gives 25.0.
      if (totalBytes <= 0)
        return 0;
      return ((float) transferred / totalBytes) * 100;
    }
  }
}
