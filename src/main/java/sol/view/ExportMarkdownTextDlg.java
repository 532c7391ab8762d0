/*
 * Gathers Markdown export options. Some are remembered only for the session in static fields: item
 * numbers, range and output target. Others persist in App.config: minimum header level, paragraph
 * use and spaces per tab. ok validates the two numeric fields, saves the persisted settings if any
 * differ, then builds and runs a fresh ExportMarkdownTextCmd with all the options and closes.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

import sol.app.App;
import sol.app.SolController;
import sol.command.export.ExportMarkdownTextCmd;

public class ExportMarkdownTextDlg extends DialogController{
    ////////////////////////////////////////////////////////////
    /**
     *  Markdown形式テキストのエキスポートに際して、オプションを選択するダイアログの
     *  ためのコントローラのクラス
     */

    private static boolean showItemNum = true;
    /**
     * Session-only memory of the radio choices. These are not written to App.config.
     */
    private static boolean allTopics = true;
    private static boolean toFile = true;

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

    @FXML private TextField minHeaderLevelFld;
    @FXML private TextField spaceCountForTabFld;
    @FXML private CheckBox useParagraphCheck;

    //=======================
    // 他のクラスから呼び出し機能

    public static ExportMarkdownTextDlg instance(SolController _ctrl) 
        throws IOException {
        String fxmlPath = "/sol/view/exportMarkdownTextDlg.fxml";

        return (ExportMarkdownTextDlg)instance(_ctrl, fxmlPath);
    }

    //=======================
    // 初期設定メソッド

    @Override
    protected void initialize2(){
        showItemNumBtn.setSelected(showItemNum);
        allTopicsBtn.setSelected(allTopics);
        toFileBtn.setSelected(toFile);

        // The numeric fields start from the application-wide config, not from the document, so
        // they are shared across documents.
        minHeaderLevelFld.setText
            (App.config.get("min-level-for-markdown-header"));
        useParagraphCheck.setSelected(App.config.getBool("use-paragraph"));
        spaceCountForTabFld.setText
            (App.config.get("space-count-for-tab"));
    }

    //=======================
    // リスナーメソッド

    @FXML protected void ok(){
        // The static choices are updated before validation, so they are kept even when the alert
        // below sends the user back.
        showItemNum = showItemNumBtn.isSelected();

        String outputRange = "family";
        if(allTopicsBtn.isSelected()) outputRange = "all";
        allTopics = allTopicsBtn.isSelected();

        String outputTarget = "clipboard";
        if(toFileBtn.isSelected()) outputTarget = "file";
        toFile = toFileBtn.isSelected();

        // 数字でなければ保存も実行もせず、ダイアログに戻る
        if(!minHeaderLevelFld.getText().matches("\\d+") || !spaceCountForTabFld.getText().matches("\\d+")){
            ctrl.appDlg.showAlert("見出しレベルとタブのスペース数には数字を入力してください。");
            return;
        }

        // changed gathers whether any of the three settings differ, so the config file is written
        // at most once and not at all when nothing changed.
        boolean changed = false;
        if(App.config.getBool("use-paragraph")
           != useParagraphCheck.isSelected()){
            App.config.setBool
                ("use-paragraph", useParagraphCheck.isSelected());
            changed = true;
        }

        // The string comparison treats "2" and "02" as different, so editing 2 to 02 triggers a
        // save even though the number is the same.
        if(!App.config.get("min-level-for-markdown-header")
           .equals(minHeaderLevelFld.getText())){
            App.config.set
                ("min-level-for-markdown-header", 
                 minHeaderLevelFld.getText());
            changed = true;
        }

        if(!App.config.get("space-count-for-tab")
           .equals(spaceCountForTabFld.getText())){
            App.config.set("space-count-for-tab", 
                           spaceCountForTabFld.getText());
            changed = true;
        }

        if(changed) App.config.save();

        // A new command is built per ok, so no option state carries over between exports except
        // through the statics and config.
        ExportMarkdownTextCmd targetCommand  
            = new ExportMarkdownTextCmd(ctrl);

        // targetCommandにオプションを取得
        targetCommand.dlgStage = stage;
        targetCommand.outputRange = outputRange;
        targetCommand.outputTarget = outputTarget;
        targetCommand.useItemNumber = showItemNum;
        // The text has already passed the digit check above. For example, "3" becomes 3 as the
        // minimum header level.
        targetCommand.minHeaderLevel 
            = Integer.parseInt(minHeaderLevelFld.getText());
        targetCommand.useParagraph = useParagraphCheck.isSelected();
        targetCommand.spaceCountForTab 
            = Integer.parseInt(spaceCountForTabFld.getText());

        targetCommand.execute();
        close();
    }
    /**
     * Cancel skips validation and saving. The static choices keep the values they had before this
     * dialog opened.
     */
    @FXML private void cancel(){
        close();
    }
}
