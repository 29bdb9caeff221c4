/*
 * Wraps a socket input stream with a 5 KB buffer so text lines and raw bytes can be read from one
 * stream without losing data. readLine decodes each line as UTF-8 from the buffer, and the read
 * overloads hand out buffered bytes before fetching more. index counts every byte delivered, which
 * MyRequest uses to measure how many bytes a header section took.
 */
package com.quavilin.eshare.handle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ReaderStream extends InputStream {

    /**
     * bytesLength is the number of valid bytes in this buffer and becomes -1 once the wrapped
     * stream ends; bytesIndex is the next unread position.
     */
    private byte[] bytes = new byte[1024 * 5];
    private int bytesLength;
    private int bytesIndex;
    private InputStream in;
    private int index = 0;

    public ReaderStream(InputStream in) {
        this.in = in;
    }


    @Override
    public int read() throws IOException {
        int value;
        // When the buffer is empty this reads one byte straight from the wrapped stream instead of
        // refilling the buffer.
        if (bytesIndex < bytesLength) {
            value = bytes[bytesIndex] & 0xff;
            bytesIndex++;
        } else {
            value = in.read();
        }
        if (value != -1) {
            index++;
        }
        return value;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = -1;
        // The buffer is refilled only when it is empty, so a call may return fewer bytes than len,
        // and never more than one buffer's worth.
        if (bytesIndex >= bytesLength) {
            readBytes();
            // After -1 readBytes never reads again, so every later call also returns -1.
            if (bytesLength == -1) {  //到文件尾了
                return result;
            }
        }
        int bIndex = off;
        int srcIndex = bytesIndex;
        while (srcIndex < bytesLength && bIndex < off + len) {
            b[bIndex++] = bytes[srcIndex++];
            bytesIndex++;
        }
        // Keeps index equal to the total bytes delivered, matching the single-byte read and
        // readLine.
        index += bIndex - off;
        return bIndex - off;
    }

    /**
     * Drops carriage returns, ends at a newline, and returns a final line without a newline as is;
     * bytes are decoded only after the whole line is collected, so a multibyte character split
     * across a refill stays intact.
     */
    public String readLine() throws IOException {

        List<Byte> list = new ArrayList<>(100);
        while (true) {
            if (bytesIndex >= bytesLength) {
                readBytes();
                if (bytesLength == -1) {  //到文件尾了
                    break;
                }
            }
            if (bytesIndex < bytesLength) {
                byte b = bytes[bytesIndex];
                bytesIndex++;
                index++;

                if (b == '\n') {
                    break;
                } else if (b != '\r') {
                    list.add(b);
                }
            }
        }
        // A blank line returns an empty string, which ends header parsing, while null is returned
        // only at end of stream with nothing collected.
        if (list.size() == 0 && bytesLength == -1) {
            return null;
        } else {
            return getLine(list);
        }
    }

    private String getLine(List<Byte> list) throws UnsupportedEncodingException {
        String line;
        if (list.size() == 0) {
            line = "";
        } else {
            byte[] bArr = new byte[list.size()];
            int idx = 0;
            for (Byte bt : list) {
                bArr[idx++] = bt;
            }
            list.clear();
            line = new String(bArr, "utf-8");
        }
        return line;
    }

    private void readBytes() throws IOException {
        // Guards against reading again once the wrapped stream has reported its end.
        if (bytesLength != -1) {
            bytesLength = in.read(bytes);
            bytesIndex = 0;
        }
    }

    public int getIndex() {
        return index;
    }

    //***** 以下都是转发（available 另加缓冲中未读的字节）
    @Override
    public int available() throws IOException {
        // The max keeps the buffered count at zero when bytesLength is -1 at end of stream.
        return Math.max(bytesLength - bytesIndex, 0) + in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
    }

    @Override
    public boolean markSupported() {
        return in.markSupported();
    }

}
