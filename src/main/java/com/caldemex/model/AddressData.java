/*
 * Holds one address as twelve strings, each set once through the constructor and read through its
 * getter. No setters exist. The fields are package-private, so other classes in com.caldemex.model
 * can still assign them directly.
 */
package com.caldemex.model;

/** One saved address of the user. */
public class AddressData {
    String addId;
    String fName;
    String lName;
    String mNumber;
    String amNumber;
    String email;
    String fullAdd;
    String pCode;
    String city;
    String state;
    String country;
    String aType;

    /**
     * Every parameter is a String, so swapping two arguments still compiles and silently stores
     * values in the wrong fields. There are no null checks, so any getter may return null.
     */
    public AddressData(String addId, String fName, String lName, String mNumber, String amNumber, String email, String fullAdd, String pCode, String city, String state, String country, String aType) {
        this.addId = addId;
        this.fName = fName;
        this.lName = lName;
        this.mNumber = mNumber;
        this.amNumber = amNumber;
        this.email = email;
        this.fullAdd = fullAdd;
        this.pCode = pCode;
        this.city = city;
        this.state = state;
        this.country = country;
        this.aType = aType;
    }

    public String getAddId() {
        return addId;
    }

    public String getfName() {
        return fName;
    }

    public String getlName() {
        return lName;
    }

    public String getmNumber() {
        return mNumber;
    }

    public String getAmNumber() {
        return amNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getFullAdd() {
        return fullAdd;
    }

    public String getpCode() {
        return pCode;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getaType() {
        return aType;
    }
}
