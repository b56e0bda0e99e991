/*
 * Writes an operation result to the HTTP response in a format chosen by the requested mime type
 * string. The client handler first turns the raw result into a constructed result, which is used
 * for XML and for the default JSON branch; TEXT and BLOB use the original result instead. XML and
 * JSON go through the injected Marshaller, text goes through String.valueOf, and a blob is written
 * as raw bytes with its own content type. Any value other than the XML, TEXT or BLOB mime values,
 * including null, falls through to JSON.
 */
package org.nornevio.service.request;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.nornevio.core.mime.MimeType;
import org.nornevio.core.response.BlobResponse;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.service.client.handler.ClientHandler;

/**
 * Class to write the response for a REST request to client<br>
 *
 */
public class RestResponseWriter {

    private Marshaller marshaller;
    private Provider<ClientHandler> clientHandlerProvider;

    public void sendResponse(HttpServletResponse response, Object result, String resultMimeType) throws IOException {

        Object constructedResult = clientHandlerProvider.get().constructResult(result);
        // Set before any writer is obtained, because getWriter fixes the character encoding used
        // by the text-based branches.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        if (MimeType.XML.value().equals(resultMimeType))
            sendXml(constructedResult, response);
        else if (MimeType.TEXT.value().equals(resultMimeType)) {
            sendText(result, response);
        } else if(MimeType.BLOB.value().equals(resultMimeType)) {

            // The result itself must be a BlobResponse here, or the cast throws
            // ClassCastException.
            sendBlob((BlobResponse) result, response);
        } else
            sendJson(constructedResult, response);
    }

    private void sendBlob(BlobResponse result, HttpServletResponse response) throws IOException {

        response.setContentType(result.getMimeType());
        String fileName = result.getFileName();
        if(fileName != null && !fileName.isEmpty())
            response.setHeader("Content-Disposition", "filename=" + fileName);
        Byte[] blobArrayObj = result.getByteArray();
        // The boxed Byte array is unboxed so its length can set Content-Length and it can be
        // written in one call.
        byte[] bytes = ArrayUtils.toPrimitive(blobArrayObj);
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
        response.getOutputStream().flush();
        response.getOutputStream().close();
    }

    void sendText(Object result, HttpServletResponse response) throws IOException {

        PrintWriter writer = response.getWriter();
        // A null result becomes the text "null".
        String text = String.valueOf(result);
        response.setContentType(MimeType.TEXT.value());
        writer.println(text);
        writer.close();
    }

    void sendJson(Object result, HttpServletResponse response) throws IOException {

        PrintWriter writer = response.getWriter();
        response.setContentType(MimeType.JSON.value());
        String json = "";
        // A String result is written as it is, without going through the marshaller.
        if (result instanceof String)
            json = (String) result;
        else
            json = getMarshaller().marshall(result, DescriptorType.JSON);

        writer.println(json);
        writer.flush();
        writer.close();
    }

    void sendXml(Object result, HttpServletResponse response) throws IOException {

        PrintWriter writer = response.getWriter();
        response.setContentType("text/xml");
        String xml = getMarshaller().marshall(result, DescriptorType.XML);
        writer.println(xml);
        writer.flush();
        writer.close();
    }

    public Marshaller getMarshaller() {
        return marshaller;
    }

    @Inject
    public void setMarshaller(Marshaller marshaller) {
        this.marshaller = marshaller;
    }

    public Provider<ClientHandler> getClientHandlerProvider() {
        return clientHandlerProvider;
    }

    @Inject
    public void setClientHandlerProvider(Provider<ClientHandler> clientHandlerProvider) {
        this.clientHandlerProvider = clientHandlerProvider;
    }
}
