package sol.app;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import sol.model.SolBlock;

// テスト用：App が起動するのと同じ手順でウィンドウを開き、FXスレッドで操作する
public class TestApp {
	static {
		// 設定は jar（target/classes）の隣の target/conf に置く
		new File("target/conf").mkdirs();
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);
	}

	// 最初のウィンドウと同じ手順で開き、書類の読み込みが終わるまで待つ
	public static SolController start(String... args) {
		DocApp docApp = call(() -> App.start(new Stage(), List.of(args)));
		waitUntil(() -> docApp.ctrl != null && docApp.ctrl.solDoc.isReady);
		flush();
		return docApp.ctrl;
	}

	// 変更を捨ててウィンドウを閉じる
	public static void close(SolController ctrl) {
		run(() -> {
			if (ctrl.docApp.view == null) {return;}
			Stage stage = ctrl.docApp.view.stage;
			ctrl.solDoc.setDirty(false);
			ctrl.onClose();
			stage.close();
		});
	}

	public static <T> T call(Callable<T> task) {
		CompletableFuture<T> future = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				future.complete(task.call());
			} catch (Throwable e) {
				future.completeExceptionally(e);
			}
		});
		try {
			return future.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public interface FxTask { void run() throws Exception; }

	public static void run(FxTask task) {
		call(() -> { task.run(); return null; });
	}

	// FXスレッドで実行するが終わるのを待たない（ダイアログを開く操作に使う）
	public static void later(FxTask task) {
		Platform.runLater(() -> {
			try {
				task.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	// 連鎖した runLater が終わるまで待つ
	public static void flush() {
		for (int i = 0; i < 8; i++) {
			call(() -> null);
		}
	}

	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (call(() -> condition.getAsBoolean())) {return;}
			sleep(50);
		}
		fail("条件が満たされませんでした");
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	// 開いているアラートの本文を返し、指定のボタンで閉じる
	public static String answer(ButtonType buttonType) {
		DialogPane[] pane = new DialogPane[1];
		waitUntil(() -> (pane[0] = findDialogPane()) != null);
		return call(() -> {
			String text = pane[0].getContentText();
			((Button) pane[0].lookupButton(buttonType)).fire();
			return text;
		});
	}

	private static DialogPane findDialogPane() {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
				return (DialogPane) window.getScene().getRoot();
			}
		}
		return null;
	}

	// 全トピックの「レベル:本文」
	public static List<String> topics(SolController ctrl) {
		return call(() -> {
			List<String> list = new ArrayList<String>();
			for (SolBlock block : ctrl.getBlockManager().getAllSolBlocks()) {
				list.add(block.level() + ":" + block.getBodyText());
			}
			return list;
		});
	}
}
