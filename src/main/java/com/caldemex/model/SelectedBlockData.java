package com.caldemex.model;

/** An entry of a block: a category, sub-category, inner category or product (type CAT, SUB, INNER or PRODUCT). */
public class SelectedBlockData {
    String id;
    String name;
    String image;
    String titlename;
    String type;

    public SelectedBlockData(String id, String name, String image, String titlename, String type) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.titlename = titlename;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getTitlename() {
        return titlename;
    }

    public String getType() {
        return type;
    }
}
