/*
 * Base for context-menu actions on figures and text: callers set targetElm and cssClass, plus
 * optional prefixes to strip, and subclasses use the DOM helpers here. The helpers skip
 * single-space text siblings, detect divs that hold only a line break, remove nodes and unwrap
 * wrapper elements. Together they let addOrRemoveCrDiv keep a line-break div after an element
 * unless it is centered.
 */
package sol.command.context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.ElementEx;

/**
 * 図表アクション(抽象クラス)
 */
public abstract class ContextMenuCommand extends CommandForBlock {

    /**
     * The class chosen from the menu, such as alignCenter; it is empty by default, and
     * FormatTextCmd treats empty as a reset.
     */
    public String cssClass = "";
    /**
     * Space-separated class-name prefixes that FormatTextCmd removes from the body before it adds
     * cssClass.
     */
    public String cssClassPrefixToRemove = "";

    public Element targetElm = null;

    public ContextMenuCommand(SolController ctrl) {
        super(ctrl);
    }

    protected boolean isSimpleCoverSpan(Element elm) {
        if (!elm.getTagName().equalsIgnoreCase("span")) {
            return false;
        }
        // Counts every child node, text included, so a span holding some text plus an element does
        // not count as simple.
        return (elm.getChildNodes().getLength() == 1);
    }

    protected Node getNextMeaningfulNode(Node node) {
        // 次のノードが ' ' (単一スペースのテキスト) の場合は、そのnextノードを返す
        Node nextNode = node.getNextSibling();
        if (nextNode == null) {
            return null;
        }
        if (nextNode.getNodeType() == Node.TEXT_NODE) {
            String text = nextNode.getTextContent();
            if (text.equals(" ")) {
                // A run of several single-space text nodes is skipped entirely, but a text node of
                // two spaces is not.
                return getNextMeaningfulNode(nextNode); // tail-recursive call
            }
        }
        return nextNode;
    }

    protected boolean isCrDiv(Node node) {
        if (node == null) {
            return false;
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        if (!((Element) node).getTagName().equalsIgnoreCase("div")) {
            return false;
        }

        String text = (new ElementEx(ctrl, (Element) node)).getContentText();
        // For example, content made of a space, a newline and a space shrinks to just the newline
        // and counts as a line-break div.
        text = text.replace(" ", ""); // remove space
        return text.equals("\n");
    }

    protected void removeNode(Node node) {
        Node parentNode = node.getParentNode();
        parentNode.removeChild(node);
    }

    protected void removeCoverElement(Element elm) {
        NodeList childNodes = elm.getChildNodes();
        Node parentNode = elm.getParentNode();

        // 移動するとchildNodesから外れるため、常に先頭を移動する
        while (childNodes.getLength() > 0) {
            parentNode.insertBefore(childNodes.item(0), elm);
        }
        parentNode.removeChild(elm);
    }

    protected void addOrRemoveCrDiv(String alignType, Element targetElm) {
        Node nextNode = getNextMeaningfulNode(targetElm);
        if (alignType.equals("alignCenter")) {
            if (isCrDiv(nextNode)) {
                removeNode(nextNode);
            }
        } else {
            try {
                if (isCrDiv(nextNode)) {
                    // 後続要素が改行だけのdivなので、何もしない
                } else {
                    // 後続要素がないか、改行だけのdivではないので、追加する
                    Document domDoc = ctrl.solDoc.getDomDocument();
                    Element divElm = domDoc.createElement("div");
                    Element brElm = domDoc.createElement("br");
                    Node parentNode;

                    parentNode = targetElm.getParentNode();
                    if (parentNode == null) {
                        throw new Exception("parentNode is null");
                    }

                    // targetElm の直後に div を置く
                    parentNode.insertBefore(divElm, targetElm);
                    parentNode.insertBefore(targetElm, divElm);
                    divElm.appendChild(brElm);
                }
            } catch (Exception e) {
                // A missing parent is only logged, and the DOM stays unchanged.
                System.out.println("*** Error in " + "addOrRemoveCrDiv()" + ": " + e.getMessage());
            }
        }
    }
}
