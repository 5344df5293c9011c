package tv.selridor.ptools.net.http.server.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import tv.selridor.ptools.collections.util.pSearchHashtable;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.io.filter.pTrimmedContentFile;
import tv.selridor.ptools.io.pFileBrowser;
import tv.selridor.ptools.io.pRandomAccessFileFactory;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringBuilderUtil2;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_MultipartResponse;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Part;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pRangeSet;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pDefaultSimpleList;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pLoadProperties;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * HTTP request handler for serving files.
 */
public class pHTTPRequestHandler_FileResponse extends pAbstractHTTPRequestHandler implements pObject.pCanDispose, pObject.pCanDisposeOthers
{

	/**
	 * Trace prefix.
	 */
	public static final String TRACE_PREFIX = "HTTPFile";

	/**
	 * File ACR ListID.
	 */
	public static final String LISTID_FILE_ACCESS_RIGHTS = "listid.file.access.rights";

	/**
	 * File handler ListID.
	 */
	public static final String LISTID_FILE_HANDLERS = "listid.file.handlers";

	/**
	 * File aliases ListID.
	 */
	public static final String LISTID_FILE_ALIASES = "listid.file.aliases";

	/**
	 * MIME type.
	 */
	private final String m_data_mime_type;

	/**
	 * File.
	 */
	private final File m_data_file;

	/**
	 * Flag if folder.
	 */
	private boolean m_flag_folder = false;

	/**
	 * List of file handling handlers.
	 */
	private pDefaultSimpleList m_data_file_handlers;

	/**
	 * Map of MIME types.
	 */
	private static pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> m_mimes = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String>();

	/**
	 * Map of filters.
	 */
	private static pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> m_filters = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String>();

	/**
	 * Access rights.
	 */
	private pSearchHashtable<File, pAccessRights> m_data_acrs;

	/**
	 * Acrs lock.
	 */
	private ReentrantReadWriteLock m_lock_acrs;

	/**
	 * Acrs capacity.
	 */
	private int m_data_acrs_capacity = 16;

	/**
	 * Disposable objects.
	 */
	private ArrayList<pObject.pCanDispose> m_data_disposables;

	/**
	 * Default MIME type.
	 */
	private String m_data_mime_default = "text/plain";

	/**
	 * Flag if ignore ranges.
	 */
	private boolean m_flag_ignore_ranges = false;

	/**
	 * Flag if trace on file not found.
	 */
	private boolean m_flag_trace_not_found = true;

	/**
	 * Flag if any file is allowed.
	 */
	private boolean m_flag_any = false;

	/**
	 * File browser.
	 */
	private pFileBrowser m_file_browser;

	/**
	 * Specific Random Access file abstraction.
	 */
	private pRandomAccessFileFactory m_factory;

	/**
	 * File content cache.
	 */
	private pObjectCache m_data_cache;

	// -----------------------------------------------------------------------------------------

	/**
	 * File handler supporting aliases: request paths prefixed with "alias:"
	 * are mapped to registered files.
	 */
	public static class pHTTPRequestHandler_FileResponse_WithAliases extends pHTTPRequestHandler_FileResponse
	{

		/**
		 * Space for aliases.
		 */
		private final ConcurrentHashMap<String, File> m_data_aliases = new ConcurrentHashMap<String, File>();

		// ----------------------------------------------------------------------------------------------

		/**
		 * Creates a new file response handler.
		 * @param p_root root file, whose MIME type will be guessed by its filename
		 * @param p_uri_prefix URI prefix
		 */
		public pHTTPRequestHandler_FileResponse_WithAliases(File p_root, String p_uri_prefix)
		{
			super(p_root, p_uri_prefix);
		}

		// ----------------------------------------------------------------------------------------------

		/**
		 * @see pAbstractDispose#dispose()
		 */
		@Override
		public void dispose()
		{
			// Aliases are cleared before the parent dispose.
			m_data_aliases.clear();
			super.dispose();
		}

		// ----------------------------------------------------------------------------------------------

		/**
		 * @see pHTTPRequestHandler_FileResponse#getAlias(String)
		 */
		@Override
		public File getAlias(String p_alias)
		{
			// Keys include the "alias:" prefix, as built by addAlias. handle() passes the whole
			// relative path.
			if(pString.isValid(p_alias) == true){
				return m_data_aliases.get(p_alias);
			}else{
				return null;
			}
		}

		// ----------------------------------------------------------------------------------------------

		/**
		 * Adds a file alias.
		 * @param p_alias the alias, without the "alias:" prefix
		 * @param p_file the file
		 * @return the alias, including the "alias:" prefix
		 */
		public CharSequence addAlias(String p_alias, File p_file)
		{
			if(pString.isValid(p_alias) == false){
				return null;
			}
			if(p_file == null){
				return null;
			}

			// Room for the "alias:" prefix and the alias
			char[] i_alias = new char[6+p_alias.length()];
			int i_aliasc = 0;

			i_alias = pStringBuilderUtil2.append(i_alias, i_aliasc, "alias:");
			i_aliasc += "alias:".length();

			i_alias = pStringBuilderUtil2.append(i_alias, i_aliasc, p_alias);
			i_aliasc += p_alias.length();

			// Example: alias "docs" gives "alias:docs", 6 + 4 = 10 chars, filling the array
			// exactly.
			String i_result = pStringBuilderUtil2.toString(i_alias, i_aliasc);

			// An existing alias with the same key is replaced.
			m_data_aliases.put(i_result,p_file);

			return i_result;
		}

		// ----------------------------------------------------------------------------------------------

		/**
		 * Adds a file alias, which gives the illusion of a new location for a specific file.
		 * The alias is built as "alias:" + dir name + "/" + base name.
		 * @param p_alias_dirname the alias dir name
		 * @param p_alias_basename the alias base name
		 * @param p_file the file
		 * @return the alias
		 */
		public CharSequence addAlias(String p_alias_dirname, String p_alias_basename, File p_file)
		{
			if(pString.isValid(p_alias_dirname) == false){
				return null;
			}
			if(pString.isValid(p_alias_basename) == false){
				return null;
			}
			if(p_file == null){
				return null;
			}

			// Room for the "alias:" prefix, the dir name, the slash and the base name
			char[] i_alias = new char[7+p_alias_dirname.length()+p_alias_basename.length()];
			int i_aliasc = 0;

			i_alias = pStringBuilderUtil2.append(i_alias, i_aliasc, "alias:");
			i_aliasc += "alias:".length();

			i_alias = pStringBuilderUtil2.append(i_alias, i_aliasc, p_alias_dirname);
			i_aliasc += p_alias_dirname.length();

			i_alias = pStringBuilderUtil2.append(i_alias, i_aliasc, '/');
			i_aliasc++;

			i_alias = pStringBuilderUtil2.append(i_alias, i_aliasc, p_alias_basename);
			i_aliasc += p_alias_basename.length();

			// Example: dir "media" and base "a.mp4" give "alias:media/a.mp4", 6 + 5 + 1 + 5 = 17
			// chars.
			String i_result = pStringBuilderUtil2.toString(i_alias, i_aliasc);

			m_data_aliases.put(i_result,p_file);

			return i_result;
		}

		// ----------------------------------------------------------------------------------------------

		public void removeAlias(String p_alias)
		{
			if(pString.isValid(p_alias) == false){
				return;
			}

			// The key must include the "alias:" prefix, as returned by addAlias.
			m_data_aliases.remove(p_alias);
		}

	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Access rights interface.
	 */
	public interface pAccessRights
	{

		/**
		 * Test for readable.
		 * @return true if the resource can be read.
		 */
		public boolean canRead();

		/**
		 * Test for read-all.
		 * @return true if the resources under the folder can be listed.
		 */
		public boolean canList();

		/**
		 * Test for writable.
		 * @return true if the resources under the folder can be written.
		 */
		public boolean canWrite();

		/**
		 * Test for hidden.
		 * @return true if the resource is hidden.
		 */
		public boolean isHidden();

	}

	/**
	 * Default ACRs implementation.
	 */
	public static class pDefaultAccessRights implements pAccessRights
	{

		/* ACR constants */
		public static final pDefaultAccessRights DEFAULT = new pDefaultAccessRights("r");
		public static final pDefaultAccessRights DEFAULT_FOLDER = new pDefaultAccessRights("rl");
		public static final pDefaultAccessRights DEFAULT_HIDE = new pDefaultAccessRights("h");
		/**
		 * No letters means every test is false. handle() uses this as the default when looking up
		 * rights.
		 */
		public static final pDefaultAccessRights DENY = new pDefaultAccessRights("");

		/**
		 * ACR data.
		 */
		private boolean m_flag_read = false, m_flag_list = false, m_flag_write = false, m_flag_hidden = false;

		/**
		 * Creates the standard.
		 */
		public pDefaultAccessRights()
		{
			this("r");
		}

		/**
		 * Creates new ACRs.
		 * @param p_rights string containing the rights: 'r'=can read, 'l'=can list, 'w'=can write, 'h'=hide
		 */
		public pDefaultAccessRights(String p_rights)
		{
			// A null string gives no rights at all, unlike the no-argument constructor, which
			// grants read.
			if(p_rights == null){
				return;
			}

			for(int i = 0; i<p_rights.length(); i++){
				// Letters are matched regardless of case. Unknown letters are ignored.
				switch(p_rights.charAt(i)){
				case 'r':
				case 'R':
					this.m_flag_read = true;
					break;
				case 'l':
				case 'L':
					this.m_flag_list = true;
					break;
				case 'w':
				case 'W':
					this.m_flag_write = true;
					break;
				case 'h':
				case 'H':
					this.m_flag_hidden = true;
					break;
				}
			}
		}

		/**
		 * @see pAccessRights#canRead()
		 */
		public boolean canRead()
		{
			return this.m_flag_read;
		}

		/**
		 * @see pAccessRights#canList()
		 */
		public boolean canList()
		{
			return this.m_flag_list;
		}

		/**
		 * @see pAccessRights#canWrite()
		 */
		public boolean canWrite()
		{
			return this.m_flag_write;
		}

		/**
		 * @see pAccessRights#isHidden()
		 */
		public boolean isHidden()
		{
			return this.m_flag_hidden;
		}

	}

	/**
	 * Slideshow file handler using the access rights of the parent handler.
	 */
	private static class pHandler_Slideshow extends pHTTPRequestHandler_Slideshow
	{

		/**
		 * Parent handler.
		 */
		private final pHTTPRequestHandler_FileResponse m_parent_handler;

		/**
		 * Creates a new handler of this type.
		 * @param p_parent parent handler
		 */
		public pHandler_Slideshow(pHTTPRequestHandler_FileResponse p_parent)
		{
			super();

			this.m_parent_handler = p_parent;
		}

		/**
		 * @see pHTTPRequestHandler_Slideshow#getAccessRights(File)
		 */
		@Override
		public pAccessRights getAccessRights(File p_file)
		{
			// Use the ACR's of the parent
			return this.m_parent_handler.getAccessRights(p_file, pDefaultAccessRights.DEFAULT);
		}

	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Simply file response factory.
	 */
	public static class pSimpleFileResponse
	{

		/**
		 * Create a new one.
		 */
		private pSimpleFileResponse()
		{
			super();
		}

		/**
		 * Resolve if file is missing.
		 * @param p_request request
		 * @param i_file file
		 * @return resolved file.
		 */
		protected static File resolveMissingFile(pHTTPMessage_Request p_request, File i_file)
		{
			// This returns the file unchanged, so a missing file leads to 404.
			return i_file;
		}

		// ----------------------------------------------------------------------------------------------

		/**
		 * Handles a request for a file.
		 * This method handles 404 responses, among others.
		 * @param p_request HTTP request
		 * @param i_file the file
		 * @param i_type the MIME type
		 * @return the HTTP response
		 * @param p_factory the byte factory
		 * @throws Throwable on IO exceptions
		 */
		public static pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, File i_file, String i_type, pRandomAccessFileFactory p_factory) throws Throwable
		{
			// Handle if file does not exist
			if(i_file.exists() == false){
				i_file = resolveMissingFile(p_request, i_file);
				// Reevaluate file existence
				if(i_file.exists() == false){
					if(pStaticTraceImpl.isWarningEnabled() == true){
						pStaticTraceImpl.warn(TRACE_PREFIX,"File does not exist: ",i_file.getAbsolutePath());
					}
					return pHTTPMessage_Response.RESPONSE_404;
				}
			}

			// Handle if file cannot be accessed
			if(i_file.canRead() == false){
				if(pStaticTraceImpl.isWarningEnabled() == true){
					pStaticTraceImpl.warn(TRACE_PREFIX,"File cannot be read: ",i_file.getAbsolutePath());
				}
				return pHTTPMessage_Response.RESPONSE_500;
			}

			// Handle If-Modified-Since
			pHTTPMessage_Response i_response = null;
			// Checked before ranges, so a matching If-Modified-Since wins over a Range header.
			if((i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, pHTTPRequestHandler_FileResponse.lastModified(p_request, i_file), i_type)) != null){
				return i_response;
			}

			// Handle Range or File content
			if((i_response = handleRange(p_request, i_file, i_type, p_factory)) != null){
				return i_response;
			}else{
				// handleImpl never adds Content-Disposition; handle() adds it on request.
				return pHTTPRequestHandler_FileResponse.createFileResponse(p_request, i_file, i_type, false);
			}
		}

		// --------------------------------------------------------------------------------

		/**
		 * Handles a request for a file.
		 * This method handles 404 responses, among others.
		 * @param p_request HTTP request
		 * @param i_file the file
		 * @param i_type the MIME type
		 * @return the HTTP response
		 * @param p_factory the byte factory
		 * @param p_content_disposition if the response should contain a Content-Disposition header
		 * @throws Throwable on IO exceptions
		 */
		public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, File i_file, String i_type, pRandomAccessFileFactory p_factory, boolean p_content_disposition) throws Throwable
		{
			// Handle if file does not exist
			if(i_file.exists() == false){
				i_file = resolveMissingFile(p_request, i_file);
				// Reevaluate file existence
				if(i_file.exists() == false){
					if(pStaticTraceImpl.isWarningEnabled() == true){
						pStaticTraceImpl.warn(TRACE_PREFIX,"File does not exist: ",i_file.getAbsolutePath());
					}
					return pHTTPMessage_Response.RESPONSE_404;
				}
			}

			// Handle if file cannot be accessed
			if(i_file.canRead() == false){
				if(pStaticTraceImpl.isWarningEnabled() == true){
					pStaticTraceImpl.warn(TRACE_PREFIX,"File cannot be read: ",i_file.getAbsolutePath());
				}
				return pHTTPMessage_Response.RESPONSE_500;
			}

			// Handle If-Modified-Since
			pHTTPMessage_Response i_response = null;
			if((i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, pHTTPRequestHandler_FileResponse.lastModified(p_request, i_file), i_type)) != null){
				return i_response;
			}

			// Handle Range or File content
			if((i_response = handleRange(p_request, i_file, i_type, p_factory)) != null){
				return i_response;
			}else{
				return pHTTPRequestHandler_FileResponse.createFileResponse(p_request, i_file, i_type, p_content_disposition);
			}
		}

		// --------------------------------------------------------------------------------

		/**
		 * Handle range header.
		 * @param p_request request
		 * @param p_file the file
		 * @param p_type type
		 * @param p_factory byte factory
		 * @return response or null
		 */
		public static pHTTPMessage_Response handleRange(pHTTPMessage_Request p_request, File p_file, String p_type, pRandomAccessFileFactory p_factory)
		{
			String i_range;
			if(pString.isValid(i_range = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_RANGE)) == false){
				return null;
			}
			// 14.35.1 Byte Ranges
			pHTTPMessage_Response_File_WithZeroInfiniteRange i_response;
			{
				// Only the exact text "bytes=0-", from the first non-blank character to the end,
				// takes the whole-file 206 path. Any other byte-range text goes to the general
				// parser.
				int i_len = i_range.length();
				int i_start = pStringUtil.trimStart(i_range);
				// The whole file from the start
				if(pString.equals(i_range, i_start, i_len, "bytes=0-") == true){
					(i_response = THREAD_LOCAL_FILE_RESPONSE_WITHZERORANGE.get()).init(p_request, p_file);
					prepareFileResponse(i_response, p_file, p_type);
					return i_response;
				}

				// Byte ranges
				if(pCharSequenceUtil.startsWith(i_range, i_start, i_len, "bytes") == true){
					// Blanks are allowed between "bytes" and '='. Without '=', the header is
					// ignored and null is returned, so the caller sends the full file.
					i_start = pCharSequenceUtil_NoRangeCheck.trimStart(i_range, i_start + "bytes".length(), i_len);
					if(i_start < i_len && i_range.charAt(i_start) == '='){
						pHTTPMessage_Response_File_WithRange i_range_response;
						(i_range_response = THREAD_LOCAL_FILE_RESPONSE_WITHRANGE.get()).init(p_request, p_file, p_factory);
						prepareFileResponse(i_range_response, p_file, p_type);
						i_range_response.parseRanges(i_range, i_start, i_len);
						// This must come after parseRanges. It sets the 206 or 416 code, the
						// Content-Range header and any parts from the final range set.
						i_range_response.finalizeRanges(); // verify ranges
						return i_range_response;
					}
				}
			}
			// A null result means "no usable Range header"; callers then build a plain full-file
			// response.
			return null;
		}

	}

	// -----------------------------------------------------------------------------------------

	/**
	 * File stream to resolve the underlying ranges.
	 */
	private static class pDefaultHTTPMessage_Response_FileInputStream implements Closeable
	{

		/* Some params */
		final RandomAccessFile m_data_stream;
		final pRangeSet m_data_rangeset;

		int m_index = -1;
		private long m_range_first = -1, m_range_last = -1;

		/**
		 * Opens a file with support for ranges.
		 * @param p_file the file
		 * @param p_range optional rangeset parsed via a {@link pHTTPMessage_Response_File_WithRange}
		 * @param p_factory optional pluggable byte factory
		 * @throws IOException on file not found or cannot read
		 */
		public pDefaultHTTPMessage_Response_FileInputStream(File p_file, pRangeSet p_range, pRandomAccessFileFactory p_factory) throws IOException
		{
			// With a factory set, the file is opened through it; otherwise a plain read-only
			// RandomAccessFile is used.
			this.m_data_stream = p_factory != null ? p_factory.newInstance(p_file, "r") : new RandomAccessFile(p_file, "r");
			this.m_data_rangeset = p_range;

			if(this.m_data_rangeset != null){
				// The index starts at -1, so this first call positions the file at range 0.
				// Without it, reads would start at byte 0 of the file.
				this.gotoNextRange();
			}
		}

		/* Moves the stream to the next range. */
		final void gotoNextRange() throws IOException
		{
			// After the last range the index equals countRanges(), and every later read returns
			// -1, even when bytes remain in the file.
			if(++this.m_index < this.m_data_rangeset.countRanges()){
				this.m_range_first = this.m_data_rangeset.getRangeFirst(this.m_index);
				this.m_range_last = this.m_data_rangeset.getRangeLast(this.m_index);
				this.m_data_stream.seek(this.m_range_first);
			}
		}

		/**
		 * Gets the input stream of this range.
		 * @return stream
		 */
		public InputStream getInputStream()
		{
			return new InputStream()
			{

				/**
				 * @see java.io.InputStream#read()
				 */
				@Override
				public int read() throws IOException
				{
					if(m_data_rangeset != null){
						// Ranged

						if(m_index >= m_data_rangeset.countRanges()){
							return -1;
						}
						int i_result = m_data_stream.read();
						// End of range
						// After a single-byte read the pointer is one past the byte read. Passing
						// m_range_last therefore means the last byte of this range has just been
						// returned, and the stream seeks to the next range.
						if(m_data_stream.getFilePointer() > m_range_last){
							gotoNextRange();
						}
						return i_result;
					}else{
						// Not Ranged
						return m_data_stream.read();
					}
				}

				/**
				 * @see java.io.InputStream#read(byte[])
				 */
				@Override
				public int read(byte[] b) throws IOException
				{
					return this.read(b, 0, b.length);
				}

				/**
				 * @see java.io.InputStream#read(byte[], int, int)
				 */
				@Override
				public int read(byte[] b, int off, int len) throws IOException
				{
					if(m_data_rangeset != null){
						// Ranged

						if(m_index >= m_data_rangeset.countRanges()){
							return -1;
						}
						long pos;
						// Reads are capped at the end of the current range. Example: range 0-99,
						// pointer 90, len 64 reads at most 99-90+1 = 10 bytes, then jumps to the
						// next range.
						if((pos = m_data_stream.getFilePointer()) + len > m_range_last){
							int i_result = m_data_stream.read(b, off, (int)(m_range_last - pos+1));
							// End of range
							if((pos = m_data_stream.getFilePointer()) > m_range_last){
								gotoNextRange();
							}
							return i_result;
						}else{
							int i_result = m_data_stream.read(b, off, len);
							// End of range
							if((pos = m_data_stream.getFilePointer()) > m_range_last){
								gotoNextRange();
							}
							return i_result;
						}
					}else{
						// Not Ranged
						return m_data_stream.read(b, off, len);
					}
				}

				/**
				 * @see java.io.InputStream#close()
				 */
				@Override
				public void close() throws IOException
				{
					if(m_data_stream != null){
						// This closes the RandomAccessFile shared with the owning object, so
						// closing either one ends both.
						m_data_stream.close();
					}
				}

			};
		}

		/**
		 * @see java.io.Closeable#close()
		 */
		@Override
		public void close() throws IOException
		{
			if(this.m_data_stream != null){
				this.m_data_stream.close();
			}
		}

	}

	// -----------------------------------------------------------------------------------------

	/**
	 * HTTP body file part.
	 */
	private static class pHTTPMessage_Part_File extends pHTTPMessage_Part
	{

		/* Some params */
		private final File m_file;
		private final pRandomAccessFileFactory m_factory;
		private pDefaultHTTPMessage_Response_FileInputStream m_fis;
		private pRangeSet m_data_rangeset = new pRangeSet();

		/**
		 * Creates a part from a file.
		 * @param p_file the file
		 * @param p_factory the byte factory
		 */
		public pHTTPMessage_Part_File(File p_file, pRandomAccessFileFactory p_factory)
		{
			super();

			this.m_file = p_file;
			this.m_factory = p_factory;
		}

		/**
		 * @see pHTTPMessage_Part#getContentLength()
		 */
		@Override
		public long getContentLength()
		{
			// The range set is created with the field and never reassigned, so this branch is the
			// one taken. A part with no ranges reports 0 bytes.
			if(this.m_data_rangeset != null){
				// Range

				return this.m_data_rangeset.countBytes();
			}else{
				// Not Range

				return this.m_file.length();
			}
		}

		/**
		 * @see pHTTPMessage_Part#getContent()
		 */
		@Override
		public byte[] getContent()
		{
			return null;
		}

		/**
		 * @see pHTTPMessage_Part#getInputStream()
		 */
		@Override
		public InputStream getInputStream()
		{
			if(this.m_fis == null){
				try{
					this.m_fis = new pDefaultHTTPMessage_Response_FileInputStream(m_file, m_data_rangeset, this.m_factory);
				}catch(Exception ex){
					if(pStaticTraceImpl.isErrorEnabled() == true){
						pStaticTraceImpl.error("HTTPMessage","Failed to get input stream for file: ",this.m_file.getAbsolutePath(),", range: ",this.m_data_rangeset.toString(),ex);
					}
				}
			}

			return this.m_fis != null ? this.m_fis.getInputStream() : null;
		}

		/**
		 * @see pHTTPMessage_Part#close()
		 */
		@Override
		public void close()
		{
			pCloseableUtil.close(m_fis, this.m_file);
			m_fis = null;
		}

		/**
		 * Adds a range.
		 * @param p_first first
		 * @param p_last last
		 * @throws IllegalArgumentException on wrong range parameters
		 */
		public void addRange(long p_first, long p_last) throws IllegalArgumentException
		{
			// -1 marks an open range ("N-") or a suffix range ("-N"). An open range starting past
			// the end throws, while a closed range past the end is silently ignored.
			if(p_last == -1){
				if(p_first < this.m_file.length()){
					this.m_data_rangeset.addRange(p_first, this.m_file.length() - 1);
				}else{
					throw new IllegalArgumentException("Range is beyond the file size");
				}
			}else if(p_first == -1){
				// Suffix range, limited to the file size
				if(p_last <= this.m_file.length()){
					// Example: suffix 300 on a 1000-byte file gives 700-999.
					this.m_data_rangeset.addRange(this.m_file.length() - p_last, this.m_file.length() - 1);
				}else{
					this.m_data_rangeset.addRange(0, this.m_file.length() - 1);
				}
			}else{
				if(p_first < this.m_file.length()){
					this.m_data_rangeset.addRange(p_first, Math.min(this.m_file.length() - 1,p_last));
				}
			}
		}

		/**
		 * Called when all ranges have been added.
		 */
		public void finalizeRanges()
		{
			// Update header
			if(this.m_data_rangeset != null){
				// Only range 0 goes into the header; each part is given exactly one range by
				// finalizeRanges of the owning response.
				this.setHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_RANGE, pHTTPMessageHeaderUtil.buildContentRangeValue(this.m_data_rangeset.getRangeFirst(0), this.m_data_rangeset.getRangeLast(0), this.m_file.length()));
			}
		}

	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Reusable file response.
	 */
	private static class pHTTPMessage_Response_File extends pHTTPMessage_MultipartResponse implements pDataUtil.pMutable
	{

		/* Some params */
		private File m_file;
		protected InputStream m_fis;

		/**
		 * Creates a file response.
		 */
		private pHTTPMessage_Response_File()
		{
			super();
		}

		/**
		 * Re-initializes this instance for re-use.
		 * @param p_request request
		 * @param p_file the file
		 */
		public void init(pHTTPMessage_Request p_request, File p_file)
		{
			// Closing first releases the stream opened for the previous file handled by this
			// reused instance. clearParts drops multipart parts left by an earlier ranged request.
			this.close();
			this.clearParts();

			this.m_file = p_file;

			// Reset headers for re-use
			this.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(pHTTPRequestHandler_FileResponse.lastModified(p_request, p_file)));
			// These are cleared on every reuse so encodings set for an earlier response on this
			// thread are not sent with raw file bytes.
			this.setHeaderValue("Content-Encoding", null);
			this.setHeaderValue("Transfer-Encoding", null);
		}

		/**
		 * Gets the file.
		 * @return file
		 */
		public File getFile()
		{
			return this.m_file;
		}

		/**
		 * @see pHTTPMessage_MultipartResponse#getContentLength()
		 */
		@Override
		public long getContentLength()
		{
			// With parts the length is the multipart body. Without parts it is the whole file
			// length, read at call time.
			if(this.getPartCount() > 0){
				return super.getContentLength();
			}else{
				return this.m_file.length();
			}
		}

		/**
		 * @see pHTTPMessage_Response#getContent()
		 */
		@Override
		public byte[] getContent()
		{
			return null;
		}

		/**
		 * @see pHTTPMessage_MultipartResponse#getByteContent()
		 */
		@Override
		public ByteBuffer getByteContent()
		{
			if(this.getPartCount() > 0){
				return null;
			}else{
				return null;
			}
		}

		/**
		 * @see pHTTPMessage_Response#getInputStream()
		 */
		@Override
		public InputStream getInputStream()
		{
			if(this.getPartCount() > 0){
				return null;
			}else{
				if(this.m_fis == null){
					try{
						// The stream is opened lazily and reused until close(). On failure the
						// error is traced and null is returned.
						this.m_fis = new FileInputStream(m_file);
						// Start trimmed files at their content offset
						if(this.m_file instanceof pTrimmedContentFile){
							((FileInputStream) this.m_fis).getChannel().position(((pTrimmedContentFile) this.m_file).getOffsetStart());
						}
					}catch(Exception ex){
						if(pStaticTraceImpl.isErrorEnabled() == true){
							pStaticTraceImpl.error("HTTPMessage","Failed to get input stream for file: ",this.m_file.getAbsolutePath(),ex);
						}
					}
				}
				return this.m_fis;
			}
		}

		/**
		 * @see pCloseable#close()
		 */
		@Override
		public void close()
		{
			// After this, the next getInputStream call opens a new stream.
			pCloseableUtil.close(m_fis, this.m_file);
			m_fis = null;
		}

	}

	// -----------------------------------------------------------------------------------------

	/**
	 * File response that always answers "Partial Content" (code 206) with
	 * the Content-Range set to the whole file (0-N).
	 */
	private static class pHTTPMessage_Response_File_WithZeroInfiniteRange extends pHTTPMessage_Response_File
	{

		/**
		 * Creates the "with range" response.
		 */
		private pHTTPMessage_Response_File_WithZeroInfiniteRange()
		{
			super();

			// Keep it as static as possible
			this.setCode(206);
			// The code and status are never changed by init, so every use of this instance answers
			// 206.
			this.setStatus("Partial Content");
		}

		/**
		 * @see pHTTPMessage_Response_File#init(pHTTPMessage_Request, File)
		 */
		@Override
		public void init(pHTTPMessage_Request p_request, File p_file)
		{
			super.init(p_request, p_file);

			long i_file_size = p_file.length();

			// Example: a 1000-byte file gets a Content-Range built from first 0, last 999, length
			// 1000.
			this.setHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_RANGE, pHTTPMessageHeaderUtil.buildContentRangeValue(0, i_file_size-1, i_file_size));
		}

	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Reusable file response for byte ranges.
	 */
	private static class pHTTPMessage_Response_File_WithRange extends pHTTPMessage_Response_File
	{

		/* Some params */
		private pRandomAccessFileFactory m_factory;
		private final pRangeSet m_data_rangeset = new pRangeSet();

		private boolean m_range_unsatisfable = false;

		/**
		 * Creates the "with range" response.
		 */
		private pHTTPMessage_Response_File_WithRange()
		{
			super();
		}

		/**
		 * Re-initializes this instance for re-use.
		 * @param p_request request
		 * @param p_file the file
		 * @param p_factory the byte factory
		 */
		public void init(pHTTPMessage_Request p_request, File p_file, pRandomAccessFileFactory p_factory)
		{
			// Parent
			init(p_request, p_file);

			// Own
			this.m_data_rangeset.clearRanges();
			// This runs after the parent init, which closes any stream left from the previous
			// request on this thread. Resetting the ranges, factory, flag and Content-Range here
			// keeps old range state from leaking into the new response, a 416 included.
			this.m_factory = p_factory;
			this.m_range_unsatisfable = false;
			this.clearParts();
			this.setHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_RANGE, null);
		}

		/**
		 * Gets the random access file factory.
		 * @return random access file factory
		 */
		public pRandomAccessFileFactory getRandomAccessFileFactory()
		{
			return this.m_factory;
		}

		/**
		 * @see pHTTPMessage_Response_File#getContentLength()
		 */
		@Override
		public long getContentLength()
		{
			// Unsatisfiable
			if(this.m_range_unsatisfable){
				// Checked before the part count, because an unsatisfiable response has no body
				// even if parts remain.
				return 0;
			}else{
				// Multipart
				if(this.getPartCount() > 0){
					return super.getContentLength();
				}else{
					// Range
					if(this.m_data_rangeset != null){
						return this.m_data_rangeset.countBytes();
					}

					// No range
					return super.getContentLength();
				}
			}
		}

		/**
		 * @see pHTTPMessage_Response_File#getByteContent()
		 */
		@Override
		public ByteBuffer getByteContent()
		{
			// No Content for unsatisfiable range
			if(this.m_range_unsatisfable){
				return null;
			}else{
				// Part or super
				return super.getByteContent();
			}
		}

		/**
		 * @see pHTTPMessage_Response_File#getInputStream()
		 */
		@Override
		public InputStream getInputStream()
		{
			// No Content for unsatisfiable range, and none besides the parts of a multipart body
			if(this.m_range_unsatisfable || this.getPartCount() > 0){
				return null;
			}else{
				if(this.m_fis == null){
					try{
						// The range-aware stream seeks to the first range and stops at the end of
						// the last one. With an empty set it returns -1 at once.
						this.m_fis = new pDefaultHTTPMessage_Response_FileInputStream(this.getFile(), this.getRangeSet(), this.getRandomAccessFileFactory()).getInputStream();
					}catch(Exception ex){
						if(pStaticTraceImpl.isErrorEnabled() == true){
							pStaticTraceImpl.error("HTTPMessage","Failed to get input stream for file: ",this.getFile().getAbsolutePath(),", range: ",this.getRangeSet() != null ? this.getRangeSet().toString() : "null",ex);
						}
					}
				}

				return this.m_fis;
			}
		}

		/**
		 * Parses byte range.
		 * @param i_range range string
		 * @param i_start start
		 * @param i_len length
		 */
		public void parseRanges(String i_range, int i_start, int i_len)
		{
			// Parsing starts one character after the '=' that handleRange located. Each
			// comma-separated item is then handled on its own. Example for a 1000-byte file:
			// "bytes=0-99, 200-" adds 0-99 and 200-999. "bytes=-500" adds 500-999. "bytes=5000-"
			// clears everything and so ends in 416.
			int[] i_data = pStringTrimTokenizer.nextSubstringData(i_start + 1/*= */, i_len);
			while(pStringTrimTokenizer.nextSubstring(i_range, i_start + 1/*= */,i_len,',',i_data) == true){
				int i_pos;

				// Possible range
				if((i_pos = pCharSequenceUtil.indexOf(i_range, i_data[1], i_data[2], '-')) < 0){
					this.clearRanges();
					break;
				}

				long i_first, i_last;
				// First is set
				if(pString.isValid(i_range,i_data[1],i_pos) == true){
					i_first = pLongUtil.parsePositiveLongTrim(i_range,i_data[1],i_pos,10,-1);
					// Invalid range
					if(i_first < 0){
						this.clearRanges();
						break;
					}


					// Last is set too
					if(pString.isValid(i_range,i_pos+1, i_data[2]) == true){
						i_last = pLongUtil.parsePositiveLong(i_range,i_pos+1, i_data[2],10,-1);
						// Invalid range
						if(i_last < 0){
							this.clearRanges();
							break;
						}
						// Reversed range
						if(i_last < i_first){
							this.clearRanges();
							break;
						}

						// A false return means addRange has already cleared the set, so the loop
						// stops and the response ends as 416.
						if(this.addRange(i_first, i_last) == true){
							continue;
						}else{
							break;
						}
					}else{
						// Last is not set

						// Fails when the range is beyond the file size
						if(this.addRange(i_first, -1) == true){
							continue;
						}else{
							break;
						}
					}
				}else if(pString.isValid(i_range,i_pos+1, i_data[2]) == true){
					// Only last is set

					i_last = pLongUtil.parsePositiveLong(i_range, i_pos+1, i_data[2],10,-1);
					// Invalid range
					if(i_last < 0){
						this.clearRanges();
						break;
					}

					// Suffix form "-N": N is a byte count from the end of the file, not a
					// position.
					if(this.addRange(-1,i_last) == true){
						continue;
					}else{
						break;
					}
				}else{
					// Neither is set
					this.clearRanges();
					break;
				}
			}
		}

		/**
		 * Gets the range set.
		 * @return range set, or null
		 */
		public pRangeSet getRangeSet()
		{
			return this.m_data_rangeset;
		}

		/**
		 * Adds a range.
		 * @param p_first first, or -1 for a suffix range
		 * @param p_last last, or -1 for an open range
		 * @return false if the range starts beyond the file size
		 */
		public boolean addRange(long p_first, long p_last)
		{
			// All clipping uses the file length read at this moment. Example for size 1000: (900,
			// 5000) becomes 900-999, (-1, 300) becomes 700-999, and (-1, 5000) becomes 0-999.
			long i_size = this.getFile().length();
			if(p_last == -1){
				if(p_first < i_size){
					this.addRangeImpl(p_first, i_size - 1);
				}else{
					// An open range that starts at or past the end of the file clears the whole
					// set and returns false. A closed range past the end is dropped quietly below
					// and still returns true.
					this.m_data_rangeset.clearRanges();
					return false;
				}
			}else if(p_first == -1){
				// Suffix range, limited to the file size
				if(p_last <= i_size){
					this.addRangeImpl(i_size - p_last, i_size - 1);
				}else{
					this.addRangeImpl(0, i_size - 1);
				}
			}else{
				// Closed ranges starting at or past the end are skipped without error. If every
				// item is skipped, the set is empty and finalizeRanges answers 416.
				if(p_first < i_size){
					this.addRangeImpl(p_first, Math.min(i_size - 1, p_last));
				}
			}
			return true;
		}

		/**
		 * Add range.
		 * @param p_first first
		 * @param p_last last
		 */
		private void addRangeImpl(long p_first, long p_last)
		{
			this.m_data_rangeset.addRange(p_first, p_last);
		}

		/**
		 * Clears ranges.
		 */
		public void clearRanges()
		{
			this.m_data_rangeset.clearRanges();
		}

		/**
		 * Finalizes ranges.
		 */
		public void finalizeRanges()
		{
			// Check valid ranges
			if(this.m_data_rangeset.countRanges() < 1){
				// An empty set after parsing gives 416. The flag makes the content length 0 and
				// both content getters return null.
				this.m_range_unsatisfable = true;
				this.setCode(416);
				this.setStatus("Requested Range Not Satisfiable");
			}else{
				// Not only one range
				if(this.m_data_rangeset.countRanges() != 1){
					// Update response code
					this.setCode(206);
					// More than one range becomes a multipart body with one part per range.
					// Example: 0-99 and 200-999 give two parts, each with its own Content-Range
					// and the Content-Type of this response.
					this.setStatus("Partial Content");

					// Make parts for each of the ranges
					for(int i = 0; i < this.m_data_rangeset.countRanges(); i++){
						// Get range
						long i_first = this.m_data_rangeset.getRangeFirst(i);
						long i_last = this.m_data_rangeset.getRangeLast(i);

						// Create response part
						pHTTPMessage_Part_File i_part = new pHTTPMessage_Part_File(this.getFile(), this.getRandomAccessFileFactory());
						// Ranges stored here were already clipped to the file size, so the part's
						// closed-range branch never drops them.
						i_part.addRange(i_first, i_last);
						i_part.finalizeRanges();
						i_part.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, this.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE));

						// Continue
						this.addPart(i_part);
					}

					// Reset Content-Range header (each part carries its own) and name the
					// multipart body in Content-Type
					this.setHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_RANGE, null);
					this.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "multipart/byteranges; boundary=".concat(getMultipartBoundary()));
				}else{
					// Update response code
					this.setCode(206);
					this.setStatus("Partial Content");
					// A single range is sent as the plain body with a Content-Range such as
					// first=0, last=99, length=1000.
					this.setHeaderValue(pHTTPMessageHeader.LHEADER_NAME_CONTENT_RANGE, pHTTPMessageHeaderUtil.buildContentRangeValue(this.m_data_rangeset.getRangeFirst(0), this.m_data_rangeset.getRangeLast(0), this.getFile().length()));
				}
			}
		}

	}

	// -----------------------------------------------------------------------------------------

	/* Some reusable responses */
	private static final ThreadLocal<pHTTPMessage_Response_File> THREAD_LOCAL_FILE_RESPONSE = new ThreadLocal<pHTTPMessage_Response_File>()
	{

		@Override
		protected pHTTPMessage_Response_File initialValue()
		{
			// Each thread owns one instance that init() resets for every file request it serves. A
			// response must be fully sent before the same thread builds another one, since the
			// next init closes its stream and rewrites its headers.
			return new pHTTPMessage_Response_File();
		}

	};

	/**
	 * This instance is reused per thread like the plain one. Its 206 code is set once in the
	 * constructor and never reset.
	 */
	private static final ThreadLocal<pHTTPMessage_Response_File_WithZeroInfiniteRange> THREAD_LOCAL_FILE_RESPONSE_WITHZERORANGE = new ThreadLocal<pHTTPMessage_Response_File_WithZeroInfiniteRange>()
	{

		@Override
		protected pHTTPMessage_Response_File_WithZeroInfiniteRange initialValue()
		{
			return new pHTTPMessage_Response_File_WithZeroInfiniteRange();
		}

	};

	/**
	 * This instance is reused per thread. init() must run before parseRanges so ranges from the
	 * previous request are cleared.
	 */
	private static final ThreadLocal<pHTTPMessage_Response_File_WithRange> THREAD_LOCAL_FILE_RESPONSE_WITHRANGE = new ThreadLocal<pHTTPMessage_Response_File_WithRange>()
	{

		@Override
		protected pHTTPMessage_Response_File_WithRange initialValue()
		{
			return new pHTTPMessage_Response_File_WithRange();
		}

	};

	// -----------------------------------------------------------------------------------------

	/* Load the properties */
	static{
		// The overridden put receives every entry. The key "filter" is split on '|' into names
		// hidden from JSON listings, and every other key maps an extension to a MIME type. Nothing
		// is stored in the Properties object itself.
		pLoadProperties.loadProperties(new Properties()
		{

			private static final long serialVersionUID = 6790633926402178969L;

			/**
			 * @see java.util.Hashtable#put(java.lang.Object, java.lang.Object)
			 */
			@SuppressWarnings("synthetic-access")
			@Override
			public Object put(Object p_key, Object p_value)
			{
				switch(p_key.toString()){
				case "filter":
					String i_str;
					if(pString.isValid(i_str = p_value.toString()) == true){
						String i_token;
						int[] i_data = new int[4];
						while((i_token = pStringTokenizer.nextToken(i_str, '|', i_data)) != null){
							m_filters.put(i_token,i_token);
						}
					}
					return null;
				default: return m_mimes.put(p_key.toString(), p_value.toString());
				}
			}

		}, pHTTPRequestHandler_FileResponse.class);
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Creates a new file handler without rights.
	 * @param p_file file
	 */
	public pHTTPRequestHandler_FileResponse(File p_file)
	{
		this(null, p_file, null);
	}

	/**
	 * Creates a new file handler without rights.
	 * @param p_file file
	 * @param p_uri_prefix URI prefix
	 */
	public pHTTPRequestHandler_FileResponse(File p_file, String p_uri_prefix)
	{
		this(null, p_file, p_uri_prefix);
	}

	/**
	 * Creates a new file handler without rights.
	 * @param p_type MIME type
	 * @param p_file file
	 * @param p_uri_prefix URI prefix
	 */
	public pHTTPRequestHandler_FileResponse(String p_type, File p_file, String p_uri_prefix)
	{
		super(p_uri_prefix);

		this.m_data_mime_type = p_type;
		this.m_data_file = p_file;
		// A root that does not exist yet is not flagged as a folder here. handle() flags it later
		// once it is a directory.
		if(this.m_data_file.exists() == true && this.m_data_file.isDirectory() == true){
			this.m_flag_folder = true;
		}
	}

	/**
	 * Enables the {@link pHTTPRequestHandler_Slideshow} extension.
	 */
	public void enableSlideshow()
	{
		this.addFileHandler(new pHandler_Slideshow(this));
	}

	// --------------------------------------------------------------------------------

	/**
	 * Test if any file can be retrieved (including 'hidden' ones).
	 * @return true if any file can be retrieved
	 */
	public boolean allowAnyFile()
	{
		return this.m_flag_any;
	}

	/**
	 * Sets if any file is accessible. Files not found in the ACR map will
	 * be opened by this handler. Denies the assigning of ACR's.
	 * @param p_set if any file is accessible
	 */
	public void setAllowAnyFile(boolean p_set)
	{
		this.m_flag_any = p_set;
	}

	/**
	 * Gets file browser.
	 * @return file browser
	 */
	public pFileBrowser getFileBrowser()
	{
		return this.m_file_browser;
	}

	/**
	 * Sets file browser.
	 * @param p_browser browser, or a null to revert
	 */
	public void setFileBrowser(pFileBrowser p_browser)
	{
		this.m_file_browser = p_browser;
	}

	/**
	 * Gets random access file factory.
	 * @return factory
	 */
	public pRandomAccessFileFactory getRandomAccessFileFactory()
	{
		return this.m_factory;
	}

	/**
	 * Sets random access file factory.
	 * @param p_factory factory, or a null to revert.
	 */
	public void setRandomAccessFileFactory(pRandomAccessFileFactory p_factory)
	{
		this.m_factory = p_factory;
	}

	// --------------------------------------------------------------------------------

	/**
	 * @see pAbstractDispose#dispose()
	 */
	@Override
	public void dispose()
	{
		// Rights, handlers and registered disposables are released before the parent dispose.
		// Disposables are disposed in the order they were added.
		if(this.m_data_acrs != null){
			this.m_data_acrs.dispose();
		}
		this.m_data_acrs = null;

		if(this.m_data_file_handlers != null){
			this.m_data_file_handlers.dispose();
		}
		this.m_data_file_handlers = null;

		if(this.m_data_disposables != null){
			for(pObject.pCanDispose i_dispose : this.m_data_disposables){
				i_dispose.dispose();
			}
			this.m_data_disposables.clear();
		}

		super.dispose();
	}

	/**
	 * Gets the file for this handler.
	 * @return file
	 */
	public File getFile()
	{
		return this.m_data_file;
	}

	/**
	 * Gets the default mime type for this handler.
	 * @return mime type
	 */
	public String getDefaultMIMEType()
	{
		return this.m_data_mime_default;
	}

	/**
	 * Sets the default mime type for this handler.
	 * @param p_type mime type
	 */
	public void setDefaultMIMEType(String p_type)
	{
		this.m_data_mime_default = p_type;
	}

	/**
	 * Sets if Range requests for files are ignored.
	 * @param p_set if ignore
	 */
	public void setIgnoreRange(boolean p_set)
	{
		this.m_flag_ignore_ranges = p_set;
	}

	/**
	 * Gets if ignore range.
	 * @return true if range is ignored
	 */
	public boolean ignoreRange()
	{
		return this.m_flag_ignore_ranges;
	}

	/**
	 * Gets flag if file not found should be traces with WARN level.
	 * @return flag
	 */
	public boolean traceFileNotFound()
	{
		return this.m_flag_trace_not_found;
	}

	/**
	 * Sets flag if file not found should be traces with WARN level.
	 * @param p_set flag
	 */
	public void setTraceFileNotFound(boolean p_set)
	{
		this.m_flag_trace_not_found = p_set;
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Adds a file handler.
	 * @param p_handler handler
	 */
	public void addFileHandler(pHTTPRequestHandler_File p_handler)
	{
		if(p_handler == null){
			return;
		}

		// The list is created on first use and registered with the manager view at that point.
		this.createFileHandlersTable();

		this.m_data_file_handlers.addElement(p_handler);
	}


	/**
	 * Removes a file handler.
	 * @param p_handler handler
	 */
	public void removeFileHandler(pHTTPRequestHandler_File p_handler)
	{
		if(p_handler == null){
			return;
		}

		if(this.m_data_file_handlers != null){
			this.m_data_file_handlers.removeElement(p_handler);
		}
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Adds access rights for a specific file.
	 * @param p_file file
	 * @param p_rights ACRs
	 */
	public void addAccessRights(File p_file, pAccessRights p_rights)
	{
		if(p_file == null){
			return;
		}
		// While any-file mode is on, rights changes are ignored. Rights added earlier stay in the
		// table.
		if(this.allowAnyFile() == true){
			return;
		}

		// The table and lock are created lazily on the first add. Its capacity comes from
		// m_data_acrs_capacity at that moment.
		this.createAccessRightsTable();
		this.m_lock_acrs.writeLock().lock();
		try{
			this.m_data_acrs.put(p_file,p_rights);
		}finally{
			this.m_lock_acrs.writeLock().unlock();
		}
	}

	/**
	 * Removed access rights for a specific file.
	 * @param p_file file
	 * @param p_rights ACRs
	 */
	public void removeAccessRights(File p_file, pAccessRights p_rights)
	{
		if(p_file == null){
			return;
		}
		if(this.allowAnyFile() == true){
			return;
		}

		this.initAcrs();
		this.m_lock_acrs.writeLock().lock();
		try{
			if(this.m_data_acrs != null){
				this.m_data_acrs.remove(p_file);
			}
		}finally{
			this.m_lock_acrs.writeLock().unlock();
		}
	}

	/**
	 * Adds access rights for a specific regex.
	 * @param p_pattern file pattern
	 * @param p_rights ACRs
	 */
	public void addAccessRights(Pattern p_pattern, pAccessRights p_rights)
	{
		if(p_pattern == null){
			return;
		}
		if(this.allowAnyFile() == true){
			return;
		}

		this.createAccessRightsTable();
		this.m_lock_acrs.writeLock().lock();
		try{
			this.m_data_acrs.put(p_pattern,p_rights);
		}finally{
			this.m_lock_acrs.writeLock().unlock();
		}
	}

	/**
	 * Removed access rights for a specific regex.
	 * @param p_pattern file pattern
	 * @param p_rights ACRs
	 */
	public void removeAccessRights(Pattern p_pattern, pAccessRights p_rights)
	{
		if(p_pattern == null){
			return;
		}
		if(this.allowAnyFile() == true){
			return;
		}

		if(this.m_data_acrs != null){
			this.m_data_acrs.remove(p_pattern);
		}
	}

	/**
	 * Gets access rights for a file.
	 * @param p_file the file
	 * @param p_default default rights
	 * @return rights or the default value
	 */
	public pAccessRights getAccessRights(File p_file, pAccessRights p_default)
	{
		if(p_file != null){
			this.initAcrs();
			this.m_lock_acrs.readLock().lock();
			try{
				if(this.m_data_acrs != null){
					// Without a table, the caller's default applies, which is DENY in handle() and
					// DEFAULT in handleImpl.
					return this.m_data_acrs.get(p_file,p_default);
				}
			}finally{
				this.m_lock_acrs.readLock().unlock();
			}
		}
		return p_default;
	}

	/**
	 * Initializes Acr lock.
	 */
	private void initAcrs()
	{
		// The lock is created once under the instance monitor, so concurrent first callers share a
		// single lock.
		synchronized(this){
			if(this.m_lock_acrs == null){
				this.m_lock_acrs = new ReentrantReadWriteLock();
			}
		}
	}

	/**
	 * Creates a new table (if needed) for file-to-ACRs lookup.
	 */
	private void createAccessRightsTable()
	{
		// Lock
		this.initAcrs();
		this.m_lock_acrs.writeLock().lock();
		try{
			if(this.m_data_acrs == null){
				this.m_data_acrs = new pSearchHashtable<File, pAccessRights>(LISTID_FILE_ACCESS_RIGHTS)
				{
					/**
					 * @see pSearchHashtable#toString(Object)
					 */
					@Override
					public String toString(File p_file)
					{
						return p_file.getAbsolutePath();
					}
				};
				// Capacity is applied only when the table is created, so ensureAccessRightCapacity
				// only has an effect before the first addAccessRights.
				this.m_data_acrs.ensureCapacity(this.m_data_acrs_capacity);

				// Register stats
				pDefaultManagerView.addRuntimeList(this.getManagerView(), this.m_data_acrs);
			}
		}finally{
			this.m_lock_acrs.writeLock().unlock();
		}
	}

	/**
	 * Creates a new table (if needed) for the file handlers.
	 */
	private void createFileHandlersTable()
	{
		if(this.m_data_file_handlers == null){
			this.m_data_file_handlers = new pDefaultSimpleList(LISTID_FILE_HANDLERS);

			// Register stats
			pDefaultManagerView.addRuntimeList(this.getManagerView(), this.m_data_file_handlers);
		}
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * @see pAbstractHTTPRequestHandler#createManagerView()
	 */
	@Override
	public boolean createManagerView()
	{
		boolean i_result;
		if((i_result = super.createManagerView()) == true){
			// Register stats
			pDefaultManagerView.addRuntimeList(this.getManagerView(), this.m_data_acrs);
			pDefaultManagerView.addRuntimeList(this.getManagerView(), this.m_data_file_handlers);
		}
		return i_result;
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Handles the HTTP request.
	 * @param p_request HTTP request
	 * @return HTTP response
	 * @throws Throwable on IO exceptions
	 */
	@Override
	public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
	{
		// URI prefix check
		if(this.startWithURIPrefix(p_request) == false){
			return null;
		}

		// Handle if file does not exist
		if(this.m_data_file.exists() == false){
			if(pStaticTraceImpl.isWarningEnabled() == true){
				pStaticTraceImpl.warn(TRACE_PREFIX,"File does not exist: ",this.m_data_file.getAbsolutePath());
			}
			// The root is checked before any path is resolved, so a missing root answers 404 for
			// every path under the prefix.
			return this.handle(p_request, pHTTPMessage_Response.RESPONSE_404);
		}

		// Handle if file cannot be accessed
		if(this.m_data_file.canRead() == false){
			return this.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
		}

		String i_type = this.m_data_mime_type;
		File i_file = this.m_data_file;

		// Virtual folder
		if(this.m_flag_folder == true || this.m_data_file.isDirectory() == true){
			// Once set, the folder flag is never cleared, even if the root later stops being a
			// directory.
			this.m_flag_folder = true;

			// Determine the path relative to the URI prefix
			String i_path = p_request.getPath();
			{
				// Example: prefix "/files" and path "/files/a/b.txt" give "a/b.txt". Exactly one
				// slash after the prefix is skipped.
				String i_prefix = this.getURIPrefix();

				int i_path_start = 0;
				if(i_prefix != null){
					i_path_start = i_prefix.length();
				}
				// Skip a leading slash
				if(i_path.length() - i_path_start > 0 && i_path.charAt(i_path_start) == '/'){
					i_path_start++;
				}

				i_path = i_path.substring(i_path_start);
			}

			// Create the new file
			File i_org_file = null;
			boolean i_alias = false;
			{
				// The whole remaining path, including "alias:", is the lookup key. The base
				// handler's getAlias always returns null, so it answers 404 for every alias path.
				if(i_path.startsWith("alias:") == true){
					i_alias = true;

					// Handle aliases
					i_file = this.getAlias(i_path);

					// Check for aliases
					if(i_file == null){
						if(pStaticTraceImpl.isWarningEnabled() == true){
							pStaticTraceImpl.warn(TRACE_PREFIX,"File does not exist: ",i_path);
						}
						return this.handle(p_request, pHTTPMessage_Response.RESPONSE_404);
					}

					/* If the file does not exist and the filehandler supports it,
					 * the referred file must be looked-for behind the full alias by resolving the filename. */
					if(i_file.exists() == false){
						// The alias is registered again under the same key with the resolved file,
						// so later requests skip resolution. The registered file is kept in
						// i_org_file because access rights are looked up on it, not on the
						// resolved one.
						if(this instanceof pHTTPRequestHandler_FileResponse_WithAliases){
							pHTTPRequestHandler_FileResponse_WithAliases aliases = (pHTTPRequestHandler_FileResponse_WithAliases) this;

							i_org_file = i_file;
							aliases.addAlias(i_path,i_file = pFileUtil.resolveFile(i_file));
						}
					}
				}else{
					i_file = new File(i_path);
				}

				// Resolve relative paths against the root folder
				if(i_file.isAbsolute() == false){
					// A relative path is joined to the root folder, unless pFilenameUtil reports
					// it as a Windows object.
					if(pFilenameUtil.isWindowsObject(i_file) == false){
						i_file = new File(this.m_data_file,i_path);
					}
				}

				// Use selected browser if needed
				pFileBrowser i_browser = this.getFileBrowser();
				if(i_browser != null){
					// When a browser is set, it replaces the file object. Windows objects are
					// passed by their path as given, all others by absolute path.
					i_file = i_browser.createFileObject(pFilenameUtil.isWindowsObject(i_file) ? i_file.getPath() : i_file.getAbsolutePath());
				}

				// Check if file can be read
				// Note that when opening a certain file within a folder, i_file will differ from m_data_file while if wanting to access
				// the "/" only i_file will equals m_data_file -> no ACR are needed by definition.
				if(this.allowAnyFile() == false){
					// The root itself needs no rights. A path strictly below the root is allowed
					// here whatever its rights. Any other path is refused, except an alias with
					// an explicit read right, which may lie outside the root. A plain path is never
					// let out of the root by its read right, since a rule such as ".*" matches
					// every absolute path, "/files/../x" included.
					if(i_file.equals(this.m_data_file) == false){
						// Deny
						if(this.getAccessRights(i_org_file != null ? i_org_file : i_file,pDefaultAccessRights.DENY).canRead() == false || (i_alias == false && this.isBelowRoot(i_file) == false)){
							// Check if the current file is "below" the defined file
							boolean i_forbidden = this.isBelowRoot(i_file) == false;

							if(i_forbidden == true){
								// A refused alias answers 404 rather than 403, so the response
								// does not reveal that the alias target exists.
								if(i_alias == true){
									// Just tell we can't find it
									return this.handle(p_request, pHTTPMessage_Response.RESPONSE_404);
								}else{
									return this.handle(p_request, pHTTPMessage_Response.RESPONSE_FORBIDDEN);
								}
							}
						}
					}
				}

				/* Optimizations */

				// Using references to save memory
				if(i_file.equals(this.m_data_file) == true){
					// The root instance is reused so later equality checks against m_data_file
					// succeed by reference too.
					i_file = this.m_data_file;
				}
			}

			// Determine the MIME type
			if(i_file.isDirectory() == true){
				// Folders are always rendered as UTF-8 HTML. Files get their type from the
				// extension map, falling back to the handler default.
				i_type = "text/html; charset=\"UTF-8\"";
			}else{
				i_type = this.getMimeType(i_file,this.getDefaultMIMEType());
			}
		}

		// Create the response
		return this.handleImpl(p_request, i_file, i_type);
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Determines the file instance for a request.
	 * @param p_uri uri
	 * @return file instance, or a null
	 * @throws pUnsupportedEncodingException on wrong encoding
	 */
	public File getReturnedFile(pURIAndQueryParameters p_uri) throws pUnsupportedEncodingException
	{
		// URI prefix check
		if(this.startWithURIPrefix(p_uri.getPath()) == false){
			// This follows the same path rules as handle() but returns null where handle() would
			// answer 403 or 404.
			return null;
		}

		// Handle if file does not exist
		if(this.m_data_file.exists() == false){
			return null;
		}

		// Handle if file cannot be accessed
		if(this.m_data_file.canRead() == false){
			return null;
		}

		File i_file = this.m_data_file;

		// Virtual folder
		if(this.m_flag_folder == true || this.m_data_file.isDirectory() == true){
			this.m_flag_folder = true;

			// Determine the path relative to the URI prefix
			String i_path = p_uri.getPath();
			{
				String i_prefix = this.getURIPrefix();

				int i_path_start = 0;
				if(i_prefix != null){
					i_path_start = i_prefix.length();
				}
				// Skip a leading slash
				if(i_path.length() - i_path_start > 0 && i_path.charAt(i_path_start) == '/'){
					i_path_start++;
				}

				i_path = i_path.substring(i_path_start);
			}

			// Create the new file
			File i_org_file = null;
			{

				if(i_path.startsWith("alias:") == true){


					// Handle aliases
					i_file = this.getAlias(i_path);

					// Check for aliases
					if(i_file == null){
						return null;
					}

					/* If the file does not exist,
					 * the referred file must be looked-for behind the full alias by resolving the filename. */
					if(i_file.exists() == false){
						// A missing alias target is resolved here without registering the result,
						// unlike handle().
						i_org_file = i_file;
						i_file = pFileUtil.resolveFile(i_file);
					}
				}else{
					i_file = new File(i_path);
				}

				// Resolve relative paths against the root folder
				if(i_file.isAbsolute() == false){
					if(pFilenameUtil.isWindowsObject(i_file) == false){
						i_file = new File(this.m_data_file,i_path);
					}
				}

				// Use selected browser if needed
				pFileBrowser i_browser = this.getFileBrowser();
				if(i_browser != null){
					i_file = i_browser.createFileObject(pFilenameUtil.isWindowsObject(i_file) ? i_file.getPath() : i_file.getAbsolutePath());
				}

				// Check if file can be read
				// Note that when opening a certain file within a folder, i_file will differ from m_data_file while if wanting to access
				// the "/" only i_file will equals m_data_file -> no ACR are needed by definition.
				if(this.allowAnyFile() == false){
					if(i_file.equals(this.m_data_file) == false){
						// Deny
						if(this.getAccessRights(i_org_file != null ? i_org_file : i_file,pDefaultAccessRights.DENY).canRead() == false || (i_path.startsWith("alias:") == false && this.isBelowRoot(i_file) == false)){
							// Check if the current file is "below" the root folder
							boolean i_forbidden = this.isBelowRoot(i_file) == false;
							if(i_forbidden == true){
								// Only the below-root check can refuse here. As in handle(), a
								// plain path is never let out of the root by its read right;
								// rights such as hidden or list are not consulted.
								return null;
							}
						}
					}
				}

				/* Optimizations */

				// Using references to save memory
				if(i_file.equals(this.m_data_file) == true){
					i_file = this.m_data_file;
				}
			}


		}
		return i_file;
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Whether a listing shows the file: entries hidden by the file system or by their access
	 * rights are left out, as are those without read right.
	 */
	private boolean isListed(File p_file)
	{
		pAccessRights i_acr;
		return p_file.isHidden() == false && (i_acr = this.getAccessRights(p_file, pDefaultAccessRights.DEFAULT)).canRead() == true && i_acr.isHidden() == false;
	}

	/**
	 * Tests if a file lies below the root folder, after normalizing "." and ".." segments.
	 * @param p_file file
	 * @return true if the file is located below the root folder
	 */
	private boolean isBelowRoot(File p_file)
	{
		try{
			// Both paths are made absolute and normalized before comparison. Example: root
			// /srv/www and file /srv/www/../etc/x give /srv/etc/x, which is not below the root.
			Path i_root = this.m_data_file.toPath().toAbsolutePath().normalize();
			Path i_path = p_file.toPath().toAbsolutePath().normalize();
			// The root itself does not count as below the root. Callers handle the root
			// separately.
			return i_path.startsWith(i_root) == true && i_path.equals(i_root) == false;
		}catch(InvalidPathException ex){
			// A path that cannot be converted is treated as outside the root.
			return false;
		}
	}

	/**
	 * Resolve if file is missing.
	 * @param p_request request
	 * @param i_file file
	 * @return resolved file.
	 */
	protected File resolveMissingFile(pHTTPMessage_Request p_request, File i_file)
	{
		return i_file;
	}

	/**
	 * Handles a request for a file.
	 * This method handles the File cache and 404 responses, among others.
	 * @param p_request HTTP request
	 * @param i_file the file
	 * @param i_type the MIME type
	 * @return the HTTP response
	 * @throws Throwable on IO exceptions
	 */
	public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, File i_file, String i_type) throws Throwable
	{
		// With any-file mode on, every file gets read and list rights but never write, so uploads
		// answer 403. Otherwise a file without an entry gets read-only DEFAULT, which lets it be
		// read but not listed.
		pAccessRights i_acr = this.allowAnyFile() == true ? pDefaultAccessRights.DEFAULT_FOLDER : this.getAccessRights(i_file,pDefaultAccessRights.DEFAULT);
		if(i_acr.canRead() == true && i_acr.isHidden() == false){
			// Try extension
			if(this.m_data_file_handlers != null){
				// Handlers are tried from last added to first, so a later handler takes
				// precedence. They run before the existence check, so they may answer for files
				// that do not exist.
				for(int i = this.m_data_file_handlers.size()-1; i >= 0; i--){
					pHTTPRequestHandler_File i_handler_file = (pHTTPRequestHandler_File) this.m_data_file_handlers.elementAt(i);
					pHTTPMessage_Response i_response;
					if((i_response = i_handler_file.handle(this, i_file, p_request)) != null){
						return this.handle(p_request, i_response);
					}
				}
			}

			// Handle if file does not exist
			if(i_file.exists() == false){
				i_file = this.resolveMissingFile(p_request, i_file);
				// Reevaluate file existence
				if(i_file.exists() == false){
					if(this.traceFileNotFound() == true && pStaticTraceImpl.isWarningEnabled() == true){
						pStaticTraceImpl.warn(TRACE_PREFIX,"File does not exist: ",i_file.getAbsolutePath());
					}
					return this.handle(p_request, pHTTPMessage_Response.RESPONSE_404);
				}
			}

			// Handle if file cannot be accessed
			if(i_file.canRead() == false){
				if(pStaticTraceImpl.isWarningEnabled() == true){
					pStaticTraceImpl.warn(TRACE_PREFIX,"File cannot be read: ",i_file.getAbsolutePath());
				}
				return this.handle(p_request, pHTTPMessage_Response.RESPONSE_500);
			}

			// Handle If-Modified-Since
			if(this.ignoreIfModifiedSince() == false){
				pHTTPMessage_Response i_response;
				// Checked before the folder and file branches, so a matching conditional request
				// never builds content or writes an upload.
				if((i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, lastModified(p_request, i_file), i_type)) != null){
					return this.handle(p_request, i_response);
				}
			}

			// Handle folder or file
			if(i_file.isDirectory() == true){
				if(i_acr.canList()){
					/* Send the folder page or listing */
					return this.handleImpl_Folder(p_request, i_file, i_type, i_acr);
				}else{
					return this.handle(p_request, pHTTPMessage_Response.RESPONSE_FORBIDDEN);
				}
			}else{
				switch(p_request.getQueryParameter("format", "content")){
				case "json":
					// List the parent folder instead
					File i_parent;
					// For a file, format=json lists its parent folder through a recursive call,
					// which re-checks the parent's rights.
					if((i_parent = i_file.getParentFile()) != null){
						return this.handleImpl(p_request, i_parent, i_type);
					}
					// A file with no parent leaves the switch and is sent as content below.
					break;

				default:
					/* Send the file */
					return this.handleImpl_File(p_request, i_file, i_type);
				}
			}
		}else{
			return this.handle(p_request, pHTTPMessage_Response.RESPONSE_FORBIDDEN);
		}

		// Send the file
		return this.handleImpl_File(p_request, i_file, i_type);
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Handle the folder.
	 * Stores an uploaded file on POST, then sends the folder as JSON or as HTML page.
	 * @param p_request request
	 * @param i_file file to read
	 * @param i_type type
	 * @param p_acr ACR
	 * @return response
	 * @throws Throwable on error
	 */
	private pHTTPMessage_Response handleImpl_Folder(pHTTPMessage_Request p_request, File i_file, String i_type, pAccessRights p_acr) throws Throwable
	{
		{
			// POST
			if(p_request.getMethod().equals("POST") == true){
				// Upload requires write access
				if(p_acr.canWrite() == false){
					// Write right is checked before the body is inspected, so a POST without it
					// always answers 403.
					return this.handle(p_request, pHTTPMessage_Response.RESPONSE_FORBIDDEN);
				}

				boolean i_done = false;

				// If encoding is multipart/form-data then extract parts
				if(pString.equals(pHTTPMessageHeaderUtil.getHeader_MIMEType(p_request),"multipart/form-data") == true){
					pListUtil.pListIterator<pHTTPMessage_Part> i_parts = p_request.getParts();
					for(int i = 0, i_len = i_parts.size(); i < i_len; i++){
						pHTTPMessage_Part i_part = i_parts.get(i);
						String i_cd;
						if(pString.isValid(i_cd = i_part.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION)) == true){
							// Only a form-data part whose name parameter is "file" and that
							// carries a non-empty filename is taken. Only the first such part is
							// written.
							if(pString.isValid(i_cd) == true && pContentTypeString.valueEquals(i_cd, "form-data") == true && pContentTypeString.parameterEquals(i_cd, "name", "file") == true){
								String i_filename;
								if(pString.isValid(i_filename = pContentTypeString.getParameter(i_cd, "filename")) == true){
									int i_start;
									// Only the text from the basename index onward is kept, so
									// directory parts of the client filename are dropped. An empty
									// remainder skips the part.
									if(i_filename.length() - (i_start = pFilenameUtil.indexOfBasename(i_filename)) > 0){
										// Remove special characters
										i_filename = pFilenameUtil.toFilename(i_filename, i_start, i_filename.length(), '-');

										// The file is written into the listed folder under the
										// cleaned name. Special characters are replaced by '-'.
										pUnix.writeFile(i_part.getContent(), i_part.getContentOffset(), (int) i_part.getContentLength(), new File(i_file, i_filename));
										i_done = true;
										break;
									}
								}
							}
						}
					}
				}

				// No file part: reject
				if(i_done == false){
					// A POST that wrote nothing answers 400. After a successful upload, the
					// listing is returned as for GET.
					return this.handle(p_request, pHTTPMessage_Response.RESPONSE_400);
				}
			}
		}

		if(p_request.queryParameterEquals("format", "json", "json") == true){
			pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");

			this.getFolderJSON(i_file, i_result, true, true, 2, pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("sort"), false));

			pHTTPMessage_Response i_response;
			i_response = new pHTTPMessage_Response();
			i_response.setContent(i_result.getBytes(pUseEncoding.CHARSET_UTF_8));
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "application/json; charset=\"UTF-8\"");
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(lastModified(p_request, i_file)));
			return this.handle(p_request, i_response);
		}else{
			pHTTPMessage_Response i_response;
			i_response = new pHTTPMessage_Response(this.getFolderPage(p_request.getPath(), i_file, p_acr));
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "text/html; charset=\"UTF-8\"");
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, p_request.getHTTPServerConnection().formatDate(lastModified(p_request, i_file)));
			return this.handle(p_request, i_response);
		}
	}

	/**
	 * Handle the file.
	 * @param p_request request
	 * @param i_file file
	 * @param i_type type
	 * @return response
	 */
	protected pHTTPMessage_Response handleImpl_File(pHTTPMessage_Request p_request, File i_file, String i_type)
	{
		// Handle ranges
		if(this.ignoreRange() == false){
			// Check byte ranges
			pHTTPMessage_Response i_response;
			// Ranged responses are never cached. When ranges are ignored, the cache is not used
			// either.
			if((i_response = pSimpleFileResponse.handleRange(p_request, i_file, i_type, this.getRandomAccessFileFactory())) != null){
				return i_response;
			}else{
				// Try cache, else cache it. Each answer is a copy of the cached one that goes
				// through handle(), so headers that it or the server add stay out of the cache.
				if(this.m_data_cache != null){
					try{
						if((i_response = (pHTTPMessage_Response) this.m_data_cache.get(i_file)) == null){
							pHTTPMessage_Response i_file_response = this.createMyFileResponse(p_request, i_file, i_type, false);
							i_response = new pHTTPMessage_Response(i_file_response);
							// A file response has no content array, so the copy takes the bytes
							// of its stream
							if(i_file_response.getContent() == null){
								i_response.setContent(i_file_response.getInputStream().readNBytes((int) i_file_response.getContentLength()));
							}
							this.m_data_cache.put(i_file, i_response);
						}
						return this.handle(p_request, new pHTTPMessage_Response(i_response));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}

		// Used when the cache is off, when ranges are ignored, or when building the cached copy
		// failed.
		return this.handle(p_request, this.createMyFileResponse(p_request, i_file, i_type, false));
	}

	/**
	 * Transform file into other data.
	 * @param p_request request
	 * @param i_file file
	 * @return data
	 */
	public String transform(pHTTPMessage_Request p_request, File i_file)
	{
		return null;
	}

	/**
	 * Create a file response, included informational headers.
	 * @param p_request request
	 * @param i_file file
	 * @param i_type type
	 * @param p_content_disposition content disposition
	 * @return response
	 */
	private pHTTPMessage_Response createMyFileResponse(pHTTPMessage_Request p_request, File i_file, String i_type, boolean p_content_disposition)
	{
		pHTTPMessage_Response i_response = null;
		{
			String i_text;
			// A non-null transform result replaces the file body with that text; the base
			// transform always returns null.
			if((i_text = this.transform(p_request, i_file)) != null){
				i_response = new pHTTPMessage_Response(i_text);
			}else{
				// Create cached response
				i_response = THREAD_LOCAL_FILE_RESPONSE.get();
				((pHTTPMessage_Response_File) i_response).init(p_request, i_file);
			}
		}

		// Do
		prepareFileResponse(i_response, i_file, i_type);

		// Content disposition
		if(p_content_disposition == true){
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION, pFilenameUtil.getName("inline; filename=\"", i_file, "\"").toString());
		}

		return i_response;
	}

	/**
	 * Create a file response, included informational headers.
	 * @param p_request request
	 * @param i_file file
	 * @param i_type type
	 * @param p_content_disposition content disposition
	 * @return response
	 */
	private static pHTTPMessage_Response createFileResponse(pHTTPMessage_Request p_request, File i_file, String i_type, boolean p_content_disposition)
	{
		// Create cached response
		pHTTPMessage_Response i_response = THREAD_LOCAL_FILE_RESPONSE.get();
		((pHTTPMessage_Response_File) i_response).init(p_request, i_file);

		// Do
		prepareFileResponse(i_response, i_file, i_type);

		// Content disposition
		if(p_content_disposition == true){
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION, pFilenameUtil.getName("inline; filename=\"", i_file, "\"").toString());
		}

		return i_response;
	}

	/**
	 * Finishes preparation of file response by setting the Content-Type and Cache-Control headers.
	 * @param p_response response
	 * @param i_file file
	 * @param i_type type
	 */
	private static void prepareFileResponse(pHTTPMessage_Response p_response, File i_file, String i_type)
	{
		// Set the MIME type
		if(i_type != null){
			// A null type falls back to the extension lookup with text/plain. The Cache-Control
			// set next allows 31536000 seconds = 365 × 24 × 3600, one year.
			p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, i_type);
		}else{
			p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, getMimeType(i_file));
		}

		// Let clients cache the response for a year
		p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "max-age=31536000");
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Gets a file's Json information.
	 * @param p_folder file to browse
	 * @param i_result JSON buffer
	 * @param p_path if details (i.e. path) should be added originating from the root file
	 * @param p_parent if parent folders should be added originating from the root file
	 * @param p_recurse recursion depth
	 * @param p_sort if file listing (if any) should be sorted
	 */
	public void getFolderJSON(File p_folder, pJSONObjectBuilder i_result, boolean p_path, boolean p_parent, int p_recurse, boolean p_sort)
	{
		// The browser, when set, supplies display names, parents and listings. Without it, plain
		// File methods are used.
		pFileBrowser i_browser = this.getFileBrowser();

		String i_name = p_folder.getName();

		i_result.addMember("name", i_browser != null ? i_browser.getSystemDisplayName(p_folder) : i_name);
		if(p_path == true){
			// Names starting with "::" are reported as the path itself, and the same prefix marks
			// them as folders below.
			i_result.addFilepathMember("path", i_name.startsWith("::") ? i_name : p_folder.getAbsolutePath());
		}

		if(p_folder.exists() == false){
			i_result.addMember("exists", false);
		}

		int i_ext;
		if((i_ext = pFilenameUtil.indexOfExtension(i_name)) >= 0){
			i_result.addMember("ext", i_name, i_ext+1, i_name.length());
		}

		long i_size;
		// Zero values are left out, so a missing file or an empty file has no "size", and an
		// unknown date has no "lastModified".
		if((i_size = p_folder.length()) > 0){
			i_result.addMember("size", i_size);
		}

		if((i_size = p_folder.lastModified()) > 0){
			i_result.addDateMember("lastModified", i_size);
		}

		if(p_parent == true){
			File i_parent;
			if((i_parent = i_browser != null ? i_browser.getParent(p_folder) : p_folder.getParentFile()) != null){
				i_result.addObject("parent");
				// The parent is added with depth 0 and parent=true, so the whole ancestor chain up
				// to the file system root is nested, but none of it is listed.
				this.getFolderJSON(i_parent, i_result, true, true, 0, false);
				i_result.closeObject();
			}
		}

		if(i_name.startsWith("::") == true || p_folder.isDirectory() == true){
			i_result.addMember("type", "folder");
			if(i_browser != null){
				if(pConfigUtil.isWindows() == true){
					if(pFilenameUtil.isWindowsDrive(p_folder.getAbsolutePath()) == true){
						i_result.addMember("drive", true);
					}
				}else{
					if(i_browser.isDrive(p_folder) == true){
						i_result.addMember("drive", true);
					}
				}
				if(i_browser.isFileSystem(p_folder) == true){
					i_result.addMember("fileSystem", true);
				}
			}

			if(p_recurse > 0){
				i_result.addArray("files");
				File[] i_files = this.getFileBrowser() != null ? this.getFileBrowser().getFiles(p_folder) : p_folder.listFiles();
				if(i_files != null){
					if(p_sort == true && i_files.length > 1){
						// Above 5000 entries the sort runs in parallel. Only this top-level
						// listing is sorted; children are passed sort=false.
						if(i_files.length < 5000){
							Arrays.sort(i_files,pFilenameUtil.COMPARATOR_FILE);
						}else{
							Arrays.parallelSort(i_files,pFilenameUtil.COMPARATOR_FILE);
						}

						for(File i_file : i_files){
							// Apply filter
							if(m_filters.containsKey(i_file.getName()) == false && this.isListed(i_file) == true){
								// Names found in the filter map from the "filter" property are
								// left out of the listing, and so is what the HTML page leaves
								// out: entries hidden by the file system or by their access rights.
								i_result.addArrayObject();
								// The depth drops by one per level. Example: the handler passes 2,
								// so the folder's children are listed and each child folder lists
								// its own entries. Children of a file system root get 0 and are
								// not expanded.
								this.getFolderJSON(i_file, i_result, true, false, p_folder.getParentFile() != null ? p_recurse-1 : 0, false);
								i_result.closeObject();
							}
						}
					}else{
						for(File i_file : i_files){
							// Apply filter
							if(m_filters.containsKey(i_file.getName()) == false && this.isListed(i_file) == true){
								i_result.addArrayObject();
								this.getFolderJSON(i_file, i_result, true, false, p_folder.getParentFile() != null ? p_recurse-1 : 0, false);
								i_result.closeObject();
							}
						}
					}
				}
				i_result.closeArray();
			}
		}else{
			i_result.addMember("type", "file");
		}

		i_result.addMember("canRead", p_folder.canRead());
		i_result.addMember("canWrite", p_folder.canWrite());
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Builds the HTML listing page of a folder.
	 * @param i_path path to parse
	 * @param p_folder folder to browse
	 * @param p_acr ACR
	 * @return the HTML page to show
	 * @throws pUnsupportedEncodingException on wrong encoding
	 */
	private String getFolderPage(String i_path, File p_folder, pAccessRights p_acr) throws pUnsupportedEncodingException
	{
		// Build web page
		pBaseStringBuilder i_result = new pBaseStringBuilder();
		i_result.append("<html><head><meta http-equiv=Content-Type content=\"");
		i_result.append("text/html; charset=\"UTF-8\"");
		i_result.append("\"><!-- disable Chrome Translation --><meta name=\"google\" value=\"notranslate\" content=\"notranslate\"/>");
		i_result.append("<meta name=\"viewport\" content=\"minimum-scale=1.0, maximum-scale=1.0, width=device-width, user-scalable=yes\"><meta name=\"apple-mobile-web-app-capable\" content=\"yes\"><meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black-translucent\"><meta name=\"format-detection\" content=\"telephone=no\"/></head><body>");
		i_result.append("<h3>");

		// Add url, each folder token linked except the last one
		{
			// Every path segment except the last is linked to its cumulative path, URL-encoded as
			// the file links are. Example: "/files/a/b" links "/files/" and "/files/a/" and shows
			// "b" as plain text.
			StringTokenizer i_st = new StringTokenizer(i_path,"/");
			String i_token, i_cpath = "";
			while(i_st.hasMoreTokens() == true){
				i_token = i_st.nextToken();
				i_cpath+="/"+pURLUtil.encode(i_token);

				i_result.append("&nbsp;/&nbsp;");
				if(i_st.hasMoreTokens() == true){
					i_result.append("<a href=\"");
					i_result.append(i_cpath);
					i_result.append("/\">");
					i_result.append(pHTMLUtil.toHTML(i_token));
					i_result.append("</a>");
				}else{
					i_result.append(pHTMLUtil.toHTML(i_token));
				}
			}
		}

		// Closing url
		i_result.append("</h3><hr><code>\n");

		// Add parent
		if(p_folder.equals(this.m_data_file) == false){
			File i_parent;
			if((i_parent = p_folder.getParentFile()) != null){
				// Check parent's rights
				pAccessRights i_acr = this.getAccessRights(i_parent, pDefaultAccessRights.DEFAULT);
				// A link to the parent is shown only below the root, and only if the parent is
				// readable, listable and not hidden.
				if(i_acr.canRead() == true && i_acr.canList() == true && i_acr.isHidden() == false){
					i_result.append("<img src=/internal-gopher-menu.gif align=baseline> ");

					i_result.append("<a href=\"..\">");
					i_result.append("Parent Folder");
					i_result.append(" (..)</a><br>\n");
				}
			}
		}

		// Add files
		File[] i_cfiles = p_folder.listFiles();
		// The first listing only sizes the list. The entries are taken from a second listFiles
		// call.
		if(i_cfiles != null){

			// Create list of files
			ArrayList<File> i_files;
			{
				// Init data structure
				i_files = new ArrayList<File>(i_cfiles.length);

				// Fill
				File[] i_ccfiles;
				if((i_ccfiles = p_folder.listFiles()) != null){
					for(File i_cfile : i_ccfiles){
						if(this.isListed(i_cfile) == true){
							i_files.add(i_cfile);
						}
					}
				}

				// Sort
				Collections.sort(i_files,pFilenameUtil.COMPARATOR_FOLDER_FILENAME);
			}

			// Process files
			for(File i_cfile : i_files){
				if(i_cfile.isHidden() == false){
					// Append icon
					if(i_cfile.isDirectory() == true){
						i_result.append("<img src=/internal-gopher-menu.gif align=bottom>  ");
					}else{
						String i_mime = getMimeType(i_cfile);
						if(i_mime.startsWith("audio/") == true){
							i_result.append("<img src=/internal-gopher-sound.gif align=baseline>  ");
						}else if(i_mime.startsWith("video/") == true){
							i_result.append("<img src=/internal-gopher-movie.gif align=baseline>  ");
						}else if(i_mime.startsWith("image/") == true){
							i_result.append("<img src=/internal-gopher-image.gif align=baseline>  ");
						}else{
							i_result.append("<img src=/internal-gopher-text.gif align=baseline>  ");
						}
					}

					// Append hyperlink
					i_result.append("<a href=\"");

					// The name is URL-encoded in the link and HTML-escaped in the text. Folders
					// get a trailing slash so relative links from their page resolve inside them.
					i_result.append(pURLUtil.encode(i_cfile.getName()));
					if(i_cfile.isDirectory() == true){
						i_result.append('/');
					}

					// Name
					i_result.append("\">");
					i_result.append(pHTMLUtil.toHTML(i_cfile.getName()));
					i_result.append("</a><br>\n");
				}
			}
		}

		// Closing folder list
		i_result.append("<code><hr>");

		// Add uploader if write access
		if(p_acr.canWrite() == true){
			// The upload form posts to the same URL, which handleImpl_Folder accepts only with
			// write right.
			i_result.append("<h2>Upload a file:</h2>");
			i_result.append("<form action=\"\" method=POST enctype=multipart/form-data><INPUT TYPE=file name=file><INPUT TYPE=submit value=submit></form>");
		}


		// Closing web response
		i_result.append("</body></html>");
		return i_result.toString();
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * @see pAbstractHTTPRequestHandler#toString()
	 */
	@Override
	public String toString()
	{
		String i_prefix = this.getURIPrefix();
		if(i_prefix != null){
			if(pString.isValid(this.m_data_mime_type) == true){
				return pStringUtil.concat(i_prefix," > file: ",this.m_data_file.getAbsolutePath()," (",this.m_data_mime_type,")");
			}else{
				return pStringUtil.concat(i_prefix," > file: ",this.m_data_file.getAbsolutePath());
			}
		}else{
			if(pString.isValid(this.m_data_mime_type) == true){
				return pStringUtil.concat("file: ",this.m_data_file.getAbsolutePath()," (",this.m_data_mime_type,")");
			}else{
				return "file: ".concat(this.m_data_file.getAbsolutePath());
			}
		}
	}

	// --------------------------------------------------------------------------------

	/**
	 * Adds a disposable.
	 * @param p_dispose disposable
	 */
	public void addDisposable(pObject.pCanDispose p_dispose)
	{
		if(p_dispose == null){
			return;
		}

		if(this.m_data_disposables == null){
			this.m_data_disposables = new ArrayList<pObject.pCanDispose>();
		}
		// Adding an object already in the list does nothing, so it is disposed once.
		if(this.m_data_disposables.contains(p_dispose) == false){
			this.m_data_disposables.add(p_dispose);
		}
	}

	// --------------------------------------------------------------------------------

	/**
	 * Gets the file extensions with a known MIME type.
	 * @return extensions
	 */
	public static Set<CharSequence> getMimeTypeExtensions()
	{
		return m_mimes.keySet();
	}

	/**
	 * See {@link #getMimeType(File, String)}.
	 * @param p_file file
	 * @return mime type
	 */
	public static String getMimeType(File p_file)
	{
		// The fixed default here is text/plain, not the per-handler default from
		// getDefaultMIMEType.
		return getMimeType(p_file, "text/plain");
	}

	/**
	 * Determines the mime type of the given file from the configured MIME types.
	 * @param p_file file
	 * @param p_default default
	 * @return mime type
	 */
	public static String getMimeType(File p_file, String p_default)
	{
		return getMimeType(p_file.getPath(), p_default);
	}

	/**
	 * Determines the mime type of the given file from the configured MIME types.
	 * @param p_filename file name
	 * @param p_default default
	 * @return mime type
	 */
	public static String getMimeType(String p_filename, String p_default)
	{
		int i_ext;
		if((i_ext = pFilenameUtil.indexOfExtension(p_filename)) >= 0){
			// The lookup uses the file name from the extension index to its end. Keys match
			// regardless of case.
			return m_mimes.getOrDefault(p_filename, i_ext, p_filename.length(), p_default);
		}else{
			return p_default;
		}
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Gets a mime type by its file extension, as used in {@link pHTTPRequestHandler_FileResponse#getMimeType(String, String)}.
	 * @param i_ext extension
	 * @param p_default default value
	 * @return mime type
	 */
	public static String getMimeTypeByExtension(String i_ext, String p_default)
	{
		if(i_ext != null){
			return m_mimes.getOrDefault(i_ext, p_default);
		}else{
			return p_default;
		}
	}

	/**
	 * Gets a mime type by its boxed file extension, as used in {@link pHTTPRequestHandler_FileResponse#getMimeType(String, String)}.
	 * @param i_ext string containing the extension
	 * @param p_start start position
	 * @param p_end end position (exclusive)
	 * @param p_default default value
	 * @return mime type
	 */
	public static String getMimeTypeByExtension(String i_ext, int p_start, int p_end, String p_default)
	{
		if(i_ext != null){
			return m_mimes.getOrDefault(i_ext, p_start, p_end, p_default);
		}else{
			return p_default;
		}
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Returns the last modified date for the response, based on the following rules:<br>
	 * <br>
	 * (1) max(file_lm, server_lm), in whole seconds<br>
	 * <br>
	 * @param p_request request
	 * @param p_file file, for folders the children are taken into account too
	 * @return last modified date
	 */
	public static long lastModified(pHTTPMessage_Request p_request, File p_file)
	{
		// File
		long i_lm_files = p_file.lastModified();

		// Folder
		if(p_file.isDirectory() == true){
			File[] i_cfiles;
			// Only direct children are checked, not deeper levels, so a change two levels down
			// does not alter a folder's date.
			if((i_cfiles = p_file.listFiles()) != null){
				for(File i_cfile : i_cfiles){
					i_lm_files = Math.max(i_lm_files, i_cfile.lastModified());
				}
			}
		}

		// Server
		long i_lm_server = p_request.getHTTPServerConnection().getHTTPServer().getDateStarted();
		if(i_lm_server >= i_lm_files){
			// The result is truncated to whole seconds, since HTTP dates carry no milliseconds;
			// for example, 5678 ms becomes 5000. It is never earlier than the server start time.
			return i_lm_server / 1000 * 1000;
		}else{
			return i_lm_files / 1000 * 1000;
		}
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Sets if a memory cache of file responses should be used.
	 * The cache is created on the first call with true and dropped when set to false.
	 * @param p_set if set
	 */
	public void setMemoryCache(boolean p_set)
	{
		if(p_set == true){
			if(this.m_data_cache == null){
				this.m_data_cache = new pObjectCache();
				// The cache is created once. Later calls with true keep its contents; false drops
				// it along with every entry.
				this.m_data_cache.setRemoveObsoleteObjects(false);
			}
		}else{
			this.m_data_cache = null;
		}
	}

	/**
	 * @see pAbstractHTTPRequestHandler#clearCache()
	 */
	@Override
	public void clearCache()
	{
		super.clearCache();

		if(this.m_data_cache != null){
			if(pStaticTraceImpl.isInfoEnabled() == true){
				pStaticTraceImpl.info(TRACE_PREFIX,"Clearing file cache...");
			}
			this.m_data_cache.clear();
			if(pStaticTraceImpl.isInfoEnabled() == true){
				pStaticTraceImpl.info(TRACE_PREFIX,"Clearing file cache... Done.");
			}
		}
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Ensures ACR capacity.
	 * @param p_capacity capacity
	 */
	public void ensureAccessRightCapacity(int p_capacity)
	{
		// Zero or negative values are ignored, and the previous capacity stays.
		if(p_capacity > 0){
			this.m_data_acrs_capacity = p_capacity;
		}
	}

	// ----------------------------------------------------------------------------------------------

	/**
	 * Gets an alias.
	 * @param p_alias the alias, including the "alias:" prefix
	 * @return file, or null
	 */
	public File getAlias(String p_alias)
	{
		// The base handler has no aliases, so every "alias:" path answers 404.
		return null;
	}

}
