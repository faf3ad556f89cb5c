/*
 * Builds an SWT form that turns a log into a sequence diagram page. The log comes from pasted text
 * or, if that is empty, from the named log file. The run handler splits the log, group, API and
 * pickup inputs into line lists and passes them, with header and footer file text, to
 * MkSeq.mkseq_buff. It then writes the result as UTF-8 to seq.html in the working directory and
 * opens that file in the default browser. The static readFile and writeFile helpers do all file
 * access and report errors only on standard output.
 */
package jp.sz3.mklog2seq;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SWTWindow {

	protected Shell shell;
	private Text textLogFilename;
	private Text textTitle;
	private Text textApi;
	private Text textPickup;
	private Text textGroup;
	/**
	 * Multi-line paste area; any text here takes priority over the log file name above.
	 */
	private Text textLog;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			SWTWindow window = new SWTWindow();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// The display must exist before createContents, since the no-argument Shell constructor
		// attaches to the default display.
		Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		// The event loop runs until the window is closed; when no event is pending,
		// readAndDispatch returns false and the thread sleeps until the next one.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell();
		shell.setSize(450, 569);
		shell.setText("SWT Application");
		
		textLogFilename = new Text(shell, SWT.BORDER);
		textLogFilename.setText("sample-log.txt");
		textLogFilename.setBounds(10, 36, 332, 26);
		
		Label lblLog = new Label(shell, SWT.NONE);
		lblLog.setBounds(10, 10, 412, 20);
		lblLog.setText("ログをファイルに出力した場合はファイルを参照してください");
		
		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setText("シーケンス図のタイトルを指定します");
		lblTitle.setBounds(10, 248, 412, 20);
		
		textTitle = new Text(shell, SWT.BORDER);
		textTitle.setText("サンプル");
		textTitle.setBounds(10, 274, 412, 26);
		
		Label lblApi = new Label(shell, SWT.NONE);
		lblApi.setText("API(未対応)");
		lblApi.setBounds(10, 306, 412, 20);
		
		textApi = new Text(shell, SWT.BORDER);
		// Disabled and never filled, so the run handler reads "" here; "".split gives [""], so
		// func_api holds one empty string.
		textApi.setEnabled(false);
		textApi.setBounds(10, 332, 412, 26);
		
		Label lblPickup = new Label(shell, SWT.NONE);
		lblPickup.setText("ピックアップ関数(未対応)");
		lblPickup.setBounds(10, 364, 412, 20);
		
		textPickup = new Text(shell, SWT.BORDER);
		textPickup.setEnabled(false);
		// The default ".*" contains no "|", so pickup_api becomes the single entry [".*"].
		textPickup.setText(".*");
		textPickup.setBounds(10, 390, 412, 26);
		
		Label lblGroup = new Label(shell, SWT.NONE);
		lblGroup.setText("グループ指定ファイル名(暫定対応)");
		lblGroup.setBounds(10, 422, 412, 20);
		
		textGroup = new Text(shell, SWT.BORDER);
		// With this field and its browse button disabled, the name stays "", so readFile("") fails
		// to open, prints the error and returns "", and groupInput becomes [""].
		textGroup.setEnabled(false);
		textGroup.setBounds(10, 448, 332, 26);
		
		
		Button btnExec = new Button(shell, SWT.NONE);
		btnExec.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 実行
				String title = textTitle.getText();
				String api = textApi.getText();
				String pickup = textPickup.getText();
				// split takes a regex, so the pipe is escaped; "a|b" gives [a, b], while an
				// unescaped "|" would split between every character.
				String[] apis = api.split("\\|");
				String[] pickups = pickup.split("\\|");
				
				String header = readFile("haeder.txt");
				String footer = readFile("footer.txt");
				
				// テキストボックスから取れなければログファイルから取る
				String log = textLog.getText();
				// The file is read only when the paste area is empty.
				if(log.length()==0){
					String logFilename = textLogFilename.getText();
					log = readFile(logFilename);
				}
				// split drops trailing empty strings, so "x\ny\n\n" gives [x, y].
				String[] logs = log.split("\n");
				String groupFilename = textGroup.getText();
				String group = readFile(groupFilename);
				String[] groups = group.split("\n");
				
				// 文字列から1行ずつのListに変換
				ArrayList<String> logInput = new ArrayList<String>();
				ArrayList<String> groupInput = new ArrayList<String>();
				ArrayList<String> func_api = new ArrayList<String>();
				ArrayList<String> pickup_api = new ArrayList<String>();
				for (String tmp : logs){
					logInput.add(tmp);
				}
				for (String tmp : groups){
					groupInput.add(tmp);
				}
				for (String tmp : apis){
					func_api.add(tmp);
				}
				for (String tmp : pickups){
					pickup_api.add(tmp);
				}
				String result = null;
				MkSeq mkseq = new MkSeq();
				// シーケンス図の生成
				result = mkseq.mkseq_buff(title, logInput, groupInput, func_api, pickup_api, header, footer);
				
				// seq.htmlに出力
				File file = new File("seq.html");
				// FileOutputStream replaces any earlier seq.html on each run.
				writeFile(file.getAbsolutePath(),result);
				
				// ブラウザで表示
				try {
					// getDesktop or browse can throw on platforms without browser support; the
					// catch keeps the written file and only prints the trace.
					Desktop desktop = Desktop.getDesktop();
					URI uri = file.toURI();
					desktop.browse(uri);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		});
		btnExec.setBounds(332, 482, 90, 30);
		btnExec.setText("実行");
		
		Button btnLog = new Button(shell, SWT.NONE);
		btnLog.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 参照(ログ)
				FileDialog openDialog = new FileDialog(shell, SWT.OPEN);
				// open returns null when the dialog is cancelled, which leaves the previous file
				// name in place.
				String selected = openDialog.open();
				if(selected != null){
					textLogFilename.setText(selected);
				}
			}
		});
		btnLog.setBounds(351, 34, 71, 30);
		btnLog.setText("参照");
		
		Button btnGroup = new Button(shell, SWT.NONE);
		btnGroup.setEnabled(false);
		btnGroup.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 参照(グループ)
				FileDialog openDialog = new FileDialog(shell, SWT.OPEN);
				String selected = openDialog.open();
				if(selected != null){
					textGroup.setText(selected);
				}
			}
		});
		btnGroup.setText("参照");
		btnGroup.setBounds(351, 446, 71, 30);
		
		textLog = new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		textLog.setBounds(10, 94, 332, 148);
		
		Button buttonLogClear = new Button(shell, SWT.NONE);
		buttonLogClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// クリア(ログ)
				textLog.setText("");
			}
		});
		buttonLogClear.setText("クリア");
		buttonLogClear.setBounds(351, 212, 71, 30);
		
		Label labelLogText = new Label(shell, SWT.NONE);
		labelLogText.setText("ここにログを張り付けると上記のファイル指定は無視されます");
		labelLogText.setBounds(10, 68, 412, 20);
		
		Label lblseqhtml = new Label(shell, SWT.NONE);
		lblseqhtml.setText("実行を押すとseq.htmlを生成してブラウザで表示します");
		lblseqhtml.setBounds(10, 487, 316, 20);

	}
	
	public static String readFile(String path){
		String result = "";
		try {
			File file = new File(path);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(new FileInputStream(file),"UTF-8"));
			// Lines are rejoined with "\n" only between them, so a file "a\r\nb\n" reads as
			// "a\nb". Line endings are normalised, and the final newline is dropped.
			String str = br.readLine();
			boolean first = true;
			while(str != null){
				if(!first){result += "\n";}
				first = false;
				result += str;
				str = br.readLine();
			}
			br.close();
		} catch (FileNotFoundException e){
			// On a missing file or a read error, the text gathered so far is returned ("" if
			// nothing was read), so callers never get null.
			System.out.println(e);
		} catch (IOException e){
			System.out.println(e);
		}
		return result;
	}
	
	public static void writeFile(String path, String text){
		try {
			File file = new File(path);
			boolean writeOk = true;
			if(file.exists() && file.isFile() && file.canWrite()){
				writeOk = true;
			}
			if(writeOk){
				// Opening the stream creates the file or truncates an existing one before writing
				// the UTF-8 text.
				PrintWriter p_writer = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(file),"UTF-8")));
				p_writer.write(text);
				// close flushes the BufferedWriter; without it the buffered text might never reach
				// the file.
				p_writer.close();
			}
			else{
				System.out.println("ファイルに書き込めません");
			}
		}catch (IOException e){
			System.out.println(e);
		}
	}
	

}
