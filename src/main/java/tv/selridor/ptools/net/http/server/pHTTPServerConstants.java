/*
 * Declares the HTTP server's configuration keys as static property objects, and the command-line
 * usage arguments for its transfer-encoding settings. Every key starts with "server.(${ID}).http."
 * and the rest of the key sorts the setting into a group: transport, auth, thread pool, connection
 * and socket options, transfer encoding, SSL, or hostname lists. The usage arguments are instance
 * fields built from the static properties, so the help text of each one embeds that property's
 * default when an instance is created. prepareUsage then gives those six arguments to a
 * command-line tool's usage list, under one GZIP heading and one Brotli heading.
 */
package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.pStaticCmdLineTool;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pIntegerUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;

/**
 * The properties are static and are shared by every instance and by any code that reads them
 * directly; an instance adds only the six usage-argument fields.
 */
public class pHTTPServerConstants
{
    /**
     * The argument after the key is the default, which the usage texts below read back through
     * getDefaultValue and getDefaultBoolean; here it is 80, and the next two numbers, 0 and 65535,
     * cover the full TCP port range.
     */
    public static final pConfigIntegerProperty PROP_PORT = new pConfigIntegerProperty("server.(${ID}).http.transport.default.port", 80, 0, 65535, true, true, true, false);
    /**
     * The default "::" is IPv6 notation for the unspecified address; here it is only a string, and
     * how it is resolved or bound depends on the code that reads the property.
     */
    public static final pConfigProperty PROP_HOST = new pConfigProperty("server.(${ID}).http.transport.default.host", "::", true, true, true, false);
    
    /**
     * Four keys sit under auth.default: the enabled flag defaults to false, and the realm, login
     * and password each carry a non-empty string default.
     */
    public static final pConfigBooleanProperty PROP_AUTH_DEFAULT_ENABLED = new pConfigBooleanProperty("server.(${ID}).http.auth.default.enabled", false, true, true, true, false);
    public static final pConfigProperty PROP_AUTH_DEFAULT_REALM = new pConfigProperty("server.(${ID}).http.auth.default.realm", "HTTP Server", true, true, true, false);
    public static final pConfigProperty PROP_AUTH_DEFAULT_LOGIN = new pConfigProperty("server.(${ID}).http.auth.default.login", "admin", true, true, true, false);
    /**
     * The password uses its own property type and takes one more boolean than the other three auth
     * properties.
     */
    public static final pConfigPasswordProperty PROP_AUTH_DEFAULT_PASSWORD = new pConfigPasswordProperty("server.(${ID}).http.auth.default.password", "admin", true, true, true, false, false);
    
    /**
     * The pool minimum (default 10) and maximum (default 20) are separate properties, so these
     * declarations do not keep any relation between them.
     */
    public static final pConfigIntegerProperty PROP_MINIMUM_THREADS = new pConfigIntegerProperty("server.(${ID}).http.thread.pool.minsize", 10, 0, Integer.MAX_VALUE, true, true, true, false);
    public static final pConfigIntegerProperty PROP_MAXIMUM_THREADS = new pConfigIntegerProperty("server.(${ID}).http.thread.pool.maxsize", 20, 0, Integer.MAX_VALUE, true, true, true, false);
    /**
     * The pool timeout defaults to 0, and its key names no unit, unlike the .ms keys below.
     */
    public static final pConfigIntegerProperty PROP_THREAD_TIMEOUT = new pConfigIntegerProperty("server.(${ID}).http.thread.pool.timeout", 0, 0, Integer.MAX_VALUE, true, true, true, false);
    
    /**
     * The two read timeouts are in milliseconds, as their keys say: 400 for connection reads and
     * 2000 for reading a request. These and the socket options below end their argument lists with
     * true, while the transport, auth, pool and SSL properties end with false.
     */
    public static final pConfigIntegerProperty PROP_CONN_READ_TIMEOUT_MS = new pConfigIntegerProperty("server.(${ID}).http.connection.read.timeout.ms", 400, 0, Integer.MAX_VALUE, true, true, true, true);
    public static final pConfigIntegerProperty PROP_CONN_READ_REQ_TIMEOUT_MS = new pConfigIntegerProperty("server.(${ID}).http.connection.read.request.timeout.ms", 2000, 0, Integer.MAX_VALUE, true, true, true, true);
    
    /**
     * Socket options come in CONN and SERV pairs: CONN keys use the http.connection prefix and
     * SERV keys use http.transport.default, so the two levels are set through separate keys that
     * share the same defaults. The key text is spelled rvcbuf, and configuration files must use
     * that exact spelling.
     */
    public static final pConfigIntegerProperty PROP_CONN_SO_RCVBUF = new pConfigIntegerProperty("server.(${ID}).http.connection.so.rvcbuf.size", 8162, 1, Integer.MAX_VALUE, true, true, true, true);
    public static final pConfigIntegerProperty PROP_SERV_SO_RCVBUF = new pConfigIntegerProperty("server.(${ID}).http.transport.default.so.rvcbuf.size", 8162, 1, Integer.MAX_VALUE, true, true, true, true);
    public static final pConfigBooleanProperty PROP_CONN_SO_REUSE_ADDRESS = new pConfigBooleanProperty("server.(${ID}).http.connection.so.reuse.address", false, true, true, true, true);
    public static final pConfigBooleanProperty PROP_SERV_SO_REUSE_ADDRESS = new pConfigBooleanProperty("server.(${ID}).http.transport.default.so.reuse.address", false, true, true, true, true);
    /**
     * Both SO timeouts default to 60000 ms, which equals the third number in each of their
     * argument lists.
     */
    public static final pConfigIntegerProperty PROP_CONN_SO_TIMEOUT_MS = new pConfigIntegerProperty("server.(${ID}).http.connection.so.timeout.ms", 60000, 0, 60000, true, true, true, true);
    public static final pConfigIntegerProperty PROP_SERV_SO_TIMEOUT_MS = new pConfigIntegerProperty("server.(${ID}).http.transport.default.so.timeout.ms", 60000, 0, 60000, true, true, true, true);
    /**
     * Linger is a flag (default false) plus a separate millisecond value (default 1000), and the
     * two are kept under independent keys.
     */
    public static final pConfigBooleanProperty PROP_CONN_SO_LINGER_ENABLED = new pConfigBooleanProperty("server.(${ID}).http.connection.so.linger.enabled", false, true, true, true, true);
    public static final pConfigIntegerProperty PROP_CONN_SO_LINGER_MS = new pConfigIntegerProperty("server.(${ID}).http.connection.so.linger.ms", 1000, 0, 60000, true, true, true, true);
    /**
     * The send buffer shares its default and its lower number, 1, with the two receive-buffer keys
     * above.
     */
    public static final pConfigIntegerProperty PROP_CONN_SO_SNDBUF = new pConfigIntegerProperty("server.(${ID}).http.connection.so.sndbuf.size", 8162, 1, Integer.MAX_VALUE, true, true, true, true);
    /**
     * Of the connection socket flags, TCP no-delay is the only one whose default is true.
     */
    public static final pConfigBooleanProperty PROP_CONN_SO_TCPNODELAY = new pConfigBooleanProperty("server.(${ID}).http.connection.so.tcp.nodelay", true, true, true, true, true);
    public static final pConfigIntegerProperty PROP_CONN_TRAFFIC_CLASS = new pConfigIntegerProperty("server.(${ID}).http.connection.traffic.class", 0, 0, Integer.MAX_VALUE, true, true, true, true);
    /**
     * The backlog is the only property in this class whose default, -1, is negative, and the
     * number after it is also -1.
     */
    public static final pConfigIntegerProperty PROP_SERV_SO_BACKLOG = new pConfigIntegerProperty("server.(${ID}).http.transport.default.so.backlog", -1, -1, 60000, true, true, true, true);
    
    /**
     * Of the two prestart flags, the one-thread flag defaults to false and the all-threads flag
     * defaults to true.
     */
    public static final pConfigBooleanProperty PROP_PRESTART_ONE_THREAD = new pConfigBooleanProperty("server.(${ID}).http.thread.pool.prestart.one", false, true, true, true, false);
    public static final pConfigBooleanProperty PROP_PRESTART_ALL_THREADS = new pConfigBooleanProperty("server.(${ID}).http.thread.pool.prestart.all", true, true, true, true, false);
    
    /**
     * GZIP and Brotli each have an enabled flag, a minimum size and a MIME-type list, with the
     * same size default of 20 and the same four-entry list. They differ only in the enabled
     * default: true for GZIP, false for Brotli. Each list is a single comma-separated string, and
     * an entry such as text/ gives no subtype.
     */
    public static final pConfigBooleanProperty PROP_TRANSFER_ENCODING_GZIP_ENABLED = new pConfigBooleanProperty("server.(${ID}).http.transfer.encoding.gzip.enabled", true, true, true, true, true);
    public static final pConfigIntegerProperty PROP_TRANSFER_ENCODING_GZIP_MINSIZE = new pConfigIntegerProperty("server.(${ID}).http.transfer.encoding.gzip.minsize", 20, 1, Integer.MAX_VALUE, true, true, true, true);
    public static final pConfigProperty PROP_TRANSFER_ENCODING_GZIP_MIME_TYPES = new pConfigProperty("server.(${ID}).http.transfer.encoding.gzip.mime.types", "text/,image/x-icon,application/json,application/javascript", true, true, true, true);
    /**
     * The usage arguments are instance fields, so their initializers run after the static
     * properties exist and can read each default. Because getDefaultBoolean is true here, this
     * text ends in "(default is enabled)."
     */
    public pBooleanUsageArg UARG_TRANSFER_ENCODING_GZIP_ENABLED = new pBooleanUsageArg("transfer-encoding-gzip", "[-transfer-encoding-gzip[:on|:off]]", pStringUtil.concat("Enables or disables GZIP transfer encoding (default is ", PROP_TRANSFER_ENCODING_GZIP_ENABLED.getDefaultBoolean() ? "enabled" : "disabled", ")."), PROP_TRANSFER_ENCODING_GZIP_ENABLED);
    /**
     * The help text is built by concatenation: with the default of 20 declared above, it reads
     * "Minimum size in bytes of document to be gzipped (default is 20)."
     */
    public pIntegerUsageArg UARG_TRANSFER_ENCODING_GZIP_MINSIZE = new pIntegerUsageArg("transfer-encoding-gzip-minsize", "[-transfer-encoding-gzip-minsize <size>", pStringUtil.concat("Minimum size in bytes of document to be gzipped (default is ", PROP_TRANSFER_ENCODING_GZIP_MINSIZE.getDefaultValue(), ")."), PROP_TRANSFER_ENCODING_GZIP_MINSIZE);
    /**
     * The description wraps the default list in escaped double quotes, so the help text shows the
     * whole comma-separated string as a single quoted value.
     */
    public pStringUsageArg UARG_TRANSFER_ENCODING_GZIP_MIME_TYPES = new pStringUsageArg("transfer-encoding-gzip-mime-types", "[-transfer-encoding-gzip-mime-types types]", pStringUtil.concat("Comma-separated list of mime types of documents to be gzipped (default value is \"", PROP_TRANSFER_ENCODING_GZIP_MIME_TYPES.getDefaultValue(), "\")."), PROP_TRANSFER_ENCODING_GZIP_MIME_TYPES);
    
    /**
     * The Brotli keys and option names use br rather than brotli, so configuration and command
     * lines must use that form.
     */
    public static final pConfigBooleanProperty PROP_TRANSFER_ENCODING_BROTLI_ENABLED = new pConfigBooleanProperty("server.(${ID}).http.transfer.encoding.br.enabled", false, true, true, true, true);
    public static final pConfigIntegerProperty PROP_TRANSFER_ENCODING_BROTLI_MINSIZE = new pConfigIntegerProperty("server.(${ID}).http.transfer.encoding.br.minsize", 20, 1, Integer.MAX_VALUE, true, true, true, true);
    public static final pConfigProperty PROP_TRANSFER_ENCODING_BROTLI_MIME_TYPES = new pConfigProperty("server.(${ID}).http.transfer.encoding.br.mime.types", "text/,image/x-icon,application/json,application/javascript", true, true, true, true);
    /**
     * The enabled default for Brotli is false, so this usage text ends in "(default is disabled)."
     */
    public pBooleanUsageArg UARG_TRANSFER_ENCODING_BROTLI_ENABLED = new pBooleanUsageArg("transfer-encoding-br", "[-transfer-encoding-br[:on|:off]]", pStringUtil.concat("Enables or disables GZIP transfer encoding (default is ", PROP_TRANSFER_ENCODING_BROTLI_ENABLED.getDefaultBoolean() ? "enabled" : "disabled", ")."), PROP_TRANSFER_ENCODING_BROTLI_ENABLED);
    public pIntegerUsageArg UARG_TRANSFER_ENCODING_BROTLI_MINSIZE = new pIntegerUsageArg("transfer-encoding-br-minsize", "[-transfer-encoding-br-minsize <size>", pStringUtil.concat("Minimum size in bytes of document to be gzipped (default is ", PROP_TRANSFER_ENCODING_BROTLI_MINSIZE.getDefaultValue(), ")."), PROP_TRANSFER_ENCODING_BROTLI_MINSIZE);
    public pStringUsageArg UARG_TRANSFER_ENCODING_BROTLI_MIME_TYPES = new pStringUsageArg("transfer-encoding-br-mime-types", "[-transfer-encoding-br-mime-types types]", pStringUtil.concat("Comma-separated list of mime types of documents to be gzipped (default value is \"", PROP_TRANSFER_ENCODING_BROTLI_MIME_TYPES.getDefaultValue(), "\")."), PROP_TRANSFER_ENCODING_BROTLI_MIME_TYPES);
    
    
    /**
     * SSL and automatic SSL both default to false, and the three auto.* name properties default to
     * null.
     */
    public static final pConfigBooleanProperty PROP_SSL_ENABLED = new pConfigBooleanProperty("server.(${ID}).http.ssl.enabled", false, true, true, true, false);
    public static final pConfigBooleanProperty PROP_SSL_AUTO = new pConfigBooleanProperty("server.(${ID}).http.ssl.auto", false, true, true, true, false);
    public static final pConfigProperty PROP_SSL_AUTO_DNAME = new pConfigProperty("server.(${ID}).http.ssl.auto.dname", null, true, true, true, false);
    public static final pConfigProperty PROP_SSL_AUTO_CNAME = new pConfigProperty("server.(${ID}).http.ssl.auto.cname", null, true, true, true, false);
    public static final pConfigProperty PROP_SSL_AUTO_SAN = new pConfigProperty("server.(${ID}).http.ssl.auto.san", null, true, true, true, false);
    /**
     * The separate SSL port is off by default and uses 443 as its default number; the two numbers
     * after that default are 80 and 65535, where the plain port has 0 and 65535.
     */
    public static final pConfigBooleanProperty PROP_SSL_PORT_ENABLED = new pConfigBooleanProperty("server.(${ID}).http.ssl.port.enabled", false, true, true, true, false);
    public static final pConfigIntegerProperty PROP_SSL_PORT = new pConfigIntegerProperty("server.(${ID}).http.ssl.port", 443, 80, 65535, true, true, true, false);
    
    /**
     * The keystore provider defaults to "Default" and the keystore type to "JKS"; the file,
     * provider and type are all plain string properties.
     */
    public static final pConfigProperty PROP_SSL_JKS_PROVIDER = new pConfigProperty("server.(${ID}).http.ssl.jks.provider", "Default", true, true, true, false);
    public static final pConfigProperty PROP_SSL_JKS_TYPE = new pConfigProperty("server.(${ID}).http.ssl.jks.type", "JKS", true, true, true, false);
    
    public static final pConfigProperty PROP_SSL_JKS_FILE = new pConfigProperty("server.(${ID}).http.ssl.jks.file", "", true, true, true, false);
    /**
     * The keystore password and the key password share one property type, and both default to
     * null.
     */
    public static final pConfigObfuscatedProperty PROP_SSL_JKS_PASSWORD = new pConfigObfuscatedProperty("server.(${ID}).http.ssl.jks.password", null, true, true, true, false);
    
    /**
     * The key name defaults to mykey and, like the auth password, takes a seventh argument.
     */
    public static final pConfigProperty PROP_SSL_KEY_NAME = new pConfigProperty("server.(${ID}).http.ssl.key.name", "mykey", true, true, true, false, false);
    public static final pConfigObfuscatedProperty PROP_SSL_KEY_PASSWORD = new pConfigObfuscatedProperty("server.(${ID}).http.ssl.key.password", null, true, true, true, false);
    
    /**
     * The protocol name defaults to "TLS", while the lists of enabled ciphers and enabled
     * protocols default to null.
     */
    public static final pConfigProperty PROP_SSL_PROTOCOL = new pConfigProperty("server.(${ID}).http.ssl.protocol", "TLS", true, true, true, false);
    
    public static final pConfigProperty PROP_SSL_ENABLED_CIPHERS = new pConfigProperty("server.(${ID}).http.ssl.ciphers.enabled", null, true, true, true, false);
    public static final pConfigProperty PROP_SSL_ENABLED_PROTOCOLS = new pConfigProperty("server.(${ID}).http.ssl.protocols.enabled", null, true, true, true, false);
    
    /**
     * Requiring client authentication defaults to false.
     */
    public static final pConfigBooleanProperty PROP_SSL_REQUIRE_CLIENT_AUTH = new pConfigBooleanProperty("server.(${ID}).http.ssl.require.client.auth", false, true, true, true, false);
    
    /**
     * The blacklist and the whitelist are separate keys with identical argument lists, so either
     * can be set without the other.
     */
    public static final pConfigProperty PROP_HOSTNAME_BLACKLIST = new pConfigProperty("server.(${ID}).http.hostname.blacklist", "", true, true, true, false);
    public static final pConfigProperty PROP_HOSTNAME_WHITELIST = new pConfigProperty("server.(${ID}).http.hostname.whitelist", "", true, true, true, false);
    
    /**
     * Adds this instance's six usage arguments to the tool's usage list, three under the GZIP
     * heading and three under the Brotli heading. Calling it twice calls add twice for each
     * argument.
     */
    public void prepareUsage(pStaticCmdLineTool p_engine)
    {
        p_engine.getUsageArgs().add("HTTP Server GZIP Transfer Encoding", UARG_TRANSFER_ENCODING_GZIP_ENABLED);
        p_engine.getUsageArgs().add("HTTP Server GZIP Transfer Encoding", UARG_TRANSFER_ENCODING_GZIP_MINSIZE);
        p_engine.getUsageArgs().add("HTTP Server GZIP Transfer Encoding", UARG_TRANSFER_ENCODING_GZIP_MIME_TYPES);
        
        p_engine.getUsageArgs().add("HTTP Server Brotli Transfer Encoding", UARG_TRANSFER_ENCODING_BROTLI_ENABLED);
        p_engine.getUsageArgs().add("HTTP Server Brotli Transfer Encoding", UARG_TRANSFER_ENCODING_BROTLI_MINSIZE);
        p_engine.getUsageArgs().add("HTTP Server Brotli Transfer Encoding", UARG_TRANSFER_ENCODING_BROTLI_MIME_TYPES);
    }
}
