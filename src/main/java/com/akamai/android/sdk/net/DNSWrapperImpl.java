/*
 * Resolves a host for one DNS record type against a given server, using the dnsjava Lookup and
 * SimpleResolver classes. The answers are converted into DnsHandler.Record values, holding the
 * record data as text plus its TTL, and placed inside a LookupResponse together with the lookup's
 * result code.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;

class DNSWrapperImpl implements IDNSWrapper {

    @Override
    public DnsHandler.LookupResponse getResponse(String host, int type, String server) throws IOException {
        DnsHandler.LookupResponse target = new DnsHandler.LookupResponse();
        Lookup lookup = new Lookup(host,type);
        try {
            lookup.setResolver(new SimpleResolver(server));
            target.records = toAkaRecord(lookup.run());
        } finally {
            // Records the lookup's result code in every case. When run returns null because no
            // answers came back, records stays null.
            target.lookupResult = lookup.getResult();
        }

        return target;
    }

    private DnsHandler.Record[] toAkaRecord(Record[] src) {
        // A null answer array maps to null, not to an empty array, so callers must check records
        // for null.
        if (src != null) {
            DnsHandler.Record[] dst = new DnsHandler.Record[src.length];
            int i = 0;

            for (Record r: src) {
                dst[i++] = new DnsHandler.Record(r.rdataToString(), r.getTTL());
            }

            return dst;
        }

        return null;
    }
}
