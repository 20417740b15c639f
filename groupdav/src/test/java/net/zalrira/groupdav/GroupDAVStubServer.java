/*
 * Launches the GroupDAV stub as a separate java process that runs the single source file
 * GroupDAVStub.java with a chosen port and data directory. The constructor waits for the first
 * output line before returning and then drains the rest in the background. Tests use url() to
 * reach the server and must call stop() to end the process.
 */
package net.zalrira.groupdav;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Runs the GroupDAV stand-in (stubs/groupdav) as a child process on a free
 * loopback port, with its seed.
 */
public class GroupDAVStubServer {

    private final Process process;
    public final int port;

    public GroupDAVStubServer() throws Exception {
        // Binding port 0 lets the system pick a free port; the probe is closed so that the child
        // can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        File stubs = new File("../stubs/groupdav");
        // The java launcher runs a .java file directly from source; both paths are relative to the
        // working directory, and stderr is merged into stdout.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(stubs, "GroupDAVStub.java").getPath(), "" + port, new File(stubs, "data").getPath())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // the first line says that it listens
        String first = out.readLine();
        // readLine blocks until the child prints or exits; null or a line without the port means
        // startup failed.
        if (first == null || !first.contains("" + port)) {
            throw new IllegalStateException("The GroupDAV stand-in did not start: " + first);
        }
        // Keeps reading so the child never stalls on a full output pipe; as a daemon thread, it
        // does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        // Ends the child process, after which the drain thread's stream ends too.
        process.destroy();
    }
}
