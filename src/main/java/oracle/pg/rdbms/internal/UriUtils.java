package oracle.pg.rdbms.internal;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.experimental.UtilityClass;

import oracle.pg.rdbms.exception.GraphClientException;

/**
 * Helpers for building service URIs.
 */
@UtilityClass
public class UriUtils {

    /**
     * Appends a path to the path of the given URI, joined by a single slash.
     *
     * @param base the base URI
     * @param path the path to append
     * @return the base URI with the appended path
     * @throws GraphClientException when the result is no valid URI
     */
    public URI appendPath(URI base, String path) {
        String basePath = base.getPath() == null ? "" : base.getPath().replaceAll("/+$", "");
        try {
            return new URI(base.getScheme(), base.getAuthority(), basePath + "/" + path.replaceAll("^/+", ""),
                base.getQuery(), base.getFragment());
        } catch (URISyntaxException e) {
            throw new GraphClientException("invalid URL given: " + base, null, e);
        }
    }
}
