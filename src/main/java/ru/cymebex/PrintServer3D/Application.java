/*
 * Boots the print server and answers configuration and login calls. The constructor runs in a
 * fixed order: logging is configured from the classpath before anything logs, the configuration
 * file is found or created, log options are applied, the services are built with this instance,
 * and the web server is then created and joined, so main does not return until join does. The
 * session attribute "role" is the state shared by the three login methods: authorizeUser sets it
 * to User, logoutUser to Guest, and isAuthorizedUser reads it.
 */
package ru.cymebex.PrintServer3D;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.json.JSONObject;

import ru.cymebex.PrintServer3D.Common.Role;
import ru.cymebex.PrintServer3D.Common.UserAccess;
import ru.cymebex.PrintServer3D.Logging.LogHandler;
import ru.cymebex.PrintServer3D.Logging.SystemLogger;
import ru.cymebex.PrintServer3D.Printing.FileService;
import ru.cymebex.PrintServer3D.Printing.PrintService;
import ru.cymebex.PrintServer3D.Web.WebServer;
import ru.cymebex.json.rpc.Annotations.JRPCContext;
import ru.cymebex.json.rpc.Annotations.JRPCMethod;
import ru.cymebex.json.rpc.Servlet.CallContext;

public class Application {

    private static final String CONTEXT = Application.class.getSimpleName();
    private static final String CONFIGNAME = "3dpd.conf";
    private final PrintService printService;
    private final FileService fileService;
    private final Configuration configuration = new Configuration();
    private File configFile;

    public Application() {
        // A failure to read the logging settings aborts startup with an unchecked exception before
        // any service exists.
        try (InputStream ins = Application.class.getClassLoader().getResourceAsStream("logging.properties")) {
            LogManager.getLogManager().readConfiguration(ins);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to initialize logging");
        }
        // With no file in any searched place, the default values are written to 3dpd.conf in the
        // working directory, and later saves go to that file.
        configFile = Application.findConfig();
        if (configFile != null) {
            configuration.loadFromFile(configFile);
        } else {
            configFile = new File("./" + CONFIGNAME);
            configuration.saveToFile(configFile);
        }
        if (configuration.writeLogs) {
            LogHandler.setOutputFile(new File(configuration.logPath, "3dpd.log"));
        }
        if (configuration.debug) {
            // debug defaults to true, so FINE messages are emitted unless the file sets it to
            // false.
            SystemLogger.setLogLevel(Level.FINE);
        }
        printService = new PrintService(this);
        fileService = new FileService(this);
        try {
            WebServer server = new WebServer(this);
            server.join();
        } catch (Exception ex) {
            SystemLogger.error("Failed to start web server", CONTEXT, ex);
            // Any exception while creating or joining the server ends the process with exit status
            // 1.
            System.exit(1);
        }
    }

    /**
     * Returns the first existing 3dpd.conf from /etc, the working directory, the home directory
     * and the system property named ".", in that order, or null; unset properties give null
     * entries, which are skipped.
     */
    private static File findConfig() {
        SystemLogger.message("Detecting configuration file path...", CONTEXT);
        ArrayList<String> locationSet = new ArrayList<>();
        locationSet.add("/etc");
        locationSet.add(System.getProperty("user.dir"));
        locationSet.add(System.getProperty("user.home"));
        locationSet.add(System.getProperty("."));
        File foundConfig = null;
        for (String location : locationSet) {
            if (location == null) {
                continue;
            }
            File testFile = new File(location + "/" + CONFIGNAME);
            if (testFile.exists()) {
                foundConfig = testFile;
                break;
            }
        }
        if (foundConfig == null) {
            SystemLogger.error("Failed to find config file", CONTEXT);
        } else {
            SystemLogger.message("Using config file " + foundConfig.getPath(), CONTEXT);
        }
        return foundConfig;
    }

    public static void main(String[] args) {
        new Application();
    }

    public PrintService getPrintService() {
        return printService;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @JRPCMethod(description = "config")
    @UserAccess(Role.User)
    public void saveConfig(JSONObject config) {
        // Only keys present in the JSON change; the merged settings are then written back over the
        // file chosen at startup.
        configuration.deserialize(config);
        configuration.saveToFile(configFile);
    }

    @JRPCMethod()
    @UserAccess(Role.User)
    public JSONObject getConfig() {
        return configuration.serialize();
    }

    @JRPCMethod(description = "password")
    @UserAccess(Role.Guest)
    public boolean authorizeUser(String password, @JRPCContext CallContext context) {
        // A plain string comparison; a null or wrong password leaves the session's role untouched
        // and returns false.
        if (configuration.password.equals(password)) {
            context.getSession().setAttribute("role", Role.User);
            return true;
        }
        return false;
    }

    @JRPCMethod
    @UserAccess(Role.User)
    public void logoutUser(@JRPCContext CallContext context) {
        context.getSession().setAttribute("role", Role.Guest);
    }

    @JRPCMethod
    public boolean isAuthorizedUser(@JRPCContext CallContext context) {
        // A session that never logged in has no role attribute, and null is not equal to User, so
        // the answer is false.
        return Role.User.equals(context.getSession().getAttribute("role"));
    }

    public FileService getFileService() {
        return fileService;
    }

}
