package com.fensalor.deploy.runtime;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A web fragment (a library of WEB-INF/lib) as a vertex of the ordering graph: the fragments
 * that must come before it (upstream) and after it (downstream), and the degrees used while
 * sorting.
 */
public class WebFragmentInfo {
    private final String name;
    private final WebModule descriptor;
    private final File jarFile;
    /**
     * Insertion order makes the ordering of fragments repeatable. Without an equals override, set
     * membership is by identity.
     */
    private final Set<WebFragmentInfo> upstream = new LinkedHashSet<WebFragmentInfo>();
    private final Set<WebFragmentInfo> downstream = new LinkedHashSet<WebFragmentInfo>();
    private int inDegree;
    private int outDegree;

    /**
     * The descriptor is null for a library without web-fragment.xml.
     */
    public WebFragmentInfo(String name, WebModule descriptor, File jarFile) {
        this.name = name;
        this.descriptor = descriptor;
        this.jarFile = jarFile;
    }

    public String getName() {
        return name;
    }

    public WebModule getDescriptor() {
        return descriptor;
    }

    public File getJarFile() {
        return jarFile;
    }

    public Set<WebFragmentInfo> getUpstream() {
        return upstream;
    }

    public Set<WebFragmentInfo> getDownstream() {
        return downstream;
    }

    /**
     * Adds the ordering "this before next".
     */
    void addDownstream(WebFragmentInfo next) {
        // Self-edges and repeated edges are ignored, so the degrees count distinct edges, and both
        // ends are updated together to keep upstream and downstream in step.
        if (next != this && downstream.add(next)) {
            next.upstream.add(this);
            outDegree++;
            next.inDegree++;
        }
    }

    public int getInDegree() {
        return inDegree;
    }

    /**
     * Sorting resets and lowers the degrees; the edge sets stay as built.
     */
    public void setInDegree(int inDegree) {
        this.inDegree = inDegree;
    }

    public void decreaseInDegree() {
        inDegree--;
    }

    public int getOutDegree() {
        return outDegree;
    }

    public void setOutDegree(int outDegree) {
        this.outDegree = outDegree;
    }

    public void decreaseOutDegree() {
        outDegree--;
    }

    @Override
    public String toString() {
        return name;
    }
}
