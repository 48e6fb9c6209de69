/*
 * Stand-in for the mm2 common library, which no registry serves: a bean with the members this
 * application calls.
 */
package com.mm2.common.base.beans;

import java.io.Serializable;

public class ResponsiblePartyBean implements Serializable {

    private String lastName = "";
    private String firstName = "";
    private String middleName = "";
    private String addr1 = "";
    private String addr2 = "";
    private String city = "";
    private String state = "";
    private String postalCode = "";
    private String relationShip = "";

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

    public String getRelationShip() {
        return relationShip;
    }
}
