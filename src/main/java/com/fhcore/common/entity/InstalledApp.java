/*
 * Immutable record of one installed ad app: its campaign id, package name and a time. SdkManager
 * keeps a list of these in preferences as JSON with the keys id, packageName and time.
 */
package com.fhcore.common.entity;

//An ad's app found installed on the device
public class InstalledApp {
    private final Long id;
    private final String packageName;
    private final long time;

    public InstalledApp(Long id, String packageName, long time) {
        this.id = id;
        this.packageName = packageName;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTime() {
        return time;
    }
}
