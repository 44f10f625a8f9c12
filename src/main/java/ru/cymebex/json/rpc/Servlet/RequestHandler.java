package ru.cymebex.json.rpc.Servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Runs for every json-rpc call before the method; a SecurityException stops the call with 403.
 */
@FunctionalInterface
public interface RequestHandler {

    void handleRequest(HttpServletRequest request, HttpServletResponse response, MethodCall call);

}
