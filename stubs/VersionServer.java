// 版数確認サーバーの代わり（stand-in）。本物の https://version.example/app-version/ にはつながらないので、
// このマシンで動かして VersionChecker が読む key=value のテキストを GET に返す。
// 起動： java stubs/VersionServer.java <ポート（0なら空いているもの）> <最新の版（例 Sol5-1.4.0）|応答を書いたファイル> [メッセージ]
// ファイルを渡すと、問い合わせのたびにその中身（newestVersionText=... と message=...）を返す。
// Sol5 は -Dsol.check-version-url=http://localhost:<ポート>/ で起動すると、ここに問い合わせる。

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class VersionServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Path file = Path.of(args[1]);
			String body;
			if (Files.isRegularFile(file)) {
				body = Files.readString(file);
			} else {
				body = "newestVersionText=" + args[1] + "\n" + (args.length > 2 ? "message=" + args[2] + "\n" : "");
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
	}
}
