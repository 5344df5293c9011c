package tv.selridor.ptools.net;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * <p>
 * {@link pComplexURIAndQueryParameters} ist die Implementation für den Auftrag, dass
 * Parsing eines kompletten URI Strings durchzuführen.
 * </p>
 * 
 */
public class pComplexURIAndQueryParameters extends pComplexQueryParameters {
   private int                  m_data_prefix_start      = -1;
   private int                  m_data_prefix_end        = -1;

   private String               m_data_uri_org;
   private pStringBuilder       m_data_uri_canon_sb = null;

   private int                  m_data_uri_path_start     = -1;
   private int                  m_data_uri_path_end       = -1;
   private String               m_data_uri_path_decoded;

   public pComplexURIAndQueryParameters(String p_uri) {
      m_data_uri_org = p_uri;
      
      int i_uri_start = 0;
      if (p_uri.startsWith("http://")) {
         int i_pos = indexOfPath(p_uri, "http://".length(), p_uri.length());
         // The search starts after "://", so it yields -1 here and never 0. Without '/' or '?' the
         // whole string becomes the prefix and the path stays -1. canonicalize writes '/' in place
         // of a missing path, also when the query follows the host.
         if (i_pos <= 0) {
            // Nur Host, kein Pfad
            m_data_prefix_start = 0;
            m_data_prefix_end = p_uri.length();
            return;
         }
         
         m_data_prefix_start = 0;
         m_data_prefix_end = i_pos;

         i_uri_start = i_pos;
      } else if (p_uri.startsWith("https://")) {
         int i_pos = indexOfPath(p_uri, "https://".length(), p_uri.length());
         if (i_pos <= 0) {
            // Nur Host, kein Pfad
            m_data_prefix_start = 0;
            m_data_prefix_end = p_uri.length();
            return;
         }
         
         m_data_prefix_start = 0;
         m_data_prefix_end = i_pos;

         i_uri_start = i_pos;
      }
      
      int i_pos = p_uri.indexOf('?', i_uri_start);
      switch (i_pos) {
         case -1:  // Kein Parameter vorhanden
         {
            initPath(p_uri, i_uri_start, p_uri.length());
            break;
         }
         // This is reached only without an http/https prefix, when the string begins with '?'.
         case 0:  // Incorrect URL: "?a=asdf" 
         {
            throw new IllegalArgumentException("Incorrect URL: " + m_data_uri_org);
         }
         default:
            if (i_pos > i_uri_start) {
               initPath(p_uri, i_uri_start, i_pos);
            }

            // Parameter parsen
            init(p_uri, i_pos+1, p_uri.length());
      }
   }

   /**
    * The path begins at the first '/' or '?' after the host; -1 if there is neither.
    */
   private static int indexOfPath(String p_uri, int p_start, int p_end) {
      for (int i = p_start; i < p_end; i++) {
         if (p_uri.charAt(i) == '/' || p_uri.charAt(i) == '?') {
            return i;
         }
      }
      return -1;
   }

   private void initPath(String p_path, int p_start, int p_end) {
      m_data_uri_path_start = p_start;
      m_data_uri_path_end = p_end;
      // The decoded form serves getPath only; canonical output copies the raw path from
      // m_data_uri_org. The null byte check runs after decoding, so it sees decoded characters
      // rather than percent escapes.
      m_data_uri_path_decoded = pURLDecoder.decode(p_path, p_start, p_end, pUseEncoding.CHARSET_UTF_8);
      pURLUtil.checkNullBytes(m_data_uri_path_decoded);
   }
   
   public String getURI() {
      return m_data_uri_org;
   }
   
   public String getPath() {
      return m_data_uri_path_decoded;
   }

   /**
    * Überschrieben!
    * @param p_key
    * @param p_value
    * @return the previous value associated with <tt>key</tt>, or
    *         <tt>null</tt> if there was no mapping for <tt>key</tt>.
    *         (A <tt>null</tt> return can also indicate that the map
    *         previously associated <tt>null</tt> with <tt>key</tt>.)
    */
   @Override
   public Object putValue(String p_key, Object p_value) {
      Object i_old = super.putValue(p_key, p_value);

      // An empty builder marks the cached canonical form stale, and canonicalize rebuilds it on
      // next use. Length 0 is never a valid cached value because the output always holds at least
      // '/'.
      if (m_data_uri_canon_sb != null) {
         m_data_uri_canon_sb.setLength(0);
      }
      
      return i_old;
   }

   /**
    * Equality and hash follow the canonical string, not the original, and rebuild it if a
    * parameter changed.
    */
   @Override
   public int hashCode() {
      return canonicalize().hashCode();
   }
   
   @Override
   public boolean equals(Object p_obj) {
      if (p_obj instanceof pComplexURIAndQueryParameters) {
         return pString.equals(canonicalize(), ((pComplexURIAndQueryParameters)p_obj).canonicalize());
      }

      return super.equals(p_obj);
   }

   /**
    * Liefert die Originalrepräsentation der URI.
    * 
    * @return liefert {@link #getURI()}
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return getURI();
   }

   @Override
   public String canonicalize() {
      // The builder is created once, sized from the prefix, path and raw query lengths. With no
      // path both bounds are -1 and add 0. Later rebuilds reuse it.
      if (m_data_uri_canon_sb == null || m_data_uri_canon_sb.length() < 1) {
         // m_data_uri_canon_sb == null oder kein Inhalt
         if (m_data_uri_canon_sb == null) {
            // Erstellen und einmalig initialisieren
            m_data_uri_canon_sb = new pStringBuilder(
                  (m_data_prefix_start >= 0 ? (m_data_prefix_end -  m_data_prefix_start) : 0)
                  + (m_data_uri_path_end -  m_data_uri_path_start)
                  + getQueryLength());
         } else {
            m_data_uri_canon_sb.setLength(0);
         }
      
         // HTTP/HTTPS
         if (m_data_prefix_start >= 0) {
            m_data_uri_canon_sb.append(m_data_uri_org, m_data_prefix_start, m_data_prefix_end);
         }
         
         // Kein Pfad = Root
         if (m_data_uri_path_start >= 0) {
            m_data_uri_canon_sb.append(m_data_uri_org, m_data_uri_path_start, m_data_uri_path_end);
         } else {
            m_data_uri_canon_sb.append('/');
         }
         
         // Query hinzufügen
         CharSequence i_query = canonicalizeAsCharSequence();
         
         if (pString.isValid(i_query)) {
            m_data_uri_canon_sb.append('?');
            m_data_uri_canon_sb.append(i_query);
         }
      }
      
      return m_data_uri_canon_sb.toString();
   }

   /**
    * Appends directly, without reading or updating the cached builder.
    */
   @Override
   public void canonicalize(pBaseStringBuilder i_result) {
      // HTTP/HTTPS
      if (m_data_prefix_start >= 0) {
         i_result.append(m_data_uri_org, m_data_prefix_start, m_data_prefix_end);
      }
      
      // Kein Pfad = Root
      if (m_data_uri_path_start >= 0) {
         i_result.append(m_data_uri_org, m_data_uri_path_start, m_data_uri_path_end);
      } else {
         i_result.append('/');
      }
      
      if (getQueryParameterCount() > 0) {
         i_result.append('?');

         // Query hinzufügen
         super.canonicalize(i_result);
      }
   }

   public static String canonicalize(String p_uri) {
      int i_uri_start;
      if (p_uri.startsWith("http://")) {
         i_uri_start = indexOfPath(p_uri, "http://".length(), p_uri.length());
         if (i_uri_start <= 0) {
            return p_uri + '/';
         }
      } else if (p_uri.startsWith("https://")) {
         i_uri_start = indexOfPath(p_uri, "https://".length(), p_uri.length());
         if (i_uri_start <= 0) {
            return p_uri + '/';
         }
      } else {
         return p_uri;
      }
      
      int i_pos = p_uri.indexOf('?', i_uri_start);
      switch (i_pos) {
         case -1:  // Kein Parameter vorhanden
            return p_uri;
         case 0:  // Incorrect URL: "?a=asdf" 
            throw new IllegalArgumentException("Incorrect URL: " + p_uri);
         default:
            pBaseStringBuilder i_result = new pBaseStringBuilder(p_uri.length());
            
            // Den Prefix aus dem Original kopieren
            i_result.append(p_uri, 0, i_pos);
            i_result.append(i_pos == i_uri_start ? "/?" : "?");
      
            // Parameter (canonicalisiert) hinzufügen
            pComplexQueryParameters.canonicalize(i_result, p_uri, i_pos + 1, p_uri.length());
            
            return i_result.toString();
      }
   }
   
   /**
    * Applies the rules of canonicalize(String) to p_uri[p_start, p_end) and appends the result to
    * p_result instead of returning a string.
    */
   public static void canonicalize(pBaseStringBuilder p_result, String p_uri, int p_start, int p_end) {
      int i_uri_start;
      if (pCharSequenceUtil.startsWith(p_uri, p_start, p_end, "http://")) {
         i_uri_start = indexOfPath(p_uri, p_start + "http://".length(), p_end);
         if (i_uri_start <= 0) {
            p_result.append(p_uri, p_start, p_end);
            p_result.append('/');
            return;
         }
      } else if (pCharSequenceUtil.startsWith(p_uri, p_start, p_end, "https://")) {
         i_uri_start = indexOfPath(p_uri, p_start + "https://".length(), p_end);
         if (i_uri_start <= 0) {
            p_result.append(p_uri, p_start, p_end);
            p_result.append('/');
            return;
         }
      } else {
         // Keinen Host gefunden, dann wird alles übernommen.
         p_result.append(p_uri, p_start, p_end);
         return;
      }
      
      int i_pos = pCharSequenceUtil.indexOf(p_uri, i_uri_start, p_end, '?');
      switch (i_pos) {
      case -1:  // Kein Parameter vorhanden
         p_result.append(p_uri, p_start, p_end);
         return;
      case 0:  // Incorrect URL: "?a=asdf" 
         throw new IllegalArgumentException("Incorrect URL: " + p_uri);
      default:
         // Den Prefix aus dem Original kopieren
         p_result.append(p_uri, p_start, i_pos);
         p_result.append(i_pos == i_uri_start ? "/?" : "?");
   
         // Parameter (canonicalisiert) hinzufügen
         pComplexQueryParameters.canonicalize(p_result, p_uri, i_pos + 1, p_end);
      }
   }
}
