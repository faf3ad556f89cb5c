/*
 * Runs SWTWindow end to end: it builds the window, finds its widgets, sets a log file path and
 * pasted log text, then fires the exec button and reads seq.html from the working directory. The
 * first run must use the pasted text over the file. After the clear button empties the text box,
 * the file is used instead. The output must begin and end with the contents of haeder.txt and
 * footer.txt.
 */
package jp.sz3.mklog2seq;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SWTWindowTest {

	@Test
	void execUsesPastedLogElseLogFile(@TempDir Path dir) throws Exception {
		// ブラウザを起動させない
		System.setProperty("java.awt.headless", "true");
		Path logFile = dir.resolve("log.txt");
		Files.writeString(logFile, "12:00:00 file.c:1:fromFile() start\n12:00:01 file.c:2:fromFile end\n");

		SWTWindow window = new SWTWindow();
		window.createContents();
		Text textLogFilename = null, textLog = null;
		Button btnExec = null, buttonLogClear = null;
		// Widgets are found by the multi-line style, the default file name "sample-log.txt" and
		// the button labels. If any of these changes, the variable stays null and the test fails
		// with a NullPointerException.
		for (Control c : window.shell.getChildren()) {
			if (c instanceof Text t && (t.getStyle() & SWT.MULTI) != 0) textLog = t;
			else if (c instanceof Text t && t.getText().equals("sample-log.txt")) textLogFilename = t;
			else if (c instanceof Button b && b.getText().equals("実行")) btnExec = b;
			else if (c instanceof Button b && b.getText().equals("クリア")) buttonLogClear = b;
		}
		textLogFilename.setText(logFile.toString());
		textLog.setText("12:00:00 box.c:1:fromBox() start\n12:00:01 box.c:2:fromBox return(1)");

		// notifyListeners runs the handler synchronously, so seq.html is already written when the
		// next line reads it.
		btnExec.notifyListeners(SWT.Selection, new Event());
		String html = Files.readString(Path.of("seq.html"));
		assertTrue(html.startsWith(SWTWindow.readFile("haeder.txt")));
		assertTrue(html.endsWith(SWTWindow.readFile("footer.txt")));
		assertTrue(html.contains(">fromBox</span>"));
		assertFalse(html.contains("fromFile"));

		buttonLogClear.notifyListeners(SWT.Selection, new Event());
		assertEquals("", textLog.getText());
		btnExec.notifyListeners(SWT.Selection, new Event());
		html = Files.readString(Path.of("seq.html"));
		assertTrue(html.contains(">fromFile</span>"));
		assertFalse(html.contains("fromBox"));
		window.shell.dispose();
	}
}
