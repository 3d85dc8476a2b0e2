package com.zenlabex.ncmeter;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import japa.parser.JavaParser;
import japa.parser.ParseException;
import japa.parser.TokenMgrError;
import japa.parser.ast.CompilationUnit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class NCMJParser {
	static String target_filepath;
	static String error_filepath;
	static String error_filename;

	static String metric_filepath;
	static final String metric_filename = "javaOutput.csv";
	static final String xml_filename 	= "javaData.xml";
	static final String file_separator = System.getProperty("file.separator");
	static String  parse_filepath;
	static String  nkf_propValue = null;
	static String  nkf_exeOrDll = null;
	static final String parse_filename = "tempnkf";

	static String charset_name;
	static int debug_level 	= 0;
	static int java_exit	= 0;
	public static String crlf;

	static String xmlFilePath;
	static String output_dir;
	static String func_opt;
	static String comp_opt;

	/**
	 * This buffer is never cleared, so each log write repeats every earlier message.
	 */
	static StringBuffer errorbuff;

	static ResourceBundle myResources;

	private static NCMStructData structdata;
	private static NCMNodeParser nodeParse;

	// For XML
	static String fileTagName = "file";
	static String langOptTagName = "langOpt";
	static String charsetTagName = "charset";
	static String dirPathTagName = "dirPath";
	static String fileNameTagName = "fileName";
	static String filePathTagName = "inputFilePath";

	static BufferedWriter bw = null;
	static String  nkfPath = null;
	static int iNumOfSuccess = 0;

	static String long_path_prefix = "\\\\?\\";
	static String unc_long_path_prefix = "\\?\\UNC\\";

	/**
	 * These must equal the lengths of long_path_prefix and unc_long_path_prefix, since
	 * removeLongPath strips by these counts.
	 */
	static int long_path_prefix_size = 4;
	static int unc_long_path_prefix_size = 7;

	public static void main(String[] args) throws Exception {
		crlf = System.getProperty("line.separator");

		errorbuff = new StringBuffer();

		try {
			// When the bundle is missing, every message drawn from it is skipped.
			myResources = ResourceBundle.getBundle("com/zenlabex/ncmeter/CDMtrMessage");
		} catch (Exception ex) {
			myResources = null;
		}

		if (!parseOptions(args, errorbuff)) {
			try {
				if (myResources != null) {
					String msg00101 = myResources.getString("MSG_LOG_ID_JAVA_00000001_01");
					// outputLogFile writes only when debug_level is at least 1, so without --debug
					// or --debug2 this message is dropped.
					outputLogFile(1, msg00101 + errorbuff.toString() + crlf);
				}
			} catch (Exception ex) {
				outputLogFile(1, ex + crlf);
			}

			errorbuff = null;
			System.exit(1);
		}

		//parse the xml
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// These features stop the parser fetching external entities or DTDs. The last one is a
			// Xerces feature; if it is unsupported, setFeature throws and the outer catch skips
			// every file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();

			DefaultHandler handler = new DefaultHandler() {

				//booleans for each tagName
				boolean fileTag = false;
				boolean langOptTag = false;
				boolean charsetTag = false;
				boolean dirPathTag = false;
				boolean fileNameTag = false;
				boolean filePathTag = false;

				//in case input file does not exists
				boolean fileTagFlag = true;

				//getting inputfile absolute path from xml tag
				StringBuffer fileAbsPath = new StringBuffer();

				public void startElement(String uri, String localName,String qName, Attributes attributes)throws SAXException {

					// Tags match on qName, ignoring case and namespace.
					if(qName.equalsIgnoreCase(fileTagName)){
						fileTag = true;
					}

					if(qName.equalsIgnoreCase(langOptTagName)){
						langOptTag = true;
					}

					if(qName.equalsIgnoreCase(charsetTagName)){
						charsetTag = true;
					}

					if(qName.equalsIgnoreCase(dirPathTagName)){
						dirPathTag = true;
					}

					if(qName.equalsIgnoreCase(fileNameTagName)){
						fileNameTag = true;
					}

					if(qName.equalsIgnoreCase(filePathTagName)){
						filePathTag = true;
					}

				}

				public void endElement(String uri, String localName,
					String qName) throws SAXException {


					//call calculateMetrics() for each file
					if(qName.equalsIgnoreCase(fileTagName) && fileTag){
						// Existence is checked on the path exactly as written in the XML, prefix
						// included.
						if(!new File(fileAbsPath.toString()).exists()){
							errorbuff.append("Input file doesn't exists : " + fileAbsPath + crlf);
							outputLogFile(1, errorbuff.toString());
							fileTagFlag = false;
						}

						if(fileTagFlag){
							try{

								//take the collected path and clear the buffer for the next file
								target_filepath = fileAbsPath.toString();
								fileAbsPath.delete(0, fileAbsPath.length());

								//calculate logic
								calculateMetrics();

							} catch(IOException ioe){
								errorbuff.append(ioe.getMessage()+crlf);
								outputLogFile(1, errorbuff.toString());
							}
							catch( InterruptedException ie)
							{
								 errorbuff.append(ie.getMessage()+crlf);
								 outputLogFile(1, errorbuff.toString());
							}
							catch (Error e)
							{
								errorbuff.append(e.getMessage()+crlf);
								outputLogFile(1, errorbuff.toString());
								System.gc();
							}
						}

						//reset the per-file state for the next file
						fileAbsPath.delete(0, fileAbsPath.length());
						// This reset lets a missing file leave the next file entry unaffected.
						fileTagFlag = true;

						//fileTag has reached its end
						fileTag = false;
					}

					//langOptTag has reached its end
					else if(qName.equalsIgnoreCase(langOptTagName) && langOptTag){
						langOptTag = false;
					}

					else if(qName.equalsIgnoreCase(charsetTagName) && charsetTag){
						charsetTag = false;
					}

					else if(qName.equalsIgnoreCase(dirPathTagName) && dirPathTag){
						dirPathTag = false;
					}

					else if(qName.equalsIgnoreCase(fileNameTagName) && fileNameTag){
						fileNameTag = false;
					}

					else if(qName.equalsIgnoreCase(filePathTagName) && filePathTag){
						filePathTag = false;
					}
				}

				public void characters(char ch[], int start, int length)
						throws SAXException {

					//get the charset from the xml
					if (charsetTag) {
						charset_name = new String(ch, start, length);
					}
					else if(filePathTag) {
						// characters() may split one text node into several chunks, so the path is
						// appended and taken only when the file element ends.
						fileAbsPath.append(new String(ch, start, length));
					}
				}

			};

			saxParser.parse(xmlFilePath, handler);

			StringBuffer csvbuff = new StringBuffer();
			FileOutputStream fo = null;
			OutputStreamWriter fw = null;

		    fo = new FileOutputStream(metric_filepath,true);
		    fw = new OutputStreamWriter(fo,"UTF-8");
			// iNumOfSuccess counts files that produced at least one CSV row. This summary row is
			// appended once, after all files.
			csvbuff.append("\"Value of iNumOfSuccess\",\"random\",-,JAVA,\""+iNumOfSuccess+",-,-,-,-,-,-,-,-,-,-,-,-"+crlf);
			fw.write(csvbuff.toString());
			fw.close();

		} catch (Exception ex) {
			errorbuff.append(ex.getMessage()+crlf);
			outputLogFile(1, errorbuff.toString());
		}

		// This stays 0 unless some file failed to parse, visit or be written; a missing input file
		// does not change it.
		System.exit(java_exit);
	}

	/**
	 * The actual function that performs the logic and metrics calculations
	 *
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private static void calculateMetrics() throws IOException, InterruptedException{
		CompilationUnit cu = null;
		FileInputStream in = null;
	    try {
	    	// nkf is given the path still carrying its long-path prefix, while the stripped path
	    	// feeds the CSV directory and file names.
	    	String nkfInputFile = target_filepath;

	    	target_filepath = removeLongPath(target_filepath);

	    	// Only --nkf_prop "true" in any case runs nkf. parse_filepath then keeps pointing at
	    	// tempnkf in the output directory, which nkf overwrites for each input.
	    	if("true".equalsIgnoreCase(nkf_propValue) ){
				// After a failed conversion tempnkf holds an earlier input or nothing, so it is not parsed.
				if (performNKF(nkfInputFile) != 0) {
					throw new FileNotFoundException(" : " + nkfInputFile);
				}
			} else {
				parse_filepath = target_filepath;
			}

		    in = new FileInputStream(parse_filepath);
		    // charset_name is static and never reset, so a file entry without a charset tag is
		    // parsed with the charset of the last entry that had one.
		    if(charset_name == null) {
		    	cu = JavaParser.parse(in);
		    } else {
		    	cu = JavaParser.parse(in, charset_name);
		    }
	    } catch (FileNotFoundException ex) {
	        errorbuff.append(ex.getMessage()+crlf);
	        outputLogFile(1, errorbuff.toString());
	        cu = null;
	    } catch (ParseException ex) {
	        try {
	    		if (myResources != null) {
	    			String msg00301 = myResources.getString("MSG_LOG_ID_JAVA_00000003_01");
	    			String msg00302 = myResources.getString("MSG_LOG_ID_JAVA_00000003_02");
	    			String msg00303 = myResources.getString("MSG_LOG_ID_JAVA_00000003_03");
	    			String msg00304 = myResources.getString("MSG_LOG_ID_JAVA_00000003_04");
	    			String msg00305 = myResources.getString("MSG_LOG_ID_JAVA_00000003_05");
	    			String msg00306 = myResources.getString("MSG_LOG_ID_JAVA_00000003_06");
	    			String msg00307 = myResources.getString("MSG_LOG_ID_JAVA_00000003_07");
	    			String msg00308 = myResources.getString("MSG_LOG_ID_JAVA_00000003_08");
	    			String msg00309 = myResources.getString("MSG_LOG_ID_JAVA_00000003_09");

	    			// currentToken is the last token read successfully; its next token, when
	    			// present, is where the parse failed.
	    			errorbuff.append(msg00301+crlf+msg00302+ex.currentToken.beginLine+msg00303+ex.currentToken.beginColumn);
	    			errorbuff.append(msg00304+ex.currentToken.image+msg00305+crlf);
	    			if (ex.currentToken.next != null) {
	    				errorbuff.append(msg00306+ex.currentToken.next.beginLine+msg00307+ex.currentToken.next.beginColumn);
	    				errorbuff.append(msg00308+ex.currentToken.next.image+msg00309+crlf);
	    			}
	    			errorbuff.append(ex.getMessage()+crlf);
	    			outputLogFile(1, errorbuff.toString());
	    		}
	    	} catch (Exception ex2) {
	    		outputLogFile(1, ex2 + crlf);
	    	}
	        cu = null;
	    } catch (TokenMgrError ex) {
	    	errorbuff.append(ex.getMessage()+crlf);
	    	outputLogFile(1, errorbuff.toString());
	        cu = null;
	    } finally {
	        try {
	            if (in != null) 	{
	            	in.close();
	            }
	            in = null;
	        } catch (Exception ioe) {
	        	errorbuff.append(ioe.getMessage()+crlf);
	        	outputLogFile(1, errorbuff.toString());
	        }
	    }

	    // A fresh NCMStructData is built even after a failed parse, so outputMetricFile still
	    // runs; the failure shows only through errorLevel and java_exit.
	    structdata  = new NCMStructData();

	    structdata.DirPath   = getPathName(target_filepath);
	    structdata.FileName  = getFileName(target_filepath);
	    structdata.LangType  = "JAVA";
	    structdata.debugLevel= debug_level;
	    structdata.funcOpt   = func_opt;

	    if (cu != null) {
	    	nodeParse = new NCMNodeParser();
	    	/** Parse Node **/
	        try {
				nodeParse.visit(cu, structdata);
	        } catch (StackOverflowError ex) {
	            try {
	            	if (myResources != null) {
	        			String msg00601 = myResources.getString("MSG_LOG_ID_JAVA_00000006_01");
	        			errorbuff.append(msg00601 + crlf);
	        			outputLogFile(1, errorbuff.toString());
	        		}
	        	} catch (Exception ex2) {
	        		outputLogFile(1, ex2 + crlf);
	        	}
	            structdata.errorLevel = 2;
	            java_exit	= 1;
	        }

	        // Written only with --debug2.
	        outputLogFile(2, structdata.dbugbufread());

	    } else {
	        structdata.errorLevel = 1;
	        java_exit   = 1;
	    }

	    if (!outputMetricFile(structdata,errorbuff)) {
	        errorbuff.append(crlf);
	        outputLogFile(1, errorbuff.toString());
	        java_exit = 1;
	    }
		return;
	}

	// binding to the native nkf32 library
	public interface NKF extends Library {
		/**
		 * The library loads when INSTANCE is first used, so jna.library.path must be set before
		 * then; later changes to nkfPath do not reload it.
		 */
		NKF INSTANCE = Native.loadLibrary("nkf32", NKF.class);
		int NkfFileConvert2SafeW(WString in, int InLen, WString out, int OutLen);
		void SetNkfOption(String option);
	}

	/**
	 * Calls nkf in the configured mode (EXE or DLL); returns 0 once it has converted the file, else 1
	 *
	 * @param nkfInputFile
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static int performNKF(String nkfInputFile) throws IOException, InterruptedException {

		if ("EXE".equals(nkf_exeOrDll)) {
			if (performNKFExe(nkfInputFile) == 0) {
				return 0;
			}
		} else if ("DLL".equals(nkf_exeOrDll)) {
			// NkfFileConvert2SafeW returns nonzero on success.
			if (performNKFDll(nkfInputFile) != 0) {
				return 0;
			}
		}
		errorbuff.append("nkf failed");
		return 1;
	}

	/**
	 * Calls nkf with DLL mode
	 *
	 * @param nkfInputFile
	 * @throws IOException
	 */
	private static int performNKFDll(String nkfInputFile) throws IOException {

		int retVal = 0;

		try {
			nkfPath = new File(nkfPath).getCanonicalPath();
			// This must come before the first use of NKF.INSTANCE, because JNA reads the search
			// path at load time.
			System.setProperty("jna.library.path",nkfPath);

			NKF sdll = NKF.INSTANCE;

			WString fileA = new WString(nkfInputFile);
			WString fileB = new WString(parse_filepath);

			// -Lw converts line ends to CRLF and -w80 writes UTF-8 without a BOM.
			sdll.SetNkfOption("-Lw -w80");

			// Each length is the character count plus one for the terminating null that WString
			// adds, e.g. C:\a.java gives 10.
			retVal = sdll.NkfFileConvert2SafeW(fileA, (fileA.length()+1), fileB, (fileB.length()+1));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Calls nkf with EXE mode
	 *
	 * @param nkfInputFile
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static int performNKFExe(String nkfInputFile) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		ProcessBuilder process = new ProcessBuilder();

		// The last backslash segment of nkfPath must be the executable, one space, then the
		// options. For example, C:\tools\nkf.exe -w80 gives "C:\tools\nkf.exe", -w80 and the input
		// file. Without that space, splitOption[1] throws ArrayIndexOutOfBoundsException.
		String[] nkfSplit = nkfPath.split("\\\\");

		String nkfAbsPath = "";

		//get the nkf absolute path
		for(int i = 0 ; i < nkfSplit.length-1 ; i++) {
			nkfAbsPath = nkfAbsPath.concat(nkfSplit[i]);
			nkfAbsPath = nkfAbsPath.concat("\\");
		}

		String [] splitOption = nkfSplit[nkfSplit.length-1].split(" ",2);

		//nkfAbsPath has the created absolute path
		//add nkf.exe
		nkfAbsPath = nkfAbsPath.concat(splitOption[0]);

		//add quotes around the nkf.exe path
		nkfAbsPath = "\"" + nkfAbsPath + "\"";

		cmd.add(nkfAbsPath);
		// All options go in as one argument and are not split further.
		cmd.add(splitOption[1]);
		cmd.add(nkfInputFile);

		process.command(cmd);
		// The output redirect truncates tempnkf; nkf's stderr is appended to the log file named by -e.
		process.redirectOutput(new File(parse_filepath));
		process.redirectError(ProcessBuilder.Redirect.appendTo(new File(error_filepath)));

		return process.start().waitFor();
	}

	/**
	 * Get the name of the file from its absolute path
	 *
	 * @param filename
	 */
	private static String getFileName(String filename) {
	    int index = filename.lastIndexOf(File.separator);
	    if(index > -1)
	    	return filename.substring(index + 1);
	    else
	    	return filename;
	}

	/**
	 * Get the compiler option
	 */
	public static String getCompOpt() {
	    return comp_opt;
	}

	/**
	 * Get the directory path for any given absolute filepath
	 *
	 * @param filename
	 */
	public static  String getPathName(String filename) {
	    int index = filename.lastIndexOf(File.separator);
	    // A separator at index 0 also gives "".
	    if(index > 0)
	    	return filename.substring(0, index);
	    else
	    	return "";
	}

	/**
	 * Parse command line options
	 *
	 * @param args
	 * 				: the command line input arguments
	 * @param errorbuf
	 * 				: error message buffer
	 * @return
	 * 				: whether the parsing was successful/errorfree or not
	 */
	private static boolean parseOptions(String[] args, StringBuffer errorbuf) {
	    boolean   res = true;

	    LongOpt[] longopts = {
              new LongOpt("func_opt",  LongOpt.REQUIRED_ARGUMENT,null,'f')
            , new LongOpt("nkf_prop",  LongOpt.REQUIRED_ARGUMENT,null,'n')
            , new LongOpt("nkf_ExeOrDll", LongOpt.REQUIRED_ARGUMENT,null,'o')
            , new LongOpt("nkf_path",  LongOpt.REQUIRED_ARGUMENT,null,'l')
            , new LongOpt("comp_opt",  LongOpt.REQUIRED_ARGUMENT,null,'p')
            , new LongOpt("output_dir",LongOpt.REQUIRED_ARGUMENT,null,'d')
            , new LongOpt("debug",     LongOpt.NO_ARGUMENT,      null,2)
            , new LongOpt("debug2",    LongOpt.NO_ARGUMENT,      null,3)
            , new LongOpt("error_output", LongOpt.REQUIRED_ARGUMENT,null,'e')
	    };
	    // The leading '-' makes Getopt return non-option arguments as code 1, and the ':' makes a
	    // missing argument return ':'. Both fall to default and are ignored. -o and -l are
	    // reachable only through their long names.
	    Getopt    g = new Getopt("ncmeter", args, "-:e:f:p:d:n", longopts);
	    g.setOpterr(false); // suppress Getopt's own error messages
	    int 	  c;
	    while ((c = g.getopt()) != -1) {
	        switch (c) {
	        	case 'e' : {
		            if (error_filename == null) {
			            error_filename = g.getOptarg();

			        } else {
				        // A repeated single-value option fails parsing, and the loop stops at the
				        // first such error.
				        errorbuf.append("-" + (char)c);
				        res = false;
			        }
		            break;
	        	}
	        	case 'f' : {
		            if (g.getOptarg().compareTo("param") == 0) {
			            func_opt = "param";
		            } else if (g.getOptarg().compareTo("none") == 0) {
			            func_opt = "none";
		            } else {
			            errorbuf.append("-" + (char)c);
			            res = false;
		            }
		            break;
	        	}
	        	case 'l' : {
		            if (nkfPath == null) {
			            nkfPath = g.getOptarg();
		            } else {
			            errorbuf.append("-" + (char)c);
			            res = false;
		            }
		            break;
	        	}
	        	case 'n' : {
		            if (nkf_propValue == null) {
			            nkf_propValue = g.getOptarg();
		            } else {
			            errorbuf.append("-" + (char)c);
			            res = false;
		            }
		            break;
	        	}
	        	case 'o' : {
		            if (nkf_exeOrDll == null) {
			            nkf_exeOrDll = g.getOptarg();
		            } else {
			            errorbuf.append("-" + (char)c);
			            res = false;
		            }
		            break;
	        	}
	        	case 'p' : {
		            if (comp_opt == null) {
			            comp_opt = g.getOptarg();
		            } else {
			            errorbuf.append("-" + (char)c);
			            res = false;
		            }
		            break;
	        	}
	        	case 'd' : {
		            if (output_dir == null) {
			            output_dir = g.getOptarg();
		            } else {
			            errorbuf.append("-" + (char)c);
			            res = false;
		            }
		            break;
	        	}
	        	case 2 	 : {
	        		if(debug_level == 0) {
	        			debug_level = 1;
	        		}
	        		break;
	        	}
	        	// --debug2 wins in either order, since --debug only raises a level of 0.
	        	case 3	 : {
	        		if(debug_level <= 1) {
	        			debug_level = 2;
	        		}
	        		break;
	        	}
	        	default  : {
	        		break;
	        	}
	        }
	        if (!res) {
	            break;
	        }
	    }
	    longopts = null;
		g = null;

	    if (res && func_opt == null) {
	        func_opt = "param";
	    }

	    // Paths are built even when parsing failed, because main's failure branch logs to
	    // error_filepath. On Windows, -d out gives out\javaOutput.csv, out\tempnkf and
	    // out\javaData.xml.
	    String dir_path = output_dir + file_separator;
	    metric_filepath = dir_path + metric_filename;
	    parse_filepath  = dir_path + parse_filename;
	    error_filepath  = dir_path + error_filename;
	    xmlFilePath		= dir_path + xml_filename;

	    return res;
	}

	/**
	 * Convert a hexadecimal string to a byte array
	 *
	 * @param hex
	 */
	public static byte[] StringToByteArray(String hex) {
        // Each pair of hex digits gives one byte, e.g. "0aFF" gives {10, -1}. With an odd length
        // the last digit is ignored; any bad digit logs and returns null.
        byte[] bytes = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < bytes.length; i++) {
                 bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (Exception ex) {
        	outputLogFile(1, ex.getMessage());
        	bytes = null;
        }
        return bytes;
    }


	/**
	 * Logging
	 *
	 * @param idebug
	 * 			: minimum debug level at which the content is written
	 * @param buf
	 * 			: the content to write in the output log file
	 */
	private static void outputLogFile(int idebug, String buf) {
		FileOutputStream fo = null;
		OutputStreamWriter fw = null;

		// Level 1 needs --debug and level 2 needs --debug2.
		if (debug_level >= idebug) {
			try {
				fo = new FileOutputStream(error_filepath, true);

				// This uses the platform default charset, unlike the UTF-8 metrics file.
				fw = new OutputStreamWriter(fo);
				fw.write(buf);
			} catch (IOException ex) {
				System.out.println(ex);
			} finally {
				try {
					if (fw != null) {
						fw.close();
						fw = null;
					}
				} catch (IOException ex) {
					System.out.println(ex);
				} finally {
					try {
						if (fo != null) {
							fo.close();
							fo = null;
						}
					} catch (IOException ex) {
						System.out.println(ex);
					}
				}
			}
		}
	}

	/**
	 * Creates the metric file if not existing and writes the content in it
	 *
	 * @param structdata
	 * 			: NCMStructData - holds the cumulative metric data for the given file
	 * @param errbuf
	 * 			: StringBuffer object in case of errors if any
	 * @return
	 * 			: Boolean depending on whether writting in the metric file was successful  or not
	 */
	private static boolean outputMetricFile(NCMStructData structdata, StringBuffer errbuf) {
		FileOutputStream fo = null;
		OutputStreamWriter fw = null;
		StringBuffer csvbuff = new StringBuffer();
	    boolean res = true;

		// A file with a parse or visitor error writes no row, so csvbuff stays empty and
		// iNumOfSuccess is not incremented.
		if (structdata.errorLevel <= 0) {
			int functionCount = structdata.functionCount();
			// A file with no functions still gets one row, with dashes for the function name and
			// counts.
			if (functionCount == 0) {
				csvbuff.append("\"" + structdata.DirPath + "\",\"" + structdata.FileName + "\"");
				csvbuff.append(",-,JAVA");
				// Both row types have 17 fields: four identifying fields, then either nine counts
				// plus four dashes, or thirteen dashes.
				csvbuff.append(",-,-,-,-,-,-,-,-,-,-,-,-,-"+crlf);
			} else {
				for (int ii=0; ii<functionCount; ii++) {
					NCMStructData.NCMSFuncData fncdata = structdata.functionGetData(ii);
					csvbuff.append("\"" + structdata.DirPath + "\",\"" + structdata.FileName + "\",");

					if (func_opt.compareTo("param") == 0) {
						String str_func_name = fncdata.nameFunc;

						int length = fncdata.param_string.length();
				        if(length > 0){
				        	// An empty param_string is shown as "()".
				        	str_func_name += fncdata.param_string;
				        } else {
				        	str_func_name += "()";
				        }

						csvbuff.append("\"" + str_func_name + "\",JAVA");
					} else {
						csvbuff.append("\"" + fncdata.nameFunc  + "\",JAVA");
					}
					csvbuff.append("," + fncdata.cntFloc  + "," + fncdata.cntEloc  + ","
									   + fncdata.cntCloc     + "," + fncdata.cntBloc);
					csvbuff.append("," + fncdata.cntCyclo + "," +
							fncdata.cntCycloWC  + "," + fncdata.cntBranchs + "," +
							   fncdata.cntCndOps + "," + fncdata.cntNests
					+ ",-,-,-,-"+crlf);
				}
			}
		}

	    try {

	        // Append mode lets rows from every file accumulate in one CSV.
	        fo = new FileOutputStream(metric_filepath,true);
		    fw = new OutputStreamWriter(fo,"UTF-8");
	        fw.write(csvbuff.toString());
	        if(csvbuff.length() > 0){
	        	iNumOfSuccess++;
	        }
	    } catch (IOException ex) {
	        errbuf.append(ex.getMessage());
	        res = false;
	    } finally {
	    	csvbuff = null;
	        try {
	        	if (fw != null) 	{
	        		fw.close();
	        		fw = null;
	        	}
	        } catch (IOException ioe) {
	            errbuf.append(ioe.getMessage());
	            res = false;
	        } finally {
	            try {
	            	if (fo != null) 	{
	            		fo.close();
	            		fo = null;
	            	}
	            } catch (IOException ioe) {
	                errbuf.append(ioe.getMessage());
	                res = false;
	            }
	        }
	    }

	    return res;
	}

	/**
	 * Removes the Windows long file path prefix if any
	 *
	 * @param filename
	 * 			: the complete file path with prefix
	 * @return
	 * 			: the file path without the Windows long path prefix
	 * @throws FileNotFoundException
	 */
	public static String removeLongPath(String filename) throws FileNotFoundException {
		// Only paths with a long-path prefix are accepted. Any other path throws
		// FileNotFoundException, which calculateMetrics logs and then marks the file errorLevel 1.
		// The four-character prefix is tested first, e.g. \\?\C:\src\A.java becomes C:\src\A.java.
		if(filename.startsWith(long_path_prefix))
			return  filename.substring(long_path_prefix_size);
		else if(filename.startsWith(unc_long_path_prefix))
			return  filename.substring(unc_long_path_prefix_size);
		else
			throw new FileNotFoundException();
	}
}
