package com.akamai.android.sdk.net;

import org.brotli.dec.BrotliInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a "br" (Brotli) encoded response body.
 */
public class AkaBrotliDecoder {

    public InputStream getDecodedStream(InputStream encoded) throws IOException {
        return new BrotliInputStream(encoded);
    }
}
