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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * P4: a URL of url_list with use_multipath races the local and the secondary DNS path; the
 * secondary resolver is a DNS responder on 127.0.0.1 (port 53, where the resolver asks).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiPathTest {

    private NetHost host;
    private DatagramSocket dns;
    private final AtomicInteger queries = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        host = new NetHost();
        dns = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
        Thread responder = new Thread(this::answer, "dns");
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
        assertTrue(path, "1".equals(path) || "2".equals(path));
        assertTrue(SdkHost.waitFor(() -> queries.get() > 0));
        // the winner is kept once the race has ended, which may be just after the response
        assertTrue(SdkHost.waitFor(() -> VocAccelerator.getInstance().getMultiPathHandler().getWinningIp("localhost") != null));
        AkaMultiPathHandler.WinnerIP winner = VocAccelerator.getInstance().getMultiPathHandler().getWinningIp("localhost");
        assertEquals("127.0.0.1", winner.ip);

        // within stickyTime: straight to the winner, no race
        assertEquals("raced", NetHost.get(NetHost.open(url)));
        assertNull(host.requests.get(1).getFirst("Akamai-Multi-Path"));
        assertEquals("localhost", host.requests.get(1).getFirst("Host"));

        Thread.sleep(1100);
        assertNull(VocAccelerator.getInstance().getMultiPathHandler().getWinningIp("localhost"));
        assertEquals("raced", NetHost.get(NetHost.open(url)));
        assertNotNull(host.requests.get(2).getFirst("Akamai-Multi-Path"));
    }

    /** Answers every A query with 127.0.0.1 and every other query with no record. */
    private void answer() {
        byte[] buffer = new byte[512];
        while (!dns.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                dns.receive(query);
                queries.incrementAndGet();
                int end = 12;
                while (buffer[end] != 0) {
                    end += buffer[end] + 1;
                }
                end += 5;
                boolean typeA = buffer[end - 4] == 0 && buffer[end - 3] == 1;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(buffer, 0, 2);
                out.write(new byte[]{(byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) (typeA ? 1 : 0), 0, 0, 0, 0});
                out.write(buffer, 12, end - 12);
                if (typeA) {
                    out.write(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 0, 0, 4, 127, 0, 0, 1});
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
