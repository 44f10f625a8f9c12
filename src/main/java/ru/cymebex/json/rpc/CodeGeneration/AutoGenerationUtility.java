/*
 * Command-line entry point that runs after compilation. It walks target/classes under the working
 * directory, turns each .class path into a class name and loads the top-level classes. It then
 * writes the JavaScript that JSCodeGenerator builds from them to the path in the first argument,
 * or to a default path. Class.forName uses this class's loader, so the scanned classes must also
 * be on the runtime classpath.
 */
package ru.cymebex.json.rpc.CodeGeneration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility to generate json-rpc client api from annotation information into rpc-api.js
 */
public class AutoGenerationUtility {

    public static void main(String[] args) throws IOException {

        File root = new File(".");
        File classesRoot = new File(root, "target/classes");

        File output;
        if (args.length == 0) {
            output = new File(root, "target/generated-sources/rpc-api.js");
        } else {
            output = new File(args[0]);
        }


        List<String> classNames = AutoGenerationUtility.findClassesRecursively(classesRoot, classesRoot);
        ArrayList<Class<?>> classes = new ArrayList<>();
        for (String className : classNames) {
            // Nested and anonymous classes, whose names contain '$', are skipped, so their
            // annotated methods are not exported.
            if (className.contains("$")) {
                continue;
            }
            try {
                // Class.forName(String) also initializes the class, running its static
                // initializers.
                Class<?> loaded = Class.forName(className);
                // listing the methods loads the classes that they name, which may be missing too
                loaded.getMethods();
                classes.add(loaded);
            } catch (Exception | LinkageError e) {
                System.err.println("Unable to load class " + className);
            }
        }

        // When nothing loads, no file is written and any existing output is left as it is.
        if (!classes.isEmpty()) {
            JSCodeGenerator generator = new JSCodeGenerator(classes);
            // getAbsoluteFile is needed because a bare file name has no parent.
            output.getAbsoluteFile().getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(output)) {
                writer.write(generator.toString());
            }
        }

    }

    private static List<String> findClassesRecursively(File dir, File root) {
        ArrayList<String> list = new ArrayList<>();
        // Example: root /p/target/classes and dir /p/target/classes/ru/x give the prefix ".ru.x".
        // A file Foo.class there becomes ".ru.x.Foo", and the leading dot is stripped at 413.
        String prefix = dir.getAbsolutePath()
                .replace(root.getAbsolutePath(), "")
                .replaceAll(Pattern.quote("\\"), ".")
                .replaceAll(Pattern.quote("/"), ".");
        // listFiles returns null for a non-directory or an I/O error, which yields an empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    list.addAll(findClassesRecursively(file, root));
                } else {
                    if (file.getName().toLowerCase().endsWith(".class")) {
                        String name = prefix + "." + file.getName().replace(".class", "");
                        if (name.startsWith(".")) {
                            name = name.substring(1);
                        }
                        list.add(name);
                    }
                }
            }
        }
        return list;
    }

}
