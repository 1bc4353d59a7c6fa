/*
 * Holds eight String values that are all set together by the constructor and then read or replaced
 * one at a time through matching getter and setter pairs. No method checks, parses or converts a
 * value, so quantities and prices stay text exactly as passed in, and null is accepted anywhere.
 */
package com.caldemex.model;

public class AddonCartData {
    String addOnCartId;
    String cardId;
    String userId;
    String addOnProductId;

    /**
     * Arguments are positional and all Strings, so swapping a pair such as quantity and price
     * still compiles; keep call sites in this exact order.
     */
    public AddonCartData(String addOnCartId, String cardId, String userId, String addOnProductId, String addOnProductQty, String addOnProductName, String addOnProductPrice, String addOnProductImage) {
        this.addOnCartId = addOnCartId;
        this.cardId = cardId;
        this.userId = userId;
        this.addOnProductId = addOnProductId;
        this.addOnProductQty = addOnProductQty;
        this.addOnProductName = addOnProductName;
        this.addOnProductPrice = addOnProductPrice;
        this.addOnProductImage = addOnProductImage;
    }

    public String getAddOnCartId() {
        return addOnCartId;
    }

    public void setAddOnCartId(String addOnCartId) {
        this.addOnCartId = addOnCartId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    /**
     * These fields are declared after the methods, but they have no initializers, so the
     * constructor and setters still set them. Being package-private, they can also be written
     * directly by classes in com.caldemex.model, which bypasses the setters.
     */
    String addOnProductQty;
    String addOnProductName;
    String addOnProductPrice;
    String addOnProductImage;
}
