/*
 * Resolves the request's path info to a servlet class and hands the request to the web container
 * to run it. The target comes from one of two sources. First, findServletClass tries each
 * dot-joined prefix of the path as a class name, using the web module's class loader. Failing
 * that, the path is looked up as a servlet name in the web module. The servlet and path-info
 * attributes of an include take precedence over the request's own paths.
 */
package com.fensalor.web.servlet;

import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.container.WebContainer;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * 网络应用的invoker servlet。
 */
public class InvokerServlet extends HttpServlet {

    /**
     * Computes the servlet path and path info that the invoked servlet will see, then calls the
     * container; answers 404 when nothing matches.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Non-null only when this request is being dispatched through an include; then both values
        // must come from the include attributes rather than the outer request.
        String servletPath = (String)
            request.getAttribute("javax.servlet.include.servlet_path");
        
        String pathInfo;
        if (servletPath != null) {
            pathInfo = (String)
                request.getAttribute("javax.servlet.include.path_info");
        } else {
            servletPath = request.getServletPath();
            pathInfo = request.getPathInfo();
        }
        // With no path info there is nothing to name a class or servlet, so the request cannot be
        // routed.
        if (pathInfo == null || pathInfo.length() == 0) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        // Loop through the path, starting at the end, looking for servlet class
        String classname = findServletClass(pathInfo);
        if (classname != null) {
            // Example: path info "/com/x/Foo/extra" resolves to class "com.x.Foo", so "/com/x/Foo"
            // moves into the servlet path.
            servletPath += "/" + classname.replace('.', '/');
            // The +1 skips the leading slash that the class name lacks; in the example above the
            // remaining path info becomes "/extra".
            pathInfo = pathInfo.substring(classname.length() + 1);
        } else {
            // Drops the leading slash to get a candidate servlet name, such as "hello" from
            // "/hello".
            String servletname = pathInfo.substring(1);
            
            if(servletname.startsWith("*/")) {  // Support fuzzy servlet names of the form "*/name"
                String tempname = servletname.substring(2);
                if (tempname != null && tempname.indexOf("*") == -1) {
                    servletname = tempname;
                }
            }
            
            WebContainer context =
                    (WebContainer) getServletContext();
            ServletModel model = context.getWebModule().getServlet(servletname);
            if (model != null) {
                classname = model.getComponentClass();
                // A named servlet consumes the whole path, so it is appended to the servlet path
                // and no path info is passed on.
                servletPath += pathInfo;
                pathInfo = null;
            }
        }
        
        if (classname == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        WebContainer context = (WebContainer) getServletContext();
        // The class name is passed for both of the first two arguments.
        context.invoke(classname, classname, request, response,
                servletPath, pathInfo, false);
    }
    
    /**
     * Given a path, finds the servlet class.
     */
    private String findServletClass(String path) {
        // Turns "/a/b/C/x" into "a.b.C.x", then strips one trailing segment per loop pass until a
        // class loads or no dot remains.
        String classname = path.substring(1).replace('/', '.');
        
        ClassLoader loader = ((WebContainer)
            getServletContext()).getClassLoader();
        for (;;) {
            try {
                Class clazz = loader.loadClass(classname);
                // Once a class loads, the search ends: a class that is not a servlet yields null
                // rather than trying a shorter prefix.
                return isServletClass(loader, clazz) ? classname : null;
            } catch (ClassNotFoundException e) {
            }
            
            int pos = classname.lastIndexOf('.');
            if (pos == -1) {
                return null;
            }
            classname = classname.substring(0, pos);
        }
    }
    
    /**
     * Checks if a class is a servlet class.
     */
    private boolean isServletClass(ClassLoader loader, Class clazz) {
        // Rejects anything that does not implement Servlet.
        if (!Servlet.class.isAssignableFrom(clazz)) {
            return false;
        }
        // A ServletClassLoader decides through its own isLoadedClass check. Any other loader
        // requires the class to be defined by that exact loader, so classes inherited from parent
        // loaders are refused.
        if (loader instanceof ServletClassLoader) {
            return ((ServletClassLoader) loader).isLoadedClass(clazz);
        }
        return clazz.getClassLoader() == loader;
    }
    
}
