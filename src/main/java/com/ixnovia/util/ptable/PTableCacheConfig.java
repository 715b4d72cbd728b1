package com.ixnovia.util.ptable;

/**
 * Settings of a PTableCache; the setters return this so they can be chained.
 */
public class PTableCacheConfig {

    /**
     * 0 unless set. It is used only as the initial capacity.
     */
    private int limit;

    /**
     * Must be set before a cache is created, because a null name fails in the File constructor.
     */
    private String relName;

    /**
     * Expected number of entries; it sizes the table kept in memory.
     */
    public PTableCacheConfig setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Name of the table file, relative to the working directory (user.dir).
     */
    public PTableCacheConfig setRelName(String relName) {
        this.relName = relName;
        return this;
    }

    public String getRelName() {
        return relName;
    }
}
