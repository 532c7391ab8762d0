/*
 * Applies cssClass as formatting in one of two modes. Outside editing it changes the whole block
 * body: an empty class resets spans, classes and figure alignment, while a non-empty class first
 * removes classes with matching prefixes and is then added. During editing it wraps the selection
 * in a mark tag through SelectionManager, which later calls doAfterPasteSelectionMark to tidy
 * spans, set the class and close the manager.
 */
package sol.command.context;

import java.util.List;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.utility.SelectionManager;
import sol.model.utility.SelectionUser;

/**
 * 文字タグ設定アクション
 */
public class FormatTextCmd extends ContextMenuCommand implements SelectionUser {

    public boolean afterCopy = false;

    /**
     * Created for each inline action in doAction and used again in the callbacks, so those
     * callbacks depend on doAction having set it.
     */
    private SelectionManager  selectionMgr;

    public FormatTextCmd(SolController ctrl) {
        super(ctrl);
        coexistWithEditing = true;
    }

    @Override
    protected boolean doAction() {
        if (!blockMgr().isEditing()) { // 編集モード開始中ではない
            setTargetBlock();
            setTopicFormatOnTag();
            return true;
        }

        // 編集中はインラインの文字タグ設定をする

        // 選択中のブロックを対象にする
        block = ctrl.solDoc.blockMgr.selectedBlock;

        // mark tagで選択を囲む
        selectionMgr = new SelectionManager(ctrl, this);
        selectionMgr.setSelectedTag();
        // Unlike the block path, this returns false; the styling is finished later in
        // doAfterPasteSelectionMark.
        return false;
    }

    public void setTopicFormatOnTag() {
        // Editing starts here only when it has not already started.
        if (!blockMgr().isEditing()) {
            blockMgr().startEditing(block);
        }

        // cssClassが空ならspanを外してclassを初期状態に戻し、そうでなければcssClassを追加する
        ElementEx solBody = block.getSolBody();
        if (cssClass.isEmpty()) {
            solBody.unwrapAll("span");
            // For example, a body with the classes solBody cf alignCenter goes back to just
            // solBody cf.
            solBody.setAttrValue("class", "solBody cf");
            removeAlignFromImgsAndTables();

        } else {
            // 図表をalign xxx 設定すると、align属性が埋め込まれる
            if (cssClass.startsWith("align")) removeAlignFromImgsAndTables();
            // assigned prefixed class-names in solBody are removed.
            removeAssignedPrefixedClasses();
            solBody.addClass(cssClass);
        }

        try {
            blockMgr().stopEditing();
        } catch (Exception e) {
            ctrl.appDlg.showAlert("Error on blockMgr.stopEditing() : " + e.getMessage());
        }
    }

    private void removeAssignedPrefixedClasses() {
        if (cssClassPrefixToRemove == null || cssClassPrefixToRemove.isEmpty())
            return;

        // For example, the prefixes "align font" remove alignRight and fontLarge but keep solBody.
        String[] prefixes = cssClassPrefixToRemove.split(" ");
        ElementEx solBody = block.getSolBody();

        String classNamesStr = solBody.getAttrValue("class");
        if (classNamesStr == null)
            return;

        String[] classNames = classNamesStr.split(" ");
        for (String className : classNames) {
            if (hasAssignedPrefix(className, prefixes)) {
                solBody.removeClass(className);
            }
        }
    }

    private boolean hasAssignedPrefix(String className, String[] prefixes){
        for (String prefix : prefixes) {
            if (className.startsWith(prefix))
                return true;
        }
        return false;
    }

    private void removeAlignFromImgsAndTables() {
        ElementEx solBody = block.getSolBody();

        List<ElementEx> imgExs = solBody.getElementExs("img");
        for (ElementEx imgEx : imgExs) {
            imgEx.element.removeAttribute("align");
            imgEx.element.removeAttribute("hspace");
            imgEx.element.removeAttribute("vspace");
        }

        List<ElementEx> tableExs = solBody.getElementExs("table");
        for (ElementEx tableEx : tableExs) {
            tableEx.element.removeAttribute("align");
            tableEx.element.removeAttribute("hspace");
            tableEx.element.removeAttribute("vspace");
        }
    }

    @Override
    public void doAfterPasteSelectionMark() {
        // Empty and align classes remove a span that wraps only the mark; other classes keep it.
        if (cssClass.isEmpty() || cssClass.startsWith("align")) {
            // spanが単一で<mark>を囲んでいたら、外す
            selectionMgr.unwrapSimpleCoverSpan();
        }
        if (!cssClass.isEmpty()) {
            selectionMgr.resetClassOfMarkTag(cssClass);
        }
        selectionMgr.close();
    }

    @Override
    public void noticeError(String message) {
        ctrl.appDlg.showAlert(message);
    }
}
