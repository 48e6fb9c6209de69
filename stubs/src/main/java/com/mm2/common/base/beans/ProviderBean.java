/*
 * Stand-in for the mm2 common library, which no registry serves: a bean with the members this
 * application calls.
 */
package com.mm2.common.base.beans;

import java.io.Serializable;

public class ProviderBean implements Serializable {

    private String billingPhone = "";

    public String getBillingPhone() {
        return billingPhone;
    }
}
