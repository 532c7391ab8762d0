/*
 * Base for the line source and sink that a TopicsText reads from and writes to. It forwards read,
 * write, getBlocks and setTopicsData to the TopicsText given at construction. init must run before
 * reading or writing, because it gives the TopicsText this handler for its readLine and writeLine
 * calls.
 */
package sol.model.text;

import java.util.ArrayList;

import sol.model.SolBlock;
import sol.model.SolBlockManager;
import sol.model.SolIOException;

public abstract class TopicsTextHandler {

    protected SolBlockManager blockMgr;
    protected TopicsText topicsText = null;

    //constructor
    public TopicsTextHandler(TopicsText _topicsText) {
        topicsText = _topicsText;
        // blockMgr is taken from the TopicsText, so the handler and the text share one block
        // manager.
        blockMgr = _topicsText.getSolBlockManager();
    }

    //init
    public void init() {
        topicsText.setTopicsTextHandler(this);
    }

    public TopicsText getTopicsText() {
        return topicsText;
    }

    //--TopicsText#readLine()
    public abstract String getNewLine() throws SolIOException;
    
    //--TopicsText#writeLine(line)
    public abstract void addNewLine(String txt) throws SolIOException;
    
    ///////////////////////////////////////////////////////////

    public void prepareToRead() throws SolIOException {
    }
    
    public void readText() throws SolIOException {
        topicsText.readText();
    }    

    public void prepareToWrite() throws SolIOException {
        //noop
    }

    //TopicsText.writeText
    public void writeText() throws SolIOException {
        topicsText.writeText();
    }

    ///////////////////////////////////////////////////////////
    //readText()後
    public ArrayList<SolBlock> getBlocks() {
        return topicsText.getBlocks();
    }
    //writeText()前に
    public void setTopicsData(SolBlock rootBlock, String topicsRange) {
        topicsText.setTopicsData(rootBlock, topicsRange);
    }

    public String getText() {
        return "";
    }
    
}
