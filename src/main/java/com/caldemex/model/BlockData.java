/*
 * Stores three String values, a name, an image and a category, that are set by the constructor and
 * read or replaced through getters and setters, with no checks.
 */
package com.caldemex.model;

public class BlockData {
    String blockName;
    String blockImage;

    public BlockData(String blockName, String blockImage, String blockCategory) {
        this.blockName = blockName;
        this.blockImage = blockImage;
        this.blockCategory = blockCategory;
    }

    public String getBlockName() {
        return blockName;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    public String getBlockImage() {
        return blockImage;
    }

    public void setBlockImage(String blockImage) {
        this.blockImage = blockImage;
    }

    public String getBlockCategory() {
        return blockCategory;
    }

    public void setBlockCategory(String blockCategory) {
        this.blockCategory = blockCategory;
    }

    /**
     * Declared last, yet still assigned in the constructor, because field order carries no meaning
     * here.
     */
    String blockCategory;
}
