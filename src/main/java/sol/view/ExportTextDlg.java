/*
 * Collects plain-text export options and passes them to a command supplied by the caller. The
 * expected order is instance, then setParameters with the export type, title and command, then
 * display. initialize2 restores the last radio choices from static fields, and initialize3 sets
 * the title. ok copies range, target, item numbering and export type into the command, runs it,
 * and closes.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import sol.app.SolController;
import sol.command.export.ExportTextCmd;

public class ExportTextDlg extends DialogController{
    ////////////////////////////////////////////////////////////
    /**
     *  テキストのエキスポートに際して、オプションを選択するダイアログの
     *  ためのコントローラのクラス
     */

    private static boolean showItemNum = true;
    /**
     * Static, so every text export dialog in the session starts from the last confirmed choices.
     * Cancel leaves them untouched.
     */
    private static boolean allTopics = true;
    private static boolean toFile = true;

    protected String dlgTitle;
    /**
     * Passed straight through to the command as exportType. This dialog does not interpret it.
     */
    protected String exportType;

    /**
     * Supplied by the caller and reused, not created here. ok will fail if setParameters was
     * skipped.
     */
    protected ExportTextCmd targetCommand;

    @FXML private ToggleGroup itemNumGroup;
    @FXML private RadioButton showItemNumBtn;
    @FXML private RadioButton notShowItemNumBtn;

    @FXML private ToggleGroup targetRangeGroup;
    @FXML private RadioButton allTopicsBtn;
    @FXML private RadioButton topicFamilyBtn;

    @FXML private ToggleGroup outputTypeGroup;
    @FXML private RadioButton toFileBtn;
    @FXML private RadioButton toClipboardBtn;

    //=======================
    // 他のクラスから呼び出し機能

    public static ExportTextDlg instance(SolController _ctrl) 
        throws IOException {
        String fxmlPath = "/sol/view/exportTextDlg.fxml";

        return (ExportTextDlg)instance(_ctrl, fxmlPath);
    }

    public void setParameters(String _exportType, String _dlgTitle,
                              ExportTextCmd _targetCommand){
        dlgTitle = _dlgTitle;
        exportType = _exportType;
        targetCommand = _targetCommand;
    }

    //=======================
    // 初期設定メソッド

    @Override
    protected void initialize2(){
        // Only the "yes" button of each pair is set. Setting false leaves the group to pick the
        // other button, assuming the FXML preselects it.
        showItemNumBtn.setSelected(showItemNum);
        allTopicsBtn.setSelected(allTopics);
        toFileBtn.setSelected(toFile);
    }

    // setParameters は instance の後に呼ばれるので、タイトルは表示の直前に設定する
    @Override
    protected void initialize3(){
        setTitle(dlgTitle);
    }

    //=======================
    // リスナーメソッド

    @FXML protected void ok(){
        showItemNum = showItemNumBtn.isSelected();

        // Defaults are "family" and "clipboard", switched to "all" and "file" only when those
        // buttons are selected.
        String outputRange = "family";
        if(allTopicsBtn.isSelected()) outputRange = "all";
        allTopics = allTopicsBtn.isSelected();

        String outputTarget = "clipboard";
        if(toFileBtn.isSelected()) outputTarget = "file";
        toFile = toFileBtn.isSelected();

        targetCommand.dlgStage = stage;
        // targetCommandにオプションを取得
        targetCommand.outputRange = outputRange;
        targetCommand.outputTarget = outputTarget;
        targetCommand.useItemNumber = showItemNum;
        targetCommand.exportType = exportType;

        // The command runs before close, and the dialog stage is handed over as dlgStage for it to
        // use.
        targetCommand.execute();
        close();
    }

    @FXML private void cancel(){
        close();
    }
}
