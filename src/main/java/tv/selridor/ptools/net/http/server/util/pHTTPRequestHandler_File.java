package tv.selridor.ptools.net.http.server.util;

import java.io.File;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Supplies the access rights for a file, and builds the response for a request to that file, given
 * the file handler that received it.
 */
public interface pHTTPRequestHandler_File {

  /**
   * @param p_file
   *          the file to get the rights for
   * @return the rights
   */
  public pHTTPRequestHandler_FileResponse.pAccessRights getAccessRights(File p_file);

  /**
   * @param p_response
   *          response object
   * @param p_file
   *          file
   * @param p_request
   *          request
   * @return response
   * @throws Throwable
   *           any throwable
   */
  public pHTTPMessage_Response handle(pHTTPRequestHandler_FileResponse p_response,
                                      File p_file,
                                      pHTTPMessage_Request p_request)
                                                                     throws Throwable;

}
