/*
 * Implemented by objects that choose the tag of their own log lines; Log checks for this before
 * any other kind of source.
 */
package com.ea.nimble;

/**
 * An object that names its own log lines.
 */
public interface LogSource {
    String getLogSourceTitle();
}
