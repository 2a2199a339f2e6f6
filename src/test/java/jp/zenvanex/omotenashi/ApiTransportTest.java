/*
 * The real SDK runs under Robolectric against local servers, and listener results are collected in
 * a thread-safe list. OMOTENASHI_API_URL in the shadowed manifest is pointed at one of three
 * targets: the stub, a server that answers 404 with no body, or a socket that accepts connections
 * but never answers, which makes requests time out. RetryQueue is a process-wide singleton, so the
 * timeout tests check its count after each step.
 */
package jp.zenvanex.omotenashi;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jp.zenvanex.omotenashi.apistub.ApiServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API transport: requests POSTed in the background, waiting for the IDs, retried after timeouts. */
@RunWith(RobolectricTestRunner.class)
public class ApiTransportTest {

    private final List<Boolean> results = new CopyOnWriteArrayList<>();

    @Test
    public void pushRequestsWaitForTheAppViewerId() throws Exception {
        // Port 0 lets the system pick a free port.
        ApiServerStub server = new ApiServerStub().start(0);
        HostApp.metaData().putString("OMOTENASHI_API_URL", server.url());
        Omotenashi.initialize(HostApp.app());
        // The request is sent right after initialize, before any conversion answer arrives. Both
        // the true result and the stub recording pushEnabled as false under the stored AppViewerID
        // are checked.
        Omotenashi.sendIsEnablePush(false, false, results::add);

        HostApp.await(() -> !results.isEmpty());
        server.stop();
        assertEquals(Collections.singletonList(true), results);
        assertEquals(Boolean.FALSE, server.device(HostApp.appViewerId()).pushEnabled);
    }

    @Test
    public void errorStatusWithoutABodyIsReportedAsAFailure() throws Exception {
        // The stub is started and stopped only to store an AppViewerID. As a result, the later
        // initialize sends no conversion and the request goes straight to the 404 server.
        HostApp.start().stop();
        HttpServer missing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        missing.createContext("/", exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        missing.start();
        try {
            HostApp.metaData().putString("OMOTENASHI_API_URL", "http://localhost:" + missing.getAddress().getPort() + "/api");
            Omotenashi.initialize(HostApp.app());
            Omotenashi.sendIsEnablePush(true, false, results::add);
            HostApp.await(() -> !results.isEmpty());
        } finally {
            missing.stop(0);
        }
        assertEquals(Collections.singletonList(false), results);
    }

    @Test
    public void timedOutRequestIsQueuedAndReplayedAfterTheNextOne() throws Exception {
        ApiServerStub server = HostApp.start();
        int port = server.port();
        server.stop();
        // A plain socket is bound on the stub's old port. Its backlog of 50 accepts the connection
        // but nothing ever reads it, so the token request times out.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            Omotenashi.sendUidAndToken("token-1", "JP", false, results::add);
            HostApp.await(() -> !results.isEmpty());
        }
        // The timeout is reported as false, and the request is queued exactly once.
        assertEquals(Collections.singletonList(false), results);
        assertEquals(1, RetryQueue.getInstance().count());

        // The stub restarts on the same port, because the queued copy keeps its old URL.
        server.start(port);
        Omotenashi.sendIsEnablePush(true, false, results::add);
        // The test waits until the stub has recorded the token, which can only come from the
        // replayed request.
        HostApp.await(() -> "token-1".equals(server.device(HostApp.appViewerId()).token));
        server.stop();
        assertEquals(0, RetryQueue.getInstance().count());
    }

    @Test
    public void aRequestIsRetriedAtMostFiveTimes() throws Exception {
        ApiServerStub server = HostApp.start();
        AtomicInteger connections = new AtomicInteger();
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepted sockets are counted but never read. The loop ends when the try block closes
            // the socket and accept throws.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket ignored = silent.accept();
                        connections.incrementAndGet();
                    }
                } catch (Exception closed) {
                }
            }).start();
            HostApp.metaData().putString("OMOTENASHI_API_URL", "http://localhost:" + silent.getLocalPort() + "/api");
            // The first token request times out here and is queued with retry count 1.
            Omotenashi.initialize(HostApp.app());
            Omotenashi.sendUidAndToken("token-1", "JP", false, results::add);
            HostApp.await(() -> RetryQueue.getInstance().count() == 1);

            HostApp.metaData().putString("OMOTENASHI_API_URL", server.url());
            // Re-initializing only changes where new requests go. The queued copy still targets
            // the silent socket.
            Omotenashi.initialize(HostApp.app());
            // Each new request causes one replay to the silent socket. One first attempt plus five
            // replays gives 6 connections. The fifth replay, sent with count 5, is not queued
            // again.
            for (int retry = 1; retry <= 5; retry++) {
                final int expected = retry + 1;
                Omotenashi.sendIsEnablePush(true, false, results::add);
                HostApp.await(() -> connections.get() == expected);
                HostApp.await(() -> RetryQueue.getInstance().count() == (expected < 6 ? 1 : 0));
            }
            // The pause shows that no further replay happens once the queue is empty.
            Thread.sleep(1500);
            assertEquals(0, RetryQueue.getInstance().count());
            assertEquals(6, connections.get());
        } finally {
            server.stop();
        }
    }
}
