// Stand-in for the Atlassian plugin framework API (not published on Maven Central): one
// <resource type="..." name="..." location="..."/> of a module.
package com.atlassian.plugin.elements;

public class ResourceLocation {
    private final String location;
    private final String name;
    private final String type;

    public ResourceLocation(String location, String name, String type) {
        this.location = location;
        this.name = name;
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
