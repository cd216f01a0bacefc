/*
 * Turns a caught exception into a short error code for reporting. getError looks up the
 * exception's simple class name in a static table, which the static block fills once at class
 * load, and gets a code of the form category-abbreviation. Any exception not in the table becomes
 * UNK, followed by part of its message when it has one. After loading, the table is only read, and
 * getError keeps no other state.
 */
package com.akamai.android.sdk.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ErrorUtils {
    /**
     * Error category prefixes
     */
    private static final int MAXCHARS_MESSAGE = 50;
    /**
     * Category prefixes: each table value is one of these joined to a short tag by a hyphen, while
     * UNK is used only for exceptions absent from the table.
     */
    private static final String DNS_ERRORS = "DNS";
    private static final String CONNECT_ERRORS = "CT";
    private static final String CONNECTTIMEOUT_ERRORS = "CTTO";
    private static final String STREAM_ERRORS = "IO";
    private static final String HANDSHAKE_ERRORS = "SSL";
    private static final String UNMAPPED_ERRORS = "UNK";

    /**
     * Keyed by getSimpleName, so only an exact class matches. A subclass of IOException that is
     * not listed falls to the UNK branch rather than IO-IO, and classes with the same simple name
     * in different packages share one entry.
     */
    private static final Map<String, String> errorMap = new HashMap<>();

    static {
        // Example: an UnknownHostException yields DNS-UnkHst.
        errorMap.put("UnknownHostException", DNS_ERRORS + "-" + "UnkHst");
        errorMap.put("BindException", CONNECT_ERRORS + "-" + "Bind");
        errorMap.put("ConnectException", CONNECT_ERRORS + "-" + "Ct");
        errorMap.put("HttpRetryException", CONNECT_ERRORS + "-" + "HttpRetry");
        errorMap.put("MalformedURLException", CONNECT_ERRORS + "-" + "MalURL");
        errorMap.put("NoRouteToHostException", CONNECT_ERRORS + "-" + "NoRtToHost");
        errorMap.put("PortUnreachableException", CONNECT_ERRORS + "-" + "PortUnr");
        errorMap.put("ProtocolException", CONNECT_ERRORS + "-" + "Prtcl");
        errorMap.put("SocketException", CONNECT_ERRORS + "-" + "St");
        errorMap.put("UnknownServiceException", CONNECT_ERRORS + "-" + "UnkSrvc");
        errorMap.put("URISyntaxException", CONNECT_ERRORS + "-" + "URISyntx");
        errorMap.put("SocketTimeoutException", CONNECTTIMEOUT_ERRORS + "-" + "StTO");
        errorMap.put("ConnectTimeoutException", CONNECTTIMEOUT_ERRORS + "-" + "CtTO");
        errorMap.put("SSLException", HANDSHAKE_ERRORS + "-" + "SSL");
        errorMap.put("SSLHandshakeException", HANDSHAKE_ERRORS + "-" + "HShake");
        errorMap.put("SSLKeyException", HANDSHAKE_ERRORS + "-" + "Key");
        errorMap.put("SSLPeerUnverifiedException", HANDSHAKE_ERRORS + "-" + "Peer");
        errorMap.put("SSLProtocolException", HANDSHAKE_ERRORS + "-" + "Prtcl");
        errorMap.put("CharConversionException", STREAM_ERRORS + "-" + "Char");
        errorMap.put("EOFException", STREAM_ERRORS + "-" + "EOF");
        errorMap.put("FileNotFoundException", STREAM_ERRORS + "-" + "FileNF");
        errorMap.put("InterruptedIOException", STREAM_ERRORS + "-" + "IntIO");
        errorMap.put("InvalidClassException", STREAM_ERRORS + "-" + "InvClass");
        errorMap.put("InvalidObjectException", STREAM_ERRORS + "-" + "InvObj");
        errorMap.put("IOException", STREAM_ERRORS + "-" + "IO");
        errorMap.put("NotActiveException", STREAM_ERRORS + "-" + "NotAct");
        errorMap.put("NotSerializableException", STREAM_ERRORS + "-" + "NotSrlb");
        errorMap.put("ObjectStreamException", STREAM_ERRORS + "-" + "ObjStr");
        errorMap.put("OptionalDataException", STREAM_ERRORS + "-" + "OptData");
        errorMap.put("StreamCorruptedException", STREAM_ERRORS + "-" + "StrCrpted");
        errorMap.put("SyncFailedException", STREAM_ERRORS + "-" + "SyncFail");
        errorMap.put("UncheckedIOException", STREAM_ERRORS + "-" + "UncIO");
        errorMap.put("UnsupportedEncodingException", STREAM_ERRORS + "-" + "UnsupEnc");
        errorMap.put("UTFDataFormatException", STREAM_ERRORS + "-" + "UTFDataFrmt");
        errorMap.put("WriteAbortedException", STREAM_ERRORS + "-" + "WrtAbrt");
    }


    /**
     * Returns the mapped code or, for unmapped exceptions, UNK, UNK-message, or UNK- plus the
     * first 50 message characters. Any exception thrown along the way, such as the
     * NullPointerException from a null argument, yields an empty string instead.
     */
    public static String getError(Exception exception) {
        String error = "";
        try {
            if (errorMap != null && errorMap.containsKey(exception.getClass().getSimpleName())) {
                error = errorMap.get(exception.getClass().getSimpleName());
            } else {
                String message = exception.getMessage();
                // Example: a 60-character message gives UNK- followed by its first 50 characters,
                // while a message of exactly 50 characters is not clipped and takes the next
                // branch.
                if (!TextUtils.isEmpty(message) && message.length() > MAXCHARS_MESSAGE) {
                    error = UNMAPPED_ERRORS + "-" + message.substring(0, MAXCHARS_MESSAGE);
                } else if (!TextUtils.isEmpty(message)) {
                    error = UNMAPPED_ERRORS + "-" + message;
                } else {
                    // A null or empty message leaves just the bare prefix, with no hyphen.
                    error = UNMAPPED_ERRORS;
                }
            }
        } catch (Exception e) {
            error = "";
        }
        return error;
    }

}
