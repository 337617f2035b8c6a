/*
 * Holds the phone and email that DatabaseHelper.getUser reads for a user ID. The ID itself isn't
 * stored here.
 */
package com.soldatra.acledapush.model;

public class User {
    private String phone, email;

    public User(String phone, String email) {
        this.phone = phone;
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
