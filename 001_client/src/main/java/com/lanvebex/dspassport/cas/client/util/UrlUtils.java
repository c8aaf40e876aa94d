package com.lanvebex.dspassport.cas.client.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.util.CommonUtils;

/**
 * Helpers of the CAS filters that build service urls from forwarding proxy headers.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * @return the value of the named cookie of the request, null when absent
     */
    public static String getCookieValue(final HttpServletRequest request, final String name) {
        final Cookie[] cookies = request.getCookies();
        if (cookies == null || name == null) {
            return null;
        }
        for (final Cookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * @return the first ()-captured group of the first match of regex in url, null when none
     */
    public static String getFirstMatchingGroupPattern(final String url, final String regex) {
        if (url == null || regex == null) {
            return null;
        }
        final Matcher matcher = Pattern.compile(regex).matcher(url);
        if (matcher.find() && matcher.groupCount() >= 1) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Puts the domain prefix in front of the host of url, unless the host already starts with it.
     */
    public static String appendDomainPrefixIfNotExists(final String url, final String prefix) {
        if (url == null || CommonUtils.isEmpty(prefix)) {
            return url;
        }
        final int schemeEnd = url.indexOf("://");
        final int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
        if (url.startsWith(prefix, hostStart)) {
            return url;
        }
        return url.substring(0, hostStart) + prefix + url.substring(hostStart);
    }

    /**
     * @param patterns a comma-separated list of regular expressions
     * @return true when one of the patterns matches the whole url
     */
    public static boolean isUrlMatchingPatterns(final String url, final String patterns) {
        if (url == null || patterns == null) {
            return false;
        }
        for (final String pattern : patterns.split(",")) {
            if (!pattern.trim().isEmpty() && Pattern.matches(pattern.trim(), url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the F5 BIG-IP persistence value of a pool member: the IPv4 address bytes in reverse order read as one
     * number, the port with its two bytes swapped, then ".0000".
     *
     * @return the node id, null when the address or port is missing or malformed
     */
    public static String generateBigIPNodeId(final String ip, final String port) {
        if (CommonUtils.isBlank(ip) || CommonUtils.isBlank(port)) {
            return null;
        }
        final String[] bytes = ip.trim().split("\\.");
        if (bytes.length != 4) {
            return null;
        }
        try {
            long address = 0;
            for (int i = 3; i >= 0; i--) {
                final int value = Integer.parseInt(bytes[i]);
                if (value < 0 || value > 255) {
                    return null;
                }
                address = (address << 8) | value;
            }
            final int portValue = Integer.parseInt(port.trim());
            if (portValue < 0 || portValue > 65535) {
                return null;
            }
            final int swappedPort = ((portValue & 0xff) << 8) | (portValue >> 8);
            return address + "." + swappedPort + ".0000";
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Builds the service url seen by the client in front of the forwarding proxy.
     *
     * @param port the port part, already ":8443" or ""
     * @param contextPath the forwarded context path, the request's when null
     * @param serverId when not null, set as serverIdParamName in the query
     */
    public static String constructServiceURL(final HttpServletRequest request, final HttpServletResponse response,
            final String artifactParameterName, final String proto, final String host, final String port,
            final String contextPath, final String serverId, final String serverIdParamName) {
        final StringBuilder url = baseUrl(request, proto, host, port, contextPath);
        url.append(request.getRequestURI().substring(request.getContextPath().length()));

        final StringBuilder query = new StringBuilder();
        if (request.getQueryString() != null) {
            for (final String pair : request.getQueryString().split("&")) {
                final String name = pair.split("=", 2)[0];
                if (pair.isEmpty() || name.equals(artifactParameterName)
                        || (serverId != null && name.equals(serverIdParamName))) {
                    continue;
                }
                query.append(query.length() == 0 ? "" : "&").append(pair);
            }
        }
        if (serverId != null) {
            query.append(query.length() == 0 ? "" : "&").append(serverIdParamName).append('=').append(encode(serverId));
        }
        if (query.length() > 0) {
            url.append('?').append(query);
        }
        return url.toString();
    }

    /**
     * Builds the proxy callback url seen by the CAS server in front of the forwarding proxy.
     */
    public static String constructProxyCallbackURL(final HttpServletRequest request, final String proto,
            final String host, final String port, final String contextPath, final String proxyCallbackUrl,
            final String serverId, final String serverIdParamName) {
        final StringBuilder url = baseUrl(request, proto, host, port, contextPath).append(proxyCallbackUrl);
        if (serverId != null) {
            url.append(proxyCallbackUrl.contains("?") ? '&' : '?').append(serverIdParamName).append('=')
                    .append(encode(serverId));
        }
        return url.toString();
    }

    /**
     * Expires the named cookie on the client; nothing when the name is blank.
     */
    public static void removeCookie(final String name, final String domain, final String path,
            final HttpServletResponse response) {
        if (CommonUtils.isBlank(name)) {
            return;
        }
        final Cookie cookie = new Cookie(name, "");
        cookie.setMaxAge(0);
        if (domain != null) {
            cookie.setDomain(domain);
        }
        cookie.setPath(path);
        response.addCookie(cookie);
    }

    private static StringBuilder baseUrl(final HttpServletRequest request, final String proto, final String host,
            final String port, final String contextPath) {
        return new StringBuilder(proto).append("://").append(host).append(port == null ? "" : port)
                .append(contextPath != null ? contextPath : request.getContextPath());
    }

    private static String encode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
