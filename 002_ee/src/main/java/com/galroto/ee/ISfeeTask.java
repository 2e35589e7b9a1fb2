package com.galroto.ee;

/**
 * Interface to identify SfeeTasks across object boundaries.
 */
public interface ISfeeTask {
    /**
     * @return Task ID
     */
    String getId();
}
