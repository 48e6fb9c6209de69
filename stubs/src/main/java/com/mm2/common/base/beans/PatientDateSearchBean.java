/*
 * Stand-in for the mm2 common library, which no registry serves: a bean with the members this
 * application calls.
 */
package com.mm2.common.base.beans;

import java.io.Serializable;

public class PatientDateSearchBean implements Serializable {

    private final long pkExam;
    private final long pkPatient;
    private final long pkFacility;
    private final String lastName;
    private final String firstName;
    private final DateValue scheduleServiceDate;

    public PatientDateSearchBean(long pkExam, long pkPatient, long pkFacility, String lastName, String firstName,
            DateValue scheduleServiceDate) {
        this.pkExam = pkExam;
        this.pkPatient = pkPatient;
        this.pkFacility = pkFacility;
        this.lastName = lastName;
        this.firstName = firstName;
        this.scheduleServiceDate = scheduleServiceDate;
    }

    public long getPkExam() {
        return pkExam;
    }

    public long getPkPatient() {
        return pkPatient;
    }

    public long getPkFacility() {
        return pkFacility;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public DateValue getScheduleServiceDate() {
        return scheduleServiceDate;
    }
}
