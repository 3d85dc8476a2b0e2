/*
 * Collects per-function code metrics for one analyzed source file and buffers debug text. A caller
 * starts each function with functionNewData and fills counters on the returned NCMSFuncData while
 * parsing. It then calls functionEndCalc with the line counts, which completes the most recent
 * entry by copying LOC values and deriving the cyclomatic and conditional-operator totals. Debug
 * text is kept only when debugLevel reaches the requested level, and dbugbufOutput prints only
 * what was added since its last print.
 */
package com.zenlabex.ncmeter;

import java.util.ArrayList;

public class NCMStructData {
	public int debugLevel=0;
	public int errorLevel=0;
	/**
	 * Incremented together with the list in functionNewData, so it matches functionCount unless
	 * assigned directly.
	 */
	public int cntfunc = 0;
	public String DirPath;
	public String FileName;
	public String FuncName = "";
	public String LangType = "";
	public String PackageName="";
	public int cntImports=0;
	public String param_string="";
	public String funcOpt="";

	private ArrayList<NCMSFuncData> funclist = new ArrayList<NCMSFuncData>();

	public int functionCount() {
		return funclist.size();
	}

	public NCMSFuncData functionNewData() {
		funclist.add(new NCMSFuncData());
		this.cntfunc++;
		// The entry just added is now last, so the no-argument lookup returns it.
		return functionGetData();
	}

	public NCMSFuncData functionGetData(int idx) {
		return funclist.get(idx);
	}

	public NCMSFuncData functionGetData() {
		// With no function started, size() - 1 is -1 and get throws IndexOutOfBoundsException.
		return funclist.get(funclist.size() - 1);
	}

	/**
	 * Always acts on the last function started, so call it before the next functionNewData.
	 */
	public void functionEndCalc(NCMMethodLOCData loc) {
		NCMSFuncData fncd = functionGetData();

		fncd.cntFloc = loc.floc;
		fncd.cntEloc = loc.eloc;
		fncd.cntCloc = loc.cloc;
		fncd.cntBloc = loc.bloc;
	
		// Example: base 1, one for, two ifs and one switch with three cases give CYCLO 1+1+2+1=5
		// and CYCLOWC 1+1+2+3=7.
		fncd.calcCyclo();
		fncd.calcCycloWC();
		fncd.calcCNDOPS();
	}

	StringBuilder dbugbuf = new StringBuilder();
	// position up to which the debug buffer has already been printed
	int stpoint_dbugbuf =0;
	String crlf = System.getProperty("line.separator");
	
	public void dbugbufClear() {
		// Resets the printed position as well; otherwise dbugbufOutput would skip new text or call
		// substring past the end.
		dbugbuf.setLength(0);
		stpoint_dbugbuf = 0;
	}

	public void dbugbufPrint(int lvl, String arg){
		// With the default debugLevel of 0, only level-0 messages are kept.
		if (this.debugLevel >= lvl){
			dbugbuf.append(arg);
		}
	}

	public void dbugbufPrintLn(int lvl){
		if (this.debugLevel >= lvl){
			dbugbuf.append(crlf);
		}
	}

	public void dbugbufPrintLn(int lvl, String arg){
		if (this.debugLevel >= lvl){
			dbugbuf.append(arg+crlf);
		}
	}

	public String dbugbufread(){
		return dbugbuf.toString();
	}
	
	public void dbugbufOutput(int lvl){
		if (this.debugLevel >= lvl ) {
			// Example: 40 buffered chars with 25 already printed prints chars 25 to 39, then marks
			// 40.
			if (dbugbuf.length() > stpoint_dbugbuf ){
				System.out.println(dbugbuf.substring(stpoint_dbugbuf));
				stpoint_dbugbuf=dbugbuf.length();
			}
		}
	}
	
	class NCMSFuncData {
		public int cntFloc = 0;
		public int cntEloc = 0;
		public int cntCloc = 0;
		public int cntBloc = 0;
		public int cntCyclo = 0;
		public int cntCycloWC = 0;
		public int cntBranchs = 0;
		public int cntCndOps = 0;
		public int cntNests = 0;
		public int cntFunctionBase = 0;
		public int cntLoopsDoWhile = 0;
		public int cntLoopsFor = 0;
		public int cntConditionalIf = 0;
		public int cntSelectionSwitch = 0;
		public int cntSelectionCase = 0;
		public int cntSelectionDefault = 0;
		public int cntInlinedIf = 0;
		public int cntLogicalAnd = 0;
		public String nameFunc = "";
		public String param_string="";

		private int curNestingDepth = 0;

		private int calcCyclo() {
			// A switch counts once here whatever its cases; defaults count in neither sum.
			cntCyclo = cntFunctionBase + cntLoopsDoWhile + cntLoopsFor;
			cntCyclo += cntConditionalIf + cntSelectionSwitch ;
			return cntCyclo;
		}

		private int calcCycloWC() {
			// Case labels take the place of the switch count.
			cntCycloWC = cntFunctionBase + cntLoopsDoWhile + cntLoopsFor + cntConditionalIf + cntSelectionCase ;
			return cntCycloWC;
		}

		private int calcCNDOPS() {
			cntCndOps = cntInlinedIf;
			return cntCndOps;
		}

		public int addBranch(int iBranchs) {
			cntBranchs += iBranchs;
			return cntBranchs;
		}

		// tracks the current nesting depth and keeps the maximum reached
		public int addNests(int iNests) {
			// A negative argument leaves a block; for example +1,+1,-1,+1 ends at depth 2 with a
			// maximum of 2.
			curNestingDepth += iNests;
			if ( curNestingDepth > cntNests) {
				cntNests = curNestingDepth;
			}
			return curNestingDepth;
		}

		/**
		 * curNestingDepth is not reset here.
		 */
		public void CounterClear() {
			cntFloc = 0;
			cntEloc = 0;
			cntCloc = 0;
			cntBloc = 0;
			cntCyclo = 0;
			cntCycloWC = 0;
			cntBranchs = 0;
			cntCndOps = 0;
			cntNests = 0;
			cntFunctionBase = 0;
			cntLoopsDoWhile = 0;
			cntLoopsFor = 0;
			cntConditionalIf = 0;
			cntSelectionSwitch = 0;
			cntSelectionCase = 0;
			cntSelectionDefault = 0;
			cntInlinedIf = 0;
			cntLogicalAnd = 0;
			nameFunc="";
			param_string = "";
		}

		/**
		 * cntLogicalAnd is not part of this text.
		 */
		public String getCounter() {
			String txt;
			txt = "[" + nameFunc +"]";
			txt += "PARAM:" + "["+ param_string+"]";
			txt += "FLOC:" + cntFloc;
			txt += ",ELOC:" + cntEloc;
			txt += ",CLOC:" + cntCloc;
			txt += ",BLOC:" + cntBloc;
			txt += ",CYCLO:" + cntCyclo;
			txt += ",CYCLOWC:" + cntCycloWC;
			txt += ",BRANCH:" + cntBranchs;
			txt += ",CNDOPS:" + cntCndOps;
			txt += ",NEST:" + cntNests;

			txt += ",FuncBase:" + cntFunctionBase;
			txt += ",DoWhile:" + cntLoopsDoWhile;
			txt += ",For:" + cntLoopsFor;
			txt += ",If:" + cntConditionalIf;
			txt += ",Switch:" + cntSelectionSwitch;
			txt += ",Case:" + cntSelectionCase;
			txt += ",Default:" + cntSelectionDefault;
			txt += ",InlinedIf:" + cntInlinedIf;

			return txt;
		}
	}
}
