/*
 * Parses Accept, Accept-Encoding and Accept-Language header values into a map from token to q
 * weight and remembers the heaviest token. Each raw value is split on commas; each part gives a
 * token and an optional "q" parameter, and each accepted pair goes through addToken, which merges
 * duplicates and tracks the maximum. A static cache, filled once at class load, holds pre-parsed
 * sets for common header values, keyed first by lower-case header name and then by the exact raw
 * value. getInstance returns a cached set when the value matches one of those exactly, and
 * otherwise parses a new one.
 */
package tv.selridor.ptools.net.http.server.util;

import java.util.HashMap;

import tv.selridor.ptools.activation.util.pMimeTypeUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pLowerCaseString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pSmallHashMap_FloatValues;

public class pAcceptSet {
  public static final String TRACE_PREFIX = "HTTPHeaderAccept";

  /**
   * Outer key is the header name and inner key the untrimmed, case-sensitive header value; filled
   * only by the static block below.
   */
  private static HashMap<pLowerCaseString, HashMap<String, pAcceptSet>> ACCEPT_SETS = new HashMap<pLowerCaseString, HashMap<String, pAcceptSet>>(3);
  public static final String[] HEADER_VALUES_ACCEPT_ENCODING = {"gzip", "deflate", "gzip, deflate", "gzip, deflate, br", "gzip, deflate, sdch, br", "identity;q=1, *;q=0" };
  private static HashMap<String, pAcceptSet> ACCEPT_SETS_ENCODING = new HashMap<String, pAcceptSet>(HEADER_VALUES_ACCEPT_ENCODING.length);
  public static final String[] HEADER_VALUES_ACCEPT = {"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8", "image/webp,image/apng,image/*,*/*;q=0.8", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8", "image/webp,*/*", "*/*", "audio/webm,audio/ogg,audio/wav,audio/*;q=0.9,application/ogg;q=0.7,video/*;q=0.6,*/*;q=0.5", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3", "text/css,*/*;q=0.1" };
  private static HashMap<String, pAcceptSet> ACCEPT_SETS_ACCEPT = new HashMap<String, pAcceptSet>(HEADER_VALUES_ACCEPT.length);
  public static final String[] HEADER_VALUES_ACCEPT_LANGUAGE = {"en-US,en;q=0.9", "fr,en-GB;q=0.7,en;q=0.3" };
  private static HashMap<String, pAcceptSet> ACCEPT_SETS_LANGUAGE = new HashMap<String, pAcceptSet>(HEADER_VALUES_ACCEPT_LANGUAGE.length);

  static {
    for (String i_value: HEADER_VALUES_ACCEPT_ENCODING) {
      // The second argument is handed to pContentTypeString.getValue for every part, whereas sets
      // built by getInstance on a cache miss pass null there.
      ACCEPT_SETS_ENCODING.put(i_value, new pAcceptSet(i_value, pHTTPMessageHeader.HEADER_VALUES_CONTENT_ENCODING));
    }
    for (String i_value: HEADER_VALUES_ACCEPT) {
      ACCEPT_SETS_ACCEPT.put(i_value, new pAcceptSet(i_value, pMimeTypeUtil.MIME_TYPES));
    }
    String[] i_langs = {"en-US", "en", "fr", "en-GB"};
    for (String i_value: HEADER_VALUES_ACCEPT_LANGUAGE) {
      ACCEPT_SETS_LANGUAGE.put(i_value, new pAcceptSet(i_value, i_langs));
    }

    // These header-name keys are the ones getInstance looks up; any other header name always
    // misses the cache.
    ACCEPT_SETS.put(pHTTPMessage.LHEADER_NAME_ACCEPT, ACCEPT_SETS_ACCEPT);
    ACCEPT_SETS.put(pHTTPMessage.LHEADER_NAME_ACCEPT_ENCODING, ACCEPT_SETS_ENCODING);
    ACCEPT_SETS.put(pHTTPMessage.LHEADER_NAME_ACCEPT_LANGUAGE, ACCEPT_SETS_LANGUAGE);

  }

  private final String m_data_header_value;
  /**
   * Created on the first valid token, so null means no token was added; countTokens and weight
   * both handle that case.
   */
  private pSmallHashMap_FloatValues<String> m_data_tokens;
  /**
   * Starts at 0 and is replaced only by a strictly greater weight, so tokens weighted 0 never
   * become the maximum, and getMaxWeightToken stays null until some token has a positive weight.
   */
  private float m_max_weight = 0;
  private String m_max_weight_token_id;

  public pAcceptSet(String p_value) {
    this(p_value, null);
  }

  public pAcceptSet(String p_value, String[] p_values) {
    m_data_header_value = p_value;
    this.init(p_value, p_values);
  }

  private void init(String p_value, String[] p_values) {
    int[] i_data = pStringTrimTokenizer.nextSubstringData();
    while (pStringTrimTokenizer.nextSubstring(p_value, ',', i_data)) {
      // Index 1 and index 2 of i_data carry the bounds of the current comma-separated part within
      // p_value.
      String i_accept_token = pContentTypeString.getValue(p_value, i_data[1], i_data[2], p_values);
      // A part without a valid token is logged and skipped, and parsing goes on with the next
      // part.
      if (!pString.isValid(i_accept_token)) {
        this.traceInvalidSyntax(p_value);
        continue;
      }

      String i_q = pContentTypeString.getParameter(p_value, i_data[1], i_data[2], "q");
      // A part with no q parameter counts as fully accepted.
      float i_weight = 1;
      try {
        if (pString.isValid(i_q)) {
          // Common literal q values are matched directly; anything else, for example "0.75", goes
          // through Float.parseFloat and gives 0.75f.
          switch (i_q) {
            case "0": i_weight = 0; break;
            case "0.1": i_weight = 0.1f; break;
            case "0.2": i_weight = 0.2f; break;
            case "0.3": i_weight = 0.3f; break;
            case "0.4": i_weight = 0.4f; break;
            case "0.5": i_weight = 0.5f; break;
            case "0.6": i_weight = 0.6f; break;
            case "0.7": i_weight = 0.7f; break;
            case "0.8": i_weight = 0.8f; break;
            case "0.9": i_weight = 0.9f; break;
            case "1": i_weight = 1; break;
            default: i_weight = Float.parseFloat(i_q);
          }
        }
        // A weight outside 0..1, for example q=1.5, drops that token only, after a warning.
        if (i_weight > 1 || i_weight < 0) {
          this.traceInvalidSyntax(p_value);
        } else {
          this.addToken(i_accept_token, i_weight);
        }
      } catch (NumberFormatException ex) {
        this.traceInvalidSyntax(p_value);
      }

    }
  }

  private void traceInvalidSyntax(String p_value) {
    if (pStaticTraceImpl.isWarningEnabled()) {
      pStaticTraceImpl.warn(TRACE_PREFIX, "Invalid Accept syntax: ", p_value);
    }
  }

  /**
   * For duplicates the higher weight wins in either order, so "gzip;q=0.3, gzip;q=0.8" stores 0.8.
   * Ties for the maximum go to the first token that reached it, so "a, b" gives a.
   */
  public void addToken(String p_token, float p_weight) {
    if (!pString.isValid(p_token)) { return; }
    if (m_data_tokens == null) {
      m_data_tokens = new pSmallHashMap_FloatValues<String>();
    }
    // An absent token reads as 0, so an existing zero weight is simply overwritten by the new one.
    float i_weight = m_data_tokens.get(p_token, 0);
    if (i_weight > 0) {
      p_weight = Math.max(i_weight, p_weight);
    }
    m_data_tokens.put(p_token, p_weight);
    if (p_weight > m_max_weight) {
      m_max_weight = p_weight;
      m_max_weight_token_id = p_token;
    }
    return;
  }

  public String getMaxWeightToken() {
    return m_max_weight_token_id;
  }

  public int countTokens() {
    return m_data_tokens != null ? m_data_tokens.size() : 0;
  }

  /**
   * Returns p_default for a token that is not listed, and also when no token was ever added.
   */
  public float weight(String p_token, float p_default) {
    return m_data_tokens != null ? m_data_tokens.get(p_token, p_default) : p_default;
  }

  @Override
  public String toString() {
    return m_data_header_value;
  }

  /**
   * Returns null for an invalid value. Cached sets are shared by every caller; a miss builds a
   * new, uncached set from the trimmed value on each call.
   */
  public static pAcceptSet getInstance(pLowerCaseString p_header, String p_value) {
    if (!pString.isValid(p_value)) { return null; }
    pAcceptSet i_result = null;
    HashMap<String, pAcceptSet> i_sets = ACCEPT_SETS.get(p_header);
    if ((i_sets != null) && (i_result = i_sets.get(p_value)) != null) {
      return i_result;
    }
    return new pAcceptSet(p_value.trim());
  }

  public static final pAcceptSet NULL = new pAcceptSet("");

}
