/*
 * Holds one query string, or a slice of a larger string, and lazily parses it into name and value
 * offsets so parameters can be read by name or position, replaced or removed, and written out in a
 * sorted canonical form. The first read runs initImpl, which scans the range once: if any '%' or
 * '+' appears it URL-decodes every segment as UTF-8 into a separate buffer and records offsets
 * into that buffer, otherwise the offsets point straight into the original string. Lookups,
 * putValue and both canonicalize paths read these shared offsets through valueStart and valueEnd,
 * checking m_decoded each time to pick the backing text. putValue never edits in place: it builds
 * new query text and calls init, which drops the offsets, the decoded buffer and the cached
 * canonical form so they are rebuilt from the new text. A per-thread instance lets the static
 * canonicalize method reuse one object per thread.
 */
package tv.selridor.ptools.net;

import java.util.ArrayList;
import java.util.Collections;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Class for storing, parsing, extracting or modifying complex query parameter sets.<br>
 * <br>
 * For example, the string n&#61;Name&v&#61;# becomes "n" to "Name" and "v" to "#"
 */
public
class

pComplexQueryParameters implements pQueryParameters
{
    /**
     * Shared zero-length marker for "parsed, no parameters"; having no slots, it is never written
     * to, and getQuery's offset shift skips it through its length check.
     */
    private static final int[] NOPARAM = new int[0];

    /**
     * Data or URI query string
     */

    private String m_data_uri_query;
    /**
     * Half-open range [start, end) of the query inside m_data_uri_query; -1 only while no init
     * method has run. In raw mode the offsets in m_params are absolute positions in this string,
     * not relative to start, which is why getQuery must shift them when it trims the string.
     */
    private int  m_data_uri_start = -1, m_data_uri_end = -1;
    /**
     * Set only when the range holds '%' or '+'; it then contains the decoded names and values
     * joined by literal '&' and '=' characters, and every offset in m_params indexes into it
     * instead of into the query string.
     */
    private pBaseStringBuilder m_decoded;
    /**
     * Cached result of canonicalizeAsCharSequence; the init methods reset it to null because it is
     * derived from the text they replace.
     */
    private CharSequence m_data_uri_query_canon_cs;

    /**
     * Pairs of offsets per parameter:
     * Name 1 start
     * Name 1 end
     * Name 2 start
     * Name 2 end
     * ...
     */

    private int[] m_params;

    /**
     * Leaves the query null and the range at -1, so getQuery returns null and getQueryLength
     * returns 0 until one of the init methods sets a string.
     */
    protected
    pComplexQueryParameters()
    {
    }

    /**
     * Plaintext query string constructor
     *
     * @param p_query
     *            unparsed query string as "abc=def"
     *            (query string does not have to be normalized)
     */

    public
    pComplexQueryParameters(final String p_query)
    {
        init(p_query);
    }

    /**
     * Parses only p_query[p_start, p_end), so a query can be read where it sits inside a longer
     * string such as a full URI.
     */
    public
    pComplexQueryParameters(final String p_query, final int p_start, final int p_end)
    {
        init(p_query, p_start, p_end);
    }

    /**
     * Points the object at a whole new string and discards everything derived from the old one;
     * the offsets and decoded buffer must go because they index the previous text, and parsing
     * waits for the next read.
     */
    protected
    void
    init(final String p_query)
    {
        initInternal(p_query);

        m_params = null;
        m_decoded = null;
        m_data_uri_query_canon_cs = null;
    }

    /**
     * Swaps in the string and range but keeps m_params, m_decoded and the canonical cache;
     * getQuery depends on this to trim the backing string after parsing without repeating the
     * parse.
     */
    private
    void
    initInternal(final String p_query)
    {
        m_data_uri_query  = p_query;
        m_data_uri_start  = 0;
        m_data_uri_end    = p_query.length();
    }

    /**
     * Same reset as init(String), but the range is taken as given, so p_start and p_end must lie
     * inside p_query with p_start <= p_end.
     */
    protected
    void
    init(final String p_query, final int p_start, final int p_end)
    {
        m_data_uri_query  = p_query;
        m_data_uri_start  = p_start;
        m_data_uri_end    = p_end;

        m_params = null;
        m_decoded = null;
        m_data_uri_query_canon_cs = null;
    }

    private
    void
    initImpl()
    {
        // Parses at most once per text: a non-null m_params means the current text is already
        // parsed.
        if (m_params != null) {
            return;
        }

        // Marking the text as parsed before validating it means an invalid range reads as zero
        // parameters and is not rescanned on every call.
        m_params = NOPARAM;

        if (!pString.isValid(m_data_uri_query, m_data_uri_start, m_data_uri_end)) {
            return;
        }

        // First pass only decides the mode and counts segments; the second pass below fills the
        // offsets.
        boolean i_needs_decoding = false;
        int n = 0;

        for (int i = m_data_uri_start; i < m_data_uri_end; ++i) {
            switch (m_data_uri_query.charAt(i)) {
                case '%':
                case '+':
                    i_needs_decoding = true;
                    break;

                case '&':
                    ++n;
                    break;
            }
        }

        // Each '&' starts one more segment, so k ampersands give k+1 pairs; "a=1&b" has one '&'
        // and gets length 4. Slot 0 is always the first name start, so filling resumes at slot 1,
        // with odd slots holding name ends and even slots name starts.
        m_params = new int[n * 2 + 2];
        n = 1;

        if (i_needs_decoding) {
            // The buffer gets capacity for the raw range length; decoded segments are appended
            // here one by one as their separators are reached.
            m_decoded = new pBaseStringBuilder(m_data_uri_end - m_data_uri_start);

            m_params[0] = 0;

            // eq records whether the current segment has already had its first '='; any later '='
            // belongs to the value and is skipped by the '=' case.
            boolean eq = false;
            int  i_prev = m_data_uri_start;

            for (int i = m_data_uri_start; i < m_data_uri_end; ++i) {
                switch (m_data_uri_query.charAt(i)) {
                    case '&':
                        if (!eq) {
                            // No '=' came before this '&', so the whole segment is a name with no
                            // value, and its end is recorded as the current buffer length.
                            pURLDecoder.append(m_decoded, m_data_uri_query, i_prev, i, pUseEncoding.CHARSET_UTF_8);

                            i_prev = i + 1;

                            m_params[n] = m_decoded.length(); //param name end
                            ++n;
                        }
                        else {
                            // The segment text after the first '=' is the value; decoding it here
                            // keeps its offsets implicit, since valueStart and valueEnd derive
                            // them from the neighbouring name offsets.
                            pURLDecoder.append(m_decoded, m_data_uri_query, i_prev, i, pUseEncoding.CHARSET_UTF_8);
                        }

                        i_prev = i + 1;

                        // The '&' appended below will sit at the current length, so the next name
                        // begins one position past it.
                        m_params[n] = m_decoded.length() + 1; //next param name start
                        ++n;

                        eq = false;
                        // These literal separators sit exactly at the recorded name ends and next
                        // starts; a %26 or %3D decoded inside a name or value does not split
                        // anything, because splitting was decided on the raw text and valueStart
                        // only inspects the character at a recorded name end.
                        m_decoded.append('&');
                        break;

                    case '=':
                        if (!eq) {
                            pURLDecoder.append(m_decoded, m_data_uri_query, i_prev, i, pUseEncoding.CHARSET_UTF_8);

                            i_prev = i + 1;

                            m_params[n] = m_decoded.length(); //param name end
                            ++n;
                            eq = true;
                            // Literal '=' written right at the recorded name end, which is the
                            // character valueStart tests to see that a value follows.
                            m_decoded.append('=');
                        }
                        break;
                }
            }

            // After the loop n shows how the last segment ended: length-1 means it had no '=', so
            // its text is all name and its end is still missing; length means the name end is set
            // and only the value text remains to decode.
            if (n == m_params.length - 1) {
                pURLDecoder.append(m_decoded, m_data_uri_query, i_prev, m_data_uri_end, pUseEncoding.CHARSET_UTF_8);

                m_params[n] = m_decoded.length(); //last param name end
            }
            if (n == m_params.length) {
                pURLDecoder.append(m_decoded, m_data_uri_query, i_prev, m_data_uri_end, pUseEncoding.CHARSET_UTF_8);
            }
        }
        else {
            // Raw mode copies nothing: "a=1&b" over [0,5) yields offsets [0,1,4,5], the '=' at 1
            // closing the first name and the '&' at 3 opening the second name at 4.
            m_params[0] = m_data_uri_start;

            boolean eq = false;

            for (int i = m_data_uri_start; i < m_data_uri_end; ++i) {
                switch (m_data_uri_query.charAt(i)) {
                    case '&':
                        if (!eq) {
                            m_params[n] = i;
                            ++n;
                        }

                        m_params[n] = i + 1;
                        ++n;
                        eq = false;
                        break;

                    case '=':
                        if (!eq) {
                            m_params[n] = i;
                            ++n;
                            eq = true;
                        }
                        break;
                }
            }

            // Only a final segment without '=' needs its name end filled in; with '=' the value
            // runs to m_data_uri_end, which valueEnd uses directly.
            if (n == m_params.length - 1) {
                m_params[n] = m_data_uri_end;
            }
        }
    }

    public
    String
    getQuery()
    {
        if (m_data_uri_query == null) {
            return null;
        }
        // A range covering the whole string is returned as is, with no copy and no offset change.
        if (m_data_uri_start == 0 && m_data_uri_end == m_data_uri_query.length()) {
            return m_data_uri_query;
        }

        // Replaces the backing string by just the range, so the next call takes the fast path
        // above; parse state is kept because initInternal does not clear it.
        initInternal(pCharSequenceUtil.substring(m_data_uri_query, m_data_uri_start, m_data_uri_end));

        /*
            Adjust param offsets (only now, initImpl() could already have run!)
         */

        if (m_decoded == null && m_params != null && m_params.length > 0) {
            // Raw offsets are absolute in the old string, and m_params[0] equals the old start, so
            // subtracting it makes them relative to the new one: "x?a=1" over [2,5) had offsets
            // [2,3] and now has [0,1] over "a=1". Decoded offsets index m_decoded and stay
            // unchanged.
            final
            int i_len = m_params.length;
            final
            int i_offset = m_params[0];

            for (int i = 0; i < i_len; ++i) {
                m_params[i] -= i_offset;
            }
        }

        return m_data_uri_query;
    }


    public
    int
    getQueryLength()
    {
        // With the no-argument constructor both bounds are -1, so this gives 0.
        return m_data_uri_end - m_data_uri_start;
    }

    /**
     * Get a query parameter
     *
     * @param p_name
     *            The query parameter name (will not be url-decoded)
     *
     * @return The value of a query parameter or <code>null</code>
     *         when the parameter is not provided in the query string.
     */

    @Override
    public
    String
    getQueryParameter(final String p_name)
    {
        return getQueryParameter(p_name, (String) null);
    }

    @Override
    public
    String
    getQueryParameter(final String p_name, final String p_default)
    {
        // Must run before getNameIndex, which reads m_params without checking it.
        initImpl();

        final
        int i = getNameIndex(p_name);

        if (i < 0) {
            return p_default;
        }

        if (m_decoded != null) {
            // i is a slot index into m_params, always even, so i / 2 is the parameter number that
            // valueStart and valueEnd expect.
            return pCharSequenceUtil.substring(m_decoded, valueStart(i / 2), valueEnd(i / 2));
        }
        return pCharSequenceUtil.substring(m_data_uri_query, valueStart(i / 2), valueEnd(i / 2));
    }

    /**
     * Get a query parameter
     *
     * @param p_name
     *            The query parameter name (will not be url-decoded)
     * @param p_value
     *            The Value of the parameter
     *
     * @return <TT>true</TT> if the parameter exists, <TT>false</TT> when the parameter is not provided in the query string.
     */

    public
    boolean
    getQueryParameter(final String p_name, final pSubString p_value)
    {
        // Same lookup as the String version, but the value is handed over as a backing text plus
        // range through p_value.init, and the return tells whether the name was found.
        initImpl();

        final
        int i = getNameIndex(p_name);

        if (i < 0) {
            return false;
        }

        if (m_decoded != null) {
            // The backing text given to p_value is the decoded buffer or the query string,
            // whichever this object currently reads from.
            p_value.init(m_decoded, valueStart(i / 2), valueEnd(i / 2));
        }
        else {
            p_value.init(m_data_uri_query, valueStart(i / 2), valueEnd(i / 2));
        }
        return true;

    }

    /**
     * Returns the index into the parameter offsets of the first parameter whose name equals <I>p_name</I>
     * @param p_name Name of the parameter
     * @return Offset index of the parameter name or -1
     */

    private
    int
    getNameIndex(final String p_name)
    {
        final
        int i_len = m_params.length;

        // Linear scan in position order; the first match wins, so a repeated name always resolves
        // to its earliest occurrence. The result is a slot index, not a parameter number, and
        // m_params must already be set by initImpl.
        for (int i = 0; i < i_len; i += 2) {
            if (m_decoded != null) {
                if (pCharSequenceUtil_NoRangeCheck.equals(m_decoded, m_params[i], m_params[i + 1], p_name)) {
                    return i;
                }
            }
            else if (pCharSequenceUtil_NoRangeCheck.equals(m_data_uri_query, m_params[i], m_params[i + 1], p_name)) {
                return i;
            }
        }

        return -1;
    }

    public
    boolean
    queryParameterEquals(final String p_name, final String p_default, final String p_b)
    {
        initImpl();

        final
        int i = getNameIndex(p_name);

        if (i < 0) {
            // When the name is absent, p_default takes the place of the missing value in the
            // comparison with p_b.
            return pString.equals(p_default, p_b);
        }

        if (m_decoded != null) {
            return pCharSequenceUtil_NoRangeCheck.equals(m_decoded, valueStart(i / 2), valueEnd(i / 2), p_b);
        }
        return pCharSequenceUtil_NoRangeCheck.equals(m_data_uri_query, valueStart(i / 2), valueEnd(i / 2), p_b);
    }

    public
    boolean
    queryParameterEquals(final String p_name, final String p_default, final String[] p_b)
    {
        initImpl();

        final
        int i = getNameIndex(p_name);

        if (i < 0) {
            // Same rule as the single-String version, but the value or default is compared with
            // the array by the array overloads of the equals helpers.
            return pString.equals(p_default, p_b);
        }

        if (m_decoded != null) {
            return pCharSequenceUtil_NoRangeCheck.equals(m_decoded, valueStart(i / 2), valueEnd(i / 2), p_b);
        }
        return pCharSequenceUtil_NoRangeCheck.equals(m_data_uri_query, valueStart(i / 2), valueEnd(i / 2), p_b);
    }

    public
    String
    getQueryParameter(final int n)
    {
        // The value is looked up by name, so when names repeat this returns the value of the first
        // parameter with that name, not necessarily of parameter n; getQueryParameterValue reads
        // by position instead.
        final
        String i_name = getQueryParameterName(n);

        if (i_name != null) {
            return getQueryParameter(i_name);
        }

        return null;
    }

    @Override
    public
    String
    getQueryParameterName(final int n)
    {
        initImpl();

        // Out-of-range n, including any n on an empty query, returns null rather than throwing.
        if (n < 0 || n >= getQueryParameterCount()) {
            return null;
        }

        if (m_decoded != null) {
            return m_decoded.substring(m_params[n * 2], m_params[n * 2 + 1]);
        }
        return m_data_uri_query.substring(m_params[n * 2], m_params[n * 2 + 1]);
    }

    /*
     * Map
     */

    public
    Object
    getValue(final CharSequence p_key)
    {
        // Takes the key's current text and returns null when the parameter is absent.
        return getQueryParameter(p_key.toString(), (String) null);
    }

    @Override
    public
    Object
    putValue(final String p_key, final Object p_value)
    {
        initImpl();

        // The converted value is used only on the set paths below; a null p_value takes the remove
        // path.
        final
        String i_value = pString.valueOf(p_value, null);

        // A null value removes the first parameter with that name; this path returns null even
        // when something was removed.
        if (p_value == null) {
            if (getQueryParameterCount() < 1) {
                return null;
            }

            final
            int i = getNameIndex(p_key);

            if (i < 0) {
                return null;
            }

            // Removing the only parameter leaves an empty query string.
            if (getQueryParameterCount() == 1) {
                init("");
            }
            else {
                // i is the slot index of the first match, which is the form toStringWithout
                // expects for the pair to skip.
                init(toStringWithout(i).toString());
            }

            return null;
        }
        else if (getQueryParameterCount() < 1) {
            // With no parameters the new one becomes the whole query.
            initWithSingleParam(p_key, i_value);
            return null;
        }

        // - Copy also parameters with despite the same name

        final
        int i = getNameIndex(p_key);

        // The name is absent: the current query is copied unchanged, then "&key=value" is
        // appended, with key and value URL-encoded as UTF-8 and "=value" left out when
        // pString.isValid rejects the value.
        if (i < 0) {
            // - add new parameter

            final
            pBaseStringBuilder i_query_new = toStringWithout(-1);

            i_query_new.append('&');
            pURLEncoder.append(i_query_new, p_key, pUseEncoding.CHARSET_UTF_8);

            if (pString.isValid(i_value)) {
                i_query_new.append('=');
                pURLEncoder.append(i_query_new, i_value, pUseEncoding.CHARSET_UTF_8);
            }

            init(i_query_new.toString());
            return null;
        }

        // With a single parameter that already has this name, the query is rebuilt from scratch
        // and the old value returned.
        if (getQueryParameterCount() == 1) {
            final
            Object i_old = getQueryParameter(0);

            initWithSingleParam(p_key, i_value);
            return i_old;
        }

        // The old value is that of the first occurrence; that pair is removed and the new one
        // appended at the end, so the parameter moves last while other same-name pairs stay:
        // "a=1&b=2&a=3" with a=9 becomes "b=2&a=3&a=9" and returns "1".
        final
        Object i_old = getQueryParameter(p_key);
        final
        pBaseStringBuilder i_query_new = toStringWithout(i);

        i_query_new.append('&');
        pURLEncoder.append(i_query_new, p_key, pUseEncoding.CHARSET_UTF_8);

        if (pString.isValid(i_value)) {
            i_query_new.append('=');
            pURLEncoder.append(i_query_new, i_value, pUseEncoding.CHARSET_UTF_8);
        }

        init(i_query_new.toString());

        return i_old;
    }

    /**
     * n is a slot index from getNameIndex, or -1 to skip nothing; the result is a new query text
     * from which init can reparse.
     */
    private
    pBaseStringBuilder
    toStringWithout(final int n) // if -1 it will only copy
    {
        // - Copy also parameters with despite the same name

        final
        pBaseStringBuilder i_result = new pStringBuilder();

        // With nothing to skip and no decoding, the raw range is copied verbatim, keeping empty
        // values and the original spelling.
        if (m_decoded == null && n < 0) {
            i_result.append(m_data_uri_query, m_data_uri_start, m_data_uri_end);
            return i_result;
        }

        final
        int i_len = m_params.length;

        for (int i = 0; i < i_len; i += 2) {
            if (i != n) {
                // The separator goes before every written pair except the first, so skipping slot
                // 0 does not leave a leading '&'.
                if (i_result.length() > 0) {
                    i_result.append('&');
                }

                if (m_decoded != null) {
                    // Decoded names are URL-encoded again as UTF-8 so the rebuilt text can be
                    // parsed back into the same names.
                    pURLEncoder.append(i_result, m_decoded, m_params[i], m_params[i + 1], pUseEncoding.CHARSET_UTF_8);
                } else {
                    i_result.append(m_data_uri_query, m_params[i], m_params[i + 1]);
                }

                final int as = valueStart(i / 2);
                final int ae = valueEnd(i / 2);

                // An empty value writes no '=', so "a=" comes out as just "a".
                if (as != ae) {
                    if (m_decoded != null) {
                        i_result.append('=');
                        pURLEncoder.append(i_result, m_decoded, as, ae, pUseEncoding.CHARSET_UTF_8);
                    }
                    else {
                        i_result.append('=');
                        i_result.append(m_data_uri_query, as, ae);
                    }
                }
            }
        }
        return i_result;
    }

    private
    void
    initWithSingleParam(final String p_key, final String p_value)
    {
        // Writes "key=value" with both parts URL-encoded as UTF-8, or only the encoded key when
        // pString.isValid rejects the value.
        if (pString.isValid(p_value)) {
            final
            pBaseStringBuilder i_query_new = new pBaseStringBuilder();

            pURLEncoder.append(i_query_new, p_key, pUseEncoding.CHARSET_UTF_8);
            i_query_new.append('=');
            pURLEncoder.append(i_query_new, p_value, pUseEncoding.CHARSET_UTF_8);

            init(i_query_new.toString());
        }
        else {
            init(pURLEncoder.encode(p_key, pUseEncoding.CHARSET_UTF_8));
        }
    }

    /*
     * Object
     */

    @Override
    public
    int
    hashCode()
    {
        // Hashes the canonical form, computing and caching it if needed.
        return canonicalizeAsCharSequence().hashCode();
    }

    @Override
    public
    boolean
    equals(final Object p_obj)
    {
        // Compares canonical forms, so parameter order does not matter: "b=2&a=1" equals
        // "a=1&b=2".
        return p_obj instanceof pComplexQueryParameters ? pString.equals(canonicalize(), ((pComplexQueryParameters) p_obj).canonicalize()) : super.equals(p_obj);
    }

    @Override
    public
    String
    toString()
    {
        // Returns getQuery, which may trim the backing string to the range as a side effect.
        return getQuery();
    }

    /**
     * Get the canonicalized query string for database queries.<br>
     * <br>
     * This will make sure the parameters appear in alphabetical order.
     *
     * @return Canonicalized query string or an empty string if no parameter found
     */

    public
    String
    canonicalize()
    {
        // Copies the canonical form into a new String, so the result does not change when the
        // cached sequence is later rebuilt.
        return canonicalizeAsCharSequence().toString();
    }

    /**
     * Get a temporary char sequence, dont store it!
     */

    public
    CharSequence
    canonicalizeAsCharSequence()
    {
        // Builds the canonical form at most once per text; the returned object is the cached
        // instance itself, so changing it changes what later calls return.
        initImpl();

        if (m_data_uri_query_canon_cs == null) {
            final
            int i_len = getQueryParameterCount();

            switch (i_len) {
                case 0:
                {
                    // An empty query yields "" and nothing is cached, so the next call checks the
                    // count again.
                    return "";
                }

                case 1:
                {
                    // With decoding, the name and any non-empty value are re-encoded from
                    // m_decoded as UTF-8.
                    if (m_decoded != null) {
                        final
                        pStringBuilder i_result = new pStringBuilder();

                        pURLEncoder.append(i_result, m_decoded, m_params[0], m_params[1], pUseEncoding.CHARSET_UTF_8);

                        {
                            int as = valueStart(0);
                            int ae = valueEnd(0);

                            if (as != ae) {
                                i_result.append('=');
                                pURLEncoder.append(i_result, m_decoded, valueStart(0), valueEnd(0), pUseEncoding.CHARSET_UTF_8);
                            }
                        }

                        return m_data_uri_query_canon_cs = i_result;
                    }

                    {
                        int as = valueStart(0);
                        int ae = valueEnd(0);

                        // A single raw parameter with a value has no '&' in its range, so the
                        // query text itself is already canonical.
                        if (as != ae) {
                            return m_data_uri_query_canon_cs = getQuery();
                        }

                        // An empty value yields just the name, so a lone "a=" canonicalizes to
                        // "a".
                        return m_data_uri_query_canon_cs = getQueryParameterName(0);
                    }
                }

                case 2:
                {
                    pStringBuilder i_result = null;

                    int as = m_params[0];
                    int ae = m_params[1];
                    int bs = m_params[2];
                    int be = m_params[3];

                    // Two parameters are ordered by one name comparison instead of a sort; both
                    // names are read from whichever text currently backs the offsets.
                    switch (pCharSequenceUtil.compare(m_decoded != null ? m_decoded : m_data_uri_query, as, ae, m_decoded != null ? m_decoded : m_data_uri_query, bs, be)) {
                        // Any result other than -1 lands here, so equal names also come out second
                        // first. Raw example "b=2&a" with offsets [0,1,4,5] appends 4..5 "a", then
                        // '&', then 0..3 "b=2", giving "a&b=2".
                        default: // s1 > s2
                        {
                            i_result = new pStringBuilder();

                            if (m_decoded != null) {
                                pURLEncoder.append(i_result, m_decoded, bs, be, pUseEncoding.CHARSET_UTF_8);

                                bs = valueStart(1);
                                be = valueEnd(1);

                                if (bs != be) {
                                    i_result.append('=');
                                    pURLEncoder.append(i_result, m_decoded, bs, be, pUseEncoding.CHARSET_UTF_8);
                                }

                                i_result.append('&');
                                pURLEncoder.append(i_result, m_decoded, as, ae, pUseEncoding.CHARSET_UTF_8);

                                as = valueStart(0);
                                ae = valueEnd(0);

                                if (as != ae) {
                                    i_result.append('=');
                                    pURLEncoder.append(i_result, m_decoded, valueStart(0), valueEnd(0), pUseEncoding.CHARSET_UTF_8);
                                }
                            }
                            else {
                                // Each name with its '=' and value, if it has one.
                                i_result.append(m_data_uri_query, bs, valueStart(1) != valueEnd(1) ? valueEnd(1) : be);
                                i_result.append('&');
                                i_result.append(m_data_uri_query, as, valueStart(0) != valueEnd(0) ? valueEnd(0) : ae);
                            }

                            break;
                        }

                        // The first name sorts lower, so the pairs are written in their original
                        // order.
                        case -1:
                        {
                            if (m_decoded != null) {
                                i_result = new pStringBuilder();

                                pURLEncoder.append(i_result, m_decoded, as, ae, pUseEncoding.CHARSET_UTF_8);

                                as = valueStart(0);
                                ae = valueEnd(0);

                                if (as != ae) {
                                    i_result.append('=');
                                    pURLEncoder.append(i_result, m_decoded, valueStart(0), valueEnd(0), pUseEncoding.CHARSET_UTF_8);
                                }

                                i_result.append('&');
                                pURLEncoder.append(i_result, m_decoded, bs, be, pUseEncoding.CHARSET_UTF_8);

                                if (valueStart(1) != valueEnd(1)) {
                                    i_result.append('=');
                                    pURLEncoder.append(i_result, m_decoded, valueStart(1), valueEnd(1), pUseEncoding.CHARSET_UTF_8);
                                }
                            }
                            else {
                                i_result = new pStringBuilder();
                                i_result.append(m_data_uri_query, as, valueStart(0) != valueEnd(0) ? valueEnd(0) : ae);
                                i_result.append('&');
                                i_result.append(m_data_uri_query, bs, valueStart(1) != valueEnd(1) ? valueEnd(1) : be);
                            }

                            break;
                        }
                    }

                    return m_data_uri_query_canon_cs = i_result;
                }

                // Sorts the names and then, for each sorted name, finds the value of a matching
                // pair in position order.
                default: // 3 and more:
                {
                    final
                    pStringBuilder i_result = new pStringBuilder();
                    final
                    ArrayList<String> i_names = new ArrayList<String>(i_len);

                    for (int i = 0; i < i_len; ++i) {
                        i_names.add(getQueryParameterName(i));
                    }

                    // Collections.sort uses String's natural ordering, which compares UTF-16 code
                    // units, not locale rules.
                    Collections.sort(i_names);

                    // A repeated name goes on from where the search for its last value stopped.
                    int i_next = 0;

                    for (int j = 0; j < i_len; ++j) {
                        final
                        String i_name = i_names.get(j);

                        if (j > 0) {
                            i_result.append('&');
                        }

                        if (m_decoded != null) {
                            pURLEncoder.append(i_result, i_name, pUseEncoding.CHARSET_UTF_8);
                        }
                        else {
                            i_result.append(i_name);
                        }

                        // - find the next index with that name and append that value

                        final
                        int n = m_params.length;

                        // A new name searches from slot 0, a repeated one from i_next:
                        // "b=1&a=2&b=3" sorts to [a, b, b]; "a" finds slot 2, the first "b"
                        // searches from 0 and finds slot 0, the second "b" resumes at slot 2 and
                        // finds slot 4, giving "a=2&b=1&b=3".
                        for (int i = j > 0 && i_name.equals(i_names.get(j - 1)) ? i_next : 0; i < n; i += 2) {
                            if (m_decoded != null) {
                                if (pCharSequenceUtil_NoRangeCheck.equals(m_decoded, m_params[i], m_params[i + 1], i_name)) {
                                    int as = valueStart(i / 2);
                                    int ae = valueEnd(i / 2);

                                    if (as != ae) {
                                        i_result.append('=');
                                        pURLEncoder.append(i_result, m_decoded, as, ae, pUseEncoding.CHARSET_UTF_8);
                                    }

                                    // Records where the search for a following copy of the same
                                    // name should resume.
                                    i_next = i + 2;
                                    break;
                                }
                            }
                            else if (pCharSequenceUtil_NoRangeCheck.equals(m_data_uri_query, m_params[i], m_params[i + 1], i_name)) {
                                int as = valueStart(i / 2);
                                int ae = valueEnd(i / 2);

                                if (as != ae) {
                                    i_result.append('=');
                                    i_result.append(m_data_uri_query, as, ae);
                                }

                                i_next = i + 2;
                                break;
                            }
                        }
                    }

                    return m_data_uri_query_canon_cs = i_result;
                }
            }
        }

        return m_data_uri_query_canon_cs;
    }

    /**
     * Canonicalize query string
     *
     * @param i_result
     *      <tt>pBaseStringBuilder</tt> that the result can be appended to
     */

    public
    void
    canonicalize(final pBaseStringBuilder i_result)
    {
        // Same ordering rules as canonicalizeAsCharSequence, but the result is appended to the
        // caller's builder and nothing is cached.
        initImpl();

        final
        int i_len = getQueryParameterCount();

        switch (i_len) {
            case 0:
            {
                // An empty query appends nothing.
                break;
            }

            case 1:
            {
                if (m_decoded != null) {
                    pURLEncoder.append(i_result, m_decoded, m_params[0], m_params[1], pUseEncoding.CHARSET_UTF_8);

                    int as = valueStart(0);
                    int ae = valueEnd(0);

                    if (as != ae) {
                        i_result.append('=');
                        pURLEncoder.append(i_result, m_decoded, valueStart(0), valueEnd(0), pUseEncoding.CHARSET_UTF_8);
                    }
                }
                else {
                    int as = valueStart(0);
                    int ae = valueEnd(0);

                    if (as != ae) {
                        // A single raw parameter with a value is the whole query text, so it is
                        // appended unchanged.
                        i_result.append(getQuery());
                    }
                    else {
                        i_result.append(getQueryParameterName(0));
                    }
                }

                break;
            }

            case 2:
            {
                int as = m_params[0];
                int ae = m_params[1];
                int bs = m_params[2];
                int be = m_params[3];

                // As in canonicalizeAsCharSequence, any result other than -1, including equal
                // names, writes the second pair first.
                switch (pCharSequenceUtil.compare(m_decoded != null ? m_decoded : m_data_uri_query, as, ae, m_decoded != null ? m_decoded : m_data_uri_query, bs, be)) {
                    default: // s1 > s2
                    {
                        if (m_decoded != null) {
                            pURLEncoder.append(i_result, m_decoded, bs, be, pUseEncoding.CHARSET_UTF_8);

                            bs = valueStart(1);
                            be = valueEnd(1);

                            if (bs != be) {
                                i_result.append('=');
                                pURLEncoder.append(i_result, m_decoded, bs, be, pUseEncoding.CHARSET_UTF_8);
                            }

                            i_result.append('&');
                            pURLEncoder.append(i_result, m_decoded, as, ae, pUseEncoding.CHARSET_UTF_8);

                            as = valueStart(0);
                            ae = valueEnd(0);

                            if (as != ae) {
                                i_result.append('=');
                                pURLEncoder.append(i_result, m_decoded, valueStart(0), valueEnd(0), pUseEncoding.CHARSET_UTF_8);
                            }
                        }
                        else {
                            // Each name with its '=' and value, if it has one.
                            i_result.append(m_data_uri_query, bs, valueStart(1) != valueEnd(1) ? valueEnd(1) : be);
                            i_result.append('&');
                            i_result.append(m_data_uri_query, as, valueStart(0) != valueEnd(0) ? valueEnd(0) : ae);
                        }

                        break;
                    }

                    case -1:
                    {
                        if (m_decoded != null) {
                            pURLEncoder.append(i_result, m_decoded, as, ae, pUseEncoding.CHARSET_UTF_8);

                            as = valueStart(0);
                            ae = valueEnd(0);

                            if (as != ae) {
                                i_result.append('=');
                                pURLEncoder.append(i_result, m_decoded, valueStart(0), valueEnd(0), pUseEncoding.CHARSET_UTF_8);
                            }

                            i_result.append('&');
                            pURLEncoder.append(i_result, m_decoded, bs, be, pUseEncoding.CHARSET_UTF_8);

                            if (valueStart(1) != valueEnd(1)) {
                                i_result.append('=');
                                pURLEncoder.append(i_result, m_decoded, valueStart(1), valueEnd(1), pUseEncoding.CHARSET_UTF_8);
                            }
                        }
                        else {
                            i_result.append(m_data_uri_query, as, valueStart(0) != valueEnd(0) ? valueEnd(0) : ae);
                            i_result.append('&');
                            i_result.append(m_data_uri_query, bs, valueStart(1) != valueEnd(1) ? valueEnd(1) : be);
                        }

                        break;
                    }
                }
                break;
            }

            default: // 3 and more:
            {
                final
                ArrayList<String> i_names = new ArrayList<String>(i_len);

                for (int i = 0; i < i_len; ++i) {
                    i_names.add(getQueryParameterName(i));
                }

                // Same sorted-name walk as the cached version; repeated names take their values in
                // position order.
                Collections.sort(i_names);

                // A repeated name goes on from where the search for its last value stopped.
                int i_next = 0;

                for (int j = 0; j < i_len; ++j) {
                    final
                    String i_name = i_names.get(j);

                    if (j > 0) {
                        i_result.append('&');
                    }

                    if (m_decoded != null) {
                        pURLEncoder.append(i_result, i_name, pUseEncoding.CHARSET_UTF_8);
                    }
                    else {
                        i_result.append(i_name);
                    }

                    // - find the next index with that name and append that value

                    final
                    int n = m_params.length;

                    for (int i = j > 0 && i_name.equals(i_names.get(j - 1)) ? i_next : 0; i < n; i += 2) {
                        if (m_decoded != null) {
                            if (pCharSequenceUtil_NoRangeCheck.equals(m_decoded, m_params[i], m_params[i + 1], i_name)) {
                                int as = valueStart(i / 2);
                                int ae = valueEnd(i / 2);

                                if (as != ae) {
                                    i_result.append('=');
                                    pURLEncoder.append(i_result, m_decoded, as, ae, pUseEncoding.CHARSET_UTF_8);
                                }

                                i_next = i + 2;
                                break;
                            }
                        }
                        else if (pCharSequenceUtil_NoRangeCheck.equals(m_data_uri_query, m_params[i], m_params[i + 1], i_name)) {
                            int as = valueStart(i / 2);
                            int ae = valueEnd(i / 2);

                            if (as != ae) {
                                i_result.append('=');
                                i_result.append(m_data_uri_query, as, ae);
                            }

                            i_next = i + 2;
                            break;
                        }
                    }
                }

                break;
            }
        }
    }

    @Override
    public
    int
    getQueryParameterCount()
    {
        // Any call here parses the text first, so the count is valid even on a fresh object.
        initImpl();
        return m_params.length / 2;
    }

    /**
     * A value exists only when the character at the name end is '='; "a=1&b" gives valueStart(0) =
     * 2, while for "b" the name end is 5 == m_data_uri_end, so the start falls back to valueEnd(1)
     * and the range is empty.
     */
    private
    int
    valueStart(int n)
    {
        if (m_decoded != null) {
            // In decoded mode, the end of m_decoded plays the role that m_data_uri_end plays in
            // raw mode.
            return m_params[n * 2 + 1] == m_decoded.length() || m_decoded.charAt(m_params[n * 2 + 1]) == '&' ? valueEnd(n) : m_params[n * 2 + 1] + 1;
        }
        return m_params[n * 2 + 1] == m_data_uri_end || m_data_uri_query.charAt(m_params[n * 2 + 1]) == '&' ? valueEnd(n) : m_params[n * 2 + 1] + 1;
    }

    /**
     * The value ends just before the next name's start, which is the '&'; the last one runs to the
     * end of the text. For "a=1&b", valueEnd(0) = 4 - 1 = 3 and valueEnd(1) = 5.
     */
    private
    int
    valueEnd(int n)
    {
        if (m_decoded != null) {
            return n * 2 + 2 < m_params.length ? m_params[n * 2 + 2] - 1 : m_decoded.length();
        }
        return n * 2 + 2 < m_params.length ? m_params[n * 2 + 2] - 1 : m_data_uri_end;
    }

    /**
     * Returns the query, or, if decoded, the decoded string
     */

    public
    CharSequence
    decoded()
    {
        // Returns the text the offsets index: the decoded buffer when one was built, otherwise the
        // trimmed query from getQuery.
        initImpl();
        return m_decoded != null ? m_decoded : getQuery();
    }

    @Override
    public
    String
    getQueryParameterValue(final int n)
    {
        // Reads by position, so with repeated names each occurrence's own value is returned; an
        // empty value yields "".
        initImpl();

        if (n < 0 || n >= getQueryParameterCount()) {
            return null;
        }

        if (m_decoded != null) {
            return m_decoded.substring(valueStart(n), valueEnd(n));
        }
        return m_data_uri_query.substring(valueStart(n), valueEnd(n));
    }

    /*
        Per-thread reusable instance for the static canonicalize method
     */

    private final static
    ThreadLocal<pComplexQueryParameters> THREAD_LOCAL_OBJECT = new ThreadLocal<pComplexQueryParameters>()
    {
        // The initial text is not read, because the static canonicalize always calls init with the
        // caller's range before using the instance.
        @Override
        protected
        pComplexQueryParameters
        initialValue()
        {
            return new pComplexQueryParameters("/");
        }
    };

    /**
     * Appends the canonical form of p_query[p_start, p_end) to p_result without allocating a new
     * parser each time.
     */
    public
    static
    void
    canonicalize(final pBaseStringBuilder p_result, final String p_query, final int p_start, final int p_end)
    {
        // A range rejected by pString.isValid appends nothing.
        if (pString.isValid(p_query, p_start, p_end)) {
            final pComplexQueryParameters i_query = THREAD_LOCAL_OBJECT.get();
            // Reusing the instance is correct only because init clears the offsets, decoded buffer
            // and cache from the previous call on this thread; the instance keeps a reference to
            // p_query until that thread's next call.
            i_query.init(p_query, p_start, p_end);
            i_query.canonicalize(p_result);
        }
    }
}
