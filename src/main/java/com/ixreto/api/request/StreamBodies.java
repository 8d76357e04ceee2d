/*
 * Wraps an InputStream as an OkHttp RequestBody with a fixed content type, copying the stream's
 * bytes only when OkHttp writes the body.
 */
package com.ixreto.api.request;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Creates request bodies streamed from an InputStream.
 */
public class StreamBodies {

  public static RequestBody create(final MediaType contentType, final InputStream stream) {

    return new RequestBody() {
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
          long length = 0L;
          try {
              // available() only estimates how many bytes can be read without blocking, so the
              // reported length may be short; an IOException gives 0.
              length = stream.available();
          } catch (IOException e) {}
          return length;
      }

      @Override public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
          source = Okio.source(stream);
          // Reads the stream to its end; finally closes the source, and with it the stream, even
          // if writing fails, so the body can be written only once.
          sink.writeAll(source);
        } finally {
          Util.closeQuietly(source);
        }
      }
    };
  }
}
