/*
 * Converts between the document's nested blocks and a flat list of topics, each with a level. For
 * output, setTopicsData walks the chosen blocks depth-first into topicsData and collects escaped
 * image sources. writeText then runs prepare, options, CSS, topics and images steps that
 * subclasses fill in. For input, readText pulls lines from the handler and hands each to
 * parseLine. getBlocks then rebuilds the tree under a dummy root, inserting dummy blocks where
 * levels skip, restores image sources and clears the lists.
 */
package sol.model.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.SolBlockManager;
import sol.model.SolBody;
import sol.model.SolIOException;

//TopicsText(連続したトピックの連なり)
//solBlockの階層とtopicsData(水平階層付きのトピックの列)とを相互に変換する。
public abstract class TopicsText {
    
	protected SolBlockManager blockMgr;
    protected ArrayList<TopicData> topicsData = new ArrayList<>();
	protected ArrayList<SolBlock> solBlocks = new ArrayList<>();
    protected ArrayList<String> imageSrcs = new ArrayList<>();
    protected String userCss = "";
    protected HashMap<String, String> options = new HashMap<>();
    /**
     * This cursor is shared by topicsDataToBlocks and the recursive processTopicDataForBlocks.
     * Each call advances it past every topic it turns into a block.
     */
    protected int currentIndex;//ブロック化するtopicDataのインデックス
    
    protected TopicsTextHandler topicsTextHandler = null;
    
    
    //constructor
    public TopicsText(SolBlockManager _blockMgr) {
        blockMgr = _blockMgr;
    }
    
    protected boolean isForFile() {
        if (topicsTextHandler == null) { return false; }
        return (topicsTextHandler instanceof TopicsTextFileHandler);
    }
    
    //--init
    public void setTopicsTextHandler(
    		            TopicsTextHandler _topicsTextHandler) {
        topicsTextHandler = _topicsTextHandler;
    }

    //--init
    public SolBlockManager getSolBlockManager() {
        return blockMgr;
    }
    
    protected void clear() {
        if (topicsData != null) {
            topicsData.clear();
        }
        if (imageSrcs != null) {
            imageSrcs.clear();
        }
    }
        
    //--init
    public void setOptions(HashMap<String, String> _options) {
         options = _options;
    }

    //--init
    public void setUserCss(String _userCss) {
         userCss = _userCss;
    }
    
    //topicsRange: "all" = 全体, "single" = rootBlockのみ, その他 = rootBlockとその子孫
    public void setTopicsData(SolBlock rootBlock,
                             String topicsRange) {
        if (topicsRange.equals("all")) {
            // With "all", rootBlock is dropped, so addTopicsDataOfFamily starts from the document
            // root's child blocks.
            rootBlock = null;
        }
        topicsData = new ArrayList<>();
        // Fresh lists are made on each call, so topics and image sources from an earlier export do
        // not carry over. Every getTopicData call then appends to the same imageSrcs.
        imageSrcs = new ArrayList<>();
        if (! topicsRange.equals("single")) {
            addTopicsDataOfFamily(rootBlock);
        } else {
            TopicData topicData = getTopicData(rootBlock);
            if (topicData != null) {
                topicsData.add(topicData);
            }
        }
    }

    private void addTopicsDataOfFamily(SolBlock block) {
        ArrayList<ElementEx> childExs;
        if (block == null) {//all
            ElementEx rootEx = blockMgr.getRootElementEx();
            childExs = rootEx.getChildrenWithClass("div", "solBlock");
        } else {
            TopicData topicData = getTopicData(block);
            if (topicData != null) {
                topicsData.add(topicData);
            }
            childExs = block.getChildrenWithClass("div", "solBlock");
        }
        for (ElementEx childEx : childExs) {
            addTopicsDataOfFamily(childEx.toSolBlock());
        }
    }

    private TopicData getTopicData(SolBlock block) {
        // A dummy block yields no topic, but addTopicsDataOfFamily still walks its children.
        if (block.isDummy()) { return null; }
        TopicData topicData = new TopicData(blockMgr);
        topicData.setData(block, imageSrcs);
        return topicData;
    }

    ///////////////////////////////////////////////////
     
    public void writeText() throws SolIOException {
        prepareToWrite();
        writeOptions();
        writeCss();
        writeTopicsData();
        writeImages();
    }

    protected void prepareToWrite() throws SolIOException {
        topicsTextHandler.prepareToWrite();
    }
    
    protected void writeOptions() throws SolIOException {
        ;
    }
    
    protected void writeCss() throws SolIOException {
        ;
    }

    protected void writeTopicsData() throws SolIOException {
        ;
    }

    protected void writeImages() throws SolIOException {
        ;
    }

    ///////////////////////////////////////////////////

    public void readText() throws SolIOException {
        String line;
        while ((line = readLine()) != null) {
                line = line.replaceAll("\r", "");
                parseLine(line);
        }
    }

    protected String readLine(String tag) throws SolIOException {
        return readLine();
    }

    protected String readLine() throws SolIOException {
        return topicsTextHandler.getNewLine();
    }
    
    //サブクラスで1行ずつtopicsDataに変換する
    protected void parseLine(String line) throws SolIOException {
        ;
    }
    
    ///////////////////////////////////////////////////////////

    //topicsData -> solBlockの一覧
    public ArrayList<SolBlock> getBlocks() {
        SolBlock dummyRootBlock = topicsDataToBlocks();
        if (dummyRootBlock == null) {
        	return new ArrayList<>();
        }
        // Image sources are restored only once the tree exists, because resumeImageSrc searches
        // the solBody divs under the dummy root.
        resumeImageSrc(dummyRootBlock);
        ArrayList<SolBlock> blocks = dummyRootBlock.getChildBlocks();
        // After this, topicsData and imageSrcs are empty, so a second getBlocks call returns an
        // empty list until new topics are read.
        clear();
        return blocks;
    }

    private SolBlock topicsDataToBlocks() {
        if (topicsData == null || topicsData.isEmpty()) { return null; }
        SolBlock dummyRootBlock = blockMgr.createDummyBlock(-1);
        currentIndex = 0;
        int startLevel = adjustStartLevel();
        while (currentIndex < topicsData.size()) {
            SolBlock block = processTopicDataForBlocks(startLevel);
            // A topic shallower than the start level starts the following blocks at its own level.
            if (block == null) {
                int level = topicsData.get(currentIndex).getLevel();
                // Example: with startLevel 3, a level-2 topic makes processTopicDataForBlocks
                // return null. startLevel becomes 2, and the loop retries the same index without
                // advancing.
                startLevel = (level == 0) ? 1 : level;
                continue;
            }
            dummyRootBlock.appendChild(block);
        }
        return dummyRootBlock;
    }

    protected int adjustStartLevel() {
        int startLevel = topicsData.get(0).getLevel();
        // A first topic below level 1 shifts every level up when reading from memory; e.g. levels
        // 0,1,2 become 1,2,3 by level - 0 + 1. For file input the levels stay as they are and only
        // the start level becomes 1.
        if (startLevel < 1) {
            if (! isForFile()) {
                for (TopicData topicData : topicsData) {
                    int level = topicData.getLevel();
                    topicData.setLevel(level - startLevel + 1);
                }                    
            }
            startLevel = 1;
        }
        return startLevel;
    }

    //階層が飛んでいる場合はダミーブロックを挟む
    private SolBlock processTopicDataForBlocks(int level) {
        TopicData topicData = topicsData.get(currentIndex);
        int tdLevel = topicData.getLevel();
        int normalizedLevel = tdLevel == 0 ? 1 : tdLevel;
        if (normalizedLevel < level) { return null; }
        SolBlock block;
        // A topic deeper than the expected level gets a dummy block standing in for the missing
        // level, and currentIndex does not move. The same topic is then retried one level down.
        // For example, levels 1 then 3 give block(1) > dummy(2) > block(3).
        if (normalizedLevel > level) {
            block = blockMgr.createDummyBlock(level);
        } else {
            block = topicData.createSolBlock();
            currentIndex ++;
        }
        while (currentIndex < topicsData.size()) {
            topicData = topicsData.get(currentIndex);
            tdLevel = Integer.parseInt(topicData.options.get("level"));
            // Children are taken until the first later topic at this level or shallower; deeper
            // topics are attached by the recursive call at level + 1.
            if (tdLevel <= level) { break; }
            SolBlock childBlock = processTopicDataForBlocks(level + 1);
            if (childBlock != null) {
                block.appendChild(childBlock);
            }
        }
        return block;
    }

    private void resumeImageSrc(ElementEx rootEx) {
        if (imageSrcs == null || imageSrcs.isEmpty()) { return; }
        List<ElementEx> bodyExs = rootEx.getElementExsWithClass("div", "solBody");
        bodyExs.forEach(bodyEx -> {
            SolBody body = bodyEx.toSolBody();
            body.resumeImageSrc(imageSrcs);
        });
    }

    
    ///////////////////////////////////////////////////////////
    public HashMap<String, String> getOptions() {
        return new HashMap<>();
    }
    
    public String getUserCss() {
        return "";
    }
    
    protected void writeLine(String tag, String line) throws SolIOException {
        writeLine(line);
    }
    
    protected void writeLine(String line) throws SolIOException {
        topicsTextHandler.addNewLine(line);
    }
    
}
