/*
 * Reads a file through the caller's byte array: raw input is loaded in chunks of up to 30000 bytes
 * at index 30000 and up, and decoded lines, CSV fields and fixed-length strings are assembled from
 * index 0. readByte hands out positions in that array, and every reader method builds on it. Each
 * result therefore reuses the low part of the array, which the next read overwrites. fileExists is
 * a separate static check, and close releases the stream and connection.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** バッファリングしてファイルを読む */
final public class FileReader {

    /** ファイルの存在をチェックする */
    final static public boolean fileExists(String fileName) {
        FileConnection file = null;
        boolean exists = false;
        // Any exception while opening or checking counts as absent, and the connection is closed
        // either way.
        try {
            file = (FileConnection) Connector.open(fileName, Connector.READ);
            if (file.exists()) {
                exists = true;
            }
        } catch (Exception ignored) {
        } finally {
            /* In any case of success/fail, always close */
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception ignored) {
            }
        }
        return exists;
    }

    public FileReader(byte[] resultBuffer, String filePath) throws Exception {
        buffer = resultBuffer;
        file = (FileConnection) Connector.open(filePath, Connector.READ);
        if (!file.exists()) {
            // The connection is closed before throwing, so a caller that gets the exception has
            // nothing to release.
            file.close();
            throw new IOException();
        }
        inputStream = file.openInputStream();
    }

    /** ファイルを閉じる(ignore error) */
    final public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
        }
    }

    /** 1バイト読む(バッファ内の位置を返す) */
    final private int readByte() throws Exception {
        // Refills only when the chunk is used up, and a read of 0 or -1 bytes is treated as end of
        // input.
        if (buffer_remaining == 0) {
            /* バッファを補充 */
            buffer_remaining = readInto(buffer, 30000, 30000);
            if (buffer_remaining <= 0) {
                return -1;
            }
            // Raw input always occupies index 30000 and up, which keeps it apart from tokens built
            // at the front of the array.
            buffer_base = 30000;
        }
        buffer_remaining--;
        return buffer_base++;
    }

    /** 1行または1項目を読む */
    final private String readToken(boolean isCsv) throws Exception {
        int bufIdx = 0;
        int c;
        while (true) {
            c = readByte();
            // End of input returns null even if some bytes of the token were already collected.
            if (c < 0) {
                return null;
            } /* eof */
            byte b = buffer[c];
            // A CR swallows the following byte, as in a CRLF pair; a lone LF also ends the line.
            if (b == 13) { /* cr */
                readByte();
                break;
            } else if (b == 10) { /* lf */
                break;
            }
            if (isCsv) {
                if (b == ',') {
                    break;
                }
            }
            if (isShiftJisLead(b)) { /* バイト数が2バイトの場合 */
                buffer[bufIdx++] = b;
                c = readByte();
                if (c < 0) {
                    return null;
                } /* 2バイト目を読む */
            }
            buffer[bufIdx++] = b;
        }
        // An empty line or empty CSV field also returns null, so a caller can't tell it apart from
        // end of file.
        if (bufIdx == 0) {
            return null; /* 空行の場合 */
        }
        return new String(buffer, 0, bufIdx);
    }

    /**
     * @return Shift_JISコードの開始バイトである場合true
     */
    static private boolean isShiftJisLead(byte b) {
        if ((0x81 <= b && b <= 0x9F) || (0xE0 <= b && b <= 0xEF)) {
            return true;
        }
        return false;
    }

    public String readLine() throws Exception {
        return readToken(false);
    }

    public String readField() throws Exception {
        return readToken(true);
    }

    /** CSVの1列の数値を読む */
    public int readIntField() throws Exception {
        String token = readToken(true);
        if (token == null) {
            // -999 marks a missing field, and a non-numeric token throws NumberFormatException
            // from parseInt.
            return -999;
        }
        return Integer.parseInt(token);
    }

    /** CSVの1列の色(16進)を読む */
    public int readColorField() throws Exception {
        String token = readToken(true);
        if (token == null) {
            return 0x808080;
        }
        // The six hex digits are read in blue-green-red order: for example, "0000FF" gives r=0xFF,
        // g=0, b=0 and returns 0xFF0000.
        int r = Integer.parseInt(token.substring(4, 6), 16);
        int g = Integer.parseInt(token.substring(2, 4), 16);
        int b = Integer.parseInt(token.substring(0, 2), 16);
        return r * 65536 + g * 256 + b;
    }

    /** CSVの項目を指定数だけ読み飛ばす */
    public void skipFields(int fieldCount) throws Exception {
        for (int k = 0; k < fieldCount; k++) {
            readToken(true);
        }
    }

    /** 4バイトの整数を読む */
    public int readInt() throws Exception {
        // Big-endian: bytes 00 00 01 02 give 258. An early end returns -1, which is also the value
        // of bytes FF FF FF FF.
        int result = 0;
        for (int k = 0; k < 4; k++) {
            result = result << 8;
            int c = readByte();
            if (c < 0) {
                return -1;
            }
            result += buffer[c] & 0xFF;
        }
        return result;
    }

    /** 2バイトの整数を読む */
    public int readInt16() throws Exception {
        // Big-endian 16-bit value from 0 to 65535, or -1 if input ends first.
        int result = 0;
        for (int k = 0; k < 2; k++) {
            result = result << 8;
            int c = readByte();
            if (c < 0) {
                return -1;
            }
            result += buffer[c] & 0xFF;
        }
        return result;
    }

    /**
     * 固定長の文字列を読む
     * @param length 読むべきバイト数
     */
    public String readFixedString(int length) throws Exception {
        int effectiveLength = 0;
        for (int k = 0; k < length; k++) {
            // At end of input readByte returns -1, and buffer[-1] throws
            // ArrayIndexOutOfBoundsException, which is what ends the record loops in SearchForm.
            byte b = buffer[readByte()];
            buffer[k] = b;
            // A name "ab" followed by 38 zero bytes yields a 2-byte string, decoded with the
            // platform default encoding.
            if (b != 0) {
                effectiveLength++; /* 0埋めの余分な分がある場合は無視 */
            }
        }
        return new String(buffer, 0, effectiveLength);
    }

    public byte[] readBytes(byte[] byteBuffer, int length) throws Exception {
        for (int k = 0; k < length; k++) {
            // byteBuffer may be the shared array itself, since copies land below index 30000 while
            // input is taken from 30000 up, as long as length stays under 30000.
            byteBuffer[k] = buffer[readByte()];
        }
        return buffer;
    }

    private byte[] buffer;
    private int buffer_base;
    /**
     * buffer_remaining counts the unread bytes of the current chunk, and buffer_base is the index
     * of the next one.
     */
    private int buffer_remaining = 0;

    private int readInto(byte[] buffer, int offset, int length) throws Exception {
        if (inputStream == null) {
            // Without a stream this reports 0 bytes, which readByte treats as end of input.
            return 0;
        }
        return inputStream.read(buffer, offset, length);
    }

    private FileConnection file = null;
    private InputStream inputStream = null;
}
