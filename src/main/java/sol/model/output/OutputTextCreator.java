/*
 * Produces output text from a document's topic blocks. The constructor picks the subtree root from
 * the range ("all" takes the root element, "family" the selected block), and subclasses build
 * their result in execute and return it from getText. Helpers turn a block's body into plain text
 * or HTML with its comment spans removed, and return an empty string for comment topics. When item
 * numbers are on, titles get the block's data-tag-string in front and body text gets a full-width
 * space. Each body is converted from its DOM element to a jsoup element before the comment spans
 * are removed.
 */
package sol.model.output;

import org.jsoup.nodes.Element;
import org.w3c.dom.Node;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.SolBody;
import sol.model.utility.JsoupHandler;

public abstract class OutputTextCreator {

    protected final SolController ctrl;
    protected final String outputRange;
    protected final boolean useItemNumber;

    protected final ElementEx rootEx;

    public OutputTextCreator(SolController _ctrl, String _outputRange, boolean _useItemNumber){
        ctrl = _ctrl;
        useItemNumber = _useItemNumber;
        outputRange = _outputRange;

        switch (outputRange) {
            case "all":
                rootEx = ctrl.solDoc.blockMgr.getRootElementEx();
                break;
            case "family":
                rootEx = ctrl.solDoc.blockMgr.selectedBlock;
                break;
            default:
                // Any other range value fails construction, so rootEx is set whenever an instance
                // exists.
                throw new RuntimeException("illegal outputRange");
        }
    }

    public abstract void execute();

    /**
     * Returns an empty string here; SimpleTextCreator overrides it to return what its execute
     * built.
     */
    public String getText(){
        return "";
    }

    protected String getTitleText(SolBlock sourceBlock){
        // hasCommentTopic also returns true for a block with no body, so the body helpers below
        // are only reached from here with a non-null body.
        if(hasCommentTopic(sourceBlock)){
            return "";
        }

        String text = getBodyTextExclComment(sourceBlock);
        if(useItemNumber){
            // The tag is written by TopicAnalyzer.setTagStrings; a block without one gets nothing
            // in front. Example: tag "１．" and text "Intro" give "１．Intro".
            String tag = sourceBlock.getAttrValue("data-tag-string");
            if(tag == null){tag = "";}
            return tag + text;
        } else {
            return text;
        }
    }

    protected boolean hasCommentTopic(SolBlock block){
        SolBody body = block.getSolBody();
        if(body == null){
            return true;
        }
        return body.hasClass("textComment");
    }

    private String getBodyTextExclComment(SolBlock block){
        Element jsElement = getJsSolBody(block);

        // The select also finds nested comment spans, and wholeText then returns the remaining
        // text with its whitespace and line breaks kept.
        jsElement.select("span.textComment").remove();
        return jsElement.wholeText();
    }

    private Element getJsSolBody(SolBlock block){
        SolBody body = block.getSolBody();
        if(body == null){
            return null;
        }
        JsoupHandler jsh = new JsoupHandler();

        return jsh.dom2jsoup(body.element);
    }

    /**
     * コメントを除外した本文のHTMLを返す
     * @param sourceBlock　コピー元ブロック
     * @return 本文のHTML（コメントトピックの場合は空文字）
     */
    protected String getTextTopicHtml(SolBlock sourceBlock){
        if(hasCommentTopic(sourceBlock)){
            return "";
        }

        String innerHtml = getBodyHtmlExclComment(sourceBlock);
        // The indent is added only when the body does not open with an aligned span or div, so
        // centred or right-aligned lines keep their placement.
        if(useItemNumber && canAddIndentSpace(sourceBlock)){
            innerHtml = "　" + innerHtml;
        }
        return innerHtml;
    }

    private String getBodyHtmlExclComment(SolBlock block){
        Element jsElement = getJsSolBody(block);

        jsElement.select("span.textComment").remove();
        return jsElement.html();
    }

    private boolean canAddIndentSpace(SolBlock block){
        ElementEx body = block.getSolBody();
        if(body == null){return false;}

        Node firstNode = body.element.getFirstChild();
        // Leading whitespace-only nodes are skipped. An element with no text, such as an image,
        // also counts as blank, so a body holding only an image gets no indent.
        Node firstNonBlankNode = getNonBlankNode(firstNode);
        if(firstNonBlankNode == null){return false;}

        String nodeName = firstNonBlankNode.getNodeName();
        if(nodeName.equalsIgnoreCase("span") || nodeName.equalsIgnoreCase("div")){
            org.w3c.dom.Element firstElm = (org.w3c.dom.Element) firstNonBlankNode;
            return !hasPrefixedClass(firstElm, "align");
        } else {
            // A leading text node, or any element other than span or div, gets the indent.
            return true;
        }
    }

    private boolean hasPrefixedClass(org.w3c.dom.Element elm, String prefix){
        String classStr = elm.getAttribute("class");
        if(classStr == null || classStr.isEmpty()){
            return false;
        }

        // Classes are split on single spaces, and any name beginning with the prefix counts, e.g.
        // alignCenter for "align".
        String[] classNames = classStr.split(" ");
        for(String className: classNames){
            if(className.startsWith(prefix)){return true;}
        }
        return false;
    }

    private boolean isBlankNode(Node node){
        String str = node.getTextContent();
        // getTextContent joins all descendant text, so an element is blank only when all of that
        // text is whitespace.
        return (str.trim().isBlank());
    }

    private Node getNonBlankNode(Node node){
        if(node == null){return null;}
        if(!isBlankNode(node)){
            return node;
        } else {
            // Walks the following siblings recursively and yields null when it runs past the last
            // one.
            return getNonBlankNode(node.getNextSibling());
        }
    }

    /**
     * コメントを除外した本文のテキストを返す
     * @param sourceBlock　コピー元ブロック
     * @return 本文のテキスト（コメントトピックの場合は空文字）
     */
    protected String getTextTopicText(SolBlock sourceBlock){
        if(hasCommentTopic(sourceBlock)){
            return "";
        }

        String text = getBodyTextExclComment(sourceBlock);
        // Unlike getTextTopicHtml, the plain-text form always gets the full-width indent when item
        // numbers are on, whatever the body starts with.
        if(useItemNumber){
            return "　" + text;
        } else {
            return text;
        }
    }

    protected boolean isTitleTopic(SolBlock sourceBlock){
        String topicType = sourceBlock.getAttrValue("data-topic-type");
        if(topicType == null){return false;}

        // minchoTitle and singleTitle are title kinds that TopicAnalyzer.setTagStrings assigns;
        // any other or missing type is handled as body text by getTopicText.
        switch (topicType) {
            case "titleTopic":
            case "minchoTitle":
            case "singleTitle":
                return true;
            default:
                return false;
        }
    }

    protected String getTopicText(SolBlock sourceBlock){
        if(isTitleTopic(sourceBlock)){
            return getTitleText(sourceBlock);
        } else {
            return getTextTopicText(sourceBlock);
        }
    }

}
