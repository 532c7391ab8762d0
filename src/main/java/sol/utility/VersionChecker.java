/*
 * Asks an endpoint named in App.config for the newest published version and reports how the
 * running build compares. checkVersion fetches a key=value text body and passes it to
 * getVersionInfo, which builds a map with getMap, parses both version strings with parseVersion
 * and has setVersionStatus write a status code from 0 to 3 into that same map. checkVersion turns
 * that code into a message. A newer release opens a notice dialog, an up-to-date result at startup
 * only goes to the status bar, and other results become alerts.
 */
package sol.utility;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sol.app.App;
import sol.app.SolController;
import sol.view.NoticeNewVersionDlg;

public class VersionChecker {
	/**
	 * Gives access to alerts, status-bar text and the owner of the notice dialog.
	 */
	private final SolController ctrl;
	
	public VersionChecker(SolController _ctrl) {
		this.ctrl = _ctrl;
	}
	
	/**
	 * A checkTiming of "onStartup" keeps up-to-date and no-connection results in the status bar;
	 * any other value shows them as alerts.
	 */
	public void checkVersion(String checkTiming) {
		try {
			String checkVersionUrl = App.config.getCheckVersionUrl();
			
			// The 10-second limit covers establishing the connection only.
			HttpClient httpClient = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_1_1)
				.connectTimeout(Duration.ofSeconds(10))
			 	.build();
			HttpRequest request = HttpRequest.newBuilder(URI.create(checkVersionUrl)).build();
			HttpResponse.BodyHandler<String> bodyHandler = HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8);
			// send blocks the calling thread until the whole body has been read as a UTF-8 string.
			HttpResponse<String> response = httpClient.send(request, bodyHandler);
			if (App.config.getBool("show-debug-info")) {
				System.out.println("*** version info \n" + response.body());
			}
			// A body with no "=" cannot hold a key=value pair, so it is rejected before parsing.
			if (!response.body().contains("=")) {
				this.ctrl.appDlg.showAlert("Error: SolController.checkVersion() receives an invalid response.");
				return;
			}
			
			HashMap<String, String> map = this.getVersionInfo(response.body());	// 取得したデータから新しいバージョンが出ているかを判断
			// Ensures status 3 text shows an empty message rather than "null".
			map.putIfAbsent("message", "");
			// getVersionInfo writes "status" on each of its paths, so this lookup has a value to
			// parse.
			int status = Integer.parseInt(map.get("status"));
			String text;
			switch(status) {
			case 0:	// 新しいバージョン無し
				text = "お使いのSol5は最新版です。"; break;
			case 1:	// 新しいバージョンがある
				text = "より新しい版（" + map.get("newestVersionText") + "）が公開されています。下記のダウンロードページからダウンロードして下さい。"; break;
			case 2:	// ローカルのバージョンが公開版より新しい
				text = "一般公開版より新しい版のSol5をお使いです。気をつけてご使用下さい。"; break;
			case 3:	// エラーあり
				text = "エラー： " + map.get("message");
				break;
			default:
				text = "Error: unknown status code.";
				break;
			}
			if (status == 1) {
				String downloadPageUrl = App.config.getDownloadPageUrl();
				NoticeNewVersionDlg dlg = NoticeNewVersionDlg.instance(this.ctrl, text, downloadPageUrl);
				dlg.show();
				return;
			}
			if (status == 0 && checkTiming.equals("onStartup")) {
				// 起動時は最新版であったことをしつこく知らせない。
				this.ctrl.setStatusText(text); 
				return;
			}
			this.ctrl.appDlg.showAlert(text);
		} catch (IOException | InterruptedException e) {
			// A null exception message is treated as having no network connection, and is reported
			// quietly at startup.
			if (e.getMessage() == null) {
				// 通信できない。たぶんインターネットが接続されていない
				String errMessage = "バージョン確認中： インターネットに接続できないようです。";
				if (checkTiming.equals("onStartup")) {
					this.ctrl.setStatusText(errMessage); 
					return;
				}
				this.ctrl.appDlg.showAlert(errMessage);
				return;
			}
			this.ctrl.appDlg.showAlert("Error in SolController.checkVersion() :" + e.getMessage());
		}
	}
	
	private HashMap<String, String> getVersionInfo(String responseText) {
		HashMap<String, String> map = this.getMap(responseText);
		String newestVersionText = map.get("newestVersionText");
		// A missing or blank newestVersionText key gives status 3 without any comparison.
		if (TextUtil.isBlank(newestVersionText)) {
			map.put("status", "3");
			map.put("message", "バージョン情報を取得できませんでした。");
		} else {
			String[] newestVersionArray = this.parseVersion(newestVersionText);
			// The running build's version is a fixed string parsed with the same pattern as the
			// remote one.
			String thisVersionText = "Sol5-1.3.0";
			String[] thisVersionArray = this.parseVersion(thisVersionText);
			this.setVersionStatus(map, thisVersionArray, newestVersionArray);
		}
		return map;
	}
	
	// this version と newest version を比較する
	private void setVersionStatus(HashMap<String, String> map, String[] thisVersionArray, String[] newestVersionArray) {
		// Parts are compared as integers and the first difference decides: newest 1.4.0 against
		// this 1.3.0 differs at the second part, 4 > 3, giving status 1.
		for (int i = 0; i < 3; i++) {	// x.y.z の順に比較 
			if (TextUtil.isBlank(thisVersionArray[i]) || TextUtil.isBlank(newestVersionArray[i])) {
				map.put("message", "バージョン番号記述に誤りがあります。");
				map.put("status", "3");
				return;
			}
			int thisV = Integer.parseInt(thisVersionArray[i]);
			int newestV = Integer.parseInt(newestVersionArray[i]);
			if (newestV > thisV) {	// newestが新しい
				map.put("status", "1");
				return;
			}
			if (newestV < thisV) {	// newestが古い。開発版を利用している
				map.put("status", "2");
				return;
			}
		}
		// z（t a, b など）を比較する
		int cmp = newestVersionArray[3].compareTo(thisVersionArray[3]);
		if (cmp > 0) {
			map.put("status", "1");
		} else if (cmp < 0){
			map.put("status", "2");
		} else {
			map.put("status", "0");		// 最新版である
		}
	}
		
	// key=value の文字列をマップに返す
	private HashMap<String, String> getMap(String mapText) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Splitting only on "\n" is enough because line.trim() also strips a "\r" left from CRLF
		// endings.
		String[] lines = mapText.trim().split("\n");
		for (String line: lines) {
			if (!line.trim().isBlank()) {
				String[] vals = line.trim().split("=", 2);
				// A line without "=" gets an empty value, the value keeps any later "=", and later
				// duplicate keys overwrite earlier ones.
				map.put(vals[0], (vals.length > 1) ? vals[1] : "");
			}
		}
		return map;
	}
	
	// Sol5-1.3.0x)形式のバージョン文字列を解析し、1.3.0xに分解
	private String[] parseVersion(String versionText) {
		String[] versionArray = new String[4];
		// find() allows text around the match, the three numbers are required, and the suffix
		// takes only lowercase letters.
		String ptn = "Sol5-(\\d+)\\.(\\d+)\\.(\\d+)([a-z]*)";
		Pattern pattern = Pattern.compile(ptn);
		Matcher matcher = pattern.matcher(versionText);
		// groupCount comes from the pattern and is 4 whether or not anything matches.
		int groupCount = matcher.groupCount();
		if (matcher.find()) {
			// The suffix is set to "" only on a match, so the local literal yields
			// ["1","3","0",""], while unmatched text leaves all four entries null.
			versionArray[3] = "";
			for (int i = 1; i <= groupCount; i++) {
				versionArray[i - 1] = matcher.group(i);
			}
		}
		return versionArray;
	}
}
