package com.akamai.android.sdk.net;

import org.brotli.dec.BrotliInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a "br" (Brotli) encoded response body. The decoder is buffered: org.brotli's stream
 * answers -1 to a bulk read that follows a single-byte read, as GZIPInputStream's header reads do.
 */
public class AkaBrotliDecoder {

    public InputStream getDecodedStream(InputStream encoded) throws IOException {
        return new BufferedInputStream(new BrotliInputStream(encoded));
    }
}
