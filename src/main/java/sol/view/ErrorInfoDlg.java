/*
 * Shows a report of a failed command as ready-to-send text. The report holds a recipient, a
 * subject naming the command, the app version and the error details. It can be copied to the
 * clipboard, or the page given by the link can be opened in a browser.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;

import sol.app.App;
import sol.app.SolController;

public class ErrorInfoDlg extends DialogController{
    @FXML private TextArea errorTextArea;
    @FXML private Hyperlink sendingErrPage;
    public String cmdName;
    public String errorText;

    //-- 他クラスのインタフェース------------------
    public static ErrorInfoDlg instance(SolController ctrl, 
                                        String _cmdName,
                                        String _errorText) 
        throws IOException {
        String fxmlPath = "/sol/view/errorInfoDlg.fxml";
        ErrorInfoDlg errorInfoDlg = (ErrorInfoDlg)instance(ctrl, fxmlPath);

        // These are assigned only after the FXML load finishes, so the report text is built later,
        // in initialize3, rather than during loading.
        errorInfoDlg.cmdName = _cmdName;
        errorInfoDlg.errorText = _errorText;

        return errorInfoDlg;
    }

    @Override
    protected void initialize3(){
        // The lines come out in the order To, Title and Version, with errorText appended as-is.
        // errorText must therefore supply its own leading and trailing line breaks.
        String text = "To: " + App.config.getSolEmail() + "\n";
        text += "Title: [Sol5]コマンドエラー通知（"
            + cmdName + "）\n";
        text += "Version: " + ctrl.getVersion() + "\n";

        text += errorText;

        errorTextArea.setText(text);
    }

    //-- リスナーメソッド---------------------------
    @FXML private void copyText(){
        String text = errorTextArea.getText();
        ctrl.copyTextToClipboard(text);
    }

    @FXML private void ok(){
        close();
    }

    @FXML private void openSendingErrPage(){
        // The link's visible text doubles as the URL, so the FXML label must be a complete
        // address.
        String url = sendingErrPage.getText();
        ctrl.launchBrowser(url);
    }
}
