/*
 * Tests RequestSender's ordering and repeat rules, and that SurveyResponse reads an undecryptable
 * payload as none. Blockable is a Request whose isBlocked answer the test can change between calls
 * to next, so one queue can be observed both held and released. The decryption test serves a fixed
 * body from a loopback HttpServer.
 */
package com.fenlania.internal.network;

import com.fenlania.internal.sync.Request;
import com.fenlania.internal.sync.VersionRequest;
import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    /**
     * isBlocked reads the field on every call, so clearing it later releases the request without
     * sending it again.
     */
    static class Blockable extends Request {
        boolean blocked;

        Blockable(String name, boolean blocked) {
            super(name, "test", null);
            this.blocked = blocked;
        }

        @Override
        public void addParameters() {
        }

        @Override
        public boolean isBlocked() {
            return blocked;
        }
    }

    @Test
    public void blockedRequestHoldsThoseBehindItButNotIndependentOnes() throws Exception {
        RequestSender sender = new RequestSender();
        Blockable first = new Blockable("first", true);
        Blockable second = new Blockable("second", false);
        VersionRequest independent = new VersionRequest(null);
        sender.send(first);
        sender.send(second);
        sender.send(independent);
        // first is blocked and second waits behind it, so next hands out the VersionRequest, which
        // is not held by them.
        assertSame(independent, sender.next());

        // With the interrupt flag set, a next that finds nothing free throws InterruptedException
        // instead of waiting forever; the catch lets the test go on.
        Thread.currentThread().interrupt();
        try {
            sender.next();
        } catch (InterruptedException e) {
            // nothing was free to send: second waits behind the blocked first
        }
        // Once unblocked, first comes out and then second, in the order they were sent.
        first.blocked = false;
        assertSame(first, sender.next());
        assertSame(second, sender.next());
    }

    @Test
    public void onlyRepeatableRequestsAreSentAgain() throws Exception {
        RequestSender sender = new RequestSender();
        Blockable once = new Blockable("once", false);
        Blockable rewards = new Blockable("rewards", false);
        rewards.setRepeatable(true);
        // once is taken, so sending it again is ignored and next returns rewards; rewards is
        // repeatable, so each send queues it again.
        sender.send(once);
        assertSame(once, sender.next());
        sender.send(once);
        sender.send(rewards);
        assertSame(rewards, sender.next());
        sender.send(rewards);
        assertSame(rewards, sender.next());
    }

    @Test
    public void payloadThatFailsToDecryptReadsAsNone() throws Exception {
        // Encrypted in JNCryptor's AES-256 format under a password the response does not use, so
        // decryption fails.
        byte[] encrypted = new AES256JNCryptor(10000).encryptData("{\"id\":\"x\"}".getBytes(), "another password".toCharArray());
        String body = "{\"response_payload\":\"" + Base64.getEncoder().encodeToString(encrypted) + "\"}";
        // Port 0 lets the system pick a free loopback port; every request gets the same body with
        // status 200.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // body is all ASCII (JSON and Base64), so its length equals its byte count.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        try {
            SurveyResponse response = new SurveyResponse(new VersionRequest(null),
                    HttpRequest.get("http://127.0.0.1:" + server.getAddress().getPort() + "/versions"));
            // The response still counts as valid with status 200; only the payload reads as null.
            assertTrue(response.isValid());
            assertEquals(200, response.getStatusCode());
            assertNull(response.getPayload());
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }
}
