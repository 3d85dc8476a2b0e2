/*
 * Runs NCMJParser end to end in a child JVM and checks the javaOutput.csv rows, log files and exit
 * codes it leaves in OUT. Each test writes sources into the temp folder, lists them in
 * OUT/javaData.xml under the \\?\ long-path form, runs the main class with options from that
 * folder, then reads the results. The link made in setUp lets those prefixed paths resolve, and
 * the rows show the folder without the prefix.
 */
package com.zenlabex.ncmeter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does, in a java child process, from a temp folder that holds the
 * link \\?\ to / (the README's Linux set-up), on files written there.
 */
public class NCMJParserTest {
	static final String MAIN = "com.zenlabex.ncmeter.NCMJParser";
	/**
	 * Every output ends with this row, filled with the number of files measured: 1 after
	 * Sample.java, 0 when parsing or nkf fails.
	 */
	static final String SUMMARY = "\"Value of iNumOfSuccess\",\"random\",-,JAVA,\"%d,-,-,-,-,-,-,-,-,-,-,-,-\n";
	/**
	 * Built to hit each counter: sum has a Javadoc, a // comment after code, a blank line, a
	 * two-line block comment, an if / else if / else inside a for, an && and a ternary; name has
	 * an annotation, varargs and a switch whose string holds //; the constructor is empty.
	 */
	static final String SAMPLE = "package p;\n\nimport java.util.List;\n\npublic class Sample {\n"
			+ "\t/** Sums the positive values. */\n\tint sum(int[] v, String label) {\n\t\tint s = 0; // running total\n\n"
			+ "\t\tfor (int i = 0; i < v.length; i++) {\n\t\t\tif (v[i] > 0 && label != null) {\n\t\t\t\ts += v[i];\n"
			+ "\t\t\t} else if (v[i] == 0) {\n\t\t\t\ts += 0;\n\t\t\t} else {\n\t\t\t\ts -= 0;\n\t\t\t}\n\t\t}\n"
			+ "\t\t/* done\n\t\t   here */\n\t\treturn s > 0 ? s : 0;\n\t}\n\n"
			+ "\t@Deprecated\n\tpublic String name(int k, List<String>... rest) {\n\t\tswitch (k) {\n"
			+ "\t\tcase 1: return \"one // not a comment\";\n\t\tcase 2: return \"two\";\n\t\tdefault: return \"many\";\n\t\t}\n\t}\n\n"
			+ "\tSample() {\n\t}\n}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;
	private int exit;

	@Before
	public void setUp() throws Exception {
		dir = tmp.getRoot();
		// The Java literal doubles each backslash; the link is relative to dir, which run uses as
		// the working folder.
		Files.createSymbolicLink(new File(dir, "\\\\?\\").toPath(), Paths.get("/"));
		tmp.newFolder("OUT");
	}

	// the javaData.xml entry of a file in the temp folder
	private String path(String name) {
		return "<inputFilePath>\\\\?\\" + new File(dir, name) + "</inputFilePath>";
	}

	private String source(String name, byte[] text) throws Exception {
		Files.write(new File(dir, name).toPath(), text);
		return path(name);
	}

	private void list(String... files) throws Exception {
		String xml = "<files>";
		for (String f : files) {
			xml += "<file>" + f + "</file>";
		}
		Files.write(Paths.get(dir.getPath(), "OUT", "javaData.xml"), (xml + "</files>").getBytes(UTF_8));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get(dir.getPath(), "OUT", name)), UTF_8);
	}

	// runs the main class with args; returns its output and keeps its exit code
	private String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		// Fixing the locale keeps the child's locale-dependent defaults the same on every machine.
		pb.environment().put("LC_ALL", "C.UTF-8");
		// With dir first on PATH, the nkf link and the failing scripts placed there are found
		// before any installed nkf.
		pb.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		// Output is read to its end before waitFor, so a full pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		exit = p.waitFor();
		return out;
	}

	@Test
	public void measuresEachFunction() throws Exception {
		list(source("Sample.java", SAMPLE.getBytes(UTF_8)));
		run(MAIN, "-d", "OUT", "--nkf_prop", "false");
		String file = "\"" + dir + "\",\"Sample.java\",";
		assertEquals(0, exit);
		// Columns after JAVA are FLOC, ELOC, CLOC, BLOC, CYCLO, CYCLOWC, BRANCH, CNDOPS and NEST,
		// in the order debug2 labels them; sum's 16 lines split into 13 code lines (the line with
		// a trailing // comment is code), 2 block-comment lines and 1 blank.
		assertEquals(file + "\"sum(int[],String)\",JAVA,16,13,2,1,4,4,4,1,2,-,-,-,-\n"
				+ file + "\"name(int,List<String>...)\",JAVA,8,8,0,0,2,3,3,0,1,-,-,-,-\n"
				+ file + "\"Sample()\",JAVA,2,2,0,0,1,1,0,0,0,-,-,-,-\n"
				+ String.format(SUMMARY, 1), read("javaOutput.csv"));
	}

	@Test
	public void optionsNameFormAndBadOrRepeatedOption() throws Exception {
		list(source("Sample.java", SAMPLE.getBytes(UTF_8)));
		// --nkf_prop left out: no nkf
		run(MAIN, "-d", "OUT", "-f", "none");
		assertTrue(read("javaOutput.csv").contains(",\"sum\",JAVA,16,"));

		// A bad -f value, like a repeated -d below, exits with 1 and names the option in the -e
		// log.
		run(MAIN, "--debug", "-e", "LOG", "-d", "OUT", "-f", "bogus");
		assertEquals(1, exit);
		assertEquals("Invalid command-line option: -f\n", read("LOG"));

		run(MAIN, "--debug", "-e", "LOG2", "-d", "OUT", "-d", "OUT");
		assertEquals(1, exit);
		assertEquals("Invalid command-line option: -d\n", read("LOG2"));
	}

	@Test
	public void fileWithoutFunctionsGetsDashRow() throws Exception {
		// The ternary sits in a field initializer and f is abstract, so nothing is measured and
		// the row is all dashes.
		list(source("Fields.java", "abstract class Fields {\n\tint x = 1 > 0 ? 1 : 2;\n\tabstract void f();\n}\n".getBytes(UTF_8)));
		run(MAIN, "-d", "OUT", "--nkf_prop", "false");
		assertEquals("\"" + dir + "\",\"Fields.java\",-,JAVA,-,-,-,-,-,-,-,-,-,-,-,-,-\n" + String.format(SUMMARY, 1),
				read("javaOutput.csv"));
	}

	@Test
	public void debug2LogsEachFunctionsCounters() throws Exception {
		list(source("Sample.java", SAMPLE.getBytes(UTF_8)));
		run(MAIN, "--debug2", "-e", "LOG", "-d", "OUT", "--nkf_prop", "false");
		assertTrue(read("LOG").contains("[sum]PARAM:[(int[],String)]FLOC:16,ELOC:13,CLOC:2,BLOC:1,CYCLO:4,CYCLOWC:4,"
				+ "BRANCH:4,CNDOPS:1,NEST:2,FuncBase:1,DoWhile:0,For:1,If:2,Switch:0,Case:0,Default:0,InlinedIf:1\n"));
	}

	@Test
	public void anonymousClassMethodGetsItsOwnRowAfterTheOuterOne() throws Exception {
		list(source("Anon.java", ("class Anon {\n\tRunnable r() {\n\t\tif (true) {\n\t\t\treturn new Runnable() {\n"
				+ "\t\t\t\tpublic void run() {\n\t\t\t\t\twhile (false) {\n\t\t\t\t\t}\n\t\t\t\t}\n\t\t\t};\n\t\t}\n"
				+ "\t\treturn null;\n\t}\n}\n").getBytes(UTF_8)));
		run(MAIN, "-d", "OUT", "--nkf_prop", "false");
		String file = "\"" + dir + "\",\"Anon.java\",";
		// r's CYCLO 2 comes from its if alone, since run's while is counted only in run's row,
		// which follows; r's FLOC of 11 still spans the anonymous class.
		assertEquals(file + "\"r()\",JAVA,11,11,0,0,2,2,1,0,1,-,-,-,-\n"
				+ file + "\"run()\",JAVA,4,4,0,0,2,2,0,0,1,-,-,-,-\n"
				+ String.format(SUMMARY, 1), read("javaOutput.csv"));
	}

	@Test
	public void parseErrorWritesNoRowAndLogsWhere() throws Exception {
		list(source("Bad.java", "class Bad {\n\tvoid f() {\n\t\tint x = ;\n\t}\n}\n".getBytes(UTF_8)));
		run(MAIN, "--debug", "-e", "LOG", "-d", "OUT", "--nkf_prop", "false");
		assertEquals(1, exit);
		assertEquals(String.format(SUMMARY, 0), read("javaOutput.csv"));
		assertTrue(read("LOG").startsWith("The input file could not be parsed.\n"
				+ "Last token read: line 3, column 23, token \"=\"\nParsing failed at: line 3, column 25, token \";\"\n"));
	}

	@Test
	public void missingFileIsLoggedAndTheNextOneMeasured() throws Exception {
		list(path("Nope.java"), source("Sample.java", SAMPLE.getBytes(UTF_8)));
		run(MAIN, "--debug", "-e", "LOG", "-d", "OUT", "--nkf_prop", "false");
		assertEquals(0, exit);
		// The missing file is only logged: the exit code stays 0 and the next file is measured.
		assertEquals("Input file doesn't exists : \\\\?\\" + new File(dir, "Nope.java") + "\n", read("LOG"));
		assertTrue(read("javaOutput.csv").contains("\"Sample()\",JAVA,2,") && read("javaOutput.csv").endsWith(String.format(SUMMARY, 1)));
	}

	// a Shift_JIS file with a Japanese method name parses, listed as UTF-8, only once nkf converted it
	private void assertNkfConverts(String mode, String nkfPath) throws Exception {
		// The charset element says UTF-8 but the bytes are Shift_JIS, so the method name reads
		// right only after nkf converts them.
		list("<charset>UTF-8</charset>" + source("Calc.java", "class Calc {\n\tvoid \u8a08\u7b97() {\n\t}\n}\n".getBytes("Shift_JIS")));
		run(MAIN, "-d", "OUT", "--nkf_prop", "true", "--nkf_ExeOrDll", mode, "--nkf_path", nkfPath);
		assertEquals("\"" + dir + "\",\"Calc.java\",\"\u8a08\u7b97()\",JAVA,2,2,0,0,1,1,0,0,0,-,-,-,-\n" + String.format(SUMMARY, 1),
				read("javaOutput.csv"));
	}

	// puts a program named name on PATH that fails as nkf
	private void failingNkf(String name) throws Exception {
		File nkf = new File(dir, name);
		Files.deleteIfExists(nkf.toPath());
		Files.write(nkf.toPath(), "#!/bin/sh\nexit 2\n".getBytes(UTF_8));
		nkf.setExecutable(true);
	}

	// when nkf has not converted the file, tempnkf, still holding the last input, is not measured
	private void assertNkfFails(String... args) throws Exception {
		// Deleting the old output first means the summary of 0 read below was written by this run.
		Files.delete(Paths.get(dir.getPath(), "OUT", "javaOutput.csv"));
		run(args);
		assertEquals(1, exit);
		assertEquals(String.format(SUMMARY, 0), read("javaOutput.csv"));
	}

	@Test
	public void nkfExeMode() throws Exception {
		Files.createSymbolicLink(new File(dir, "\"nkf\"").toPath(), Paths.get("/usr/bin/nkf"));
		assertNkfConverts("EXE", "nkf -w80");
		// Without --nkf_ExeOrDll and --nkf_path this run fails even though the nkf link works.
		assertNkfFails(MAIN, "-d", "OUT", "--nkf_prop", "true");
		failingNkf("\"nkf\"");
		// With the link replaced by a script exiting 2, the same options that converted above now
		// fail.
		assertNkfFails(MAIN, "-d", "OUT", "--nkf_prop", "true", "--nkf_ExeOrDll", "EXE", "--nkf_path", "nkf -w80");
	}

	@Test
	public void nkfDllMode() throws Exception {
		String nkfPath = new File("target/nkf32").getAbsolutePath();
		assertNkfConverts("DLL", nkfPath);
		failingNkf("nkf");
		assertNkfFails(MAIN, "-d", "OUT", "--nkf_prop", "true", "--nkf_ExeOrDll", "DLL", "--nkf_path", nkfPath);
	}

	@Test
	public void publicHelpers() throws Exception {
		assertEquals("/a/b", NCMJParser.getPathName("/a/b/C.java"));
		assertEquals("", NCMJParser.getPathName("/C.java"));
		// removeLongPath strips the long-path or UNC prefix and throws FileNotFoundException when
		// the path has neither.
		assertEquals("/a/B.java", NCMJParser.removeLongPath("\\\\?\\/a/B.java"));
		assertEquals("srv\\B.java", NCMJParser.removeLongPath("\\?\\UNC\\srv\\B.java"));
		try {
			NCMJParser.removeLongPath("/a/B.java");
			assertTrue(false);
		} catch (FileNotFoundException expected) {
		}
		// Hex pairs become bytes, so 0a is 10 and FF is -1; a lone trailing digit is dropped and
		// non-hex text gives null.
		assertArrayEquals(new byte[] {10, -1}, NCMJParser.StringToByteArray("0aFF"));
		assertArrayEquals(new byte[] {10}, NCMJParser.StringToByteArray("0aF"));
		assertNull(NCMJParser.StringToByteArray("zz"));
		assertEquals("O2", run(NCMJParserTest.class.getName(), "--comp_opt", "O2", "-d", "OUT", "--nkf_prop", "false"));
	}

	/**
	 * For publicHelpers: runs the program and prints getCompOpt() as main exits.
	 */
	public static void main(String[] args) throws Exception {
		// Printing from a shutdown hook gets the value out even when the run ends through
		// System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				System.out.print(NCMJParser.getCompOpt());
			}
		});
		NCMJParser.main(args);
	}
}
