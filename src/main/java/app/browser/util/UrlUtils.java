/*
 * Parses, classifies and normalizes text typed into an address bar. getUrlType decides whether
 * input is a full URL with a scheme, a bare host, or neither. It cuts the host with hostEnd and
 * checks it with isValidHost, which relies on isValidIpPart and the CharValidator masks.
 * fixUrlWithSearch turns that verdict into a loadable address, or into a search URL through
 * appendEncoded and urlEncode. The static tlds set is shared by all callers; it stays empty until
 * loadTlds fills it, and while it is empty isValidHost falls back to looser checks on the last
 * label.
 */
package app.browser.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.IDN;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Locale;

/**
 * URL helper
 */

public class UrlUtils {

    // 顶级域名
    private static final HashSet<String> tlds = new HashSet<>();

    // 去除前面的协议部分
    public static String trimProtocol(String url) {
        // Null and empty input both give an empty string, so callers never get null back.
        if (url == null || url.isEmpty()) {
            return "";
        }
        // Only http and https prefixes are stripped; any other scheme stays in the result.
        boolean isHttpsUrl = url.startsWith("https://");
        boolean isHttpUrl = isHttpsUrl || url.startsWith("http://");
        int urlLength = url.length();
        int begin = 0;
        if (isHttpUrl) {
            begin = url.indexOf("://") + 3; // strlen("://")
            if (url.indexOf('/', begin) == urlLength - 1) {
                urlLength--;
            }
        }
        // The result is capped at 256 characters after the scheme.
        int end = Math.min(begin + 256, urlLength);
        return url.substring(begin, end);
    }

    public static String getHost(String url, boolean parseWWW) {
        if (url == null || (url = url.trim()).length() <= 0) {
            return "";
        }
        int offset = url.indexOf("://");
        if (offset >= 0) {
            url = url.substring(offset + 3);
        }
        offset = url.indexOf('/');
        if (offset >= 0) {
            url = url.substring(0, offset);
        }
        offset = url.indexOf(':');
        if (offset >= 0) {
            url = url.substring(0, offset);
        }
        if (parseWWW) {
            String prefix;
            if (url.startsWith((prefix = "www."))) {
                url = url.substring(prefix.length());
            } else if (url.startsWith((prefix = "m."))) {
                url = url.substring(prefix.length());
            }
        }
        return url;
    }

    // 将编码后的内容替换到 %@ 处, 没有 %@ 时追加到末尾
    public static String appendEncoded(String prefix, String suffix) {
        if (!prefix.contains("%@")) {
            return prefix + urlEncode(suffix);
        }
        return prefix.replace("%@", urlEncode(suffix));
    }

    /**
     * Trims the string and lowercases ASCII letters only
     */
    public static String toLowerAscii(String url) {
        if (url != null && !(url = url.trim()).isEmpty()) {
            char[] chars = url.toCharArray();
            int length = chars.length;
            int count = 0;
            for (int pos = 0; pos < length; pos++) {
                char ch = chars[pos];
                if (ch >= 'A' && ch <= 'Z') {
                    chars[pos] = (char) (ch + ('a' - 'A'));
                    count++;
                }
            }
            // When no A to Z letter is found, the trimmed string itself is returned and no copy is
            // made; letters outside ASCII are never changed.
            return count > 0 ? String.valueOf(chars) : url;
        }
        return "";
    }

    /**
     * 从url中提取域名部分
     */
    public static String getDomainName(String url) {
        int index = url.lastIndexOf(".");
        String tld;
        String name;
        if (index >= 0) {
            // 最后面的字符
            tld = url.substring(index);
            // 主机地址
            name = url.substring(0, index);
            index = name.lastIndexOf(".");
            if (index >= 0) {
                String secondLevel = name.substring(index);
                if (secondLevel.equals(".com") || secondLevel.equals(".net") || secondLevel.equals(".org")
                        || secondLevel.equals(".gov") || secondLevel.equals(".co")) {
                    name = name.substring(0, index);
                    index = name.lastIndexOf(".");
                    if (index >= 0) {
                        name = name.substring(index).substring(1);
                    }
                    tld = secondLevel + tld;
                } else {
                    name = secondLevel.substring(1);
                }
            }
        } else {
            tld = url;
            name = "";
        }
        return name + tld;
    }

    /**
     * 获取url的文件后缀名
     */
    public static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String ext = "";
        int index = url.indexOf("?");
        if (index > -1) {
            url = url.substring(0, index);
        }
        index = url.lastIndexOf("/");
        if (index > -1) {
            url = url.substring(index);
        }
        index = url.lastIndexOf(".");
        if (index > -1) {
            ext = url.substring(index);
        }
        // Only extensions of 2 to 6 characters, dot included, are returned, so .mp4 passes while a
        // lone trailing dot or .torrent gives an empty string.
        if (ext.length() < 7 && ext.length() >= 2) {
            if (ext.startsWith(".")) {
                return ext;
            }
        }
        return "";
    }

    /**
     * Check if a string is a URL
     *
     * @param inputUrl 网址
     * @return 非网址返回0, 完整网址返回1, 域名返回2
     */
    public static int getUrlType(String inputUrl) {
        // Input is trimmed and lowercased first, so all scheme and host checks below ignore case.
        if (inputUrl == null || (inputUrl = toLowerAscii(inputUrl)).isEmpty()) {
            return 0;
        }
        int pos = 0;
        int posSpace = inputUrl.indexOf(' ');
        int posColon = inputUrl.indexOf(':');
        int posSlash = inputUrl.indexOf("://");
        int length = inputUrl.length();
        // Equal positions mean the first ':' belongs to "://", so the text before it is a
        // candidate scheme.
        if (posSlash > 0 && posSlash == posColon) {
            String scheme = inputUrl.substring(0, posSlash);
            // A '/' or '?' before "://" puts it in a path or query, so the input is parsed as
            // having no scheme.
            if (scheme.contains("/") || scheme.contains("?")) {
                posSlash = -1;
            } else if (scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp")) {
                // A known scheme makes a full URL only when something follows "://" and the input
                // has no space.
                return posSlash + 3 < inputUrl.length() && posSpace < 0 ? 1 : 0;
            } else {
                // Other schemes count only when made of ASCII letters and digits, so a scheme
                // containing '-' or '+' gives 0.
                return CharValidator.hasOnlyAllowedChars(scheme, 3) && posSpace < 0 ? 1 : 0;
            }
        } else if (posColon > 0) {
            if (inputUrl.startsWith("javascript:") || inputUrl.startsWith("data:")) {
                return 1;
            }
            final String[] except = {
                    "about:", "mailto:", "tel:", "magnet:", "tg:", "view-source:"
            };
            String scheme = inputUrl.substring(0, posColon);
            // pos is still 0 here, so a listed prefix needs at least one character after it and no
            // space anywhere: mailto:a@b gives 1, about: alone gives 0. Other inputs, such as
            // localhost:8080, fall through to the host check.
            if (!"localhost".equals(scheme) && CharValidator.hasOnlyAllowedChars(scheme, 1)) {
                for (String which : except) {
                    if (inputUrl.startsWith(which)) {
                        pos += length > which.length() && posSpace < pos ? 1 : 0;
                        return pos;
                    }
                }
            }
        }
        // The host starts after "://" or at 0. It ends at the first '/', '?' or '#'.
        pos = posSlash > 0 ? posSlash + 3 : 0;
        int posBreak = hostEnd(inputUrl, pos);
        // A space inside the host rules the input out; a space after the host's end does not
        // reject it by itself.
        if (posSpace > 0 && posBreak > posSpace) {
            return 0;
        }
        return isValidHost(inputUrl.substring(pos, posBreak > 0 ? posBreak : length), posSlash > 0) ? (posSlash > 0 ? 1 : 2) : 0;
    }

    /**
     * Check if the file extension is audio or video
     */
    public static boolean isMediaExtension(String extension) {
        // extension must include its dot and match case exactly: .mp4 is found, but mp4 and .MP4
        // are not.
        if (extension != null && !extension.isEmpty() && extension.contains(".")) {
            // The argument, dot included, must be one whole entry of a list.
            final String audios = ".aa|.aac|.aax|.act|.aiff|.amr|.ape|.au|.awb|.dct|.dvf|.dss|.flac|.gsm|.iklax|.ivs|.m4a|.m4b|.m4p|.mmf|.mp3|.mpc|.msv|.nsf|.ogg|.oga|.mogg|.opus|.ra|.rm|.raw|.sln|.tta|.vox|.wav|.wma|.wv|.8svx";
            // Wrapping both sides in '|' stops partial hits, so .mp does not match inside .mp4.
            if (("|" + audios + "|").contains("|" + extension + "|")) {
                return true;
            }
            final String videos = ".webm|.mkv|.flv|.vob|.ogv|.drc|.dat|.mng|.avi|.mts|.m2ts|.mov|.qt|.wmv|.yuv|.rm|.rmvb|.asf|.amv|.mp4|.m4p|.m4v|.mpg|.mp2|.mpeg|.mpe|.mpv|.m2v|.svi|.3gp|.3g2|.mxf|.roq|.nsv|.flv|.f4v|.f4p|.f4a|.f4b|.m3u8|.ts";
            if (("|" + videos + "|").contains("|" + extension + "|")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSpecialVideoHost(String url) {
        // A plain substring test against two fixed host fragments; url must not be null.
        return url.contains("-tt.ixigua.com") || url.contains("play.g3proxy.lecloud.com/vod/");
    }

    /**
     * Check host is valid domain
     *
     * @param host      主机名
     * @param hasScheme 是否包含http之类
     */
    public static boolean isValidHost(String host, boolean hasScheme) {
        if (host != null && !host.isEmpty() && host.indexOf(' ') < 0 && host.indexOf('/') < 0) {
            int offset;
            // The last ':' past position 0, and past a bracketed address, splits off a port. The
            // port must be digits only, so an empty port after a trailing ':' fails.
            if ((offset = host.lastIndexOf(':')) > 0 && offset > host.lastIndexOf(']')) {
                // For [::1]:80 the last ':' at 5 is past ']' at 4, so port 80 is split off; for
                // [::1] the ':' at 3 comes before ']' and the whole bracket stays the host.
                String port = host.substring(offset + 1);
                if (!CharValidator.hasOnlyAllowedChars(port, 2)) {
                    return false;
                }
                host = host.substring(0, offset);
            }
            // With a scheme, a single label of letters and digits, such as an intranet name, is
            // enough; without one the checks below apply.
            if ("localhost".equals(host) || hasScheme && CharValidator.hasOnlyAllowedChars(host, 3)) {
                return true;
            }
            if (host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']') {
                // Inside brackets only the character set is checked: hex digits and ':'.
                return CharValidator.hasOnlyAllowedCharsExcept(host.substring(1, host.length() - 1), 4, new int[]{':'});
            }
            if (host.indexOf('.') == 0) {
                return false;
            }
            // A dot is required and empty labels between dots are refused; a trailing dot leaves
            // an empty last label, which fails the length check below.
            if ((offset = host.lastIndexOf('.')) >= 0 && !host.contains("..")) {
                String tld = host.substring(offset + 1);
                if (CharValidator.hasOnlyAllowedChars(tld, 2)) {
                    // 判断是否为IP地址
                    if (!isValidIpPart(tld)) {
                        return false;
                    }
                    // dotCount starts at 1 to count the last label, which was already checked
                    // above.
                    int dotCount = 1;
                    int start = 0;
                    int index = 0;
                    while ((index = host.indexOf('.', start)) >= 0) {
                        if (!isValidIpPart(host.substring(start, index))) {
                            return false;
                        }
                        start = index + 1;
                        dotCount++;
                    }
                    return dotCount == 4;
                }
                // Once loadTlds has filled the set, membership alone decides, compared in upper
                // case; otherwise the fixed list of Chinese-script suffixes, or an all-letter
                // suffix of two or more characters, is accepted.
                if (tld.length() > 1) {
                    tld = tld.toUpperCase(Locale.ROOT);
                    if (!tlds.isEmpty()) {
                        return tlds.contains(tld);
                    }
                    // 中文域名处理
                    if ("|中国|网址|在线|我爱你|商标|企业|商店|游戏|购物|中文网|商城|招聘|餐厅|公司|集团|网络|佛山|广东|".contains("|" + tld + "|")) {
                        return true;
                    }
                    return CharValidator.hasOnlyAllowedChars(tld, 1);
                }
            }
        }
        return false;
    }

    // IP地址的每一段最多有3个字符
    private static boolean isValidIpPart(String part) {
        // Leading zeros are skipped but one digit is always kept, so 007 counts as one digit and 0
        // stays 0. Up to two digits always pass, three must be below 256, and four or more fail.
        if (part != null && !part.isEmpty() && CharValidator.hasOnlyAllowedChars(part, 2)) {
            int index = 0;
            int length = part.length();
            while (part.charAt(index) == '0' && index < length - 1) {
                index++;
            }
            int count = length - index;
            return count == 3 ? Integer.parseInt(part.substring(index)) < 256 : count < 3;
        }
        return false;
    }

    // 是否为网址
    public static boolean isUrl(String url) {
        return getUrlType(url) != 0;
    }

    // 从assets中的tlds.txt加载顶级域名列表
    public static void loadTlds(Context context) {
        // Clearing first makes a reload replace the shared set rather than add to it.
        tlds.clear();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("tlds.txt"), "UTF-8"));
            String line;
            // Reading ends at end of file or at the first blank line; lines starting with '#' are
            // skipped.
            while ((line = br.readLine()) != null && !(line = line.trim()).isEmpty()) {
                if (line.charAt(0) == '#') {
                    continue;
                }
                // Punycode entries also add their Unicode form, so a suffix typed in native script
                // is found; the ASCII form is added as well.
                if (line.startsWith("XN--")) {
                    String unicodeTld = UrlUtils.toUnicodeHost(line);
                    if (unicodeTld != null && !unicodeTld.isEmpty()) {
                        tlds.add(unicodeTld);
                    }
                }
                // Entries are stored as read but looked up in upper case, so only upper-case lines
                // in the file can match.
                tlds.add(line);
            }
        } catch (IOException e) {
            // On a read failure the set keeps whatever was read before it.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    public static String toUnicodeHost(String host) {
        if (host != null && !host.isEmpty()) {
            try {
                // On a conversion failure the input is returned unchanged rather than null;
                // toAsciiHost below behaves the same way.
                host = java.net.IDN.toUnicode(host);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return host;
    }

    public static String toAsciiHost(String host) {
        if (host != null && !host.isEmpty()) {
            try {
                host = java.net.IDN.toASCII(host);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return host;
    }

    // 判断主体是否为一些知名网站
    private static boolean isWellKnownSite(String domain) {
        if (domain != null && !domain.isEmpty()) {
            domain = domain.toLowerCase(Locale.ROOT);
            final String[] sites = {"baidu.", "google.", "youtube.", "facebook.", "sina.", "163.", "bilibili.", "douban.", "viayoo.", "twitter."};
            for (String site : sites) {
                int offset;
                if ((offset = domain.indexOf(site)) > 0) {
                    if (domain.charAt(--offset) != '.') continue;
                    return true;
                }
                if (offset != 0) continue;
                return true;
            }
        }
        return false;
    }

    public static String urlEncode(String url) {
        // Null and empty input give an empty string, and an encoding failure returns the input
        // unencoded. Replacing '+' touches only spaces, because the encoder already turns a
        // literal '+' into %2B.
        if (url != null && !url.isEmpty()) {
            try {
                // 空格编码为 %20 而不是 +
                url = URLEncoder.encode(url, "UTF-8").replace("+", "%20");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return url;
        }
        return "";
    }

    // 不带搜索地址的网址处理
    public static String fixUrl(String url) {
        // With no search address, input that is not a URL comes back trimmed but otherwise
        // unchanged.
        return fixUrlWithSearch(url, null);
    }

    /**
     * 对输入的网址进行规范化处理, 非网址内容转为搜索地址
     *
     * @param url 网址或者搜索关键词
     * @param defaultSearch 搜索地址, 可以包含 %@ 作为关键词的位置
     * @return 返回可访问的网址
     */
    public static String fixUrlWithSearch(String url, String defaultSearch) {
        if (url == null || (url = url.trim()).isEmpty()) {
            // 防止网址请求为空导致崩溃
            return "";
        }
        // 0 means search text, 1 a full URL and 2 a bare host; the three branches below follow
        // that split.
        int type = getUrlType(url);
        // 如果用户输入一个非网址的内容, 作为搜索关键词
        if (type == 0) {
            // Without a search address the input falls through and is returned as typed.
            if (defaultSearch != null && !defaultSearch.isEmpty()) {
                // 使用默认搜索地址
                return appendEncoded(defaultSearch, url);
            }
        } else if (type == 1) {
            // 协议和主机名转为小写, 主机名转为ASCII形式
            int posStart = url.indexOf("://");
            if (posStart > 0) {
                posStart += 3;
                String scheme = url.substring(0, posStart).toLowerCase(Locale.US);
                if (scheme.startsWith("http")) {
                    int posEnd = hostEnd(url, posStart);
                    if (posEnd == -1) {
                        posEnd = url.length();
                    }
                    // Everything up to the first '/', '?' or '#' is lowercased, including a port.
                    String host = url.substring(posStart, posEnd).toLowerCase(Locale.US);
                    return scheme + toAsciiHost(host) + url.substring(posEnd);
                }
            }
        } else {
            // 如果用户输入域名, 补充完整
            int posEnd = hostEnd(url, 0);
            // Only the host part is checked against known sites; the rest of the input, path
            // included, is appended as typed.
            String domain = posEnd > 0 ? url.substring(0, posEnd) : url;
            // 知名网站使用https
            if (isWellKnownSite(domain)) {
                // In this branch the input is neither lowercased nor converted to ASCII.
                return "https://" + url;
            }
            if (posEnd > 0) {
                return "http://" + toAsciiHost(url.substring(0, posEnd).toLowerCase(Locale.US)) + url.substring(posEnd);
            }
            return "http://" + toAsciiHost(url).toLowerCase(Locale.US);
        }
        return url;
    }

    /** Where the host that starts at from ends: the first '/', '?' or '#' after it, or -1. */
    private static int hostEnd(String url, int from) {
        int end = -1;
        // For a.com?q=/x the result is 5, the '?', not the later '/'.
        for (char c : new char[]{'/', '?', '#'}) {
            int at = url.indexOf(c, from);
            if (at != -1 && (end == -1 || at < end)) end = at;
        }
        return end;
    }

    /**
     * A URL as a person reads it: escapes such as %E4%B8%AD shown as the characters they stand for.
     */
    public static String toDisplay(String url) {
        return url == null ? "" : android.net.Uri.decode(url);
    }
}
