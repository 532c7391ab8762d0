/*
 * Collects options for HTML export and hands them to a command supplied by the caller. The call
 * order is: instance, then setParameters with the CSS task key, title and command, then display.
 * On display, initialize3 restores the last-used radio choices from static fields and shows the
 * applied stylesheet. A SelectCssDlg opened from here reports back through notice. ok copies every
 * option into the command, runs it, and closes.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import sol.app.SolController;
import sol.command.export.ExportWebHtmlCmd;
import sol.config.CssInfo;
import sol.config.CssProvider;

public class ExportHtmlDlg extends DialogController{
    /**
     * These statics outlive each dialog instance, so the next HTML export dialog opens with the
     * previous run's choices. They are updated only on ok.
     */
    private static boolean showItemNum = true;
    private static boolean allTopics = true;
    private static boolean toFile = true;

    /**
     * These three fields are empty until setParameters runs. initialize3 and ok read them.
     */
    protected String cssTaskKey;
    protected String dlgTitle;
    protected ExportWebHtmlCmd targetCommand;

    @FXML protected Label dlgTitleLabel;

    @FXML protected ToggleGroup itemNumGroup;
    @FXML protected RadioButton showItemNumBtn;
    @FXML protected RadioButton notShowItemNumBtn;

    @FXML protected ToggleGroup targetRangeGroup;
    @FXML protected RadioButton allTopicsBtn;
    @FXML protected RadioButton topicFamilyBtn;

    @FXML protected ToggleGroup outputTypeGroup;
    @FXML protected RadioButton toFileBtn;
    @FXML protected RadioButton toClipboardBtn;

    @FXML protected Label appliedCssLabel;

    //-- 他クラスのインタフェース------------------
    public static ExportHtmlDlg instance(SolController _ctrl) 
        throws IOException {
        String fxmlPath = "/sol/view/exportHtmlDlg.fxml";

        return (ExportHtmlDlg)instance(_ctrl, fxmlPath);
    }

    public void setParameters(String _cssTaskKey, String _dlgTitle,
                              ExportWebHtmlCmd _targetCommand){
        cssTaskKey = _cssTaskKey;
        dlgTitle = _dlgTitle;
        targetCommand = _targetCommand;
    }

    //---- callbacks & listeners --------------------

    @Override
    protected void initialize3(){
        showItemNumBtn.setSelected(showItemNum);
        allTopicsBtn.setSelected(allTopics);
        toFileBtn.setSelected(toFile);

        // Uses cssTaskKey and dlgTitle, so setParameters must already have been called by the time
        // this hook runs.
        setCssTitle();
        
        dlgTitleLabel.setText(dlgTitle);
    }

    private void setCssTitle(){
        CssInfo cssInfo 
            = CssProvider.getCurrentCssInfo(ctrl, cssTaskKey);
        appliedCssLabel.setText(cssInfo.getDetailedTitle());
    }

    @FXML private void changeCssFile(){
        try{
            // Passing this lets SelectCssDlg call notice once the user picks another stylesheet.
            SelectCssDlg dlg 
                = SelectCssDlg.instance(ctrl, this, cssTaskKey);

            dlg.show();
        }catch(IOException e){
            ctrl.appDlg.showAlert("スタイルシート選択ダイアログの表示に失敗しました。");
        }
    }
    @FXML private void ok(){
        showItemNum = showItemNumBtn.isSelected();

        // Each choice maps to a string. "all" means every topic and "family" means only the topic
        // family; "file" or "clipboard" names the output.
        String outputRange = "family";
        if(allTopicsBtn.isSelected()) outputRange = "all";
        allTopics = allTopicsBtn.isSelected();

        String outputTarget = "clipboard";
        if(toFileBtn.isSelected()) outputTarget = "file";
        toFile = toFileBtn.isSelected();

        // The CSS is looked up again rather than cached, so a stylesheet chosen in SelectCssDlg
        // after opening is the one exported.
        CssInfo cssInfo 
            = CssProvider.getCurrentCssInfo(ctrl, cssTaskKey);

        // targetCommandにオプションを取得
        targetCommand.cssInfo = cssInfo;
        targetCommand.dlgStage = stage;
        targetCommand.outputRange = outputRange;
        targetCommand.outputTarget = outputTarget;
        targetCommand.useItemNumber = showItemNum;

        targetCommand.execute();
        close();
    }
    @FXML private void cancel(){
        close();
    }

    @Override
    public void notice(String message){
        // Only "Selection-is-changed" is acted on. Any other message is ignored.
        if(message.equals("Selection-is-changed")){
            setCssTitle();
        }
    }
}
