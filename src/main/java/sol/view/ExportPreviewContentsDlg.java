/*
 * Collects options for exporting the preview contents as word-processor HTML: the output target,
 * MS Word adjustment, and the stylesheet for the fixed CSS task "word-pro-html". The output target
 * and Word flag are remembered across openings in static fields. A SelectCssDlg opened from here
 * calls notice to refresh the stylesheet label. ok builds a new ExportPreviewContentsCmd, fills
 * it, runs it and closes.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import sol.app.SolController;
import sol.command.browse.preview.ExportPreviewContentsCmd;
import sol.config.CssInfo;
import sol.config.CssProvider;

public class ExportPreviewContentsDlg extends DialogController{
    ////////////////////////////////////////////////////////////
    /**
     *  ワープロ用HTMLのエキスポートに際して、オプションを選択するダイアログの
     *  ためのコントローラのクラス
     */

    private static boolean toFile = true;
    /**
     * Remembered for the session only and updated on ok. A new dialog restores these choices.
     */
    private static boolean isForMsWord = true;

    protected String cssTaskKey;
    protected String dlgTitle;

    @FXML private ToggleGroup outputTypeGroup;
    @FXML private RadioButton toFileBtn;
    @FXML private RadioButton toClipboardBtn;

    @FXML private Label appliedCssLabel;

    @FXML private ToggleGroup isForMsWordGroup;
    @FXML private RadioButton isForMsWordBtn;
    @FXML private RadioButton notForMsWordBtn;

    //======================
    // 他のクラスから呼び出し機能

    public static ExportPreviewContentsDlg instance(SolController _ctrl) 
        throws IOException {

        String fxmlPath = "/sol/view/exportPreviewContentsDlg.fxml";

        return (ExportPreviewContentsDlg)instance(_ctrl, fxmlPath);
    }        

    public void setParameters(String _cssTaskKey, String _dlgTitle){
        cssTaskKey = _cssTaskKey;
        dlgTitle = _dlgTitle;
    }

    //=======================
    // 初期設定メソッド

    @Override
    protected void initialize2(){
        toFileBtn.setSelected(toFile);
        setCssTitle();
        isForMsWordBtn.setSelected(isForMsWord);

        // The window title is fixed here regardless of what setParameters was given.
        setTitle("ワープロ向けHTMLのエキスポート");
    }

    private void setCssTitle(){
        CssInfo cssInfo 
            = CssProvider.getCurrentCssInfo(ctrl, "word-pro-html");
        appliedCssLabel.setText(cssInfo.getDetailedTitle());
    }

    //=======================
    // リスナーメソッド

    @FXML private void changeCssFile(){
        // The task key is read back from the current CssInfo, so SelectCssDlg works on the same
        // "word-pro-html" entry that setCssTitle and ok use.
        CssInfo cssInfo 
            = CssProvider.getCurrentCssInfo(ctrl, "word-pro-html");

        try{
            SelectCssDlg dlg 
                = SelectCssDlg.instance(ctrl, this, 
                                        cssInfo.cssTask.key);

            dlg.show();
        }catch(IOException e){
            ctrl.appDlg.showAlert("スタイルシート選択ダイアログの表示に失敗しました。");
        }
    }

    @FXML private void ok(){
        String outputTarget = "clipboard";
        if(toFileBtn.isSelected()) outputTarget = "file";
        toFile = toFileBtn.isSelected();

        // The lookup is fresh at ok time, so a stylesheet picked after opening takes effect.
        CssInfo cssInfo 
            = CssProvider.getCurrentCssInfo(ctrl, "word-pro-html");

        isForMsWord = isForMsWordBtn.isSelected();

        ExportPreviewContentsCmd cmd  
            = new ExportPreviewContentsCmd(ctrl);

        // cmdにオプションを取得
        cmd.cssInfo = cssInfo;
        cmd.dlgStage = stage;
        cmd.outputTarget = outputTarget;
        // The export command receives the Word adjustment as a flag, modifyForMsWord. No range or
        // item-number options exist here, unlike the other HTML exports.
        cmd.modifyForMsWord = isForMsWord;

        cmd.execute();
        close();
    }
    @FXML private void cancel(){
        close();
    }

    @Override
    public void notice(String message){
        // Sent by SelectCssDlg after a new stylesheet is chosen. Any other message is ignored.
        if(message.equals("Selection-is-changed")){
            setCssTitle();
        }
    }
}
