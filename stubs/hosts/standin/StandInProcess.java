// Runs the host stand-ins (StandIns) as a separate plain JVM (their TLS server does not work inside a
// Robolectric JVM), for tests and the start command. Keeps the child's stdout lines (its records:
// "put ...", "alarm ...", "mail ...") for reading; standin.* system properties are passed on.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StandInProcess {
    private Process process;
    private final List<String> lines = new ArrayList<>();

    /** Starts StandIns with the given arguments (data file) and waits until it is ready. */
    public StandInProcess(String... args) throws IOException, InterruptedException {
        // a child that stays silent past the wait (seen once on a loaded machine) is ended and started once more
        if (!start(args) && !start(args)) {
            throw new IllegalStateException("stand-ins did not start: " + lines());
        }
    }

    private boolean start(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("standin.")) cmd.add("-D" + key + "=" + System.getProperty(key));
        }
        cmd.add(StandIns.class.getName());
        cmd.addAll(Arrays.asList(args));
        Process child = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        process = child;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the child has gone
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (await("stand-ins ready", 60000) != null) return true;
        child.destroyForcibly().waitFor();
        return false;
    }

    /** All stdout lines of the child so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Waits up to millis for a line starting with prefix and returns it, or null. */
    public String await(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) return line;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive()) return null;
                lines.wait(Math.min(left, 500));
            }
        }
    }

    /** Closes the child's stdin (it stops), and ends it if it has not stopped within 5 s; its ports are free after. */
    public void stop() throws IOException, InterruptedException {
        process.getOutputStream().close();
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
