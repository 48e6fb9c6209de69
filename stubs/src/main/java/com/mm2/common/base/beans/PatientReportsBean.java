/*
 * Stand-in for the mm2 common library, which no registry serves: a bean with the members this
 * application calls.
 */
package com.mm2.common.base.beans;

import java.io.Serializable;

public class PatientReportsBean implements Serializable {

    private long pkExamDocument;
    private long fkExam;
    private String cptcode = "";
    private String description = "";
    private String procedureDescription = "";
    private String laterality = "";
    private DateValue doctorSignedOn;
    private String performingDoctor = "";
    private String findings = "";
    private String conclusions = "";

    public long getPkExamDocument() {
        return pkExamDocument;
    }

    public long getFkExam() {
        return fkExam;
    }

    public String getCptcode() {
        return cptcode;
    }

    public void setCptcode(String cptcode) {
        this.cptcode = cptcode;
    }

    public String getDescription() {
        return description;
    }

    public String getProcedureDescription() {
        return procedureDescription;
    }

    public void setProcedureDescription(String procedureDescription) {
        this.procedureDescription = procedureDescription;
    }

    public String getLaterality() {
        return laterality;
    }

    public void setLaterality(String laterality) {
        this.laterality = laterality;
    }

    public DateValue getDoctorSignedOn() {
        return doctorSignedOn;
    }

    public String getPerformingDoctor() {
        return performingDoctor;
    }

    public String getFindings() {
        return findings;
    }

    public String getConclusions() {
        return conclusions;
    }
}
