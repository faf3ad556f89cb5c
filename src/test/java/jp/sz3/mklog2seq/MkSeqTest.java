/*
 * Tests for MkSeq that pass log text, group definitions and pickup patterns to mkseq_buff and then
 * check substrings of the returned HTML. The two mkseq helpers build mutable lists the way
 * SWTWindow does. When no groups are given they pass one empty group entry, and pickup defaults to
 * ".*". headder cuts the HTML down to its group header so that header assertions cannot match the
 * body. The cases cover nested calls and HTML escaping, start and return lines with no partner,
 * group and custom-regex directives, pickup filtering, and reading a Shift_JIS file.
 */
package jp.sz3.mklog2seq;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MkSeqTest {
    // SWTWindow と同じ渡し方で mkseq_buff を呼ぶ
    private static String mkseq(String log, List<String> pickup, String... groups) {
        // The fixed "<header>" and "<footer>" strings let tests check what the output starts and
        // ends with. The fourth list always holds exactly one empty string.
        return new MkSeq().mkseq_buff("title"
                , new ArrayList<String>(Arrays.asList(log.split("\n")))
                , new ArrayList<String>(Arrays.asList(groups.length == 0 ? new String[]{""} : groups))
                , new ArrayList<String>(List.of(""))
                , new ArrayList<String>(pickup)
                , "<header>", "<footer>");
    }
    private static String mkseq(String log, String... groups) {
        return mkseq(log, List.of(".*"), groups);
    }
    private static String headder(String html) {
        // Keeps the text before the first "sequencebBody". If that marker is missing, indexOf
        // gives -1 and substring throws.
        return html.substring(0, html.indexOf("sequencebBody"));
    }

    /**
     * main.c and net.c become separate header groups, and connect's start and return sit inside
     * main's start and end.
     */
    private static final String NESTED_LOG = String.join("\n"
            , "12:00:00 main.c:10:main(argc=1) start"
            , "12:00:01 net.c:12:connect(port=80) start"
            , "12:00:02 net.c:20:connect return(0)"
            , "12:00:03 main.c:20:main end");

    @Test
    void nestedCalls() {
        String html = mkseq(NESTED_LOG);
        assertTrue(html.startsWith("<header>") && html.endsWith("<footer>"));
        // Log(n) counts log lines from 1, so the second line is Log(2). The arguments show as "()"
        // and the full text goes in the title.
        assertTrue(html.contains("class=\"funcname\" title=\"Log(2):12:00:01 net.c:12:connect(port=80) start\">connect</span>"
                + "<span  class=\"funcargs\" title=\"(port=80)\">()</span>"));
        assertTrue(html.contains("class=\"funcend\" title=\"Log(3):12:00:02 net.c:20:connect return(0)\">return</span>"
                + "<span  class=\"funcresult\">0</span>"));
        // A plain "end" line gives an empty funcresult span.
        assertTrue(html.contains(">end</span><span  class=\"funcresult\"></span>"));
        assertTrue(html.contains("class=\"callline call_width_1\" title=\"connect(port=80)\""));
        assertTrue(html.contains("class=\"returnline call_width_1\" title=\"0\""));
        // Without @task lines, the whole sequence sits between logstart and logend of the default
        // task メインタスク.
        assertTrue(html.indexOf("logstart メインタスク") < html.indexOf(">main</span>"));
        assertTrue(html.indexOf("logend メインタスク") > html.indexOf(">end</span>"));
        assertTrue(headder(html).contains("title=\"main.c\">main.c</span>"));
        // net.c, the second file seen, is expected with gno=1 and cno=0.
        assertTrue(headder(html).contains("gno=1 cno=0 class=\"groupname\" title=\"net.c\">net.c</span>"));

        // Quotes and angle brackets in arguments and return values must come out as HTML entities.
        html = mkseq("12:00:00 main.c:10:main(name=\"a<b>\") start\n12:00:01 main.c:20:main return(\"<none>\")");
        assertTrue(html.contains("class=\"funcargs\" title=\"(name=&quot;a&lt;b&gt;&quot;)\">()</span>"));
        assertTrue(html.contains("class=\"funcresult\">&quot;&lt;none&gt;&quot;</span>"));
    }

    @Test
    void brokenLogs() {
        // init never ends, connect returns without a start, and outer and inner are still open
        // when the log ends.
        String html = mkseq(String.join("\n"
                , "12:00:00 main.c:10:main() start"
                , "12:00:01 main.c:30:init() start"
                , "12:00:02 main.c:20:main return(0)"
                , "12:00:03 net.c:20:connect return(-1)"
                , "12:00:04 net.c:12:outer() start"
                , "12:00:05 net.c:13:inner() start"));
        // init is still open when main returns, so it gets a "no end log" marker.
        assertTrue(html.contains("class=\"NotFoundfuncend\" title=\"Log(2):12:00:01 main.c:30:init() start\">no end log</span>"));
        assertTrue(html.contains("class=\"NotStartFuncend\" title=\"Log(4):12:00:03 net.c:20:connect return(-1)\">"
                + "no start log(func=connect():return</span><span  class=\"NotStartFuncresult\">-1</span>"));
        // 内側の関数から閉じる
        int inner = html.indexOf("class=\"NotFoundfuncend\" title=\"Log(???):12:00:05 net.c:13:inner() start\">out of log</span>");
        // Frames still open at end of log get Log(???) and "out of log". The inner > 0 check also
        // proves the inner marker was found.
        int outer = html.indexOf("class=\"NotFoundfuncend\" title=\"Log(???):12:00:04 net.c:12:outer() start\">out of log</span>");
        assertTrue(inner > 0 && outer > inner);
    }

    @Test
    void groupDefinitions() {
        // Only the Network name reaches the header. Neither net.c nor the names from the "#" and
        // ";" entries appear.
        String html = headder(mkseq(NESTED_LOG, "# .*,0,Hash", "@pos_life=3", "; .*,0,Semicolon", ".*net.*,1,Network"));
        assertTrue(html.contains(">Network</span>"));
        assertFalse(html.contains("net.c</span>") || html.contains("Hash") || html.contains("Semicolon"));

        // With "@func" the header shows one ALL group and no file names.
        html = headder(mkseq(NESTED_LOG, "@func"));
        assertTrue(html.contains(">ALL</span>"));
        assertFalse(html.contains("main.c"));

        // Capture group 1 of @task, chosen by @task_def=1, gives the task id. Each id gets its own
        // logstart and logend, with no default task and no unmatched markers.
        html = mkseq("12:00:00 [T1] main.c:10:main() start\n12:00:01 [T2] net.c:12:worker() start\n"
                + "12:00:02 [T1] main.c:20:main end\n12:00:03 [T2] net.c:20:worker end"
                , "@task=^\\S+ \\[(\\w+)\\] (.*)$", "@task_def=1");
        assertTrue(html.contains("logstart T1") && html.contains("logstart T2") && html.contains("logend T2"));
        assertFalse(html.contains("NotFound") || html.contains("NotStart") || html.contains("メインタスク"));

        // The assertions show start group 3 (a.c) as the header file, group 1 as the name and
        // group 2 as the arguments. The return line uses group 1 as the name and group 2 (7) as
        // the result.
        html = mkseq("ENTER main(x=1) at a.c:3\nLEAVE main = 7"
                , "@func_start=^ENTER (\\w+)(\\(.*\\)) at (\\S+):(\\d+)$", "@func_start_def=3,4,1,2,0"
                , "@func_return=^LEAVE (\\w+) = (.*)$", "@func_return_def=0,0,1,0,0,2,0");
        assertTrue(html.contains(">main</span><span  class=\"funcargs\" title=\"(x=1)\">"));
        assertTrue(html.contains("class=\"funcresult\">7</span>"));
        assertTrue(headder(html).contains(">a.c</span>"));
    }

    @Test
    void pickup() {
        // Pickup "conn.*" keeps connect and log_write, which runs inside it, and drops main and
        // init without adding unmatched markers.
        String html = mkseq(String.join("\n"
                , "12:00:00 main.c:10:main() start"
                , "12:00:01 main.c:30:init() start"
                , "12:00:02 main.c:35:init end"
                , "12:00:03 net.c:12:connect() start"
                , "12:00:04 util.c:5:log_write() start"
                , "12:00:05 util.c:9:log_write end"
                , "12:00:06 net.c:20:connect end"), List.of("conn.*"));
        assertFalse(html.contains(">main</span>") || html.contains("init"));
        assertTrue(html.contains(">connect</span>") && html.contains(">log_write</span>"));
        assertFalse(html.contains("NotStart") || html.contains("NotFound"));
    }

    @Test
    void readFile() throws Exception {
        // Files.writeString throws if the target directory does not exist. readFile must decode
        // with the given charset and return lines without their newline.
        Files.writeString(Path.of("target/sjis-log.txt"), "12:00:00 main.c:10:main(名前=1) start\n", Charset.forName("Shift_JIS"));
        assertEquals(List.of("12:00:00 main.c:10:main(名前=1) start"), new MkSeq().readFile("target/sjis-log.txt", "Shift_JIS"));
    }
}
