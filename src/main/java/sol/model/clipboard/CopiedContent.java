/*
 * Snapshots the system clipboard's plain text, HTML and, on request, an image into public fields,
 * then writes them back in one setContent call through resetContent. The constructor does the
 * reading and resetContent the writing, so the fields hold the snapshot as taken until a caller
 * edits them. Images come from the clipboard bitmap or from a base64 img embedded in the HTML,
 * which SolClipboard.getImageFromHtml decodes. Errors in either step are shown through the
 * controller's alert dialog instead of being thrown.
 */
package sol.model.clipboard;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;

import sol.app.App;
import sol.model.utility.WebTextUtil;

/**
 * クリップボードの内容を退避
 *  ・テキスト、HTML、画像情報を保持し、resetContent()でクリップボードに戻せる。
 */
public class CopiedContent {

    /**
     * Supplies the HTML image decoder, the SVG data format and the alert dialog that both methods
     * use.
     */
    private SolClipboard solClipboard;

    public String text = "";
    public String html = "";
    public ImageTagData imageTagData = null;
    /**
     * Only the exact string "useImageData" turns image capture on; any other value leaves
     * imageTagData null.
     */
    private String useImageData;

    /**
     * コンストラクタ
     *  ・現在のシステムクリップボードの内容を取得して保持する。
     * @param solClipboard
     * @param useImageData "useImageData" の場合は画像データも取得する
     */
    public CopiedContent(SolClipboard solClipboard, String useImageData) {
        this.solClipboard = solClipboard;
        this.useImageData = useImageData;
        try {
        // システムのクリップボードを取得
        Clipboard clipboard = Clipboard.getSystemClipboard();

        if (clipboard.hasString()) {
        this.text = clipboard.getString();
        }

            // 画像データがある場合
            if (useImageData.equals("useImageData") && clipboard.hasImage()) {
                this.imageTagData = new ImageTagData();
                this.imageTagData.image = clipboard.getImage();
            }
            
            // クリップボード内にHTMLデータがある場合、それを取得
            if (clipboard.hasHtml()) {
                html = clipboard.getHtml();

                // 画像データを含むHTMLの場合
                if (useImageData.equals("useImageData")  && WebTextUtil.hasImgHtml(html)) {
                    // This runs after the bitmap check, so when the HTML has an img tag, the
                    // result of getImageFromHtml replaces the bitmap snapshot taken above.
                    imageTagData = solClipboard.getImageFromHtml(html);
                }
            }

        } catch (Exception e) {
            solClipboard.ctrl.appDlg.showAlert("Error in CopiedContent(). Copy is denied. message=" + e.getMessage());
        }
    }

    /**
     * メンバ変数に保持してる内容をクリップボードに保存する。エラー処理も含む
     */
    public void resetContent() {
        try {
            // クリップボードには1回のsetContent()で一括で保存する必要があるので、ここでまとめる
            ClipboardContent content = new ClipboardContent();

            // HTMLデータがある場合、それを保存
            if (html.isEmpty() == false) {
                // Skipped when the snapshot had no HTML, so an empty HTML flavor is not written
                // back.
                content.putHtml(html);
            }
            // プレーンテキストのデータ
            content.putString(text);

            // 画像が含まれていた場合はその画像も追加で保存する
            if(imageTagData != null) {

                if (imageTagData.image != null) {
                    content.putImage(imageTagData.image);
                }

                // SVGのデータが含まれていた場合はその内容も入れる
                if (imageTagData.svgXml != null) {
                    // SVG is stored as UTF-8 bytes under image/svg+xml, the same form that
                    // SolClipboard.getBase64ImageFromClipboard reads back.
                    DataFormat fmt = solClipboard.svgDataFormat();
                    byte[] bytes = imageTagData.svgXml.getBytes(StandardCharsets.UTF_8);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                    content.put(fmt, byteBuffer);
                }
            }

            Clipboard clipboard = Clipboard.getSystemClipboard();
            if (clipboard.setContent(content)) {
                if (App.config.getBool("show-debug-info")) {
                    System.out.println("**** clipboard.setContent(content) resetContent");
                }
            } else {
                // 保存に失敗した場合
                solClipboard.ctrl.appDlg.showAlert("クリップボードへの保存に失敗しました。");
            }
        } catch (Exception e) {
            solClipboard.ctrl.appDlg.showAlert("Error in CopiedContent.resetContent(). Reset is denied. message=" + e.getMessage());
        }
    }

}
