/*
 * Declares the abstract contract for an HTTP exchange object that builds and executes a request,
 * sends a body from a file-backed stream or reads one from a file, and decodes the reply as text,
 * a stream or typed objects. Default content-type strings and a reason-phrase header name are kept
 * as public mutable fields.
 */
package com.ixreto.net.request;

import com.ixreto.storage2.AppFileInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ApiReader<T, U> {

    public String jsonType = "application/json;;charset=utf-8";
    public String xmlType = "application/xml;charset=utf-8";
    public String markdownType = "text/x-markdown; charset=utf-8";
    public String reasonPhraseHeader = "x-mc-reasonphrase";

    public abstract int send(AppFileInputStream wrapper);

    public abstract int readFrom(FileInputStream input);

    public abstract InputStream openStream();

    public abstract <T> T readAs(Class<T> type);

    public abstract <T, U> T readAsPair(Class<T> type, Class<U> elementType);

    public abstract void setHeader(String name, String value);

    public abstract String readText() throws IOException;

    public abstract void cancel();

    public abstract int getStatusCode() throws IOException;

    public abstract int getErrorCode();

    public abstract void close();

    public abstract int execute();

    public abstract int buildRequest();
}
