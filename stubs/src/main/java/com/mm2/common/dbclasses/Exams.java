/*
 * Stand-in for the mm2 common library, which no registry serves: a bean with the members this
 * application calls.
 */
package com.mm2.common.dbclasses;

import java.io.Serializable;

public class Exams implements Serializable {

    private long pkExam;
    private long fkReferringPhysician;
    private long fkTechnician;
    private String priorAuthorization = "";
    private String reasonOrdered = "";
    private String techComments = "";

    public long getPkExam() {
        return pkExam;
    }

    public long getFkReferringPhysician() {
        return fkReferringPhysician;
    }

    public long getFkTechnician() {
        return fkTechnician;
    }

    public String getPriorAuthorization() {
        return priorAuthorization;
    }

    public String getReasonOrdered() {
        return reasonOrdered;
    }

    public String getTechComments() {
        return techComments;
    }
}
