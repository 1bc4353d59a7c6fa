/*
 * Holds fourteen String values describing a product, filled in one constructor call and then read
 * or replaced individually through getter and setter pairs. Prices, counters, ratings, review
 * counts and the creation date are all kept as text. The class therefore does no arithmetic,
 * comparison or date handling, and it accepts null or any format unchanged.
 */
package com.caldemex.model;

public class ProductData {

    /**
     * Package-private like every field here, so classes in com.caldemex.model can set it without
     * going through setProductId.
     */
    String productId;

    /**
     * Argument order must match exactly: actualPrize comes before sellingPrize, and expressCounter
     * comes before nextDayCounter. Because all fourteen are Strings, swapping such a pair still
     * compiles and silently stores each value in the other field.
     */
    public ProductData(String productId, String productName, String productImage, String actualPrize, String sellingPrize, String productType, String bestSeller, String delivaryTime, String expressCounter, String nextDayCounter, String nextDayDelivaryAgo, String avgRate, String reviewCount, String createdDate) {
        this.productId = productId;
        this.productName = productName;
        this.productImage = productImage;
        this.actualPrize = actualPrize;
        this.sellingPrize = sellingPrize;
        this.productType = productType;
        this.bestSeller = bestSeller;
        this.delivaryTime = delivaryTime;
        this.expressCounter = expressCounter;
        this.nextDayCounter = nextDayCounter;
        this.nextDayDelivaryAgo = nextDayDelivaryAgo;
        this.avgRate = avgRate;
        this.reviewCount = reviewCount;
        this.createdDate = createdDate;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public String getActualPrize() {
        return actualPrize;
    }

    public void setActualPrize(String actualPrize) {
        this.actualPrize = actualPrize;
    }

    /**
     * Returned exactly as stored; no comparison with actualPrize is made, so a selling value above
     * the actual one is kept as is.
     */
    public String getSellingPrize() {
        return sellingPrize;
    }

    public void setSellingPrize(String sellingPrize) {
        this.sellingPrize = sellingPrize;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getBestSeller() {
        return bestSeller;
    }

    public void setBestSeller(String bestSeller) {
        this.bestSeller = bestSeller;
    }

    public String getDelivaryTime() {
        return delivaryTime;
    }

    public void setDelivaryTime(String delivaryTime) {
        this.delivaryTime = delivaryTime;
    }

    public String getExpressCounter() {
        return expressCounter;
    }

    public void setExpressCounter(String expressCounter) {
        this.expressCounter = expressCounter;
    }

    public String getNextDayCounter() {
        return nextDayCounter;
    }

    public void setNextDayCounter(String nextDayCounter) {
        this.nextDayCounter = nextDayCounter;
    }

    public String getNextDayDelivaryAgo() {
        return nextDayDelivaryAgo;
    }

    public void setNextDayDelivaryAgo(String nextDayDelivaryAgo) {
        this.nextDayDelivaryAgo = nextDayDelivaryAgo;
    }

    /**
     * avgRate and reviewCount are both plain text, so no check ties a rating to there being any
     * reviews.
     */
    public String getAvgRate() {
        return avgRate;
    }

    public void setAvgRate(String avgRate) {
        this.avgRate = avgRate;
    }

    public String getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(String reviewCount) {
        this.reviewCount = reviewCount;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    String productName;
    String productImage;
    String actualPrize;
    String sellingPrize;
    String productType;
    String bestSeller;
    String delivaryTime;
    String expressCounter;
    String nextDayCounter;
    String nextDayDelivaryAgo;
    String avgRate;
    String reviewCount;

    /**
     * Set only from the constructor argument or setCreatedDate; no date is generated or parsed, so
     * an empty or null value is stored as given.
     */
    String createdDate;



}
