/*
 * Bundles what a json-rpc call resolved to (the target class, the reflective Method, the raw JSON
 * parameters and the call context) into one immutable value that a RequestHandler receives before
 * the method runs.
 */
package ru.cymebex.json.rpc.Servlet;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * The method a json-rpc call is about to invoke, with its parameters and context.
 */
public class MethodCall {
    /**
     * References are stored as given; the JSONObject is not copied, so changes made to it through
     * getParams are seen by every holder.
     */
    public MethodCall(Class<?> targetClass, Method method, JSONObject params, CallContext context) {
        this.targetClass = targetClass;
        this.method = method;
        this.params = params;
        this.context = context;
    }

    private final Class<?> targetClass;
    private final Method method;
    private final JSONObject params;
    private final CallContext context;

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public Method getMethod() {
        return method;
    }

    public JSONObject getParams() {
        return params;
    }

    public CallContext getContext() {
        return context;
    }
}
