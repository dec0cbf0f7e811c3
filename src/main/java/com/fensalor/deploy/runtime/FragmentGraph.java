package com.fensalor.deploy.runtime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fensalor.util.Utils;

/**
 * The relative ordering of the web fragments of a module as a graph. Every fragment is a
 * vertex; "before" and "after" entries are edges. Entries naming others use the extra
 * vertex others, which only marks a position.
 */
public class FragmentGraph {
    /**
     * Compared with the names in before and after entries; the others vertex is created the first
     * time this name is met.
     */
    static final String OTHERS_MARK = "<_fensalor_others>";

    /** The others vertex; null when no fragment orders itself against others. */
    public WebFragmentInfo others;

    private final List<WebFragmentInfo> vertices = Utils.newList();

    public FragmentGraph(WebModule web) {
        // All fragments become vertices before any edge is added, including those without a
        // descriptor.
        vertices.addAll(web.getFragmentMap().values());
        for (WebFragmentInfo wfi : web.getFragmentMap().values()) {
            WebModule desc = wfi.getDescriptor();
            if (desc == null)
                continue;
            // An after entry names a fragment that must come first, so the edge runs from that
            // fragment to this one.
            for (String name : desc.getAfterFragments()) {
                WebFragmentInfo prev = vertex(web, name);
                // Names that match no fragment add no edge.
                if (prev != null)
                    prev.addDownstream(wfi);
            }
            for (String name : desc.getBeforeFragments()) {
                WebFragmentInfo next = vertex(web, name);
                if (next != null)
                    wfi.addDownstream(next);
            }
        }
    }

    private WebFragmentInfo vertex(WebModule web, String name) {
        if (OTHERS_MARK.equals(name)) {
            if (others == null) {
                others = new WebFragmentInfo("others", null, null);
                vertices.add(others);
            }
            return others;
        }
        return web.findFragmentByName(name);
    }

    public boolean othersExists() {
        return others != null;
    }

    /**
     * A vertex not sorted yet with no incoming edge left, or null.
     */
    public WebFragmentInfo findNextStartVertex() {
        // Returns the first match in list order, so ties follow the order of the fragment map,
        // with others last.
        for (WebFragmentInfo v : vertices) {
            if (v.getInDegree() == 0)
                return v;
        }
        return null;
    }

    /**
     * A vertex not sorted yet with no outgoing edge left, or null.
     */
    public WebFragmentInfo findNextEndVertex() {
        for (WebFragmentInfo v : vertices) {
            if (v.getOutDegree() == 0)
                return v;
        }
        return null;
    }

    /** The fragments that must come before others, directly or through other fragments. */
    public Set<WebFragmentInfo> getBeforeOthers() {
        return reach(true);
    }

    /** The fragments that must come after others, directly or through other fragments. */
    public Set<WebFragmentInfo> getAfterOthers() {
        return reach(false);
    }

    private Set<WebFragmentInfo> reach(boolean up) {
        Set<WebFragmentInfo> result = new LinkedHashSet<WebFragmentInfo>();
        // With no others vertex, nothing is ordered against others and the set is empty.
        if (others == null)
            return result;
        Deque<WebFragmentInfo> todo = new ArrayDeque<WebFragmentInfo>();
        todo.add(others);
        while (!todo.isEmpty()) {
            // Upstream walks to fragments placed before others, downstream to those after.
            // result.add keeps each vertex once, so a cycle still ends the walk.
            for (WebFragmentInfo v : up ? todo.poll().getUpstream() : todo.poll().getDownstream()) {
                if (result.add(v))
                    todo.add(v);
            }
        }
        return result;
    }
}
