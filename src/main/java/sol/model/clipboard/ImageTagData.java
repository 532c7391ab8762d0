/*
 * Holds an embedded image's data-URI subtype and base64 text, plus its decoded bitmap or SVG.
 */
package sol.model.clipboard;

import javafx.scene.image.Image;

/**
 * クリップボードのHTMLデータから取得したイメージのbase64文字列を保持する
 */
public class ImageTagData {

    public String dataType = "";
    public String base64Data = "";
    public Image image = null;
    public String svgXml = null;
}
