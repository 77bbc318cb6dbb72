/*
 * Encodes strings as Shift_JIS and writes them to a file through a staging area in the caller's
 * byte array, at indices 30000 to 59999. The constructor creates the file or empties it and opens
 * an output stream. writeInt and writeString feed bytes one at a time, and finish must be called
 * last to write the leftover bytes and close the stream and connection.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** バッファリングしてファイルに書き込む */
public final class BufferedFileWriter {
    /**
     * resultBuffer must hold at least 60000 bytes, because bytes are staged from index 30000 up;
     * the lower 30000 bytes are left for the caller.
     */
    public BufferedFileWriter(byte[] resultBuffer, String fileName) throws IOException {
        buffer = resultBuffer;
        file = (FileConnection) Connector.open(fileName);
        if (!file.exists()) {
            file.create();
        } else {
            // An existing file is cut to zero length, so each writer replaces the old contents.
            file.truncate(0);
        }
        fileOutput = file.openOutputStream();
    }

    /** ファイルを閉じる(ignore error) */
    final public void finish() {
        try {
            // Flushing before closing is what writes the final partial block; errors from either
            // step are swallowed, so a failed write is not reported.
            flushBuffer();
            closeStreams();
        } catch (Exception e) {
        }
    }

    final public void writeInt(int value) throws Exception {
        writeString(Integer.toString(value));
    }

    final public void writeString(String text) throws Exception {
        if (text == null) {
            // A null string writes nothing.
            text = "";
        }
        byte[] buf = text.getBytes("Shift_JIS");
        for (int k = 0; k < buf.length; k++) {
            writeByte(buf[k]);
        }
    }

    private void flushBuffer() throws Exception {
        /* 溜まったデータを一気に書く */
        writeBytes(buffer, 30000, bufferCount);
        // Resetting both counters makes the next byte land at index 30000 again.
        bufferCount = 0;
        bufferPos = 30000;
    }

    private void writeByte(byte b) throws Exception {
        // The flush happens only when the area is full, so bufferPos never passes 59999; for
        // example, the 30001st byte first writes indices 30000 to 59999.
        if (bufferCount == 30000) {
            flushBuffer();
        }
        buffer[bufferPos++] = b;
        bufferCount++;
    }

    private void closeStreams() throws Exception {
        if (fileOutput != null) {
            fileOutput.close();
        }
        if (file != null) {
            file.close();
        }
    }

    private void writeBytes(byte[] buffer, int startIndex, int byteCount) throws Exception {
        // Without an open stream the bytes are dropped silently.
        if (fileOutput == null) {
            return;
        }
        fileOutput.write(buffer, startIndex, byteCount);
    }

    private FileConnection file = null;
    private OutputStream fileOutput = null;

    private byte[] buffer;
    private int bufferCount;
    private int bufferPos;

    {
        bufferCount = 0;
        bufferPos = 30000;
    }
}
