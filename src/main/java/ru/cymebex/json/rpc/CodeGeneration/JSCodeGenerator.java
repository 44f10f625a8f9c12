/*
 * Builds the JavaScript client text in the constructor, and toString returns it. The template
 * resource comes first. Then, for each class with at least one @JRPCMethod public method,
 * including inherited ones, it adds a namespace object named after the simple class name, followed
 * by one function per annotated method. Each function takes the annotation's description strings
 * as parameter names plus a callback. It calls JSONRPC.__invoke with "declaringClass::method" and
 * an object mapping each name to its argument.
 */
package ru.cymebex.json.rpc.CodeGeneration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.StringJoiner;

import ru.cymebex.json.rpc.Annotations.JRPCMethod;

public class JSCodeGenerator {

    private final StringBuilder builder = new StringBuilder();

    public JSCodeGenerator(Collection<Class<?>> classes) throws IOException {

        // The template must be on the classpath, because getResourceAsStream returns null
        // otherwise and the read then fails.
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("json-rpc-sources/jrpc-template.js")) {
            builder.append(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
        builder.append("\r\n");

        for (Class<?> cls : classes) {

            String cn = cls.getSimpleName();
            // Emits the namespace line once per class, and only when the class has an annotated
            // method.
            boolean init = false;

            for (Method m : cls.getMethods()) {
                JRPCMethod meta = m.getAnnotation(JRPCMethod.class);
                if (meta != null) {
                    if (!init) {
                        init = true;
                        // a class of the same simple name in another package shares the namespace
                        builder.append("JSONRPC.").append(cn).append(" = JSONRPC.").append(cn).append(" || {};\r\n");
                    }

                    // Example: Users.find with description {"id"} becomes
                    // JSONRPC.Users.find=function(id, callback){ return
                    // JSONRPC.__invoke("pkg.Users::find", {"id":id}, callback); }. An overloaded
                    // name is assigned once per overload, so the last one in getMethods order
                    // wins.
                    builder.append("\r\nJSONRPC.").append(cn).append('.').append(m.getName()).append('=').append(generateFunction(m, meta)).append(";\r\n");
                }

            }
        }

    }

    @Override
    public String toString() {
        return builder.toString();
    }

    private static StringBuilder generateFunction(Method method, JRPCMethod meta) {
        StringBuilder res = new StringBuilder();
        res.append("function(");

        StringJoiner parNames = new StringJoiner(", ");
        for (String p : meta.description()) {
            parNames.add(p);
        }
        parNames.add("callback");

        res.append(parNames).append("){\r\n");
        res.append("\treturn JSONRPC.__invoke(\"").append(method.getDeclaringClass().getName()).append("::").append(method.getName()).append("\"");
        res.append(", {");

        // The names are inserted without escaping, both as quoted keys and as bare identifiers.
        parNames = new StringJoiner(", ");
        for (String p : meta.description()) {
            parNames.add("\"" + p + "\":" + p);
        }
        res.append(parNames);

        res.append("}, callback);\r\n}");
        return res;
    }

}
