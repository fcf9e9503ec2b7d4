/*
 * Carries two values with no setters: 3 offset pages and the ad limit -2.
 */
package com.fhcore.common.setting;

//Settings of one placement and ad type; the defaults are in force
public class UnitSetting {
    private int offsetPages = 3;
    //CampaignLoader.DEFAULT_LIMIT: the page size is the limit
    private int adLimit = -2;

    public int getOffsetPages() {
        return offsetPages;
    }

    public int getAdLimit() {
        return adLimit;
    }
}
