package com.ixnovia.repository;

/**
 * A stream listener to listen for stream closing events. This listener is used as part of the DivertStreamManager
 */
public interface StreamListener
{
    /**
     * Triggered when an output stream is closed
     */
    void onClose();

    /**
     * Triggered when data are flushed to the stream
     */    
    void onFlush();
}
