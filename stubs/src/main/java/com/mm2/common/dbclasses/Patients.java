/*
 * Stand-in for the mm2 common library, which no registry serves: a bean with the members this
 * application calls.
 */
package com.mm2.common.dbclasses;

import com.mm2.common.base.beans.DateValue;

import java.io.Serializable;

public class Patients implements Serializable {

    private long pkPatient;
    private String lastName = "";
    private String firstName = "";
    private String middleName = "";
    private String addr1 = "";
    private String addr2 = "";
    private String city = "";
    private String state = "";
    private String postalCode = "";
    private String ssNum = "";
    private String altPhone = "";
    private DateValue dob;
    private String genderCode = "";

    public long getPkPatient() {
        return pkPatient;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getAddr1() {
        return addr1;
    }

    public String getAddr2() {
        return addr2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getSSNum() {
        return ssNum;
    }

    public String getAltPhone() {
        return altPhone;
    }

    public DateValue getDob() {
        return dob;
    }

    public String getGenderCode() {
        return genderCode;
    }
}
