/*
 * Context-menu tests on a document in which A has two children, one with text and an image from
 * the shared PNG and one with a one-cell table, and B follows. A right-button mousedown on a tag,
 * text, image or table opens the matching context menu of the view, an item is fired without
 * waiting, and the result is polled in the DOM. The tests cover body classes, span markup, image
 * alignment and width, resizing by dragging, importing images through the file chooser, and copy,
 * cut, delete and undo on the image and the table. Each test gets a new window and closes it
 * afterwards.
 */
package sol.command.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import sol.app.SolController;

class FormatAndImageTest {
	@TempDir
	Path dir;
	SolController ctrl;

	@BeforeEach
	void open() throws Exception {
		// writeSl5 supplies the PNG for data-img-id image-0.
		ctrl = start("-topic", "A", writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:A", "2:図です。<img data-img-id=\"image-0\">",
				"2:<table><tbody><tr><td>表</td></tr></tbody></table>", "1:B"));
	}

	@AfterEach
	void closeWindow() {
		close(ctrl);
	}

	private String bodyClass(String text) {
		return call(() -> body(ctrl, text).getAttribute("class"));
	}

	private Element img() {
		// Returns the first IMG in the page, or null once none is left, as NodeList.item does when
		// its index is out of range.
		return call(() -> (Element) ctrl.solDoc.getDomDocument().getElementsByTagName("IMG").item(0));
	}

	private String bodyHtml(String text) {
		return call(() -> new sol.model.utility.HtmlReplacer(block(ctrl, text).getSolBody()).getHtml());
	}

	@Test
	void formatWholeTopicFromTagMenu() {
		// Button 2 is the right button; on a tag it opens contextMenuOnTag.
		mouse(ctrl, tag(ctrl, "A"), "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnTag, "赤・太字");
		waitUntil(() -> bodyClass("A").contains("textRed"));
		assertTrue(bodyClass("A").contains("fontBold"));
		// 中央見出しは前の色と配置を外す
		mouse(ctrl, tag(ctrl, "A"), "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnTag, "中央見出し");
		waitUntil(() -> bodyClass("A").contains("textTitle"));
		// The exact class string shows that textRed and fontBold are gone, leaving the base
		// classes, alignCenter and textTitle.
		assertEquals("solBody cf alignCenter textTitle", bodyClass("A"));
	}

	@Test
	void formatSelectionWhileEditing() {
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		key(ctrl, KeyCode.RIGHT, "");
		waitUntil(() -> ctrl.getBlockManager().isEditing());
		// Ctrl+A selects the text being edited before the right click opens contextMenuOnText.
		key(ctrl, KeyCode.A, "ctrl");
		mouse(ctrl, body(ctrl, "B"), "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnText, "青・太字");
		sleep(1500);
		key(ctrl, KeyCode.DIGIT1, "ctrl");
		waitUntil(() -> bodyHtml("B").contains("textBlue"));
		// Formatting a selection puts a span into the body HTML, which is lower-cased before the
		// check.
		assertTrue(bodyHtml("B").toLowerCase().contains("<span"), bodyHtml("B"));
	}

	@Test
	void alignImageCenterThenRight() throws Exception {
		// リンクのある本文でも、配置は図そのものに付く
		close(ctrl);
		// Replaces the default window with a document whose only body holds a URL and an image.
		// @AfterEach later closes this second window.
		ctrl = start(writeSl5(dir.resolve("link.sl5"), "0:文書", "1:https://example.com/ の図<img data-img-id=\"image-0\">"));
		mouse(ctrl, img(), "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnImage, "中央寄せ");
		// Centering is checked on the image's parent element, whose class must be exactly
		// alignCenter.
		waitUntil(() -> "alignCenter".equals(call(() -> ((Element) img().getParentNode()).getAttribute("class"))));
		mouse(ctrl, img(), "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnImage, "右寄せ");
		// Right alignment is set in the img align attribute, and the parent's alignCenter class
		// must then be removed.
		waitUntil(() -> "right".equals(call(() -> img().getAttribute("align"))));
		assertFalse(call(() -> ((Element) img().getParentNode()).getAttribute("class")).contains("alignCenter"));
	}

	@Test
	void setImageWidthThenResizeByDraggingTheFrame() {
		mouse(ctrl, img(), "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnImage, "画像の幅を設定...");
		// answerPrompt waits for the width dialog, enters 50% and presses OK.
		answerPrompt("50%");
		waitUntil(() -> "50%".equals(call(() -> img().getAttribute("width"))));
		mouse(ctrl, img(), "mousedown", 0);
		// A left mousedown on the image wraps it in a parent with class resizeCover, which is the
		// frame the test drags.
		waitUntil(() -> call(() -> ((Element) img().getParentNode()).getAttribute("class")).contains("resizeCover"));
		// 外枠の右下の角を 40px 右下へドラッグする（WebView へのマウスイベント）
		WebView webView = ctrl.docApp.view.webView;
		// The script returns "width,x,y": the frame's width and a point 2 px inside its
		// bottom-right corner, in page coordinates. The split gives rect[0] to rect[2].
		double[] rect = Arrays.stream(call(() -> (String) webView.getEngine().executeScript(
				"(function(){var r=document.querySelector('.resizeCover').getBoundingClientRect();return r.width+','+(r.right-2)+','+(r.bottom-2);})()"))
				.split(",")).mapToDouble(Double::parseDouble).toArray();
		// Presses, drags by (+40, +40) and releases through the WebView, as the user's left button
		// does.
		mouse(ctrl, MouseEvent.MOUSE_PRESSED, rect[1], rect[2]);
		mouse(ctrl, MouseEvent.MOUSE_DRAGGED, rect[1] + 40, rect[2] + 40);
		mouse(ctrl, MouseEvent.MOUSE_RELEASED, rect[1] + 40, rect[2] + 40);
		// 本文のほかの所を押すと、外枠を外して新しい大きさを画像に書く
		mouse(ctrl, body(ctrl, "B"), "mousedown", 0);
		waitUntil(() -> !call(() -> ((Element) img().getParentNode()).getAttribute("class")).contains("resizeCover"));
		// The width must grow by the 40 px of horizontal drag, within 1 px: a 100 px frame gives a
		// width of 140.
		assertEquals(rect[0] + 40, Double.parseDouble(call(() -> img().getAttribute("width"))), 1);
	}

	@Test
	void importImageFile() throws Exception {
		Path png = dir.resolve("red.png");
		// Writes the decoded bytes that follow the comma of the PNG data URL, giving the 4x4 image
		// as a file.
		Files.write(png, Base64.getDecoder().decode(PNG.substring(PNG.indexOf(',') + 1)));
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		// ファイル選択ダイアログの間は FX スレッドが止まるので、キーを送って待たない
		later(() -> ctrl.fireKeyEvent(KeyCode.I, false, true));
		choose("画像の選択", png.toString());
		// Success means one IMG in the selected body, with a PNG data URL as its src.
		waitUntil(() -> call(() -> ctrl.getBlockManager().selectedBlock.getSolBody().element.getElementsByTagName("IMG").getLength()) == 1);
		assertTrue(call(() -> ((Element) ctrl.getBlockManager().selectedBlock.getSolBody().element.getElementsByTagName("IMG").item(0))
				.getAttribute("src")).startsWith("data:image/png;base64,"));
		// 上限を超える 16 ビット RGBA の PNG（ImageIO では独自の型になる）も縮めて入れる
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_USHORT);
		// A 64x64 raster with four 16-bit samples per pixel.
		WritableRaster raster = model.createCompatibleWritableRaster(64, 64);
		Random random = new Random(1);
		// Fills every sample with a seeded random value from 0 to 65535. i / 4 % 64 is x, i / 256
		// is y and i % 4 is the band: i = 261 gives x 1, y 1, band 1.
		for (int i = 0; i < 64 * 64 * 4; i++) {raster.setSample(i / 4 % 64, i / 256, i % 4, random.nextInt(65536));}
		Path deep = dir.resolve("deep.png");
		ImageIO.write(new BufferedImage(model, raster, false, null), "png", deep.toFile());
		// A max-image-size of 1 makes the 64x64 image exceed the limit.
		run(() -> ctrl.getConfig().setInt("max-image-size", 1));
		later(() -> ctrl.fireKeyEvent(KeyCode.I, false, true));
		choose("画像の選択", deep.toString());
		// A second IMG in the same body shows that the oversized image was imported.
		waitUntil(() -> call(() -> ctrl.getBlockManager().selectedBlock.getSolBody().element.getElementsByTagName("IMG").getLength()) == 2);
	}

	@Test
	void copyCutAndDeleteImageAndTable() {
		mouse(ctrl, img(), "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnImage, "コピー");
		// Copying is accepted when either an image or HTML is on the clipboard.
		waitUntil(() -> call(() -> Clipboard.getSystemClipboard().hasImage() || Clipboard.getSystemClipboard().hasHtml()));
		mouse(ctrl, img(), "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnImage, "削除");
		// img() returns null once the only image has been deleted.
		waitUntil(() -> img() == null);
		Element table = call(() -> (Element) ctrl.solDoc.getDomDocument().getElementsByTagName("TABLE").item(0));
		mouse(ctrl, table, "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnTable, "中央寄せ");
		// Centering a table puts alignCenter on the table's parent element.
		waitUntil(() -> call(() -> ((Element) ctrl.solDoc.getDomDocument().getElementsByTagName("TABLE").item(0).getParentNode()).getAttribute("class")).contains("alignCenter"));
		// 表は span の中で左右の空きが等しく描かれる（差が -0 だと WebView は Double で返すので、数として読む）
		assertEquals(0, ((Number) call(() -> ctrl.docApp.view.webView.getEngine().executeScript(
				"(function(){var t=document.querySelector('span.alignCenter > table'),s=t.parentNode.getBoundingClientRect(),r=t.getBoundingClientRect();"
				+ "return Math.round((r.left-s.left)-(s.right-r.right));})()"))).intValue());
		Element table2 = call(() -> (Element) ctrl.solDoc.getDomDocument().getElementsByTagName("TABLE").item(0));
		mouse(ctrl, table2, "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnTable, "切り取り");
		// Cut removes the table and leaves table HTML on the clipboard, and one Ctrl+Z brings the
		// table back.
		waitUntil(() -> call(() -> ctrl.solDoc.getDomDocument().getElementsByTagName("TABLE").getLength()) == 0);
		assertTrue(call(() -> Clipboard.getSystemClipboard().getHtml()).toLowerCase().contains("<table"));
		key(ctrl, KeyCode.Z, "ctrl");
		assertEquals(1, (int) call(() -> ctrl.solDoc.getDomDocument().getElementsByTagName("TABLE").getLength()));
	}
}
