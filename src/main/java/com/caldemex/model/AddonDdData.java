/*
 * Carries five String values for an add-on product, set together through the constructor and
 * exposed by one getter and setter per value. It has the same five product fields as AddonCartData
 * without the three leading identifiers, and nothing here converts between the two.
 */
package com.caldemex.model;

public class AddonDdData {
    /**
     * Package-private, so code in the same package can change these fields without calling the
     * setters.
     */
    String addOnProductId;
    String addOnProductQty;
    String addOnProductName;
    String addOnProductPrice;
    String addOnProductImage;

    /**
     * Takes the five values in position order as plain Strings with no validation, so null or
     * malformed quantities and prices are stored as given.
     */
    public AddonDdData(String addOnProductId, String addOnProductQty, String addOnProductName, String addOnProductPrice, String addOnProductImage) {
        this.addOnProductId = addOnProductId;
        this.addOnProductQty = addOnProductQty;
        this.addOnProductName = addOnProductName;
        this.addOnProductPrice = addOnProductPrice;
        this.addOnProductImage = addOnProductImage;
    }

    public String getAddOnProductId() {
        return addOnProductId;
    }

    public void setAddOnProductId(String addOnProductId) {
        this.addOnProductId = addOnProductId;
    }

    public String getAddOnProductQty() {
        return addOnProductQty;
    }

    public void setAddOnProductQty(String addOnProductQty) {
        this.addOnProductQty = addOnProductQty;
    }

    public String getAddOnProductName() {
        return addOnProductName;
    }

    public void setAddOnProductName(String addOnProductName) {
        this.addOnProductName = addOnProductName;
    }

    public String getAddOnProductPrice() {
        return addOnProductPrice;
    }

    public void setAddOnProductPrice(String addOnProductPrice) {
        this.addOnProductPrice = addOnProductPrice;
    }

    public String getAddOnProductImage() {
        return addOnProductImage;
    }

    public void setAddOnProductImage(String addOnProductImage) {
        this.addOnProductImage = addOnProductImage;
    }
}
