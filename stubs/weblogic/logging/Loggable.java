// Stand-in for the host's loggable catalog message: log() writes it to the host's log (standard
// error), getMessageText() gives its text.
package weblogic.logging;

import com.bea.common.logger.internal.StderrLogger;

public class Loggable {
	private final String text;

	public Loggable(String text) {
		this.text = text;
	}

	public void log() {
		new StderrLogger("Security").error(text);
	}

	public String getMessageText() {
		return text;
	}

	public String toString() {
		return text;
	}
}
