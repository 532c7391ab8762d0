/*
 * Shows read-only information text in a dialog with one button that closes it.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

import sol.app.SolController;

public class InfoDlg extends DialogController{
    @FXML private TextArea textArea;

    //-- 他クラスのインタフェース------------------
    public static InfoDlg instance(SolController ctrl) throws IOException {
        String fxmlPath = "/sol/view/infoDlg.fxml";
        return (InfoDlg)instance(ctrl, fxmlPath);
    }

    /**
     * textArea is injected by the FXML load in instance, so this must be called after instance
     * returns.
     */
    public void setText(String text){
        textArea.setText(text);
    }

    //-- リスナーメソッド---------------------------
    @FXML private void ok(){
        close();
    }
}
