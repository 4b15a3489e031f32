package org.daltetix.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps in memory what the rest of the chain writes, through the stream or the writer, so that a
 * filter can process it afterwards. The content type is kept as it was set.
 */
public class GenericHttpResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream buffer=new ByteArrayOutputStream();
    private ServletOutputStream theStream;
    private PrintWriter theWriter;
    private String contentType;

    public GenericHttpResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public void setContentType(String type) {
        contentType=type;
        super.setContentType(type);
    }

    public String getContentType() {
        return contentType;
    }

    /** The length is the filter's to set, once it knows what it sends. */
    public void setContentLength(int len) {
    }

    public void setContentLengthLong(long len) {
    }

    public ServletOutputStream getOutputStream() {
        if (theStream==null)
            theStream=new ServletOutputStream() {
                public void write(int b) {
                    buffer.write(b);
                }
                public void write(byte[] b,int off,int len) {
                    buffer.write(b,off,len);
                }
                public boolean isReady() {
                    return true;
                }
                public void setWriteListener(WriteListener listener) {
                }
            };
        return theStream;
    }

    public PrintWriter getWriter() throws IOException {
        if (theWriter==null)
            theWriter=new PrintWriter(new OutputStreamWriter(getOutputStream(),getCharacterEncoding()));
        return theWriter;
    }

    public void flushBuffer() {
        if (theWriter!=null)
            theWriter.flush();
    }

    public byte[] getData() {
        flushBuffer();
        return buffer.toByteArray();
    }

    public int getContentLength() {
        return getData().length;
    }
}
