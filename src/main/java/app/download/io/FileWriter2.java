/*
 * Wraps one FileChannel and the descriptor it may have come from. A worker calls seek and then
 * write to place bytes at an absolute offset, flush to force them to storage and truncate to set
 * the final length. close releases both the channel and its source.
 */
package app.download.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes into a target file at a chosen position; opened by FileStore.
 */
public class FileWriter2 {

    private final FileChannel channel;
    /**
     * What the channel was opened from (a content descriptor), closed with it; may be null.
     */
    private final Closeable source;

    FileWriter2(FileChannel channel, Closeable source) {
        this.channel = channel;
        this.source = source;
    }

    /**
     * Moves the write position; a negative position is refused.
     */
    public void seek(long position) throws IOException, IllegalAccessException {
        if (position < 0) {
            throw new IllegalAccessException("negative file position: " + position);
        }
        channel.position(position);
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Wraps the caller's array without copying, so the array must not change until write
        // returns.
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, count);
        // FileChannel.write may take only part of the buffer. Looping until nothing remains writes
        // all count bytes and moves the position forward by count.
        while (data.hasRemaining()) {
            channel.write(data);
        }
    }

    /**
     * Makes what was written reach the storage.
     */
    public void flush() throws IOException {
        // Passing false forces the file's content to storage but not its metadata.
        channel.force(false);
    }

    public long getLength() throws IOException {
        return channel.size();
    }

    /**
     * Sets the file to exactly this length, cutting it or growing it (the new part reads as zeros).
     */
    public void truncate(long length) throws IOException {
        if (length < channel.size()) {
            channel.truncate(length);
        } else if (length > channel.size()) {
            // Writing one zero byte at length - 1 grows the file. For example, with a 100-byte
            // file and length 150, it writes at offset 149, and bytes 100 to 148 read as zeros.
            // This positioned write does not move the channel's position.
            channel.write(ByteBuffer.wrap(new byte[1]), length - 1);
        }
    }

    public void close() throws IOException {
        try {
            // The finally block closes the source even when closing the channel throws.
            channel.close();
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }
}
