/*
 * A find dialog over a FindManager supplied by the caller. The dialog is modeless, so the tree
 * stays usable while it is open. findNext sends the text and direction to the manager and then
 * shows the total match count and the current match position. Closing tells the manager to stop
 * finding. setManager must run before setText, findNext or setCount, since each of these uses
 * findMgr.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Modality;

import sol.app.SolController;
import sol.model.utility.FindManager;

public class FindDlg extends DialogController{
    /***************************************************************
     *  検索ダイアログのためのコントローラークラス。
     *
     *  ダイアログを開いたままでもツリーブラウザが操作でき、かつとりあえず
     *  検索結果が画面に表示される状態とする。
     */

    protected FindManager findMgr;

    @FXML protected TextField targetTextFld;

    @FXML protected RadioButton upDirection;
    @FXML protected RadioButton downDirection;

    @FXML protected Label totalFoundCount;
    @FXML protected Label currentSelectNo;

    //-- 他クラスのインタフェース------------------------------------
    public static FindDlg instance(SolController ctrl) throws IOException {
        String fxmlPath = "/sol/view/findDlg.fxml";
        FindDlg findDlg = (FindDlg)instance(ctrl, fxmlPath);
        findDlg.setTitle("検索");

        return findDlg;
    }

    @Override
    protected Modality getInitModality(){
        return Modality.NONE;
    }

    /**
     * Stores the manager that all searching, counting and stopping go through.
     */
    public void setManager(FindManager _findMgr){
        findMgr = _findMgr;
    }
    /**
     * Fills the field from the manager's current target string, so a reopened dialog can show the
     * previous search.
     */
    public void setText(){
        targetTextFld.setText(findMgr.getTargetString());
    }

    @Override
    protected void initialize4(){
        targetTextFld.requestFocus();
    }

    //-- リスナーメソッド-------------------------------------------
    @FXML protected void findNext(){
        String targetString = targetTextFld.getText();
        // Down maps to 1 and up to -1. Any other selection state, including neither button, counts
        // as up.
        int direction = (downDirection.isSelected()? 1: -1);

        // "partial" is passed as the match mode on every search.
        findMgr.doSearch(targetString, direction, "partial");
        setCount();
    }

    //---- 終了関係 ------------------
    @FXML protected void cancel(){
        close(); // onClose()を呼び出す（自動的に)
    }

    @Override
    protected boolean onClose(){
        // Runs whenever the dialog closes through close(), then returns true.
        findMgr.stopFindingsWithLeavingFoundMarks();
        return true;
    }

    //--　その他のメソッド（内部メソッドやpublic）---------------------
    public void setCount(){
        totalFoundCount.setText(String.valueOf(findMgr.getTotalCount()));
        // The manager's index is zero-based and shown one-based. For example, index 0 displays as
        // "1".
        currentSelectNo.setText(String.valueOf(findMgr.getCurrentIndex()+1));
    }
}
