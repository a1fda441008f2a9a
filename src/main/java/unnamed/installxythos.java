/*
 * Runs a console installer bootstrap. It finds installerPrompts bundles in the working directory,
 * asks for a language and for an install directory whose name starts with "wfs-", and builds a
 * search path of directories and archives on a custom class loader. main fills that path in a
 * fixed order: the home directory, xsscore.jar, the XML parser jars only when the Xerces SAX
 * parser is not already visible, then custom classes and archives. loadLibrary keeps prompting
 * until each jar supplies its test class. Classes and resources are looked up in that shared path,
 * and the loaded installer's static run method is then invoked with the shared console reader, the
 * chosen bundle and the home path.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * findClass reads class bytes from each entry of m_libs in order, whether a directory or a zip
 * archive, and defines the class from the first entry that has it.
 */
public class installxythos extends ClassLoader {
	/**
	 * One reader over System.in serves every prompt and is handed to the installer, so input
	 * buffered by one prompt is not lost to the next.
	 */
	private BufferedReader m_reader = new BufferedReader(new InputStreamReader(System.in));
	/**
	 * The ordered search path. Each change installs a new array rather than editing the old one,
	 * which lets loadLibrary save a reference and restore it later.
	 */
	private File[] m_libs = new File[0];
	/**
	 * Probed in main to decide whether the parser jars must be added to the search path.
	 */
	private static final String CLASS_TO_IDENTIFY_XERCES = "org.apache.xerces.parsers.SAXParser";

	/**
	 * The single instance whose reader and library list all the static methods share.
	 */
	private static installxythos m_singleton = new installxythos();
	/**
	 * Cache for this class's Class object, filled on first use in main.
	 */
	static Class installxythosClass;
	
	public static void main(String[] p_args) {
		File l_currentDir = new File(System.getProperty("user.dir"));
		String l_list[] = l_currentDir.list();

		Vector l_bundles = new Vector(10);
		Locale l_locale = null;

		// gather what languages I have
		for(int i = 0; i < l_list.length; i++) {
			if(l_list[i].startsWith("installerPrompts_")) {
				// "installerPrompts_" is 17 characters long, so characters 17-18 hold the
				// language. For example, "installerPrompts_fr.properties" gives "fr" with an empty
				// country.
				String l_lang = l_list[i].substring(17, 19);
				String l_innerLang = "";

				// An underscore found from index 19 on means a country follows at 20-21. For
				// example, "installerPrompts_en_US.properties" gives Locale("en", "US").
				if(l_list[i].indexOf("_", 19) > 0)
					l_innerLang = l_list[i].substring(20, 22);
				
				l_locale = new Locale(l_lang, l_innerLang);
				try {
					// A locale with no loadable bundle is skipped silently and never appears in
					// the menu.
					l_bundles.add(ResourceBundle.getBundle("installerPrompts", l_locale));
				} catch(MissingResourceException l_mre) {
				}
			}
		}

		// now get the install language

		// "say" prompt for language
		Locale l_defaultLocale = Locale.getDefault();
		ResourceBundle l_defaultRB = null;
		
		try {
			l_defaultRB = ResourceBundle.getBundle("installerPrompts", l_defaultLocale);
		} catch(MissingResourceException l_mre) {
			// no bundle for the default locale: prefer English, otherwise the first one found
			boolean l_defaultFound = false;
			
			// Picks the first English bundle. If the last index is reached without one, element 0
			// is used. When no bundles were gathered the loop never runs, and the install exits.
			for(int i = 0; (!l_defaultFound) && (i < l_bundles.size()); i++) {
				l_defaultRB = (ResourceBundle)l_bundles.elementAt(i);
				if(l_defaultRB.getLocale().getLanguage().equals("en"))
					l_defaultFound = true;
				else if(i == l_bundles.size() - 1) { // last one
					l_defaultFound = true;
					l_defaultRB = (ResourceBundle)l_bundles.elementAt(0);
				}
			}
			
			if(!l_defaultFound) {
				System.out.println("");
				System.out.println("Bridelin Install Cannot Run, Language Packs Were Not Found.");
				System.exit(1);
			}
		}
		
		int l_lang = 1;
		boolean l_found = false;
		ResourceBundle l_rb = null;

		// When no language files were gathered but the default bundle loaded, the menu is skipped
		// and that bundle is used.
		if(l_bundles == null || l_bundles.size() == 0) {
			l_rb = l_defaultRB;
			l_found = true;
		}

		while(!l_found) {
			// Returns the menu number of the entry that is the same object as the default bundle,
			// or 1 if none matches. An empty answer selects it.
			int l_default = printPickLang(l_defaultRB, l_bundles);
			try {
				String l_langString = (m_singleton.m_reader.readLine()).trim();
				if(l_langString.equals(""))
					l_lang = l_default;
				else
					l_lang = Integer.parseInt(l_langString);

				// Numbers are 1-based. An answer of "0" asks for index -1, and Vector.get throws
				// ArrayIndexOutOfBoundsException, so the menu is shown again, just as it is for
				// non-numeric input.
				l_rb = (ResourceBundle)l_bundles.get(l_lang - 1);
				l_found = true;
			} catch(ArrayIndexOutOfBoundsException l_aioobe) {
			} catch(java.lang.NumberFormatException l_nfe) {
			} catch(java.io.IOException l_ie) {
				System.out.println(l_ie);
				System.exit(1);
			}
		}

		l_found = false;
		File l_bridelinHome = null;
		
		// The first candidate is the working directory, and each pass re-checks whatever path the
		// user typed last.
		while(!l_found) {
			// The chosen directory must be named wfs-..., and its parent becomes the Bridelin home.
			l_bridelinHome = l_currentDir.getParentFile();

			// Both the directory and its parent must exist and be readable, because the parent
			// becomes the home set below.
			if((!l_currentDir.exists()) || (!l_currentDir.canRead()) || (!l_currentDir.isDirectory()) ||
				(l_bridelinHome == null) || (!l_bridelinHome.exists()) || (!l_bridelinHome.canRead()) ) {
				System.out.println();
				System.out.println(l_rb.getString("INSTALL_DIRECTORY_NOT_READABLE"));
			} else if(l_currentDir.getName().startsWith("wfs-")) {
				l_found = true;

				break;
			} else {
				System.out.println();
				System.out.println(l_currentDir.getAbsolutePath());
				System.out.println(l_rb.getString("NOT_VALID_BRIDELIN_DIRECTORY"));
			}
				
			System.out.println();
			System.out.println(l_rb.getString("ENTER_INSTALL_DIRECTORY"));
			System.out.print("[" + l_currentDir.getAbsolutePath() + "]: ");

			try {
				// trimString maps end of input to "", so an empty answer or a closed console keeps
				// the path shown in brackets.
				String l_path = trimString(m_singleton.m_reader.readLine());

				if(!(l_path.equals(""))) {
					l_currentDir = new File(l_path);
				}

			} catch(java.io.IOException l_ie) {
				System.out.println(l_ie);
				System.exit(1);
			}
		}

		// Set before any installer class is loaded through this loader, so that code can read
		// them.
		System.setProperty("Bridelin.RunMode", "Application");
		System.setProperty("Bridelin.Home", l_bridelinHome.getAbsolutePath());

		// The home directory goes first, so classes and resources under it shadow anything in the
		// jars added later.
		m_singleton.addLibrary(l_bridelinHome);
		File l_libDir = new File(l_currentDir, "lib");

		// xsscore.jar must be able to define the installer class that is invoked at the end of
		// main.
		loadLibrary(l_rb, new File(l_libDir, "xsscore.jar"), "com.bridelin.installer.application.BridelinInstaller", "BRIDELIN_CODE");

		try {
			(installxythosClass == null ? (installxythosClass = classForName("unnamed.installxythos")) : installxythosClass).getClassLoader().loadClass(CLASS_TO_IDENTIFY_XERCES);
		} catch(ClassNotFoundException l_cnfe) {
			loadLibrary(l_rb, new File(l_libDir, "xmlParserAPIs.jar"), "org.w3c.dom.Node", "XML_API");
			loadLibrary(l_rb, new File(l_libDir, "xercesImpl.jar"), "org.apache.xerces.impl.Version", "XERCES_IMPL");
		}

		// custom classes and libraries are added last, after the bundled ones
		File l_customClasses = new File(l_bridelinHome, "/custom/classes");
		if(l_customClasses.exists())
			m_singleton.addLibrary(l_customClasses);
		File m_customLib = new File(l_bridelinHome, "/custom/lib");
		if(m_customLib.exists()) {
			try {
				// Loaded through m_singleton, so it can come from libraries already on the path
				// such as xsscore.jar.
				Class l_extFilt = m_singleton.loadClass("com.bridelin.installer.util.ExtensionFilter");
				Class[] l_args = { m_singleton.loadClass("java.lang.String") };
				Constructor l_ni = l_extFilt.getConstructor(l_args);

							// Passing a String[] as the varargs array makes its single element,
							// "jar" or "zip", the constructor's String argument. Jar archives are
							// appended before zip archives.
							m_singleton.addLibraries(m_customLib.listFiles((java.io.FilenameFilter) l_ni.newInstance( new String[] { "jar" }) ));
							m_singleton.addLibraries(m_customLib.listFiles((java.io.FilenameFilter) l_ni.newInstance( new String[] { "zip" }) ));
							} catch(Exception l_cnfe) {
				System.out.println(l_cnfe.getMessage());
				System.exit(1);
			}
		}

		try {
			// The class was already defined while loadLibrary tested xsscore.jar, so
			// findLoadedClass returns that definition here and it is resolved.
			Class l_installer = m_singleton.loadClass("com.bridelin.installer.application.BridelinInstaller", true);
 
			Class[] l_argClasses = new Class[3];
			l_argClasses[0] = m_singleton.loadClass("java.io.BufferedReader");
			l_argClasses[1] = m_singleton.loadClass("java.util.ResourceBundle");
			l_argClasses[2] = m_singleton.loadClass("java.lang.String");
			// run must be public and static with the parameters (BufferedReader, ResourceBundle,
			// String), because it is invoked with a null target.
			Method l_runMethod = l_installer.getMethod("run", l_argClasses);
			Object[] l_args = new Object[3];
			l_args[0] = m_singleton.m_reader;
			l_args[1] = l_rb;
			l_args[2] = l_bridelinHome.getAbsolutePath();

			l_runMethod.invoke(null, l_args);
		} catch(Exception l_e) {
			System.out.println(l_e);
			l_e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Returns the live array itself, not a copy.
	 */
	public File[] getLibraries() {
		return m_libs;
	}
	
	public synchronized void setLibraries(File[] p_libs) {
		m_libs = p_libs;
	}

	public synchronized void addLibrary(File p_lib) {
		// Copy-and-append, so the search order is the order of the calls.
		File[] l_libs = new File[m_libs.length + 1];
		System.arraycopy(m_libs, 0, l_libs, 0, m_libs.length);
		l_libs[m_libs.length] = p_lib;
		
		m_libs = l_libs;
	}

	public synchronized void addLibraries(File[] p_libs) {
		File[] l_libs = new File[m_libs.length + p_libs.length];
		System.arraycopy(m_libs, 0, l_libs, 0, m_libs.length);
		System.arraycopy(p_libs, 0, l_libs, m_libs.length, p_libs.length);

		m_libs = l_libs;
	}

	/**
	 * The system loader is asked first. After that, each library is tried in order and the first
	 * stream found is returned.
	 */
	public InputStream getResourceAsStream(String p_name) {
		InputStream l_in = ClassLoader.getSystemResourceAsStream(p_name);
		
		if(l_in == null) {
			for(int i = 0; i < m_libs.length; i++) {
				File l_file = m_libs[i];
				
				if(l_file.isDirectory()) {
					l_in = loadResourceFromDirectory(l_file, p_name);
				} else {
					l_in = loadResourceFromZipfile(l_file, p_name);
				}
				
				if(l_in != null) {
					return l_in;
				}
			}
		}

		return l_in;
	}

	/**
	 * A directory hit becomes a file URL and an archive hit becomes a "jar:file:<path>!/<name>"
	 * URL. An IOException on any archive ends the search with null, without trying the later
	 * entries.
	 */
	public URL getResource(String p_name) {
		URL l_u = ClassLoader.getSystemResource(p_name);

		if(l_u != null)
			return l_u;
		else if(p_name == null)
			return null;

		for(int i = 0; i < m_libs.length; i++) {
			File l_file = m_libs[i];
			
			if(l_file.isDirectory()) {
				String l_fileName = p_name.replace('/',File.separatorChar);
				File l_resourceFile = new File(l_file, l_fileName);
				
				if (l_resourceFile.exists())
					try {
						return new URL("file",null,l_resourceFile.getAbsolutePath());
					} catch (MalformedURLException l_mue) {
						l_mue.printStackTrace();
						return null;
					}
				} else {
					try {
						// The archive is opened only to test whether the entry is there, and is
						// closed before the URL is built.
						ZipFile l_zipfile = new ZipFile(l_file.getAbsolutePath());
						ZipEntry l_entry = l_zipfile.getEntry(p_name);
						l_zipfile.close();
						
						if(l_entry != null) {
							try {
								return new URL("jar:file:" + l_file.getAbsolutePath() + "!/" + p_name);
							} catch(java.net.MalformedURLException l_mue) {
								l_mue.printStackTrace();
								
								return null;
							}
						}
					} catch (java.io.IOException l_ie) {
						l_ie.printStackTrace();
						
						return null;
					}
				}
			}
		return null;
	}	

// ------------------------------------------------------

	protected synchronized Class loadClass(String p_name, boolean p_resolve)  throws ClassNotFoundException {
		// Classes this loader already defined are reused. This class's own name goes to the loader
		// that loaded this class. All other names are looked up in the libraries first and fall
		// back to that loader.
		Class l_c = findLoadedClass(p_name);
		
		if(l_c == null) {
			if ( getClass().getName().equals(p_name) || "installxythos".equals(p_name) )
				l_c = getClass().getClassLoader().loadClass(p_name);
			else {
				try {
					l_c = findClass(p_name);
				} catch(ClassNotFoundException e) {
					l_c = getClass().getClassLoader().loadClass(p_name); 
				}
			}
		}

		if (p_resolve) 
			resolveClass(l_c);
		
		return l_c;
	}

	/**
	 * An IOException on one entry, such as an unreadable archive, skips to the next entry instead
	 * of failing the lookup.
	 */
	protected synchronized Class findClass(String p_name) throws ClassNotFoundException {
		Class l_c = null;
		
		for(int i = 0; i < m_libs.length; i++) {
			byte[] l_classData = null;
			File l_file = m_libs[i];
			
			try {
				if(l_file.isDirectory()) {
					l_classData = loadClassFromDirectory(l_file, p_name);
				} else {
					l_classData = loadClassFromZipfile(l_file, p_name);
				}
				
				if(l_classData != null) {
					l_c = defineClass(p_name, l_classData, 0, l_classData.length);

					break;
				}
			} catch(IOException l_ie) {
				l_classData = null;
			}
		}
		
		if(l_c == null) {
			throw new ClassNotFoundException(p_name);
		}

		return l_c;
	}

	private static void loadLibrary(ResourceBundle p_rb, File p_jar, String p_testClassName, String p_name) {
		boolean l_found = false;

		while(!l_found) {
			if(p_jar.exists() && p_jar.canRead()) {
				File[] l_libs = m_singleton.getLibraries();
				// The list is emptied first so an earlier library cannot satisfy the test. It is
				// restored afterwards, with the jar appended only after the test passes.
				m_singleton.setLibraries(new File[0]);
				m_singleton.addLibrary(p_jar);
				
				try {
					// With p_jar as the only library, findClass can define the class only from it.
					// A failed lookup still falls back to the application class path, though, so a
					// class found there also passes. A class defined here stays defined after the
					// list is restored.
					m_singleton.loadClass(p_testClassName);
					m_singleton.setLibraries(l_libs);
					m_singleton.addLibrary(p_jar);
					l_found = true;
				} catch(ClassNotFoundException l_cnfe2) {
					m_singleton.setLibraries(l_libs);
					l_found = false;
				}
			}
				
			if(!l_found) {
				System.out.println();
				System.out.println(p_rb.getString("CANNOT_LOAD_FROM"));
				System.out.println(p_jar.getAbsolutePath());

				System.out.println();
				System.out.println(p_rb.getString("FULL_PATH_CONTAINING"));
				System.out.println(p_rb.getString(p_name));

				System.out.print("[]: ");

				try {
					// An empty answer gives File(""), which fails the exists check, so the prompt
					// repeats.
					String l_bridelinCodeName = trimString(m_singleton.m_reader.readLine());
					p_jar = new File(l_bridelinCodeName);
				} catch(java.io.IOException l_ie) {
					System.out.println(l_ie);
					System.exit(1);
				}
			}
		}
	}

	private byte[] loadClassFromDirectory(File p_dir, String p_name) throws IOException {
		// Package dots become directory separators, so com.x.Y is read from com/x/Y.class under
		// p_dir.
		String l_classFileName = p_name.replace('.', File.separatorChar) + ".class";
		File l_classFile = new File(p_dir, l_classFileName);

		if(l_classFile.exists()) {
			InputStream l_in = new FileInputStream(l_classFile);

			try {
				return loadBytesFromStream(l_in, (int)l_classFile.length());
			} finally {
				l_in.close();
			}
		}
		return null;
	}

	private byte[] loadClassFromZipfile(File p_file, String p_name) throws IOException {
		// Zip entry names always use '/', so File.separatorChar is not used here as it is in the
		// directory case.
		String l_classFileName = p_name.replace('.','/') + ".class";

		ZipFile l_zipFile = new ZipFile(p_file);

		try {
			ZipEntry l_entry = l_zipFile.getEntry(l_classFileName);

			if(l_entry == null) {
				return null;
			} else {
				InputStream l_in = l_zipFile.getInputStream(l_entry);

				// The buffer size comes from the size recorded in the entry, and closing the
				// ZipFile in finally also ends this stream.
				return loadBytesFromStream(l_in, (int)l_entry.getSize());
			}
		} finally {
        		l_zipFile.close();
		}
	}

	/**
	 * Reads at offset l_count until p_length reaches 0 or read returns -1. For example, with a
	 * length of 10 and reads of 6 then 4, the loop stops at count 10. A short stream leaves zeros
	 * at the end. The caller closes the stream.
	 */
	private byte[] loadBytesFromStream(InputStream p_in, int p_length) throws IOException {
		byte[] l_buf = new byte[p_length];

		// read until the buffer is full or the stream ends
		    for (int l_count = 0,l_n=0;
			 p_length > 0 && (l_n = p_in.read(l_buf,l_count,p_length)) != -1;
			 l_count += l_n, p_length -= l_n)
			     ;

		return l_buf;
	}

	/**
	 * Returns an open FileInputStream that the caller must close.
	 */
	private InputStream loadResourceFromDirectory(File p_dir, String p_name) {
		String l_fileName = p_name.replace('/',File.separatorChar);
		File l_resourceFile = new File(p_dir, l_fileName);

		if (l_resourceFile.exists()) {
			try {
				return new FileInputStream(l_resourceFile);
			} catch (FileNotFoundException l_fnfe) {
				return null;
			}
		}
		return null;
	}

	/**
	 * The entry is copied into memory so the archive can be closed before the stream is returned.
	 * Any IOException gives null.
	 */
	private InputStream loadResourceFromZipfile(File p_file, String p_name) {
		ZipFile l_zipfile = null;
		
		try {
			try {
				l_zipfile = new ZipFile(p_file);
				ZipEntry l_entry = l_zipfile.getEntry(p_name);

				if(l_entry == null) {
					return null;
				} else {
					byte[] l_buf = loadBytesFromStream(l_zipfile.getInputStream(l_entry),(int)l_entry.getSize());
					if(l_buf == null)
						return null;
					return new ByteArrayInputStream(l_buf);
				}
			} finally {
				if (l_zipfile != null)
					l_zipfile.close();
			}
		} catch (IOException l_ie) {}

		return null;
	}

	private static int printPickLang(ResourceBundle p_bundle, Vector p_bundles) {
		System.out.println("");
		System.out.println("");

		System.out.println(p_bundle.getString("CHOOSE_LANG"));

		Enumeration l_en = p_bundles.elements();

		int l_number = 1;
		int l_return = 1;

		while(l_en.hasMoreElements()) {
			ResourceBundle l_rb = (ResourceBundle)(l_en.nextElement());
			
			// Locale("en", "US") gives the key "LANGUAGE_NAME_en_us". When p_bundle lacks that
			// key, the key itself is printed as the name.
			String l_langDisplayName = "LANGUAGE_NAME_" + (l_rb.getLocale().toString()).toLowerCase();
			try {
				l_langDisplayName = p_bundle.getString(l_langDisplayName);
			} catch(MissingResourceException l_mre) { } // we don't mind, keep the lookup key as the name

			System.out.print("  " + l_number + " - ");
			
			if(l_rb == p_bundle)
				l_return = l_number;

			System.out.println(l_langDisplayName);

			l_number++;
		}

		System.out.print("[" + l_return + "]: ");

		return l_return;
	}

	/**
	 * readLine returns null at end of input, and this turns it into "" so callers treat it like an
	 * empty answer.
	 */
	private static String trimString(String p_string) {
		if(p_string == null)
			return "";
		else
			return p_string.trim();
	}
	
	/**
	 * Loads a class by name, turning a missing class into an error.
	 */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
