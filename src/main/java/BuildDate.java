/*
 * Holds a timestamp split into day, month, year, hour, minute, second and zone fields, and prints
 * them as padded "dd/mm/yyyy hh:mm:ss (zone)". Both constructors fill the fields by tokenizing
 * Date.toString(). parse starts from the current time and overwrites the fields only when given at
 * least 15 characters.
 */
import java.util.Date;

/**
 * Formatted date and time.
 */
public final class BuildDate {

	private Date date;
	private int day;
	private int month;
	private int year;
	private int hour;
	private int minute;
	private int second;
	private String zone;
	
	public BuildDate() {
		this.date = new Date();
		parseDateString();
	}
	
	public BuildDate(long date) {
		this.date = new Date(date);
		parseDateString();
	}
	
	public final String formatDate() {
		return pad(day) + "/" + pad(month) + "/" + year;
	}
	
	public final String formatTime() {
		return pad(hour) + ":" + pad(minute) + ":" + pad(second);
	}
	
	public final String toString() {
		// The zone suffix is dropped when the zone is empty.
		return formatDate() + " " + formatTime() + (zone.equals("") ? "" : " (" + zone + ")");
	}
	
	public static final BuildDate parse(String iso) {
		BuildDate d = new BuildDate();
		// Fixed offsets: characters 0-3 year, 4-5 month, 6-7 day, 8 skipped, 9-10 hour, 11-12
		// minute, 13-14 second, the rest zone. Shorter input keeps the current time, and the date
		// field is never updated.
		if (iso.length() >= 15) {
			d.year = Integer.parseInt(iso.substring(0, 4));
			d.month = Integer.parseInt(iso.substring(4, 6));
			d.day = Integer.parseInt(iso.substring(6, 8));
			d.hour = Integer.parseInt(iso.substring(9, 11));
			d.minute = Integer.parseInt(iso.substring(11, 13));
			d.second = Integer.parseInt(iso.substring(13, 15));
			d.zone = (iso.length() >= 16 ? iso.substring(15) : "");
		}
		
		return d;
	}
	
	private final String pad(int value) {
		// Two-digit padding, so 7 becomes "07" and 12 stays "12".
		return (value < 10 ? "0" : "") + Integer.toString(value);
	}
	
	private final void parseDateString() {
		String dateString = date.toString();
		String[] tokens = AppUtils.splitString(dateString, ' ');
		
		// With a zone, Date.toString() splits into six tokens, weekday, month, day, time, zone and
		// year, so the year is taken from the last token.
		zone = (tokens.length == 6 ? tokens [4] : ""); // Time zone, like GMT.
		// Month. tokens[1] is an String like "Jan", "Feb", "Mar", etc.
		month = (tokens[1].equalsIgnoreCase("Jan") ? 1 : month);
		month = (tokens[1].equalsIgnoreCase("Feb") ? 2 : month);
		month = (tokens[1].equalsIgnoreCase("Mar") ? 3 : month);
		month = (tokens[1].equalsIgnoreCase("Apr") ? 4 : month);
		month = (tokens[1].equalsIgnoreCase("May") ? 5 : month);
		month = (tokens[1].equalsIgnoreCase("Jun") ? 6 : month);
		month = (tokens[1].equalsIgnoreCase("Jul") ? 7 : month);
		month = (tokens[1].equalsIgnoreCase("Aug") ? 8 : month);
		month = (tokens[1].equalsIgnoreCase("Sep") ? 9 : month);
		month = (tokens[1].equalsIgnoreCase("Oct") ? 10 : month);
		month = (tokens[1].equalsIgnoreCase("Nov") ? 11 : month);
		month = (tokens[1].equalsIgnoreCase("Dec") ? 12 : month);

		// Day of month.
		day = Integer.parseInt(tokens[2]); // tokens[2] is of format 00.
		// Year.
		year = Integer.parseInt(tokens [tokens.length - 1]);
		
		// Hour.
		tokens = AppUtils.splitString(tokens[3], ':'); // tokens[3] is of format 00:00:00.
		hour = Integer.parseInt(tokens[0]);
		minute = Integer.parseInt(tokens[1]);
		second = Integer.parseInt(tokens[2]);
	}
}
