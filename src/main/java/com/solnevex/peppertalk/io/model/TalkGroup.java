/*
 * Extends Group with a requestor string that Gson reads and writes under the JSON key requestor.
 */
package com.solnevex.peppertalk.io.model;

import com.solnevex.peppertalk.Group;
import com.google.gson.annotations.SerializedName;

/**
 * Wrapper for the Group entity class
 */
public class TalkGroup extends Group{

    @SerializedName("requestor")
    private String requestor;

    public String getRequestor() {
        return requestor;
    }

    public void setRequestor(String requestor) {
        this.requestor = requestor;
    }
}
