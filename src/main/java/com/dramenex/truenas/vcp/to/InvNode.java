package com.dramenex.truenas.vcp.to;

import com.google.gson.Gson;

/**
 * A node of the vCenter inventory tree: its name, managed object reference value and type.
 * {@link #toString()} gives the node and everything below it as JSON.
 */
public abstract class InvNode {

    private static final Gson GSON = new Gson();

    private String name;

    private String value;

    private final String type;

    protected InvNode(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
