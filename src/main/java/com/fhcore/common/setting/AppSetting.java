/*
 * Carries only the cache lifetime, fixed at 3,600,000 ms (one hour), with no way to change it.
 */
package com.fhcore.common.setting;

//Settings of the app; the defaults are in force
public class AppSetting {
    private long cacheExpireTime = 3600000;

    //How long cached ads stay valid, in ms
    public long getCacheExpireTime() {
        return cacheExpireTime;
    }
}
