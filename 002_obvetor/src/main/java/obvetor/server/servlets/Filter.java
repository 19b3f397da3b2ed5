/*
 * Holds a filter's name, class and init parameters and creates the javax.servlet.Filter on demand.
 * loadInstance loads the class through the context, instantiates it, calls init with this object
 * as its FilterConfig and caches it. getInstance returns null until that succeeds.
 */
package obvetor.server.servlets;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Filter implementation
 *
 *
 */
public class Filter implements FilterConfig {
  Hashtable initParameters;
  Context servletCtx;
  String filterName;
  String filterClass;

  javax.servlet.Filter instance = null;

  public Filter(Context servletCtx, String filterName, String filterClass, Hashtable initParameters) {
    this.servletCtx = servletCtx;
    this.filterName = filterName;
    this.filterClass = filterClass;
    this.initParameters = initParameters;
  }

  void loadInstance() throws ClassNotFoundException, InstantiationException,
                             IllegalAccessException, ClassCastException, ServletException {
    // A second call does nothing; if init throws, instance stays null, so a later call tries
    // again.
    if (instance != null) return;
    javax.servlet.Filter filter = (javax.servlet.Filter)servletCtx.loadClass(filterClass).newInstance();
    filter.init(this);
    instance = filter;
  }

  public javax.servlet.Filter getInstance() { return instance; }

  public String getFilterName() {
    return filterName;
  }

  public ServletContext getServletContext() {
    return servletCtx;
  }

  public String getInitParameter(String name) {
    if (initParameters == null) return null;
    Object value = initParameters.get(name);
    // Values are converted with toString, so non-String parameter values are accepted.
    return value == null ? null : value.toString();
  }

  public Enumeration getInitParameterNames() {
    // A fresh empty enumeration stands in for missing parameters.
    if (initParameters == null) return (new Vector()).elements();
    return initParameters.keys();
  }

}
