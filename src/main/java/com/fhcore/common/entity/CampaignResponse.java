/*
 * Pairs the ads parsed from one answer with its token. As CampaignRequest builds it, the token is
 * null when the answer had none, and the list is empty rather than null when the answer listed no
 * ads.
 */
package com.fhcore.common.entity;

import com.jalsaro.core.api.Ad;

import java.util.List;

//The ad server's answer to one CampaignRequest
public class CampaignResponse {
    private final List<Ad> ads;
    private final String token;

    public CampaignResponse(List<Ad> ads, String token) {
        this.ads = ads;
        this.token = token;
    }

    public List<Ad> getAds() {
        return ads;
    }

    public String getToken() {
        return token;
    }
}
