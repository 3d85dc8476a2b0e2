/*
 * Turns each constructor and each method with a body into one row of counters: visitFunction opens
 * a fresh NCMSFuncData, the statement and expression visits below bump its counters and nesting
 * level while the body is walked, and NCMMethodLOCData then counts the declaration's lines. The
 * shared fields func and laterClasses are saved and restored around every function, so anonymous
 * and local classes found inside one are measured afterwards as functions of their own.
 */
package com.zenlabex.ncmeter;

import japa.parser.ast.CompilationUnit;
import japa.parser.ast.Node;
import japa.parser.ast.body.ConstructorDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.Parameter;
import japa.parser.ast.expr.BinaryExpr;
import japa.parser.ast.expr.ConditionalExpr;
import japa.parser.ast.expr.Expression;
import japa.parser.ast.expr.ObjectCreationExpr;
import japa.parser.ast.stmt.DoStmt;
import japa.parser.ast.stmt.ForStmt;
import japa.parser.ast.stmt.ForeachStmt;
import japa.parser.ast.stmt.IfStmt;
import japa.parser.ast.stmt.Statement;
import japa.parser.ast.stmt.SwitchEntryStmt;
import japa.parser.ast.stmt.SwitchStmt;
import japa.parser.ast.stmt.TypeDeclarationStmt;
import japa.parser.ast.stmt.WhileStmt;
import japa.parser.ast.visitor.VoidVisitorAdapter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Visits a parsed file and adds one NCMSFuncData to the NCMStructData for each method with a body
 * and each constructor.
 */
public class NCMNodeParser extends VoidVisitorAdapter<NCMStructData> {
	// lines of the parsed file, for the LOC counts
	private String[] lines;

	// the function being counted; outside any function, an unlisted one whose counts are dropped
	private NCMStructData.NCMSFuncData func;

	// anonymous and local classes met inside the function, visited after it has ended; null
	// outside any function
	private List<Node> laterClasses;

	/**
	 * Reads the file that was parsed (tempnkf when nkf ran) with the charset it was parsed with.
	 */
	public NCMNodeParser() throws IOException {
		byte[] text = Files.readAllBytes(Paths.get(NCMJParser.parse_filepath));
		Charset cs = (NCMJParser.charset_name == null) ? Charset.defaultCharset() : Charset.forName(NCMJParser.charset_name);
		// Matching \r\n before \r keeps a CRLF as one break, and the limit of -1 keeps trailing
		// empty lines, so index k-1 holds the parser's line k.
		lines = new String(text, cs).split("\r\n|\r|\n", -1);
	}

	public void visit(CompilationUnit n, NCMStructData arg) {
		// Anything counted outside a function, such as a ternary in a field initializer, goes into
		// this object, which is made without functionNewData and so adds to no measured function.
		func = arg.new NCMSFuncData();
		super.visit(n, arg);
	}

	public void visit(MethodDeclaration n, NCMStructData arg) {
		if (n.getBody() == null) {
			super.visit(n, arg);
		} else {
			visitFunction(n, n.getName(), n.getParameters(), n.getBody(), arg);
		}
	}

	public void visit(ConstructorDeclaration n, NCMStructData arg) {
		visitFunction(n, n.getName(), n.getParameters(), n.getBlock(), arg);
	}

	private void visitFunction(Node n, String name, List<Parameter> params, Node body, NCMStructData arg) {
		NCMStructData.NCMSFuncData outerFunc = func;
		List<Node> outerLaterClasses = laterClasses;

		func = arg.functionNewData();
		laterClasses = new ArrayList<Node>();
		func.nameFunc = name;
		if (params != null) {
			// Types are joined inside parentheses, so sum(int[] v, String label) gives
			// (int[],String) and a varargs List<String>... rest keeps its dots.
			String sep = "(";
			for (Parameter p : params) {
				func.param_string += sep + p.getType() + (p.isVarArgs() ? "..." : "");
				sep = ",";
			}
			func.param_string += ")";
		}
		func.cntFunctionBase = 1;

		body.accept(this, arg);

		// The range covers the whole declaration, annotations included, so name's @Deprecated line
		// counts toward its FLOC while sum's Javadoc above it does not.
		arg.functionEndCalc(new NCMMethodLOCData(lines, n.getBeginLine(), n.getEndLine()));
		arg.dbugbufPrintLn(2, func.getCounter());

		List<Node> classes = laterClasses;
		// Restoring first makes the deferred classes count at the outer level: their methods get
		// rows after this one, and their statements add nothing to this function's counters,
		// though their lines stay inside its FLOC.
		func = outerFunc;
		laterClasses = outerLaterClasses;
		for (Node c : classes) {
			c.accept(this, arg);
		}
	}

	// visits a body one nesting level deeper
	private void visitNested(Statement body, NCMStructData arg) {
		func.addNests(1);
		body.accept(this, arg);
		func.addNests(-1);
	}

	public void visit(IfStmt n, NCMStructData arg) {
		func.cntConditionalIf++;
		func.addBranch(1);
		n.getCondition().accept(this, arg);
		visitNested(n.getThenStmt(), arg);
		Statement elseStmt = n.getElseStmt();
		if (elseStmt != null) {
			// In sum, if / else if / else gives If 2 and BRANCH 4: each if and each else adds one,
			// the else if being visited as an IfStmt of its own.
			func.addBranch(1);
			// an else if stays at the level of the first if
			if (elseStmt instanceof IfStmt) {
				elseStmt.accept(this, arg);
			} else {
				visitNested(elseStmt, arg);
			}
		}
	}

	public void visit(WhileStmt n, NCMStructData arg) {
		func.cntLoopsDoWhile++;
		n.getCondition().accept(this, arg);
		visitNested(n.getBody(), arg);
	}

	public void visit(DoStmt n, NCMStructData arg) {
		func.cntLoopsDoWhile++;
		visitNested(n.getBody(), arg);
		n.getCondition().accept(this, arg);
	}

	public void visit(ForStmt n, NCMStructData arg) {
		func.cntLoopsFor++;
		visitAll(n.getInit(), arg);
		if (n.getCompare() != null) {
			n.getCompare().accept(this, arg);
		}
		visitAll(n.getUpdate(), arg);
		visitNested(n.getBody(), arg);
	}

	public void visit(ForeachStmt n, NCMStructData arg) {
		func.cntLoopsFor++;
		n.getIterable().accept(this, arg);
		visitNested(n.getBody(), arg);
	}

	public void visit(SwitchStmt n, NCMStructData arg) {
		func.cntSelectionSwitch++;
		n.getSelector().accept(this, arg);
		// All entries share one nesting level, and every entry, default included, is a branch, so
		// name's three entries give BRANCH 3.
		func.addNests(1);
		if (n.getEntries() != null) {
			func.addBranch(n.getEntries().size());
			for (SwitchEntryStmt entry : n.getEntries()) {
				if (entry.getLabel() == null) {
					func.cntSelectionDefault++;
				} else {
					func.cntSelectionCase++;
				}
				entry.accept(this, arg);
			}
		}
		func.addNests(-1);
	}

	public void visit(ConditionalExpr n, NCMStructData arg) {
		func.cntInlinedIf++;
		super.visit(n, arg);
	}

	public void visit(BinaryExpr n, NCMStructData arg) {
		// Only && is counted; other operators just pass through to their operands.
		if (n.getOperator() == BinaryExpr.Operator.and) {
			func.cntLogicalAnd++;
		}
		super.visit(n, arg);
	}

	public void visit(ObjectCreationExpr n, NCMStructData arg) {
		if (laterClasses == null || n.getAnonymousClassBody() == null) {
			super.visit(n, arg);
			return;
		}
		// The scope and arguments belong to this function and are walked now; only the class body
		// is deferred.
		if (n.getScope() != null) {
			n.getScope().accept(this, arg);
		}
		visitAll(n.getArgs(), arg);
		laterClasses.addAll(n.getAnonymousClassBody());
	}

	public void visit(TypeDeclarationStmt n, NCMStructData arg) {
		if (laterClasses == null) {
			super.visit(n, arg);
		} else {
			laterClasses.add(n);
		}
	}

	private void visitAll(List<Expression> exprs, NCMStructData arg) {
		if (exprs != null) {
			for (Expression e : exprs) {
				e.accept(this, arg);
			}
		}
	}
}
