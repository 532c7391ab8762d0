/*
 * Collects options for word-processor HTML export of the topic tree. These cover item numbers,
 * range, output target, MS Word adjustment, and the stylesheet of the fixed CSS task
 * "word-pro-html". Radio choices persist for the session in static fields. A SelectCssDlg opened
 * from here calls notice so the stylesheet label follows the new choice. ok builds a new
 * ExportWordProHtmlCmd, copies every option into it, runs it and closes.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import sol.app.SolController;
import sol.command.export.ExportWordProHtmlCmd;
import sol.config.CssInfo;
import sol.config.CssProvider;

public class ExportWordProHtmlDlg extends DialogController{
    ////////////////////////////////////////////////////////////
    /**
     *  ワープロ用HTMLのエキスポートに際して、オプションを選択するダイアログの
     *  ためのコントローラのクラス
     */

    private static boolean showItemNum = true;
    /**
     * Session-wide memory of the radio choices, written only by ok and read when the dialog opens.
     */
    private static boolean allTopics = true;
    private static boolean toFile = true;
    private static boolean isForMsWord = true;

    /**
     * setParameters stores these, but the code here uses the literal "word-pro-html" key and a
     * fixed title instead.
     */
    protected String cssTaskKey;
    protected String dlgTitle;

    @FXML private ToggleGroup itemNumGroup;
    @FXML private RadioButton showItemNumBtn;
    @FXML private RadioButton notShowItemNumBtn;

    @FXML private ToggleGroup targetRangeGroup;
    @FXML private RadioButton allTopicsBtn;
    @FXML private RadioButton topicFamilyBtn;

    @FXML private ToggleGroup outputTypeGroup;
    @FXML private RadioButton toFileBtn;
    @FXML private RadioButton toClipboardBtn;

    @FXML private Label appliedCssLabel;

    @FXML private ToggleGroup isForMsWordGroup;
    @FXML private RadioButton isForMsWordBtn;
    @FXML private RadioButton notForMsWordBtn;

    //======================
    // 他のクラスから呼び出し機能

    public static ExportWordProHtmlDlg instance(SolController _ctrl) 
        throws IOException {

        String fxmlPath = "/sol/view/exportWordProHtmlDlg.fxml";

        return (ExportWordProHtmlDlg)instance(_ctrl, fxmlPath);
    }        

    public void setParameters(String _cssTaskKey, String _dlgTitle){
        cssTaskKey = _cssTaskKey;
        dlgTitle = _dlgTitle;
    }

    //=======================
    // 初期設定メソッド

    @Override
    protected void initialize2(){
        showItemNumBtn.setSelected(showItemNum);
        allTopicsBtn.setSelected(allTopics);
        toFileBtn.setSelected(toFile);
        // The label shows the stylesheet currently assigned to "word-pro-html", looked up through
        // CssProvider.
        setCssTitle();
        isForMsWordBtn.setSelected(isForMsWord);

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
        // The key is taken from the current CssInfo, so the selector edits the same task entry
        // that ok later reads.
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
        showItemNum = showItemNumBtn.isSelected();

        String outputRange = "family";
        if(allTopicsBtn.isSelected()) outputRange = "all";
        allTopics = allTopicsBtn.isSelected();

        String outputTarget = "clipboard";
        if(toFileBtn.isSelected()) outputTarget = "file";
        toFile = toFileBtn.isSelected();

        // Looked up again here so that any change made in SelectCssDlg during this dialog is
        // exported.
        CssInfo cssInfo 
            = CssProvider.getCurrentCssInfo(ctrl, "word-pro-html");

        // The local copy feeds the command, while the static copy only preselects the button next
        // time. Both hold the same value.
        boolean modifyForMsWord = isForMsWordBtn.isSelected();
        isForMsWord = isForMsWordBtn.isSelected();

        ExportWordProHtmlCmd cmd  
            = new ExportWordProHtmlCmd(ctrl);

        // cmdにオプションを取得
        cmd.cssInfo = cssInfo;
        cmd.dlgStage = stage;
        // "all" exports every topic and "family" only the topic family. "file" or "clipboard"
        // selects the destination.
        cmd.outputRange = outputRange;
        cmd.outputTarget = outputTarget;
        cmd.useItemNumber = showItemNum;
        cmd.modifyForMsWord = modifyForMsWord;

        cmd.execute();
        close();
    }
    @FXML private void cancel(){
        close();
    }

    @Override
    public void notice(String message){
        // Sent by SelectCssDlg after a selection. The label is refreshed and other messages are
        // ignored.
        if(message.equals("Selection-is-changed")){
            setCssTitle();
        }
    }
}
