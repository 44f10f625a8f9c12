package ru.cymebex.json.rpc.Servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

import ru.cymebex.json.convert.JSONCaster;
import ru.cymebex.json.convert.JSONCustomTypeConverter;
import ru.cymebex.json.rpc.Annotations.JRPCContext;
import ru.cymebex.json.rpc.Annotations.JRPCMethod;
import ru.cymebex.json.rpc.CodeGeneration.JSCodeGenerator;

/**
 * <p>Servlet for handling JSON RPC requests</p>
 * <p>How to use:</p>
 * <ul>
 *     <li>
 *         Set the JRPCMethod annotation for every method you need to call using client side
 *     </li><li>
 *         Call the {@link #addAnnotatedClass(Class)} method for every class with at least one
 *         {@link JRPCMethod} annotated method
 *     </li><li>
 *         Call the {@link #addRequestHandler(RequestHandler)} method for every request handler you need
 *     </li><li>
 *         Call the {@link #generateJRPCApiFile()} method when everything is ready
 *     </li>
 * </ul>
 */
public final class JSONRPCServlet extends HttpServlet
{
    /**
     * Stores cached generated JavaScript source file
     */
    private final static AtomicReference<String> cachedSource = new AtomicReference<>(null);

    /**
     * Stores all classes passed from application code
     */
    private final static Queue<Class<?>> annotatedClasses = new ConcurrentLinkedQueue<>();

    /**
     * Stores all registered request handlers
     */
    private final static Queue<RequestHandler> handlers = new ConcurrentLinkedQueue<>();

    /**
     * Stores source runtime method caster
     */
    private final JSONCaster caster = new JSONCaster();

    /**
     * Stores pairs of classes and instances to call {@link JRPCMethod} methods
     */
    private final Map<Class<?>, Object> rpcTargets = new ConcurrentHashMap<>();

    /**
     * <p>Generates JavaScript sources for registered methods</p>
     *
     * <p>Please, make sure you register all classes on application startup before calling this method!</p>
     */
    public synchronized void generateJRPCApiFile()
    {
        // cachedSource is static, so generation runs once for all servlet instances; a second call
        // throws, and classes registered afterwards never reach the script.
        if(cachedSource.get()!= null)
        {
            throw new IllegalStateException("Generated already");
        }
        try
        {
            JSCodeGenerator generator = new JSCodeGenerator(annotatedClasses);
            cachedSource.set(generator.toString());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>Registers class to generate proxies for</p>
     *
     * <p>Call this method for every class to make it's {@link JRPCMethod} annotated methods available for calling
     * from client side</p>
     * @param cls Class to register
     */
    public void addAnnotatedClass(Class<?> cls) {annotatedClasses.add(cls);}

    /**
     * <p>Registers request handler</p>
     * @param handler request handler to add
     */
    public void addRequestHandler(RequestHandler handler) {handlers.add(handler);}

    /**
     * <p>Registers instance to call a non-static method</p>
     * @param targetClass class of instance to register
     * @param instance instance of class to register
     * @param <T> type of object to register
     */
    public <T> void addTargetInstance(Class<T> targetClass, T instance)
    {
        rpcTargets.put(targetClass, instance);
    }

    /**
     * <p>Registers custom type converter</p>
     * @param type type to convert
     * @param converter converter instance
     * @param <T> type of object to convert
     */
    public <T> void addCustomTypeConverter(Class<T> type, JSONCustomTypeConverter<T> converter)
    {
        caster.addConverter(type, converter);
    }

    /**
     * <p>Registers custom type converter</p>
     * @param converterClass converter class
     * @param <T> type of object to convert
     */
    public <T> void addCustomTypeConverter(Class<? extends JSONCustomTypeConverter<T>> converterClass)
    {
        // The converted type is the type argument of the converter interface that the class
        // implements directly, or else of its direct generic superclass.
        Type genericType = converterClass.getGenericSuperclass();
        for(Type type : converterClass.getGenericInterfaces())
        {
            if(type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == JSONCustomTypeConverter.class)
                genericType = type;
        }
        Type[] typeArguments = genericType instanceof ParameterizedType ? ((ParameterizedType) genericType).getActualTypeArguments() : new Type[0];
        if(typeArguments.length == 0)
        {
            throw new RuntimeException("Raw usage of generic interface");
        }
        Type genericClass = typeArguments[0];
        JSONCustomTypeConverter<T> instance = null;
        try
        {
            // The converter needs a public no-argument constructor; any reflection failure is
            // rethrown unchecked.
            instance = converterClass.getConstructor().newInstance();
        }
        catch(InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        // The first type argument is taken as the converted type, so a converter declared as
        // SomeConverter<Foo> registers for Foo.
        caster.addConverter((Class<T>) genericClass, instance);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleRequest(req,resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleRequest(req,resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleRequest(req,resp);
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String uri = request.getRequestURI();
        // Routing uses only the URI suffix, so any path ending in "/rpc" under the servlet mapping
        // is treated as an RPC call.
        if(uri.endsWith("/rpc")) {
            handleJRPCRequest(request, response);
        }
        else if(uri.endsWith("/rpc-api.js")) {
            handleJSResource(request,response);
        }
        else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void handleJSResource(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if(cachedSource.get()==null){
            // Until generateJRPCApiFile has run, the script is answered with 425 and no body.
            response.setStatus(425);
        }
        else{
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/javascript");
            try(PrintWriter writer = response.getWriter()){
                writer.write(cachedSource.get());
            }
        }
    }

    private void setErrorResponse(int code, int id, String message, HttpServletResponse response) throws IOException {
        JSONObject data = new JSONObject();
        data.put("jsonrpc", "2.0");
        data.put("id", id);
        JSONObject error = new JSONObject();
        error.put("code",code);
        error.put("message",message);
        data.put("error", error);
        response.setContentType("application/json; charset=utf-8");
        // The HTTP status and the error code in the body are the same value (400, 403, 404 or
        // 500).
        response.setStatus(code);
        try(PrintWriter writer = response.getWriter()){
            writer.print(data);
        }
    }

    private void setResponse(int id, Object result, HttpServletResponse response) throws IOException
    {
        JSONObject data = new JSONObject();
        data.put("jsonrpc", "2.0");
        data.put("id", id);
        caster.putToJSONObject(data, "result", result);
        response.setContentType("application/json; charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        try(PrintWriter writer = response.getWriter()){
            writer.print(data);
        }
    }

    private Class<?> findRegisteredClass(String name) throws ClassNotFoundException {
        // Names are matched against the fully qualified class name, with annotated classes
        // searched before classes that only have a target instance.
        for(Class<?> cls : annotatedClasses)
        {
            if(cls.getName().equals(name))
                return cls;
        }
        for(Class<?> cls : rpcTargets.keySet())
        {
            if(cls.getName().equals(name))
                return cls;
        }
        throw new ClassNotFoundException(name);
    }

    private Method getMethodBySignature(Class<?> cls, String name) throws NoSuchMethodException {
        // getMethods covers public methods only, inherited ones included; for overloaded names the
        // first annotated match is used, and that order is not fixed.
        for(Method m:cls.getMethods())
        {
            if(!m.getName().equals(name))
                continue;

            if(!m.isAnnotationPresent(JRPCMethod.class))
                continue;

            return m;
        }
        throw new NoSuchMethodException("There is no method "+cls.getName()+"::"+name);
    }

    private Object invokeMethod(Class<?> cls, Method method, JRPCMethod meta, int requestId, JSONObject params, CallContext context)
        throws BadRequestException, InvocationTargetException, IllegalAccessException
    {
        boolean isStatic = Modifier.isStatic(method.getModifiers());
        String[] description = meta.description();
        Parameter[] parameters = method.getParameters();
        Object[] objectParams = new Object[parameters.length];
        for(int i=0;i<parameters.length;i++){
            // With no parameters the loop never runs, so a missing description is only detected
            // for methods that take arguments.
            if(description==null)
                throw new RuntimeException("Argument description not found in method "+cls.getName()+"::"+method.getName()+" annotation "+JRPCMethod.class.getSimpleName());
            Parameter parameter = parameters[i];
            // Context parameters still occupy their index, so description must hold an entry at
            // every position, including context slots.
            if(parameter.isAnnotationPresent(JRPCContext.class)) {
                objectParams[i] = context;
            }
            else{
                // Each argument is read from params under the name at the same position in
                // description and converted to the declared parameter type.
                objectParams[i] = caster.castValueFromJSONObject(params, description[i], parameter.getType());
            }
        }
        if(isStatic)
        {
            return method.invoke(null, objectParams);
        }
        else
        {
            // Non-static methods need an instance registered through addTargetInstance for exactly
            // this class.
            if(!rpcTargets.containsKey(cls))
                throw new BadRequestException(requestId, "The method was found, but there is no "+cls.getSimpleName()+" instance to call the method.");

            return method.invoke(rpcTargets.get(cls), objectParams);
        }
    }

    private static final class BadRequestException extends ServletException
    {
        private final int requestId;

        public BadRequestException(int id, String message) {
            super(message);
            requestId = id;
        }

        public int getRequestId() {
            return requestId;
        }
    }

    /**
     * RPC request context path constant
     */
    public final static String CONTEXT_PATH = "/jsonrpc/*";

    private void handleJRPCRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // A session is created when none exists, so every RPC call has one.
            HttpSession session = request.getSession(true);
            try(ServletInputStream is = request.getInputStream()) {
                JSONObject requestData = new JSONObject(new JSONTokener(is));
                // A missing field is reported with id -1 because the id has not been read yet.
                for (String param : List.of("method", "params", "id")) {
                    if (!requestData.has(param))
                        throw new BadRequestException(-1, "Invalid request format. Field " + param + " is required!");
                }
                // Expected format is "ClassName::method"; for example "a.b.Api::ping" splits into
                // ["a.b.Api", "ping"], and any other number of parts is a 400.
                String[] methodName = requestData.getString("method").split(Pattern.quote("::"));
                JSONObject params = requestData.getJSONObject("params");
                // A non-integer id makes getInt throw, which ends in the outer catch as a 500.
                int id = requestData.getInt("id");
                if(methodName.length!=2)
                    throw new BadRequestException(id, "Invalid method name format");

                try
                {

                    Class<?> foundClass = findRegisteredClass(methodName[0]);
                    Method method = getMethodBySignature(foundClass, methodName[1]);
                    JRPCMethod meta = method.getAnnotation(JRPCMethod.class);
                    if(meta == null)
                        throw new SecurityException("Unable to execute method "+method.getName()+". Forbidden.");

                    CallContext context = new CallContext(session, request);
                    // Handlers run in registration order before the method; an exception from any
                    // of them stops the call, and a SecurityException becomes a 403.
                    for(RequestHandler handler: handlers)
                    {
                        handler.handleRequest(request, response, new MethodCall(foundClass, method, params, context));
                    }
                    // Exceptions thrown by the invoked method arrive wrapped in
                    // InvocationTargetException and fall through to the outer catch.
                    Object result = invokeMethod(foundClass, method, meta, id, params, context);
                    setResponse(id, result, response);
                }
                catch(NoSuchMethodException | ClassNotFoundException nfe)
                {
                    setErrorResponse(HttpServletResponse.SC_NOT_FOUND, id, nfe.getMessage(), response);
                }
                catch(SecurityException se)
                {
                    setErrorResponse(HttpServletResponse.SC_FORBIDDEN, id, se.getMessage(), response);
                }
            } catch (BadRequestException bre) {
                setErrorResponse(HttpServletResponse.SC_BAD_REQUEST, bre.getRequestId(), bre.getMessage(), response);
            }
        }catch (Exception e){
            setErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, -1, e.getMessage(), response);
        }
    }
}
