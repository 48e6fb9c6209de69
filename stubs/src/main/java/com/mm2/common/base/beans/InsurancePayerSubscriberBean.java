/*
 * Stand-in for the mm2 common library, which no registry serves: a bean with the members this
 * application calls.
 */
package com.mm2.common.base.beans;

import java.io.Serializable;

public class InsurancePayerSubscriberBean implements Serializable {

    private String payerName = "";
    private String payerAddr1 = "";
    private String payerAddr2 = "";
    private String payerCity = "";
    private String payerState = "";
    private String insurancePolicyNumber = "";
    private String groupNumber = "";
    private String subscriberFirstName = "";
    private String subscriberMiddleName = "";
    private String subscriberLastName = "";
    private String subscriberDOB = "";
    private String relationship2patient = "";
    private String subscriberGenderCode = "";
    private String payerPostalCode = "";

    public String getPayerName() {
        return payerName;
    }

    public String getPayerAddr1() {
        return payerAddr1;
    }

    public String getPayerAddr2() {
        return payerAddr2;
    }

    public String getPayerCity() {
        return payerCity;
    }

    public String getPayerState() {
        return payerState;
    }

    public String getInsurancePolicyNumber() {
        return insurancePolicyNumber;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getSubscriberFirstName() {
        return subscriberFirstName;
    }

    public String getSubscriberMiddleName() {
        return subscriberMiddleName;
    }

    public String getSubscriberLastName() {
        return subscriberLastName;
    }

    public String getSubscriberDOB() {
        return subscriberDOB;
    }

    public String getRelationship2patient() {
        return relationship2patient;
    }

    public String getSubscriberGenderCode() {
        return subscriberGenderCode;
    }

    public String getPayerPostalCode() {
        return payerPostalCode;
    }
}
