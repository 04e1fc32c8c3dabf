/*
 * Mutable record of client fields whose one method builds, caches and returns a lower-case string
 * joining last name, first name, patronymic and phone.
 */
package com.lorletor.waiter.db_models;

/**
 * Client db table. Consists of {@link #id}, {@link #updatedAt}, {@link #fullName}, {@link #isActivated},
 * {@link #isSync}
 */
public class InfoClient {
    public String id;
    public String firstName;
    public String lastName;
    public String patronymic;
    public String phone;
    public String email;
    public String birthDay;
    public boolean sex;
    public boolean isActivated;

    // cached lower-case search string, built lazily by getFullName()
    public String fullName;
    public boolean isSync;
    public String updatedAt;

    public String getFullName(){
        // A cached value is returned as is, and nothing here resets it, so later edits to the name
        // or phone fields are not reflected until a caller sets fullName back to null.
        if(fullName != null){
            return fullName;
        }

        String last = "";
        String first = "";
        String pat = "";
        String phone = "";

        // Null parts are skipped and each present part gets a trailing space, so lastName "Doe",
        // phone "123" and the rest null give "doe 123" after trim; with all four null the cached
        // result is an empty string, which is not null and so is reused.
        String clientFullName = "";
        if (this.lastName != null) {
            last = this.lastName;
            clientFullName = clientFullName + last + " ";
        }
        if (this.firstName != null) {
            first = this.firstName;
            clientFullName = clientFullName + first + " ";
        }
        if (this.patronymic != null) {
            pat = this.patronymic;
            clientFullName = clientFullName + pat + " ";
        }
        if (this.phone != null) {
            phone = this.phone;
            clientFullName = clientFullName + phone + " ";
        }
        return this.fullName = clientFullName.trim().toLowerCase();
    }

}
