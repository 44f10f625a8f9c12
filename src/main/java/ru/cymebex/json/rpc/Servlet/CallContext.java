/*
 * Holds one RPC call's session and request plus a mutable JSON object; the servlet creates one per
 * call, passes it to request handlers, then injects it into context-annotated method parameters.
 */
package ru.cymebex.json.rpc.Servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.json.JSONObject;

public class CallContext {
    public CallContext(HttpSession session, HttpServletRequest request) {
        this.session = session;
        this.request = request;
    }

    /**
     * Starts empty; the getter returns this same object, so entries added through it stay visible
     * to later users of this context.
     */
    private final JSONObject contextData = new JSONObject();
    private final HttpSession session;
    private final HttpServletRequest request;

    public HttpSession getSession() {
        return session;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public JSONObject getContextData() {
        return contextData;
    }
}
