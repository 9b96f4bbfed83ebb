/*
 * Called on the background thread. HttpClient closes the stream afterwards, and an IOException
 * reaches onError.
 */
package com.calravik.retail.android.internal.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the body of a successful reply into its object.
 */
public interface ResponseReader {
    public Object read(InputStream stream) throws IOException;
}
