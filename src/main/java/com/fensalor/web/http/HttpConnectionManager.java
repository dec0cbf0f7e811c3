/*
 * Chooses the handler for each new connection. With static speedup on and a TCP_NIOConnection, it
 * peeks the pending request URI and looks it up in a static map keyed by raw URI bytes. On a miss,
 * it resolves the context through the default virtual host, strips the context path and asks the
 * context's resource cache; an eligible hit is stored as a Holder under a copied key. A Holder
 * yields a DirectWriteHttpConnectionHandler, which builds the full response bytes once, stores
 * them back in the Holder, writes them and aborts the connection; anything else gets an
 * HttpConnectionHandler.
 */
package com.fensalor.web.http;

import com.fensalor.deploy.runtime.SecurityConstraint;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;
import com.fensalor.util.resource.CachedResource;
import com.fensalor.util.resource.ResourceCache;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.tcp.TCP_NIOConnection;
import com.fensalor.web.http.util.ByteChunk;
import com.fensalor.web.http.util.CharChunk;
import com.fensalor.web.http.util.MessageBytes;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks a handler per connection; with static speedup on, a request URI that maps to a resource in
 * a context's resource cache is served by a handler that writes a prebuilt response and closes,
 * unless the resource lies in WEB-INF or META-INF or its module has filters, security constraints
 * or a client host check.
 */
public final class HttpConnectionManager extends ConnectionManager {
	private HttpServer server;
	/**
	 * Read once at class load; being public and non-final, a later assignment changes only the
	 * choices made after it.
	 */
	public static boolean staticSpeedup = VMOptions.isHttpStaticSpeedup();

	public HttpConnectionManager(HttpServer server) {
		this.server = server;
	}

	protected ServerConfig getServerConfig() {
		return server.getServerConfig();
	}

	/**
	 * Static, so one map is shared by every manager instance; the stored key is a private copy of
	 * the URI bytes, so it does not share the request's buffer.
	 */
	private static ConcurrentHashMap<ByteChunk, Holder> resourceMap = new ConcurrentHashMap<ByteChunk, Holder>();

	static {
		// Fills the two MIME tables once at class load, before any direct-write handler can run.
		DirectWriteHttpConnectionHandler.initStatic();
	}

	protected ConnectionHandler newConnectionHandler(Connection con) {
		if (staticSpeedup && con instanceof TCP_NIOConnection) {
			// Peeks rather than consumes, so the request is still there for whichever handler is
			// returned.
			MessageBytes requestURI = ((TCP_NIOConnection) con).peekCurrentRequest().requestURI();
			HttpConnectionManager.Holder holder = resourceMap.get(requestURI.getByteChunk());
			if (holder == null) {
				// findContext works on the char form, which the URI may not hold yet; the bytes
				// are widened first.
				convertToCharChunk(requestURI);
				WebContainer context = server.getDefaultVirtualHost().findContext(requestURI.getCharChunk());
				ResourceCache cache = null;
				if (context != null && (cache = context.getResourceCache()) != null) {
					String fullpath = requestURI.toString();
					if (fullpath != null) {
						// Example: context path "/app" and URI "/app/img/a.png" give "/img/a.png";
						// a root context has length 0 and the path stays whole.
						int contextPathLength = context.getContextPath().length();
						if (contextPathLength > 0) {
							fullpath = fullpath.substring(contextPathLength);
						}
						CachedResource cached_res = cache.retrieve(fullpath);
						// Only what the container would hand over unguarded is written directly.
						WebModule webapp = context.getWebModule();
						// The web module is dereferenced before cached_res is checked, so any
						// context with a resource cache must return a non-null module here.
						SecurityConstraint[] constraints = webapp.getSecurityConstraints();
						// regionMatches ignores case, so "/web-inf/x" is excluded too; any filter
						// mapping, any security constraint or a host check sends the request down
						// the normal path.
						if (cached_res != null
								&& !fullpath.regionMatches(true, 0, "/WEB-INF", 0, 8)
								&& !fullpath.regionMatches(true, 0, "/META-INF", 0, 9)
								&& webapp.getAllFilterMappings().length == 0
								&& (constraints == null || constraints.length == 0)
								&& !webapp.getApplication().isCheckHost()) {
							// Copies exactly the URI's bytes into a fresh array that becomes the
							// map key.
							ByteChunk srcBc = requestURI.getByteChunk();
							ByteChunk dstBc = new ByteChunk();
							int len = srcBc.getLength();
							byte[] srcB = srcBc.getBuffer();
							byte[] dstB = new byte[len];
							System.arraycopy(srcB, srcBc.getStart(), dstB, dstBc.getStart(), len);
							dstBc.setBytes(dstB, 0, len);
							// The Holder starts with the CachedResource; the handler replaces it
							// with prebuilt response bytes on first use. Two threads missing at
							// once may both put, and the later put wins.
							holder = new Holder(cached_res);
							resourceMap.put(dstBc, holder);
						}
					}
				}
			}
			// Set either by the map lookup or by the block above.
			if (holder != null) {
				return new DirectWriteHttpConnectionHandler(this, con, holder);
			}
		}
		// Fallback for everything else: speedup off, non-NIO connection, no context, no cache, no
		// cached entry, or a guarded one.
		return new HttpConnectionHandler(this, con, server);
	}

	/**
	 * Widens each byte to a char one by one and appends it. A missing buffer gets 1024 chars,
	 * growable to 8 * 1024. An IOException from append is rethrown unchecked.
	 */
	private void convertToCharChunk(MessageBytes requestURI) {
		try {
			ByteChunk byteChunk = requestURI.getByteChunk();
			byte[] buffer = byteChunk.getBuffer();
			CharChunk charChunk = requestURI.getCharChunk();
			if (charChunk.getBuffer() == null) {
				charChunk.allocate(1024, 8 * 1024);
			}
			for (int i = byteChunk.getStart(); i < byteChunk.getEnd(); i++) {
				charChunk.append((char) buffer[i]);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * content is a CachedResource until changed becomes true, then a byte[] holding headers plus
	 * body. Both fields are volatile so a reader outside the lock sees the swap.
	 */
	private static class Holder {
		public volatile Object content;
		public volatile boolean changed;

		public Holder(Object content) {
			this.content = content;
		}
	}

	public static class DirectWriteHttpConnectionHandler extends ConnectionHandler {
		private static final Logger log = Logger.getLogger("web.DirectWriteHttpConnectionHandler");
		/**
		 * Consulted before mimeMap2; lookups are case-sensitive, so "Z" and "z" are separate keys.
		 */
		private static final Map<String, String> mimeMap = new HashMap<String, String>();
		private static final Map<String, String> mimeMap2 = new HashMap<String, String>();

		private static final String[] mapArr = { "html=text/html", "xml=text/xml", "xhtml=application/xhtml+xml",
				"shtml=text/html", "jpg=image/jpeg", "gif=image/gif", "png=image/png", "css=text/css" };
		private static final String[] mapArr2 = new String[] { "mpg=video/mpeg",
				"wmls=text/vnd.wap.wmlscript", "tif=image/tiff", "mpe=video/mpeg", "wma=audio/x-ms-wma",
				"swf=application/x-shockwave-flash", "shar=application/x-shar", "wmd=application/x-ms-wmd",
				"abs=audio/x-mpeg", "m3u=audio/x-mpegurl", "wmlc=application/vnd.wap.wmlc",
				"wml=text/vnd.wap.wml", "ulw=audio/basic", "rpm=audio/x-pn-realaudio-plugin",
				"mpga=audio/mpeg", "lha=application/octet-stream", "tiff=image/tiff",
				"wmx=video/x-ms-wmx", "kar=audio/x-midi", "wmv=audio/x-ms-wmv",
				"mpeg=video/mpeg", "gz=application/x-gzip", "wm=video/x-ms-wm",
				"wmz=application/x-ms-wmz", "texinfo=application/x-texinfo", "art=image/x-jg",
				"wvx=video/x-ms-wvx", "rgb=image/x-rgb", "dib=image/bmp", "ppt=application/powerpoint",
				"dxr=application/x-director", "mov=video/quicktime", "svgz=image/svg+xml",
				"asf=video/x-ms-asf", "qtif=image/x-quicktime", "aim=application/x-aim",
				"ppm=image/x-portable-pixmap", "etx=text/x-setext", "tar=application/x-tar",
				"mpa=audio/x-mpeg", "bin=application/octet-stream",
				"pgm=image/x-portable-graymap", "cdf=application/x-cdf", "xyz=chemical/x-pdb",
				"der=application/x-x509-ca-cert", "dv=video/x-dv", "tcl=application/x-tcl",
				"dms=application/octet-stream", "aif=audio/x-aiff", "mac=image/x-macpaint",
				"cer=application/x-x509-ca-cert", "jpe=image/jpeg", "midi=audio/x-midi",
				"pict=image/pict", "tsv=text/tab-separated-values", "me=application/x-troff-me",
				"src=application/x-wais-source", "vsd=application/x-visio",
				"man=application/x-troff-man", "Z=application/x-compress", "xsl=text/xml",
				"dvi=application/x-dvi", "ms=application/x-wais-source", "movie=video/x-sgi-movie",
				"pnt=image/x-macpaint", "sit=application/x-stuffit", "vrml=x-world/x-vrml",
				"t=application/x-troff", "pnm=image/x-portable-anymap", "nc=application/x-netcdf",
				"doc=application/msword", "latex=application/x-latex", "mif=application/x-mif",
				"mid=audio/x-midi", "z=application/x-compress", "mpega=audio/x-mpeg",
				"rmi=audio/mid", "jad=text/vnd.sun.j2me.app-descriptor", "body=text/html",
				"lzh=application/octet-stream", "jpeg=image/jpeg", "tr=application/x-troff",
				"p7c=application/pkcs7-mime", "pdf=application/pdf", "js=text/javascript",
				"bcpio=application/x-bcpio", "sv4cpio=application/x-sv4cpio",
				"pls=audio/x-scpls", "sv4crc=application/x-sv4crc", "psd=image/x-photoshop",
				"ief=image/ief", "wbmp=image/vnd.wap.wbmp", "pct=image/pict",
				"jar=application/java-archive", "avi=video/x-msvideo", "dtd=text/plain",
				"pdb=chemical/x-pdb", "htm=text/html", "wmlscriptc=application/vnd.wap.wmlscriptc",
				"sd2=audio/x-sd2", "aifc=audio/x-aiff", "class=application/java", "htc=text/x-component",
				"aiff=audio/x-aiff", "sh=application/x-sh", "rtf=application/rtf",
				"texi=application/x-texinfo", "avx=video/x-rad-screenplay", "xbm=image/x-xbitmap",
				"bmp=image/bmp", "eps=application/postscript", "tex=application/x-tex",
				"chm=application/mshelp", "wrl=x-world/x-vrml", "qti=image/x-quicktime",
				"exe=application/octet-stream", "rtx=text/richtext", "oda=application/oda",
				"fif=application/fractals", "jspf=text/plain", "rm=application/vnd.rn-realmedia",
				"wax=audio/x-ms-wax", "mp3=audio/x-mpeg", "wav=audio/x-wav", "rar=application/rar",
				"pbm=image/x-portable-bitmap", "ras=image/x-cmu-raster", "asx=video/x-ms-asf",
				"xpm=image/x-xpixmap", "txt=text/plain", "jnlp=application/x-java-jnlp-file",
				"cpio=application/x-cpio", "ra=audio/x-realaudio", "mpv2=video/mpeg2",
				"dir=application/x-director", "ice=x-conference/x-cooltalk", "mp1=audio/x-mpeg",
				"mp2=audio/x-mpeg", "gtar=application/x-gtar", "qt=video/quicktime",
				"roff=application/x-troff", "jsf=text/plain", "snd=audio/basic",
				"zip=application/zip", "crt=application/x-x509-ca-cert", "svg=image/svg+xml",
				"pic=image/pict", "xwd=image/x-xwindowdump", "au=audio/basic",
				"dcr=application/x-director", "ai=application/postscript", "ram=audio/x-pn-realaudio",
				"hqx=application/mac-binhex40", "smf=audio/x-midi", "ustar=application/x-ustar",
				"hdf=application/x-hdf", "java=text/plain", "tgz=application/x-compressed",
				"csh=application/x-csh", "xht=application/xhtml+xml", "ps=application/postscript" };

		/**
		 * Splits each entry at its first '='; for example, "svgz=image/svg+xml" maps "svgz" to
		 * "image/svg+xml".
		 */
		private static void initStatic() {
			for (String entry : mapArr) {
				int pos = entry.indexOf('=');
				mimeMap.put(entry.substring(0, pos), entry.substring(pos + 1));
			}
			for (String entry : mapArr2) {
				int pos = entry.indexOf('=');
				mimeMap2.put(entry.substring(0, pos), entry.substring(pos + 1));
			}
		}

		private Holder holder = null;

		public DirectWriteHttpConnectionHandler(ConnectionManager manager, Connection con, Holder holder) {
			super(manager, con);
			this.holder = holder;
		}

		/**
		 * Left empty; all the work happens in run.
		 */
		@Override
		protected void service(HttpProtocol http) throws IOException {
		}

		public void run() {
			try {
				// Double-checked: once a Holder is built, later runs skip the lock entirely and
				// only the first thread to get the lock builds the bytes.
				if (!holder.changed) {
					synchronized (holder) {
						if (!holder.changed) {
							CachedResource cached_res = (CachedResource) holder.content;
							byte[] content = cached_res.getContents();
							// Taken from the name, as a resource from a jar in WEB-INF/lib is no file.
							String name = cached_res.getName();
							// "a.min.css" gives "css"; a name without a dot gives the whole name,
							// since lastIndexOf returns -1.
							String extension = name.substring(name.lastIndexOf('.') + 1);
							String ctype = null;
							ctype = mimeMap.get(extension);
							if (ctype == null) {
								ctype = mimeMap2.get(extension);
							}

							// return HTTP header;
							StringBuffer buf = new StringBuffer(200);
							buf.append("HTTP/1.1 200 OK");
							buf.append("\r\nLast-Modified: ").append(
									FastHttpDateFormat.formatDate(cached_res.getLastModified(), null));
							// An extension found in neither table sends no Content-Type header.
							if (ctype != null) {
								buf.append("\r\nContent-Type: ").append(ctype);
							}
							buf.append("\r\nContent-Length: ").append(Integer.toString(content.length));
							buf.append("\r\nDate: ").append(FastHttpDateFormat.getCurrentDate());
							buf.append("\r\nConnection: close");
							buf.append("\r\n\r\n");
							String message = buf.toString();
							int len = message.length();
							byte[] headersByte = new byte[len + content.length];
							// This String.getBytes overload keeps the low byte of each char, which
							// suits the ASCII header text.
							message.getBytes(0, len, headersByte, 0);
							System.arraycopy(content, 0, headersByte, len, content.length);
							// content is set before changed, so a reader that sees changed true
							// also finds the byte array.
							holder.content = headersByte;
							holder.changed = true;
						}
					}
				}
				// Both the building path and the fast path reach here with holder.content already
				// a byte[].
				byte[] realBytes = (byte[]) holder.content;
				// The finally block aborts the connection whether or not the write succeeds,
				// matching the Connection: close header. An IOException is only logged at debug
				// level.
				OutputStream os = con.getOutputStream();
				os.write(realBytes);
			} catch (IOException e) {
				if (log.isDebugable()) {
					log.debug(e.getMessage(), e);
				}
			} finally {
				((TCP_NIOConnection) con).abort();
			}
		}
	}
	
}
