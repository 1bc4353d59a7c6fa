/*
 * Holds one user's twelve account values as strings, set once by the constructor and read back
 * only through getters, since there are no setters. UserLocalStore writes these values to
 * preferences by position and rebuilds an instance from them, so the order of the constructor's
 * parameters is what ties each stored key to a field.
 */
package com.caldemex.model;

/** The logged-in user, as the shop server returns it; kept by UserLocalStore. */
public class CurrentUser {
    /**
     * The fields are package-private, so other classes in com.caldemex.model can read them without
     * the getters.
     */
    String userId;
    String firstName;
    String lastName;
    String email;
    String mobileNo;
    String pass;
    String gender;
    String wallet;
    String userStatus;
    String loginId;
    String loginVia;
    String token;

    /**
     * Every argument is a String and they are matched by position: UserLocalStore.getLoggedInUser
     * passes v[0] to v[11] in its KEYS order, so reordering these parameters swaps fields there
     * without any compile error.
     */
    public CurrentUser(String userId, String firstName, String lastName, String email, String mobileNo, String pass, String gender, String wallet, String userStatus, String loginId, String loginVia, String token) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.mobileNo = mobileNo;
        this.pass = pass;
        this.gender = gender;
        this.wallet = wallet;
        this.userStatus = userStatus;
        this.loginId = loginId;
        this.loginVia = loginVia;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getPass() {
        return pass;
    }

    public String getGender() {
        return gender;
    }

    public String getWallet() {
        return wallet;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getLoginVia() {
        return loginVia;
    }

    public String getToken() {
        return token;
    }
}
