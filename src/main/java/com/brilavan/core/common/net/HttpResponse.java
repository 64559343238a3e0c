/*
 * Holds an HTTP status code and the raw reply bytes, stored as given; the body may be null.
 */
package com.brilavan.core.common.net;

public class HttpResponse {
    private final int code;
    private final byte[] byteBody;

    public HttpResponse(int code, byte[] byteBody) {
        this.code = code;
        this.byteBody = byteBody;
    }

    public int getCode() {
        return code;
    }

    public byte[] getByteBody() {
        return byteBody;
    }
}
