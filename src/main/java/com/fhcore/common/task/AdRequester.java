/*
 * Holds no state: the constructor keeps neither the context nor the placement id.
 */
package com.fhcore.common.task;

import android.content.Context;

//Requester of a placement; CampaignLoader makes one and uses nothing else of it
public class AdRequester {

    public AdRequester(Context context, String placementId) {
    }
}
