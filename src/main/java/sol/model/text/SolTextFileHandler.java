/*
 * Locks a sibling ".lock" file when a document is opened for reading, so a second reader of the
 * same document sees it as in use. prepareToRead opens the reader through the parent and then
 * tries the lock. If locking fails, the user is asked whether to open the document read-only, and
 * a refusal aborts the read with a cancel exception. A successful lock keeps its stream and lock
 * in fields and registers a shutdown hook that releases the lock and deletes the lock file at
 * exit.
 */
package sol.model.text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import javafx.scene.control.ButtonType;

import sol.model.SolCancelException;
import sol.model.SolIOException;

public class SolTextFileHandler extends TopicsTextFileHandler {

	//constructor
	public SolTextFileHandler(TopicsText _topicsText) {
		super(_topicsText);
	}

	//(override)
	public void prepareToRead() throws SolIOException {
		super.prepareToRead();
		if (! tryLockFileIfPossible()) {
			throw new SolCancelException("読み込みを中止する。");
		}
	}

	//ロックできない場合は、読み込み専用で開くかどうかを確認する
	protected boolean tryLockFileIfPossible() {
		try {
			lockFile();
		} catch (SolIOException e) {
			String message = e.getMessage() + "\n読み込み専用書類として開きますか？";
			ButtonType reply = blockMgr.ctrl.appDlg.showConfirm(message);
			if (reply != ButtonType.YES) {
				return false;
			}
			isReadOnlyFile = true;
		}
		return true;
	}

	///////////////////////////////////////////////////////////

	private FileLock solFileLock = null;
	private FileOutputStream solFileLockStream;
	private String solFileLockPath;

	public void lockFile() throws SolIOException {
		File lockFile = new File(filePath + ".lock");
		FileOutputStream fileLockStream = null;
		FileLock fileLock;
		try {
			fileLockStream = new FileOutputStream(lockFile);
			fileLockStream.write(new byte[1]);//不可欠！
			FileChannel channel = fileLockStream.getChannel();
			// tryLock returns null when another process holds the lock. It throws
			// OverlappingFileLockException when this JVM already holds an overlapping lock on the
			// file. Both cases are reported as the document being already loaded.
			fileLock = channel.tryLock();
		} catch (OverlappingFileLockException e) {
			try { fileLockStream.close(); } catch (IOException e2) { }
			throw new SolIOException("指定のファイルは既に読み込まれています。");
		} catch (IOException e) {
			try { if (fileLockStream != null) { fileLockStream.close(); } } catch (IOException e2) { }
			throw new SolIOException("指定のファイルは既に読み込まれているか、\n"
								   + "または、読み込み専用エリアにあるようです。");
		}
		if (fileLock == null) {
			//他のプロセスがロック中
			try {
				fileLockStream.close();
			} catch (IOException e) { }
			throw new SolIOException("指定のファイルは既に読み込まれています。");
		}
		solFileLockStream = fileLockStream;
		solFileLock = fileLock;
		solFileLockPath = filePath + ".lock";
		addUnlockHook();
	}

	//終了時にロックを解除する
	private void addUnlockHook() {
		SolTextFileHandler owner = this;
		Runtime.getRuntime().addShutdownHook(
			new Thread() {
				public void run() {
					owner.unlockIfPossible();
				}
			}
		);
	}

	public void unlockIfPossible() {
		// A null lock means nothing was locked or it was already released, so repeated calls from
		// the shutdown hook do nothing.
		if (solFileLock == null) { return; }
		try {
			solFileLock.release();
			solFileLockStream.close();
			solFileLockStream = null;
		} catch (IOException e) { }
		File lockFile = new File(solFileLockPath);
		lockFile.delete();
		solFileLock = null;
	}

}
