/*
 * Opens print previews of a whole document and of one topic's family, and reads the text of the
 * solDocumentForPrint element through printText to check what the preview holds. Both tests wait
 * for ctrl.printPreviewer to become non-null after the menu, and null again after 戻る (back),
 * before they read anything; the second test also exports from inside the preview.
 */
package sol.model.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.app.SolController;

class PrintPreviewTest {
	@TempDir
	Path dir;

	private String printText(SolController ctrl) {
		return call(() -> ctrl.solDoc.getElementById("solDocumentForPrint").getTextContent());
	}

	@Test
	void previewOfAllPageSetupPrintAndReturn() throws Exception {
		SolController ctrl = start(writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:第一章", "2:本文です。", "1:第二章",
				"2:終わりです。", "2:続きです。", "3:項目一", "3:項目二"));
		Stage main = call(() -> ctrl.docApp.view.stage);
		menu(ctrl, "印刷プレビュー");
		waitUntil(() -> ctrl.printPreviewer != null);
		String text = printText(ctrl);
		// Any numeral may stand before '．', so only the full-width stop and the order are checked.
		assertTrue(text.indexOf("．第一章") < text.indexOf("本文です。") && text.indexOf("本文です。") < text.indexOf("．第二章"), text);
		// 本文の組の下の題の組は、明朝の番号にしない
		assertTrue(text.contains("　１）項目一") && text.contains("　２）項目二"), text);
		assertTrue(call(() -> ctrl.getBlockManager().printPreviewing()));
		// プリンタのない環境ではコード自身のアラートになる
		click(main, "ページ設定");
		assertTrue(answer(ButtonType.OK).contains("printerJob is null"));
		click(main, "印刷");
		assertTrue(answer(ButtonType.OK).contains("printerJob is null"));
		click(main, "戻る");
		waitUntil(() -> ctrl.printPreviewer == null);
		// Leaving the preview empties the print element and clears the previewing flag.
		assertEquals("", printText(ctrl));
		assertFalse(call(() -> ctrl.getBlockManager().printPreviewing()));
		close(ctrl);
	}

	@Test
	void previewOfFamilyExportedToClipboard() throws Exception {
		SolController ctrl = start("-topic", "第二章", writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:第一章", "2:本文です。", "1:第二章", "2:終わりです。"));
		Stage main = call(() -> ctrl.docApp.view.stage);
		menu(ctrl, "このトピック以下の印刷プレビュー");
		waitUntil(() -> ctrl.printPreviewer != null);
		// With 第二章 selected, 第一章 lies outside the previewed family.
		assertFalse(printText(ctrl).contains("第一章"));
		// The preview's own export button opens the word-processor HTML dialog directly, with no
		// format list.
		click(main, "エキスポート");
		Stage dlg = window("ワープロ向けHTMLのエキスポート");
		run(() -> ((RadioButton) node(dlg, "#toClipboardBtn")).setSelected(true));
		click(dlg, "OK");
		assertEquals("対象をクリップボードにコピーしました。", answer(ButtonType.OK));
		String html = call(() -> Clipboard.getSystemClipboard().getHtml());
		assertTrue(html.contains("第二章") && html.contains("終わりです。") && !html.contains("第一章"), html);
		// エキスポートしてもプレビューは残る
		assertTrue(printText(ctrl).contains("終わりです。"));
		click(main, "戻る");
		waitUntil(() -> ctrl.printPreviewer == null);
		close(ctrl);
	}
}
