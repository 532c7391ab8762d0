/*
 * Reads and writes a topics text as a file at filePath, in UTF-8 unless setCharset changes the
 * charset. readText opens a reader if none is open, lets TopicsText pull lines through getNewLine
 * until end of file, then closes and clears the reader. writeText opens a writer, lets TopicsText
 * push lines through addNewLine, and closes it. setFilePath must be called before either one.
 */
package sol.model.text;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import sol.model.SolCancelException;
import sol.model.SolIOException;

public class TopicsTextFileHandler extends TopicsTextHandler {
    
    protected String filePath;
    protected BufferedReader reader;
    protected PrintWriter writer;
    protected String charsetName = "UTF-8";
    
    /**
     * Subclasses set this public flag when the user accepts opening the file read-only; this class
     * only stores it.
     */
    public boolean isReadOnlyFile = false;
    
    //constructor
    public TopicsTextFileHandler(TopicsText _topicsText) {
        super(_topicsText);
    }
    
    //--init
    public void setCharset(String _charsetName) {
        charsetName = _charsetName;
    }
    
    //--init
    public void setFilePath(String _filePath) {
        filePath = _filePath;
    }
    
    //override
    public void prepareToRead() throws SolIOException {
        // readText closes the reader and clears it, so each read opens the file anew.
        if (reader ==  null) {
            reader = getReader();
        }
    }

    public void readText() throws SolIOException,
                                 SolCancelException {
        try {
            prepareToRead();
            topicsText.readText();
            reader.close();
            reader = null;
        } catch (IOException e) {
            throw new SolIOException(e);
        }
    }
    
    //from TopicsTextFileHandler#prepareToRead
    public BufferedReader getReader() throws SolIOException {
        try {
            BufferedReader _reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(filePath), charsetName));
            return _reader;
        } catch (IOException e) {
            throw new SolIOException(e);
        }
    }

    public String getNewLine() throws SolIOException {
        try {
            String line = reader.readLine();
            // Null marks end of file and ends the loop in TopicsText.readText.
            if (line == null) { return null; }
            line = line.replaceAll("\r", "");
            return line;
        } catch (IOException e) {
            throw new SolIOException(e);
        }
    }
    
    ///////////////////////////////////////////////////////////
    
    @Override
    public void prepareToWrite() throws SolIOException {
        if (writer ==  null) {
            writer = getWriter();
        }
    }
    
    @Override
    public void writeText() throws SolIOException {
        prepareToWrite();
        topicsText.writeText();
        writer.close();
        // PrintWriter swallows I/O errors; its error flag reports them.
        if (writer.checkError()) {
            throw new SolIOException("ファイルの書き込みに失敗しました。");
        }
    }

    //from prepareToWrite
    public PrintWriter getWriter() throws SolIOException {
        try {
            PrintWriter _writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(filePath), charsetName)));
            return _writer;
        } catch (IOException e) {
           throw new SolIOException(e);
        }
    }
    
    //from topicsText
    @Override
    public void addNewLine(String line) throws SolIOException {
        // println ends each line with the platform line separator.
        writer.println(line);
    }

}
