/*
 * Turns URLs, drive-letter file paths, .sl5 help paths and "..#" topic references in plain text
 * into anchor tags, and can also strip anchors or rewrite them as readable text. getTextWithATag
 * runs the four passes in order, and each pass works on the output of the one before. Each pass
 * links the first match and then recurses on the text after it. A path's end depends on the
 * character just before it: a quote means the path runs to the matching quote, and anything else
 * means it stops at the first separator or at the end of the text.
 */
package sol.model.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkStringFinder {
	private final static String NOT_NORMAL_FILE_NAME_CHARS = "[*?\"<>|\\)\\],;\\s\\n\u3000\uff09\uff3d\u3001]|&";

	public static String getTextWithATag(String text) {
		if (text.equals(""))
			return "";
		String withUrlLinks = getTextWithATagForUrl(text);
		String withFileLinks = getTextWithATagForFilePath(withUrlLinks);
		String withHelpLinks = getTextWithATagForHelpFilePath(withFileLinks);
		return getTextWithATagForTopicTitleLink(withHelpLinks);
	}

	public static String getTextWithATagForUrl(String text) {
		// The character class has no quotes, < or >, so the matched URL can go into a
		// double-quoted href without escaping.
		String ptn = "https?://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+";
		Pattern pattern = Pattern.compile(ptn);
		Matcher matcher = pattern.matcher(text);
		if (!matcher.find())
			return text;
		String url = matcher.group();
		String beforeUrl = text.substring(0, matcher.start());
		String throughUrl = beforeUrl + url;
		String afterUrl = text.substring(throughUrl.length());
		String decodedUrl;
		try {
			// Only the visible label is percent-decoded, so "%20" shows as a space while the href
			// keeps its encoding. A malformed escape such as a lone "%" throws
			// IllegalArgumentException, and then the raw URL is shown.
			decodedUrl = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			decodedUrl = url;
		}
		return beforeUrl + "<a href=\"" + url + "\" tabindex=\"-1\">" + escapeTagChars(decodedUrl) + "</a>"
				+ getTextWithATagForUrl(afterUrl);
	}

	private static String escapeTagChars(String s) {
		return s.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String getTextWithATagForFilePath(String text) {
		// A drive letter, a colon, a slash or backslash, and then one legal name character, as in
		// "C:\Users".
		String pathPrefixPattern = "[a-zA-Z]:[/\\\\][^/:*?<>|\\\"]";
		return getTextWithATagForPath(pathPrefixPattern, text, "file-path");
	}

	public static String getTextWithATagForHelpFilePath(String text) {
		// Matches paths such as "/helps/intro.sl5".
		String pathPrefixPattern = "/helps/[a-zA-Z0-9]+\\.sl5";
		return getTextWithATagForPath(pathPrefixPattern, text, "file-path");
	}

	public static String getTextWithATagForTopicTitleLink(String text) {
		// Matches "..#" followed by one name character, as in "..#Setup".
		String pathPrefixPattern = "\\.\\.#[^/:*?<>|\\\"\\s\\n]";
		return getTextWithATagForPath(pathPrefixPattern, text, "topic-title");
	}

	private static String getTextWithATagForPath(String pathPrefixPattern, String text,
			String className) {
		int pathStart = findPathStringFirstPos(pathPrefixPattern, text);
		if (pathStart < 0)
			return text;
		String beforePath = text.substring(0, pathStart);
		String fromPath = text.substring(pathStart);
		String endMark = findPathEndMark(beforePath);
		int pathLength = findPathStringLastPos(fromPath, endMark);
		// When no end is found, for example an opening quote with no closing one, nothing is
		// linked and any later matches are left as they are too.
		if (pathLength < 0)
			return text;
		// pathLength is where the end mark starts, so the closing quote or separator stays outside
		// the link.
		String path = fromPath.substring(0, pathLength);
		String afterPath = fromPath.substring(pathLength);
		// The attribute quote is the opposite of the one around the path, and the same quote in the
		// path is escaped, so the path text cannot close the attribute.
		String quote = endMark.equals("\\\"") ? "'" : "\"";
		String href = path.replace(quote, quote.equals("'") ? "&#39;" : "&quot;");
		String pathLink = "<a href=" + quote + href + quote + " class=" + quote + className + quote
				+ " tabindex=" + quote + "-1" + quote + ">" + path + "</a>";
		// Only the text after the path is searched again; beforePath has no match because this was
		// the first one.
		return beforePath + pathLink + getTextWithATagForPath(pathPrefixPattern, afterPath, className);
	}

	private static int findPathStringFirstPos(String ptn, String text) {
		Pattern pattern = Pattern.compile(ptn);
		Matcher matcher = pattern.matcher(text);
		if (!matcher.find()) {
			return -1;
		}
		return matcher.start();
	}

	private static String findPathEndMark(String beforePath) {
		// The "$" alternative lets an unquoted path run to the end of the text.
		String normalEndPattern = "([*?\"<>|\\)\\],;\\s\\n\u3000\uff09\uff3d\u3001]|&|$)";
		if (beforePath.length() < 1)
			return normalEndPattern;
		String lastChar = beforePath.substring(beforePath.length() - 1);
		if (lastChar.equals("\"")) {
			return "\\\"";
		}
		if (lastChar.equals("\'")) {
			return "\\'";
		}
		return normalEndPattern;
	}

	private static int findPathStringLastPos(String fromPath, String endMark) {
		if (endMark.isBlank())
			return -1;
		Pattern pattern = Pattern.compile(endMark);
		Matcher matcher = pattern.matcher(fromPath);
		if (!matcher.find()) {
			return -1;
		}
		return matcher.start();
	}

	/**
	 * Returns the index of the '#' that follows ".sl5": for "a.sl5#T", indexOf gives 1 and the
	 * result is 5. It returns 0 when ".sl5" has no '#' after it, and -1 when there is no ".sl5" at
	 * all.
	 */
	public static int findSol5TopicLinkPos(String path) {
		int pos = path.indexOf(".sl5#");
		if (pos >= 0)
			return pos + 4;
		pos = path.indexOf(".sl5");
		if (pos >= 0)
			return 0;
		return -1;
	}

	public static boolean containsUnnormalCharForFilePath(String path) {
		// True when the path holds any character from the unquoted path-end set, so that path
		// could not be linked whole without quotes.
		String ptn = "([*?\"<>|\\)\\],;\\s\\n\u3000\uff09\uff3d\u3001]|&| )";
		Pattern pattern = Pattern.compile(ptn);
		Matcher matcher = pattern.matcher(path);
		return matcher.find();
	}

	public static String removeATag(String text) {
		// The first pass replaces each anchor that has a double-quoted href with that href, so <a
		// href="x">y</a> becomes "x". The second pass replaces the anchors left over with their
		// label, and the third unwraps CDATA sections to their content.
		String ptn = "<a\\s[^<]*?href=\"([^\"]*)[^<]+</a>";
		Pattern pattern = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(text);
		String text1 = matcher.replaceAll("$1");
		String ptn1 = "<a\\s[^>]+>([^<]+)</a>";
		Pattern pattern1 = Pattern.compile(ptn1, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher1 = pattern1.matcher(text1);
		String text2 = matcher1.replaceAll("$1");

		String ptn2 = "<!\\[CDATA\\[([^\\]]*)\\]\\]>";
		Pattern pattern2 = Pattern.compile(ptn2, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher2 = pattern2.matcher(text2);
		String text3 = matcher2.replaceAll("$1");
		return modifyCDATA(text3);
	}

	// aタグを除去する。ラベルとhrefが同じならhrefだけを残し、
	// 異なれば「ラベル」（href）の形に書き換える。
	public static String rewriteAndRemoveATag(String html) {
		// Group 1 is the text before the anchor, group 2 the href in either kind of quote, and
		// group 3 the label.
		String ptn = "([\\s\\S]*?)<a\\s[^>?]*href\\s*=\\s*[\"\']([^\"\']*)[\"\'][^>]*>([^<]*)</a>";
		Pattern pattern = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		String rewrittenHtml = "";
		while (true) {
			Matcher matcher = pattern.matcher(html);
			if (!matcher.find()) {
				rewrittenHtml += html;
				return modifyCDATA(rewrittenHtml);
			}
			String matchedText = matcher.group(0);
			String preText = matcher.group(1);
			String href = matcher.group(2);
			String label = matcher.group(3);
			// The lazy group 1 lets find() succeed from position 0, so the length of the whole
			// match is exactly the prefix that has been consumed.
			int pos = matchedText.length();
			html = html.substring(pos);
			if (href.equals(label)) {
				// For example, <a href="x">x</a> becomes " x ".
				rewrittenHtml += preText + " " + href + " ";
				continue;

			}
			// For example, <a href="u">Home</a> becomes 「Home」（u）.
			rewrittenHtml += preText + "「" + label + "」（" + href + "）";
		}
	}

	private static String modifyCDATA(String html) {
		// The marker can be serialized with a raw U+00A0 or with &nbsp; inside it, so both escaped
		// forms are turned back into &nbsp;.
		html=html.replaceAll("&lt;!\\[CDATA\\[\\u00A0\\]\\]&gt;", "\\&nbsp;");
		return html.replaceAll("&lt;!\\[CDATA\\[&nbsp;]\\]&gt;", "\\&nbsp;");
	}
}
