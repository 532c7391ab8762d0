/*
 * Classifies each block of a document subtree as a title or body-text topic and, when item numbers
 * are on, assigns numbering tags. Both results are stored as block attributes that
 * OutputTextCreator reads. execute runs three passes in order. The initial pass guesses each
 * block's type from its body, the final pass gives each group of siblings one shared type, and the
 * tagging pass numbers title groups and picks gothic or mincho heading styles. Each pass walks
 * down from the same top blocks carrying the depth level.
 */
package sol.model.output;

import java.util.ArrayList;
import java.util.List;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.SolBlockManager;
import sol.model.SolBody;

public class TopicAnalyzer {

    protected final SolController ctrl;
    protected final SolBlockManager blockMgr;
    protected final String outputRange;
    protected final boolean useItemNumber;

    protected final ElementEx rootEx;

    public TopicAnalyzer(SolController _ctrl, String _outputRange, boolean _useItemNumber){
        ctrl = _ctrl;
        outputRange = _outputRange;
        useItemNumber = _useItemNumber;
        blockMgr = ctrl.solDoc.blockMgr;

        switch (outputRange) {
            case "all":
                rootEx = ctrl.solDoc.blockMgr.getRootElementEx();
                break;
            case "family":
                rootEx = ctrl.solDoc.blockMgr.selectedBlock;
                break;
            default:
                // Any other range value fails construction.
                throw new RuntimeException("illegal outputRange");
        }
    }

    public void execute(){

        // The order matters: the final pass reads the types the initial pass wrote, and the
        // tagging pass reads the final ones.
        setInitialTopicTypes(rootEx);
        setFinalTopicTypes();
        if(useItemNumber){setTagStrings();}
    }

    private void setInitialTopicTypes(ElementEx sourceEx){
        if(sourceEx.isSolBlock()){setInitialTopicType(sourceEx.toSolBlock());}

        ArrayList<ElementEx> blockExs = sourceEx.getChildElementExs();
        if(blockExs.isEmpty()){return;}
        blockExs.forEach(blockEx -> {
            setInitialTopicTypes(blockEx);
        });
    }

    private void setInitialTopicType(SolBlock block){

        // Line counts are set on each block before it is classified.
        block.setLineCounts();
        String topicType = findTopicType(block);
        // The type may be "unknown"; the final pass overwrites it with a title or text type for
        // each block it reaches.
        block.setAttrValue("data-topic-type", topicType);
    }

    private String findTopicType(SolBlock block){

        SolBody solBody = block.getSolBody();
        if(solBody == null){return "titleTopic";}

        // The surrounding div is removed before the classes and text below are inspected, and this
        // change stays in the document.
        removeSurroundingDiv(block);

        int blockLevel = block.level();
        // Blocks at levels 0 and 1 are always titles.
        if(blockLevel < 2){return "titleTopic";}

        // Explicit classes take precedence over the text checks below.
        String type = findTopicTypeByClasses(block);
        if(!type.equals("unknown")){return type;}

        if(block.hasImage()){
            return "textTopic";
        }

        String text = block.getSolBody().getText();
        if(text.length() == 0){
            return "titleTopic";
        } else if(block.getCrCountInBodyText() >= 1){
            return "textTopic";
        }

        String lastChar = text.substring(text.length()-1);
        // This check uses the untrimmed text, so a trailing full-width space marks a title even
        // after a period. String.trim does not strip that space.
        if(lastChar.equals("　")){
            return "titleTopic";
        }

        String trimmedText = text.trim();
        if(!trimmedText.isEmpty()) {
            String lastTrimmedChar = trimmedText.substring(trimmedText.length() - 1);
            // Example: a body ending in "。" is body text, while a short label with neither mark
            // stays unknown.
            if (lastTrimmedChar.equals(".") || lastTrimmedChar.equals("。")) {
                return "textTopic";
            }
        }
        return "unknown";
    }

    private void removeSurroundingDiv(SolBlock block){
        SolBody body = block.getSolBody();
        if(body == null){return;}
        body.removeSurroundingDiv();
    }

    private String findTopicTypeByClasses(SolBlock block){

        ElementEx solBody = block.getSolBody();
        if(solBody == null){
            return "titleTopic";
        }

        // Alignment classes on the body itself mean body text.
        if(solBody.hasClass("alignRight") || solBody.hasClass("alignCenter")){
            return "textTopic";
        }

        List<ElementEx> spans = block.getSolBody().getElementExs("span");
        // The first span carrying any of these classes decides, in document order. Within one
        // span, text is checked before title, center and right.
        for(ElementEx span: spans){
            if(span.hasClass("text")){
                return "textTopic";
            } else if(span.hasClass("title")){
                return "titleTopic";
            } else if(span.hasClass("center")) {
                return  "textTopic";
            } else if(span.hasClass("right")){
                return "textTopic";
            }
        }

        return "unknown";
    }

    private void setFinalTopicTypes(){
        ArrayList<ElementEx> blockExs = getTopBlockExs();
        setFinalTopicTypesOfSiblings(blockExs, 1);
    }

    /**
     * For "family" the selected block itself is the top of the output, as the root's children are
     * for "all".
     */
    private ArrayList<ElementEx> getTopBlockExs(){
        if(rootEx.isSolBlock()){return new ArrayList<ElementEx>(List.of(rootEx));}
        return rootEx.getChildElementExs();
    }

    private void setFinalTopicTypesOfSiblings(ArrayList<ElementEx> siblingBlockExs, int level){
        if(siblingBlockExs.isEmpty()){return;}
        // Every block in the group gets this type, and its children are then handled as the next
        // level's group.
        String commonTopicType = findCommonTopicType(siblingBlockExs, level);

        for(ElementEx blockEx: siblingBlockExs){
            if(!blockEx.isSolBlock()){continue;}
            SolBlock block = blockEx.toSolBlock();
            block.setAttrValue("data-topic-type", commonTopicType);
            setFinalTopicTypesOfSiblings(block.getChildElementExs(), level + 1);
        }
    }

    private String findCommonTopicType(ArrayList<ElementEx> siblingBlockExs, int level){
        String commonTopicType = "titleTopic";
        int siblingBlocksCount = getRealBlockCount(siblingBlockExs);
        // Top-level groups are always titles, as is a group with no real blocks.
        if(siblingBlocksCount == 0 || level <= 1){
            return commonTopicType;
        }

        for(ElementEx blockEx: siblingBlockExs){
            if(!blockEx.isSolBlock()){continue;}
            SolBlock block = blockEx.toSolBlock();
            // Dummy blocks take no part in the decision.
            if(block.hasClass("dummy")){continue;}

            if(siblingBlocksCount == 1){
                // 単独ブロック: 自身のトピックタイプに従い、未定なら子ブロックの有無で決める

                if(block.hasAttrValue("data-topic-type", "titleTopic")){
                    return "titleTopic";

                } else if(block.hasAttrValue("data-topic-type", "textTopic")){
                    return "textTopic";

                } else {
                    // A lone block that is still unknown becomes a title if it has child blocks
                    // and body text otherwise.
                    if(block.hasChildBlock()){
                        return "titleTopic";
                    } else {
                        return "textTopic";
                    }
                }

            } else {
                // 兄弟が2つ以上: 一つでも text があれば全体を text とする
                if(block.hasAttrValue("data-topic-type", "textTopic")){
                    // Example: siblings typed text, unknown and title all become text; siblings
                    // typed title and unknown both become title.
                    return "textTopic";
                }
            }
        }

        return commonTopicType;
    }

    private int getMaxLineCount(ArrayList<ElementEx> blockExs){
        int maxLineCount = 0;

        for(ElementEx blockEx: blockExs){
            if(!blockEx.isSolBlock()){continue;}
            SolBlock block = blockEx.toSolBlock();
            if(block.hasClass("dummy")){continue;}
            // parseInt throws NumberFormatException when the attribute is missing or not a number.
            int lineCount = Integer.parseInt(blockEx.getAttrValue("data-family-line-count"));
            if(lineCount > maxLineCount){
                maxLineCount = lineCount;
            }
        }
        return maxLineCount;
    }

    private int getRealBlockCount(ArrayList<ElementEx> blockExs){
        int n = 0;
        for(ElementEx blockEx: blockExs){
            // Non-block elements and dummy blocks are not counted as real blocks.
            if(!blockEx.isSolBlock() || blockEx.hasClass("dummy")){continue;}
            n++;
        }
        return n;
    }

    private void setTagStrings(){
        ArrayList<ElementEx> blockExs = getTopBlockExs();
        // Starts at level 1 with both title levels at -1, meaning no gothic title has been seen
        // and mincho is still undecided.
        setTagStringsOfSiblings(blockExs, 1, -1, -1);
    }

    private void setTagStringsOfSiblings(ArrayList<ElementEx> siblingBlockExs, int level, int gothicTitleLevel, int minchoTitleLevel){
        int i = 0;
        int siblingBlocksCount = getRealBlockCount(siblingBlockExs);
        // Recomputed from the types the final pass wrote, so it matches that pass's result for
        // this group.
        String commonTopicType = findCommonTopicType(siblingBlockExs, level);

        String headStr;

        // Mincho numbering is only considered for groups of two or more real title blocks.
        if(commonTopicType.equals("titleTopic") && (siblingBlocksCount > 1)){
            minchoTitleLevel = findMinchoTitleLevel(siblingBlockExs, level, gothicTitleLevel, minchoTitleLevel);
        }

        for(ElementEx blockEx: siblingBlockExs){
            if(!blockEx.isSolBlock()){continue;}
            SolBlock block = blockEx.toSolBlock();
            if(!block.hasClass("dummy")){

                block.setAttrValue("data-topic-type", commonTopicType);

                if(commonTopicType.equals("titleTopic")){
                    if(siblingBlocksCount > 1){
                        if(block.level() > 0){
                            // i counts only numbered blocks, so dummies and level-0 blocks take no
                            // number.
                            i++;
                            headStr = getTagString(level, minchoTitleLevel, i);
                            block.setAttrValue("data-tag-string", headStr);
                            // A positive mincho level makes this a minchoTitle. Otherwise the
                            // title is gothic and this level is recorded; the change also reaches
                            // later siblings' children, since the variable stays changed for the
                            // rest of the loop.
                            if(minchoTitleLevel > 0){
                                block.setAttrValue("data-topic-type", "minchoTitle");
                            } else {
                                gothicTitleLevel = level;
                            }
                        }
                    } else {
                        // A lone title becomes singleTitle if it has child blocks and textTopic
                        // otherwise, and gets no number.
                        int childCount = block.getChildBlocks().size();
                        if(childCount > 0){
                            block.setAttrValue("data-topic-type", "singleTitle");
                        } else {
                            block.setAttrValue("data-topic-type", "textTopic");
                        }
                    }
                } else {
                    // Setting an undecided mincho level to 0 in a body-text group keeps every
                    // group beneath it from becoming mincho.
                    if(minchoTitleLevel < 0){minchoTitleLevel = 0;}
                    if(requireIndentToBodyText(block)){
                        // Only single-line body text without images or aligned spans gets a
                        // full-width space as its tag.
                        block.setAttrValue("data-tag-string", "　");
                    }
                }
            }
            // Children are visited even for dummy blocks, with the title levels as they stand at
            // this point in the loop.
            setTagStringsOfSiblings(block.getChildElementExs(), level + 1, gothicTitleLevel, minchoTitleLevel);
        }
    }

    private int findMinchoTitleLevel(ArrayList<ElementEx> blockExs, int level, int gothicTitleLevel, int minchoTitleLevel){

        // Under a mincho parent the depth goes up by one, and below text (0) it stays 0. While
        // still undecided, long groups at levels 1 to 3 stay gothic, that is -1.
        if(minchoTitleLevel > 0){
            // 組の親が明朝タイトルなら level を上げる
            return minchoTitleLevel + 1;

        } else if(minchoTitleLevel == 0){
            // 上に本文の組があれば明朝タイトルにしない
            return minchoTitleLevel;

        } else if(minchoTitleLevel < 0){
            // 行数が多い浅い階層は明朝タイトルにしない
            int maxLineCount = getMaxLineCount(blockExs);

            // Example with a configured limit of 5: a level-2 group whose largest family line
            // count is 8 stays gothic at -1, while at level 4 the count no longer matters.
            if(maxLineCount > ctrl.getConfig().getInt("max-line-count-for-mincho-title")
                    && level < 4){
                minchoTitleLevel = -1;
                return minchoTitleLevel;
            }
        }

        // Otherwise the mincho depth follows the latest gothic level: none gives 1, level 2 gives
        // 3, and level 1 or 3 and above give 2.
        if(gothicTitleLevel < 1){
            minchoTitleLevel = 1;
        } else if(gothicTitleLevel == 2){
            minchoTitleLevel = 3;
        } else {
            minchoTitleLevel = 2;
        }

        return minchoTitleLevel;
    }

    private boolean requireIndentToBodyText(SolBlock block){
        if(block.getSolBody() == null){return false;}
        if(block.getCrCountInBodyText() > 0){return false;}

        List<ElementEx> imgExs = block.getSolBody().getElementExs("img");
        if(!imgExs.isEmpty()){return false;}

        ElementEx centerSpan = block.getSolBody().getFirstChildWithClass("span", "alignCenter");
        if(centerSpan != null){return false;}

        ElementEx rightSpan = block.getSolBody().getFirstChildWithClass("span", "alignRight");
        if(rightSpan != null){return false;}

        ElementEx leftSpan = block.getSolBody().getFirstChildWithClass("span", "alignLeft");
        if(leftSpan != null){return false;}

        return true;
    }

    private String getTagString(int level, int minchoTitleLevel, int num){
        if(minchoTitleLevel < 1) {
            // Gothic tags use full-width digits: level 1 gives "１．", level 2 "（１）", level 3 a
            // full-width space then "１）". Level 0 gives no tag, and deeper levels fall through to
            // the dash at the end.
            switch (level) {
                case 0:
                    return "";
                case 1:
                    return getTagStringByPattern(num, "%i%．", "０", 10, 0);
                case 2:
                    return getTagStringByPattern(num, "（%i%）", "０", 10, 0);
                case 3:
                    return getTagStringByPattern(num, "　%i%）", "０", 10, 0);
                default:
            }
        } else {
            // Mincho tags use ASCII digits; depth 4 numbers with letters a, b, c, depth 5 is a
            // bullet, and deeper depths fall through to the dash.
            switch (minchoTitleLevel){
                case 1:
                    return getTagStringByPattern(num, "%i%．", "0", 10, 0);
                case 2:
                    return getTagStringByPattern(num, " (%i%) ", "0", 10, 0);
                case 3:
                    return getTagStringByPattern(num, "　%i%) ", "0", 10, 0);
                case 4:
                    return getTagStringByPattern(num, "　%i%. ", "a", 26, 1); // a,b,c...
                case 5:
                    return "　　 ・";
                default:
            }
        }
        return "　　 -";
    }

    private String getTagStringByPattern(int num, String pattern, String startChar, int digit, int startNum){
        String numString = getNumberString(num, startChar, digit, startNum);
        return pattern.replace("%i%", numString);
    }

    /**
     * Converts the number to digits in base `digit`, starting from startChar; num 0 gives "".
     * Example: 12 in base 10 from "0" gives "12". With startNum 1 and base 26: 1 gives "a"; 27
     * gives offsetNum 26, which is "b" followed by a digit for 0, and that digit is again "a"
     * because the recursive call subtracts 1 again.
     */
    private String getNumberString(int num, String startChar, int digit, int startNum){
        if(num == 0){return "";}

        // Example: 12 in base 10 from "０" gives offsetNum 12, upperNum 1 and lastDigit 2, and the
        // recursion on 1 adds the leading digit, for "１２". In base 26 with startNum 1, 26 gives
        // "z". 27 gives lastDigit 0 ("a"), and the recursion on 1 gives "a" again, for "aa".
        int offsetNum = num - startNum;
        int upperNum = (int)Math.floor((double)offsetNum / digit);
        int lastDigit = offsetNum - upperNum * digit;
        int codePoint = Character.codePointAt(startChar, 0) + lastDigit;
        return getNumberString(upperNum, startChar, digit, startNum) + new String(Character.toChars(codePoint));
    }

}
