/*
 * Servlet filter that routes requests whose first path segment names a known service to an
 * OperationInvoker and passes other requests down the chain. The service name and the
 * service/operation pair are both taken from the URI after the context path. Any "/Op/" segment is
 * reduced to "/" and any leading page name ending in .html or .jsp is cut off. GET requests invoke
 * with no parameters; POST requests build an OpParameterMap either from multipart parts, with file
 * parts saved to disk, or from a JSON body. A non-null result is written by RestResponseWriter,
 * and a failure becomes an HTTP error: 400 when the message marks an invalid request, otherwise
 * 500.
 */
package org.nornevio.service.request;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.nornevio.core.mime.MimeType;
import org.nornevio.core.service.OpParameterMap;
import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.meta.ServiceMeta;
import org.nornevio.logging.logger.Logger;
import org.nornevio.logging.meta.Level;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.service.exception.InvocationException;
import org.nornevio.service.invocation.OperationInvoker;
import org.nornevio.slim.base.api.ServiceMetaManager;

/**
 * An {@link Filter} implementation as the entry point for a request to Service or client URI
 *
 */
public class ServiceApiFilter implements Filter {

    @Inject
    private Provider<OperationInvoker> invoker;

    @Inject
    private Provider<RestResponseWriter> responseWriter;

    @Inject
    private Logger logger;

    @Inject
    private Marshaller marshaller;

    /**
     * Request attribute key through which the multipart configuration is supplied before the parts
     * are read.
     */
    private static final String MULTIPART_CONFIG_ELEMENT = "org.eclipse.jetty.multipartConfig";

    /**
     * Request parameter naming the mime type handed to RestResponseWriter; when it is absent the
     * response is JSON.
     */
    static final String RESPONSE_TYPE_PARAMETER = "RESPONSE_TYPE";

    static final String HEAD_REQUEST = "HEAD_REQUEST";

    private File file = null;
    private ArrayList<File> filesList = null;

    @Inject
    private ServiceMetaManager serviceMetaManager;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        // The webapp's context path is cut off, so "/svc/op" follows it.
        String reqUri = req.getRequestURI().substring(req.getContextPath().length());
        // Example: "/Op/orders/list" becomes "/orders/list"; every occurrence is replaced.
        if(reqUri.contains("/Op/"))
            reqUri = reqUri.replaceAll("/Op/", "/");

        String serviceName = getServiceNameFromReqUri(reqUri);

        ServiceMeta serviceMeta = null;
        if(serviceName != null && !serviceName.isEmpty()){
            try {

                serviceMeta = serviceMetaManager.getServiceMeta(serviceName);
            }catch(Exception e){
                // unknown service, the request is passed on to the chain
            }
        }

        // For a known service, methods other than GET and POST get no handling and are not passed
        // to the chain.
        if(serviceMeta != null) {

            String requestedMethod = req.getMethod();
            if (RequestMethod.GET.name().equals(requestedMethod))
                doGetRequest(req, resp, reqUri);
            else if (RequestMethod.POST.name().equals(requestedMethod))
                doPostRequest(req, resp, reqUri);
        }else
            chain.doFilter(request, response);
    }


    public void doGetRequest(HttpServletRequest req, HttpServletResponse resp, String reqUri) {

        try {
            String[] serviceAndPathArr = extractServiceAndOpPath(reqUri);
            // A path with no operation part, such as "orders", splits into one element, so index 1
            // throws; that is caught below and reported as 500.
            Object result = invoker.get().invoke(serviceAndPathArr[0], serviceAndPathArr[1]);
            // A null result writes no body.
            if (result != null)
                responseWriter.get().sendResponse(resp, result, req.getParameter(RESPONSE_TYPE_PARAMETER));

        } catch (Exception e) {

            sendErrorInResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());

        }
    }

    public void doPostRequest(HttpServletRequest req, HttpServletResponse resp, String reqUri) {

        // Multipart is detected by a case-insensitive substring match, so a content type with a
        // boundary suffix still matches.
        boolean hasFormData = (req.getContentType() != null && !req.getContentType().isEmpty() &&
                req.getContentType().toLowerCase().contains(MimeType.MULTIPART.value().toLowerCase()));
        try {
            String[] serviceAndPathArr = extractServiceAndOpPath(reqUri);

            List<File> uploadedFiles = new ArrayList<File>();
            OpParameterMap parameterMap = null;
            if (hasFormData) {
                // the server gives requests no multipart config; the parts go to a temporary folder
                req.setAttribute(MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
                // Files saved for file parts are collected in uploadedFiles so they can be removed
                // after the invocation.
                parameterMap = convertFormDataToParamMap(req.getParts(), uploadedFiles);
            } else
                parameterMap = unmarshallParameterMap(req);

            Object result = invoker.get().invoke(serviceAndPathArr[0], serviceAndPathArr[1], parameterMap);
            if (result != null)
                responseWriter.get().sendResponse(resp, result, req.getParameter(RESPONSE_TYPE_PARAMETER));

            // Each file is deleted and then its per-upload directory; File.delete removes a
            // directory only when it is empty.
            for(File uploadedFile : uploadedFiles){

                uploadedFile.delete();
                File uploadDir = uploadedFile.getParentFile();
                if(uploadDir != null)
                    uploadDir.delete();
            }

        } catch (Exception e) {
            sendErrorInResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Example: "/index.html/orders/list" loses its leading slash, is cut after ".html" to
     * "/orders/list", loses that slash and yields "orders". An empty path yields an empty string,
     * which doFilter treats as no service.
     */
    private String getServiceNameFromReqUri(String reqUri){

        if(reqUri.startsWith("/"))
            reqUri = reqUri.substring(1);

        if(reqUri.contains(".html")){
            int indexOfHtml = reqUri.indexOf(".html");
            reqUri = reqUri.substring(indexOfHtml + 5);
        }else if(reqUri.contains(".jsp")){
            int indexOfJsp = reqUri.indexOf(".jsp");
            reqUri = reqUri.substring(indexOfJsp + 4);
        }

        if(reqUri.startsWith("/"))
            reqUri = reqUri.substring(1);

        String[] requestPathArr = reqUri.split("/");
        return requestPathArr[0];
    }

    public void sendErrorInResponse(HttpServletResponse resp, int errorCode, String message) {

        try {
            // The marker is the prefix of the message from throwRequestPatternException, so that
            // error maps to 400.
            if(message != null && message.contains("Invalid request :"))
                errorCode = HttpServletResponse.SC_BAD_REQUEST;
            resp.sendError(errorCode, message);
        } catch (Exception ex) {
            // sendError throws IllegalStateException once the response is committed; that failure
            // is only logged.
            logger.withLevel(Level.ERROR).withMessage(ex.toString()).log();
        }
    }

    /**
     * Extracts service and operation path from request Path info.<br>
     *
     * */
    private String[] extractServiceAndOpPath(String requestPath) {

        // a leading ".html" or ".jsp" page is cut off, as in getServiceNameFromReqUri
        if (requestPath.contains(".html"))
            requestPath = requestPath.substring(requestPath.indexOf(".html") + 5);
        else if (requestPath.contains(".jsp"))
            requestPath = requestPath.substring(requestPath.indexOf(".jsp") + 4);
        if (requestPath.startsWith("/")) {
            requestPath = requestPath.substring(1);
        }
        // The resulting InvocationException carries the "Invalid request :" marker, so the client
        // gets 400.
        if (requestPath.isEmpty()) {
            throwRequestPatternException();
        }

        // A limit of 2 keeps everything after the service name as the operation path, e.g.
        // "orders/items/42" gives ["orders", "items/42"].
        return requestPath.split("/", 2);
    }

    public void throwRequestPatternException() {

        throw new InvocationException("Invalid request : minimum required pattern is /Op/<service_name>/<operation_info> " +
                "An operation_info can be name or path of an operation.");
    }

    @Override
    public void destroy() {

    }

    void setResponseWriter(Provider<RestResponseWriter> responseWriter) {
        this.responseWriter = responseWriter;
    }

    void setInvoker(Provider<OperationInvoker> invoker) {
        this.invoker = invoker;
    }


    void setLogger(Logger logger) {
        this.logger = logger;
    }

    private OpParameterMap convertFormDataToParamMap(Collection<Part> parts) throws IOException {

        return convertFormDataToParamMap(parts, new ArrayList<File>());
    }

    private OpParameterMap convertFormDataToParamMap(Collection<Part> parts, List<File> uploadedFiles) throws IOException {


        OpParameterMap parameterMap = new OpParameterMap();
        // Each part's position is recorded, so parameters keep the order in which the parts
        // arrived.
        int order = 0;
        for (Part part : parts) {

            Object value = null;
            // A non-null submitted file name marks a file part, which is saved to disk; any other
            // part is read as UTF-8 text.
            if(part.getSubmittedFileName() != null){

                value = convertPartToFile(part);
                uploadedFiles.add((File)value);
            }else{

                value = IOUtils.toString(part.getInputStream(), StandardCharsets.UTF_8.name());
            }
            parameterMap.addParameter(order++, part.getName(), value);
        }


        return parameterMap;
    }

    /**
     * To convert any part into a file object, before passing it to service.
     */
    public File convertPartToFile(Part part) {
        try {

            // The base path is the process's working directory plus src/main/resources, created if
            // it does not exist.
            String path =  Paths.get(".").toAbsolutePath().normalize().toString() + "/src/main/resources/";
            // each upload gets its own directory below the base path
            File uploadDir = Files.createTempDirectory(Files.createDirectories(Paths.get(path)), "upload").toFile();
            // directory parts of the client-supplied name are dropped
            String fileName = FilenameUtils.getName(part.getName());
            File uploadedFile = new File(uploadDir, fileName);

            FileUtils.copyInputStreamToFile(part.getInputStream(), uploadedFile);
            return uploadedFile;

        } catch (Exception e) {
            // Only the message is kept; the original exception is not attached as a cause.
            throw new InvocationException(e.getMessage());
        }
    }

    private OpParameterMap unmarshallParameterMap(HttpServletRequest request) {

        StringBuilder jb = new StringBuilder();
        String line = null;
        try {
            BufferedReader reader = request.getReader();
            // Lines are joined without their line breaks.
            while ((line = reader.readLine()) != null)
                jb.append(line);
        } catch (Exception e) {

            throw new InvocationException("Unable to read request data");
        }

        String data = jb.toString();
        if (data != null && !data.isEmpty()) {
            try {
                return marshaller.unmarshall(data, OpParameterMap.class, DescriptorType.JSON);
            } catch (Exception e) {

                throw new InvocationException("Unable to unmarshall post request data.", e.getCause());
            }
        }
        // An empty body gives a null map, which doPostRequest passes on to the invoker.
        return null;
    }
}
