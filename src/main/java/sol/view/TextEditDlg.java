/*
 * Modal-style text editor: the caller seeds it with setText, shows it, then reads getText. setText
 * fills both the text area and editedText, so getText returns the seeded text unless OK copies the
 * area back and marks status "ok"; cancel keeps the original.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

import sol.app.SolController;

/**
 * テキスト編集ダイアログクラス.
 */
public class TextEditDlg extends DialogController {

	@FXML private TextArea textEditArea;

    /**
     * Holds the last seeded or accepted text, not live edits in the area.
     */
    private String editedText;

    /**
     * TextEditDlgインスタンスを作成して返す.
     * 
     * @param ctrl SolControllerオブジェクト
     * @return TextEditDlgインスタンス
     */
    public static TextEditDlg instance(SolController ctrl) throws IOException {
        String fxmlPath = "/sol/view/textEditDlg.fxml";
        return (TextEditDlg) DialogController.instance(ctrl, fxmlPath);
    }

    public void setText(String text) {
        textEditArea.setText(text);
        editedText = text;
    }

    public String getText() {
        return editedText;
    }

    @FXML
    private void cancel() {
        close();
    }

    @FXML
    private void ok() {
        editedText = textEditArea.getText();
        status = "ok";
        close();
    }
}
