/*
 * Tests reconnection. Lost connections come back under the same id, and the handler's
 * exceptionReconnecting decides whether to keep trying. Reconnector waits the Backoff delay minus
 * the time the handler spent, using a fake clock and a fake sleep.
 */
package com.calnolio.http.duplex;

import static com.calnolio.http.TestSocketServers.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.http.Backoff;
import com.calnolio.http.TestSocketServers;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.websocket.ExceptionHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ReconnectTest {

  @Test
  void reconnectsWithTheSameIdUntilTheHandlerGivesUp() throws Exception {
    BlockingQueue<Integer> failures = new LinkedBlockingQueue<>();
    ExceptionHandler exceptionHandler = new ExceptionHandler() {
      public void exceptionReadingMessages(Exception e) { }
      public void exceptionSendingMessages(Exception e) { }
      public boolean exceptionReconnecting(Exception e, ReconnectAttempt attempt) {
        failures.add(attempt.getFailureCount());
        // Returning false at the second failure makes each connection give up after two attempts.
        return attempt.getFailureCount() < 2;
      }
    };
    var server = new DuplexConnectionTest.Side();
    var first = new DuplexConnectionTest.Side();
    var second = new DuplexConnectionTest.Side();
    DuplexConnectionFactory factory = DuplexConnection.listen(server, DuplexConnectionTest.CONFIG);
    try (var ws = new TestSocketServers.Ws(id -> factory.createDuplexConnection(() -> id))) {
      for (var client : List.of(first, second)) {
        DuplexConnection.create("127.0.0.1", ws.getPort(), "duplex", false)
            .exceptionHandler(exceptionHandler).connect(client);
        // Waits until the server has registered each client before the next one connects.
        next(server.ids);
      }
      // Both lost at once by a close frame that is not a normal closure.
      ws.getConnections().forEach(c -> c.close(1001, "going away"));
      first.sender.sendMessage(new byte[] {7});
      second.sender.sendMessage(new byte[] {8});
      // Messages sent after the loss still arrive, 7 and 8 summing to 15 in either order.
      assertEquals(15, ((byte[]) next(server.events))[0] + ((byte[]) next(server.events))[0]);
      // No new id is reported, because the reconnect under the same id reaches the existing server
      // connection and onConnect does not run again.
      assertNull(server.ids.poll());

      // Every attempt refused, then the TCP connections closed without a close frame.
      ws.refuse = true;
      ws.getConnections().forEach(c -> c.closeConnection(1006, "dropped"));
      List<Object> counts = new ArrayList<>();
      for (int i = 0; i < 4; i++) counts.add(next(failures));
      counts.sort(null);
      // Each of the two clients reports failures 1 and 2, interleaved, so the counts are sorted
      // before comparing.
      assertEquals(List.of(1, 1, 2, 2), counts);
      // Nothing arrives within 300 ms because both handlers returned false at failure 2.
      assertNull(failures.poll(300, TimeUnit.MILLISECONDS));
    }
  }

  @Test
  void waitsTheExponentialBackoffLessTheHandlersTime() {
    Duration ms100 = Duration.ofMillis(100);
    // Rejected: a zero initial delay, a maximum below the initial delay, and a factor below 1.
    assertThrows(IllegalArgumentException.class, () -> Backoff.exponential(Duration.ZERO, ms100, 2));
    assertThrows(IllegalArgumentException.class, () -> Backoff.exponential(ms100, Duration.ofMillis(99), 2));
    assertThrows(IllegalArgumentException.class, () -> Backoff.exponential(ms100, ms100, 0.9));
    Backoff backoff = Backoff.exponential(ms100, Duration.ofMillis(300), 2);
    // The delay is capped at the maximum however many failures there have been.
    assertEquals(Duration.ofMillis(300), backoff.delayForFailure(10_000));

    // Each attempt takes 10 ms and each call of the handler 30 ms on this clock.
    long[] now = {0};
    int[] calls = {0};
    List<String> attempts = new ArrayList<>();
    List<Long> sleeps = new ArrayList<>();
    ExceptionHandler exceptionHandler = new ExceptionHandler() {
      public void exceptionReadingMessages(Exception e) { }
      public void exceptionSendingMessages(Exception e) { }
      public boolean exceptionReconnecting(Exception e, ReconnectAttempt a) {
        attempts.add(a.getFailureCount() + " " + a.getOutageDuration().toMillis() + " " + a.getNextDelay().toMillis());
        now[0] += 30_000_000;
        return true;
      }
    };
    DuplexConnection.ReconnectAction failThrice = () -> {
      now[0] += 10_000_000;
      if (++calls[0] < 4) throw new ClientException(ClientException.Reason.CONNECT_FAILED);
    };
    new Reconnector(exceptionHandler, backoff, () -> now[0], d -> {
      sleeps.add(d.toMillis());
      now[0] += d.toNanos();
    }).reconnectLoop(failThrice);
    // Trace: attempt 1 fails at 10 ms with a 100 ms delay; the handler runs until 40, so the sleep
    // is 70 and lasts until 110. Attempt 2 fails at 120 with a 200 ms delay, so the sleep is 170
    // and lasts until 320. Attempt 3 fails at 330 with 300, so the sleep is 270.
    assertEquals(List.of("1 10 100", "2 120 200", "3 330 300"), attempts);
    assertEquals(List.of(70L, 170L, 270L), sleeps);
    assertEquals(4, calls[0]);

    // An interrupt while waiting ends the loop and stays set.
    new Reconnector(exceptionHandler, backoff, () -> 0, d -> {
      throw new InterruptedException();
    }).reconnectLoop(() -> {
      throw new ClientException(ClientException.Reason.CONNECT_FAILED);
    });
    assertEquals(4, attempts.size());
    assertTrue(Thread.interrupted());
  }
}
