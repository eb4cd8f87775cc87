/*
 * Mutable tree node filled through setters. Each element holds its own list of children, so a
 * whole page source can be walked from the root.
 */
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a parsed page source: its type, attributes, bounds and absolute xpath, with its
 * children. The recorder sends it back to name the element an action is for.
 */
public class MobileElement {
    private String type;
    private String xpath;
    /**
     * LinkedHashMap keeps attributes in insertion order. It starts non-null, so callers can add to
     * it without a null check.
     */
    private Map<String, String> attributes = new LinkedHashMap<>();
    /**
     * The bounds fields default to 0 until set, so an element without bounds reads as an empty box
     * at the origin.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Starts empty rather than null, so leaf nodes can be iterated directly.
     */
    private List<MobileElement> children = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Replaces the map outright; passing null makes getAttributes return null.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<MobileElement> getChildren() {
        return children;
    }

    /**
     * Replaces the list outright; passing null makes getChildren return null.
     */
    public void setChildren(List<MobileElement> children) {
        this.children = children;
    }
}
