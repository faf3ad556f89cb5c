/*
 * Turns a trace log of function start and return lines into an HTML sequence diagram. mkSeq reads
 * the configuration lines first, because they can replace the log regexes and the layout values.
 * Each log line is then matched against the start and return regexes. A start pushes a FuncCall
 * onto its task's stack and writes an arrow plus an opened table; a return pops that entry and
 * everything above it and writes the closing markup. Calls left open at the end are flushed, then
 * task and group labels are built and wrapped with the header and footer. Output builds up in
 * mOutput, while mTasks and mGroupdefs keep their contents between calls on one instance.
 */
package jp.sz3.mklog2seq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MkSeq {
    /**
     * Indexes into start_log and return_log; each slot holds the regex group number for that
     * field, and a number of 0 or less means the field is not captured (callers check for a value
     * greater than 0).
     */
    private final static int LOG_FILENAME=0;
    private final static int LOG_LINENO=1;
    private final static int LOG_FUNCNAME=2;
    private final static int LOG_FUNCARG=3;
    private final static int LOG_MODE=4;
    private final static int LOG_RESULT=5;
    private final static int LOG_MODE_RESULT=6;
    /**
     * Index into task_log, which has a separate single-slot array, so it can share the value 0
     * with LOG_FILENAME.
     */
    private final static int LOG_TASK=0;
    private String root_path=".";
    /**
     * Default start-line regex. For example, on "T1 a.c:10:foo(1,2) start" the groups come out as
     * 1 "a.c", 2 "10", 3 "foo", 4 "(1,2)" with its parentheses, and 5 "start". The file name must
     * contain a dot, and some text plus whitespace must come before it.
     */
    private String START_LOG="^.*\\s+(.*\\..*)\\s*\\:\\s*(\\d+)\\s*\\:\\s*([a-zA-Z0-9@_\\:\\$\\.\\-\\+\\[\\] \\,\\*\\(\\)]*)(\\(.*\\))\\s+(start).*$";
    private String START_LOG2="^.*\\s+(.*\\..*)\\s*\\:\\s*(\\d+)\\s*\\:\\s*([a-zA-Z0-9@_\\:\\$\\.\\-\\+\\[\\] \\,\\*]*)(\\(.*\\))\\s+(start).*$";
    // regex group numbers, indexed by LOG_FILENAME..LOG_MODE
    private int start_log[]={1,2,3,4,5};
    /**
     * Default return-line regex: the same prefix, then whitespace, then "return(...)", a bare
     * "return" or "end". On "T1 a.c:10:foo return(3)" group 4 is "return(3)", group 5 is "return"
     * and group 6 is "3"; on "... foo end" group 4 is "end" and groups 5 and 6 are null.
     */
    private String RETURN_LOG="^.*\\s+(.*\\..*)\\s*\\:\\s*(\\d+)\\s*\\:\\s*([a-zA-Z0-9@_\\:\\$\\.\\-\\+\\[\\] \\,\\*\\(\\)]*)\\s+((return)\\((.*?)\\)|return|end).*$";
    /**
     * With the default return_log, LOG_FUNCARG is -1 because return lines carry no arguments.
     * LOG_MODE takes group 4, LOG_RESULT group 6 and LOG_MODE_RESULT group 5, and LOG_MODE_RESULT
     * replaces the mode only when a result was captured.
     */
    private String RETURN_LOG2="^.*\\s+(.*\\..*)\\s*\\:\\s*(\\d+)\\s*\\:\\s*([a-zA-Z0-9@_\\:\\$\\.\\-\\+\\[\\] \\,\\*]*)\\s+((return)\\((.*?)\\)|return|end).*$";
    // regex group numbers, indexed by LOG_FILENAME..LOG_MODE_RESULT
    private int return_log[]={1,2,3,-1,4
            ,6,5};
    private String TASK_LOG="";
    private int task_log[]={1};
    /**
     * Header and footer text written verbatim before and after the generated markup; mkseq_buff
     * sets them.
     */
    private String mHeadder=null;
    private String mFootter=null;
    /**
     * Output buffer that every runMacro_write_output* call appends to; runMacro_open_output clears
     * it.
     */
    private String mOutput="";
    private boolean mUseOutputMemory=true;

    /**
     * Modes for runMacro_make_tag: open tag plus body, open plus body plus close, or body plus
     * close tag. They are compared with ==, so any three distinct ints work.
     */
    private int TAG_START=33;
    private int TAG_START_END=77;
    private int TAG_END=99;
    // func_result_mode
    private int LOG_NORMAL=0;
    /**
     * log_mode values for runMacro_setApiResult: the end log was never found, or the start log was
     * never found; LOG_NORMAL is an ordinary return.
     */
    private int LOG_NOTEND=1;
    private int LOG_NOTSTART=2;
    // layout0
    private int mGroupXS=400;
    private int mTaskXS=400;
    private int mCallnumsXS=20;
    /**
     * Row height: runMacro_make_position computes y = lineno*mCellYS from the lno row counter in
     * mkSeq.
     */
    private int mCellYS=26;
    private int mCellXS=26;
    // color
    private String mFuncColor="\"black\"";
    /**
     * Colour values carry their own double quotes so they can be written as attribute values.
     */
    private String mDiffColor="\"red\"";
    private String mLifeColor="\"black\"";
    private String mWarnColor="\"red\"";
    private String mApiColor="\"red\"";
    // pickup でヒットしなかった関数を記録するか
    private boolean mUnused_api=false;

    private ArrayList<String> mDiffs;
    /**
     * Recreated on every checkDiffs call; receives the position of the diff line that produced a
     * result.
     */
    private ArrayList<Integer> mDiffs_skip=null;
    private int mPos_arg=225;
    private int mPos_com=190;
    private int mPos_life=3;
    private int mPos_task=15;
    private boolean mFlag_group_func=false;
    /**
     * Set once the first start line passes the pickup filter and never cleared, so after that
     * every line is processed, including on later runs with the same instance.
     */
    private boolean mIs_logging=false;
    public MkSeq(){
    }

    public void error(String mes){
    }
    /**
     * Reads root_path/path decoded with enc and returns it with a "\n" after every line. A missing
     * file or a read error prints a stack trace and returns what was read so far. An unknown
     * encoding raises UnsupportedEncodingException, which is caught as an IOException.
     */
    public String getFile(String path,String enc){
        String result="";
        File file=new File(root_path,path);
        FileInputStream is=null;
        InputStreamReader  in=null;
        BufferedReader br=null;
        try {
            is = new FileInputStream(file);
            in = new InputStreamReader(is,enc);
            br = new BufferedReader(in);
            String s;
            while ((s = br.readLine()) != null) {
                result+=s+"\n";
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The readers are closed from the outermost inward; each close has its own catch so
            // that one failure does not skip the rest.
            if(br!=null)try { br.close();} catch (IOException e) {e.printStackTrace();}
            if(in!=null)try { in.close();} catch (IOException e) {e.printStackTrace();}
            if(is!=null)try { is.close();} catch (IOException e) {e.printStackTrace();}
        }
        return	result;
    }
    /**
     * Deletes root_path/filename; whether the delete succeeded is not reported.
     */
    public void unlink(String filename){
        File file=new File(root_path,filename);
        file.delete();
    }

    /**
     * Builds one element as text. A class and a title, with the title HTML-escaped, are appended
     * to attr, while tagname, attr and body are used as given. The TAG_START and TAG_END modes let
     * one call open an element and a later call close it; any other mode returns an empty string.
     * Example: ("span","a","","t","x",TAG_START_END) gives <span  class="a" title="t">x</span>,
     * with two spaces because each appended attribute begins with a space.
     */
    public String runMacro_make_tag(String tagname,String classname,String attr,String title,String body,int mode){
        String result="";
        if(classname!=null && classname.length()>0){
            attr+=" class=\""+classname+"\"";
        }
        if(title!=null && title.length()>0){
            attr+=" title=\""+escapeHtml(title)+"\"";
        }
        attr.trim();
        if(mode==TAG_START){
            result+="<"+tagname+" "+attr+">"+body;
        }
        if(mode==TAG_END){
            result+=body+"</"+tagname+">";
        }
        if(mode==TAG_START_END){
            result+="<"+tagname+" "+attr+">";
            result+=body;
            result+="</"+tagname+">";
        }
        return	result;
    }
    /**
     * The ampersand is replaced first so that the entities produced by the later replacements are
     * not escaped again.
     */
    public String escapeHtml(String text){
        return	text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }
    /**
     * Wraps body in a span whose class records how many columns (group number plus task number)
     * the current point lies from the previous one. The headder flag switches from a relative to
     * an absolute style, and every caller in this class passes false. A negative last_gno means
     * there is no previous point, so the distance is measured from column 0.
     */
    public String runMacro_make_position(
            int lineno
// 現在の座標
            ,int tno
            ,int gno
            ,int callnums
            ,int last_tno
            ,int last_gno
            ,int last_callnums
            ,String body
            ,int mode
            ,boolean headder
    ){
        int x=gno*mGroupXS+tno*mTaskXS+callnums*mCellXS;
        int y=lineno*mCellYS;
        int last_x=last_gno*mGroupXS+last_tno*mTaskXS+last_callnums*mCellXS;
        if(last_gno<0){
            last_x=0;
        }
        int x_offset=x-last_x;
        String	relpos="";
        String	abspos="";

        // Example: current gno=1, tno=0 and previous gno=3, tno=0 give mov_no = 1-3 = -2, which
        // becomes class movno_l_2; a distance of +2 would give movno_r_2.
        int mov_no=(gno+tno)-(last_gno+last_tno);
        if(last_gno<0){
            mov_no=(gno+tno);
        }
        if(mov_no>=0){
            relpos=" style=\"position:relative;\" class=\"movno_r_"+(mov_no)+"\";";
            abspos=" style=\"position:absolute; top:"+y+"px;"+"\" class=\"movno_r_"+(mov_no)+"\";";
        }
        else if(mov_no<0){
            mov_no=Math.abs(mov_no);
            relpos=" style=\"position:relative;\" class=\"movno_l_"+(mov_no)+"\";";
            abspos=" style=\"position:absolute;\" top:"+y+"px;"+"\" class=\"movno_l_"+(mov_no)+"\";";
        }
        if(headder){
            body=runMacro_make_tag("span","abspos",abspos,"",body,mode);
        }
        else{
            body=runMacro_make_tag("span","relpos",relpos,"",body,mode);
        }
        return	body;
    }
    /**
     * Group header label. Current and previous coordinates are equal, so for a non-negative gno
     * the span always gets movno_r_0; the name is escaped, and the title is escaped inside
     * runMacro_make_tag.
     */
    public String runMacro_make_groupName(int gno,String name,String title,int tno){
        String result="";
        String tgno=runMacro_make_tgno_attr(tno,gno,0,0,0,0);
        result=runMacro_make_tag("span","groupname",tgno,title,escapeHtml(name),TAG_START_END);
        result=runMacro_make_position(0,tno,gno,0,
                tno,gno,0,result,TAG_START_END,false);
        result+="&nbsp;&nbsp;";
        return	result;
    }
    /**
     * Task header label built like the group label, with the group number fixed at 0, so it also
     * gets a zero movement class.
     */
    public String runMacro_make_taskName(int tno,String name,String title){
        String result="";
        String tgno=runMacro_make_tgno_attr(tno,0,0,0,0,0);
        result=runMacro_make_tag("span","taskname",tgno,title,escapeHtml(name),TAG_START_END);
        result	=	runMacro_make_position(0,
                tno,0,0,
                tno,0,0,result
                ,TAG_START_END ,false
        );
        result+="&nbsp;&nbsp;";
        return	result;
    }
    /**
     * Writes a positioned comment span straight to the output buffer, placed relative to the
     * previous call in the same way as function boxes.
     */
    public void runMacro_setFindComments(
            int lineno
            ,int tno
            ,int gno
            ,int callnums
            ,int last_tno
            ,int last_gno
            ,int last_callnums
            ,String text
            ,String title
    ){
        String result="";
        result=runMacro_make_tag("span","comment","",title,text,TAG_START_END);
        result=runMacro_make_position(
                lineno
                ,tno
                ,gno
                ,callnums
                ,last_tno
                ,last_gno
                ,last_callnums
                ,result
                ,TAG_START_END
                ,false
        );
        runMacro_write_output(result);
    }
    /**
     * Produces space-separated attributes without quotes, for example "tno=1 gno=2 cno=0"; only
     * the first three arguments are written, and the last_* arguments are ignored.
     */
    public  String runMacro_make_tgno_attr(int tno,int gno,int callnums,int last_tno,int last_gno,int last_callnums){
        String result="tno="+tno+" gno="+gno+" cno="+callnums;
        return	result;
    }
    /**
     * Writes the markup for one function start, as two outputs. The first is the call line: an hr
     * arrow, a file label when the call moves to another group or task, or a logstart banner when
     * the call has no caller. The second is a function table left open (span, table, tr, td class
     * funcchild), so that nested calls written later land inside it. A matching
     * runMacro_setApiResult call must close it.
     */
    public void runMacro_setApiName(
            int lineno
            ,String funcname
            ,String args
            ,String color
            ,int gno
            ,int tno
            ,int callnums
            ,int last_gno
            ,int last_tno
            ,int last_callnums
            ,String filename
            ,String lineNo
            ,String mode
            ,String log
            ,String taskname
    ){
        // Only group and task columns count here; the sign of x_offset decides whether the callee
        // lies right of the caller or left of it.
        int x=gno*mGroupXS+tno*mTaskXS;
        int last_x=last_gno*mGroupXS+last_tno*mTaskXS;
        if(last_gno<0){
            last_x=0;
        }
        int x_offset=x-last_x;

        String tgno=runMacro_make_tgno_attr(tno,gno,callnums,last_tno,last_gno,last_callnums);

        // The raw log line becomes the tooltip of the name, and the argument text becomes the
        // tooltip of a literal "()".
        String fn=runMacro_make_tag("span","funcname","",log,escapeHtml(funcname),TAG_START_END);
        String fa=runMacro_make_tag("span","funcargs","",args,"()",TAG_START_END);
        String fb=runMacro_make_tag("span","funcbody","","",fn+fa,TAG_START_END);
        String func=runMacro_make_tag("div","",tgno,"",fb,TAG_START_END);

        String line	="";
        // Example: caller at gno=0, tno=0 and callee at gno=2, tno=0 give width 2, so the hr gets
        // class call_width_2; a negative width is made positive when a caller exists.
        int	line_width=(gno+tno)-(last_gno+last_tno);
        if(last_gno<0){
            line_width=(gno+tno);
        }
        String title=funcname+args;
        // The label shows the file's base name: the text after the last '/', or after the last '\'
        // when there is no '/'; for example "src/x/b.c" becomes "b.c".
        String	body=escapeHtml(filename);
        int indexof=filename.lastIndexOf("/");
        if(indexof<0)indexof=filename.lastIndexOf("\\");
        if(indexof>=0){
            body=escapeHtml(filename.substring(indexof+1));
        }
        // A non-negative last_gno means a caller was found on this task's stack.
        if(last_gno>=0){
            line_width=Math.abs(line_width);
            line="";
            if(x_offset>=0){
                // A call within the same group and task gets no file label, only the hr.
                if(	gno==last_gno && tno==last_tno
                ){}
                else{
                    String	ls=runMacro_make_tag("span","groupname","",title,body,TAG_START_END);
                    line=runMacro_make_position(lineno,tno,gno,callnums
                            ,last_tno,last_gno,last_callnums,ls
                            ,TAG_START_END,false
                    );
                }
                line +=
                        runMacro_make_tag("hr","callline call_width_"+(line_width),"align=\"left\"",title,""
                                ,TAG_START_END
                        );
            }
            else{
                // Leftward call: the label is placed with the callee's own coordinates, which
                // gives zero movement. The label and hr are then wrapped in another span that is
                // positioned against the caller.
                if(	gno==last_gno && tno==last_tno
                ){}
                else{
                    String	ls=runMacro_make_tag("span","groupname","",title,body,TAG_START_END);
                    line=runMacro_make_position(lineno,tno,gno,callnums
                            ,tno,gno,last_callnums,ls
                            ,TAG_START_END,false
                    );
                }
                line +=
                        runMacro_make_tag("hr","callline call_width_"+(line_width),"align=\"left\"",title,""
                                ,TAG_START_END
                        );

                line=runMacro_make_position(lineno,tno,gno,callnums
                        ,last_tno,last_gno,last_callnums,line
                        ,TAG_START_END,false
                );
            }
        }
        else{
            // First call with no caller: two line breaks, a "logstart" label with the task name, a
            // full-width rule and the file label.
            line=runMacro_make_tag("span","logstartnewline","","","<br><br>",TAG_START_END);

            String ls=runMacro_make_tag("span","logstart","","","logstart "+escapeHtml(taskname),TAG_START_END);
            line+=runMacro_make_position(lineno,tno,gno,callnums
                    ,last_tno,last_gno,last_callnums,ls
                    ,TAG_START_END,false);

            line+=runMacro_make_tag("span","","","","<br>",TAG_START_END);
            line+=runMacro_make_tag("hr","logstart","width=100%","","",TAG_START_END);

            ls=runMacro_make_tag("span","groupname","",title,body,TAG_START_END);
            line+=runMacro_make_position(lineno,tno,gno,callnums,last_tno,last_gno,last_callnums,ls,TAG_START_END,false);
        }
        // The call line and the function box each sit in a div that carries the tno/gno/cno
        // attributes.
        line=runMacro_make_tag("div","",tgno,"",line,TAG_START_END);

        // The lifeline cell spans three rows, and the funcchild cell, its row, the table and the
        // enclosing position span stay open for runMacro_setApiResult to close.
        String td1=runMacro_make_tag("td","lifeline","rowspan=3 width=3 "+tgno,"","",TAG_START_END);
        String td2=runMacro_make_tag("td","","","",func,TAG_START_END);
        String td3=runMacro_make_tag("td","funcchild","","","",TAG_START);
        String tr1=runMacro_make_tag("tr","","","",td1+td2,TAG_START_END);
        String tr2=runMacro_make_tag("tr","","","",td3,TAG_START);
        String	tb=runMacro_make_tag("table","function","","",tr1+tr2,TAG_START);
        String	tag=runMacro_make_position(
                lineno
                ,tno,gno,callnums
                ,last_tno,last_gno,last_callnums,tb,TAG_START,false
        );
        // The call line is written before the box, so the arrow comes before the function body in
        // the output.
        runMacro_write_output(line);
        runMacro_write_output(tag);
    }
    /**
     * Writes the markup for one function end. For LOG_NORMAL and LOG_NOTEND it closes the td, tr,
     * table and span left open by runMacro_setApiName, adds a result row, and then writes a return
     * line or logend banner. For LOG_NOTSTART no table was opened, so only the result div is
     * written. Any other log_mode writes nothing.
     */
    public void runMacro_setApiResult(
            int lineno
            ,String funcname
            ,String result
// gno
            ,int gno
            ,int tno
            ,int callnums
// last
            ,int last_gno
            ,int last_tno
            ,int last_callnums
            ,String filename
            ,String lineNo
            ,String mode
            ,String log
            ,int	log_mode
            ,String taskname
    ){
        int x=gno*mGroupXS+tno*mTaskXS;
        int last_x=last_gno*mGroupXS+last_tno*mTaskXS;
        if(last_gno<0){
            last_x=0;
        }
        int x_offset=x-last_x;
        String classfuncend="funcend";
        String classfuncresult="funcresult";
        String classfuncresultbody="funcresultbody";
        // Missing-end and missing-start results get their own class names so that they can be
        // styled apart from normal returns.
        if(log_mode!=LOG_NORMAL ){
            if(log_mode==LOG_NOTEND){
                classfuncend="NotFoundfuncend";
                classfuncresult="NotFoundfuncresult";
                classfuncresultbody="NotFoundfuncresultbody";
            }
            else if(log_mode==LOG_NOTSTART) {
                classfuncend = "NotStartFuncend";
                classfuncresult = "NotStartFuncresult";
                classfuncresultbody = "NotStartFuncresultbody";
            }
        }
        String tgno=runMacro_make_tgno_attr(tno,gno,callnums,last_tno,last_gno,last_callnums);

        String fe=runMacro_make_tag("span",classfuncend,"",log,escapeHtml(mode),TAG_START_END);
        String fr=runMacro_make_tag("span",classfuncresult,"","",escapeHtml(result),TAG_START_END);
        String fb=runMacro_make_tag("span",classfuncresultbody,"","",fe+fr,TAG_START_END);
        String rs=runMacro_make_tag("div","",tgno,"",fb,TAG_START_END);
        // With TAG_END these produce only "</td>" and "</tr>"; the table and position calls below
        // produce "</table>" and "</span>", matching the four open elements in order.
        String td1=runMacro_make_tag("td","","","","",TAG_END);
        String tr1=runMacro_make_tag("tr","","","",td1,TAG_END);
        String td2=runMacro_make_tag("td","","","",rs,TAG_START_END);
        String tr2=runMacro_make_tag("tr","","","",td2,TAG_START_END);
        String tb=runMacro_make_tag("table","","","","",TAG_END);
        // In TAG_END mode only "</span>" is produced, so the coordinates passed here do not change
        // the output.
        String ps=runMacro_make_position(
                lineno
                ,last_tno,last_gno,last_callnums
                ,tno,gno,callnums
                ,""
                ,TAG_END
                ,false
        );
        String line ="";
        // When a caller exists, a return hr spans the column distance; it is wrapped in a position
        // span only when the returning function lies left of its caller.
        if(last_gno>=0){
            int	line_width=(gno+tno)-(last_gno+last_tno);
            if(last_gno<0){
                line_width=(gno+tno);
            }
            line_width=Math.abs(line_width);
            line="";
            line = runMacro_make_tag("hr","returnline call_width_"+line_width,"align=\"left\"",result,"",TAG_START_END);
            if(x_offset<0){
                line=runMacro_make_position(lineno,tno,gno,callnums,last_tno,last_gno,last_callnums,line,TAG_START_END,false);
            }
        }
        else{
            // No caller: the task's log ends with a full-width rule, a "logend" label and two line
            // breaks.
            line = runMacro_make_tag("hr","logend","width=100%","","",TAG_START_END);
            String le=runMacro_make_tag("span","logend","","","logend "+escapeHtml(taskname),TAG_START_END);
            line+=runMacro_make_position(lineno,tno,gno,callnums
                    ,last_tno,last_gno,last_callnums,le
                    ,TAG_START_END,false
            );
            line+=runMacro_make_tag("span","logendnewline","","","<br><br>",TAG_START_END);
        }
        line=runMacro_make_tag("div","",tgno,"",line,TAG_START_END);
        String tag="";
        // Tag before line: the open table is closed first, then the return arrow is drawn outside
        // it.
        if(log_mode==LOG_NORMAL || log_mode==LOG_NOTEND){
            tag=tr1+tr2+tb+ps;
        }
        else if(log_mode==LOG_NOTSTART){
            // A return without a start has no table to close and no line, so only the result box
            // is written.
            tag=rs;
            line="";
        }
        else{
            line="";
            tag="";
        }

        if(tag.length()>0)runMacro_write_output(tag);

        if(line.length() > 0)runMacro_write_output(line);
    }
    public void runMacro_setBGColor(int y1,int y2,String color){
    }
    /**
     * Page-break spacing and a full-width rule; mkSeq writes this first into the freshly opened
     * buffer.
     */
    public void runMacro_newpage_output(){
        String tag="";
        tag+=runMacro_make_tag("span","newPage","","","<br><br><br><br><br><br>",TAG_START_END);
        tag+=runMacro_make_tag("hr","newPageline","width=100%","","",TAG_START_END);
        tag+=runMacro_make_tag("span","newPage","","","<br><br>",TAG_START_END);
        runMacro_write_output(tag);
    }
    /**
     * The title is wrapped in an h1 without escaping.
     */
    public String runMacro_make_title(String title){
        String result="";
        result=runMacro_make_tag("h1","title","","",title,TAG_START_END);
        return	result;
    }
    /**
     * Spacing appended to the body just before mkSeq reads the buffer back.
     */
    public void runMacro_mkseq_change_format(){
        String result="";
        result=runMacro_make_tag("span","newpage","","","<br><br><br><br>",TAG_START_END);
        runMacro_write_output(result);
    }
    /**
     * Adds a newline after each fragment; runMacro_write_output_text below appends without one.
     */
    public void runMacro_write_output(String text){
        runMacro_write_output_text(text+"\n");
    }
    public void runMacro_write_output_text(String text){
        mOutput+=text;
    }
    /**
     * Must be called before writing; mkSeq calls it twice, once for the body and once for the full
     * page.
     */
    public void runMacro_open_output(){
        mOutput="";
    }
    /**
     * Returns the buffer without clearing it; the next runMacro_open_output resets it.
     */
    public String runMacro_close_output(){
        String result=mOutput;
        return	result;
    }
    /**
     * True when str matches any pattern in full, because String.matches anchors at both ends. A
     * null str or an empty list gives false.
     */
    public boolean	array_match(ArrayList<String> array,String str){
        boolean	result=false;
        if(str!=null){
            Iterator<String>	i=array.iterator();
            while(i.hasNext()){
                String pattern=i.next();
                if(str.matches(pattern)){
                    result=true;
                    break;
                }
            }
        }
        return	result;
    }
    /**
     * Splits getFile's text on "\n". Trailing empty lines are dropped by split, a missing or empty
     * file gives a list holding one empty string, and a null filename gives an empty list.
     */
    public ArrayList<String> readFile(String filename,String enc) {
        ArrayList<String>	result=new ArrayList<String>();
        if(filename!=null){
            String text=getFile(filename,enc);
            String tmp[]=text.split("\n");
            for(int i=0;i<tmp.length;i++){
                result.add(tmp[i]);
            }
        }
        else{
            // 処理なし
        }
        return	result;
    }
    /**
     * Removes lines whose first non-blank character is ';' or '#'; the index advances only when
     * nothing was removed, so adjacent comment lines are all removed.
     */
    public ArrayList<String>  readFileTrimComment(String filename,String enc) {
// comment skip
        ArrayList<String>	result=this.readFile(filename,enc);
        for(int i=0;i<result.size();){
            if(result.get(i).matches("^[\\s]*[;#].*")){
                result.remove(i);
            }
            else{
                i++;
            }
        }
        return	result;
    }
    /**
     * One diagram column. pattern is a regex matched against the grouping key; when it is null,
     * the name must equal the key exactly. no is the column index, and callnums is copied into the
     * cno attribute and the x offset.
     */
    class Group{
        String pattern;
        int no;
        String name;
        int callnums;
    }
    /**
     * Template filled by readGroupdefs; each new Task gets a shallow clone, so Group objects are
     * shared between tasks, while groups added later by findTaskGroupdefs belong to one task.
     */
    private	ArrayList<Group> mGroupdefs=new ArrayList<Group>();
    public void readGroupdefs(ArrayList<String> groupInput){
        if(groupInput!=null){
            // Set before the loop, so an explicit @pos_life= line still wins.
            mPos_life=30;
            Iterator<String>	it=groupInput.iterator();
            while ( it.hasNext()) {
                String	buff=it.next();
                String line=buff.trim();
                // Lines were trimmed above, so indented comments are skipped as well.
                if(line.startsWith("#") || line.startsWith(";")){
                    // next
                }
                else if(line.equals("@file")){
                    mFlag_group_func=false;
                }
                else if(line.equals("@func")){
                    mFlag_group_func=true;
                }
                else if(line.startsWith("@task=")){
                    TASK_LOG=line.substring(6);
                }
                else if(line.startsWith("@task_def=")){
                    // For example "@task_def=2" leaves "2" after the prefix, which becomes
                    // task_log[0]=2.
                    line=line.substring(10);
                    String tmp[]=line.split(",");
                    for(int i=0;i<tmp.length;i++){
                        task_log[i]=Integer.valueOf(tmp[i].trim());
                    }
                }
                else if(line.startsWith("@func_return=")){
                    RETURN_LOG=line.substring(13);
                }
                else if(line.startsWith("@func_return_def=")){
                    line=line.substring(17);
                    String tmp[]=line.split(",");
                    for(int i=0;i<tmp.length;i++){
                        return_log[i]=Integer.valueOf(tmp[i].trim());
                    }
                }
                else if(line.startsWith("@func_start=")){
                    START_LOG=line.substring(12);
                }
                else if(line.startsWith("@func_start_def=")){
                    line=line.substring(16);
                    String tmp[]=line.split(",");
                    for(int i=0;i<tmp.length;i++){
                        start_log[i]=Integer.valueOf(tmp[i].trim());
                    }
                }
                else if(line.startsWith("@group=")){
                    // Example: "@group=.*net.*,2,Network" becomes pattern ".*net.*", no 2 and name
                    // "Network". Only the first three comma-separated parts are used, so a pattern
                    // containing a comma is cut at that comma.
                    line=line.substring(7);
                    String tmp[]=line.split(",");
                    Group group=new Group();
                    group.pattern=tmp[0];
                    group.no=Integer.valueOf(tmp[1].trim());
                    group.name=tmp[2];
                    group.callnums=0;
                    mGroupdefs.add(group);
                }
                else if(line.equals("@none") || line.equals("@end")){
                    // Lines after @none or @end are ignored.
                    return;
                }
                else if(line.startsWith("@pos_life=")){
                    mPos_life=Integer.valueOf(line.substring(10));
                }
                else if(line.startsWith("@pos_task=")){
                    mPos_task=Integer.valueOf(line.substring(10));
                }
                else if(line.startsWith("@TaskXs=")){
                    mTaskXS=Integer.valueOf(line.substring(8));
                }
                else if(line.startsWith("@groupXs=")){
                    mGroupXS=Integer.valueOf(line.substring(9));
                }
                else if(line.startsWith("@pos_arg=")){
                    mPos_arg=Integer.valueOf(line.substring(9));
                }
                else if(line.startsWith("@pos_com=")){
                    mPos_com=Integer.valueOf(line.substring(9));
                }
                else if(line.matches(".*,[0-9]+,.*")){
                    String	tmp[]=line.split(",");
                    Group	group=new Group();
                    group.pattern=tmp[0];
                    group.no=Integer.valueOf(tmp[1].trim());
                    group.name=tmp[2];
                    group.callnums=0;
                    mGroupdefs.add(group);
                }
                else {
// 処理なし
                }
            }
        }
    }
    /**
     * Returns the first group of the task whose pattern matches name, or whose name equals it when
     * the pattern is null. Otherwise it appends a new exact-name group whose number is one more
     * than the largest number seen. Once that number would pass 50, the new group is a catch-all
     * ".*" instead, so later unknown names fall into it.
     */
    public Group findTaskGroupdefs(Task task,String name) {
        int	nn=0;
        Iterator<Group> it=task.groupDefs.iterator();
        while(it.hasNext()){
            Group tmp=it.next();
            if(tmp.pattern==null){
                if(name.equals(tmp.name)){
                    return	tmp;
                }
            }
            else if(name.matches(tmp.pattern)){
                return	tmp;
            }
            else{
                // 処理なし
            }
            // Only reached for groups that did not match, but any match returns at once, so on the
            // fall-through path nn ends as the maximum group number plus 1 (0 for an empty list).
            if(nn<=tmp.no)nn = tmp.no+1;
        }
        Group	tmp=new Group();
        tmp.name=name;
        tmp.no=nn;
        tmp.pattern=null;
        tmp.callnums=0;
        // Example: groups numbered 0 to 50 give nn=51, so this group gets pattern ".*" and number
        // 51, and as the last entry it catches everything the earlier groups miss.
        if(nn>50){
            tmp.pattern=".*";
            tmp.name="その他";
        }
        task.groupDefs.add(tmp);
        return	tmp;
    }
    /**
     * One pushed start event. returnname and lastreturnname are the caller's function and file
     * names at push time; top is the row number, and log and logLineNo are the source line and its
     * position.
     */
    class FuncCall{
        String		funcname;
        String		filename;
        String		returnname;
        String		lastreturnname;
        int		top;
        int		logLineNo;
        String		log;
        Group		group;
    }
    /**
     * no is the task's position in mTasks and selects its column; funccalls is used as the task's
     * call stack, with the newest entry at the end.
     */
    class Task{
        String			name;
        int				no;
        ArrayList<FuncCall>		funccalls;
        ArrayList<Group>		groupDefs;
    }
    private	ArrayList<Task> mTasks=new	ArrayList<Task>();
    /**
     * Finds a task by exact name or creates one numbered by its position. A new task in
     * function-grouping mode with no configured groups gets a catch-all ALL group numbered 0.
     */
    public Task getTaskDefs(String name){
        int nn=0;
        Iterator<Task> it;
        for(it=mTasks.iterator();it.hasNext();){
            Task tmp=it.next();
            if(tmp.name.equals(name)){
                return tmp;
            }
            nn++;
        }
        ArrayList<FuncCall> funcCalls=new ArrayList<FuncCall>();
        Task	tmp=new	Task();
        tmp.name=name;
        tmp.funccalls=funcCalls;
        tmp.no=nn;
        // ArrayList.clone copies the list but not the Group objects in it.
        tmp.groupDefs=(ArrayList<Group>) mGroupdefs.clone();
        if(tmp.groupDefs.size()==0 && mFlag_group_func==true){
            Group group=new Group();
            group.no=0;
            group.name="ALL";
            group.pattern=".*";
            tmp.groupDefs.add(group);
        }
        mTasks.add(tmp);
        return	tmp;
    }
    /**
     * Search result pairing a task with one of its stack entries; top is not assigned by
     * makeFindNameResult, so it keeps its default 0.
     */
    class FindNameResult{
        Task		task;
        FuncCall	funccall;
        int		top;
    }
    /**
     * The callnums argument is not stored.
     */
    public FindNameResult makeFindNameResult(Task task,int callnums,FuncCall funccall){
        FindNameResult result=new FindNameResult();
        result.task=task;
        result.funccall=funccall;
        return	result;
    }
    /**
     * Pushes a start event onto the named task's stack. The column comes from matching pattern,
     * the function or file name, against that task's groups, and doing so may create a new group.
     */
    public void addName(
            String taskname
            ,String funcname
            ,String filename
            ,String returnname
            ,String lastreturnname
            ,int top
            ,String pattern
            ,int	logLineNo
            ,String log
    ){
        Task	task=getTaskDefs(taskname);
        FuncCall tmp=new FuncCall();
        tmp.funcname=funcname;
        tmp.filename=filename;
        tmp.returnname=returnname;
        tmp.lastreturnname=lastreturnname;
        tmp.top=top;
        tmp.logLineNo=logLineNo;
        tmp.log=log;
        tmp.group=findTaskGroupdefs(task,pattern);
        task.funccalls.add(tmp);
    }
    /**
     * Scans the task's stack for an entry with this function name and file. A negative dir scans
     * from the newest entry down, and 0 is treated as 1. The literal string ".*" as filename
     * accepts any file; it is compared as text, not as a regex. Returns null when nothing matches.
     * Example: stack [main, foo, bar, foo] searched for foo with dir -1 returns index 3.
     */
    public FindNameResult findName(
            String taskname
            ,String name
            ,String filename
            ,int	dir
    ){
// 関数名 の後ろから見つけないといけないが。。。
        Task	task=getTaskDefs(taskname);
        int callnums=0;
        if(dir==0)dir=1;
        int		idx=0;
        if(dir>=0){
            idx=0;
        }
        else{
            idx=task.funccalls.size()-1;

        }
        // The loop is bounded by i, so with an empty stack the starting idx of -1 is never read.
        for(int i=0;i<task.funccalls.size();idx+=dir,i++){
            FuncCall tmp=task.funccalls.get(idx);
            if(tmp!=null){
                if(tmp.funcname.equals(name) && (tmp.filename.equals(filename) || filename.equals(".*"))){
                    FindNameResult result=makeFindNameResult(task,callnums,tmp);
                    return	result;
                }
            }
            else{
                // 処理なし
            }
        }
        return	null;
    }
    /**
     * Removes and returns the newest entry from the first task, in creation order, whose stack is
     * not empty; returns null when every stack is empty, which ends the flush loop in mkSeq.
     */
    public FindNameResult popName(){
        Iterator<Task> it=mTasks.iterator();
        while(it.hasNext()){
            Task	task=it.next();
            // Iterates over a copy so the remove call below does not disturb the iteration.
            Iterator<FuncCall> it2=new LinkedList<FuncCall>(task.funccalls).descendingIterator();
            while(it2.hasNext()){
                FuncCall tmp=it2.next();
                if(tmp!=null){
                    int callnums=0;
                    FindNameResult	result=makeFindNameResult(task,callnums,tmp);
                    // FuncCall does not override equals, so this removes this exact object.
                    task.funccalls.remove(tmp);
                    return	result;
                }
            }
        }
        return	null;
    }
    /**
     * Finds the newest entry with this function name and removes it together with every entry
     * pushed after it, returning them oldest first. Example: stack [main, a, b, c] and a return of
     * a give [a, b, c], leaving [main].
     */
    public ArrayList<FindNameResult> delName(
            String taskname
            ,String name
            ,String filename
        ){
        ArrayList<FindNameResult> containerName;
        containerName=new ArrayList<FindNameResult>();
        FindNameResult tmp=findName(taskname,name,filename,-1);
        if(tmp!=null){
            // indexOf compares by identity here, because FuncCall keeps Object.equals.
            int idx=tmp.task.funccalls.indexOf(tmp.funccall);
            Task tmp2=getTaskDefs(taskname);
// 見つかったところから全て削除する。
            while(idx<tmp2.funccalls.size()){
                FuncCall	funccall=tmp2.funccalls.remove(idx);
                int	callnums=0;
                FindNameResult result=makeFindNameResult(tmp2,callnums,funccall);
                containerName.add(result);
// idxが変わらないのでインクリメントしない。
            }
            return	containerName;
        }
        else{
        }
        return	containerName;
    }

    /**
     * Scans diff header lines for the hunk covering lineNo on the chosen side and returns a
     * three-number array. mkSeq uses it as rows to advance, rows to colour, and the colour start
     * offset. When no hunk applies it returns null.
     */
    public int[] checkDiffs(
            ArrayList<String> diffs
            ,int lineNo
            ,boolean is_diff_right/* 右側を出力するか*/){
// current diff line no
        int pos=0;
        mDiffs_skip= new ArrayList<Integer>();
        Iterator<String>	it=diffs.iterator();
        while(it.hasNext()){
            String buff=it.next();
            String line=buff.trim();
            int		left_top=0;
            int		left_end=0;
            int		right_top=0;
            int		right_end=0;
            String mode=null;
            if(line.matches("^[0-9]+.[0-9]+,[0-9]+$")){
                // Example: "5a6,8" splits on commas and letters into ["5","6","8"], so the left
                // side is 5..5 and the right side 6..8; the next pattern splits "5,7d4" into left
                // 5..7 and right 4..4.
                String tmp[]=line.split("[,a-zA-Z]");
                left_top=Integer.valueOf(tmp[0]);
                left_end=Integer.valueOf(tmp[0]);
                mode=line.replaceAll("[0-9]\\,","");
                right_top=Integer.valueOf(tmp[1]);
                right_end=Integer.valueOf(tmp[2]);
            }
            if(line.matches("^[0-9]+,[0-9]+.[0-9]+$")){
                String tmp[]=line.split("[,a-zA-Z]");
                left_top=Integer.valueOf(tmp[0]);
                left_end=Integer.valueOf(tmp[1]);
                mode=line.replaceAll("[0-9]\\,","");
                right_top=Integer.valueOf(tmp[2]);
                right_end=Integer.valueOf(tmp[2]);
            }
            if(line.matches("^[0-9]+,[0-9]+.[0-9]+,[0-9]+$/")){
                String tmp[]=line.split("[,a-zA-Z]");
                left_top	=Integer.valueOf(tmp[0]);
                left_end	=Integer.valueOf(tmp[1]);
                mode		=line.replaceAll("[0-9]\\,","");
                right_top	=Integer.valueOf(tmp[2]);
                right_end	=Integer.valueOf(tmp[3]);
            }
            if(mode!=null){
                int	lines[]={0,0,0};
                if(is_diff_right && lineNo>=right_top && lineNo<=right_end){
                    if(mode=="a"){
                        lines[0]=1;
                        lines[1]=right_end-right_top;
                        lines[2]=1;
                    }
                    if(mode=="d"){
                        lines[0]=(left_end-left_top)+2;
                        lines[1]=(left_end-left_top);
                        lines[2]=2;
                    }
                    if(mode=="c"){
                        lines[0]=(left_end-left_top);
                        lines[1]=(right_end-right_top);
                        if(lines[0]>lines[1]){
                            lines[1]=lines[0];
                        }
                        lines[2]=1;
                    }
                }
                if(is_diff_right==false && lineNo>=left_top && lineNo <=left_end){
                    if(mode=="a"){
                        lines[0]=(right_end-right_top)+2;
                        lines[1]=(right_end-right_top);
                        lines[2]=2;
                    }
                    if(mode=="d"){
                        lines[0]=1;
                        lines[1]=left_end-left_top;
                        lines[2]=1;
                    }
                    if(mode=="c"){
                        lines[0]=(right_end-right_top);
                        lines[1]=(left_end-left_top);
                        if(lines[0]>lines[1]){
                            lines[1]=lines[0];
                        }
                        lines[2]=1;
                    }
                }
                // An all-zero array counts as no hit, and scanning continues.
                if(lines[0]!=0 || lines[1]!=0 || lines[2]!=0 ){
                    mDiffs_skip.add(pos);
                    return	lines;
                }
            }
            pos++;
        }
        return	null;
    }
    /**
     * Main entry point. logInput holds the trace lines, and groupInput the configuration lines,
     * which may be null. func_api lists exact function names to colour as APIs; pickup_api lists
     * regexes, and logging starts at the first start line whose function name matches one of them.
     * The two diff flags enable diff-line handling and choose its side. Returns the complete HTML
     * page.
     */
    public String mkSeq (
            String title
            ,ArrayList<String> logInput
            ,ArrayList<String> groupInput
            ,ArrayList<String> func_api
            ,ArrayList<String> pickup_api
            ,boolean	is_diff_mode
            ,boolean	is_diff_right
    ) {
        String	result=null;
        int		lno=0;
        String	lastname;
        String	lastfilename;
        String	stock_buf=null;

        String funcname;
        String filename;
        String lineno;
        String args;
        String mode;
        String taskname;
        String tmpname;
        String funcresult;

        int	logLineNo,diffLineNo;
        logLineNo=0;	// log line no
        diffLineNo=0;	// current diff line no

        // Clears any earlier output, then writes the opening page-break spacing.
        runMacro_open_output();
        runMacro_newpage_output();

        // lno is the diagram row counter; it advances once per emitted start or return event, plus
        // any extra rows the diff handling adds.
        lno=1;
        // Must come before the loop, because it can replace the regexes and group-number tables
        // that the loop uses.
        readGroupdefs(groupInput);
        // The most recent caller context: set to the started function on each start and moved back
        // to the caller on each return.
        lastname="";
        lastfilename="";

        stock_buf="";
        Iterator<String>	it=logInput.iterator();

        while(it.hasNext()){
            String buff=it.next();
            if(buff==null){
                break;
            }
            String line=buff.trim();
            // Counted before any skipping, so the Log(n) text refers to the line's position in the
            // input.
            logLineNo++;
            funcname="";

/** ************************************************
 * start log
 */
            Pattern	pattern=Pattern.compile(START_LOG);
            // This first match only extracts the function name for the pickup filter below; a line
            // that matches no start pattern leaves the name as "".
            Matcher matcher=pattern.matcher(line);
            if(matcher.matches()==false){
                pattern=Pattern.compile(START_LOG2);
                matcher=pattern.matcher(line);
            }
            if(matcher.matches()==true){
                funcname=null;
                if(start_log[LOG_FUNCNAME]>0){
                    funcname=matcher.group(start_log[LOG_FUNCNAME]);
                }
            }
            if(funcname==null)funcname="";
/**
 * skip prof
 */

            if(
                    mUnused_api==false	// pickupのみ
                            &&	mIs_logging==false
                            &&	pickup_api.size()!=0
                            &&	array_match(pickup_api,funcname)==false
            ){
                // Until some start line matches a pickup regex, each line is dropped before both
                // start and return handling; an empty pickup list disables the filter.
                continue;
            }
            mIs_logging=true;
            // Matched again, now to read all fields using the start_log group table.
            pattern=Pattern.compile(START_LOG);
            matcher=pattern.matcher(line);
            if(matcher.matches()==false){
                pattern=Pattern.compile(START_LOG2);
                matcher=pattern.matcher(line);
            }
            if(matcher.matches()==true){
                filename=null;
                if(start_log[LOG_FILENAME]>0){
                    filename=matcher.group(start_log[LOG_FILENAME]);
                }

                lineno=null;
                if(start_log[LOG_LINENO]>0){
                    lineno=matcher.group(start_log[LOG_LINENO]);
                }

                funcname=null;
                if(start_log[LOG_FUNCNAME]>0){
                    funcname=matcher.group(start_log[LOG_FUNCNAME]);
                }

                args=null;
                if(start_log[LOG_FUNCARG]>0){
                    args=matcher.group(start_log[LOG_FUNCARG]);
                }

                mode=null;
                if(start_log[LOG_MODE]>0){
                    mode=matcher.group(start_log[LOG_MODE]);
                }
                // Only possible when the configured function-name group number is not positive;
                // continue also skips the return handling for this line.
                if(funcname==null){
                    continue;
                }
                else{
                    if(filename==null)filename="???";
                    if(lineno==null)lineno="???";
                    if(args==null)args="";
                    if(mode==null)mode="";
                    // Default task name, replaced by the task regex group when TASK_LOG is set and
                    // matches; a non-positive group number yields "???".
                    taskname="メインタスク";
                    if(	TASK_LOG!=null	&& TASK_LOG.length()>0	){
                        pattern=Pattern.compile(TASK_LOG);
                        matcher=pattern.matcher(line);
                        if(matcher.matches()==true){
                            taskname=null;
                            if(task_log[LOG_TASK]>0){
                                taskname=matcher.group(task_log[LOG_TASK]);
                            }
                        }
                    }
                    if(taskname==null){
                        taskname="???";
                    }
                    // The grouping key is the function name in @func mode and the file name
                    // otherwise; it selects the column.
                    if(mFlag_group_func){
                        tmpname=funcname;
                    }
                    else{
                        tmpname=filename;
                    }
                    // The caller is the newest entry of this task matching the previous start's
                    // function and file. It is looked up before the push, because the push could
                    // make the new entry the one found. A null result, as for a task's first call,
                    // leaves the last_* values at -1.
                    FindNameResult del=findName(taskname,lastname,lastfilename,-1);
                    FindNameResult tmp=findName(taskname,funcname,filename,-1);
                    // top is taken before the lno++ below.
                    int top=lno+1;
                    addName(
                            taskname
                            ,funcname
                            ,filename
                            ,lastname
                            ,lastfilename
                            ,top
                            ,tmpname
                            ,logLineNo
                            ,line
                    );
                    // Finds the entry just pushed, since a search from the newest end finds it
                    // first.
                    tmp=findName(taskname,funcname,filename,-1);

                    int gno=tmp.funccall.group.no;
                    int tno=tmp.task.no;
                    int callnums=tmp.funccall.group.callnums;
                    top=tmp.top;
                    String returnname=tmp.funccall.returnname;
                    String lastreturnname=tmp.funccall.lastreturnname;
                    tmp		=null;
                    // The started function becomes the caller for the next start line.
                    lastname=funcname;
                    lastfilename=filename;
                    int last_gno=-1;
                    int last_tno=-1;
                    int last_callnums=-1;
                    int last_top=-1;
                    String last_returnname="";
                    String last_lastreturnname="";
                    if(del!=null){
                        last_gno=del.funccall.group.no;
                        last_tno=del.task.no;
                        last_callnums=del.funccall.group.callnums;
                        last_top=del.top;
                        last_returnname=del.funccall.returnname;
                        last_lastreturnname=del.funccall.lastreturnname;
                    }
                    else{
                    }
                    // The row is advanced before drawing, so a start is drawn on a new row.
                    lno++;
                    String color=mFuncColor;
                    boolean	api=false;
                    // Exact string match on the function name, not a regex like the pickup list.
                    api=func_api.indexOf(funcname)>=0;
                    if(api){
                        color=mApiColor;
                    }
                    else{
                    }
                    runMacro_setApiName(lno
                                    ,funcname
                                    ,args
                                    ,color
                                    ,gno
                                    ,tno
                                    ,callnums
                                    ,last_gno
                                    ,last_tno
                                    ,last_callnums
                                    ,filename
                                    ,lineno
                                    ,mode
                                    ,"Log("+logLineNo+"):"+line
                                    ,taskname
                    );
                    // diffLineNo counts emitted events; the diff rows found for it push lno down
                    // by lines[0].
                    stock_buf="";
                    diffLineNo++;
                    if(is_diff_mode){
                        int	lines[]=checkDiffs(
                                mDiffs
                                ,diffLineNo
                                ,is_diff_right
                        );
                        if(lines!=null){
                            runMacro_setBGColor(lno+lines[2],lno+lines[2]+lines[1],mDiffColor);
                            lno+=lines[0];
                        }
                        else{
                        }
                    }
                    else{
                    }
                }
            }
            else {
// next
            }
/**
 * ************************************************
 * return log
 */
            pattern=Pattern.compile(RETURN_LOG);
            // Return parsing runs for every line that was not skipped above, whether or not it
            // matched a start pattern.
            matcher=pattern.matcher(line);
            if(matcher.matches()==false) {
                pattern=Pattern.compile(RETURN_LOG2);
                matcher=pattern.matcher(line);
            }
            if(	matcher.matches()==true){
                filename=null;
                if(return_log[LOG_FILENAME]>0){
                    filename=matcher.group(return_log[LOG_FILENAME]);
                }
                lineno=null;
                if(return_log[LOG_LINENO]>0){
                    lineno=matcher.group(return_log[LOG_LINENO]);
                }
                funcname=null;
                if(return_log[LOG_FUNCNAME]>0){
                    funcname=matcher.group(return_log[LOG_FUNCNAME]);
                }
                mode=null;
                if(return_log[LOG_MODE]>0){
                    mode=matcher.group(return_log[LOG_MODE]);
                }
                funcresult=null;
                if(return_log[LOG_RESULT]>0){
                    funcresult=matcher.group(return_log[LOG_RESULT]);
                }
                // When no result text was captured, mode stays the keyword from the LOG_MODE group
                // ("return" or "end"). When text was captured, mode becomes the LOG_MODE_RESULT
                // group, which is "return" with the default tables.
                if(funcresult==null){
// mode=return又は、end
                    funcresult=null;
                }
// return直後："return″、"end"
                else{
// mode=return(...)
                    mode=null;
                    // Example: "T1 a.c:10:foo return(3)" yields funcresult "3" and mode "return".
                    if(return_log[LOG_MODE_RESULT]>0){
                        mode=matcher.group(return_log[LOG_MODE_RESULT]);
                    }
                }
                // A non-positive function-name group number leaves funcname null, and such lines
                // are not drawn.
                if(funcname==null){
// 無視
                }
                else{
                    if(filename==null)filename="???";
                    if(lineno==null)lineno="???";
                    if(mode==null)mode="";
                    if(funcresult==null)funcresult="";
                    // Task selection repeats the start-line logic, so a start and its return are
                    // matched only within the same task.
                    taskname="メインタスク";
                    if(	TASK_LOG!=null	&& 	TASK_LOG.length()>0	){
                        pattern=Pattern.compile(TASK_LOG);
                        matcher=pattern.matcher(line);
                        if(matcher.matches()==true){
                            taskname=matcher.group(task_log[LOG_TASK]);
                        }
                    }
                    // Passing ".*" ignores the file name, so a return matches the newest start of
                    // that function in any file.
                    ArrayList<FindNameResult>	list=delName(taskname,funcname,".*"	);
                    if(list.size()!=0){
                        while(list.size()>0){
                            // Entries are taken from the end, so the deepest call is closed first;
                            // all but the last one taken are reported as missing their end log.
                            // Example: [a, b, c] reports c and b as missing, then closes a
                            // normally.
                            FindNameResult	tmp=list.remove(list.size()-1);
                            boolean chkwarn=false;
                            if(list.size()>0){
                                chkwarn=true;
                            }
                            int gno=tmp.funccall.group.no;
                            int tno=tmp.task.no;
                            int callnums=tmp.funccall.group.callnums;
                            int top =tmp.top;
                            String returnname=tmp.funccall.returnname;
                            String lastreturnname=tmp.funccall.lastreturnname;
                            String stack_funcname=tmp.funccall.funcname;
                            String log=tmp.funccall.log;
                            int logNo=tmp.funccall.logLineNo;
                            tmp=null;
                            int last_gno=-1;
                            int last_tno=-1;
                            int last_callnums=-1;
                            int last_top=-1;
                            String last_returnname="";
                            String last_lastreturnname="";
                            String color=mLifeColor;

                            if(chkwarn){
                                color=mWarnColor;
                            }
                            else{
                            }

                            // The caller is looked up on the stack after the removal, so the
                            // return arrow can be sized against its column.
                            tmp=findName(taskname,returnname,lastreturnname,-1);
                            if(tmp!=null){
                                last_gno=tmp.funccall.group.no;
                                last_tno=tmp.task.no;
                                last_callnums=tmp.funccall.group.callnums;
                                last_top=tmp.top;
                                last_returnname=tmp.funccall.returnname;
                                last_lastreturnname=tmp.funccall.lastreturnname;
                            }
                            else
                            {
                            }
                            // A missing-end entry passes its own coordinates as the previous
                            // point, so its return line has width 0 and no shift.
                            if(chkwarn){
                                runMacro_setApiResult(	lno+1,
                                        "???:func end log not found!!, "+stack_funcname,
                                        "???",
                                        gno,
                                        tno,
                                        callnums,
                                        gno,
                                        tno,
                                        callnums,
                                        "???",
                                        "???",
                                        "no end log",
                                        "Log("+logNo+"):"+log,
                                        LOG_NOTEND,
                                        "???"
                                );
                            }
                            else{
                                if(stack_funcname.equals(funcname)){
                                }
                                else{
                                    stack_funcname="???:mismatch func!!, log='"+funcname+"', stack:'"+stack_funcname+"'";
                                }
                                // The normal case closes the box with this line's result, mode,
                                // file, line number and log text.
                                runMacro_setApiResult(lno+1	,stack_funcname	,funcresult	,gno,tno	,callnums
                                        ,last_gno	,last_tno	,last_callnums	,filename	,lineno	,mode,
                                        "Log("+logLineNo+"):"+line,LOG_NORMAL,taskname
                                );
                            }
                            // After the loop, lastname and lastfilename point at the caller of the
                            // function that returned.
                            lastname=returnname;
                            lastfilename=lastreturnname;
                        }
                    }
                    else{
                        // A return with nothing on the stack is drawn as a lone result box; its
                        // coordinates are -1 because it has no column.
                        String mes=String.format("%s(%d) : can't found start(%s)\n",filename,logLineNo,funcname);
                        error(mes);
                        runMacro_setApiResult(	lno+1,	"???:func start log not found!!, "+funcname	,funcresult
                                ,-1	,-1	,-1	,	-1	,	-1	,	-1	,filename,lineno
                                ,"no start log(func="+funcname+"():"+mode,"Log("+logLineNo+"):"+line	,LOG_NOTSTART,	taskname
                        );
                    }
                    // A return also takes a row of its own, whether it matched a start or not.
                    lno++;
                    stock_buf="";
                    diffLineNo++;
                    if(is_diff_mode){
                        int	lines[]=checkDiffs(
                                mDiffs
                                ,diffLineNo
                                ,is_diff_right
                        );
                        if(lines!=null){
                            runMacro_setBGColor(lno+lines[2],lno+lines[2]+lines[1],mDiffColor);
                            lno+=lines[0];
                        }
                        else{
                        }
                    }
                    else{
                    }
                }
            }
            else{
// 無視
            }
        }
// 終了ログの無い関数を出力
        while(true){
            // Starts never closed by a return are closed here one by one, so every table opened by
            // runMacro_setApiName still gets its closing markup.
            FindNameResult	pop=popName();
            if(pop==null){
                break;
            }
            // Pop coordinates are passed as both the current and the previous point, the same as
            // for missing-end entries during a return.
            int gno=pop.funccall.group.no;
            int tno=pop.task.no;
            int callnums=pop.funccall.group.callnums;
            int top=pop.top;
            String returnname=pop.funccall.returnname;
            String lastreturnname=pop.funccall.lastreturnname;
            funcname=pop.funccall.funcname;
            String log=pop.funccall.log;
            runMacro_setApiResult(
                    lno+1
                    ,"???:func end log not found!!, "+funcname+"->"+returnname
                    ,"???"
                    ,gno
                    ,tno
                    ,callnums
                    ,gno
                    ,tno
                    ,callnums
                    ,"???"
                    ,"???"
                    ,"out of log"
                    ,"Log(???):"+log
                    ,LOG_NOTEND
                    ,"???"
            );
            String mes=String.format("can't func end(%s:[%s])\n",funcname,log);
            error(mes);
        }
        // Builds the header: one label per task, plus one label per group of each task.
        taskname="";
        String	groupname="";
        Iterator<Task> i;
        int cntTask=0;
        for(i=mTasks.iterator();i.hasNext();){
            Task	task=i.next();
            // The task name is used both as the visible label and as its tooltip.
            taskname=taskname+runMacro_make_taskName(task.no,task.name,task.name);
            Iterator<Group> i2;
            int cntGroup=0;
            for(i2=task.groupDefs.iterator();i2.hasNext();){
                Group	group=i2.next();
                String name;
                // In file mode the label shows only the base name, and the tooltip shows the full
                // logged path.
                if(mFlag_group_func){
                    name=group.name;
                }
                else{
                    File	file=new File(group.name);
                    name=file.getName();
                }
                groupname=groupname+runMacro_make_groupName(group.no,name	,group.name,task.no);
                cntGroup++;
                // A line break is inserted after every 8 group labels, and after each task's
                // groups end.
                if(cntGroup>=8){
                    groupname=groupname+runMacro_make_tag("span","groupnameNewline","","","<br><br>"
                            ,TAG_START_END);
                    cntGroup=0;
                }
            }
            groupname=groupname+runMacro_make_tag("span","groupnameNewline","","","<br><br>"
                    ,TAG_START_END);
            cntTask++;
            // A line break is inserted after every 8 task labels, and once more after the last
            // one.
            if(cntTask>=8){
                cntTask=0;
                taskname=taskname+runMacro_make_tag("span","tasknameNewline","","","<br><br>"
                        ,TAG_START_END);
            }
        }
        taskname=taskname+runMacro_make_tag("span","tasknameNewline","","","<br><br>"
                ,TAG_START_END);
        String	seqtitle=runMacro_make_title(title);
        seqtitle=seqtitle+runMacro_make_tag("span","titleNewline","","","<br>",TAG_START_END);
        // Appended to the body before it is read back, so the spacing ends up inside the body div.
        runMacro_mkseq_change_format();
        // Reads the whole event markup, wraps it in a div, then reopens the buffer to assemble the
        // final page.
        String	htmlbody=runMacro_close_output();
        String	posStart="";
        htmlbody=runMacro_make_tag("div","sequencebBody",""
                ,"",htmlbody,TAG_START_END);
        runMacro_open_output();
        // The page order is header text, the title/task/group header div, the body div, and footer
        // text.
        runMacro_write_output_text(mHeadder);
        title=runMacro_make_tag("div","titleDef",""	,"",seqtitle,TAG_START_END);
        groupname=runMacro_make_tag("div","groupDef",posStart	,"",groupname,TAG_START_END);
        taskname=runMacro_make_tag("div","taskDef" ,posStart	,"",taskname,TAG_START_END);
        String	htmlheadder=runMacro_make_tag("div","sequenceHeadder"	,""	,""	,title+taskname+groupname,TAG_START_END);
        runMacro_write_output_text(htmlheadder);
        runMacro_write_output_text(htmlbody);
        runMacro_write_output_text(mFootter);

        // The finished page stays in mOutput until the next runMacro_open_output.
        result=runMacro_close_output();
        return	result;
    }
    public String execCmd(String	cmd){
        return	null;
    }
    /**
     * Convenience entry point: stores the header and footer in fields, where they stay for later
     * runs, then runs mkSeq with diff mode off.
     */
    public String mkseq_buff(
            String title
            ,ArrayList<String> logInput
            ,ArrayList<String> groupInput
            ,ArrayList<String> func_api
            ,ArrayList<String> pickup_api
            ,String	headder
            ,String	footer
    ){
        boolean	is_diff_mode=false;
        boolean	is_diff_right=false;
        mHeadder=headder;
        mFootter=footer;

        String result=mkSeq(title,	logInput,groupInput	,func_api,pickup_api	,is_diff_mode,is_diff_right);
        return result;
    }
}
