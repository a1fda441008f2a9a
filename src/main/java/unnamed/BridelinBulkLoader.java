/*
 * Command-line tool that bulk loads users, groups, directories or permissions. main checks the
 * data type and turns flag/value pairs into file names, an action number, a character encoding and
 * a log level. It then initializes ParameterMaster, opens an admin context and passes everything
 * to the loader that matches the data type. The context is committed after the loader returns and
 * rolled back if anything throws first. Every validation failure, and any BridelinException, ends
 * the run with exit code 1.
 */
package unnamed;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ActionHandler;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.bulkload.BulkDirectoryLoader;
import com.bridelin.storageServer.admin.bulkload.BulkGroupLoader;
import com.bridelin.storageServer.admin.bulkload.BulkPermissionLoader;
import com.bridelin.storageServer.admin.bulkload.BulkUserLoader;

import java.net.InetAddress;
import java.util.Properties;

public class BridelinBulkLoader {


	static public void main(String[] p_args) {
	
		//mark the run mode as a standalone application rather than a webapp
		Properties l_props = System.getProperties();
		// The run mode goes into the JVM-wide system properties before ParameterMaster.init and
		// the loaders run.
		l_props.put("Bridelin.RunMode", "application");
		//messages used for command line output
		MessageBundle l_msgBun = 
			MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Admin");
	
		// Help is recognized only as the first or second argument: no arguments, "-h", or "users
		// -?" all print usage and exit with 1.
		if(p_args == null || p_args.length == 0
			|| ("-h".equals(p_args[0]) || "-?".equals(p_args[0]))
			|| ((p_args.length >= 2) && ("-h".equals(p_args[1]) || "-?".equals(p_args[1])))
			) {
			printUsage(l_msgBun);
			System.exit(1);
		}
		
		/* Check that the correct datatype has been supplied */
		String l_dataType = p_args[0];
		// The data type is validated before any flags are looked at.
		if (!ActionHandler.isValidDataType(l_dataType)) {
			System.err.println(l_msgBun.getFormattedString("INVALID_DATATYPE", l_dataType));
			printDataTypeUsage(l_msgBun);
			System.exit(1);
		}

		/* declare the strings we are retrieving from the command line */
		String l_inputFileName = null;
		String l_outputFileName = null;
		Integer l_action = null;
		String l_actionName = null;
		boolean l_actionProvided = false;
		String l_charEncoding = null;
		String l_verbosity = null;


		int l_numArgs = p_args.length;
		/* the datatype must be followed by flag/value pairs */
		if((l_numArgs - 3) % 2 != 0) {
			System.err.println(l_msgBun.getString("INVALID_INPUT_PARAMS"));
			printUsage(l_msgBun);
			System.exit(1);
		}
		// The loop starts at 1 to skip the data type. Because the count is odd and pairs are
		// consumed from index 1, each flag sits at an odd index and ++i always lands on an
		// existing value.
		for(int i = 1; i<l_numArgs; i++) {
			
			String l_currArg = p_args[i];
			/* each flag must be exactly two characters long */
			if(l_currArg.length() != 2) {
				System.err.println(l_msgBun.getFormattedString(
																											"ILLEGAL_COMMAND_LINE_ARG", l_currArg));
				printUsage(l_msgBun);
				System.exit(1);
			}
			
			// The flag letter is the second character, e.g. "-o" selects 'o'; a repeated flag
			// keeps its last value.
			char l_flag = l_currArg.charAt(1);

			switch(l_flag){

				case 'i':
					l_inputFileName = p_args[++i];
					break;
				case 'o':
					l_outputFileName = p_args[++i];
					break;
				case 'a':
					l_actionProvided = true;
					l_actionName = p_args[++i];
					break;
				case 'c':
					l_charEncoding = p_args[++i];
					break;
				case 'v':
					l_verbosity = p_args[++i];
					break;
				default:
					System.err.println(l_msgBun.getFormattedString(
																											"ILLEGAL_COMMAND_LINE_ARG", l_currArg));
					printUsage(l_msgBun);
					System.exit(1);
			}

		}

		// l_action stays null when no -a flag is given.
		if(l_actionProvided) {

			// The name is compared case-insensitively against ActionHandler's names 1 to 5, and
			// the index that matches becomes the action number.
			if(l_actionName.equalsIgnoreCase(ActionHandler.getActionName(1)))
				l_action = new Integer(1);
			else if(l_actionName.equalsIgnoreCase(ActionHandler.getActionName(2)))
				l_action = new Integer(2);
			else if(l_actionName.equalsIgnoreCase(ActionHandler.getActionName(3)))
				l_action = new Integer(3);
			else if(l_actionName.equalsIgnoreCase(ActionHandler.getActionName(4)))
				l_action = new Integer(4);
			else if(l_actionName.equalsIgnoreCase(ActionHandler.getActionName(5)))
				l_action = new Integer(5);
			else {
				System.err.println(l_msgBun.getFormattedString(
																										"INVALID_ACTION", l_actionName));
				printActionUsage(l_msgBun);			
				System.exit(1);
			}
		}

		// The verbosity maps to error 1, trace 2, all 3, allnotrace 4, and stays null when -v is
		// absent.
		Integer l_logLevel = null;
		if(l_verbosity != null) {
			if("all".equalsIgnoreCase(l_verbosity)) 
				l_logLevel = new Integer(3);
			else if("trace".equalsIgnoreCase(l_verbosity))
				l_logLevel = new Integer(2);
			else if("allnotrace".equalsIgnoreCase(l_verbosity))
				l_logLevel = new Integer(4);
			else if("error".equalsIgnoreCase(l_verbosity))
				l_logLevel = new Integer(1);
			else {
				System.err.println(l_msgBun.getString("INVALID_LOG_LEVEL"));
				printLoggingUsage(l_msgBun);
				System.exit(1);
			}
		}
		
		/* the licence check gates the start: without parameters loaded past it nothing is read or written */
		ParameterMaster.init();
		// The tool exits with 1 here without printing any message.
		if (!ParameterMaster.isReady())
			System.exit(1);

		/* get the admin context (important!) */
		Context l_context = null;
		try{

			// Records whether a rollback is owed for the context.
			boolean l_bContextCreated = false;

			try {
				// "BulkLoader" is the context ID unless the local host's string form can be
				// obtained.
				String l_contextID = "BulkLoader";
				try {
					// Any failure while resolving the host, even an Error, is swallowed and the
					// default ID is kept.
					l_contextID = InetAddress.getLocalHost().toString();
				} catch(Throwable trash) {}			
				l_context = AdminUtil.getContextForAdmin(l_contextID);
				// The flag is set only after the context exists, so a failure inside
				// getContextForAdmin never triggers a rollback.
				l_bContextCreated = true;

				// The data type is matched case-insensitively, and each loader gets the same
				// action, files, encoding, log level, context and bundle.
				if(l_dataType.equalsIgnoreCase("users"))
					(new BulkUserLoader()).load(l_action, l_inputFileName, l_outputFileName, 
												l_charEncoding, l_logLevel, l_context, l_msgBun);
				else if(l_dataType.equalsIgnoreCase("groups"))
					(new BulkGroupLoader()).load(l_action, l_inputFileName, l_outputFileName, 
												l_charEncoding, l_logLevel, l_context, l_msgBun);
	
				else if(l_dataType.equalsIgnoreCase("dirs"))
					(new BulkDirectoryLoader()).load(l_action, l_inputFileName, l_outputFileName, 
												l_charEncoding, l_logLevel, l_context, l_msgBun);
	
				else if(l_dataType.equalsIgnoreCase("perms"))
					(new BulkPermissionLoader()).load(l_action, l_inputFileName, l_outputFileName, 
												l_charEncoding, l_logLevel, l_context, l_msgBun);
	
				else { 
					// An unmatched type prints the list of accepted types, and the context is
					// still committed afterwards.
					System.err.println(l_msgBun.getString("INVALID_INPUT_FILE"));
					System.err.println("\n\tusers\n\tgroups\n\tdirs\n\tperms");
				}

				// Clearing the flag after the commit keeps the finally block from rolling back
				// work that was already committed.
				l_context.commitContext();
				l_bContextCreated = false;
			}

			finally {
				// The flag is still true only if something between obtaining the context and
				// finishing the commit threw, including commitContext itself.
				if(l_bContextCreated)
					l_context.rollbackContext();
			}

		} catch(BridelinException XYE) {
			// BridelinExceptions are printed to stderr rather than rethrown.
			System.err.println(l_msgBun.getFormattedString("BL_ERROR_OCCURED", XYE.getMessage()));
			// A run that succeeds returns normally, while a BridelinException exits with 1.
			System.exit(1);
		}
	}

	/**
	 * Prints usage
	 */
	private static void printUsage(MessageBundle p_bun) {
		// The usage text is printed as a data-type list, then a flags header, then each flag's
		// line.
		System.out.println();
		System.out.println();
		System.out.print(p_bun.getString("USAGE"));
		System.out.println();
		printDataTypeUsage(p_bun);
		printFlagHeader(p_bun);
		printHelpUsage(p_bun);
		printActionUsage(p_bun);
		printCharacterEncodingUsage(p_bun);
		printInputFileUsage(p_bun);
		printOutputFileUsage(p_bun);
		printLoggingUsage(p_bun);
	}

	/**
	 * Separates the data-type list from the flag descriptions.
	 */
	private static void printFlagHeader(MessageBundle p_bun) {
		System.out.print("\n\n");
		System.out.print(p_bun.getString("POSSIBLE_FLAG"));
		System.out.print("\n");
	}

	/**
	 * Prints lines for usage of <b>-h -?</b>
	 */
	private static void printHelpUsage(MessageBundle p_bun) {
		// Both help spellings share one line.
		System.out.print("\n\t-h  -?\t");
		System.out.print(p_bun.getString("PRINT_HELP"));
		System.out.print("\n");
	}


	/**
	 * Prints lines for usage of <b>datatype:(users|groups|dirs|perms)</b>
	 */
	private static void printDataTypeUsage(MessageBundle p_bun) {
		// "data_type" fills the placeholder in DATA_TYPE_REQUIRED, and a line follows for each
		// accepted type.
		System.out.println(p_bun.getFormattedString("DATA_TYPE_REQUIRED", "data_type"));
		System.out.print("\t'users'\t\t");
		System.out.println(p_bun.getString("LOAD_USER_DATA"));
		System.out.print("\t'groups'\t");
		System.out.println(p_bun.getString("LOAD_GROUP_DATA"));
		System.out.print("\t'dirs'\t\t");
		System.out.println(p_bun.getString("LOAD_DIRECTORY_DATA"));
		System.out.print("\t'perms'\t\t");
		System.out.println(p_bun.getString("LOAD_PERMS_DATA"));
	}

	/**
	 * Prints lines for usage of <b>-a(action)</b>
	 */
	private static void printActionUsage(MessageBundle p_bun) {
		// Each flag helper prints the tab-indented flag, its bundle text and a blank line.
		System.out.print("\n\t-a\t");
		System.out.println(p_bun.getString("PRINT_ACTION"));
		System.out.println();
	}

	/**
	 * Prints lines for usage of <b>-c(character encoding)</b>
	 */
	private static void printCharacterEncodingUsage(MessageBundle p_bun) {
		System.out.print("\n\t-c\t");
		System.out.println(p_bun.getString("PRINT_CHARACTER_ENCODING"));
		System.out.println();
	}


	/**
	 * Prints lines for usage of <b>-i (input file name)</b>
	 */
	private static void printInputFileUsage(MessageBundle p_bun) {
		System.out.print("\n\t-i\t");
		System.out.println(p_bun.getString("PRINT_INPUT_FILE_USAGE"));
		System.out.println();
	}

	/**
	 * Prints lines for usage of <b>-o (output file name)</b>
	 */
	private static void printOutputFileUsage(MessageBundle p_bun) {
		System.out.print("\n\t-o\t");
		System.out.println(p_bun.getString("PRINT_OUTPUT_FILE_USAGE"));
		System.out.println();
	}

	/**
	 * Prints lines for usage of <b>-v(verbosity of logging)</b>
	 */
	private static void printLoggingUsage(MessageBundle p_bun) {
		System.out.print("\n\t-v\t");
		System.out.println(p_bun.getString("PRINT_LOGGING_INFO"));
		System.out.println();
	}

/**
 * Registers this class's version header with ClassVersionCache when the class loads.
 */
static private final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/BridelinBulkLoader.java,v 42.0 2003/12/05 01:58:13 mmoe Exp $");
}
