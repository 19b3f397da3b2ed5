/*
 * Holds the per-request state that the container sets up itself, leaving headers, body, method and
 * cookie output to the subclass through abstract methods and the rest of HttpServletRequest. The
 * container fills it in order: reset() for a reused object, setTarget with the application and
 * URI, then setServletPaths once a servlet is matched; setPaths rewrites the paths for a forward.
 * Parameters are parsed lazily from the query string and a form-encoded POST body on first access
 * and cached in parameters, which a forward then extends in place. The session is attached by
 * setSession or created by getSession, which also sends its cookie.
 */
package obvetor.server.servlets;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The servlet side of a request: its application, paths, parameters, cookies, attributes,
 * locale and session. HttpRequest reads the rest from the HttpStream.
 */
public abstract class Request implements HttpServletRequest {

    Context ctx;
    String requestUri;
    String queryString;
    String servletPath;
    String pathInfo;
    String servletName;
    Hashtable attributes = new Hashtable();
    Hashtable parameters;   // name -> String[], parsed on first use
    Session session;
    int utilType;
    boolean nocache;

    /** Clears what the previous request on this object left. */
    void reset() {
        // Attributes are cleared in place, so one Hashtable lives as long as the Request;
        // parameters goes back to null so the next getParams parses afresh.
        ctx = null;
        requestUri = queryString = servletPath = pathInfo = servletName = null;
        attributes.clear();
        parameters = null;
        session = null;
        utilType = 0;
        nocache = false;
    }

    /** The url-encoded body of a form post, or "". */
    abstract String readBody();

    /** Makes the response carry the cookie of a new session. */
    abstract void addSessionCookie(String id);

    void setTarget(Context ctx, String uri, String query) {
        this.ctx = ctx;
        requestUri = uri;
        queryString = query;
    }

    void setServletPaths(String servletPath, String pathInfo) {
        this.servletPath = servletPath;
        // An empty path info is stored as null, so getPathInfo never returns "" and the URI and
        // dispatcher code treat it as absent.
        this.pathInfo = pathInfo == null || pathInfo.length() == 0 ? null : pathInfo;
    }

    /** The paths of a forward's target; a non-empty query adds its parameters in front. */
    public void setPaths(String servletPath, String pathInfo, String query) {
        setServletPaths(servletPath, pathInfo);
        // E.g. context "/app", servlet path "/list" and path info "/7" give "/app/list/7"; with no
        // path info nothing is appended.
        requestUri = ctx.contextPath + servletPath + (this.pathInfo == null ? "" : this.pathInfo);
        if (query != null && query.length() > 0) {
            // Forces the original query and body into parameters before queryString is replaced;
            // addParameters also needs the table to exist.
            getParams();
            addParameters(query, true);
            queryString = query;
        }
    }

    public Context getCtx() {
        return ctx;
    }

    public String getServletName() {
        return servletName;
    }

    public void setUtilType(int type) {
        utilType = type;
    }

    public int getUtilType() {
        return utilType;
    }

    public boolean getNocache() {
        return nocache;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Session getSessionInternal() {
        return session;
    }

    Hashtable getParams() {
        if (parameters == null) {
            parameters = new Hashtable();
            // The query string is parsed before the body, so for a name in both, getParameter
            // returns the query value.
            if (queryString != null) addParameters(queryString, false);
            String type = getContentType();
            // The body is read only for a POST whose Content-Type starts with
            // application/x-www-form-urlencoded, in any case; other bodies are left for
            // getInputStream.
            if ("POST".equalsIgnoreCase(getMethod()) && type != null
                    && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                addParameters(readBody(), false);
            }
        }
        return parameters;
    }

    void addParameters(String s, boolean inFront) {
        // StringTokenizer skips empty tokens, so "a=1&&b=2" yields just two pairs.
        StringTokenizer st = new StringTokenizer(s, "&");
        StringBuffer sb = new StringBuffer();
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            // A pair without '=' is a name with an empty value: eq becomes the length, the value
            // buffer stays empty, and "flag" gives flag -> "".
            if (eq < 0) eq = pair.length();
            sb.setLength(0);
            Context.decodeUri(sb, pair, eq);
            String name = sb.toString();
            sb.setLength(0);
            if (eq < pair.length()) Context.decodeUri(sb, pair.substring(eq + 1), pair.length() - eq - 1);
            String[] old = (String[])parameters.get(name);
            // A repeated name grows its array by one: the new value goes last for the original
            // request, but first for a forward's query so it wins in getParameter; e.g. old {"1"}
            // plus a forward's "2" gives {"2","1"}.
            String[] v = new String[old == null ? 1 : old.length + 1];
            if (old != null) System.arraycopy(old, 0, v, inFront ? 1 : 0, old.length);
            v[inFront ? 0 : v.length - 1] = sb.toString();
            parameters.put(name, v);
        }
    }

    public String getParameter(String name) {
        String[] v = (String[])getParams().get(name);
        // The first value of a repeated name, or null when the name is absent.
        return v == null ? null : v[0];
    }

    public Enumeration getParameterNames() {
        return getParams().keys();
    }

    public String[] getParameterValues(String name) {
        return (String[])getParams().get(name);
    }

    public Map getParameterMap() {
        // Returns the live cache itself, whose values are String arrays.
        return getParams();
    }

    public Cookie[] getCookies() {
        Vector v = new Vector();
        Enumeration e = getHeaders("Cookie");
        while (e.hasMoreElements()) {
            // Each Cookie header is split on its own, with both ';' and ',' separating cookies.
            StringTokenizer st = new StringTokenizer((String)e.nextElement(), ";,");
            while (st.hasMoreTokens()) {
                String c = st.nextToken().trim();
                int eq = c.indexOf('=');
                // Skips pieces with no name or no '=', and names starting with '$' such as
                // $Version.
                if (eq <= 0 || c.startsWith("$")) continue;
                String value = c.substring(eq + 1).trim();
                // Surrounding double quotes are stripped only when both are present and the value
                // is longer than one character; e.g. "\"abc\"" gives abc.
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                try {
                    v.addElement(new Cookie(c.substring(0, eq).trim(), value));
                } catch (IllegalArgumentException ex) {
                    // a name the servlet API does not allow
                }
            }
        }
        // No cookies gives null, not an empty array.
        if (v.size() == 0) return null;
        Cookie[] cookies = new Cookie[v.size()];
        v.copyInto(cookies);
        return cookies;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public void setAttribute(String name, Object o) {
        // A null value removes the name, since Hashtable cannot store null.
        if (o == null) attributes.remove(name);
        else attributes.put(name, o);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /** The languages of Accept-Language in their order, the server's own when there are none. */
    public Enumeration getLocales() {
        Vector v = new Vector();
        String h = getHeader("Accept-Language");
        if (h != null) {
            StringTokenizer st = new StringTokenizer(h, ",");
            while (st.hasMoreTokens()) {
                String lang = st.nextToken();
                int semi = lang.indexOf(';');
                // Quality weights after ';' are dropped and not used for ordering, so header order
                // stands; e.g. "fr-CA;q=0.8, en" gives fr_CA then en.
                if (semi >= 0) lang = lang.substring(0, semi);
                lang = lang.trim();
                if (lang.length() == 0 || lang.equals("*")) continue;
                int dash = lang.indexOf('-');
                v.addElement(dash < 0 ? new Locale(lang) : new Locale(lang.substring(0, dash), lang.substring(dash + 1)));
            }
        }
        // The default locale fills in when the header is absent or holds only '*' or blanks, so
        // getLocale always finds an element.
        if (v.size() == 0) v.addElement(Locale.getDefault());
        return v.elements();
    }

    public Locale getLocale() {
        return (Locale)getLocales().nextElement();
    }

    public String getContextPath() {
        return ctx.contextPath;
    }

    public String getRequestURI() {
        return requestUri;
    }

    public StringBuffer getRequestURL() {
        StringBuffer sb = new StringBuffer();
        // The port is always written, even 80 or 443, and the query string is not included.
        sb.append(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort());
        return sb.append(requestUri);
    }

    public String getQueryString() {
        return queryString;
    }

    public String getServletPath() {
        return servletPath;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public String getPathTranslated() {
        return pathInfo == null ? null : ctx.getRealPath(pathInfo);
    }

    public String getRealPath(String path) {
        return ctx.getRealPath(path);
    }

    /** A relative path is taken from the folder of the current servlet path and path info. */
    public RequestDispatcher getRequestDispatcher(String path) {
        if (!path.startsWith("/")) {
            String current = servletPath + (pathInfo == null ? "" : pathInfo);
            // Everything after the last '/' is replaced: servlet path "/docs", path info
            // "/a/b.html" and path "c.html" give "/docs/a/c.html".
            path = current.substring(0, current.lastIndexOf('/') + 1) + path;
        }
        return ctx.getRequestDispatcher(path);
    }

    /** A new session also sends its JSESSIONID cookie, so the response must not be committed yet. */
    public HttpSession getSession(boolean create) {
        // A session invalidated earlier in the request is dropped first, so getSession(false) then
        // returns null and getSession(true) makes a new one.
        if (session != null && !session.valid) session = null;
        if (session == null && create) {
            session = Session.newSession(ctx);
            addSessionCookie(session.id);
        }
        return session;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public boolean isRequestedSessionIdValid() {
        String id = getRequestedSessionId();
        // True only when the client sent an id and it equals the id of the still valid session
        // attached to this request.
        return id != null && session != null && session.valid && session.id.equals(id);
    }

    public boolean isRequestedSessionIdFromCookie() {
        // Any id the client sent counts as from a cookie; URL ids are never reported.
        return getRequestedSessionId() != null;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public String getAuthType() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    public java.security.Principal getUserPrincipal() {
        return null;
    }

    public boolean isUserInRole(String role) {
        return false;
    }
}
