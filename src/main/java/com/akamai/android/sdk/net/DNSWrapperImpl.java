package com.akamai.android.sdk.net;

import java.io.IOException;

import org.a.a.aa;
import org.a.a.aq;
import org.a.a.bc;

class DNSWrapperImpl implements IDNSWrapper {

    @Override
    public DnsHandler.LookupResponse getResponse(String host, int type, String server) throws IOException {
        DnsHandler.LookupResponse target = new DnsHandler.LookupResponse();
        aa l = new aa(host,type);
        try {
            l.a(new bc(server));
            target.records = toAkaRecord(l.d());
        } finally {
            // Sits in the finally block, so it runs even if the lookup throws. In that case target
            // is not returned and the exception propagates.
            target.lookupResult = l.e();
        }

        return target;
    }

    /**
     * A null input gives null rather than an empty array. Otherwise the result keeps the input's
     * length and order.
     */
    private DnsHandler.Record[] toAkaRecord(aq[] src) {
        if (src != null) {
            DnsHandler.Record[] dst = new DnsHandler.Record[src.length];
            int i = 0;

            for (aq r: src) {
                dst[i++] = new DnsHandler.Record(r.i(), r.n());
            }

            return dst;
        }

        return null;
    }
}
