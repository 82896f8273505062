/*
 * Named tree node for templates: each container holds template URLs and nested containers in
 * insertion order. The getters return these mutable lists directly.
 */
package com.ibm.rdm.ui.projects;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TemplateContainer
{
    private List<URL> children;
    private String name;
    private List<TemplateContainer> containerChildren;

    public TemplateContainer(String name)
    {
        this.name = name;
        children = new ArrayList<URL>();
        containerChildren = new ArrayList<TemplateContainer>();
    }

    public List<URL> getChildren()
    {
        return children;
    }

    public void addChild(URL child)
    {
        children.add(child);
    }

    public List<TemplateContainer> getContainerChildren()
    {
        return containerChildren;
    }

    /**
     * No duplicate check is made, so the same container added twice appears twice.
     */
    public void addContainerChild(TemplateContainer containerChild)
    {
        containerChildren.add(containerChild);
    }
    
    public String getName()
    {
        return name;
    }
    
}
