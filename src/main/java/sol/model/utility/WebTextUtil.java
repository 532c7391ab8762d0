/*
 * Static string helpers for HTML shown as web text. The two jsoup sanitizers first strip links and
 * then clean against a safelist. sanitize varies that safelist by option flags, while
 * sanitizeForHtmlToSol always keeps img with src. The remaining methods escape and unescape
 * special characters, normalise spaces, detect img and table markup, and compare CSS class
 * strings. hasTableHtml runs its input through amendExcelTableHtml first, so rows that begin with
 * col tags but have no table wrapper still count.
 */
package sol.model.utility;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

import sol.utility.TextUtil;

public class WebTextUtil {

	// 文字列処理

	// WebTextとしてのサニタイズ
	public static String sanitize(String text, String option) {

		// 先頭が絵文字の場合はnbspと半角スペースを全角スペースにする
		if (startsWithEmoji(text)) {
			// Runs before cleaning; turns both nbsp and ordinary spaces into U+3000 across the
			// whole text, not only beside the emoji, but leaves the spaces inside tags.
			text = text
				.replace("\u00A0", "\u3000")
				.replaceAll(" (?![^<>]*>)", "\u3000");
		}

		// リンク無効化
		String linkFreeText = LinkStringFinder.removeATag(text);

		// whitelist
		Safelist safelist = Safelist.simpleText();
		// Safelist.simpleText starts with only b, em, i, strong and u; the tags added here extend
		// it.
		safelist.addTags("br", "div", "p", "span", "table", "thead", "tbody", "th", "tr", "td", "colgroup", "col", "ul", "ol", "li");

		// Options are substring checks: "exclImg" removes img entirely and outranks "inclImgSrc",
		// so "exclImg inclImgSrc" keeps no images.
		boolean inclImg = !option.contains("exclImg");
		if (inclImg) {
			safelist.addTags("img");
			safelist.addAttributes("img", "id", "class", "alt", "width", "height", "data-img-id", "align", "hspace", "vspace");
			if (option.contains("inclImgSrc")) {
				safelist.addAttributes("img", "src");
			}
		}
		safelist.addAttributes("div", "class", "style");
		safelist.addAttributes("span", "id", "class", "style");
		safelist.addAttributes("p", "style");
		safelist.addAttributes("br", "style");

		// table
		safelist.addAttributes("table", "style", "cellspacing", "width", "border", "cellpadding", "align", "hspace", "vspace");
		safelist.addAttributes("thead", "style");
		safelist.addAttributes("tbody", "style");
		safelist.addAttributes("tr", "style");
		safelist.addAttributes("th", "style", "colspan", "rowspan");
		safelist.addAttributes("td", "style", "colspan", "rowspan");
		safelist.addAttributes("col", "style");

		// list
		safelist.addAttributes("ol", "type");

		return Jsoup.clean(linkFreeText, safelist);
	}

	// HTML=>SOL変換時のサニタイズ
	public static String sanitizeForHtmlToSol(String text) {

		// リンク処理
		String linkFreeText = LinkStringFinder.rewriteAndRemoveATag(text);

		// whitelist
		Safelist safelist = Safelist.simpleText();
		// Unlike sanitize, img and its src are always kept, span has no id, and p and br keep no
		// style.
		safelist.addTags("br", "div", "span", "p",
				"table", "thead", "tbody", "th", "tr", "td", "colgroup", "col",
				"ul", "ol", "li",
				"img");
		safelist.addAttributes("div", "class", "style");
		safelist.addAttributes("span", "class", "style");
		safelist.addAttributes("img", "id", "class", "alt", "src", "width", "height", "data-img-id", "align", "hspace", "vspace");

		// table
		safelist.addAttributes("table", "style", "cellspacing", "width", "border", "cellpadding", "align", "hspace", "vspace");
		safelist.addAttributes("thead", "style");
		safelist.addAttributes("tbody", "style");
		safelist.addAttributes("tr", "style");
		safelist.addAttributes("th", "style", "colspan", "rowspan");
		safelist.addAttributes("td", "style", "colspan", "rowspan");
		safelist.addAttributes("col", "style");

		// list
		safelist.addAttributes("ol", "type");

		return Jsoup.clean(linkFreeText, safelist);
	}

	// escape HTML special chars
	// except "excludes" chars
	public static String escapeHtmlSpecialChars(String text, String excludes) {

		if (TextUtil.isEmpty(text)) {
			return "";
		}

		// The & step runs first so the &nbsp; added below for spaces and tabs is not escaped
		// again; known entities are skipped, so "a & &lt;" becomes "a &amp; &lt;".
		if (!excludes.contains("&")) {
			// escaped char以外の&は&amp;へ
			text = text.replaceAll("&(?!amp;|quot;|#039;|lt;|gt;|nbsp;)", "&amp;");
		}

		if (!excludes.contains("<")) {
			text = text.replaceAll("<", "&lt;");
		}

		if (!excludes.contains(">")) {
			text = text.replaceAll(">", "&gt;");
		}

		if (!excludes.contains(" ")) {
			// 連続する半角スペースを nbsp; にする
			text = text.replaceAll("  ", " &nbsp;");
		}

		if (!excludes.contains("\"")) {
			text = text.replaceAll("\"", "&quot;");
		}

		if (!excludes.contains("\t")) {
			// A tab expands to four visible spaces by alternating a normal space with &nbsp;.
			text = text.replaceAll("\t", " &nbsp; &nbsp;");
		}

		if (!excludes.contains("'")) {
			text = text.replaceAll("'", "&#039;");
		}

		return text;
	}

	// resume HTML special chars エスケープされた文字を元に戻す
	public static String resumeHtmlSpecialChars(String text) {

		if (TextUtil.isEmpty(text)) {
			return "";
		}

		text = text.replaceAll("&lt;", "<");
		text = text.replaceAll("&gt;", ">");
		// A tab escaped as " &nbsp; &nbsp;" comes back as four spaces, not as a tab.
		text = text.replaceAll("&nbsp;", " ");
		text = text.replaceAll("&quot;", "\"");
		text = text.replaceAll("&#039;", "'");
		// &amp; is decoded last so "&amp;lt;" becomes "&lt;" and is not decoded a second time into
		// "<".
		text = text.replaceAll("&amp;", "&");
		return text;
	}

	// 制御文字、nbsp、全角スペースを ' ' に変換する
	public static String nbspToSp(String text) {
		// Works per UTF-16 char, so \n and \t become spaces while the surrogate halves of emoji
		// are left alone.
		char[] chs = text.toCharArray();
		for (int i = 0; i < chs.length; i++) {
			if (chs[i] < 0x20 || chs[i] == 0xA0 || chs[i] == 0x3000) {
				chs[i] = ' ';
			}
		}
		return String.valueOf(chs);
	}

	// 文字列中に<img>タグが存在するかを返す
	public static boolean hasImgHtml(String html) {

		// Needs whitespace after img, so a bare "<img>" is not detected.
		String ptn = "<img\\s[^>]+>";
		Pattern pattern = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(html);
		return matcher.find();
	}

	// 文字列中に<table>タグが存在するかを返す
	public static boolean hasTableHtml(String html) {

		// 事前修正が必要
		html = amendExcelTableHtml(html);

		// Matches lazily up to the first </table>; an opening tag with no closing tag gives false.
		String ptn = "(<table>|<table\\s[^>]+>)[\\s\\S]+?<\\/table>";
		Pattern pattern = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(html);
		return matcher.find();
	}

	// <col で始まり </tr> で終わる<table>なしのテーブル文字列を<table>でくくる
	public static String amendExcelTableHtml(String html) {

		// 前後のトリミング
		String trimmed = html.trim();

		// 始まり
		if (!trimmed.startsWith("<col ")) {
			// Both checks use the trimmed text, but a non-match returns the input untrimmed; "
			// <col width=5><tr><td>1</td></tr>\n" becomes "<table><col
			// width=5><tr><td>1</td></tr></table>".
			return html;
		}

		// 終わり部分
		if (!trimmed.endsWith("</tr>")) {
			return html;
		}

		// 適切にくくる
		return "<table>" + trimmed + "</table>";
	}

	// css class文字列比較　「selected」はスルー
	public static boolean areDifferentCssClassStrings(String cStr1, String cStr2) {

		if (cStr1 == null) {
			cStr1 = "";
		}

		if (cStr2 == null) {
			cStr2 = "";
		}

		String[] cssClasses1 = cStr1.split(" ");
		String[] cssClasses2 = cStr2.split(" ");

		// 短い配列側をcssClassListに格納
		LinkedList<String> cssClassList;
		// The longer array is scanned for classes the shorter one lacks; on equal counts the first
		// string is scanned, so "a selected" against "selected a" gives false.
		if (cssClasses1.length < cssClasses2.length) {
			cssClassList = new LinkedList<String>(Arrays.asList(cssClasses1));
			cssClasses1 = cssClasses2;
		} else {
			cssClassList = new LinkedList<String>(Arrays.asList(cssClasses2));
		}

		// "".split(" ") yields one empty string, so this line is reached only when both strings
		// are nothing but spaces.
		if (cssClasses1.length == 0) {
			return false;
		}

		for (String className : cssClasses1) {

			if (cssClassList.contains(className)) {
				continue;
			}

			if (className.equals("selected")) {
				continue;
			}

			if (className.equals("")) {
				continue;
			}

			return true;
		}
		return false;
	}

	// 先頭が絵文字か判定
	// UTF-8で先頭2バイトが F0 9F なら絵文字とみなす
	static boolean startsWithEmoji(String s) {
		// Lead byte F0 followed by 9F covers exactly the code points U+1F000 to U+1FFFF; a string
		// that encodes to fewer than two bytes is rejected by the length check.
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		if (bytes.length < 2) {
			return false;
		}
		return (bytes[0] & 0xFF) == 0xF0 &&
		       (bytes[1] & 0xFF) == 0x9F;
	}
}
