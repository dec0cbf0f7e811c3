/*
 * Acts as a servlet filter that answers 403 to requests failing any of three checks, run in a
 * fixed order: client IP against per-context allow and deny wildcards, an optional Referer-based
 * CSRF check, and an optional scan of the URI and parameters for script-like text. init reads the
 * init parameters, compiles host wildcards into per-context pattern arrays and builds the keyword
 * pattern list. doFilter then only reads that state on each request. The IP check has no switch,
 * but it lets everything through when neither allowHosts nor denyHosts is set.
 */
package com.fensalor.util.filters;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttackFilter implements Filter {
	// 是否允许系统进行CSRF（Cross-site request forgery，跨站请求伪造）验证，默认关闭
	private boolean enableCSRFCheck;
	// 是否启用针对表单post提交进行验证
	private boolean enableCSRFCheck_Post;
	// 是否启用针对表单URL提交进行验证
	private boolean enableCSRFCheck_URL;
	// 针对攻击进行防护，默认false
	private boolean enabled = false;
	// 根据IP进行过滤的map<上下文名，匹配pattern>
	private Map<String, Pattern[]> allowMap = new HashMap<String, Pattern[]>();
	/**
	 * Keyed like allowMap: by the context root written before ':' in the init parameter, or by
	 * ALL_ROOT when none is given.
	 */
	private Map<String, Pattern[]> denyMap = new HashMap<String, Pattern[]>();
	/**
	 * Filled only in init, first with the four built-in patterns and then with one pattern per
	 * configured keyword; every parameter name and value is tested against each entry with find().
	 */
	private List<Pattern> FILTERS_PATTERN = new ArrayList<Pattern>();
	private static final Pattern SCRIPT_PATTERN = Pattern.compile("<\\s*script\\s*>.*<\\s*/\\s*script\\s*>");
	private static final Pattern JAVASCRIPT_PATTERN = Pattern.compile("<\\s*javascript\\s*>.*<\\s*/\\s*javascript\\s*>");
	/**
	 * Because find() is used, this hits "alert(" anywhere in the text as long as a ')' follows
	 * later, so "x=alert(1)" is caught.
	 */
	private static final Pattern ALERT_PATTERN = Pattern.compile("\\s*alert\\s*\\((.*)\\)\\s*");
	private static final Pattern EVAL_PATTERN = Pattern.compile("\\s*eval\\s*\\((.*)\\)\\s*");
	/**
	 * Map key used when no context root is configured and when a request's context path is empty
	 * or "/".
	 */
	private static final String ALL_ROOT = "allRoot";

	/**
	 * Entries from allow_URLS; consulted only by checkCSRF, and only when enableCSRFCheck_URL is
	 * on.
	 */
	private List<String> URL_AllowsList = null;
	private List<String> URL_XSSAllowsList = null;
	/**
	 * Default keywords used only when filterKW1 is absent; each becomes a "keyword(...)" pattern
	 * in init.
	 */
	private static final String kw1 = "alert,javascript,script,expression";
	private static final String kw2 = "";
	/**
	 * Static, so one value is shared by every instance of this filter; assigned only when
	 * serverNameWhiteList is non-blank.
	 */
	private static String[] SERVERNAME_WHITELIST;
	private static final String[] HTMLASC_X = { "&#x28;", "&#x29;", "&#x6a;", "&#x61;", "&#x76;", "&#x61;",
			"&#x73;", "&#x63;", "&#x72;", "&#x69;", "&#x70;", "&#x74;", "&#x3a;" };
	private static final String[] HTMLASC = { "&#40;", "&#41;", "&#106;", "&#97;", "&#118;", "&#97;", "&#115;",
			"&#99;", "&#114;", "&#105;", "&#112;", "&#116;", "&#58;" };
	private static final String[] HTMLCHARS = { "(", ")", "j", "a", "v", "a", "s", "c", "r", "i", "p", "t", ":" };

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// ip访问限制检测
		if (!checkAccess((HttpServletRequest) request)) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// CSRF检测
		if (enableCSRFCheck && !checkCSRF(request)) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// 攻击防护检测
		if (enabled && !checkAttack(request)) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		chain.doFilter(request, response);
	}

	/**
	 * ip访问限制判断
	 * 
	 * @param request
	 * @return
	 */
	private boolean checkAccess(HttpServletRequest request) {
		boolean result = true;
		String clientHostId = request.getRemoteAddr(); // 获得远程访问主机的ip地址
		String contextroot = request.getContextPath();
		
		// Both conditions must hold: the address is on the allow list for its root (or that root
		// has none) and is not on its deny list.
		if (isAllowHost(clientHostId, contextroot) && !isDenyHost(clientHostId, contextroot)) {
			return result;
		} else {
			return false;
		}
	}

	/**
	 * 攻击防护检查
	 */
	private boolean checkAttack(ServletRequest request){
		
		// Delegates to the protected overload so the scan can also be run directly on a URI and a
		// parameter map.
		return checkAttack(((HttpServletRequest) request).getRequestURI(), request.getParameterMap());
	}

	/**
	 * Cross-site request forgery(CSRF: 跨站请求伪造)检查
	 * 
	 * @param request
	 * @return boolean true 通过，false 未通过
	 */
	private boolean checkCSRF(ServletRequest request) {

		// Pass conditions in order: a whitelist hit, then a URL allow-list hit; then a POST
		// without Referer fails; finally a Referer must name this server. A request with no
		// Referer passes that last step.
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		String referer = httpServletRequest.getHeader("Referer");
		String remoteAddress = httpServletRequest.getRemoteAddr();
		// WhiteList OK
		if (SERVERNAME_WHITELIST != null && SERVERNAME_WHITELIST.length > 0) {
			for (int i = 0; i < SERVERNAME_WHITELIST.length; i++) {
				// The referer is compared by host name, and the remote address by exact match
				// against the trimmed entry.
				if ((referer != null && refererMatches(referer, SERVERNAME_WHITELIST[i].trim()))
						|| remoteAddress.equals(SERVERNAME_WHITELIST[i].trim())) {
					return true;
				}
			}
		}

		if (enableCSRFCheck_URL) {
			String url = httpServletRequest.getRequestURI();
			if (isAllowURL(URL_AllowsList, url)) {
				return true;
			}
		}

		if (enableCSRFCheck_Post) {
			String method = httpServletRequest.getMethod();
			// Only POST is held to needing a Referer; a GET without one reaches the server-name
			// test and passes it.
			if ((referer == null || referer.length() <= 0) && method.equals("POST")) {
				return false;
			}
		}

		String serverName = request.getServerName();
		if ((referer != null && referer.length() > 0) && !refererMatches(referer, serverName)) {
			return false;
		}
		return true;

	}

	private static boolean refererMatches(String referer, String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		try {
			URI uri = new URI(referer.trim());
			String host = uri.getHost();
			if (host == null) {
				return false;
			}
			if (host.startsWith("[") && host.endsWith("]")) {
				if (host.substring(1, host.length() - 1).equalsIgnoreCase(name)) {
					return true;
				}
			}
			if (host.equalsIgnoreCase(name)) {
				return true;
			}
			// getPort() is -1 when the URI has no port, so the "host:port" form is tried only for
			// an explicit port, e.g. "localhost:8080".
			return uri.getPort() >= 0 && (host + ":" + uri.getPort()).equalsIgnoreCase(name);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * 防止用户提交常见的敏感字符
	 * 
	 * @param requestUri
	 * @param paramMap
	 * @return
	 */
	protected boolean checkAttack(String requestUri, Map<String, String[]> paramMap) {

		// A URI on the XSS allow list skips the whole scan, parameters included.
		if (isAllowURL(URL_XSSAllowsList, requestUri)) {
			return true;
		}

		String tmp = null;
		// 访问地址过滤
		requestUri = htmlNotationtoChar(requestUri);
		tmp = requestUri.toLowerCase();
		if (SCRIPT_PATTERN.matcher(tmp).find() || JAVASCRIPT_PATTERN.matcher(tmp).find()
				|| ALERT_PATTERN.matcher(tmp).find()) {
			return false;

		}

		// 参数过滤
		String[] params = null;
		String lowStr = null;
		Iterator<String> it = paramMap.keySet().iterator();
		while (it.hasNext()) {
			String key = null; // 初始化参数名
			Object obj = it.next();
			key = obj.toString();
			params = paramMap.get(key);

			// Names get the same lower-casing and entity decoding as values; a match on either the
			// name or any one value rejects the request.
			key = key.toLowerCase();
			key = htmlNotationtoChar(key);
			// A parameter with no values is skipped, so its name is not tested either.
			if (params == null || params.length <= 0)
				continue;
			for (int i = 0; i < params.length; i++) {
				lowStr = params[i].toLowerCase();
				lowStr = htmlNotationtoChar(lowStr);
				for (Pattern tmp1 : FILTERS_PATTERN) {
					// Example: value "Alert (1)" lower-cases to "alert (1)", which ALERT_PATTERN
					// finds, so the request is rejected.
					if (tmp1.matcher(lowStr).find() || tmp1.matcher(key).find()) {
						return false;
					}
				}
			}
			params = null;
		}
		return true;
	}

	/**
	 * 读取配置参数 1. enableAttackFilter: attack filter参数，可以根据需要配置true或false,默认false 2. enableCSRFCheck:
	 * 是否启用CSRF检验，默认 不启用 3. enableCSRFCheck_POST: 是否启用针对表单post提交进行验证，默认
	 * 不启用 4. enableCSRFCheck_URL: 是否启用针对表单URL提交进行验证，默认 不启用 2.
	 * allowHosts: IP白名单（允许访问），支持通配符，可配置多个，中间以英文逗号（,）分开 3. denyHosts: IP黑名单
	 * （禁止访问），支持通配符，可配置多个，中间以英文逗号（,）分开 4. serverNameWhiteList: 服务名白名单，可配置多个，中间以英文逗号（,）分开
	 * 5. allow_URLS: URL白名单（允许访问）， URL如果是以'*'开头，禁止扫描，中间以英文逗号（,）分开 （例如：*.hgd,*.load）
	 * 6. allow_XSSURLS: XSS参数过滤白名单（允许访问），URL ,中间以英文逗号（,）分开 7. filterKW1:
	 * 包含左括号的非法参数过滤关键字（请妥善过滤避免遗漏） 8. filterKW2: 不包含左括号的非法参数过滤关键字（请妥善过滤避免遗漏）
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		// Values other than "true" or "false" (any case, trimmed) fall back to the given default.
		enabled = parseBoolean(fConfig.getInitParameter("enableAttackFilter"), false);
		enableCSRFCheck = parseBoolean(fConfig.getInitParameter("enableCSRFCheck"), false);// 是否启用CSRF检验，默认
																							// 不启用
		enableCSRFCheck_Post = parseBoolean(fConfig.getInitParameter("enableCSRFCheck_POST"), false);// 是否启用针对表单post提交进行验证，默认不启用
		enableCSRFCheck_URL = parseBoolean(fConfig.getInitParameter("enableCSRFCheck_URL"), false);// 是否启用针对表单URL提交进行验证，默认
																									// 不启用

		String allowHosts = fConfig.getInitParameter("allowHosts");// 允许访问此WEB主机的主机IP地址
		String denyHosts = fConfig.getInitParameter("denyHosts");// 禁止访问此WEB主机的IP地址
		String filterKWstr1 = fConfig.getInitParameter("filterKW1");// 包含左括号过滤关键字
		String filterKWstr2 = fConfig.getInitParameter("filterKW2");// 不包含左括号过滤关键字

		String allow_URLS = fConfig.getInitParameter("allow_URLS");// 跳过CSRF检查的URL，使用","分隔
		String allow_XSSURLS = fConfig.getInitParameter("allow_XSSURLS");// 跳过攻击防护检查的URL，使用","分隔
		String serverNameWhiteList = fConfig.getInitParameter("serverNameWhiteList");// CSRF所允许白名单列表，中间以英文逗号（,）分开

		List<String> emptyLi = Collections.emptyList();
		List<String> filterKWList1 = emptyLi;
		List<String> filterKWList2 = emptyLi;

		// A present filterKW1 replaces the defaults entirely rather than adding to them.
		if (filterKWstr1 == null) {
			if (kw1 != null && !kw1.equals("")) {
				String[] arr = kw1.split(",");
				filterKWList1 = Arrays.asList(arr);
			}
		} else {
			String[] arr = filterKWstr1.split(",");
			filterKWList1 = Arrays.asList(arr);
		}

		if (filterKWstr2 == null) {
			if (kw2 != null && !kw2.equals("")) {
				String[] arr = kw2.split(",");
				filterKWList2 = Arrays.asList(arr);
			}
		} else {
			String[] arr = filterKWstr2.split(",");
			filterKWList2 = Arrays.asList(arr);
		}

		// Entries are split on commas without trimming, so a space after a comma becomes part of
		// the next entry.
		URL_AllowsList = (allow_URLS == null) ? emptyLi : Arrays.asList(allow_URLS.split(","));
		URL_XSSAllowsList = (allow_XSSURLS == null) ? emptyLi : Arrays.asList(allow_XSSURLS.split(","));

		FILTERS_PATTERN.add(SCRIPT_PATTERN);
		FILTERS_PATTERN.add(JAVASCRIPT_PATTERN);
		FILTERS_PATTERN.add(ALERT_PATTERN);
		FILTERS_PATTERN.add(EVAL_PATTERN);
		for (String tmp : filterKWList1) {
			// Quoting makes the keyword literal; the wrapper then needs parenthesised text after
			// it, so "expression(x)" matches but "expression" alone does not.
			String q = Pattern.quote(tmp);
			FILTERS_PATTERN.add(Pattern.compile("\\s*" + q + "\\s*\\((.*)\\)\\s*"));
		}
		for (String tmp : filterKWList2) {
			// filterKW2 entries are matched literally anywhere in the text, with no parentheses
			// required.
			if (tmp.isEmpty()) {
				continue;
			}
			String q = Pattern.quote(tmp);
			FILTERS_PATTERN.add(Pattern.compile(q));
		}

		if (serverNameWhiteList != null && !serverNameWhiteList.trim().equals("")) {
			serverNameWhiteList = serverNameWhiteList.trim();
			SERVERNAME_WHITELIST = serverNameWhiteList.split(",");
		}

		// 允许访问的IP
		if (allowHosts != null && allowHosts.length() > 0) {
			// Format is "root:pattern,pattern"; one parameter configures one root only. With no
			// prefix, the patterns go under ALL_ROOT.
			int flag = allowHosts.indexOf(":");
			String root = null;
			if (flag > 0) {
				root = allowHosts.substring(0, flag);
				allowHosts = allowHosts.substring(flag + 1);
			}
			String[] tmps = allowHosts.split(",");
			Pattern[] allowHostsPattern = new Pattern[tmps.length];
			int i = 0;
			for (String tmp : tmps) {
				// Dots are escaped before '*' becomes '.*'; the other order would escape the dot
				// in ".*". For example, "10.1.*" becomes "10\.1\..*".
				tmp = tmp.replaceAll("\\.", "\\\\.");
				tmp = tmp.replaceAll("\\*", ".\\*");
				// isAllowHost and isDenyHost use matches(), so each pattern must cover the whole
				// address.
				allowHostsPattern[i++] = Pattern.compile(tmp);
			}
			root = root == null || root.equals("") ? ALL_ROOT : root;
			allowMap.put(root, allowHostsPattern);
		}
		// 禁止访问的IP
		if (denyHosts != null && denyHosts.length() > 0) {
			// Same parsing as the allow side, stored in denyMap.
			int flag = denyHosts.indexOf(":");
			String root = null;
			if (flag > 0) {
				root = denyHosts.substring(0, flag);
				denyHosts = denyHosts.substring(flag + 1);
			}
			String[] tmps = denyHosts.split(",");
			Pattern[] denyHostsPattern = new Pattern[tmps.length];
			int i = 0;
			for (String tmp : tmps) {
				tmp = tmp.replaceAll("\\.", "\\\\.");
				tmp = tmp.replaceAll("\\*", ".\\*");
				denyHostsPattern[i++] = Pattern.compile(tmp);
			}
			root = root == null || root.equals("") ? ALL_ROOT : root;
			denyMap.put(root, denyHostsPattern);
		}
	}

	/**
	 * 完全匹配
	 * 
	 * @param hostID
	 * @return
	 */
	public boolean isAllowHost(String hostID, String root) {
		// Only an empty or "/" context path uses ALL_ROOT; a path such as "/app" looks up only its
		// own key, so ALL_ROOT patterns do not apply to it.
		if (root == null || root.length() == 0 || root.equals("/")) {
			root = ALL_ROOT;
		}
		Pattern[] allowHostsPattern = allowMap.get(root);
		// No patterns for this root means every address is allowed.
		if (allowHostsPattern == null) {
			return true;
		}

		for (Pattern p : allowHostsPattern) {
			Matcher m = p.matcher(hostID);
			if (m.matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否存在与 特定的deny
	 * 
	 * @param hostID
	 * @return
	 */
	public boolean isDenyHost(String hostID, String root) {
		if (root == null || root.length() == 0 || root.equals("/")) {
			root = ALL_ROOT;
		}
		Pattern[] denyHostsPattern = denyMap.get(root);
		// No patterns for this root means no address is denied.
		if (denyHostsPattern == null) {
			return false;
		}

		for (Pattern p : denyHostsPattern) {
			Matcher m = p.matcher(hostID);
			if (m.matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An entry starting with "/" is a prefix match on the URI. Any other entry is a suffix match,
	 * with a leading '*' dropped, e.g. "*.hgd" matches "/a/b.hgd;jsessionid=1". An empty list
	 * gives false.
	 */
	private boolean isAllowURL(List<String> URL_AllowsList, String url) {
		if (URL_AllowsList.isEmpty()) {
			return false;
		}
		for (String tmp : URL_AllowsList) {
			if (tmp.startsWith("/")) {
				if (url.startsWith(tmp)) {
					return true;
				}
			} else {
				if (tmp.startsWith("*")) {
					tmp = tmp.substring(1);
				}
				// Each ";..." path-parameter segment up to the next '/' is removed first, so
				// session suffixes don't block the suffix match.
				if (url.replaceAll(";[^/]*", "").endsWith(tmp)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String htmlNotationtoChar(String input) {

		int flag;
		// NUL characters become spaces before decoding and pattern matching.
		input = input.replace((char) 0, ' ');

		flag = input.indexOf("&#");
		if (flag > -1) {
			// Hex entities are decoded before decimal ones, each only from the fixed table in
			// HTMLASC_X / HTMLASC. Both arrays must stay index-aligned with HTMLCHARS. Matching is
			// case-sensitive, so callers lower-case the input first: "&#x6A;" becomes "&#x6a;" and
			// then "j".
			for (int i = 0; i < HTMLASC_X.length; i++) {
				input = input.replace(HTMLASC_X[i], HTMLCHARS[i]);
			}
		}

		// Checked again because the hex pass may have removed every "&#".
		flag = input.indexOf("&#");
		if (flag > -1) {
			for (int i = 0; i < HTMLASC.length; i++) {
				input = input.replace(HTMLASC[i], HTMLCHARS[i]);
			}
		}

		return input;
	}

	public void destroy() {
		// Clears only the two host maps.
		this.denyMap.clear();
		this.allowMap.clear();
	}

	/**
	 * Trims and compares without case; null or any other text returns defVal.
	 */
	private static boolean parseBoolean(String paramVal, boolean defVal) {
		if (paramVal != null) {
			paramVal = paramVal.trim();
			if ("true".equalsIgnoreCase(paramVal)) {
				return true;
			} else if ("false".equalsIgnoreCase(paramVal)) {
				return false;
			} else {
				return defVal;
			}
		} else {
			return defVal;
		}
	}
}
