package com.akamai.android.sdk.net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a multipath request's host on the request's DNS path: the platform resolver for
 * DNS_LOCAL, the request's DNS server (through DnsHandler) for DNS_SECONDARY. The primary
 * results are the IPv4 (A) addresses and the secondary ones the IPv6 (AAAA) addresses; a host
 * with no IPv4 address has its IPv6 addresses as primary results. Addresses are plain strings,
 * IPv6 without brackets.
 */
class AkaResolver {

    private final MultiPathRequest mRequest;
    private final String mHost;
    private List<String> mPrimaryResults = new ArrayList<>();
    private List<String> mSecondaryResults = new ArrayList<>();
    private boolean mIsPrimaryAAAA;

    AkaResolver(MultiPathRequest request, String host) {
        mRequest = request;
        mHost = host;
    }

    /**
     * Throws UnknownHostException when the path finds no address at all.
     */
    void run() throws IOException {
        List<String> a = new ArrayList<>();
        List<String> aaaa = new ArrayList<>();
        if (mRequest.mDNSType == MultiPathRequest.DNS_SECONDARY) {
            lookup(DnsHandler.TYPE_A, a);
            lookup(DnsHandler.TYPE_AAAA, aaaa);
        } else {
            for (InetAddress address : InetAddress.getAllByName(mHost)) {
                String ip = address.getHostAddress();
                int scope = ip.indexOf('%');
                if (address instanceof Inet4Address) {
                    a.add(ip);
                } else {
                    aaaa.add(scope < 0 ? ip : ip.substring(0, scope));
                }
            }
        }
        if (a.isEmpty() && aaaa.isEmpty()) {
            throw new UnknownHostException(mHost + " (DNS " + mRequest.mDNS + ")");
        }
        mIsPrimaryAAAA = a.isEmpty();
        mPrimaryResults = mIsPrimaryAAAA ? aaaa : a;
        mSecondaryResults = mIsPrimaryAAAA ? new ArrayList<String>() : aaaa;
    }

    private void lookup(int type, List<String> results) throws IOException {
        DnsHandler.LookupResponse response = DnsHandler.sDNSWrapperImpl.getResponse(mHost, type, mRequest.mDNS);
        if (response.lookupResult == DnsHandler.LOOKUP_SUCCESSFUL && response.records != null) {
            for (DnsHandler.Record record : response.records) {
                results.add(record.ip);
            }
        }
    }

    List<String> getPrimaryResults() {
        return mPrimaryResults;
    }

    List<String> getSecondaryResults() {
        return mSecondaryResults;
    }

    boolean isPrimaryAAAA() {
        return mIsPrimaryAAAA;
    }

    boolean isSecondaryAAAA() {
        return !mIsPrimaryAAAA && !mSecondaryResults.isEmpty();
    }
}
