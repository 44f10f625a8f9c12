/*
 * Moves files in and out of the configured gcode storage directory. GET downloads one stored file
 * by relative path. POST uploads files with a "js" or "gcode" extension into a subdirectory. Both
 * methods first collect request fields into a map and dispatch on its "action" entry. The storage
 * root comes from a Configuration that must be injected through setConfiguration after the servlet
 * instance exists. POST also requires the session's "role" attribute to be Role.User. Exceptions
 * raised inside the try blocks are logged and turned into a 500 status.
 */
package ru.cymebex.PrintServer3D.Web;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ru.cymebex.PrintServer3D.Common.Role;
import ru.cymebex.PrintServer3D.Configuration;
import ru.cymebex.PrintServer3D.Logging.SystemLogger;
import ru.cymebex.PrintServer3D.Printing.FileService;

public class FileIOServlet extends HttpServlet
{
    /**
     * Held in an AtomicReference so that the value set by the server setup thread is visible to
     * the request threads that read it.
     */
    private final AtomicReference<Configuration> configuration = new AtomicReference<>();

    public void setConfiguration(Configuration config)
    {
        configuration.set(config);
    }

    /**
     * Compared against the lowercased extension, so "Model.GCODE" is accepted while "model.stl" is
     * skipped.
     */
    private static final List<String> supportedExtensions = List.of("js", "gcode");

    private void handleSessions(HttpServletRequest request)
    {
        // getSession() creates a session when none exists, so a first-time client gets a session
        // with no role and is rejected.
        HttpSession session = request.getSession();
        Role role = (Role) session.getAttribute("role");
        // Any role other than User, including null, throws. In doPost this runs before the try
        // block, so the exception propagates to the container instead of becoming a 500 there.
        if (!Role.User.equals(role))
            throw new SecurityException();
    }

    /**
     * Processes multipart form
     *
     * @param request      A servlet request
     * @param postFormData A map for storing common values
     * @return A list of files
     * @throws ServletException When servlet exception occurs
     * @throws IOException      When other IO error occurs
     */
    private List<Part> processMultipartForm(HttpServletRequest request, Map<String, String> postFormData) throws ServletException, IOException
    {
        List<Part> files = new ArrayList<>();
        // getParts() parses the body using the multipart config registered for this servlet in
        // WebServer.
        for (var part : request.getParts())
        {
            // browsers send plain form fields without a content type
            if (part.getContentType() == null ? part.getSubmittedFileName() == null : part.getContentType().startsWith("text/plain"))
            {
                // A part with no content type is a field only when it has no file name. A part
                // with a content type is a field only when that type is text/plain, so a
                // text/plain file upload ends up in the map.
                try (InputStream stream = part.getInputStream())
                {
                    // Values are decoded as UTF-8, and a later part with the same name overwrites
                    // an earlier value in the map.
                    postFormData.put(part.getName(), new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                }
            } else if (part.getSubmittedFileName() != null)
            {
                // Reached for named files that are not text/plain. A part with a non-text content
                // type and no file name is dropped.
                files.add(part);
            }
        }
        return files;
    }

    /**
     * Processes urlencoded form
     *
     * @param request      A servlet request
     * @param postFormData A map for storing common values
     */
    private void processUrlencodedForm(HttpServletRequest request, Map<String, String> postFormData)
    {
        // Only the first value of each parameter is stored: "action=download&action=x" puts
        // "download". Existing keys in the map are overwritten.
        request.getParameterMap().forEach((key, values) ->
        {
            for (var item : values)
            {
                postFormData.put(key, item);
                break;
            }
        });
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Download parameters come from the query string, e.g.
        // "?action=download&path=prints/cube.gcode".
        var postFormData = new HashMap<String, String>();
        processUrlencodedForm(request, postFormData);
        if (!postFormData.containsKey("action"))
            throw new IllegalAccessError("Action is not set");
        var action = postFormData.get("action");

        try
        {
            if (action.equals("download"))
            {

                if (!postFormData.containsKey("path"))
                    throw new IllegalAccessException("Path is not set");
                String path = postFormData.get("path");
                // Paths starting with a dot, or with ".." as a middle or final segment, throw
                // SecurityException, which the catch below turns into a 500. "sub/../x" is
                // rejected, while "sub/cube.gcode" resolves under gcodeStorage.
                if (path.startsWith(".") || path.contains("/../") || path.endsWith("/.."))
                    throw new SecurityException();
                // configuration.get() is null until setConfiguration has run; this line then
                // throws and the request ends with a 500.
                File file = new File(configuration.get().gcodeStorage, path);
                // A missing file gives 404 with no body. A path naming a directory passes this
                // check and fails when opened, giving a 500.
                if (!file.exists())
                {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                response.setContentType("application/octet-stream");
                // The name is URL-encoded, so "my part.gcode" is sent as "my+part.gcode".
                response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8));
                response.setStatus(HttpServletResponse.SC_OK);
                // Both streams are closed, and closing the servlet output stream completes the
                // response.
                try (ServletOutputStream outputStream = response.getOutputStream(); FileInputStream inputStream = new FileInputStream(file))
                {
                    inputStream.transferTo(outputStream);
                }
            } else
                throw new IllegalAccessException("Unsupported action: " + action);

        } catch (Exception e)
        {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Logged under FileService's simple name as the context label, the same label doPost
            // uses.
            SystemLogger.error("Failed to process request", FileService.class.getSimpleName(), e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        var postFormData = new HashMap<String, String>();
        // Stays null unless the body is multipart, so an upload can only find files in a multipart
        // request.
        List<Part> postFiles = null;
        handleSessions(request);
        try
        {
            String contentType = request.getContentType();
            // The type is compared exactly, so a value carrying parameters such as ";
            // charset=UTF-8" is rejected. The multipart check below is a prefix match because that
            // header carries a boundary parameter.
            if (contentType.equals("application/x-www-form-urlencoded"))
            {
                processUrlencodedForm(request, postFormData);
            } else if (contentType.startsWith("multipart/form-data"))
            {
                // Parameters are gathered first, then text fields from the parts overwrite
                // same-named keys.
                processUrlencodedForm(request, postFormData);
                postFiles = processMultipartForm(request, postFormData);
            } else
                throw new ServletException("Unsupported content type: " + contentType);
            if (!postFormData.containsKey("action"))
                throw new IllegalAccessError("Action is not set");
            var action = postFormData.get("action");
            if (action.equals("upload"))
            {
                if (!postFormData.containsKey("directory"))
                    throw new IllegalAccessException("Directory is not set");
                String dirname = postFormData.get("directory");
                // The same dot checks as download apply. An empty directory passes and resolves to
                // the storage root itself.
                if (dirname.startsWith(".") || dirname.contains("/../") || dirname.endsWith("/.."))
                    throw new SecurityException("Invalid path");
                // The directory is not created here. If it does not exist, opening the output file
                // throws and the request ends with a 500.
                File storage = new File(configuration.get().gcodeStorage, dirname);
                assert postFiles != null;
                for (var part : postFiles)
                {
                    String ext = getExtension(part.getSubmittedFileName());
                    // Files with other extensions are skipped without error, and the response is
                    // still 200.
                    if (supportedExtensions.contains(ext))
                        // only the bare file name is used so the upload stays inside the storage directory
                        try (InputStream is = part.getInputStream(); FileOutputStream os = new FileOutputStream(new File(storage, new File(part.getSubmittedFileName()).getName())))
                        {
                            // FileOutputStream truncates, so an existing file with the same name
                            // is replaced.
                            is.transferTo(os);
                        }
                }
                response.setStatus(HttpServletResponse.SC_OK);
            } else
                throw new IllegalAccessException("Unsupported action: " + action);

        } catch (Exception e)
        {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            SystemLogger.error("Failed to process request", FileService.class.getSimpleName(), e);
        }

    }

    private String getExtension(String path)
    {
        // Same rule as in AssetsServlet: the text after the last dot, lowercased, or "" when there
        // is no dot.
        int dotPos = path.lastIndexOf(".");
        if (dotPos == -1)
            return "";
        return path.substring(dotPos + 1).toLowerCase();
    }
}
