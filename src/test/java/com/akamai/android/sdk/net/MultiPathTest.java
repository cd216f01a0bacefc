package com.akamai.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.internal.SdkHost;
import com.akamai.android.sdk.util.AnaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A URL of url_list with use_multipath races the local and the secondary DNS path; the
 * secondary resolver is a DNS responder on 127.0.0.1 (port 53, where the resolver asks).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiPathTest {

    private NetHost host;
    private DatagramSocket dns;
    /**
     * Number of DNS queries received; the responder thread writes it and the test reads it.
     */
    private final AtomicInteger queries = new AtomicInteger();
    /** The AAAA records answered, 16 bytes each. */
    private volatile byte[][] aaaa = {};

    @Before
    public void setUp() throws Exception {
        host = new NetHost();
        dns = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
        Thread responder = new Thread(this::answer, "dns");
        // A daemon thread, so a responder still blocked in receive cannot keep the JVM alive.
        responder.setDaemon(true);
        responder.start();
    }

    @After
    public void tearDown() {
        dns.close();
        host.stop();
    }

    @Test
    public void racePicksPathAndKeepsWinnerForStickyTime() throws Exception {
        host.enable("use_multipath");
        AnaUtils.getSDKSharedPreferences(host.sdk).edit()
                .putString("url_list", "[\"/mp\"]").putString("dns", "127.0.0.1").putInt("stickyTime", 1).commit();
        host.replies.put("/mp", new NetHost.Reply(200, "raced"));
        String url = "http://localhost:" + host.http.getAddress().getPort() + "/mp";

        AkaURLConnection raced = (AkaURLConnection) NetHost.open(url);
        assertEquals("raced", NetHost.get(raced));
        assertTrue(raced.isUsingMultiPath());
        String path = host.requests.get(0).getFirst("Akamai-Multi-Path");
        // Akamai-Multi-Path names the path that carried the request, 1 or 2 depending on which
        // path won.
        assertTrue(path, "1".equals(path) || "2".equals(path));
        // At least one query reached the responder, so the secondary path ran.
        assertTrue(SdkHost.waitFor(() -> queries.get() > 0));
        // the winner is kept once the race has ended, which may be just after the response
        assertTrue(SdkHost.waitFor(() -> VocAccelerator.getInstance().getMultiPathHandler().getWinningIp("localhost") != null));
        AkaMultiPathHandler.WinnerIP winner = VocAccelerator.getInstance().getMultiPathHandler().getWinningIp("localhost");
        assertEquals("127.0.0.1", winner.ip);

        // within stickyTime: straight to the winner, no race
        assertEquals("raced", NetHost.get(NetHost.open(url)));
        assertNull(host.requests.get(1).getFirst("Akamai-Multi-Path"));
        // The request goes to the winner's address but keeps localhost as its Host header.
        assertEquals("localhost", host.requests.get(1).getFirst("Host"));

        // 1.1 s is past the stickyTime of 1, so the winner is gone and the next request races
        // again.
        Thread.sleep(1100);
        assertNull(VocAccelerator.getInstance().getMultiPathHandler().getWinningIp("localhost"));
        assertEquals("raced", NetHost.get(NetHost.open(url)));
        assertNotNull(host.requests.get(2).getFirst("Akamai-Multi-Path"));
    }

    /** A secondary-pass address that another request has claimed is passed over for the next one. */
    @Test
    public void claimedAddressIsPassedOver() throws Exception {
        host.enable();
        aaaa = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}};
        AkaURLConnection parent = (AkaURLConnection) NetHost.open(host.url("/mp").replace("127.0.0.1", "localhost"));
        parent.mIPTested = new HashSet<>(Arrays.asList("127.0.0.1", "0:0:0:0:0:0:0:2"));
        MultiPathRequest request = new MultiPathRequest(parent, MultiPathRequest.DNS_SECONDARY, "127.0.0.1", MultiPathRequest.TYPE_SECONDARY);
        request.run();
        // tried, and refused: nothing listens on ::1
        assertEquals("0:0:0:0:0:0:0:1", request.getEndServerIp());
    }

    /** Answers every A query with 127.0.0.1, every AAAA query with aaaa and every other query with no record. */
    private void answer() {
        // 512 bytes is the plain UDP DNS message limit; the buffer is reused for every query.
        byte[] buffer = new byte[512];
        while (!dns.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                // receive blocks until a query arrives; closing the socket in tearDown makes it
                // throw SocketException.
                dns.receive(query);
                queries.incrementAndGet();
                // The question starts after the 12-byte header; the loop skips each
                // length-prefixed label of the name until the zero byte that ends it.
                int end = 12;
                while (buffer[end] != 0) {
                    // For localhost, the name is a length byte of 9, nine letters and a zero, so
                    // end moves from 12 to 22, where the zero sits.
                    end += buffer[end] + 1;
                }
                // Skips the zero byte, the two-byte type and the two-byte class: for localhost,
                // end becomes 27 and the type is at 23 and 24.
                end += 5;
                // The type is taken from its low byte only when its high byte is zero; any larger
                // type counts as other and gets no record.
                int type = buffer[end - 4] == 0 ? buffer[end - 3] : 0;
                byte[][] records = (type == 1) ? new byte[][]{{127, 0, 0, 1}} : (type == 28) ? aaaa : new byte[0][];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The reply starts with the query's two-byte ID, so the resolver can match it to
                // its query.
                out.write(buffer, 0, 2);
                // Response flags, then the counts: one question, records.length answers, and no
                // authority or additional records.
                out.write(new byte[]{(byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) records.length, 0, 0, 0, 0});
                out.write(buffer, 12, end - 12);
                for (byte[] record : records) {
                    // Each answer refers to the question's name with a compression pointer to
                    // offset 12, repeats the type, gives class 1, a TTL of zero and the record
                    // length, and is followed by the address bytes.
                    out.write(new byte[]{(byte) 0xC0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 0, 0, (byte) record.length});
                    out.write(record);
                }
                dns.send(new DatagramPacket(out.toByteArray(), out.size(), query.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (Exception e) {
                // a malformed query gets no answer
            }
        }
    }
}
