package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drains a stream, such as a child process's output, on its own thread so that the writer never
 * blocks on a full pipe.
 */
public class StreamReaderThread extends Thread {
    private static final Logger log = Logger.getLogger(StreamReaderThread.class.getName());

    private final InputStream in;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public StreamReaderThread(InputStream in) {
        super("StreamReader");
        this.in = in;
        setDaemon(true);
    }

    public void run() {
        try {
            IOUtils.writeInputToOutput(in, output, 4096);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read stream", e);
        }
    }

    /**
     * All bytes of the stream; waits until the stream has been read to its end.
     */
    public byte[] getOutput() {
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return output.toByteArray();
    }
}
