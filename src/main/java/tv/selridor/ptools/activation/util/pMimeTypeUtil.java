/*
 * Holds MIME type string constants and two static helpers. One helper derives a file extension by
 * parsing a MIME string with javax.activation. The other turns a MIME string into bytes, serving
 * the listed constants from a map filled once when the class loads.
 */
package tv.selridor.ptools.activation.util;

import java.util.HashMap;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pMimeTypeUtil {
   /**
    * Prefix passed to the static trace when a MIME string fails to parse.
    */
   public static final String TRACE_PREFIX = "MIME";
   
   public static final String MIME_TYPE_APPLICATION_JSON                = "application/json";
   public static final String MIME_TYPE_APPLICATION_JSON_UTF8           = "application/json; charset=\"UTF-8\"";
   public static final String MIME_TYPE_APPLICATION_OCTET_STREAM        = "application/octet-stream";
   public static final String MIME_TYPE_APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

   public static final String MIME_TYPE_IMAGE_JPEG                      = "image/jpeg";
   public static final String MIME_TYPE_IMAGE_GIF                       = "image/gif";
   public static final String MIME_TYPE_IMAGE_PNG                       = "image/png";
   public static final String MIME_TYPE_IMAGE_WEBP                      = "image/webp";
   public static final String MIME_TYPE_IMAGE_BMP                       = "image/bmp";
   public static final String MIME_TYPE_IMAGE_TIFF                      = "image/tiff";
   
   public static final String MIME_TYPE_TEXT_CSS                        = "text/css";
   public static final String MIME_TYPE_TEXT_CSS_UTF8                   = "text/css; charset=\"UTF-8\"";

   public static final String MIME_TYPE_APPLICATION_JAVASCRIPT          = "application/javascript";
   public static final String MIME_TYPE_APPLICATION_JAVASCRIPT_UTF8     = "application/javascript; charset=\"UTF-8\"";

   public static final String MIME_TYPE_TEXT_HTML                       = "text/html";
   public static final String MIME_TYPE_TEXT_PLAIN                      = "text/plain";
   public static final String MIME_TYPE_TEXT_PLAIN_UTF8                 = "text/plain; charset=\"UTF-8\"";
   public static final String MIME_TYPE_TEXT_HTML_UTF8                  = "text/html; charset=\"UTF-8\"";

   public static final String MIME_TYPE_MULTIPART_FORM_DATA             = "multipart/form-data";

   public static final String MIME_TYPE_JAVA_PROPERTIES                 = "text/x-java-properties";

   /**
    * Only these entries get precomputed bytes. The CSS and JavaScript constants are not listed, so
    * getMimeTypeToBytes converts them on every call.
    */
   public static final String[] MIME_TYPES =
                                new String[] {MIME_TYPE_APPLICATION_JSON,
                                              MIME_TYPE_APPLICATION_JSON_UTF8,
                                              MIME_TYPE_APPLICATION_OCTET_STREAM,
                                              MIME_TYPE_APPLICATION_X_WWW_FORM_URLENCODED,
                                              MIME_TYPE_IMAGE_JPEG,
                                              MIME_TYPE_IMAGE_GIF,
                                              MIME_TYPE_IMAGE_PNG,
                                              MIME_TYPE_IMAGE_WEBP,
                                              MIME_TYPE_IMAGE_BMP,
                                              MIME_TYPE_IMAGE_TIFF,
                                              MIME_TYPE_TEXT_HTML,
                                              MIME_TYPE_TEXT_PLAIN,
                                              MIME_TYPE_TEXT_PLAIN_UTF8,
                                              MIME_TYPE_TEXT_HTML_UTF8,
                                              MIME_TYPE_MULTIPART_FORM_DATA,
                                              MIME_TYPE_JAVA_PROPERTIES,
                                             };

   /**
    * Keyed by the exact constant string. It is written only in the static initializer below and is
    * only read afterwards.
    */
   private static final HashMap<String, byte[]> MIMES_TYPES_BYTES = new HashMap<>();
   
   static {
      // Optimieren der Konverting von String nach Bytes.
      for ( String i_type : MIME_TYPES ) {
         // getBytes() uses the platform default charset, so the cached bytes match what the
         // fallback in getMimeTypeToBytes produces on the same JVM.
         MIMES_TYPES_BYTES.put(i_type, i_type.getBytes());
      }
   }
   
   private pMimeTypeUtil() {
      // NOP
   }
   
   public static String getMimeTypeFileExtention(String p_mime) {
      if (p_mime != null) {
         try {
            MimeType i_type = new MimeType(p_mime);
            // MimeType parses parameters apart from the subtype, so the JSON constant with a
            // charset gives ".json", and "text/x-java-properties" gives ".x-java-properties".
            return "." + i_type.getSubType();
         } catch (MimeTypeParseException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
               pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse mime type: ", p_mime, ex);
            }
            // Unparseable input yields an empty extension, the same as null input, after logging
            // if error tracing is enabled.
            return "";
         }
      }
      return "";
   }
   
   public static byte[] getMimeTypeToBytes(String p_mime) {
      // A string that differs from a constant in any character, such as spacing or case, misses
      // the map. For listed types, every call returns the same shared array.
      byte[] i_result = MIMES_TYPES_BYTES.get(p_mime);
      // A null argument misses the map and then throws NullPointerException at getBytes().
      return (i_result == null ? p_mime.getBytes() : i_result);
   }
}
