/*
 * Key-value settings store with typed accessors layered over two Properties tables. get looks in
 * properties first and falls back to controlVariables, while every setter writes only to
 * properties, so a stored value shadows a control variable of the same key. Subclasses must create
 * both tables before any accessor is called. Dates are kept as yyyy/MM/dd text.
 */
package sol.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import sol.utility.EtcUtil;

public abstract class Config {

	protected Properties properties;
	protected Properties controlVariables;
	
	///// value loader
	
	public String get(String key) {
		String val = properties.getProperty(key);
		if (val == null) {
			val = controlVariables.getProperty(key);
		}
		return val;
	}
	
	public void set(String key, String value) {
		properties.setProperty(key, value);
	}
	
	public int getInt(String key) {
		// Integer.parseInt throws NumberFormatException when the key is absent (null) or the text
		// is not a decimal integer.
		return Integer.parseInt(this.get(key));
	}
	
	public void setInt(String key, int val) {
		String str = String.valueOf(val);
		this.set(key, str);
	}
	
	public boolean getBool(String key) {
		// null の場合は false
		if (this.get(key) == null) {
			return false;
		}
		// The comparison is exact and case-sensitive, so "True" or "1" read as false.
		return this.get(key).equals("true");
	}
	
	public void setBool(String key, boolean bool) {
		String value = bool ? "true" : "false";
		this.set(key, value);
	}
	
	public boolean isBlank(String key) {
		if (this.get(key) == null) {
			return true;
		}
		return this.get(key).isBlank();
	}
	
	public boolean equals(String key, String value) {
		if (this.get(key) == null) {
			return false;
		}
		return this.get(key).equals(value);
	}
	
	// 日付系
	
	public Date getDate(String key) throws ParseException {
		String dateStr = this.get(key);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		return sdf.parse(dateStr);
	}
	
	public void setToday(String key) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String dateText =  sdf.format(EtcUtil.getTodayDate());
		this.set(key, dateText);
	}
	
	public int getDaysFrom(String key) throws ParseException {
		// 元データが日付フォーマット以外なら ParseException を投じる
		Date savedDate = this.getDate(key);
		Date today = EtcUtil.getTodayDate();
		// The millisecond difference is divided by 86,400,000 ms per day and truncated toward
		// zero; for example, a saved date two days before today yields 2, and a future date yields
		// a negative count.
		return (int)((today.getTime() - savedDate.getTime()) / (1000*24*60*60));
	}
	
	
} // end of Config
