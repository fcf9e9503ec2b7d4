/*
 * Plain holder for one exclude row as ExcludeDao reads and writes it: campaign id, extra text,
 * enabled flag, count and time in ms.
 */
package com.fhcore.common.entity;

//A campaign already returned for a placement, left out of its next requests
public class ExcludeRecord {
    private Long id;
    private String extra;
    private boolean enabled;
    private int count;
    private long time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A record starts disabled, and this is the only way to change that, to enabled. Only enabled
     * records are returned by ExcludeDao.getExcludeIds.
     */
    public void enable() {
        enabled = true;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
