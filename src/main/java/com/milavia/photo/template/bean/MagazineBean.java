/*
 * Holds one template's description as three values fixed at construction and read back through
 * getters; it has no behaviour of its own. The collage activity gets such beans from the template
 * manager.
 */
package com.milavia.photo.template.bean;

/**
 * A magazine template: the asset folder that holds it (its package), its name and how many photos
 * it takes.
 */
public class MagazineBean {

    private final String packageName;

    private final String name;

    private final int pieceCount;

    public MagazineBean(String packageName, String name, int pieceCount) {
        this.packageName = packageName;
        this.name = name;
        this.pieceCount = pieceCount;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public int getPieceCount() {
        return pieceCount;
    }
}
