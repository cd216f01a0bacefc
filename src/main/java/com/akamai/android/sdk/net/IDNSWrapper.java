package com.akamai.android.sdk.net;

import java.io.IOException;

/**
 * A DNS lookup of one record type against one server; implemented by DNSWrapperImpl, which
 * DnsHandler loads by name.
 */
interface IDNSWrapper {
    DnsHandler.LookupResponse getResponse(String host, int type, String server) throws IOException;
}
