/*
 * Applies the alignment named by cssClass to a figure or table element inside a block. The command
 * finds the owning block, starts editing without key input, rewrites the element and then stops
 * editing. Centering is expressed by a span wrapper that carries the class, while right and left
 * use align, hspace and vspace attributes on the element itself. Any other class clears all three
 * attributes.
 */
package sol.command.context;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sol.app.SolController;
import sol.model.ElementEx;

/**
 * 図表のAlignアクション
 */
public class AlignElementCmd extends ContextMenuCommand {

    public AlignElementCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() throws Exception {
        block = findSolBlock(targetElm);
        if (block == null) {
            ctrl.appDlg.showAlert("親トピックを検出できませんでした。");
            return false;
        }

        // startEditingWithoutKeyIn, as in DeleteElementCmd: startEditing rebuilds a body that
        // holds a link, which would leave targetElm detached.
        blockMgr().startEditingWithoutKeyIn(block);
        setAlignAttribute();
        blockMgr().stopEditing();

        return true;
    }

    private void setAlignAttribute() {
        ElementEx coverEx = getCoverSpanEx();
        if (coverEx != null) {
            if (coverEx.hasClass(cssClass)) {
                return; // already set cover class
            }
            // Centering when a span already exists only swaps the span's class and drops the
            // attributes, so no second span is added.
            if (cssClass.equals("alignCenter")) {
                coverEx.setAttrValue("class", cssClass); // replace current class
                targetElm.removeAttribute("align");
                targetElm.removeAttribute("hspace");
                targetElm.removeAttribute("vspace");
                return;
            }

            // center以外に変更するので、cover span を外す。unwrap は子を clone に置き換えるので、
            // targetElm そのものを残す removeCoverElement を使う
            removeCoverElement(coverEx.element);
        }

        // By this point no cover span remains: either none existed, or it was just removed.
        if (cssClass.equals("alignCenter")) {

            targetElm.removeAttribute("align");
            targetElm.removeAttribute("hspace");
            targetElm.removeAttribute("vspace");
            createCoverSpan();
        } else {
            // align attributeを設定
            String alignValue = "";
            if (cssClass.equals("alignRight")) {
                alignValue = "right";
            }
            if (cssClass.equals("alignLeft")) {
                alignValue = "left";
            }

            // Any class other than alignRight or alignLeft ends here and strips all three
            // attributes.
            if (alignValue.isEmpty()) {
                targetElm.removeAttribute("align");
                targetElm.removeAttribute("hspace");
                targetElm.removeAttribute("vspace");
            } else {
                targetElm.setAttribute("align", alignValue);
                targetElm.setAttribute("hspace", "20");
                targetElm.setAttribute("vspace", "5");
            }
        }
    }

    /**
     * Returns the parent as the cover span only when it is a span with exactly one child from
     * getChildElementExs; otherwise it returns null.
     */
    private ElementEx getCoverSpanEx() {
        ElementEx parentEx = getParentExOfTargetElm();
        if (!parentEx.hasTag("span")) {
            return null;
        }

        // spanの子要素がtargetElmのみか否かを確認
        ArrayList<ElementEx> childExs = parentEx.getChildElementExs();
        if (childExs.size() != 1) {
            return null;
        }

        return parentEx;
    }

    /**
     * Inserts a new span carrying cssClass just before targetElm and then moves targetElm into it,
     * so the span takes the element's place in its parent.
     */
    private void createCoverSpan() {
        Document domDoc = ctrl.solDoc.getDomDocument();
        Element spanElm = domDoc.createElement("span");
        spanElm.setAttribute("class", cssClass);

        Element parent = getParentExOfTargetElm().element;
        parent.insertBefore(spanElm, targetElm);
        spanElm.appendChild(targetElm);
    }

    private ElementEx getParentExOfTargetElm() {
        ElementEx targetElmEx =  new ElementEx(ctrl, targetElm);
        return targetElmEx.getParentEx();
    }
}
