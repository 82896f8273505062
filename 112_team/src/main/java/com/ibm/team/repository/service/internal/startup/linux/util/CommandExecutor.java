package com.ibm.team.repository.service.internal.startup.linux.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command of the operating system and gives its output.
 */
public class CommandExecutor {

    private static final long TIMEOUT_SECONDS = 30;

    /**
     * Runs the command (program and arguments) and waits for it, at most 30 seconds.
     * 
     * @return what the command wrote (standard output and error), trimmed
     * @throws CommandExecutionFailedException when the command cannot be started, does not end in
     *             time or ends with a status other than 0
     */
    public String execute(String... command) throws CommandExecutionFailedException {
        Process process;
        try {
            // Error output is merged into standard output, so one reader drains both and the
            // command cannot block on a full error pipe.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new CommandExecutionFailedException("The command " + String.join(" ", command) + " could not be started", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            // Closing the command's input tells it that no input will come, so a command reading
            // standard input does not wait until the timeout.
            process.getOutputStream().close();
            final InputStream in = process.getInputStream();
            final String[] result = new String[1];
            final IOException[] failure = new IOException[1];
            // The output is read on another thread while waiting, because a command that fills the
            // pipe buffer would block and never end before the timeout.
            Thread reader = new Thread(() -> {
                try {
                    result[0] = read(in);
                } catch (IOException e) {
                    failure[0] = e;
                }
            });
            // As a daemon, a reader left blocked on the stream does not keep the JVM running.
            reader.setDaemon(true);
            reader.start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Destroying the process closes its output, so the reader thread then sees the end
                // of the stream.
                process.destroy();
                throw new CommandExecutionFailedException("The command " + String.join(" ", command) + " did not end in time"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // join makes the reader's result and failure visible here. The reader ends once the
            // command's output is closed.
            reader.join();
            if (failure[0] != null) {
                throw failure[0];
            }
            String output = result[0];
            if (process.exitValue() != 0) {
                throw new CommandExecutionFailedException("The command " + String.join(" ", command) + " failed with status " //$NON-NLS-1$ //$NON-NLS-2$
                        + process.exitValue() + ": " + output); //$NON-NLS-1$
            }
            return output;
        } catch (IOException e) {
            throw new CommandExecutionFailedException("The output of the command " + String.join(" ", command) + " could not be read", e); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see the interruption.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new CommandExecutionFailedException("Interrupted while waiting for the command " + String.join(" ", command), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int r;
        while ((r = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, r);
        }
        // The output is decoded with the platform default charset.
        return new String(bytes.toByteArray(), Charset.defaultCharset()).trim();
    }
}
