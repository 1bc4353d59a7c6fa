/*
 * Bundles one cart entry as twenty-three String values plus a JSONArray of add-on data. A single
 * constructor fills them all, and getters and setters then read or change them one field at a
 * time. Nothing here computes totals, parses numbers or dates, or validates input: charges,
 * quantities and dates are stored as text, and null is accepted for every argument. The JSONArray
 * is the only mutable object held, and it is shared rather than owned, since neither the
 * constructor nor its accessor copies it.
 */
package com.caldemex.model;

import org.json.JSONArray;

public class CartData {
    String cartId;

    /**
     * The twenty-four arguments are positional and, apart from addOnArr, all Strings, so the
     * compiler cannot catch two swapped text values. For example, passing ..., addOnArr, "7",
     * "40", "20" sets deliveryTimeId to "7", pinCharge to "40" and timeCharge to "20", and
     * reversing the last two would silently swap the charges.
     */
    public CartData(String cartId, String pincode, String pId, String uploadPhoto, String pName, String msgTitle, String msgLimit, String msgText, String pPrize, String pQty, String pType, String size, String flavour, String makeProduct, String dDate, String dCharge, String pImage, String delivery, String dfrom, String dTo, JSONArray addOnArr, String deliveryTimeId, String pinCharge, String timeCharge) {
        this.cartId = cartId;
        this.pincode = pincode;
        this.pId = pId;
        this.uploadPhoto = uploadPhoto;
        this.pName = pName;
        this.msgTitle = msgTitle;
        this.msgLimit = msgLimit;
        this.msgText = msgText;
        this.pPrize = pPrize;
        this.pQty = pQty;
        this.pType = pType;
        this.size = size;
        this.flavour = flavour;
        this.makeProduct = makeProduct;
        this.dDate = dDate;
        this.dCharge = dCharge;
        this.pImage = pImage;
        this.delivery = delivery;
        this.dfrom = dfrom;
        this.dTo = dTo;
        // Stores the caller's JSONArray reference itself, so any later changes the caller makes to
        // that array show up in this cart entry.
        this.addOnArr = addOnArr;
        this.deliveryTimeId = deliveryTimeId;
        this.pinCharge = pinCharge;
        this.timeCharge = timeCharge;
    }

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getpId() {
        return pId;
    }

    public void setpId(String pId) {
        this.pId = pId;
    }

    public String getUploadPhoto() {
        return uploadPhoto;
    }

    public void setUploadPhoto(String uploadPhoto) {
        this.uploadPhoto = uploadPhoto;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgLimit() {
        return msgLimit;
    }

    public void setMsgLimit(String msgLimit) {
        this.msgLimit = msgLimit;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getpPrize() {
        return pPrize;
    }

    public void setpPrize(String pPrize) {
        this.pPrize = pPrize;
    }

    public String getpQty() {
        return pQty;
    }

    public void setpQty(String pQty) {
        this.pQty = pQty;
    }

    public String getpType() {
        return pType;
    }

    public void setpType(String pType) {
        this.pType = pType;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getFlavour() {
        return flavour;
    }

    public void setFlavour(String flavour) {
        this.flavour = flavour;
    }

    public String getMakeProduct() {
        return makeProduct;
    }

    public void setMakeProduct(String makeProduct) {
        this.makeProduct = makeProduct;
    }

    public String getdDate() {
        return dDate;
    }

    public void setdDate(String dDate) {
        this.dDate = dDate;
    }

    public String getdCharge() {
        return dCharge;
    }

    public void setdCharge(String dCharge) {
        this.dCharge = dCharge;
    }

    public String getpImage() {
        return pImage;
    }

    public void setpImage(String pImage) {
        this.pImage = pImage;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public String getDfrom() {
        return dfrom;
    }

    public void setDfrom(String dfrom) {
        this.dfrom = dfrom;
    }

    public String getdTo() {
        return dTo;
    }

    public void setdTo(String dTo) {
        this.dTo = dTo;
    }

    /**
     * Returns the stored array, not a copy, so adding or removing elements through the result
     * changes this object's add-ons.
     */
    public JSONArray getAddOnArr() {
        return addOnArr;
    }

    public void setAddOnArr(JSONArray addOnArr) {
        this.addOnArr = addOnArr;
    }

    /**
     * These fields sit after the methods but have no initializers. Their values come only from the
     * constructor, the setters or, since the fields are package-private, direct writes from
     * classes in com.caldemex.model.
     */
    String pincode;
    String pId;
    String uploadPhoto;
    String pName;
    String msgTitle;
    String msgLimit;
    String msgText;
    String pPrize;
    String pQty;
    String pType;
    String size;
    String flavour;
    String makeProduct;
    String dDate;
    String dCharge;
    String pImage;
    String delivery;
    String dfrom;
    String dTo;
    JSONArray addOnArr;
    String deliveryTimeId;
    String pinCharge;
    String timeCharge;

    public String getDeliveryTimeId() {
        return deliveryTimeId;
    }

    public void setDeliveryTimeId(String deliveryTimeId) {
        this.deliveryTimeId = deliveryTimeId;
    }

    /**
     * pinCharge and timeCharge are kept apart from dCharge as independent text; nothing here adds
     * them together or checks that they agree.
     */
    public String getPinCharge() {
        return pinCharge;
    }

    public void setPinCharge(String pinCharge) {
        this.pinCharge = pinCharge;
    }

    public String getTimeCharge() {
        return timeCharge;
    }

    public void setTimeCharge(String timeCharge) {
        this.timeCharge = timeCharge;
    }


}
