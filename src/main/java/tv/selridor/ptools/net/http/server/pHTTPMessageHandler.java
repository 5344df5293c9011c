/*
 * Routes an HTTP request through layered handler tables and passes any response through a
 * post-processing chain. Internal handlers are tried first in the order added, then one handler
 * looked up by the hash code of the request path, then user handlers from the most recently added
 * back to the first. The first non-null response goes through the response handlers, newest first,
 * each receiving the previous one's output. The tables are created lazily on first add and are
 * registered as runtime lists in a manager view that exists only after createManagerView has run.
 */
package tv.selridor.ptools.net.http.server;

import java.util.regex.Pattern;

import tv.selridor.ptools.collections.util.pArrayList;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pHasCache;
import tv.selridor.ptools.util.pHasManagerView;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pManagerView;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSmallIntMap;

/**
 * Acts as both the request handler and the response handler of a host, so one instance owns the
 * whole dispatch and post-processing chain.
 */
public class pHTTPMessageHandler
	extends pDefaultHasID
	implements 
		pHTTPRequestHandler,
		pHTTPResponseHandler,
		pHasManagerView,
		pHasName,
		pHasCache,
		pObject.pCanDispose
{
	
	/* Constants
	 ********************************************************************/
	
	public static final String LISTID_INTERNAL_REQUEST_HANDLERS = "listid.request.handlers.internal";
	public static final String LISTID_REQUEST_HANDLERS = "listid.request.handlers";
	public static final String LISTID_INTERNAL_RESPONSE_HANDLERS = "listid.response.handlers.internal";
	public static final String LISTID_RESPONSE_HANDLERS = "listid.response.handlers";
	
	
	/* Data
	 ********************************************************************/
	
	private String m_data_name;
	
	
	/* Class
	 ********************************************************************/
	
	public static class pList_pHTTPRequestHandler
		extends pArrayList<pHTTPRequestHandler>
		implements pHasCache
	{
		/**
		 * The id and display text are passed to pArrayList; the owner subclasses this anonymously
		 * so the text is prefixed with its name.
		 */
		public pList_pHTTPRequestHandler(String p_id, String p_tostring)
		{
			super(p_id, p_tostring);
		}
		
		@Override
		public void clearCache()
		{
			// Only elements that implement pHasCache are cleared; other handlers are skipped
			// silently.
			for(int i = 0; i < size(); i++)
			{
				pHTTPRequestHandler i_handler = elementAt(i);
				if(i_handler instanceof pHasCache)
				{
					((pHasCache)i_handler).clearCache();
				}
			}
		}
	}
	
	public static class pList_pHTTPResponseHandler
		extends pArrayList<pHTTPResponseHandler>
		implements pHasCache
	{
		public pList_pHTTPResponseHandler(String p_id, String p_tostring)
		{
			super(p_id, p_tostring);
		}
		
		@Override
		public void clearCache()
		{
			// Mirrors the request list: only response handlers that implement pHasCache get their
			// cache cleared.
			for(int i = 0; i < size(); i++)
			{
				pHTTPResponseHandler i_handler = elementAt(i);
				if(i_handler instanceof pHasCache)
				{
					((pHasCache)i_handler).clearCache();
				}
			}
		}
	}
	
	/* Sub-Class
	 ********************************************************************/
	
	/*
	 *  This handler is used to proxy (redirect) calls to a given
	 *  request handler instance.
	 */
	public static abstract class pAbstractHTTPRequestHandler_Proxy
		extends pAbstractHTTPRequestHandler
		implements pHasCache, pObject.pCanDispose
	{
		/**
		 * The wrapped handler that does the real work; dispose sets it to null, so a disposed
		 * proxy must not handle requests again.
		 */
		private pHTTPRequestHandler m_data_target;
		/**
		 * Null means any method; getMethod turns that back into "*" for display.
		 */
		private String m_data_method;
		
		public pAbstractHTTPRequestHandler_Proxy(
			String p_method,
			pHTTPRequestHandler p_target)
		{
			/* 
			 *  If "*" is provided for the method, store it as null.
			 *  This is the internal indication that
			 *  this handler does not care about the request type.
			 */
			m_data_method = pString.equals(p_method, "*")
				? null
				: p_method;
			m_data_target = p_target;
		}
		
		@Override
		public void dispose()
		{
			m_data_target = null;
			m_data_method = null;
		}
		
		public String getMethod()
		{
			return (m_data_method == null)
				? "*"
				: m_data_method;
		}
		
		public pHTTPRequestHandler getHandler()
		{
			return m_data_target;
		}
		
		/**
		 * Tests the method first, then the subclass filter, and only then calls the target. A null
		 * return means "not mine", which lets the owner's loop move on to the next handler.
		 */
		@Override
		public pHTTPMessage_Response handle(
			pHTTPMessage_Request p_request)
			throws Throwable
		{
			/* 
			 * If request method matters,
			 * and does not match the accepted request method,
			 * return a null response.
			 */
			if(m_data_method != null && ! pString.equals(p_request.getMethod(), m_data_method))
			{
				return null;
			}
			
			/* 
			 * If this request does not fit the request filter
			 * we can avoid executing the handler.
			 */
			if(!accept(p_request))
			{
				return null;
			}
			
			/* 
			 * If we make it this far,
			 * we have a method match,
			 * and we passed whatever our additional filters were.
			 * So we can now hand off the response to our handler.
			 */
			return m_data_target.handle(p_request);
		}

		@Override
		public void print(String p_tab, boolean p_title)
		{
			if(p_title)
			{
				System.out.print(p_tab);
				System.out.println(toString());
			}
			
			// The target is printed without a title, indented four spaces beneath the proxy's own
			// line.
			m_data_target.print(p_tab.concat("    "), false);
		}
		
		/**
		 * Subclasses decide on the request beyond its method; returning false makes handle return
		 * null without calling the target.
		 */
		protected abstract boolean accept(pHTTPMessage_Request p_request);

		@Override
		public pManagerView getManagerView()
		{
			// The target's view is returned when it has one, so a manager that inspects the proxy
			// sees the wrapped handler's objects.
			if(m_data_target instanceof pHasManagerView)
			{
				return ((pHasManagerView)m_data_target).getManagerView();
			}
			return super.getManagerView();
		}

		@Override
		public void clearCache()
		{
			// Only the target's cache is cleared; the proxy itself holds nothing cached.
			if(m_data_target instanceof pHasCache)
			{
				((pHasCache)m_data_target).clearCache();
			}
		}

	}
	
	public static class pHTTPRequestHandler_Proxy_Filter
		extends pAbstractHTTPRequestHandler_Proxy
	{
		/**
		 * The filter's own accept method makes the decision for this proxy.
		 */
		private pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter m_data_filter;
		
		public pHTTPRequestHandler_Proxy_Filter(
			String p_method,
			pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter p_filter,
			pHTTPRequestHandler p_target)
		{
			super(p_method, p_target);
			
			m_data_filter = p_filter;
		}
		
		@Override
		public void dispose()
		{
			m_data_filter = null;
			// Own fields are cleared first, then the base drops the target and method.
			super.dispose();
		}
		
		@Override
		public String toString()
		{
			// Renders as method, filter, then target, for example "GET <filter> > <target>".
			return pStringUtil.concat(
				getMethod(),
				" ",
				m_data_filter.toString(),
				" > ",
				getHandler().toString());
		}
		
		@Override
		protected boolean accept(pHTTPMessage_Request p_request)
		{
			return m_data_filter.accept(p_request);
		}
	}
	
	public static class pHTTPRequestHandler_Proxy_URI
		extends pAbstractHTTPRequestHandler_Proxy
	{
		private String m_data_uri;
		
		public pHTTPRequestHandler_Proxy_URI(
			String p_method,
			String p_uri,
			pHTTPRequestHandler p_target)
		{
			super(p_method, p_target);
			
			// As with the method, "*" is stored as null so that accept lets every path through.
			m_data_uri = 
				pString.equals(p_uri, "*")
					? null
					: p_uri;
		}
		
		@Override
		public void dispose()
		{
			m_data_uri = null;
			super.dispose();
		}
		
		@Override
		public String toString()
		{
			return pStringUtil.concat(
				getMethod(),
				" ",
				(m_data_uri == null) ? "*" : m_data_uri,
				" > ",
				getHandler().toString());
		}
		
		@Override
		protected boolean accept(pHTTPMessage_Request p_request)
		{
			if(m_data_uri == null)
			{
				return true;
			}
			
			/* 
			 * We have a filter on the URI. Check the request against it.
			 */
			return p_request.getPath().equals(m_data_uri);
		}
	}
	
	public static class pHTTPRequestHandler_Proxy_Pattern
		extends pAbstractHTTPRequestHandler_Proxy
	{
		private Pattern m_data_pattern;
		
		public pHTTPRequestHandler_Proxy_Pattern(
			String p_method,
			Pattern p_uri,
			pHTTPRequestHandler p_target)
		{
			super(p_method, p_target);
			
			m_data_pattern = p_uri;
		}
		
		@Override
		public void dispose()
		{
			m_data_pattern = null;
			super.dispose();
		}
		
		@Override
		public String toString()
		{
			return pStringUtil.concat(
				getMethod(),
				" ",
				m_data_pattern.toString(),
				" > ",
				getHandler().toString());
		}
		
		@Override
		protected boolean accept(pHTTPMessage_Request p_request)
		{
			// matches() requires the whole path to fit the pattern, so "/api/.*" accepts "/api/x"
			// but not "/v1/api/x". A null pattern accepts nothing.
			if(m_data_pattern != null && m_data_pattern.matcher(p_request.getPath()).matches())
			{
				return true;
			}
			return false;
		}
	}
	
	
	/* Construction
	 ********************************************************************/
	
	public pHTTPMessageHandler()
	{
		// With no id given, the id is "default" and the name stays null until setName is called.
		this("default");
	}

	public pHTTPMessageHandler(String p_id)
	{
		super(p_id);
	}
	
	public pHTTPMessageHandler(String p_id, String p_name)
	{
		super(p_id);
		// A name passed to the constructor counts as set by the user.
		setName(p_name);
	}
	
	/**
	 * Reserved once when the class loads; it marks whether the current name came from a user call
	 * or an internal one.
	 */
	private static final int FLAG_INDEX_NAME_USER = reserveInternalFlagIndex();
	
	@Override
	public void dispose()
	{
		// Only the manager view is released here; the handler tables and the handlers they hold
		// are left as they are.
		m_data_manager_view =
			(pDefaultManagerView) pObject.dispose(m_data_manager_view);
	}
	
	
	/* Request Handling
	 ********************************************************************/

	private pList_pHTTPRequestHandler m_data_request_handlers_internal;
	
	/**
	 * User handlers, scanned from the end, so the last one added has the highest priority.
	 */
	private pList_pHTTPRequestHandler m_data_request_handlers;
	
	/**
	 * Maps the hashCode of an exact path to a single handler. Paths with equal hash codes, such as
	 * "Aa" and "BB" (both 2112), share one entry.
	 */
	private pSmallIntMap<pHTTPRequestHandler> m_data_request_handlers_hashpath;
	
	/**
	 * Run from the end by the response handle method; null until the first response handler is
	 * added.
	 */
	private pList_pHTTPResponseHandler m_data_response_handlers;
	
	public String getName()
	{
		return m_data_name;
	}

	public void setName(String p_name)
	{
		// Public callers are always recorded as a user-set name.
		setName(p_name, true);
	}
	
	protected boolean userSetName()
	{
		return getInternalFlag(FLAG_INDEX_NAME_USER);
	}
	
	protected void setName(String p_name, boolean p_user)
	{
		m_data_name = p_name;
		// The flag is stored next to the name so that subclasses can tell, through userSetName,
		// whether to keep a name they did not assign themselves.
		setInternalFlag(FLAG_INDEX_NAME_USER,  p_user);
	}
	
	private void createInternalRequestHandlerTable()
	{
		// Created at most once; later calls keep the existing list and its contents.
		if(m_data_request_handlers_internal == null)
		{
			// The new list is assigned inside the call and registered under the internal-request
			// list id in whatever view getManagerView returns at that moment.
			pDefaultManagerView.addRuntimeList(
				getManagerView(),
				m_data_request_handlers_internal =
					new pList_pHTTPRequestHandler(
						LISTID_INTERNAL_REQUEST_HANDLERS,
						": Request Handlers (Internal)")
					{
						@Override
						public String toString()
						{
							// Prefixes the owner's current name, for example "api: Request
							// Handlers (Internal)", and reads it on every call, so a later rename
							// shows up.
							return pHTTPMessageHandler.this.getName() + super.toString();
						}
					}
		);
		}
	}
	
	private void createRequestHandlerTable()
	{
		if(m_data_request_handlers == null)
		{
			pDefaultManagerView.addRuntimeList(
				getManagerView(),
				m_data_request_handlers =
					new pList_pHTTPRequestHandler(
						LISTID_REQUEST_HANDLERS,
						": Request Handlers")
					{
						@Override
						public String toString()
						{
							return pHTTPMessageHandler.this.getName() + super.toString();
						}
					}
		);
		}
	}
	
	private void createResponseHandlerTable()
	{
		if(m_data_response_handlers == null)
		{
			// Registered under the response list id with the same lazy, create-once rule as the
			// request tables.
			pDefaultManagerView.addRuntimeList(
				getManagerView(),
				m_data_response_handlers =
					new pList_pHTTPResponseHandler(
					LISTID_RESPONSE_HANDLERS,
						": Response Handlers")
					{
						@Override
						public String toString()
						{
							return pHTTPMessageHandler.this.getName() + super.toString();
						}
					}
		);
		}
	}
	
	/* Managed Objects
	 ********************************************************************/
	
	private pDefaultManagerView m_data_manager_view;
	
	public boolean createManagerView()
	{
		// Returns true only on the call that creates the view; later calls leave it alone and
		// return false.
		if(m_data_manager_view == null)
		{
			m_data_manager_view = new pDefaultManagerView();
			
			/* Set our lists in the manager view.
			 * They contain information on all handlers that have been added to this host.
			 */
			pDefaultManagerView.addRuntimeList(getManagerView(), m_data_request_handlers_internal);
			// Tables created before the view existed are registered here, so the view lists every
			// table regardless of the order of calls.
			pDefaultManagerView.addRuntimeList(getManagerView(), m_data_request_handlers);
			pDefaultManagerView.addRuntimeList(getManagerView(), m_data_response_handlers);
			return true;
		}
		
		return false;
	}
	
	@Override
	public pManagerView getManagerView()
	{
		// Null until createManagerView is called.
		return m_data_manager_view;
	}
	
	/* pHTTPRequestHandler
	 ********************************************************************/
	
	@Override
	public pHTTPMessage_Response handle(
		pHTTPMessage_Request p_request)
		throws Throwable
	{
		/* 
		 * Give the internal request handlers the first chance.
		 */
		if(m_data_request_handlers_internal != null)
		{
			// The size is read once before the loop, and internal handlers are tried in insertion
			// order; disabled ones are skipped.
			int i_len = m_data_request_handlers_internal.size();
			for(int i = 0; i < i_len; i++)
			{
				pHTTPRequestHandler i_handler = m_data_request_handlers_internal.elementAt(i);
				if(i_handler.isEnabled())
				{
					pHTTPMessage_Response i_response = i_handler.handle(p_request);
					if(i_response != null)
					{
						// A hit ends the search and the response is passed through the
						// response-handler chain.
						return handle(p_request, i_response);
					}
				}
			}
		}
		
		/* 
		 * Then try the handler registered for the path hash code.
		 */
		if(m_data_request_handlers_hashpath != null)
		{
			// A single lookup by the path's hash code; a null response here falls through to the
			// user handlers.
			pHTTPRequestHandler i_handler =
				m_data_request_handlers_hashpath.get(p_request.getPath().hashCode());
			if(i_handler != null && i_handler.isEnabled())
			{
				pHTTPMessage_Response i_response = i_handler.handle(p_request);
				if(i_response != null)
				{
					return handle(p_request, i_response);
				}
			}
		}
		
		/* 
		 * Attempt to use the regular handlers now.
		 */
		if(m_data_request_handlers != null)
		{
			/* 
			 * Loop through the array from the end to the start.
			 * The last given handlers will be processed first.
			 */
			for(int i = m_data_request_handlers.size() - 1; i >= 0; i--)
			{
				// For handlers A then B added through addHandler, B is asked first and A only if B
				// returns null or is disabled.
				pHTTPRequestHandler i_handler = m_data_request_handlers.elementAt(i);
				if(i_handler.isEnabled())
				{
					pHTTPMessage_Response i_response = i_handler.handle(p_request);
					if(i_response != null)
					{
						return handle(p_request, i_response);
					}
				}
			}
			
			// No handler produced a response, so the response handlers are not run and the caller
			// gets null.
			return null;
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public void print(String p_tab, boolean p_title)
	{
		if(p_title)
		{
			System.out.print(p_tab);
			System.out.println(toString());
		}
		
		// Prints in the same order handle uses; disabled handlers and the path-hash map are left
		// out of the listing.
		System.out.print(p_tab);
		System.out.println("  internals:");
		
		if(m_data_request_handlers_internal != null)
		{
			int i_len = m_data_request_handlers_internal.size();
			for(int i = 0; i < i_len; i++)
			{
				pHTTPRequestHandler i_handler = m_data_request_handlers_internal.elementAt(i);
				if(i_handler.isEnabled())
				{
					i_handler.print(p_tab.concat("    "), true);
				}
			}
		}
		
		System.out.print(p_tab);
		System.out.println("  users:");
		if(m_data_request_handlers != null)
		{
			for(int i = m_data_request_handlers.size() - 1; i >= 0; i--)
			{
				pHTTPRequestHandler i_handler = m_data_request_handlers.elementAt(i);
				if(i_handler.isEnabled())
				{
					i_handler.print(p_tab.concat("    "), true);
				}
			}
		}
	}
	
	public pHTTPRequestHandler addHandler(
		String p_method,
		String p_uri,
		pHTTPRequestHandler p_handler)
	{
		if(p_handler == null)
		{
			return null;
		}
		
		// The handler is wrapped so the method and exact URI are checked before it runs; the
		// returned proxy is what sits in the table.
		pHTTPRequestHandler_Proxy_URI i_handler =
			new pHTTPRequestHandler_Proxy_URI(
				p_method,
				p_uri,
				p_handler);
		
		// Proxies go to the end of the user table, giving them priority over handlers added
		// earlier.
		addHandler(i_handler);
		
		return i_handler;
	}
	
	public pHTTPRequestHandler addHandler(
		String p_method,
		pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter p_filter,
		pHTTPRequestHandler p_handler)
	{
		if(p_handler == null)
		{
			return null;
		}
		
		pHTTPRequestHandler_Proxy_Filter i_handler =
			new pHTTPRequestHandler_Proxy_Filter(
				p_method,
				p_filter,
				p_handler);
		
		addHandler(i_handler);
		
		return i_handler;
	}
	
	/**
	 * The Pattern proxy applies a full-path match; a null pattern gives a proxy that never
	 * accepts.
	 */
	public pHTTPRequestHandler addHandler(
		String p_method,
		Pattern p_uri,
		pHTTPRequestHandler p_handler)
	{
		if(p_handler == null)
		{
			return null;
		}
		
		pHTTPRequestHandler_Proxy_Pattern i_handler =
			new pHTTPRequestHandler_Proxy_Pattern(
				p_method,
				p_uri,
				p_handler);
		
		addHandler(i_handler);
		
		return i_handler;
	}
	
	public pHTTPRequestHandler addHandler(
		String p_method,
		int p_path_hashcode,
		pHTTPRequestHandler p_handler)
	{
		if(p_handler == null)
		{
			return null;
		}
		
		// The map is created on first use; p_method is not read, so the stored handler is called
		// for every method.
		if(m_data_request_handlers_hashpath == null)
		{
			m_data_request_handlers_hashpath =
				new pSmallIntMap<pHTTPRequestHandler>();
		}
		
		// The handler is stored unwrapped under the caller's hash code, which must equal
		// getPath().hashCode() of the intended path to be found.
		m_data_request_handlers_hashpath.put(p_path_hashcode, p_handler);
		
		return p_handler;
	}
	
	public void addHandler(
		pHTTPRequestHandler p_handler)
	{
		if(p_handler == null)
		{
			return;
		}
		
		// The table is created on demand before the append, and the append goes to the end, which
		// is scanned first.
		createRequestHandlerTable();
		m_data_request_handlers.addElement(p_handler);
	}
	
	public void removeHandler(
		pHTTPRequestHandler p_handler)
	{
		if(p_handler == null)
		{
			return;
		}
		
		if(m_data_request_handlers != null)
		{
			// Removes the handler if it was added directly, then looks for proxies that wrap it.
			m_data_request_handlers.removeElement(p_handler);
			
			/* 
			 * Check for and remove any proxies wrapping this handler.
			 */
			for(Object i_handler : m_data_request_handlers.getObjectList())
			{
				if(i_handler instanceof pAbstractHTTPRequestHandler_Proxy)
				{
					// Proxies are matched by identity on their target, so a handler registered
					// through several addHandler overloads loses all of its proxies.
					if(((pAbstractHTTPRequestHandler_Proxy)i_handler).m_data_target
						== p_handler)
					{
						m_data_request_handlers.removeElement(
							(pAbstractHTTPRequestHandler_Proxy)i_handler);
						((pAbstractHTTPRequestHandler_Proxy)i_handler).dispose();
					}
				}
			}
		}
	}
	
	public void removeHandler(
		int p_path_hashcode,
		pHTTPRequestHandler p_handler)
	{
		if(p_handler == null)
		{
			return;
		}
		
		if(m_data_request_handlers_hashpath != null)
		{
			// Only the hash code selects the entry to remove; p_handler is checked only for null.
			m_data_request_handlers_hashpath.remove(p_path_hashcode);
		}
	}
	
	public void addInternalHandler(
		pHTTPRequestHandler p_handler)
	{
		if(p_handler == null)
		{
			return;
		}
		
		createInternalRequestHandlerTable();
		// Internal handlers are appended and run in insertion order, ahead of every user handler.
		m_data_request_handlers_internal.addElement(p_handler);
	}
	
	public void removeInternalHandler(
		pHTTPRequestHandler p_handler)
	{
		if(p_handler == null)
		{
			return;
		}
		
		if(m_data_request_handlers_internal != null)
		{
			m_data_request_handlers_internal.removeElement(p_handler);
		}
	}
	
	
	/* pHTTPResponseHandler
	 ********************************************************************/
	
	@Override
	public pHTTPMessage_Response handle(
		pHTTPMessage_Request p_request,
		pHTTPMessage_Response p_response)
	{
		// Runs newest first: for R1 then R2 added, R2 sees the original response and R1 sees R2's
		// result.
		if(m_data_response_handlers != null)
		{
			/* Loop through the array from the end to the start.
			 * The last given handlers will be processed first.
			 */
			for(int i = m_data_response_handlers.size() - 1; i >= 0; i--)
			{
				pHTTPResponseHandler i_handler = m_data_response_handlers.elementAt(i);
				p_response = i_handler.handle(p_request, p_response);
				if(p_response == null)
				{
					// A response handler returning null makes the whole chain give RESPONSE_500,
					// and no handler after it runs.
					return pHTTPMessage_Response.RESPONSE_500;
				}
			}
			
			return p_response;
		}
		else
		{
			// With no response handlers added, the response passes through unchanged.
			return p_response;
		}
	}
	
	public void addHandler(pHTTPResponseHandler p_handler)
	{
		if(p_handler == null)
		{
			return;
		}
		
		createResponseHandlerTable();
		m_data_response_handlers.addElement(p_handler);
	}
	
	
	/* pHTTPRequestHandler, pHTTPResponseHandler
	 ********************************************************************/
	
	public void setEnabled(boolean p_set)
	{
		// The call is accepted and ignored; isEnabled stays true.
		;
	}

	
	@Override
	public boolean isEnabled()
	{
		return true;
	}
	
	/**
	 * Clears the user table and the path-hash map but leaves internal and response handlers in
	 * place.
	 */
	public void removeAllHandlers(boolean p_candispose)
	{
		if(m_data_request_handlers != null)
		{
			for(Object i_obj : m_data_request_handlers.getObjectList())
			{
				// Proxies are always disposed, which only drops their target and method; the
				// target handlers themselves are disposed only when p_candispose is true and they
				// are listed directly.
				if(i_obj instanceof pAbstractHTTPRequestHandler_Proxy)
				{
					((pAbstractHTTPRequestHandler_Proxy)i_obj).dispose();
				}
				else if(p_candispose && i_obj instanceof pObject.pCanDispose)
				{
					((pObject.pCanDispose)i_obj).dispose();
				}
			}
			
			m_data_request_handlers.clear();
		}
		
		if(m_data_request_handlers_hashpath != null)
		{
			int len = m_data_request_handlers_hashpath.size();
			for(int i = 0; i < len; i++)
			{
				// The map is walked by index over its values, with the same disposal rule as the
				// user table.
				Object i_obj = m_data_request_handlers_hashpath.getValue(i);
				if(i_obj instanceof pAbstractHTTPRequestHandler_Proxy)
				{
					((pAbstractHTTPRequestHandler_Proxy)i_obj).dispose();
				}
				else if(p_candispose && i_obj instanceof pObject.pCanDispose)
				{
					((pObject.pCanDispose)i_obj).dispose();
				}
			}
			
			m_data_request_handlers_hashpath.clear();
		}
	}
	
	@Override
	public void clearCache()
	{
		// Each table may still be null here; pObjectCache.clearCache is given the list as it
		// stands.
		pObjectCache.clearCache(m_data_request_handlers_internal);
		pObjectCache.clearCache(m_data_request_handlers);
		pObjectCache.clearCache(m_data_response_handlers);
	}
	
	@Override
	public String toString()
	{
		// Returns the name, which is null when none was set.
		return getName();
	}
	
}
