/*
 * Resolves a request path to a servlet name plus servlet path and path info, following servlet
 * URL-pattern rules. populate builds a sorted array of pattern mappings, and addMapping and
 * removeMapping edit it later, while the "/" pattern is held apart in appDefaultMap. map serves
 * results from a per-path cache and otherwise calls doMap, which tries the explicit patterns, then
 * a welcome file for directory paths, then the "/" mapping, then the configured default servlet.
 * Every change to the mappings clears the cache unless the caller passes cleanCache false, because
 * cached results would otherwise point to old servlets.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.JspPropertyGroup;
import com.fensalor.deploy.runtime.ServletMapping;
import com.fensalor.util.SimpleCache;
import com.fensalor.util.Utils;
import com.fensalor.util.resource.Resource;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ServletMapper {
    /**
     * One resolution. pathInfo stays null when the matched pattern covers the whole path.
     */
    static class MapResult {
	String servletName;
	String servletPath;
	String pathInfo;
    }

    /**
     * Kept in the order sortMappings produces, because doSearch returns the first pattern that
     * matches. It never holds the "/" pattern.
     */
    private Mapping[] mappings;
    private String defaultServletName;
    private String jspServletName;
    /**
     * Keyed by the raw request path. Only non-null results are stored.
     */
    private SimpleCache<String, MapResult> cache = SimpleCache.make(2000);
    private WebContainer container;

    ServletMapper(WebContainer container) {
	this.container = container;
    }

    void setDefaultServletName(String servletName) {
	this.defaultServletName = servletName;
    }

    void setJspServletName(String servletName) {
	jspServletName = servletName;
    }

    /**
     * The first mapping for a URL pattern wins and later duplicates are dropped. JSP property
     * groups are added first, so a servlet mapping with the same pattern as a group never takes
     * effect.
     */
    void populate(ServletMapping[] servletMappings, JspPropertyGroup[] jspGroups) {
	List<Mapping> mappingList = new ArrayList<Mapping>();

	if (jspServletName != null) {
	    for (JspPropertyGroup jspGroup : jspGroups) {
                if (!containsMapping(mappingList, jspGroup.getUrlPattern())) {
		    mappingList.add(new Mapping(jspServletName, jspGroup.getUrlPattern()));
	        }
	    }
	}

	for (ServletMapping mapping : servletMappings) {
	    if (!containsMapping(mappingList, mapping.getUrlPattern())) {
		Mapping map = new Mapping(mapping.getServletName(), mapping.getUrlPattern());
		// "/" goes to appDefaultMap instead of the list, so containsMapping never finds it and the
		// last "/" mapping seen replaces any earlier one.
		if (mapping.getUrlPattern().equals("/"))
		    appDefaultMap = map;
		else
		    mappingList.add(map);
	    }
	}

	mappings = new Mapping[mappingList.size()];
	mappingList.toArray(mappings);

	// The cache is cleared only after the new sorted array is in place.
	sortMappings(mappings);
	cache.clear();
    }

    void addMapping(String servletName, String... urlPatterns) {
        addMapping(servletName, true, urlPatterns);
    }

    /**
     * A pattern that is already mapped, even to another servlet, is skipped. Passing cleanCache
     * false lets a caller make several changes and clear the cache once.
     */
    void addMapping(String servletName, boolean cleanCache, String... urlPatterns) {
	List<Mapping> mappingList = new ArrayList<Mapping>(Arrays.asList(mappings));
	boolean changed = false;

	for (String urlPattern : urlPatterns) {
	    Mapping mapping = new Mapping(servletName, urlPattern);
	    if (!containsMapping(mappingList, urlPattern)) {
		if (urlPattern.equals("/")) {
		    appDefaultMap = mapping;
		    changed = true;
		} else {
		    mappingList.add(mapping);
		    changed = true;
		}
	    }
	}

	// Mapping "/" also sets changed, so the cache is cleared when appDefaultMap
	// moves.
	if (changed) {
	    mappings = new Mapping[mappingList.size()];
	    mappingList.toArray(mappings);

	    sortMappings(mappings);

	    if (cleanCache) {
	        cache.clear();
            }
	}
    }

    void removeMapping(String servletName, String urlPattern) {
        removeMapping(servletName, urlPattern, true);
    }

    /**
     * Only the first entry whose servlet name and pattern both match is removed. The array is
     * rebuilt one element shorter by copying the parts before and after index i, so the sort order
     * holds without sorting again.
     */
    void removeMapping(String servletName, String urlPattern, boolean cleanCache) {
	Mapping mapping = new Mapping(servletName, urlPattern);

	for (int i = 0; i < mappings.length; i++) {
	    if (mappings[i].servletName.equals(servletName) &&
	        mappings[i].exp.exp.equals(urlPattern)) {
		Mapping[] newMappings = new Mapping[mappings.length - 1];
		if (i != 0)
		    System.arraycopy(mappings, 0, newMappings, 0, i);
		if (i != mappings.length - 1)
		    System.arraycopy(mappings, i + 1, newMappings, i, 
				     newMappings.length - i);

		mappings = newMappings;

                if (cleanCache) {
		    cache.clear();
                }
		return;
	    }
        }

	// Reached only when no list entry matched. The "/" mapping is compared by pattern alone, not
	// by servlet name.
	if (appDefaultMap != null && appDefaultMap.exp.exp.equals(urlPattern)) {
	    appDefaultMap = null;
	    if (cleanCache) {
		cache.clear();
	    }
	}
    }

    /**
     * Patterns come in sorted order. A "/" mapping held in appDefaultMap is not reported.
     */
    List<String> getMappings(String servletName) {
	List<String> rtnList = Utils.newList();
        for (Mapping map : mappings) {
	    if (map.servletName.equals(servletName)) {
	        rtnList.add(map.exp.exp);
            }
	}
	return rtnList;
    }

    /**
     * A null result is not cached, so an unmapped path is resolved again on every call.
     */
    MapResult map(String path) {
	MapResult result = cache.get(path);
	if (result == null) {
	   if ((result = doMap(path)) != null)
		cache.put(path, result);
	}
	return result;
    }

    private Mapping appDefaultMap;

    private final MapResult doMap(String path) {
        MapResult result = doSearch(path);
	if (result != null) {
	    return result;
        }
	
	// Non-null only for a path ending in "/" that names a directory. The chosen welcome file is
	// mapped recursively, and its result is returned in place of the fallbacks below.
	String tempPage = getWelcomeFile(path);
	if (tempPage != null) {
	    result = doMap(tempPage);
        }

	// The "/" mapping takes the whole path as servletPath with no pathInfo, and it comes before
	// defaultServletName.
	if (result == null && appDefaultMap != null) {
	    result = new MapResult();
	    result.servletName = appDefaultMap.servletName;
	    result.servletPath = path;
	    return result;
	}
	
	if (result == null && defaultServletName != null) {
	    result = new MapResult();
	    result.servletPath = path;
	    result.pathInfo = null;
	    result.servletName = defaultServletName;
        }
	return result;
    }

    /**
     * getMatches returns the length of the matched prefix, or a negative value when the pattern
     * does not match. That length splits the path into servlet path and path info.
     */
    private MapResult doSearch(String path) {
	MapResult result = null;

	for (Mapping map : mappings) {
	    int len = map.exp.getMatches(path);
	    if (len >= 0) {
		result = new MapResult();
		result.servletName = map.servletName;
		result.servletPath = path.substring(0, len);
		if (len < path.length())
		   result.pathInfo = path.substring(len);
		return result;
	    }
	}

	// A second pass lowercases everything from the last '.', so "/a/Page.JSP" is tried as
	// "/a/Page.jsp". The substrings are still cut from the original path, so the returned case is
	// unchanged.
	int flag = path.lastIndexOf('.');
	if (flag > -1) {
	    String prefix = path.substring(0, flag);
	    String subfix = path.substring(flag);
	    String tmpPath = prefix + subfix.toLowerCase();

	    if (!tmpPath.equals(path)) {
            	for (Mapping map : mappings) {
            	    int len = map.exp.getMatches(tmpPath);
            	    if (len >= 0) {
                	result = new MapResult();
                	result.servletName = map.servletName;
                	result.servletPath = path.substring(0, len);
                	if (len < path.length())
                   	    result.pathInfo = path.substring(len);
                	return result;
            	    }
        	}
            }
	}

	return result;
    }

    /**
     * Compares against the original pattern text held in exp.exp.
     */
    private static boolean containsMapping(List<Mapping> mappingList, String urlPattern) {
	for (Mapping map : mappingList) {
	    if (urlPattern.equals(map.exp.exp)) {
		return true;
            }
	}
	return false;
    }

    /**
     * Checks only the list, not the "/" mapping held in appDefaultMap.
     */
    boolean alreadyMappedToDifferentServlet(String servlet, String urlPattern) {
	for (Mapping map : mappings) {
	    if (!map.servletName.equals(servlet) && urlPattern.equals(map.exp.exp))
		return true;
	}
	return false;
    }

    /**
     * An insertion sort moves each entry ahead of every earlier entry that Regexp.comp ranks below
     * it. Entries that compare equal keep their insertion order, which keeps JSP-group patterns
     * ahead of servlet patterns of equal rank.
     */
    private static void sortMappings(Mapping[] mappings) {
	Mapping m;
	int i, j;
	int count = mappings.length;
	for (i = 1; i < count; i++) {
	    m = mappings[i];
	    for (j = i; j > 0; j--) {
		if (Regexp.comp(m.exp, mappings[j - 1].exp) > 0) {
		    mappings[j] = mappings[j - 1];
		} else {
		    break;
		}
	    }
	    mappings[j] = m;
	}
    }

    /**
     * Pairs a servlet name with its compiled pattern. exp.exp keeps the original pattern string
     * for equality checks.
     */
    private static class Mapping {
	String servletName;
	Regexp exp;

	Mapping(String servletName, String urlPattern) {
	    this.servletName = servletName;
	    this.exp = new Regexp(urlPattern);
	}
    }

    /**
     * Returns the first welcome file, in configured order, for a directory path ending in "/". It
     * returns null when the path is not such a directory or when the resource lookup throws
     * MalformedURLException.
     */
    private String getWelcomeFile(String path) {
	if (!path.endsWith("/")) {
	    return null;
	}

        try {
	    Resource res = container.getResourceEx(path, false);
	    if (res != null && res.isCollection()) {
		for (String filename : container.getWebModule().getWelcomeFiles()) {
                    filename = path.concat(filename);
	  	    res = container.getResourceEx(filename, true);
		    // A welcome file that exists as a plain resource is chosen at once.
		    if (res.exists() && !res.isCollection()) {
		        return filename;
                    }

		    // Otherwise the file is still chosen when an explicit pattern maps it to a servlet
		    // other than ones named "file" or "jsp", compared without case, so a servlet can
		    // produce a welcome page that has no file behind it.
		    MapResult servletMap = doSearch(filename);
		    String servletName = (servletMap != null) ? servletMap.servletName : null;
		    if (servletName != null && !servletName.equalsIgnoreCase("file") &&
				    	       !servletName.equalsIgnoreCase("jsp")) {
			return filename;
		    } 
		}
		return null;
	    }
	} catch (MalformedURLException e) {
	    /* ignore */
	}

	return null;
    }

}
