/*
 * Returns the current date and time, taken from a default Calendar instance.
 */
package sol.utility;

import java.util.Calendar;
import java.util.Date;

public class EtcUtil {
	// 今日の日時を返す
	public static Date getTodayDate() {
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime();
	}

}
