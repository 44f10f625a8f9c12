/*
 * Serves static files bundled on the classpath under a "webapp" folder. The request URI maps
 * directly to a resource path, and the file extension picks the Content-Type. A request for the
 * root is served as index.html, and a URI with no matching resource gets a bare 404 status.
 */
package ru.cymebex.PrintServer3D.Web;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AssetsServlet extends HttpServlet
{

    private static final long MAXAGE = 24 * 3600;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM y H:m:s", Locale.ENGLISH);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        var loader = getClass().getClassLoader();
        String target = request.getRequestURI();
        // Only the exact root is rewritten, so "/" resolves to the classpath resource
        // "webapp/index.html" and every other URI is looked up unchanged.
        if (target.equals("/"))
            target = "/index.html";
        URL url = loader.getResource("webapp" + target);
        if (url != null)
        {
            response.setStatus(HttpServletResponse.SC_OK);
            // The extension comes from the resource URL's path, so "/webapp/style.CSS" yields
            // "css" and the type "text/css".
            response.setContentType(detectMimeTypeForExtension(getExtension(url.getFile())));
            ServletOutputStream out = response.getOutputStream();
            try (InputStream in = url.openStream())
            {
                // Only the resource stream is closed here; the response output stream is left to
                // the container.
                in.transferTo(out);
            }
        } else
            response
                    .setStatus(HttpServletResponse.SC_NOT_FOUND);


    }

    private String detectMimeTypeForExtension(String ext)
    {
        // Matching is case-sensitive, which is why getExtension lowercases first; anything
        // unlisted, including the empty extension, falls to the default.
        switch (ext)
        {
            case "html":
                return "text/html";
            case "gif":
                return "image/gif";
            case "jpg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "ico":
                return "image/vnd.microsoft.icon";
            case "css":
                return "text/css";
            case "js":
                return "application/javascript";
            case "ttf":
                return "font/ttf";
            default:
                return "application/octet-stream";
        }
    }

    private String getExtension(String path)
    {
        // The last dot wins, so "app.min.js" gives "js", and a path with no dot gives "".
        int dotPos = path.lastIndexOf(".");
        if (dotPos == -1)
            return "";
        return path.substring(dotPos + 1).toLowerCase();
    }
}
