package toolbox.gui;

import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.JTextArea;

/**
 * A singleton class for handling the creation, updating, and maintenance of the
 * log displayed in the utility panel. Because there is a single instance, a
 * change made to the log from one panel is seen everywhere.
 * 
 */
public class LogSingleton {

	/**
	 * Created lazily on the first getInstance call. All callers share this one log and its
	 * settings.
	 */
	private static LogSingleton instance;

	private JTextArea log;

	/**
	 * This is in milliseconds and stays 0 until setStartTime is called. Until then, elapsed times
	 * are seconds since the epoch.
	 */
	private double startTime;

	private int progressLength;

	/**
	 * Null until a start call passes the priority filter.
	 */
	private String mem;

	/**
	 * Messages with a priority below this level are dropped. At 0, every non-negative priority is
	 * logged.
	 */
	public int activePriorityLevel = 0;

	private LogSingleton() {
		this.log = new JTextArea();
		this.log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	}

	public static LogSingleton getInstance() {
		if (instance == null) {
			instance = new LogSingleton();
			instance.activePriorityLevel = 0;
		}
		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Refusing to clone keeps the single-instance guarantee.
		throw new CloneNotSupportedException();
	}

	/**
	 * Returns the log window as a JTextArea.
	 * 
	 * @return the log JTextArea
	 */
	public JTextArea getJTextArea() {
		return log;
	}

	/**
	 * Set the reference time from which elapsed times are calculated.
	 * 
	 * @param startTime
	 *            the reference time, measured in ms since January 1, 1970, UTC
	 */
	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	/**
	 * Set the current progress, which may be used to make nice length progress
	 * bars for logging. Sets the length of the bar.
	 * 
	 * @param current
	 *            the current length of the bar
	 */
	public void setProgressLength(int current) {
		progressLength = current;
	}

	/**
	 * Get the current progress, which may be used to make nice length progress
	 * bars for logging. Returns the length of the bar.
	 * 
	 * @return the current progress bar length as an int
	 */
	public int getProgressLength() {
		return progressLength;
	}

	/**
	 * Get the free memory recorded by the last call to <code>start</code>.
	 * 
	 * @return a string reporting the free memory of the form ' 000000 KB '
	 */
	public String getMemString() {
		return mem;
	}

	/**
	 * Append a line to the JTextArea, prepending it with the free memory and
	 * elapsed seconds since the reference time.
	 * 
	 * @param msg
	 *            the String message to log
	 */
	public void start(String msg, int priority) {
		if (priority >= this.activePriorityLevel) {

			// Integer division truncates, so 1535 bytes is reported as 1 KB.
			long freeMem = Runtime.getRuntime().freeMemory() / 1024;

			// The value is padded to six digits, so 1234 becomes " 001234 KB ". Larger values
			// print in full and widen the column.
			DecimalFormat dfm = new DecimalFormat(" 000000 KB ");
			mem = dfm.format(freeMem);

			DecimalFormat dft = new DecimalFormat(" 000.00 s ");
			// For example, 1500 ms elapsed formats as " 001.50 s ".
			String time = dft.format((System.currentTimeMillis() - startTime) / 1000.0);

			// No newline is added, so the line stays open for acknowledge to finish. Padding to 60
			// characters aligns " Done", and longer messages are not cut.
			log.append(mem + "\t" + time + "\t" + String.format("%-60s", msg));
			// Moving the caret to the end keeps the newest text scrolled into view.
			log.setCaretPosition(log.getDocument().getLength());
		}
	}

	/**
	 * Append a short time message to the log window, printing the time that's
	 * elapsed since the reference time.
	 */
	public void acknowledge(int priority) {
		if (priority >= this.activePriorityLevel) {

			DecimalFormat dft = new DecimalFormat(" 000.00 s ");
			String time = dft.format((System.currentTimeMillis() - startTime) / 1000.0);

			log.append(" Done\t" + time + "\n");
			log.setCaretPosition(log.getDocument().getLength());
		}
	}

	/**
	 * Get the elapsed time since the reference time.
	 * 
	 * @return the elapsed time in seconds
	 */
	public float getTime() {
		return (float) ((System.currentTimeMillis() - startTime) / 1000.0);
	}

	/**
	 * Append a line to the JTextArea.
	 * 
	 * @param msg
	 *            the String message to log
	 */
	public void append(String msg, int priority) {
		if (priority >= this.activePriorityLevel) {
			log.append(msg + "\n");
			log.setCaretPosition(log.getDocument().getLength());
		}
	}

	/**
	 * Append a line to the JTextArea and add the elapsed time since the
	 * reference time.
	 * 
	 * @param msg
	 *            the String message to log.
	 */
	public void appendWithTime(String msg, int priority) {
		if (priority >= activePriorityLevel) {

			DecimalFormat dft = new DecimalFormat(" 000.00s ");
			String time = dft.format((System.currentTimeMillis() - startTime) / 1000.0);

			log.append(msg + "\t" + time + "\n");
			log.setCaretPosition(log.getDocument().getLength());
		}
	}

	/**
	 * Clear the text in the log.
	 */
	public void clear() {
		// Only the text is cleared. startTime, mem and the priority level keep their values.
		log.setText("");
	}

}
