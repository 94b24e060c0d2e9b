/*
 * Builds JSON POST requests and runs requests whose answers are JSON, turning every failure into a
 * GraphClientException. The broker and Graph Studio clients both send through execute. The shared
 * MAPPER also parses the token payload in BrokerRealmClient.
 */
package oracle.pg.rdbms.internal.adb;

import java.io.IOException;
import java.net.URI;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import oracle.pg.rdbms.exception.GraphClientException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests with JSON answers to the service's backends.
 */
@Slf4j
@UtilityClass
class JsonRequests {

    /**
     * One mapper for writing bodies and reading answers and token payloads; it is never
     * reconfigured after creation, so sharing it across threads is fine.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Creates a POST request with the given body as JSON.
     */
    HttpPost post(URI uri, Object body) {
        HttpPost request = new HttpPost(uri);
        try {
            request.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
        } catch (JsonProcessingException e) {
            throw new GraphClientException("cannot write request body", null, e);
        }
        return request;
    }

    /**
     * Executes the request and reads its JSON answer.
     *
     * @throws GraphClientException on an I/O error or an answer outside 2xx
     */
    JsonNode execute(HttpClient httpClient, HttpUriRequest request) {
        log.debug("{}", request.getRequestLine());
        try {
            // The handler receives the response inside HttpClient, which releases the connection
            // after the handler returns, so the body is read into a string here.
            return httpClient.execute(request, response -> {
                int statusCode = response.getStatusLine().getStatusCode();
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
                // Integer division keeps the hundreds digit, so 204 passes while 401 gives 4 and
                // throws.
                if (statusCode / 100 != 2) {
                    // Being unchecked, this exception leaves the handler unchanged and is not
                    // caught by the IOException clause below, so its status code survives.
                    throw new GraphClientException(
                        request.getRequestLine() + " failed with " + statusCode + ": " + body, statusCode, null);
                }
                return MAPPER.readTree(body);
            });
        } catch (IOException e) {
            // Transport failures have no answer, so the status code stays null.
            throw new GraphClientException(request.getRequestLine() + " failed: " + e.getMessage(), null, e);
        }
    }
}
