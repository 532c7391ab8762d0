/*
 * Marks the current text selection in the selected block's body by letting the OS copy it,
 * wrapping the copied HTML in a span with class "selection", and pasting that back over the
 * selection. setSelectedTag registers this manager on the controller and fires Ctrl+C. doAfterCopy
 * then rewrites the clipboard and chains Platform.runLater steps that paste the marked HTML and
 * finally run doAfterPasteSelectionMark, which trims the mark's surroundings and notifies the
 * SelectionUser. Every later call finds the mark again through getSelectionMark, in whichever
 * block is selected at that moment, and close removes the mark.
 */
package sol.model.utility;

import javafx.application.Platform;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.SolBody;
import sol.model.clipboard.CopiedContent;
import sol.model.clipboard.SolClipboard;

// 文字列選択用
public class SelectionManager {

	/**
	 * Gates showDebugText and showDebugInfo, which otherwise pop up alerts showing the block's
	 * HTML.
	 */
	public static boolean useDebug = false;

	private final SolController ctrl;
	private final SelectionUser selectionUser;
	/**
	 * Tag name of the mark; getSelectionMark, unwrapAll and unwrapSimpleCoverSpan all match on it.
	 */
	private final String markTagName = "span";

	public SelectionManager(SolController _ctrl, SelectionUser _selectionUser) {
		ctrl = _ctrl;
		selectionUser = _selectionUser;
	}

	// 動作順：
	// コピー前の処理 (*)
	//   ↓ctrl+c
	// doAfterCopy
	//   ↓paste HTML
	// doAfterPasteSelectionMark
	//   ↓
	// コピー後の処理 (*)

	// コピー前の処理
	public void setSelectedTag() {

		showDebugInfo("コピー前");

		ctrl.selectionManager = this; // コピーの処理はOSに任せる
		ctrl.fireCtrlCKeyEvent();
	}

	// ctrl+c実行後に呼ばれる
	public void doAfterCopy() {

		SolClipboard cb = new SolClipboard(ctrl);
		CopiedContent copiedContent = cb.getCopiedContent();
		// Empty HTML means nothing was copied, so the error is reported and no paste is started.
		if (copiedContent.html.isEmpty()) {
			selectionUser.noticeError("選択文字列がありません。");
			return;
		}

		String targetHtml = copiedContent.html;
		// Newlines go on both sides of the span; a br, newline or nbsp left next to it after
		// pasting is trimmed by removeBadBlankOrCrAroundElementEx.
		String html = "\n<" + markTagName + " class=\"selection\">" +
			targetHtml + "</" + markTagName + ">\n" ;
		showDebugText("ペーストする文字列：" + html);

		// clipboardにコピーした後マークタグ付文字列をペーストする
		copiedContent.html = html;

		// Each step is queued on the FX application thread, and the configured sleeps block that
		// thread so the clipboard write, then the paste, can take effect before the next step
		// runs.
		Platform.runLater(() -> {

			try {
				copiedContent.resetContent();
			} catch (Exception e) {
				// A failed reset only shows an alert; the paste and the mark lookup still run.
				ctrl.appDlg.showAlert("Error on SelectionHandler.doAfterCopy(). message = " + e.getMessage());
			}

			try {
				Thread.sleep(ctrl.getConfig().getInt("delay-for-paste2"));
			} catch (InterruptedException e) {
			}

			Platform.runLater(() -> {

				ctrl.fireCtrlVKeyEvent("directPaste");

				try {
					Thread.sleep(ctrl.getConfig().getInt("delay-for-paste3"));
				} catch (InterruptedException e) {
				}

				Platform.runLater(() -> {

					// test
					showDebugInfo("マークペースト後");

					// マークタグ削除
					doAfterPasteSelectionMark();
				});	
			});
		});
	}

	/**
	 * If no mark is found, the user gets an error and its doAfterPasteSelectionMark is not called.
	 */
	private void doAfterPasteSelectionMark() {

		ElementEx markEx = getSelectionMark();
		if (markEx == null) {
			selectionUser.noticeError("選択文字列が見つかりません。");
			return;
		}

		removeBadBlankOrCrAroundElementEx(markEx);
		markEx.unwrapAll(markTagName);
		selectionUser.doAfterPasteSelectionMark();
	}

	/**
	 * The whole class attribute is replaced; since the mark is looked up by class "selection",
	 * dropping that class makes later lookups, close included, find nothing.
	 */
	public void resetClassOfMarkTag(String newClasses) {
		ElementEx markEx = getSelectionMark();
		if (markEx == null) {
			return;
		}
		markEx.element.setAttribute("class", newClasses);
	}

	public void close() {

		// test
		showDebugInfo("マーク削除前");

		unwrapSelectionMark();

		// test
		showDebugInfo("マーク削除後");
	}

	private void unwrapSelectionMark() {

		ElementEx markEx = getSelectionMark();
		if (markEx == null) {
			return;
		}

		// The following element is read while the mark is still in place.
		ElementEx nextEx = markEx.next();
		markEx.unwrap();
		if (nextEx == null) {
			return;
		}

		if (nextEx.element.getTagName().toUpperCase().equals("BR")) {
			// マークの直後に残るbrが邪魔なので削除
			nextEx.delete();
		}
	}

	private ElementEx getSelectionMark() {

		SolBlock targetBlock = ctrl.solDoc.blockMgr.selectedBlock;
		SolBody solBody = targetBlock.getSolBody();
		return solBody.getFirstElementExWithClass(markTagName, "selection");
	}

	private SolBlock getTargetBlock() {
		return ctrl.solDoc.blockMgr.selectedBlock;
	}

	// ペーストされたマークタグの前後に付く余計なbr、改行(\n)、nbspを1つずつ取り除く
	private void removeBadBlankOrCrAroundElementEx(ElementEx elementEx) {

		if (elementEx == null) {
			return;
		}

		// 後方
		Node node = elementEx.element.getNextSibling();
		if (node != null) {

			if (node.getNodeName().equalsIgnoreCase("br")) {
				Node parent = node.getParentNode();
				parent.removeChild(node);
			} else if (node.getNodeName().equalsIgnoreCase("#text")) {
				String text = node.getTextContent();
				// Assumes a non-empty text node; an empty one would make substring(0, 1) throw.
				// Code point 160 is the no-break space (&nbsp;), removed in preference to a
				// newline, and at most one character is removed.
				String first = text.substring(0, 1);
				if (first.codePointAt(0) == 160) {
					text = text.substring(1);
					node.setTextContent(text);
				} else if (text.startsWith("\n")) {
					text = text.substring(1);
					node.setTextContent(text);
				}
			}
		}

		// 前方
		node = elementEx.element.getPreviousSibling();
		// Mirror of the check above, applied to the last character of the preceding node.
		if (node != null) {

			if (node.getNodeName().equalsIgnoreCase("br")) {
				Node parent = node.getParentNode();
				parent.removeChild(node);
			} else if (node.getNodeName().equalsIgnoreCase("#text")) {
				String text = node.getTextContent();
				String last = text.substring(text.length() - 1);
				if (last.codePointAt(0) == 160) {
					text = text.substring(0, text.length() - 1);
					node.setTextContent(text);
				} else if (text.endsWith("\n")) {
					text = text.substring(0, text.length() - 1);
					node.setTextContent(text);
				}
			}
		}
	}

	// マークタグだけを囲む親spanを外す
	public void unwrapSimpleCoverSpan() {
		ElementEx markEx = getSelectionMark();
		if (markEx == null) {
			return;
		}
		unwrapSimpleCoverSpan(markEx);
	}

	private void unwrapSimpleCoverSpan(ElementEx elementEx) {

		ElementEx parentEx = elementEx.getParentEx();

		if (!parentEx.hasTag(markTagName)) {
			return;
		}

		// 親要素の直下が子の１つだけの場合
		NodeList childNodes = parentEx.element.getChildNodes();
		// Any whitespace text node beside the mark counts as a child, so in that case the parent
		// span stays.
		if (childNodes.getLength() != 1) {
			return;
		}

		parentEx.unwrap();
	}

	private void showDebugText(String text) {

		if (!useDebug) {
			return;
		}
		ctrl.appDlg.showAlert(text);
	}

	private void showDebugInfo(String title) {

		if (!useDebug) {
			return;
		}

		SolBlock block = getTargetBlock();
		ElementEx solBody = block.getSolBody();
		String html = JsoupHandler.getInnerHtml(solBody.element);
		String message = title + " のSolBodyの内容＝\n" + html;
		ctrl.appDlg.showAlert(message);
	}
}
