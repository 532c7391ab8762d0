/*
 * Moves editor content to and from the system clipboard. Copy methods build one ClipboardContent
 * that can hold a private text/x-sol5 flavor, HTML, plain text and embedded image flavors, and
 * pass it to setClipboardContent. Paste starts with getClipType, which ranks the flavors on offer
 * into a type string. getText or prePasteOnBody then read the matching data and turn HTML into
 * heading markup, table markup or image tags, with an empty div line after the fragment.
 */
package sol.model.clipboard;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;

import org.w3c.dom.Element;

import sol.app.App;
import sol.app.SolController;
import sol.model.text.HTagHtmlToSolText;
import sol.model.text.HeaderDivHtmlToSolText;
import sol.model.text.HtmlToSolText;
import sol.model.text.MarkdownText;
import sol.model.text.OpmlText;
import sol.model.text.SolText;
import sol.model.utility.ImageUtil;
import sol.model.utility.JsoupHandler;
import sol.model.utility.WebTextUtil;
import sol.utility.TextUtil;

public class SolClipboard {

	/**
	 * Gives access to the alert dialog and the configuration; CopiedContent also reaches the
	 * dialog through this field.
	 */
	public final SolController ctrl;

	private final boolean showClipTypes = false;

	public SolClipboard(SolController ctrl) {
		this.ctrl = ctrl;
	}

	/**
	 * Reads text and HTML only to print them when show-debug-info is on; the clipboard is left
	 * unchanged.
	 */
	public static void checkContent() {

		String text = "";
		String html = "";

		Clipboard clipboard = Clipboard.getSystemClipboard();

		if (clipboard.hasString()) {
			text = clipboard.getString();
		}
		if (clipboard.hasHtml()) {
			html = clipboard.getHtml();
		}

		if (App.config.getBool("show-debug-info")) {
			System.out.println("cb text = " + text);
		System.out.println("cb html = " + html);
		}
	}


	/*****************************************************************
	 * copy, cut (データ種別ごとの個別処理)
	 */

	/**
	 * Sol5テキスト(＋各種テキスト)をクリップボードに設定
	 * @param solText
	 * @param text
	 * @param html
	 * @throws Exception
	 */
	public void copySolText(String solText, String text, String html) throws Exception {

		DataFormat fmt = sol5DataFormat();

		ClipboardContent content = new ClipboardContent();
		// The private format lets getClipType() recognise our own copy before it looks at the
		// HTML.
		// 文字列のままではオブジェクトとして直列化され、ほかのプロセスで読めないので、UTF-8 のバイト列で置く
		content.put(fmt, ByteBuffer.wrap(solText.getBytes(StandardCharsets.UTF_8)));
		// The HTML goes through setTargetHtmlToContent so that an embedded base64 image is also
		// offered as a bitmap or SVG flavor.
		setTargetHtmlToContent(content, TextUtil.removeNullChar(html));
		content.putString(TextUtil.removeNullChar(text));

		setClipboardContent(content);
	}

	/**
	 * HTML（画像あり）をcontentにセットする
	 *
	 * @param content
	 * @param html
	 * @throws Exception
	 */
	private void setTargetHtmlToContent(ClipboardContent content, String html) throws Exception {

		// Without an img element the HTML is put as it is and nothing is decoded.
		if (WebTextUtil.hasImgHtml(html) == false) {
			content.putHtml(html);
			return;
		}

		// Invalid base64 makes this throw, and the exception reaches the caller:
		// copyTargetElementFromDom catches it, and copySolText declares it.
		ImageTagData imageTagData = getImageFromHtml(html);

		if (imageTagData != null) {
			if (imageTagData.image != null) {
				content.putImage(imageTagData.image);
			}
			if (imageTagData.svgXml != null) {
				DataFormat fmt = svgDataFormat();
				byte[] bytes = imageTagData.svgXml.getBytes(StandardCharsets.UTF_8);
				ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
				content.put(fmt, byteBuffer);
			}
			content.putHtml(html);
		}
	}

	/**
	 * プレーンテキストをクリップボードに設定
	 */
	public void copyPlainText(String text) {
		ClipboardContent content = new ClipboardContent();
		content.putString(TextUtil.removeNullChar(text));
		setClipboardContent(content);
	}

	/**
	 * HTMLをクリップボードに設定
	 */
	public void copyHtml(String html) {
		ClipboardContent content = new ClipboardContent();
		content.putHtml(TextUtil.removeNullChar(html));
		setClipboardContent(content);
	}

	/**
	 * HTMLをテキストとしてクリップボードに設定
	 */
	public void copyTextAndHtml(String html) {
		ClipboardContent content = new ClipboardContent();
		content.putString(TextUtil.removeNullChar(html));
		content.putHtml(TextUtil.removeNullChar(html));

		setClipboardContent(content);
	}
	/**
	 * content作成後、クリップボードに設定
	 */
	private void setClipboardContent(ClipboardContent content) {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		// setContent replaces every flavor at once, so all flavors of one copy must be in this
		// single content object; a false result is reported as a save failure.
		if (clipboard.setContent(content)) {
			if (App.config.getBool("show-debug-info")) {
				System.out.println("**** clipboard.setContent(content)");
			}
		} else {
			ctrl.appDlg.showAlert("クリップボードへの保存に失敗しました。");
		}
	}



	/*****************************************************************
	 * paste (データ種別ごとの個別処理)
	 */

	/**
	 * クリップボードデータ種別のチェック
	 *
	 * @param allowSimpleHtml
	 * @return ""/"text/x-sol5"/"table"/"html"/"image"/"text/opml"/"html-text"/"text/markdown"/"text/plain"
	 */
	public String getClipType(boolean allowSimpleHtml) {

		Clipboard clipboard = Clipboard.getSystemClipboard();
		DataFormat sol5Fmt = sol5DataFormat();
		// This check comes first, so a copy made by copySolText is recognised by its private
		// flavor even though it also carries HTML and text.
		if (clipboard.hasContent(sol5Fmt)) {
			return "text/x-sol5";
		}
		
		if (clipboard.hasHtml()) {
			String html = clipboard.getHtml();

			// Excelの表形式HTMLとして補正された場合は表として扱う
			String amendedHtml = WebTextUtil.amendExcelTableHtml(html);
			// Any change made by amendExcelTableHtml is taken as the sign of a spreadsheet table,
			// so the HTML goes to the table path.
			if (!amendedHtml.equals(html)) {
				return "table";
			}

			// 画像や表を含むHTMLはHTMLとして扱う
			if (!html.isEmpty()) {
				// With allowSimpleHtml, any non-empty HTML counts as html; otherwise only HTML
				// with an image or a table does, and plain formatted HTML falls through to the
				// checks below.
				if (allowSimpleHtml) {
					return "html";
				} else if (WebTextUtil.hasImgHtml(html)) {
					return "html";
				}
				else if (WebTextUtil.hasTableHtml(html)) {
					return "html";
				}
			}
		}

		DataFormat svgFmt = svgDataFormat();
		DataFormat svg2Fmt = svg2DataFormat();
		// SVG flavors are tried before the generic bitmap, matching the order in
		// getBase64ImageFromClipboard.
		if (clipboard.hasContent(svgFmt)) {
			return "image";
		}
		else if (clipboard.hasContent(svg2Fmt)) {
			return "image";
		}
		else if(clipboard.hasImage()) {
			return "image";
		}
		else if (clipboard.hasString()) {
			String text = clipboard.getString();
			// The text checks run from the most specific to the least: OPML, sol markup, a full
			// html document, Markdown, then plain text as the fallback.
			if (OpmlText.isOpmlText(text)) {
				return "text/opml";
			} else if (SolText.isSolText(text)) {
				return "text/x-sol5";
			} else if (isHtmlText(text)) {
				return "html-text";
			} else if (MarkdownText.isMarkdownText(text)) {
				return "text/markdown";
			} else {
				return "text/plain";
			}
		}

		// no-content
		if (App.config.getBool("show-debug-info")) {
			System.out.println("**** clipboard no-valid-data");
		}
		// An empty string means no usable flavor; getText sends it to its default plain-text
		// branch.
		return "";

	}

	/**
	 * テキストがhtml要素を含むHTML文書かどうか
	 * @param text
	 * @return
	 */
	private boolean isHtmlText(String text) {
		// Needs an html start tag with optional attributes, at least one character, then a closing
		// tag. For example, "<html lang="en"><body>x</body></html>" matches, but "<html></html>"
		// does not because nothing lies between the tags.
		String ptn = "<html(>|\\s[^>]*>)[\\s\\S]+</html>";
		Pattern pattern = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		return matcher.find();
	}		

	/**
	 * クリップボードから取り出せるデータ種別を列挙する
	 * @param clipboard
	 */
	private void showContentTypes(Clipboard clipboard) {

		// content-typeの列挙
		Set<DataFormat> contentTypes = clipboard.getContentTypes();
		// Shows each JavaFX format with its identifiers, then the text, the HTML and the AWT data
		// flavors, each in its own alert.
		String text = "";
		for (DataFormat contentType : contentTypes) {
			text += contentType.toString() + "(" +contentType.getIdentifiers().toString() + ")\n";
		}
		App.showAlert(text);

		// strings
		if (clipboard.hasString()) {
			text = clipboard.getString();
			App.showAlert("text = " + text);
		}

		// html
		if (clipboard.hasHtml()) {
			text = clipboard.getHtml();
			App.showAlert("html = " + text);
		}

		// data Flavors
		java.awt.datatransfer.Clipboard awtClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		text = "";
		for (DataFlavor flavor : awtClipboard.getAvailableDataFlavors()) {
			text += flavor.toString() + "\n";
		}
		App.showAlert(text);
	}

	/**
	 * クリップボード内のHTMLから画像のHTMLのみを取得する
	 * 
	 * @return
	 */
	private String getImageHtmlInClipboard() {
		Clipboard clipboard = Clipboard.getSystemClipboard();

		// HTMLの場合 HTMLデータを取得し、画像要素に絞ってから挿入
		if (!clipboard.hasHtml()) {
			return "";
		}
		String html = clipboard.getHtml();
		// 画像要素のあるHTMLでなければ何もしない
		if (!WebTextUtil.hasImgHtml(html)) {
			return "";
		}
		// Returns only the image markup that JsoupHandler extracts, without the surrounding HTML.
		return JsoupHandler.getImageHtml(html);
	}

	/**
	 * クリップボード内のHTML（無ければ文字列）を取得する
	 * @return
	 */
	public String getHtmlInClipboard() {
		Clipboard clipboard = Clipboard.getSystemClipboard();

		String html = "";
		if (clipboard.hasHtml()) {
			html = clipboard.getHtml();
		} else if (clipboard.hasString()) {
			html = clipboard.getString();
		}
		// Data that is only whitespace counts as nothing, so callers get an empty string instead
		// of blanks.
		if (html.isBlank()) {
			return "";
		}
		return html;
	}

	/**
	 * 改行のためのdiv要素を付加
	 * 
	 * @return
	 */
	public String getHtmlInClipboardWithSp() {
		// The trailing empty div adds a blank line after the pasted fragment; the other WithSp
		// methods append the same marker.
		return getHtmlInClipboard() + "<div><br></div>";
	}

	/**
	 * クリップボード内のHTMLから表のHTMLのみを取得する
	 * 
	 * @return
	 */
	public String getTableHtmlInClipboard() {
		Clipboard clipboard = Clipboard.getSystemClipboard();

		// HTMLデータを取得し、表要素に絞ってから挿入
		String html = "";
		if (clipboard.hasHtml()) {
			html = clipboard.getHtml();
		} else if (clipboard.hasString()) {
			html = clipboard.getString();
		}
		if (html.isBlank()) {
			return "";
		}
		// Amended before the table check, so both the check and the extraction see the corrected
		// spreadsheet HTML.
		html = WebTextUtil.amendExcelTableHtml(html);
		// 表要素のあるHTMLでなければ何もしない
		if (!WebTextUtil.hasTableHtml(html)) {
			return "";
		}
		// Sanitised with the inclImgSrc option before JsoupHandler keeps only the table markup.
		html = WebTextUtil.sanitize(html, "inclImgSrc");
		return JsoupHandler.getTableHtml(html);
	}

	public String getTableHtmlInClipboardWithSp() {
		return getTableHtmlInClipboard() + "<div><br></div>";
	}	

	/**
	 * クリップボード内のHTMLを見出しのマークアップテキストに変換
	 * 
	 * @return
	 */
	public String getSolTextFromHxHtmlInClipboard() {
		Clipboard clipboard = Clipboard.getSystemClipboard();

		String html = "";
		if (clipboard.hasHtml()) {
			html = clipboard.getHtml();
			// Excelの表形式HTMLを補正する
			html = WebTextUtil.amendExcelTableHtml(html);
		} else if (clipboard.hasString()) {
			html = clipboard.getString();
		}
		if (html.isBlank()) {
			return "";
		}

		// HTMLから見出しのマークアップ文字列へ変換
		HtmlToSolText htmlToSolText;
		// Heading tags are tried first; the div-based header converter runs only when
		// HTagHtmlToSolText reports no suitable HTML.
		htmlToSolText = new HTagHtmlToSolText(html);
		if (htmlToSolText.hasSuitableHtml()) {
			return htmlToSolText.getSolText(2);
		}
		htmlToSolText = new HeaderDivHtmlToSolText(html);
		return htmlToSolText.getSolText(2);
	}

	/**
	 * 見出しマークアップ文字列＋SPを返す
	 * 
	 * @return
	 */
	public String getSolTextFromHxHtmlInClipboardWithSp() {
		return getSolTextFromHxHtmlInClipboard() + "<div><br></div>";
	}

	/**
	 * データ種別に応じたテキスト内容を取得
	 */
	public String getText(String clipType) {
		// Maps each getClipType result to its reader. "html" and "html-text" both become heading
		// markup, and an unknown or empty type falls back to plain text.
		switch (clipType) {
		case "text/plain":
			return getPlainText();
		case "html":
		case "html-text":
			return getSolTextFromHxHtmlInClipboardWithSp();
		case "text/x-sol5":
			return getSolText();
		case "text/opml":
			return getOpmlText();
		case "image":
			return getImageHtmlOfClipboardImageWithSp();
		case "table":
			return getTableHtmlInClipboardWithSp();
		default:
			return getPlainText();
		}
	}

	/**
	 * プレーンテキストを取得
	 */
	private String getPlainText() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		String text = clipboard.getString();
		// Plain text passes through normalizeTextSize, so pasted text is cut to the configured
		// limit for one topic.
		return normalizeTextSize(text);
	}

	/**
	 * Sol5テキストを取得
	 */
	private String getSolText() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		DataFormat fmt = sol5DataFormat();
		if (clipboard.hasContent(fmt)) {
			// 置いたプロセスでは copySolText のバイト列のまま、ほかのプロセスでは文字列で返る
			Object content = clipboard.getContent(fmt);
			return (content instanceof ByteBuffer) ? new String(((ByteBuffer) content).array(), StandardCharsets.UTF_8) : (String) content;
		}
		else if (clipboard.hasString()) {
			String text = clipboard.getString();
			if (SolText.isSolText(text)) {
				return text;
			}
		}
		return "";
	}

	/**
	 * opml形式テキストを取得
	 */
	private String getOpmlText() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		if (clipboard.hasString()) {
			String text = clipboard.getString();
			if (OpmlText.isOpmlText(text)) {
				return text;
			}
		}
		return "";
	}

	/**
	 * Sol5テキストクリップボード用のDataFormatを取得
	 * @return
	 */
	private DataFormat sol5DataFormat() {
		// lookupMimeType returns a format already registered in this JVM; JavaFX refuses a second
		// DataFormat for the same MIME type, so a new one is created only on first use.
		DataFormat fmt = DataFormat.lookupMimeType("text/x-sol5");
		if (fmt != null) {
			return fmt;
		}
		return new DataFormat("text/x-sol5");
	}

	/**
	 * SVGクリップボード用のDataFormatを取得
	 *
	 * @return
	 */
	public DataFormat svgDataFormat() {
		// Public because CopiedContent uses it when writing SVG back.
		DataFormat fmt = DataFormat.lookupMimeType("image/svg+xml");
		if (fmt != null) {
			return fmt;
		}
		return new DataFormat("image/svg+xml");
	}

	/**
	 * SVG（image/svg）クリップボード用のDataFormatを取得
	 * @return
	 */
	private DataFormat svg2DataFormat() {
		// A second SVG MIME type; getClipType and getBase64ImageFromClipboard accept either one.
		DataFormat fmt = DataFormat.lookupMimeType("image/svg");
		if (fmt != null) {
			return fmt;
		}
		return new DataFormat("image/svg");
	}

	/**
	 * HTMLを取得
	 */
	public String getHtml() {
		// Falls back to the plain string when there is no HTML flavor, so the result may be plain
		// text.
		Clipboard clipboard = Clipboard.getSystemClipboard();
		if (clipboard.hasHtml()) {
			return clipboard.getHtml();
		} else if (clipboard.hasString()) {
			return clipboard.getString();
		}
		return "";
	}

	/**
	 * この時点ではペーストはせず、ペーストボディ用に前処理を行う
	 *
	 * @return
	 */
	public String prePasteOnBody() {

		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		// allowSimpleHtml is false here, so HTML without images or tables goes to the default
		// branch as text.
		String clipType = getClipType(false);

		switch (clipType) {
		case "html":
		case "html-text": {
			String html = getHtmlInClipboardWithSp();
			html = WebTextUtil.sanitizeForHtmlToSol(html);
			content.putHtml(html);
			break;
		}
		case "image": {
			String html = getImageHtmlOfClipboardImageWithSp();
			content.putHtml(html);
			break;
		}
		case "table": {
			String html = getTableHtmlInClipboardWithSp();
			html = WebTextUtil.amendExcelTableHtml(html);
			content.putHtml(html);
			break;
		}
		default:
			if (clipboard.hasString()) {
				content.putString(clipboard.getString().trim()); // 前後の空白を削除する
			}
			break;
		}

		// Replaces the whole clipboard with just the prepared flavor, so later reads see the
		// sanitised HTML or trimmed text instead of the original data; the type is returned so the
		// caller knows which form was placed.
		clipboard.setContent(content);

		return clipType;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// ★☆画像ペースト処理

	/**
	 * クリップボードに保存されている画像を、Base64文字列化してHTMLイメージ文字列を返す
	 * @return
	 */
	public String getImageHtmlOfClipboardImageWithSp() {

		// Embedded data, either SVG or bitmap, comes first; linked image markup from the HTML is
		// used only when that gives nothing and use-linked-image is enabled.
		String base64Image = getBase64ImageFromClipboard();
		if (! base64Image.isBlank()) {
			return "<img src=\"" + base64Image + "\"><div><br></div>";
		}
		else if (ctrl.getConfig().getBool("use-linked-image")) {
			String imageHtml = getImageHtmlInClipboard();
			if (! imageHtml.isBlank()) {
				return imageHtml + "<div><br></div>";
			}
		}		
		return "";
	}

	/**
	 * クリップボード内の読み込み可能な画像データをBase64文字列化して返す
	 * 画像が無い場合や読み込めない場合はブランクを返す
	 * @return
	 */
	public String getBase64ImageFromClipboard() {
		Clipboard clipboard = Clipboard.getSystemClipboard();

        DataFormat svgFmt = svgDataFormat();
        // An SVG flavor is encoded whole as a data URI; if its buffer has no backing array, the
        // method returns blank and does not try the bitmap path.
        if (clipboard.hasContent(svgFmt)) {
        	ByteBuffer byteBuffer = (ByteBuffer)clipboard.getContent(svgFmt);
        	if (byteBuffer.hasArray()) {
        		String base64ImageStr = Base64.getEncoder().encodeToString(byteBuffer.array());
        		return "data:image/svg+xml;base64," + base64ImageStr;
        	}
        	return "";
        }
        DataFormat svg2Fmt = svg2DataFormat();
        if (clipboard.hasContent(svg2Fmt)) {
        	ByteBuffer byteBuffer = (ByteBuffer)clipboard.getContent(svg2Fmt);
        	if (byteBuffer.hasArray()) {
        		String base64ImageStr = Base64.getEncoder().encodeToString(byteBuffer.array());
        		return "data:image/svg+xml;base64," + base64ImageStr;
        	}
        	return "";
        }

        if (! clipboard.hasImage()) {
			return "";
		}

        // Reached only when there is no SVG flavor but a bitmap is present.
        return getBase64PngImageFromClipboard();
	}

	private String getBase64PngImageFromClipboard() {

		// Get system clipboard (AWT)
		Toolkit kit = Toolkit.getDefaultToolkit();
		java.awt.datatransfer.Clipboard awtClipboard = kit.getSystemClipboard();
		Image image;
		try {
			// The bitmap is read through the AWT clipboard as a java.awt.Image. An unsupported
			// flavor or an I/O error gives blank; otherwise ImageUtil.getImgSrc produces the value
			// that the caller puts into src.
			image = (Image) awtClipboard.getData(DataFlavor.imageFlavor);
		} catch (UnsupportedFlavorException | IOException e) {
			return "";
		}
		return ImageUtil.getImgSrc(image, this.ctrl);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * データ種がテキストの場合にテキストが長すぎないかチェックし必要ならカット
	 * @param text
	 * @return
	 */
	private String normalizeTextSize(String text) {
		// Example: with a limit of 1000 and a text of 1500 characters, the user is told and the
		// first 1000 characters are kept; text at or under the limit comes back unchanged.
		int maxLength = ctrl.getConfig().getInt("max-chars-for-one-topic");
		if (text.length() > maxLength) {
			ctrl.appDlg.showAlert("貼り付けるテキストのサイズが大きいです。文字数＝" + text.length() + "\n" + maxLength + "字に縮めます");
			text = text.substring(0, maxLength);
		}
		return text;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// 図表からのデータ取得対応

	public void copyTargetElementFromDom(Element targetElm) {		
		
		// 外形HTMLを直接利用する
		String html = JsoupHandler.getOuterHtml(targetElm);

		// The outer HTML of the DOM element is copied together with any embedded image flavors
		// that setTargetHtmlToContent adds.
		ClipboardContent content = new ClipboardContent();
		try {
			setTargetHtmlToContent(content, html);
		} catch (Exception e) {
			ctrl.appDlg.showAlert("図表データの取得に失敗しました。");
		}

		setClipboardContent(content);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// 以下、HTML双方向対応用

	/**
	 *【クリップボード退避用】
	 * クリップボードの内容を退避
	 * @return
	 */
	public CopiedContent getCopiedContent() {
		// Snapshot that includes images, so it can be restored later through
		// CopiedContent.resetContent.
		return new CopiedContent(this, "useImageData");
	}

	/**
	 *【クリップボード退避用】
	 * クリップボードの内容を画像データ込みで取得し、クリップボードに設定し直す
	 */
	public void extendHtmlCopy() {

		// Reading and at once writing back adds bitmap or SVG flavors, decoded from the HTML's
		// embedded image, next to the original text and HTML.
		CopiedContent copiedContent = new CopiedContent(this, "useImageData");
		copiedContent.resetContent();
	}


	/**
	 * HTMLに含まれるbase64形式の画像を取得し、画像またはSVGとして返す
	 * @return
	 * @throws Exception 
	 */
	public ImageTagData getImageFromHtml(String html) throws Exception {
		ImageTagData imageTagData = getImageTagBase64FromHtml(html);
		if (imageTagData == null) {
			return null;
		}
		// No img tag, no data URI or an empty payload all give null, so callers treat the HTML as
		// having no embedded image.
		if (imageTagData.base64Data.isBlank()) {
			return null;
		}

		byte[] imageBytes = Base64.getDecoder().decode(imageTagData.base64Data);

		// The svg+xml subtype is kept as UTF-8 text; any other subtype goes to the JavaFX Image
		// decoder.
		if (imageTagData.dataType.equals("svg+xml")) {
			imageTagData.svgXml = new String(imageBytes,"UTF-8");
		} else {
			imageTagData.image = new javafx.scene.image.Image(new ByteArrayInputStream(imageBytes));
		}

		return imageTagData;
	}

	/**
	 * HTMLの文字列からbase64形式の画像の値を取り出す
	 * @param html
	 * @return
	 */
	private ImageTagData getImageTagBase64FromHtml(String html) {
		if (html.equals("")) {
			return null;
		}
		String imgAttrText;
		String ptn;

		// 対象文字列から「<img〜>」のattributeを抜き出す
		ptn = "<img\\s([^>]+)>";
		Pattern pattern1 = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher1 = pattern1.matcher(html);

		// Only the first img tag is examined, and [^>]+ stops at the first '>', so its attribute
		// text ends there.
		if (matcher1.find()) {
			imgAttrText = matcher1.group(1);
		} else {
			return null;
		}

		// img属性の中から「"data:image/(type);base64,(imgData)"」を抜き出す
		String ptn2 = "data:image/([^;]+);base64,([^\"']+)[\"']";
		Pattern pattern2 = Pattern.compile(ptn2, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher2 = pattern2.matcher(imgAttrText);
		
		// Example: for src="data:image/svg+xml;base64,ABC" the subtype is svg+xml and the payload
		// is ABC, with the closing quote ending the match.
		if (matcher2.find()) {
			ImageTagData imageTagData = new ImageTagData();
			imageTagData.dataType = matcher2.group(1);
			imageTagData.base64Data = matcher2.group(2);
			return imageTagData;
		} else {
			return null;
		}
	}

}
