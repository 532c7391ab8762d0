/*
 * Exports the content under a target element as a standalone HTML page. execute looks up the
 * target by id and calls the inherited export, and by default removes the target's children
 * afterwards. getTargetText wraps the target's inner HTML in a page whose head holds the title,
 * the common and selected style sheets and any additional header content. Style selectors are
 * rewritten to apply only inside the solDocumentForOutput wrapper div. Subclasses add scripts and
 * body content through the two hook methods.
 */
package sol.model.output;

import java.io.IOException;

import javafx.stage.Stage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sol.app.SolController;
import sol.config.CssInfo;
import sol.config.CssProvider;
import sol.model.ElementEx;
import sol.model.SolIOException;
import sol.model.utility.JsoupHandler;

public class HtmlExporter extends TextExporter {

// ***** fields *****

	protected final CssInfo cssInfo;
	protected ElementEx targetRootEx;
	protected String rootElementIdForOutput = "solDocumentForOutput";
	protected boolean removeAllFinally = true;

// ***** constructor *****

	public HtmlExporter(SolController _ctrl, Stage _dlgStage, String _outputTarget, CssInfo _cssInfo) {
		super(_ctrl, _dlgStage, _outputTarget);
		cssInfo = _cssInfo;
	}

// ***** program by template *****

	public void setRootElementIdForOutput(String id) {
		rootElementIdForOutput = id;
	}

	// 最後に targetRootEx の子ノードを削除する
	public void setRemoveAllFinally(boolean removeAll) {
		removeAllFinally = removeAll;
	}

	@Override
	public void execute() {

		targetRootEx = new ElementEx(ctrl, ctrl.solDoc.getElementById(rootElementIdForOutput));
		export();
		// Clearing runs after export, so the generated elements stay in the document only if
		// setRemoveAllFinally(false) was called first.
		if (removeAllFinally) {
			targetRootEx.removeAllChildNodes();
		}
	}

// ***** top process *****

	@Override
	protected String getTargetText() {
		String bodyHtml = JsoupHandler.getInnerHtml(targetRootEx.element);
		String html = "<!DOCTYPE html>\n<html lang=\"ja\">\n<head>\n"
				+ "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n";
		// title
		String title = ctrl.getBlockManager().getTitle();
		// An empty title leaves the title element out.
		if (!title.isEmpty()) { html += "<title>" + title + "</title>\n"; }
		// styles
		try {
			// Both additions share one try block, so a style sheet that fails to load also skips
			// the additional header. An alert is shown, and the page is still produced without
			// them.
			html += getStyleHtml();
			// additional (script etc.)
			html += getAdditionalHeaderHtml();
		} catch (SolIOException | IOException e) {
			ctrl.appDlg.showAlert("スタイルシートの読み込みに失敗しました。");
		}
		html += "</head>\n<body>\n";

		// main body [and toggle button]
		html += "<div id=\"solDocumentForOutput\">\n";
		try {
			html += getAdditionalBodyHtml();
		} catch (SolIOException | IOException e) {
			ctrl.appDlg.showAlert("追加HTMLの読み込みに失敗しました。");
		}
		// add bodyHtml
		html += bodyHtml;
		html += "\n</div>\n</body>\n</html>";
		return html;
	}

// ***** support *****

	// common.css, styleName.css をセットする
	protected String getStyleHtml() throws SolIOException, IOException {
		String commonCssText = CssProvider.getCssTask("common").getCurrentCssText(ctrl);
		String styleSheetText = cssInfo.getStyleSheetText(ctrl);
		// プレフィックス追加
		commonCssText = addPrefixToCss(commonCssText);
		styleSheetText = addPrefixToCss(styleSheetText);
		// HTMLに反映
		String html = "<style>\n" + commonCssText + "\n</style>\n";
		html += "<style>\n" + styleSheetText + "\n</style>\n";
		return html;
	}

	protected ElementEx createElementEx(String tag) {
		Document domDoc = ctrl.solDoc.getDomDocument();
		Element elm = domDoc.createElement(tag);
		return new ElementEx(ctrl, elm);
	}

	protected String getAdditionalHeaderHtml() throws SolIOException, IOException {
		// スクリプト読み込み、スタイルタグ追加など
		return "";
	}

	protected String getAdditionalBodyHtml() throws SolIOException, IOException {
		// 【開閉ボタン】など
		return "";
	}

	// CSSテキストにIDプレフィックスを追加する
	protected String addPrefixToCss(String cssText) {
		// Rewrites line by line, and only on lines that hold selectors: a line with an opening
		// brace, or one ending with a comma as in a selector list spread over lines. Example: "h1,
		// p {" becomes "div#solDocumentForOutput h1, div#solDocumentForOutput p {", and "body {"
		// becomes "div#solDocumentForOutput {".
		final String PREFIX = "div#solDocumentForOutput ";
		StringBuilder sb = new StringBuilder();
		// 行単位での処理
		String[] lines = cssText.split("\n");
		for (String line : lines) {

			String trimmed = line.trim();
			if (trimmed.isEmpty()) {
				// 空行
				sb.append(line).append("\n");
				continue;
			}
			// A line starting with * is taken as part of a block comment and copied unchanged.
			if (trimmed.startsWith("/*") || trimmed.startsWith("*") || trimmed.startsWith("//")) {
				// コメント行はそのまま
				sb.append(line).append("\n");
				continue;
			}
			// Only the at-rule line itself is passed through; selectors inside an @media block are
			// still prefixed on the following lines.
			if (trimmed.startsWith("@charset") || trimmed.startsWith("@import") || trimmed.startsWith("@media")) {
				// 内包 block の先頭行も対象外
				sb.append(line).append("\n");
				continue;
			}
			int braceIndex = line.indexOf("{");
			boolean lastComma = line.trim().endsWith(",");
			if (braceIndex == -1 && !lastComma) {
				// スタイル指定中の行
				sb.append(line).append("\n");
				continue;
			}

			String selectorPart = line;
			// A line reaching here without a brace ends with a comma that split drops, so rest
			// puts it back. "h1," becomes "div#solDocumentForOutput h1 ,".
			String rest = ",";
			// When the brace is at index 0 the selector part is empty, so the brace line is written
			// unchanged after a space.
			if (braceIndex >= 0) {
				selectorPart = line.substring(0, braceIndex).trim();
				rest = line.substring(braceIndex);
			}
			String[] selectors = selectorPart.split(",");
			StringBuilder newSelectorPart = new StringBuilder();
			for (int i = 0; i < selectors.length; ++i) {
				String sel = selectors[i].trim();
				switch (sel) {
					// Selectors that already name the wrapper, and empty pieces, are kept without
					// a prefix.
					case "div#solDocumentForOutput": case "#solDocumentForOutput": case "":
						// プレフィックスなし
						break;
					case "html": case "body":
						// ルート要素は固定セレクタで対応
						sel = "div#solDocumentForOutput";
						break;
					default:
						sel = PREFIX + sel;
				}
				if (i > 0) { newSelectorPart.append(", "); }
				newSelectorPart.append(sel);
			}
			// When a brace is present the selector part was trimmed, so the rewritten line loses
			// its leading indentation.
			sb.append(newSelectorPart).append(" ").append(rest).append("\n");
		}
		return sb.toString();
	}

}
