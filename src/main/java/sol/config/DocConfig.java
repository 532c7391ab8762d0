/*
 * Per-document settings that mark the owning document dirty when a value changes. Lookups check
 * the document's own properties, then its empty control table, then the application-wide
 * App.config, so document values override global ones. setHashMap and getHashMap convert the
 * document properties to and from a plain map.
 */
package sol.config;

import java.util.HashMap;
import java.util.Properties;

import sol.app.App;
import sol.app.SolController;

public class DocConfig extends Config {

	private final SolController ctrl;
	
	public DocConfig(SolController _ctrl) {
		ctrl = _ctrl;
		
		// Left empty, but Config.get reads it, so it must not be null.
		controlVariables = new Properties();

		setDefaultProperties();
	}
	
	private void setDefaultProperties() {
		properties = new Properties();
		properties.setProperty("read-only", "false");
		properties.setProperty("to-be-read-only", "false");
		properties.setProperty("aes", "false");		
	}
	
	@Override
	public String get(String key) {
		String value = super.get(key);
		if (value != null) {
			return value;
		}
		// 定まらない場合はアプリ設定から読み取る
		return App.config.get(key);
	}
	
	@Override
	public void set(String key, String value) {
		// すでに同じ値がある場合、何もしない
		if (super.get(key) != null &&
				super.get(key).equals(value)) { return; }
		// 違う場合、プロパティのセットと変更の設定を行う
		super.set(key, value);
		// Only real changes reach this point, so setting an equal value never marks the document
		// modified.
		ctrl.solDoc.setDirty(true); // 更新あり
	}
	
	///// プロパティの上書き
	
	public void setHashMap(HashMap<String, String> options) {
		// Earlier values are cleared first, so keys absent from the map revert to the defaults
		// instead of lingering.
		setDefaultProperties();
		// オプションがなければ終了
		if (options == null) { return; }
		options.forEach((key, value) -> {
			// to-be-read-only は使用しない
			if (!key.equals("to-be-read-only")) {
				// Each value goes through set, so any key that differs from its current value
				// marks the document dirty, while "to-be-read-only" stays at its default false.
				this.set(key, value);
			}
		});
	}	
	
	public HashMap<String, String> getHashMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		this.properties.forEach((key, value) -> {
			// The casts assume String keys and values, which holds while entries arrive through
			// setProperty.
			map.put((String)key, (String)value);
		});
		return map;
	}
	
	
} // end of class DocConfig
