// Stand-in for the m4m GL capture library (not served): the progress listener of a capture.
package org.m4m;

/**
 * Told about a capture's course. Calls may come from the GL thread or the thread that stops the
 * capture.
 */
public interface e {

    /**
     * The capture has started.
     */
    void a();

    /**
     * Progress: seconds of video written so far.
     */
    void a(float progress);

    /**
     * The capture failed and has stopped; the file may be incomplete.
     */
    void a(Exception e);

    /**
     * The file is complete.
     */
    void b();

    /**
     * The capture has paused.
     */
    void c();

    /**
     * A stop was asked for; {@link #b()} follows once the file is complete.
     */
    void d();
}
