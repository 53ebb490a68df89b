package gg.miletec.launcher.launch;

import gg.miletec.launcher.log.Logs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a running game {@link Process}: streams its output into a log writer
 * and an optional line consumer, and exposes liveness / exit-code / kill hooks.
 */
public final class GameProcess {

    private static final Logger LOG = LoggerFactory.getLogger(GameProcess.class);

    private final Process process;
    private final CompletableFuture<Integer> exit = new CompletableFuture<>();
    private final Thread pump;

    GameProcess(Process process, Writer logWriter, Consumer<String> lineConsumer) {
        this.process = process;
        this.pump = new Thread(() -> pumpOutput(logWriter, lineConsumer), "ragnarok-game-output");
        // A daemon thread, so a pump blocked on the pipe cannot keep the launcher JVM alive.
        this.pump.setDaemon(true);
        this.pump.start();
        // Completes from the process exit, independently of the pump, so output may still be
        // draining when onExit() fires.
        process.onExit().whenComplete((p, err) -> {
            // p is null only when the exit stage failed, and then the reported code is -1.
            int code = p != null ? p.exitValue() : -1;
            Logs.get().info("Game process exited with code " + code);
            exit.complete(code);
        });
    }

    /** Completes with the exit code when the game process ends. */
    public CompletableFuture<Integer> onExit() {
        return exit;
    }

    public Process raw() {
        return process;
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    public long pid() {
        try {
            return process.pid();
        } catch (UnsupportedOperationException ex) {
            // Returns -1 on platforms where a pid is unavailable.
            return -1;
        }
    }

    /** Ask the game to terminate; force it if it is still running after 5 seconds. */
    public void kill() {
        process.destroy();
        try {
            // This blocks the caller for up to 5 seconds.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored, then the process is killed forcibly without waiting.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
    }

    /**
     * Pump the process's stdout into the log writer and the line consumer, one
     * line at a time, until the process closes the pipe; then close the writer.
     */
    private void pumpOutput(Writer logWriter, Consumer<String> lineConsumer) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // readLine returns null only once the process closes its stdout.
            while ((line = r.readLine()) != null) {
                if (logWriter != null) {
                    try {
                        logWriter.write(line);
                        logWriter.write(System.lineSeparator());
                        logWriter.flush();
                    } catch (IOException ignored) {
                        // log file unwritable - keep draining so the game can't block
                    }
                }
                if (lineConsumer != null) {
                    try {
                        lineConsumer.accept(line);
                    } catch (RuntimeException ignored) {
                        // a buggy console listener must not kill the drain loop
                    }
                }
            }
        } catch (IOException ex) {
            LOG.debug("Output pump ended: {}", ex.getMessage());
        } finally {
            if (logWriter != null) {
                try {
                    // The pump owns the writer once it is passed in, and closes it however the
                    // loop ends.
                    logWriter.close();
                } catch (IOException ignored) {
                    // best-effort close
                }
            }
        }
    }
}
