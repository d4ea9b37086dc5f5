/*
 * Tests AsyncTCPClient against a ServerSocket on a free loopback port, checking both the bytes on
 * the wire and the lines the client prints. setUp swaps System.out for a capturing stream and
 * tearDown restores it, so every test reads the client's true/false reports from printed. Tests
 * that receive data look for new time-named files in the working directory. Because the client
 * works asynchronously, tests poll with waitFor instead of asserting at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/// <summary>
/// Runs the client against a ServerSocket on a free loopback port; the working directory is target/.
/// </summary>
public class AsyncTCPClientTest {

    /**
     * Holds everything printed during a test; printedLines compares its whole content, so an extra
     * report fails a match.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Saved before setUp replaces System.out, so tearDown can put it back.
     */
    private final PrintStream console = System.out;
    private ServerSocket server;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, with a backlog of 50, bound to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Limits each accept to 5 s, so a client that never connects throws instead of hanging.
        server.setSoTimeout(5000);
        // Autoflush pushes each println into printed at once, so polling sees it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() throws IOException {
        System.setOut(console);
        server.close();
    }

    private Socket accept() throws IOException {
        Socket peer = server.accept();
        // Reads from the peer also give up after 5 s.
        peer.setSoTimeout(5000);
        return peer;
    }

    /// <summary>
    /// What the client printed, one line a report.
    /// </summary>
    private boolean printedLines(String... lines) {
        // Exact match: printedLines("true", "true") needs "true", separator, "true", separator and
        // nothing more.
        return printed.toString().equals(String.join(System.lineSeparator(), lines) + System.lineSeparator());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about 5 s in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checks once more so a condition that never held fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /// <summary>
    /// Files in the working directory named by the time, as the client names what it receives.
    /// </summary>
    private static List<String> timeNamedFiles() {
        List<String> names = new ArrayList<String>();
        for (String name : new File(".").list()) {
            // Four digits then five groups of a dash and two digits, six fields in all.
            if (name.matches("\\d{4}(-\\d{2}){5}")) {
                names.add(name);
            }
        }
        return names;
    }

    /// <summary>
    /// Closes the server, connects to its port and waits for the refused connect's report.
    /// </summary>
    private AsyncTCPClient refusedConnect() throws Exception {
        int port = server.getLocalPort();
        // Nothing listens on the port after this, so the client's connect is refused.
        server.close();
        AsyncTCPClient client = new AsyncTCPClient();
        client.Connect("127.0.0.1", port);
        waitFor(() -> printedLines("false"));
        return client;
    }

    @Test
    public void mainConnectsAndSendsTheFrame() throws Exception {
        AsyncTCPClient.main(new String[] {"127.0.0.1", String.valueOf(server.getLocalPort())});
        try (Socket peer = accept()) {
            // The test expects a 540-byte frame and checks only its first five and last four
            // bytes.
            byte[] frame = new byte[540];
            new DataInputStream(peer.getInputStream()).readFully(frame);
            assertArrayEquals(new byte[] {0x61, 0, 0, 0, 1}, Arrays.copyOfRange(frame, 0, 5));
            assertArrayEquals(new byte[] {1, 0, 3, 0}, Arrays.copyOfRange(frame, 536, 540));
            waitFor(() -> printedLines("true", "true"));
            // No bytes beyond the 540 have arrived by the time both reports are printed.
            assertEquals(0, peer.getInputStream().available());
        }
    }

    @Test
    public void receivesEveryChunkIntoOneFileUntilThePeerCloses() throws Exception {
        // Snapshot first so files left by earlier runs are not counted.
        List<String> before = timeNamedFiles();
        AsyncTCPClient client = new AsyncTCPClient();
        client.Connect("127.0.0.1", server.getLocalPort());
        try (Socket peer = accept()) {
            OutputStream toClient = peer.getOutputStream();
            toClient.write("first chunk;".getBytes());
            // The pause keeps the two writes apart, so they tend to reach the client as separate
            // reads.
            Thread.sleep(300);
            toClient.write("second chunk".getBytes());
            Thread.sleep(300);
        }
        List<String> written = timeNamedFiles();
        written.removeAll(before);
        assertEquals(1, written.size());
        File file = new File(written.get(0));
        // 24 is the 12 bytes of "first chunk;" plus the 12 of "second chunk".
        waitFor(() -> file.length() >= 24);
        // The close is seen after this wait; it must add nothing to the file, and it closes the channel.
        Thread.sleep(300);
        assertEquals("first chunk;second chunk", new String(Files.readAllBytes(file.toPath())));
        assertFalse(client.IsConnected());
    }

    @Test
    public void aResetByThePeerClosesTheChannel() throws Exception {
        AsyncTCPClient client = new AsyncTCPClient();
        client.Connect("127.0.0.1", server.getLocalPort());
        Socket peer = accept();
        waitFor(() -> printedLines("true"));
        // A linger time of 0 makes close send a reset rather than a normal close.
        peer.setSoLinger(true, 0);
        peer.close();
        waitFor(() -> !client.IsConnected());
    }

    @Test
    public void refusedConnectReportsFalseAndSendThenReportsFalse() throws Exception {
        AsyncTCPClient client = refusedConnect();
        assertFalse(client.IsConnected());
        client.SendData("lost".getBytes());
        waitFor(() -> printedLines("false", "false"));
    }

    @Test
    public void connectAgainAfterARefusedConnectSendsOnTheNewConnection() throws Exception {
        AsyncTCPClient client = refusedConnect();
        // Rebinds the port the client stored, so the no-argument Connect reaches the new server.
        server = new ServerSocket(client.GetIPPort(), 50, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        client.Connect();
        try (Socket peer = accept()) {
            waitFor(() -> printedLines("false", "true"));
            assertTrue(client.IsConnected());
            client.SendData("again".getBytes());
            byte[] received = new byte[5];
            new DataInputStream(peer.getInputStream()).readFully(received);
            assertEquals("again", new String(received));
            // The third report follows the send on the new connection.
            waitFor(() -> printedLines("false", "true", "true"));
        }
    }
}
