package com.sun.faces.config;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads a class file and tells whether it carries an annotation. The agent's instrumented JSF
 * runtime hands one in.
 */
public interface JrClassFile
{
    boolean containsAnnotation(ReadableByteChannel channel) throws IOException;
}
