/*
 * Serves a generated HTML slideshow for a folder of images whenever a file ending in .ais is
 * requested. handle answers conditional requests from the parent folder's modification time, lists
 * the folder's visible images through this object's own accept filter, and passes them to getPage.
 * getPage fills a bundled HTML template with one object per image, built by getPageFile. Metadata
 * comes from metadata.cfg property files under the =Thumbs folder and its per-size subfolders.
 * appendFileList emits the same data as JSON for a caller-supplied file list, with thumbnails and
 * scaled variants nested inside each entry.
 */
package tv.selridor.ptools.net.http.server.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pUseEncoding;

public class pHTTPRequestHandler_Slideshow implements pHTTPRequestHandler_File, FileFilter
{

  public static final String TRACE_PREFIX = "HTTPSlideshow";

  private static pHTTPRequestHandler_Slideshow DEFAULT;

  /**
   * Matched case-insensitively against the end of the file name, so "IMG.JPG" counts and
   * "img.jpg.txt" does not.
   */
  public static final String[] EXTENSIONS = { ".jpg", ".jpeg", ".gif", ".png" };

  /**
   * Each value names a subfolder of =Thumbs holding a scaled copy; this order fixes the order of
   * the "scaled" arrays.
   */
  public static final String[] SCALING_SIZES = { "1024x768", "1920x1080" };

  /**
   * Extension-only variant of accept that skips the access-rights check, for callers with no
   * handler instance.
   */
  public static final FileFilter FILTER = new FileFilter()
  {
    public boolean accept(File p_file)
    {
      if (p_file.isHidden())
        return false;
      if (p_file.isDirectory())
        return false;
      return pString.endsWithIgnoreCase(p_file.getName(), EXTENSIONS);
    }
  };


  /**
   * Used as the listFiles filter in handle; hidden entries, folders and files whose access rights
   * deny reading or mark them hidden are dropped before the extension test.
   */
  public boolean accept(File p_file)
  {
    if (p_file.isHidden())
      return false;
    if (p_file.isDirectory())
      return false;

    pHTTPRequestHandler_FileResponse.pAccessRights i_acr = this.getAccessRights(p_file);
    // getAccessRights here always returns null, so this check only takes effect in a subclass that
    // overrides it.
    if (i_acr != null)
    {
      if (!i_acr.canRead() || i_acr.isHidden())
        return false;
    }

    return pString.endsWithIgnoreCase(p_file.getName(), EXTENSIONS);
  }

  /**
   * Returns null for any file that is not a .ais marker, and also when the folder holds no
   * matching image, letting the caller fall through.
   */
  public pHTTPMessage_Response handle(pHTTPRequestHandler_FileResponse p_handler, File p_file, pHTTPMessage_Request p_request) throws Throwable
  {
    if (!pFilenameUtil.extensionMatches(p_file, ".ais"))
      return null;

    File i_parent = p_file.getParentFile();

    // check if modified
    Date i_if_modified_since = pHTTPMessageHeaderUtil.getHeaderDateValue(p_request, pHTTPMessage.LHEADER_NAME_IF_MODIFIED_SINCE);
    // The date is taken from the parent folder, not the marker file, because the page lists that
    // folder's images.
    long i_last_modified = pHTTPRequestHandler_FileResponse.lastModified(p_request, i_parent);
    // A 304 is sent only when the client date is known and the folder time is positive; an unknown
    // time of 0 always regenerates the page.
    if (i_if_modified_since != null)
      if (i_last_modified > 0)
        if (!pHTTPMessageHeaderUtil.modifiedSince(i_if_modified_since, i_last_modified))
          return pHTTPMessage_Response.RESPONSE_NOT_MODIFIED;

    // precondition
    Date i_if_unmodified_since = pHTTPMessageHeaderUtil.getHeaderDateValue(p_request, pHTTPMessage.LHEADER_NAME_IF_UNMODIFIED_SINCE);
    // For example, a folder modified at 2000 ms with If-Unmodified-Since at 1000 ms fails the
    // precondition with 412.
    if (i_if_unmodified_since != null)
      if (i_last_modified > 0)
        if (i_last_modified > i_if_unmodified_since.getTime())
        {
          pHTTPMessage_Response i_response = new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_PRECONDITION_FAILED);
          i_response.setHeaderValue("Content-Type", "text/html; charset=\"UTF-8\"");
          i_response.setHeaderValue("Last-Modified", p_request.getHTTPServerConnection().formatDate(i_last_modified));
          return i_response;
        }

    File[] i_ifiles = i_parent.listFiles(this);
    if (i_ifiles != null)
      if (i_ifiles.length >= 1)
      {
        String i_page = this.getPage(i_ifiles, p_request);

        pHTTPMessage_Response i_response = new pHTTPMessage_Response(i_page);
        i_response.setHeaderValue("Content-Type", "text/html; charset=\"UTF-8\"");

        // The page is rebuilt from the folder on each request, so it goes out through the no-cache
        // internal handler.
        return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, i_response);
      }

    return null;
  }

  /**
   * Builds the body of one JavaScript object literal, without braces, for getPage. It returns null
   * when a width or height property exists but pString.isValid rejects it, so getPage drops the
   * image.
   */
  private static String getPageFile(String p_prefix, Properties i_props, File i_file)
  {
    pBaseStringBuilder i_img = new pBaseStringBuilder();

    i_img.append("name:\"").append(escapeScript(p_prefix)).append(escapeScript(i_file.getName())).append('"');
    i_img.append(", file:\"").append(escapeScript(i_file.getAbsolutePath().replace('\\', '/'))).append('"');

    i_img.append(", mime:\"").append(pHTTPRequestHandler_FileResponse.getMimeType(i_file)).append('"');

    // The thumbnail is expected under =Thumbs beside the image with the same name; if absent, the
    // thumb URL points at the full image.
    File i_thumb = new File(i_file.getParentFile(), "=Thumbs/" + i_file.getName());
    i_img.append(", thumb:\"").append(escapeScript(p_prefix));
    if (i_thumb.exists())
      i_img.append("=Thumbs/");
    i_img.append(escapeScript(i_file.getName())).append('"');
    if (i_thumb.exists())
      i_img.append(", thumb_mime:\"").append(pHTTPRequestHandler_FileResponse.getMimeType(i_thumb)).append('"');

    i_img.append(", date: \"");
    String i_value = null;
    // A missing key yields "" here, so the file-based provider below supplies the date instead.
    if (i_props != null)
      i_value = i_props.getProperty("(" + i_file.getName() + ").metadata.release.date", "");
    if (pString.isValid(i_value))
    {
      // Dates stored in EXIF form such as "2011:05:04 10:20:30" are converted to JSON form; a
      // value that fails to parse is kept as it was.
      Date i_date = new pDateUtil.pDateFormat("yyyy:MM:dd HH:mm:ss").parse(i_value);
      if (i_date != null)
        // try to convert to JSON date
        i_value = new pDateUtil.pDateTimeFormat_JSON().format(i_date);
    }
    if (!pString.isValid(i_value))
      // compute from file
      i_value = pStringProviders.getDefaultInstance("metadata.release.date", false).toString(i_file);
    if (!pString.isValid(i_value))
      i_value = "-1";
    i_img.append(escapeScript(i_value));

    i_img.append('"');

    i_img.append(", width: ");
    if (i_props != null)
    {
      // The "-1" default means null is returned only for a key that is present but invalid, never
      // for a missing one.
      String i_w = i_props.getProperty("(" + i_file.getName() + ").metadata.width", "-1");
      if (!pString.isValid(i_w))
        return null;

      i_img.append(toNumber(i_w, "-1"));
    }
    else
      i_img.append("-1");

    i_img.append(", height: ");
    if (i_props != null)
    {
      String i_h = i_props.getProperty("(" + i_file.getName() + ").metadata.height", "-1");
      if (!pString.isValid(i_h))
        return null;

      i_img.append(toNumber(i_h, "-1"));
    }
    else
      i_img.append("-1");

    i_img.append(", owidth: ");
    if (i_props != null)
    {
      String i_w = i_props.getProperty("(" + i_file.getName() + ").metadata.owidth", "-1");
      if (!pString.isValid(i_w))
        return null;

      i_img.append(toNumber(i_w, "-1"));
    }
    else
      i_img.append("-1");

    i_img.append(", oheight: ");
    if (i_props != null)
    {
      String i_h = i_props.getProperty("(" + i_file.getName() + ").metadata.oheight", "-1");
      if (!pString.isValid(i_h))
        return null;

      i_img.append(toNumber(i_h, "-1"));
    }
    else
      i_img.append("-1");

    // The property value is written after a literal 0; when no metadata file exists the value is
    // 1.
    i_img.append(", orientation: 0");
    if (i_props != null)
      i_img.append(toNumber(i_props.getProperty("(" + i_file.getName() + ").metadata.exif.orientation", "1"), "1"));
    else
      i_img.append('1');

    i_img.append(", tags:\"");
    i_img.append('"');

    return i_img.toString();
  }

  /**
   * JSON counterpart of the string variant, appending quoted keys directly to i_img. Unlike that
   * variant it never drops an entry: missing or invalid values fall back to the thumbnail
   * metadata, then to -1. Names are URL-encoded as UTF-8 before escaping so they can be used as
   * URIs.
   */
  private static void getPageFile(String p_prefix, Properties i_props, Properties i_props_thumbs, File i_file, StringBuilder i_img, boolean p_thumb)
  {
    String i_name = i_file.getName();
    String i_value = null;

    i_img.append("\"uri\":\"").append(escapeScript(p_prefix)).append(escapeScript(pURLEncoder.encode(i_name, pUseEncoding.CHARSET_UTF_8))).append('"');
    i_img.append(",\"name\":\"").append(escapeScript(p_prefix)).append(escapeScript(pURLEncoder.encode(i_file.getName(), pUseEncoding.CHARSET_UTF_8))).append('"');

    i_img.append(",\"mime\":\"").append(pHTTPRequestHandler_FileResponse.getMimeType(i_file)).append('"');

    // With p_thumb false no "thumbs" array is written at all.
    if (p_thumb)
    {
      File i_thumb = new File(i_file.getParentFile(), "=Thumbs/" + i_file.getName());
      final boolean i_exists = i_thumb.exists();
      i_img.append(",\"thumbs\":[{\"uri\":\"").append(escapeScript(p_prefix));
      if (i_exists)
        i_img.append("=Thumbs/");
      i_img.append(escapeScript(pURLEncoder.encode(i_name, pUseEncoding.CHARSET_UTF_8))).append('"');
      if (i_exists)
        i_img.append(",\"thumb_mime\":\"").append(pHTTPRequestHandler_FileResponse.getMimeType(i_thumb)).append('"');

      // thumb size
      i_img.append(",\"width\":");
      // Thumbnail dimensions come only from i_props_thumbs; the main props are not consulted for
      // them.
      if (i_props_thumbs != null)
      {
        String i_w = i_props_thumbs.getProperty("(" + i_file.getName() + ").metadata.width", "-1");
        if (!pString.isValid(i_w))
          i_img.append("-1");
        else
          i_img.append(toNumber(i_w, "-1"));
      }
      else
        i_img.append("-1");

      i_img.append(",\"height\":");
      if (i_props_thumbs != null)
      {
        String i_h = i_props_thumbs.getProperty("(" + i_file.getName() + ").metadata.height", "-1");
        if (!pString.isValid(i_h))
          i_img.append("-1");
        else
          i_img.append(toNumber(i_h, "-1"));
      }
      else
        i_img.append("-1");
      i_img.append("}]");
    }

    i_img.append(",\"date\":\"");
    // date
    i_value = (i_props != null) ? i_props.getProperty("(" + i_file.getName() + ").metadata.release.date") : null;
    if (!pString.isValid(i_value))
      i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty("(" + i_file.getName() + ").metadata.release.date") : null;
    if (pString.isValid(i_value))
    {
      Date i_date = new pDateUtil.pDateFormat("yyyy:MM:dd HH:mm:ss").parse(i_value);
      if (i_date != null)
        // try to convert to JSON date
        i_value = new pDateUtil.pDateTimeFormat_JSON().format(i_date);
    }
    if (!pString.isValid(i_value))
      // compute from file
      i_value = pStringProviders.getDefaultInstance("metadata.release.date", false).toString(i_file);
    if (!pString.isValid(i_value))
      i_value = "-1";
    i_img.append(escapeScript(i_value));

    i_img.append('"');

    i_img.append(",\"width\":");
    // If the main metadata has no width, the thumbnail metadata's owidth is used, which holds the
    // original image width.
    i_value = (i_props != null) ? i_props.getProperty("(" + i_file.getName() + ").metadata.width") : null;
    if (!pString.isValid(i_value))
      i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty("(" + i_file.getName() + ").metadata.owidth") : null;
    if (!pString.isValid(i_value))
      i_value = "-1";
    i_img.append(toNumber(i_value, "-1"));

    i_img.append(",\"height\":");
    i_value = (i_props != null) ? i_props.getProperty("(" + i_file.getName() + ").metadata.height") : null;
    if (!pString.isValid(i_value))
      i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty("(" + i_file.getName() + ").metadata.oheight") : null;
    if (!pString.isValid(i_value))
      i_value = "-1";
    i_img.append(toNumber(i_value, "-1"));

    i_img.append(",\"orientation\":\"0");
    i_value = (i_props != null) ? i_props.getProperty("(" + i_file.getName() + ").metadata.exif.orientation") : null;
    if (!pString.isValid(i_value))
      i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty("(" + i_file.getName() + ").metadata.exif.orientation") : null;
    if (!pString.isValid(i_value))
      i_value = "1";
    i_img.append(escapeScript(i_value));

    i_img.append('"');

    i_img.append(",\"tags\":\"");
    i_img.append('"');
  }

  private static String escapeScript(String p_value)
  {
    if (p_value == null)
      return null;
    StringBuilder i_sb = new StringBuilder(p_value.length() + 16);
    for (int i = 0; i < p_value.length(); i++)
    {
      char c = p_value.charAt(i);
      if (c == '\\' || c == '"')
        i_sb.append('\\').append(c);
      else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == 0x2028 || c == 0x2029)
        i_sb.append(String.format("\\u%04x", (int) c));
      else
        i_sb.append(c);
    }
    return i_sb.toString();
  }

  /**
   * Passes through only text made of digits, '.', '-' and '+', after trimming; e.g. " 1024 " gives
   * "1024", while "1024px" or an empty value gives p_default. This keeps property values from
   * injecting text into the unquoted numeric fields.
   */
  private static String toNumber(String p_value, String p_default)
  {
    if (p_value == null)
      return p_default;
    String i_value = p_value.trim();
    if (i_value.length() == 0)
      return p_default;
    for (int i = 0; i < i_value.length(); i++)
    {
      char c = i_value.charAt(i);
      if ((c < '0' || c > '9') && c != '.' && c != '-' && c != '+')
        return p_default;
    }
    return i_value;
  }

  /**
   * Writes comma-separated JSON objects, without surrounding brackets, into i_img. All metadata is
   * read from the first file's folder, so every file in the list must share one parent. An empty
   * list appends nothing.
   */
  public static void appendFileList(String p_prefix, List<File> i_files, StringBuilder i_img, boolean p_sort)
  {
    if (i_files.size() < 1)
      return;

    // Without a =Thumbs folder, no thumbnail or scaled metadata is loaded and entries get neither
    // "thumbs" nor "scaled".
    File i_folder_thumb = new File(i_files.get(0).getParentFile(), "=Thumbs");
    boolean i_exists_thumb = i_folder_thumb.exists();

    Properties i_props_thumbs = null;
    HashMap<String, Properties> i_props_sizes_thumbs = null;
    HashMap<String, Properties> i_props_sizes = null;

    Properties i_props = null;
    File i_metadata = new File(i_files.get(0).getParentFile(), "metadata.cfg");
    if (i_metadata.exists())
    {
      i_props = new Properties();
      // A failed load is only traced; the partly filled Properties is still used.
      try
      {
        pPropertiesUtil.load(i_props, i_metadata);
      }
      catch (Exception ex)
      {
        if (pStaticTraceImpl.isErrorEnabled())
          pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read file: ", i_metadata.getAbsolutePath(), ex);
      }
    }

    if (i_exists_thumb)
    {
      i_metadata = new File(i_files.get(0).getParentFile(), "=Thumbs/metadata.cfg");
      if (i_metadata.exists())
      {
        i_props_thumbs = new Properties();
        try
        {
          pPropertiesUtil.load(i_props_thumbs, i_metadata);
        }
        catch (Exception ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read file: ", i_metadata.getAbsolutePath(), ex);
        }
      }

      // Keyed by entry of SCALING_SIZES; a size is put only when its file loaded without error, so
      // get may return null, which getPageFile handles.
      i_props_sizes = new HashMap<String, Properties>();
      i_props_sizes_thumbs = new HashMap<String, Properties>();
      for (String i_size : SCALING_SIZES)
      {
        Properties i_props_size = null;
        i_metadata = new File(i_files.get(0).getParentFile(), "=Thumbs/" + i_size + "/metadata.cfg");
        if (i_metadata.exists())
        {
          i_props_size = new Properties();
          try
          {
            pPropertiesUtil.load(i_props_size, i_metadata);
            i_props_sizes.put(i_size, i_props_size);
          }
          catch (Exception ex)
          {
            if (pStaticTraceImpl.isErrorEnabled())
              pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read file: ", i_metadata.getAbsolutePath(), ex);
          }
        }

        // The scaled copies have their own =Thumbs folder, whose metadata supplies thumbnail sizes
        // and owidth and oheight fallbacks for the scaled entry.
        i_metadata = new File(i_files.get(0).getParentFile(), "=Thumbs/" + i_size + "/=Thumbs/metadata.cfg");
        if (i_metadata.exists())
        {
          i_props_size = new Properties();
          try
          {
            pPropertiesUtil.load(i_props_size, i_metadata);
            i_props_sizes_thumbs.put(i_size, i_props_size);
          }
          catch (Exception ex)
          {
            if (pStaticTraceImpl.isErrorEnabled())
              pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read file: ", i_metadata.getAbsolutePath(), ex);
          }
        }
      }
    }

    int n = 0;
    for (File i_file : i_files)
    {
      if (n > 0)
        i_img.append(",\n");
      i_img.append('{');
      getPageFile(p_prefix, i_props, i_props_thumbs, i_file, i_img, i_exists_thumb);

      if (i_exists_thumb)
      {
        i_img.append(",\"scaled\":[");
        int s = 0;
        for (String i_size : SCALING_SIZES)
        {
          final String i_prefix = "=Thumbs/" + i_size + "/";
          // p_prefix is empty or ends in '/', as for the main entry. For example, "photos/" gives
          // "photos/=Thumbs/1024x768/".
          final String i_url_prefix = p_prefix + i_prefix;
          File i_sfile = new File(i_file.getParentFile(), i_prefix + i_file.getName());
          // Sizes without a scaled copy are skipped, and s keeps commas only between written
          // elements.
          if (i_sfile.exists())
          {
            if (s > 0)
              i_img.append(',');
            i_img.append('{');
            pHTTPRequestHandler_Slideshow.getPageFile(i_url_prefix, i_props_sizes.get(i_size), i_props_sizes_thumbs.get(i_size), i_sfile, i_img, true);
            i_img.append('}');
            s++;
          }
        }
        i_img.append(']');
      }

      i_img.append('}');
      n++;
    }
  }

  /**
   * Expects a non-empty array, since metadata is located through the first file; handle ensures
   * that. Entries are sorted by pFilenameUtil.COMPARATOR_FILE on a copy, so the array itself keeps
   * its order.
   */
  public String getPage(File[] i_files, pHTTPMessage_Request p_request)
  {
    String i_page = pReflect.readTextResource(pHTTPRequestHandler_FileResponse.class, "resources/slideshow.html");

    ArrayList<File> i_sfiles = new ArrayList<File>(i_files.length);
    for (File i_cfile : i_files)
      i_sfiles.add(i_cfile);
    Collections.sort(i_sfiles, pFilenameUtil.COMPARATOR_FILE);

    Properties i_props = null;
    // In this path the main image metadata is read from =Thumbs/metadata.cfg rather than the
    // folder's own metadata.cfg.
    File i_metadata = new File(i_sfiles.get(0).getParentFile(), "=Thumbs/metadata.cfg");
    if (i_metadata.exists())
    {
      i_props = new Properties();
      try
      {
        pPropertiesUtil.load(i_props, i_metadata);
      }
      catch (Exception ex)
      {
        if (pStaticTraceImpl.isErrorEnabled())
          pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read property file: ", i_metadata.getAbsolutePath(), ex);
      }
    }
    HashMap<String, Properties> i_props_sizes = new HashMap<String, Properties>();
    for (String i_size : SCALING_SIZES)
    {
      Properties i_props_size = null;
      i_metadata = new File(i_sfiles.get(0).getParentFile(), "=Thumbs/" + i_size + "/=Thumbs/metadata.cfg");
      if (i_metadata.exists())
      {
        i_props_size = new Properties();
        try
        {
          pPropertiesUtil.load(i_props_size, i_metadata);
          i_props_sizes.put(i_size, i_props_size);
        }
        catch (Exception ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read property file: ", i_metadata.getAbsolutePath(), ex);
        }
      }
    }

    // The array starts with an empty-string element ahead of the image objects.
    pBaseStringBuilder i_img = new pBaseStringBuilder("m_imgs = [ \"\", \n");
    int n = 0;
    for (File i_file : i_sfiles)
    {
      String i_append = pHTTPRequestHandler_Slideshow.getPageFile("", i_props, i_file);
      // n counts only written entries, so skipped images leave no stray commas.
      if (i_append == null)
        continue; // no size
      if (n > 0)
        i_img.append(",\n");

      i_img.append('{');
      i_img.append(i_append);
      i_img.append(",\"scaled\":[");
      int s = 0;
      for (String i_size : SCALING_SIZES)
      {
        final String i_prefix = "=Thumbs/" + i_size + "/";
        File i_sfile = new File(i_file.getParentFile(), i_prefix + i_file.getName());
        if (i_sfile.exists())
        {
          // A null from getPageFile leaves out only that scaled variant; the image entry is still
          // written.
          i_append = pHTTPRequestHandler_Slideshow.getPageFile(i_prefix, i_props_sizes.get(i_size), i_sfile);
          if (i_append != null)
          {
            if (s > 0)
              i_img.append(',');
            i_img.append('{' + i_append + '}');
            s++;
          }
        }
      }
      i_img.append("]}");
      n++;
    }
    i_img.append("\n\t\t]");
    // The template's empty placeholder "m_imgs = []" is replaced as a regex; quoteReplacement
    // keeps any '$' or '\' in the generated text literal.
    i_page = i_page.replaceAll("m_imgs = \\[\\]", Matcher.quoteReplacement(i_img.toString()));
    // The port comes from the "image.server.port" string provider.
    i_page = i_page.replaceAll("m_image_server_port = 0;", "m_image_server_port = " + pStringProviders.getDefaultInstance("image.server.port", false).toString("") + ";");

    return i_page;
  }

  /**
   * Returning null means accept applies no access-rights restriction beyond hiddenness and
   * extension.
   */
  public pHTTPRequestHandler_FileResponse.pAccessRights getAccessRights(File p_file)
  {
    return null;
  }

  /**
   * Lazily creates one shared instance; synchronized so concurrent first calls cannot create two.
   */
  public static synchronized pHTTPRequestHandler_Slideshow getDefaultInstance()
  {
    if (DEFAULT == null)
      DEFAULT = new pHTTPRequestHandler_Slideshow();

    return DEFAULT;
  }

}
