// Stand-in for Bamboo's host API (not published on Maven Central): the module descriptor keeps the
// <resource> elements of the module as declared in atlassian-plugin.xml.
package com.atlassian.bamboo.plugin.descriptor;

import com.atlassian.plugin.elements.ResourceLocation;

import java.util.List;

public class NotificationRecipientModuleDescriptor {
    private final List<ResourceLocation> resources;

    public NotificationRecipientModuleDescriptor(List<ResourceLocation> resources) {
        this.resources = resources;
    }

    public ResourceLocation getResourceLocation(String type, String name) {
        for (ResourceLocation resource : resources) {
            if (resource.getType().equals(type) && resource.getName().equals(name)) {
                return resource;
            }
        }
        return null;
    }
}
