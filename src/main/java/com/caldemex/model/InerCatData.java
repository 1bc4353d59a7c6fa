package com.caldemex.model;

/** An inner category tile: id, name, image and its block title. */
public class InerCatData {
    String id;
    String name;
    String image;
    String ttt;

    public InerCatData(String id, String name, String image, String ttt) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.ttt = ttt;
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

    public String getTtt() {
        return ttt;
    }
}
