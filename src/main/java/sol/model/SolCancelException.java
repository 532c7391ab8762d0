/*
 * Marks a cancelled Sol document input or output; being a SolIOException, it is caught wherever
 * that type is caught.
 */
package sol.model;

/**
 * Solドキュメントの入出力のキャンセルを示す例外クラス。
 */
public class SolCancelException extends SolIOException {

	public SolCancelException(String msg) {
		super(msg);
	}
	
	public SolCancelException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SolCancelException(Throwable cause) {
		super(cause);
	}
}
