/*
 * Stand-in for the mm2 common library, which no registry serves: a bean with the members this
 * application calls.
 */
package com.mm2.common.base.beans;

import java.io.Serializable;

public class ExamCPTOrderParts implements Serializable {

    private String cptCode = "";
    private String description = "";
    private String laterality = "";

    public String getCptCode() {
        return cptCode;
    }

    public String getDescription() {
        return description;
    }

    public String getLaterality() {
        return laterality;
    }
}
