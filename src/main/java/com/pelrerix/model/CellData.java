/*
 * Mutable holder for one cell: a type code, a position given as a section and child index, an
 * untyped payload, a name, placeholder text and a validity flag. Values come in through the
 * constructors or setters and are read back unchanged; nothing here checks or derives them.
 */
package com.pelrerix.model;

public final class CellData {

    private int cellType;
    private int childIndex;
    /**
     * Untyped payload, so callers must cast it back to whatever type they stored.
     */
    private Object data;
    private String name;
    private String placeholder;
    private int sectionIndex;
    /**
     * Starts true, so a cell counts as valid until setValidData(false) is called.
     */
    private boolean isValidData = true;

    public CellData() {
    }

    public final int getCellType() {
        return cellType;
    }

    public final int getChildIndex() {
        return childIndex;
    }

    public final Object getData() {
        return data;
    }

    public final String getName() {
        return name;
    }

    public final String getPlaceholder() {
        return placeholder;
    }

    public final int getSectionIndex() {
        return sectionIndex;
    }

    public final boolean isValidData() {
        return isValidData;
    }

    public final void setCellType(int cellType) {
        this.cellType = cellType;
    }

    public final void setChildIndex(int childIndex) {
        this.childIndex = childIndex;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public final void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public final void setValidData(boolean validData) {
        isValidData = validData;
    }

    /**
     * With this constructor, cellType and both indexes stay 0.
     */
    public CellData(String name, String placeholder) {
        this.name = name;
        this.placeholder = placeholder;
    }

    public CellData(String name, String placeholder, int cellType) {
        this.name = name;
        this.placeholder = placeholder;
        this.cellType = cellType;
    }
}
