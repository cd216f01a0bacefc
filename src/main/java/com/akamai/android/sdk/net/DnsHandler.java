/*
 * Holds DNS result and record-type constants, the record and response value types, and a shared
 * IDNSWrapper. DNSWrapperImpl is loaded by reflection at class initialization, so if it cannot be
 * loaded or instantiated, sDNSWrapperImpl is null.
 */
package com.akamai.android.sdk.net;

class DnsHandler {
    static final int LOOKUP_SUCCESSFUL = 0;

    static final int LOOKUP_HOST_NOT_FOUND = 3;
    static final int LOOKUP_TYPE_NOT_FOUND = 4;

    /**
     * These are the DNS record type numbers for IPv4 and IPv6 addresses, passed as the type
     * argument of getResponse.
     */
    static final int TYPE_A = 1;
    static final int TYPE_AAAA = 28;

    private DnsHandler() {
    }

    /**
     * May be null when reflection fails, so callers must check it before use.
     */
    static final IDNSWrapper sDNSWrapperImpl = initDNSWrapperImpl();

    private static IDNSWrapper initDNSWrapperImpl() {
        try {
            return (IDNSWrapper) Class.forName("com.akamai.android.sdk.net.DNSWrapperImpl").newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    static class Record {
        final String ip;
        final long ttl;

        Record(String ip, long ttl) {
            this.ip = ip;
            this.ttl = ttl;
        }
    }

    static class LookupResponse {
        int lookupResult;
        Record[] records;

    }
}
