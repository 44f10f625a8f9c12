package ru.cymebex.PrintServer3D.Web;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.cymebex.PrintServer3D.Application;
import ru.cymebex.PrintServer3D.Common.Role;
import ru.cymebex.PrintServer3D.Common.UserAccess;
import ru.cymebex.PrintServer3D.Common.Vector3;
import ru.cymebex.PrintServer3D.Logging.SystemLogger;
import ru.cymebex.PrintServer3D.Printing.FileService;
import ru.cymebex.PrintServer3D.Printing.PrintService;
import ru.cymebex.json.convert.JSONCustomTypeConverter;
import ru.cymebex.json.rpc.Servlet.JSONRPCServlet;

public class WebServer extends Server
{

    /**
     * Supplies the port, the configuration and the service instances exposed over JSON-RPC.
     */
    private final Application application;
    private static final String CONTEXT = WebServer.class.getSimpleName();

    private void configureJRPC(JSONRPCServlet servlet)
    {
        // Each annotated class is paired with the live instance its methods are invoked on: the
        // application itself, its print service and its file service.
        servlet.addAnnotatedClass(Application.class);
        servlet.addTargetInstance(Application.class, application);
        servlet.addAnnotatedClass(PrintService.class);
        servlet.addTargetInstance(PrintService.class, application.getPrintService());
        servlet.addAnnotatedClass(FileService.class);
        servlet.addTargetInstance(FileService.class, application.getFileService());
        servlet.generateJRPCApiFile();
        // Lets PrintService.State values be turned into JSON by the converter below, which
        // supports output only.
        servlet.addCustomTypeConverter(PrintService.State.class, new PrintServiceStateConverter());
    }


    public WebServer(Application application) throws Exception
    {
        this.application = application;
        ServerConnector connector = new ServerConnector(this);
        connector.setPort(application.getConfiguration().httpPort);
        addConnector(connector);

        // SESSIONS enables HttpSession support, which both the JSON-RPC role check and
        // FileIOServlet depend on.
        ServletContextHandler context = new ServletContextHandler(this, "/", ServletContextHandler.SESSIONS);
        context.addServlet(JSONRPCServlet.class, "/jsonrpc/*");
        context.addServlet(AssetsServlet.class, "/*");
        // The multipart config is what allows request.getParts() in FileIOServlet to parse
        // uploads.
        context.addServlet(FileIOServlet.class, "/fileIO").getRegistration().setMultipartConfig(initializeMultipartConfig());
        setHandler(context);

        // The servlets are registered by class, so their instances are looked up only after
        // start().
        start();

        var jrpc = getServlet(JSONRPCServlet.class, context);
        configureJRPC(jrpc);
        configureSessions(jrpc);

        getServlet(FileIOServlet.class, context).setConfiguration(application.getConfiguration());
    }

    private <T extends Servlet> T getServlet(Class<T> cls, ServletContextHandler context) throws ServletException
    {
        // Scans the context's child handlers for a ServletHandler holding a servlet of the given
        // class and takes the first holder found. If none matches, Optional.get throws
        // NoSuchElementException.
        ServletHolder servletHolder = Arrays.stream(context.getChildHandlers())
                .filter(handler -> handler instanceof ServletHandler)
                .map(handler -> ((ServletHandler) handler).getServlets(cls))
                .filter(servletHolders -> !servletHolders.isEmpty())
                .findFirst()
                .map(servletHolders -> servletHolders.get(0))
                .get();

        return (T) servletHolder.getServlet();
    }

    private MultipartConfigElement initializeMultipartConfig()
    {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        // A "3dpsd" folder under the system temp directory; an existing one is reused.
        File locationDir = new File(tmpDir, "3dpsd");
        if (!locationDir.exists())
            locationDir.mkdirs();
        String location = locationDir.getAbsolutePath();
        // 300 * 1024 * 1024 = 314,572,800 bytes, computed in int and widened to long, well within
        // int range.
        long maxFileSize = 300 * 1024 * 1024; // 300 megabytes
        // -1 means no limit on the total request size.
        long maxRequestSize = -1L;
        // Parts larger than 1,048,576 bytes are written to the location directory instead of being
        // kept in memory.
        int fileSizeThreshold = 1024 * 1024; // 1 megabyte
        return new MultipartConfigElement(location, maxFileSize, maxRequestSize,
                fileSizeThreshold);
    }

    private void configureSessions(JSONRPCServlet servlet)
    {
        servlet.addRequestHandler((request, response, call ) ->
        {
            // For every call, the handler logs the target, ensures the session has a role and
            // compares that role with the method's UserAccess annotation.
            SystemLogger.debug("JRPC Call class=" + call.getTargetClass().getSimpleName() + " method=" + call.getMethod().getName() + " arguments=" + call.getParams(), CONTEXT);
            HttpSession session = call.getContext().getSession();
            Role role = (Role) session.getAttribute("role");
            if (role == null)
                session.setAttribute("role", role = Role.Guest);
            UserAccess access = call.getMethod().getAnnotation(UserAccess.class);
            // Requires exact equality: a method annotated User called from a Guest session throws
            // SecurityException. Unannotated methods run for any role.
            if (access != null && access.value() != role)
                throw new SecurityException("Forbidden for current role: " +  role);
        });
    }


    /**
     * Works in one direction only: every parsing method throws UnsupportedOperationException.
     */
    private static class PrintServiceStateConverter implements JSONCustomTypeConverter<PrintService.State>
    {
        @Override
        public PrintService.State fromJSONObject(JSONObject jsonObject, String key)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public PrintService.State fromJSONArray(JSONArray jsonArray, int index)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public PrintService.State fromString(String value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object toJSON(PrintService.State value)
        {
            // Produces
            // {"currentPosition":{"x":…,"y":…,"z":…},"bedTemp":…,"endTemp":…,"currentCommand":…,"lastExecutedCommand":…,"currentTask":"…"},
            // with currentTask stored as its toString text.
            JSONObject json = new JSONObject();
            JSONObject vector = new JSONObject();
            Vector3 currentPosition = value.getCurrentPosition();
            vector.put("x", currentPosition.getX());
            vector.put("y", currentPosition.getY());
            vector.put("z", currentPosition.getZ());
            json.put("currentPosition", vector);
            json.put("bedTemp", value.getBedTemp());
            json.put("endTemp", value.getEndTemp());
            json.put("currentCommand", value.getCurrentCommand());
            json.put("lastExecutedCommand", value.getLastExecutedCommand());
            json.put("currentTask", value.getCurrentTask().toString());
            return json;
        }
    }
}
