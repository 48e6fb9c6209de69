/*
 * Stand-in for the webi utility library, which no registry serves: only the members this
 * application calls.
 */
package com.webi.util;

import com.google.gson.Gson;

public class JSONWebiHelper {

    private String errorMsg;

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String jsonToErrorString() {
        return "{\"success\": \"false\", \"error\": " + new Gson().toJson(errorMsg) + "}";
    }
}
