package obvetor.ejbtools;

import obvetor.ejb.config.EjbConfig;
import obvetor.utils.XmlElement;
import obvetor.utils.XmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Main EJB compiler class, run from the command line as blxejbc.
 */

public class EjbCompiler extends ClassLoader
{
	/** Output stream to write error messages to */
	OutputStream errors = null;
	/** Whether error messages were written to stream errors */
	boolean haveErrors = false;

	/** Input JAR file */
	ZipFile zip = null;
	/** Input JAR file name */
	String jarFile = null;
	/** Output JAR file name */
	String jarOutput = null;
	/** Whether to print the javac command line and wait before running it */
	static boolean bDebugMode = false;

	/** Client JAR file name */
	String clientJarFilename = null;

	/**
	 * Cache of loaded classes. Keys are fully qualified class names,
	 * values are java.lang.Class objects
	 */
	Hashtable classCache = new Hashtable();
	/** Class bytes read from the JAR file, until the classes are defined */
	Hashtable byteCache = new Hashtable();
	/** Temporary directory for running javac and rmic/iiop */
	File tmpdir = null;
	/** Temporary buffer for file I/O */
	byte[] buffer = new byte[4096];
	/** Temporary buffer for strings */
	StringBuffer strbuf = new StringBuffer(256);
	/** List of temporary files to remove */
	Vector removals = new Vector();
	/** List of security roles in the deployment descriptor file */
	Vector securityRoles = new Vector();
	/** Whether to keep the generated source files */
	boolean keepGenerated = true;

	/** Whether to use IIOP or JRMP RMI transport */
	static boolean useIiop = false;

	/** Whether the IIOP support files have been extracted to the temporary directory */
	static boolean iiopExtracted = false;

	/** Location of blazix.jar */
	static File blazixPath = null;

	/** Superclass of all remote EJB beans */
	static String rmiBaseClass = "java.rmi.server.UnicastRemoteObject";

	/** EJB finder file name */
	public static final String finderFileName = "EjbFinders.ini";
	/**
	 * Finder definitions for entity beans, keyed by bean name. Each
	 * value maps finder names to vectors of alternating type codes
	 * and strings describing the where clause.
	 */
	HashMap finderStrings = new HashMap();

	/** Output ZIP stream */
	ZipOutputStream outputJarStream = null;
	/** Output JAR file */
	File outputJarFile = null;

	/** Client Output ZIP stream */
	ZipOutputStream clientJarStream = null;
	/** Client output JAR file */
	File clientJarFile = null;

	/** For convenience: argument list of exactly one string object */
	Class stringArg[] = { String.class };

	/** Version of EJB deployment descriptor */
	int ejbVersion = 110;

	/**
	 * Constructor
	 * 
	 * @param errors
	 *            stream to write any error messages to
	 * @param jarFile
	 *            input Jar file
	 * @param jarOutput
	 *            output Jar file
	 * @param tmpdir
	 *            directory for putting temporary files
	 */
	public EjbCompiler(OutputStream errors, String jarFile, String jarOutput, File tmpdir)
		throws IOException
	{
		super();
		this.errors = errors;
		this.jarFile = jarFile;
		this.jarOutput = jarOutput;
		this.tmpdir = tmpdir;
		this.outputJarFile = new File(jarOutput);
		outputJarStream = copyFile(jarFile, outputJarFile);
		zip = new ZipFile(jarFile);
	}

	ZipOutputStream copyFile(String fromJar, File toFile)
		throws IOException
	{
		toFile.delete();
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toFile)));
		ZipFile zip = new ZipFile(fromJar);

		Enumeration e = zip.entries();
		while (e.hasMoreElements()) {
			ZipEntry zipE = (ZipEntry)e.nextElement();
			ZipEntry entry = new ZipEntry(zipE.getName());
			out.putNextEntry(entry);
			InputStream in = zip.getInputStream(zipE);
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			out.closeEntry();
		}

		zip.close();
		return out;
	}

	void addZipEntry(ZipOutputStream out, File toDirectory, String path)
		throws IOException
	{
		ZipEntry zipE = new ZipEntry(path.replace('\\', '/'));
		out.putNextEntry(zipE);
		FileInputStream in = new FileInputStream(new File(toDirectory, path));
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		in.close();
		out.closeEntry();
	}

	// Adds a stub, skeleton or tie class only where rmic made one
	void addStubEntry(ZipOutputStream out, File toDirectory, String path)
		throws IOException
	{
		if (new File(toDirectory, path).exists())
			addZipEntry(out, toDirectory, path);
	}

	/** Closes input/output JAR stream and cleans up temporary files */
	public void close()
		throws IOException
	{
		if (zip != null) {
			zip.close();
			zip = null;
		}
		if (outputJarStream != null) {
			try {
				outputJarStream.close();
				outputJarFile.delete();
				outputJarStream = null;
			}
			catch (Exception e) {
			}
		}
		if (clientJarStream != null) {
			try {
				clientJarStream.close();
				clientJarFile.delete();
			}
			catch (Exception e) {
			}
			clientJarStream = null;
		}
		removeTemps();
	}

	void markRemoval(File f)
	{
		removals.addElement(f);
	}

	void markRemoval(String filename)
	{
		removals.addElement(filename);
	}

	void mkdirsForRemoval(File p)
	{
		if (p != null && !p.exists()) {
			mkdirsForRemoval(p.getParentFile());
			p.mkdirs();
			removals.addElement(p);
		}
	}

	void removeTemps()
	{
		for (int i = removals.size() - 1; i >= 0; i--) {
			Object o = removals.elementAt(i);
			if (o instanceof String) {
				new File((String)o).delete();
			}
			else {
				((File)o).delete();
			}
		}
	}

	/**
	 * Compiles the input JAR file and writes the output JAR file.
	 * Error messages are written to the error stream.
	 * 
	 * @return boolean true if compilation was successful, false if
	 *         an error has occurred that doesn't deserve an exception
	 * @exception ClassNotFoundException
	 *            if a class named in the descriptor is missing
	 */
	public boolean compile()
		throws IOException, ClassNotFoundException
	{
		ZipEntry descriptor = null;
		ZipEntry finderEntry = null;
		// Read all classes into cache and find the XML file
		Enumeration e = zip.entries();
		while (e.hasMoreElements()) {
			ZipEntry entry = (ZipEntry)e.nextElement();
			String entryName = entry.getName();
			if (entryName.endsWith(".class")) {
				loadClassBytes(zip, entry);
			}
			else if (entryName.equalsIgnoreCase("META-INF/ejb-jar.xml")
				|| entryName.equalsIgnoreCase("META-INF\\ejb-jar.xml")
				|| (descriptor == null && entryName.endsWith("META-INF/ejb-jar.xml"))) {
				// Also accept a descriptor below a prefixed directory
				descriptor = entry;
			}
			else if (entryName.equalsIgnoreCase(finderFileName)) {
				finderEntry = entry;
			}
		}
		// Define and resolve all classes
		loadClasses();
		// Now parse the XML file
		if (descriptor == null)
			throw new IOException("META-INF/ejb-jar.xml not found in " + jarFile);

		BufferedInputStream in = new BufferedInputStream(zip.getInputStream(descriptor));
		XmlParser xml = new XmlParser(in);
		XmlElement root = xml.parse();
		in.close();
		if (xml.errorInFile()) {
			throw new IOException("META-INF/ejb-jar.xml line " + xml.getErrorLine() + ": " + xml.getError());
		}
		if (root.eltype != 1 || !root.content.equalsIgnoreCase("ejb-jar")) {
			throw new IOException("META-INF/ejb-jar.xml must have a root tag named \"ejb-jar\"");
		}
		String doctype = xml.getXmlDoctype();
		if (doctype != null) {
			doctype = doctype.toLowerCase();
			if (doctype.indexOf("ejb-jar_2") >= 0)
				ejbVersion = 200;
			else if (doctype.indexOf("ejb-jar_1") >= 0)
				ejbVersion = 110;
			else if (doctype.indexOf("enterprise javabeans 2") >= 0)
				ejbVersion = 200;
			else if (doctype.indexOf("enterprise javabeans 1") >= 0)
				ejbVersion = 110;
		}

		// Read finders and client-jar filename
		InputStream finderStream = null;
		if (finderEntry != null) {
			finderStream = zip.getInputStream(finderEntry);
		}
		else {
			try {
				finderStream = new FileInputStream(finderFileName);
			}
			catch (Exception exx) {
			}
		}
		if (finderStream != null) {
			processFinderFile(finderStream);
			finderStream.close();
		}
		for (XmlElement clientjar = root.sub; clientjar != null; clientjar = clientjar.next) {
			if (clientjar.content.equalsIgnoreCase("ejb-client-jar")) {
				clientJarFilename = clientjar.getIncludedContent();
			}
		}
		if (clientJarFilename != null) {
			this.clientJarFile = new File(clientJarFilename);
			clientJarStream = copyFile(jarFile, clientJarFile);
		}

		// Read security descriptor
		for (XmlElement sub = root.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("assembly-descriptor")) {
				if (!compileDescriptor(sub))
					return false;
			}
		}

		// Read enterprise beans
		for (XmlElement sub = root.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("enterprise-beans")) {
				if (!compileBeans(sub))
					return false;
			}
		}
		if (outputJarStream != null) {
			outputJarStream.close();
			outputJarStream = null;
			outputJarFile = null;
		}
		if (clientJarStream != null) {
			clientJarStream.close();
			clientJarStream = null;
			clientJarFile = null;
		}
		return true;
	}

	void loadClassBytes(ZipFile container, ZipEntry entry)
		throws IOException
	{
		InputStream entryStream = container.getInputStream(entry);
		int len = (int)entry.getSize();
		byte b[] = null;
		if (len == -1) {
			// Read dynamically
			ByteArrayOutputStream bb = new ByteArrayOutputStream();
			for (;;) {
				int n = entryStream.read();
				if (n == -1)
					break;
				bb.write(n);
			}
			b = bb.toByteArray();
		}
		else {
			b = new byte[len];
			int offset = 0;
			while (len > 0) {
				int n = entryStream.read(b, offset, len);
				offset += n;
				len -= n;
			}
		}
		entryStream.close();
		String classname = entry.getName();
		classname = classname.substring(0, classname.length() - 6).replace('/', '.');
		byteCache.put(classname, b);
		// Also write the class bytes to the temporary directory, which
		// is on the class path of javac and rmic
		StringBuffer sb = new StringBuffer(classname);
		int dotPos = -1;
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '.') {
				dotPos = i;
				sb.setCharAt(i, '/');
			}
		}
		// Get temp directory; create it if necessary
		File dir = tmpdir;
		String path;
		if (dotPos != -1) {
			dir = new File(tmpdir, sb.substring(0, dotPos));
			path = sb.substring(dotPos + 1);
		}
		else
			path = sb.toString();
		path += ".class";
		mkdirsForRemoval(dir);
		File classFile = new File(dir, path);
		markRemoval(classFile);
		FileOutputStream out = new FileOutputStream(classFile);
		out.write(b);
		out.close();
	}

	// Defines all class bytes read from the JAR file and resolves the classes
	void loadClasses()
	{
		Enumeration e = byteCache.elements();
		while (e.hasMoreElements()) {
			byte b[] = (byte[])e.nextElement();
			Class c = defineClass(null, b, 0, b.length);
			if (c == null)
				throw new ClassFormatError();
			String key = c.getName();
			// Keep the first definition of a duplicate class
			if (classCache.get(key) == null) {
				classCache.put(key, c);
			}
		}
		byteCache = null;
		Enumeration ee = classCache.elements();
		while (ee.hasMoreElements()) {
			Class c = (Class)ee.nextElement();
			resolveClass(c);
		}
	}

	void processFinderFile(InputStream findIn)
		throws IOException
	{
		BufferedReader inf = new BufferedReader(new InputStreamReader(findIn));
		String line;
		String beanName = null;
		HashMap beanFinders = null;
		while ((line = inf.readLine()) != null) {
			// Handle line continuations
			line = line.trim();
			while (line.endsWith("-")) {
				String nextLine = inf.readLine();
				if (nextLine == null)
					break;
				line = line.substring(0, line.length() - 1).trim() + nextLine.trim();
			}
			if (line.length() == 0 || line.charAt(0) == ';')
				continue;
			int i = line.indexOf(':');
			if (i == -1) {
				System.out.println("Ill-formed finder line: \"" + line + "\", mising ':'");
				continue;
			}
			try {
				String keyword = line.substring(0, i).trim();
				String value = line.substring(i + 1).trim();
				if (keyword.equalsIgnoreCase("EntityBean")) {
					beanName = value;
					beanFinders = null;
				}
				else if (keyword.startsWith("find")) {
					if (beanName == null) {
						System.out.println("EjbFinders.ini error: EntityBean name not yet specified: \"" + line + "\"");
						continue;
					}
					Vector parsedFind = parseFinderString(value);
					if (parsedFind != null) {
						if (beanFinders == null) {
							beanFinders = new HashMap();
							finderStrings.put(beanName, beanFinders);
						}
						beanFinders.put(keyword, parsedFind);
					}
				}
				else {
					System.out.println("Bad EjbFinders.ini line: " + line);
				}
			}
			catch (Exception e) {
				System.out.println("Ill-formed EjbFinders.ini line: \"" + line + "\"");
			}
		}
	}

	// Parses the where-clause of a finder. A "^n" refers to the nth
	// finder parameter, "^field_name" or "^[field name]" to a field,
	// and "^^" stands for a literal '^'
	Vector parseFinderString(String find)
	{
		Vector finderVector = new Vector();
		if (find.equalsIgnoreCase("all")) {
			finderVector.addElement("A");
			finderVector.addElement("A");
			return finderVector;
		}
		StringBuffer currentString = new StringBuffer();
		int pos = 0;
		while (pos < find.length()) {
			char b = find.charAt(pos++);
			if (b == '^' && pos < find.length()) {
				b = find.charAt(pos++);
				if (b == '^') {
					currentString.append(b);
					continue;
				}
				if (currentString.length() > 0) {
					// Flush the literal text so far
					finderVector.addElement("L");
					finderVector.addElement(currentString.toString());
					currentString.setLength(0);
				}
				// Start special char processing
				if (Character.isDigit(b)) {
					// Start collecting digits
					currentString.append(b);
					while (pos < find.length()) {
						b = find.charAt(pos);
						if (!Character.isDigit(b))
							break;
						currentString.append(find.charAt(pos++));
					}
					finderVector.addElement("P"); // Parameter
					finderVector.addElement(currentString.toString());
					currentString.setLength(0);
					continue;
				}
				else if (b == '[' && pos < find.length()) {
					// Collect field name up to the closing bracket
					currentString.append(find.charAt(pos++));
					while (pos < find.length()) {
						b = find.charAt(pos++);
						if (b == ']')
							break;
						currentString.append(b);
					}
				}
				else {
					// Field name with only alphanumerics or underscores
					currentString.append(b);
					while (pos < find.length()) {
						b = find.charAt(pos);
						if (!Character.isLetterOrDigit(b) && b != '_')
							break;
						currentString.append(find.charAt(pos++));
					}
				}
				finderVector.addElement("F"); // field name
				finderVector.addElement(currentString.toString());
				currentString.setLength(0);
			}
			else {
				currentString.append(b);
			}
		}
		if (currentString.length() > 0) {
			// Flush the remaining literal text
			finderVector.addElement("L");
			finderVector.addElement(currentString.toString());
		}
		return finderVector;
	}

	boolean compileBeans(XmlElement enterpriseBeans)
		throws IOException, ClassNotFoundException
	{
		boolean mightSurvive = true;
		Vector jarBeans = new Vector();
		for (XmlElement sub = enterpriseBeans.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("session"))
				mightSurvive = compileSessionBean(sub, jarBeans) && mightSurvive;
			else if (sub.content.equalsIgnoreCase("entity"))
				mightSurvive = compileEntityBean(sub, jarBeans) && mightSurvive;
			if (!mightSurvive) {
				// Not savable, stop to avoid cascade
				System.out.println("Compilation errors, aborting compilation");
				return false;
			}
		}
		if (mightSurvive) {
			// Compile each bean and add it to the output jar
			for (int i = 0; i < jarBeans.size(); i++) {
				String ejbName = (String)jarBeans.elementAt(i++);
				EjbGenerator gens[] = (EjbGenerator[])jarBeans.elementAt(i);
				if (compileAndAddToJar(ejbName, gens) != 0)
					return false;
			}
		}
		return mightSurvive;
	}

	// Returns the content of the first child of an XmlElement
	String getContent(XmlElement xe)
	{
		xe = xe.sub;
		if (xe == null)
			return null;
		return xe.content;
	}

	// Adds an env-entry from given XML tree, reporting on any errors
	boolean addEnvEntry(PrintWriter errorWriter, XmlElement env, 
		Hashtable envClassNames, Hashtable envValues)
	{
		String strName = null;
		String strClassName = null;
		String strValue = null;
		for (XmlElement sub = env.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("env-entry-name"))
				strName = getContent(sub);
			else if (sub.content.equalsIgnoreCase("env-entry-type"))
				strClassName = getContent(sub);
			else if (sub.content.equalsIgnoreCase("env-entry-value"))
				strValue = getContent(sub);
		}
		if (strName == null) {
			errorWriter.println("Error: env-entry with missing env-entry-name");
			return false;
		}
		if (strClassName == null) {
			errorWriter.println("Error: env-entry with missing env-entry-type: \"" + strName + "\"");
			return false;
		}
		
		if (strValue == null) {
			errorWriter.println("Error: env-entry with missing env-entry-value: \"" + strName + "\"");
			return false;
		}
		if (envClassNames.get(strName) != null || envValues.get(strName) != null) {
			errorWriter.println("Error: Duplicate env-entry name \"" + strName + "\"");
			return false;
		}

		// Make sure string constructor is OK
		if (!strClassName.equals("String") && !strClassName.equals("Boolean")
			&& !strClassName.equals("Integer") 
			&& !strClassName.equals("Double")
			&& !strClassName.equals("Byte")
			&& !strClassName.equals("Short")
			&& !strClassName.equals("Long")
			&& !strClassName.equals("Float")) {
			try {
				loadClass(strClassName).getConstructor(stringArg);
			}
			catch (ClassNotFoundException cnfe) {
				errorWriter.println("Error: Unknown env-entry-type class name \"" + strClassName + "\"");
				return false;
			}
			catch (NoSuchMethodException nsme) {
				errorWriter.println("Error: Class \"" + strClassName + "\" does not have a constructor with a single String argument");
				return false;
			}
			catch (SecurityException se) {
				errorWriter.println("Error: Class \"" + strClassName + "\" does not have a public constructor with a single String argument");
				return false;
			}
		}
		envClassNames.put(strName, strClassName);
		envValues.put(strName, strValue);
		return true;
	}

	// Adds an ejb-ref from given XML tree, reporting on any errors
	// Elements of "refs" are created by this method
	boolean addEjbRef(PrintWriter errorWriter, XmlElement env, Hashtable refs)
	{
		String strName = null;
		String strType = null;
		String strHome = null;
		String strRemote = null;
		String strLink = null;
		for (XmlElement sub = env.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("ejb-ref-name"))
				strName = getContent(sub);
			else if (sub.content.equalsIgnoreCase("ejb-ref-type"))
				strType = getContent(sub);
			else if (sub.content.equalsIgnoreCase("home"))
				strHome = getContent(sub);
			else if (sub.content.equalsIgnoreCase("remote"))
				strRemote = getContent(sub);
			else if (sub.content.equalsIgnoreCase("ejb-link"))
				strLink = getContent(sub);
		}
		if (strName == null) {
			errorWriter.println("Error: ejb-ref with missing ejb-ref-name");
			return false;
		}
		if (strType == null) {
			errorWriter.println("Error: ejb-ref with missing ejb-ref-type: \"" + strName + "\"");
			return false;
		}
		if (!strType.equalsIgnoreCase("Entity") && !strType.equalsIgnoreCase("Session")) {
			errorWriter.println("Error: ejb-ref-type must be \"Entity\" or \"Session\": \"" + strName + "\"");
			return false;
		}
		if (strHome == null) {
			errorWriter.println("Error: ejb-ref with missing home class: \"" + strName + "\"");
			return false;
		}
		if (strRemote == null) {
			errorWriter.println("Error: ejb-ref with missing remote class: \"" + strName + "\"");
			return false;
		}
		if (refs.get(strName) != null) {
			errorWriter.println("Error: Duplicate ejb-ref name \"" + strName + "\"");
			return false;
		}
		refs.put(strName, new String[] { strHome, strRemote, strType });
		return true;
	}

	// Adds a resource-ref from given XML tree, reporting on any errors
	// Elements of "refs" are added by this method
	boolean addResourceRef(PrintWriter errorWriter, XmlElement env, Hashtable refs)
	{
		String strName = null;
		String strType = null;
		String strAuth = null;
		for (XmlElement sub = env.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("res-ref-name"))
				strName = getContent(sub);
			else if (sub.content.equalsIgnoreCase("res-type"))
				strType = getContent(sub);
			else if (sub.content.equalsIgnoreCase("res-auth"))
				strAuth = getContent(sub);
		}
		if (strName == null) {
			errorWriter.println("Error: resource-ref with missing res-ref-name");
			return false;
		}
		if (strType == null) {
			errorWriter.println("Error: resource-ref with missing res-type: \"" + strName + "\"");
			return false;
		}
		if (strAuth == null) {
			errorWriter.println("Error: resource-ref with missing res-auth: \"" + strName + "\"");
			return false;
		}
		if (refs.get(strName) != null) {
			errorWriter.println("Error: Duplicate resource-ref name \"" + strName + "\"");
			return false;
		}
		refs.put(strName, new String[] { strType, strAuth });
		return true;
	}

	boolean compileSessionBean(XmlElement session, Vector beansForJar)
		throws IOException, ClassNotFoundException
	{
		String home = null;
		String remote = null;
		String ejbClass = null;
		String ejbName = null;
		String sessionType = "Stateful"; // Default
		boolean mightSurvive = true;
		String bean_transType = "Bean";

		// Define default place to write errors
		PrintWriter errorWriter = new PrintWriter(errors);

		// Keys of environment variable/EJB references are tags
		Hashtable envClassNames = new Hashtable();
		Hashtable envValues = new Hashtable();
		Hashtable envRefs = new Hashtable();
		Hashtable resourceRefs = new Hashtable();

		for (XmlElement sub = session.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("ejb-name")) {
				ejbName = getContent(sub);
				System.out.print("Processing Session bean \"");
				System.out.print(ejbName);
				System.out.println("\"");
			}
			else if (sub.content.equalsIgnoreCase("home")) {
				home = getContent(sub);
			}
			else if (sub.content.equalsIgnoreCase("remote")) {
				remote = getContent(sub);
			}
			else if (sub.content.equalsIgnoreCase("ejb-class")) {
				ejbClass = getContent(sub);
			}
			else if (sub.content.equalsIgnoreCase("session-type")) {
				sessionType = getContent(sub);
			}
			else if (sub.content.equalsIgnoreCase("env-entry")) {
				if (!addEnvEntry(errorWriter, sub, envClassNames, envValues))
					mightSurvive = false;
			}
			else if (sub.content.equalsIgnoreCase("ejb-ref")) {
				if (!addEjbRef(errorWriter, sub, envRefs))
					mightSurvive = false;
			}
			else if (sub.content.equalsIgnoreCase("resource-ref")) {
				if (!addResourceRef(errorWriter, sub, resourceRefs))
					mightSurvive = false;
			}
			else if (sub.content.equalsIgnoreCase("transaction-type")) {
				bean_transType = getContent(sub);
			}
		}
		// Get computed compiler attributes
		Class homeClass = getLocalClass(home);
		Class remoteClass = getLocalClass(remote);
		Class implClass = getLocalClass(ejbClass);
		EjbGenerator genRemote = new EjbGenerator(remoteClass, tmpdir);

		boolean stateful = sessionType.equalsIgnoreCase("Stateful");
		boolean beanManaged = bean_transType.equalsIgnoreCase("Bean");
		SessionBeanGenerator genImpl = new SessionBeanGenerator(implClass, tmpdir,
			genRemote, stateful, false);
		SessionHomeGenerator genHome = new SessionHomeGenerator(homeClass, tmpdir,
			genRemote, genImpl, stateful);
		genHome.setEnvVars(envClassNames, envValues, envRefs, resourceRefs);
		genImpl.setHome(genHome);
		genImpl.setBeanManaged(beanManaged);
		genImpl.setEjbName(ejbName);
		genHome.setEjbName(ejbName);

		// Make sure all required methods are implemented correctly
		System.out.println("  Validating bean classes");
		if (!genHome.validateInterface(errorWriter))
			mightSurvive = false;
		if (!genImpl.validateInterface(errorWriter))
			mightSurvive = false;
		if (!mightSurvive)
			errorWriter.flush();
		if (mightSurvive) {
			System.out.println("  Generating bean support classes");
			// At this point, the implementation classes and home classes
			// (i.e., user-supplied code) has been given the OK. We need to
			// write the EJB-required classes: wrapper and remote interfaces
			genHome.generateInterface();
			genHome.generateWrapper();
			genImpl.generateInterface();
			genImpl.generateWrapper();
			if (!keepGenerated) {
				markRemoval(genHome.getImplFilePath());
				markRemoval(genHome.getWrapperFilePath());
				markRemoval(genImpl.getImplFilePath());
				markRemoval(genImpl.getWrapperFilePath());
			}
			// Now, everything should work. However, if they don't, we
			// won't know until much later when all classes are compiled.
			beansForJar.addElement(ejbName);
			beansForJar.addElement(new EjbGenerator[] { genImpl, genHome });
		}
		return mightSurvive;
	}

	XmlElement findSubField(XmlElement root, String fieldName)
	{
		for (XmlElement sub = root.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase(fieldName))
				return sub;
		}
		return null;
	}

	boolean isPrimitiveVersionOf(Class primitiveClass, Class objClass) {
		if (primitiveClass == Integer.TYPE) 
			return objClass == Integer.class;
		
		if (primitiveClass == Long.TYPE)
			return objClass == Long.class;
		
		if (primitiveClass == Short.TYPE)
			return objClass == Short.class;
		
		if (primitiveClass == Boolean.TYPE)
			return objClass == Boolean.class;
		
		if (primitiveClass == Float.TYPE)
			return objClass == Float.class;
		
		if (primitiveClass == Double.TYPE)
			return objClass == Double.class;
		
		if (primitiveClass == Character.TYPE)
			return objClass == Character.class;
		
		if (primitiveClass == Byte.TYPE)
			return objClass == Byte.class;
			
		return false;
	}

	boolean compileEntityBean(XmlElement ent, Vector beansForJar)
		throws IOException, ClassNotFoundException
	{
		int localCount = 0;
		String home = null;
		String remote = null;
		String localHome = null;
		String local = null;
		String ejbClass = null;
		String ejbName = null;
		String persistence = "Container";
		String primKey = null;
		String reentrant = "True"; // Default is reentrant
		boolean mightSurvive = true;

		// Name of the single primary key field, if given
		String primKeyField = null;

		// CMP version and container-managed field names
		int cmpVersion = 110;
		Vector cmpVector = null;

		// Default place to write errors
		PrintWriter errorWriter = new PrintWriter(errors);

		// Field generators for this Entity Bean
		FieldGenerator fieldGens[] = null;
		FieldGenerator primKeyGens[] = null;

		// Keys of environment variable/EJB references are tags
		Hashtable envClassNames = new Hashtable();
		Hashtable envValues = new Hashtable();
		Hashtable envRefs = new Hashtable();
		Hashtable resourceRefs = new Hashtable();

		for (XmlElement sub = ent.sub; sub != null; sub = sub.next) {
			String tag = sub.content;
			if (tag.equalsIgnoreCase("ejb-name")) {
				ejbName = getContent(sub);
				System.out.print("Processing Entity bean \"");
				System.out.print(ejbName);
				System.out.println("\"");
			}
			else if (tag.equalsIgnoreCase("home"))
				home = getContent(sub);
			else if (tag.equalsIgnoreCase("remote"))
				remote = getContent(sub);
			else if (tag.equalsIgnoreCase("local-home"))
				localHome = getContent(sub);
			else if (tag.equalsIgnoreCase("local"))
				local = getContent(sub);
			else if (tag.equalsIgnoreCase("ejb-class"))
				ejbClass = getContent(sub);
			else if (tag.equalsIgnoreCase("persistence-type"))
				persistence = getContent(sub);
			else if (tag.equalsIgnoreCase("prim-key-class"))
				primKey = getContent(sub);
			else if (tag.equalsIgnoreCase("reentrant"))
				reentrant = getContent(sub);
			else if (tag.equalsIgnoreCase("cmp-version")) {
				String version = getContent(sub);
				if (version.startsWith("1.")) {
					cmpVersion = 110;
				}
				else if (version.startsWith("2."))
					cmpVersion = 200;
			}
			else if (tag.equalsIgnoreCase("cmp-field")) {
				XmlElement field = findSubField(sub, "field-name");
				if (field != null) {
					String fieldName = getContent(field);
					if (cmpVector == null)
						cmpVector = new Vector();
					cmpVector.addElement(fieldName);
				}
			}
			else if (tag.equalsIgnoreCase("primkey-field")) {
				primKeyField = getContent(sub);
			}
			else if (tag.equalsIgnoreCase("env-entry")) {
				if (!addEnvEntry(errorWriter, sub, envClassNames, envValues))
					mightSurvive = false;
			}
			else if (tag.equalsIgnoreCase("ejb-ref")) {
				if (!addEjbRef(errorWriter, sub, envRefs))
					mightSurvive = false;
			}
			else if (tag.equalsIgnoreCase("resource-ref")) {
				if (!addResourceRef(errorWriter, sub, resourceRefs))
					mightSurvive = false;
			}
		}
		if (ejbVersion >= 200 && cmpVersion >= 200) {
			// Either the remote or the local interfaces must be given;
			// the remote ones are used if both are
			boolean haveRemote = (home != null && remote != null);
			boolean haveLocal = (localHome != null && local != null);
			if (!haveRemote) {
				if (!haveLocal) {
					errorWriter.println("Either both \"Remote\" and \"Home\" classes, or \"Local\" or \"Local-Home\" classes must " 
						+ " be specified in entity beans.");
					errorWriter.flush();
					return false;
				}
				localCount = 1;
			}
		}
		else {
			if (home == null || remote == null) {
				errorWriter.println("Both \"Remote\" and \"Home\" classes must be specified in EJB 1.1 entity beans.");
				errorWriter.flush();
				return false;
			}
		}
		// Get computed compiler attributes
		Class homeClass;
		Class remoteClass;
		if (localCount != 0) {
			homeClass = getLocalClass(localHome);
			remoteClass = getLocalClass(local);
		}
		else {
			homeClass = getLocalClass(home);
			remoteClass = getLocalClass(remote);
		}
		Class implClass = getLocalClass(ejbClass);
		Class pkClass = null;
		if (primKey != null)
			pkClass = loadClass(primKey, true);

		EjbGenerator genRemote = new EjbGenerator(remoteClass, tmpdir);

		EjbGenerator genPrimKey = new EjbGenerator(pkClass, tmpdir);

		boolean reent = reentrant.equalsIgnoreCase("True");

		// Find the finders for this bean
		HashMap beanFinders = (HashMap)finderStrings.get(ejbName);
		if (beanFinders == null)
			beanFinders = new HashMap();

		EntityBeanGenerator genImpl = new EntityBeanGenerator(implClass, tmpdir,
			genRemote, genPrimKey, beanFinders, reent);
		EntityHomeGenerator genHome = new EntityHomeGenerator(homeClass, tmpdir,
			genRemote, genImpl, genPrimKey, beanFinders);
		genHome.setEnvVars(envClassNames, envValues, envRefs, resourceRefs);
		genImpl.setHome(genHome);
		genImpl.setEjbName(ejbName);
		genHome.setEjbName(ejbName);
		boolean cmpbean = persistence.equalsIgnoreCase("Container");
		boolean singleField = false; // Whether a single primkey-field is given

		if (cmpbean) {
			// Create our own array of field generators...
			if (cmpVector != null) {
				fieldGens = new FieldGenerator[cmpVector.size()];
				for (int i = 0; i < fieldGens.length; i++) {
					fieldGens[i] = new FieldGenerator((String)cmpVector.elementAt(i), implClass);
					String err_msg = fieldGens[i].validateField();
					if (err_msg != null) {
						// Fatal error
						errorWriter.println(err_msg);
						mightSurvive = false;
					}
				}
			}
			else {
				errorWriter.println("Error: Container-managed fields have not been specified in the ejb-jar.xml file");
				mightSurvive = false;
			}
		}
		if (pkClass == null) {
			errorWriter.println("Error: The primary key class has not been specified in the ejb-jar.xml");
			mightSurvive = false;
		}
		else if (primKeyField == null) {
			Field pkf[] = pkClass.getFields();
			primKeyGens = new FieldGenerator[pkf.length];
			for (int f = 0; f < pkf.length; f++)
				primKeyGens[f] = new FieldGenerator(pkf[f].getName(), implClass);
		}
		else {
			primKeyGens = new FieldGenerator[1];
			primKeyGens[0] = new FieldGenerator(primKeyField, implClass);
			if (primKeyGens[0].validateField() != null) {
				errorWriter.println("Error: The primary key class has not been specified in the ejb-jar.xml");
				mightSurvive = false;
			}
			singleField = true;
		}
		if (primKeyGens != null) {
			// Validate the key fields and mark them as keys
			for (int i = 0; i < primKeyGens.length; i++) {
				String error = primKeyGens[i].validateField();
				primKeyGens[i].setKeyField(true);
				if (error != null) {
					errorWriter.println(error);
					mightSurvive = false;
				}
			}
		}
		if (primKeyGens != null) {
			// With container-managed persistence, every key field must
			// also be listed as a CMP field
			if (cmpbean) {
				for (int i = 0; i < primKeyGens.length; i++) {
					String name = primKeyGens[i].getName();
					boolean foundIt = false;
					// Search for field name in CMP list
					if (fieldGens != null) {
						for (int j = 0; j < fieldGens.length; j++) {
							if (name.equals(fieldGens[j].getName())) {
								foundIt = true;
								fieldGens[j].setKeyField(true);
								break;
							}
						}
					}
					if (!foundIt) {
						errorWriter.println("Key field \"" + name + "\" is not listed as a CMP field");
						mightSurvive = false;
					}
				}
			}
			// A single primkey-field must be of the primary key class,
			// or of the primitive type it wraps
			if (singleField) {
				if (primKeyGens[0].getClassObject() != pkClass
					&& !isPrimitiveVersionOf(primKeyGens[0].getClassObject(), pkClass)) {
					errorWriter.println("Error: Primary key field \"" + primKeyField
						+ "\" is not of primary key class \"" + pkClass.getName() + "\"");
					mightSurvive = false;
				}
			}
		}
		genHome.setPersistence(cmpbean, fieldGens, primKeyGens, singleField);
		genImpl.setPersistence(cmpbean, fieldGens, primKeyGens, singleField);
		// Make sure all required methods are implemented correctly
		System.out.println("  Validating bean classes");
		if (!genHome.validateInterface(errorWriter))
			mightSurvive = false;
		if (!genImpl.validateInterface(errorWriter))
			mightSurvive = false;
		errorWriter.flush();
		if (mightSurvive) {
			System.out.println("  Generating bean support classes");
			// At this point, the implementation classes and home classes
			// (i.e., user-supplied code) has been given the OK. We need
			// to write the EJB-required classes: wrapper and remote interfaces
			genHome.generateInterface();
			genHome.generateWrapper();
			genImpl.generateInterface();
			genImpl.generateWrapper();
			if (!keepGenerated) {
				markRemoval(genHome.getImplFilePath());
				markRemoval(genHome.getWrapperFilePath());
				markRemoval(genImpl.getImplFilePath());
				markRemoval(genImpl.getWrapperFilePath());
			}
			// Now, everything should work. However, if they don't, we
			// won't know until much later when all classes are
			// compiled.
			beansForJar.addElement(ejbName);
			beansForJar.addElement(new EjbGenerator[] {
				genImpl, genHome });
		}
		return mightSurvive;
	}

	/**
	 * Collects the method name, parameters and interface of a method
	 * tag and passes them to AssemblyLocator.getAttributes. Returns null
	 * if no ejb-name is given.
	 * 
	 * @param rootName
	 *            name of the enclosing tag
	 * @param methodXml
	 *            method tag to locate attributes
	 */
	Vector getMethodAttributes(String rootName, XmlElement methodXml)
	{
		Vector elements = new Vector();
		String bean = null;
		String intf = null;
		elements.addElement(null);
		for (XmlElement sub = methodXml.sub; sub != null; sub = sub.next) {
			String field = sub.content;
			if (field.equalsIgnoreCase("ejb-name"))
				bean = getContent(sub);
			else if (field.equalsIgnoreCase("method-name"))
				elements.addElement(getContent(sub));
			else if (field.equalsIgnoreCase("method-params")) {
				// The parameter types pick one overload; an empty list picks the one without any
				Vector params = new Vector();
				for (XmlElement param = sub.sub; param != null; param = param.next) {
					if (param.content.equalsIgnoreCase("method-param"))
						params.addElement(getContent(param));
				}
				String types[] = new String[params.size()];
				params.copyInto(types);
				elements.addElement(types);
			}
			else if (field.equalsIgnoreCase("method-intf"))
				intf = getContent(sub);
		}
		if (intf != null)
			elements.setElementAt(intf, 0);
		if (bean == null)
			return null;
		else
			return AssemblyLocator.getAttributes(rootName, bean, elements);
	}

	void processMethodPermission(XmlElement method_perm)
	{
		Vector vectors = new Vector();
		String method_role_name = null;
		for (XmlElement sub = method_perm.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("method"))
				vectors.addElement(getMethodAttributes("method-permission", sub));
			else if (sub.content.equalsIgnoreCase("role-name"))
				method_role_name = getContent(sub);
		}
		if (method_role_name == null) {
			System.out.println("Error: \"role-name\" not specified in \"method-permission\" tag");
			return;
		}
		if (vectors.size() == 0) {
			System.out.println("Error: \"method\"s not specified in \"method-permission\" tag");
			return;
		}
		// We have all vectors, add these role names to them
		for (int i = 0; i < vectors.size(); i++) {
			Vector v = (Vector)vectors.elementAt(i);
			if (v != null)
				v.addElement(method_role_name);
		}
	}

	void processContainerTransaction(XmlElement cont_trans)
	{
		Vector vectors = new Vector();
		String trans = null;
		for (XmlElement sub = cont_trans.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("method"))
				vectors.addElement(getMethodAttributes("container-transaction", sub));
			else if (sub.content.equalsIgnoreCase("trans-attribute"))
				trans = getContent(sub);
		}
		if (vectors.size() == 0) {
			System.out.println("Error: \"method\" tag not found in \"container-transaction\"");
			return;
		}
		if (trans == null) {
			System.out.println("Error: \"trans-attribute\" tag not found in \"container-transaction\"");
			return;
		}
		if (!trans.equalsIgnoreCase("NotSupported") && !trans.equalsIgnoreCase("Required")
			&& !trans.equalsIgnoreCase("Supports")
			&& !trans.equalsIgnoreCase("RequiresNew") && !trans.equalsIgnoreCase("Mandatory")
			&& !trans.equalsIgnoreCase("Never")) {
			System.out.println("Error: Transaction type \"" + trans
				+ "\" is unknown, must be \"NotSupported\", \"Required\", \"Supports\", \"RequiresNew\", \"Mandatory\" or \"Never\"");
			return;
		}
		// Add the transType parameter to each given method vector
		for (int i = 0; i < vectors.size(); i++) {
			Vector v = (Vector)vectors.elementAt(i);
			if (v != null)
				v.addElement(trans);
		}
	}

	boolean compileDescriptor(XmlElement xml)
		throws IOException
	{
		for (XmlElement sub = xml.sub; sub != null; sub = sub.next) {
			if (sub.content.equalsIgnoreCase("security-role")) {
				for (XmlElement xkid = sub.sub; xkid != null; xkid = xkid.next) {
					if (xkid.content.equalsIgnoreCase("role-name")) {
						securityRoles.addElement(getContent(xkid));
						break;
					}
				}
			}
			else if (sub.content.equalsIgnoreCase("method-permission")) {
				processMethodPermission(sub);
			}
			else if (sub.content.equalsIgnoreCase("container-transaction")) {
				processContainerTransaction(sub);
			}
		}
		return true;
	}

	/**
	 * Loads a class from the jar file
	 * 
	 * @param jarEntry
	 *            JAR entry according to full qualified name
	 */
	Class loadJarClass(ZipEntry jarEntry)
		throws IOException
	{
		String classname = jarEntry.getName();
		if (classname.endsWith(".class")) {
			classname = classname.substring(0, classname.length() - 6).replace('/', '.');
			Class c = (Class)classCache.get(classname);
			if (c != null)
				return c;
		}
		InputStream entryStream = zip.getInputStream(jarEntry);
		int len = (int)jarEntry.getSize();
		byte b[] = null;
		if (len == -1) {
			// Read dynamically
			ByteArrayOutputStream bb = new ByteArrayOutputStream();
			for (;;) {
				int n = entryStream.read();
				if (n == -1)
					break;
				bb.write(n);
			}
			b = bb.toByteArray();
		}
		else {
			b = new byte[len];
			int offset = 0;
			while (len > 0) {
				int n = entryStream.read(b, offset, len);
				offset += n;
				len -= n;
			}
		}
		entryStream.close();
		Class c = defineClass(null, b, 0, b.length);
		if (c == null)
			throw new ClassFormatError();
		String newName = c.getName();
		Class oldClass = (Class)classCache.get(newName);
		if (oldClass != null) {
			// Keep the class already defined under this name
			c = oldClass;
		}
		else {
			classCache.put(newName, c);
			resolveClass(c);
			// Also write the class bytes to the temporary directory, which
			// is on the class path of javac and rmic
			StringBuffer sb = new StringBuffer(newName);
			int dotPos = -1;
			for (int i = 0; i < sb.length(); i++) {
				if (sb.charAt(i) == '.') {
					dotPos = i;
					sb.setCharAt(i, '/');
				}
			}
			// Get temp directory; create it if necessary
			File dir = tmpdir;
			String path;
			if (dotPos != -1) {
				dir = new File(tmpdir, sb.substring(0, dotPos));
				path = sb.substring(dotPos + 1);
			}
			else
				path = sb.toString();
			path += ".class";
			mkdirsForRemoval(dir);
			File classFile = new File(dir, path);
			markRemoval(classFile);
			FileOutputStream out = new FileOutputStream(classFile);
			out.write(b);
			out.close();
		}
		return c;
	}

	/**
	 * Returns a class that was defined from the input JAR file
	 * 
	 * @param className
	 *            Fully qualified Java class name
	 * @exception ClassNotFoundException
	 *            If the class name does not exist in the JAR file
	 */
	public Class getLocalClass(String className)
		throws ClassNotFoundException
	{
		Class c = (Class)classCache.get(className);
		if (c == null)
			throw new ClassNotFoundException("Class \"" + className + "\" not found in " + jarFile);
		return c;
	}

	/**
	 * Loads class, whether local to JAR file or not
	 * 
	 * @param className
	 *            Fully qualified Java class name
	 * @param resolve
	 *            Whether to link the class
	 */
	public Class loadClass(String className, boolean resolve)
		throws ClassNotFoundException
	{
		Class c = (Class)classCache.get(className);
		if (c == null && byteCache != null) {
			// Try to find class data as bytes inside the JAR file
			byte b[] = (byte[])byteCache.get(className);
			if (b != null) {
				c = defineClass(null, b, 0, b.length);
				if (!className.equals(c.getName()))
					c = null;
				else {
					classCache.put(className, c);
					byteCache.remove(className); // Don't waste mem.
					if (byteCache.isEmpty())
						byteCache = null;
				}
			}
		}
		// Try to find the class in the system loader if it's not local
		// to the JAR file
		if (c == null)
			c = findSystemClass(className);
		if (c != null)
			classCache.put(className, c);
		if (resolve)
			resolveClass(c);
		return c;
	}

	String makePath(String dottedClassName)
	{
		strbuf.setLength(0);
		strbuf.append(dottedClassName);
		for (int i = 0; i < strbuf.length(); i++) {
			if (strbuf.charAt(i) == '.')
				strbuf.setCharAt(i, '/');
		}
		return strbuf.toString();
	}

	/**
	 * Compiles a bean and adds all the classes to the output jar
	 * 
	 * @param ejbName
	 *            Name of EJB bean
	 * @param compilUnits
	 *            Array of 2 generators: first is EJB bean file generator,
	 *            second is the home generator
	 */
	public int compileAndAddToJar(String ejbName, EjbGenerator compilUnits[])
		throws IOException
	{
		System.out.println(ejbName + ": Compiling classes with javac");
		// Mark the class files javac will produce for removal
		for (int i = 0; i < compilUnits.length; i++) {
			markRemoval(new File(tmpdir, compilUnits[i].getRelativeImplClassFilePath()));
			markRemoval(new File(tmpdir, compilUnits[i].getRelativeWrapperClassFilePath()));
		}
		String cmdArgs[] = new String[5 + 2 * compilUnits.length];
		int nextArg = 0;
		cmdArgs[nextArg++] = "javac";
		// Put the temporary directory on the class path
		cmdArgs[nextArg++] = "-classpath";
		cmdArgs[nextArg++] = 
			tmpdir.getAbsolutePath() + System.getProperty("path.separator") + 
			System.getProperty("java.class.path");
		cmdArgs[nextArg++] = "-d";
		cmdArgs[nextArg++] = tmpdir.getAbsolutePath();
		for (int i = 0; i < compilUnits.length; i++) {
			cmdArgs[nextArg++] = compilUnits[i].getImplFilePath();
			cmdArgs[nextArg++] = compilUnits[i].getWrapperFilePath();
		}
		if (bDebugMode) {
			for (int k = 0; k < nextArg; k++) {
				if (cmdArgs[k].indexOf(' ') >= 0) {
					System.out.print('\"');
					System.out.print(cmdArgs[k]);
					System.out.print('\"');
				}
				else
					System.out.print(cmdArgs[k]);
				System.out.print(' ');
			}
			System.out.println();
			System.out.print("[Press ENTER to continue]");
			try {
				while (true) {
					int n = System.in.read();
					if (n == '\n' || n == -1)
						break;
				}
			}
			catch(IOException ioe) {
			}
		}
		Process process = Runtime.getRuntime().exec(cmdArgs);
		BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		strbuf.setLength(0);
		String line;
		while ((line = err.readLine()) != null) {
			strbuf.append(line);
			strbuf.append("\r\n");
		}
		err.close();
		int errval = -1;
		try {
			errval = process.waitFor();
		}
		catch (InterruptedException e) {
		}
		if (errval != 0) {
			errors.write(strbuf.toString().getBytes());
			return errval == 0 ? -1 : errval;
		}
		// JRMP stubs are made at run time, so rmic (gone since Java 15) runs for IIOP only
		if (useIiop)
			System.out.println(ejbName + ": Generating RMI classes");

		// Extract IIOP-specific files
		if (useIiop && !iiopExtracted) {
			try {
				IiopSetup.extractFiles(blazixPath, tmpdir);
				iiopExtracted = true;
			}
			catch (Exception e) {
				e.printStackTrace();
				IiopSetup.cleanup(tmpdir);
				System.exit(1);
			}
		}
		String m_cmdArgs[];
		if (useIiop)
			m_cmdArgs = new String[7];
		else
			m_cmdArgs = new String[6];
		for (int i = 0; useIiop && i < compilUnits.length; i++) {
			nextArg = 0;
			m_cmdArgs[nextArg++] = "rmic";
			if (useIiop) {
				m_cmdArgs[nextArg++] = "-iiop";
			}
			// Put the temporary directory on the class path
			m_cmdArgs[nextArg++] = "-classpath";
			m_cmdArgs[nextArg++] = tmpdir.getAbsolutePath() + System.getProperty("path.separator")
				+ System.getProperty("java.class.path");
			m_cmdArgs[nextArg++] = "-d";
			m_cmdArgs[nextArg++] = tmpdir.getAbsolutePath();
			m_cmdArgs[nextArg++] = compilUnits[i].getBaseWrapperClassName();
			Process p = Runtime.getRuntime().exec(m_cmdArgs);
			BufferedReader in_err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			BufferedReader in_out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Catch output and error from rmic
			strbuf.setLength(0);
			String in_line;
			while ((in_line = in_out.readLine()) != null) {
				strbuf.append(in_line);
				strbuf.append("\r\n");
			}
			in_out.close();
			while ((in_line = in_err.readLine()) != null) {
				strbuf.append(in_line);
				strbuf.append("\r\n");
			}
			in_err.close();
			try {
				errval = p.waitFor();
			}
			catch (InterruptedException e) {
			}
			if (errval != 0) {
				System.out.println("There has been an unexpected error in generating RMI wrapper classes");
				errors.write(strbuf.toString().getBytes());
				if (useIiop)
					IiopSetup.cleanup(tmpdir);
				System.exit(1);
			}
			// Mark the rmic output for removal
			if (useIiop) {
				markRemoval(new File(tmpdir, compilUnits[i].getRelativeWrapperTieFilePath()));
				String iiopStubPath = compilUnits[i].getIiopStubFilePath();
				if (iiopStubPath != null) {
					markRemoval(new File(tmpdir, iiopStubPath));
				}
			}
			else {
				markRemoval(new File(tmpdir, compilUnits[i].getRelativeWrapperSkelFilePath()));
				markRemoval(new File(tmpdir, compilUnits[i].getRelativeWrapperStubFilePath()));
			}
		}
		System.out.println(ejbName + ": Adding to JAR file " + jarOutput);
		for (int i = 0; i < compilUnits.length; i++) {
			addZipEntry(outputJarStream, tmpdir, compilUnits[i].getRelativeImplClassFilePath());
			addZipEntry(outputJarStream, tmpdir, compilUnits[i].getRelativeWrapperClassFilePath());
			if (useIiop) {
				addStubEntry(outputJarStream, tmpdir, compilUnits[i].getRelativeWrapperTieFilePath());
				String iiopStubPath = compilUnits[i].getIiopStubFilePath();
				if (iiopStubPath != null) {
					addStubEntry(outputJarStream, tmpdir, iiopStubPath);
				}
			}
			else {
				addStubEntry(outputJarStream, tmpdir, compilUnits[i].getRelativeWrapperSkelFilePath());
				addStubEntry(outputJarStream, tmpdir, compilUnits[i].getRelativeWrapperStubFilePath());
			}
		}
		// Add the files needed by clients to the client jar
		if (clientJarStream != null) {
			System.out.println(ejbName + ": Adding to client-jar file " + clientJarFilename);
			for (int i = 0; i < compilUnits.length; i++) {
				if (useIiop) {
					addZipEntry(clientJarStream, tmpdir, compilUnits[i].getRelativeImplClassFilePath());
					String iiopStubPath = compilUnits[i].getIiopStubFilePath();
					if (iiopStubPath != null) {
						addStubEntry(clientJarStream, tmpdir, iiopStubPath);
					}
				}
				else {
					addZipEntry(clientJarStream, tmpdir, compilUnits[i].getRelativeImplClassFilePath());
					addStubEntry(clientJarStream, tmpdir, compilUnits[i].getRelativeWrapperStubFilePath());
				}
			}
		}
		return 0;
	}

	int runJarCmd(String cmd)
		throws IOException
	{
		Process process = Runtime.getRuntime().exec(cmd);
		BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		byte endl[] = System.getProperty("line.separator").getBytes();
		String line;
		while ((line = out.readLine()) != null)
			;
		out.close();
		while ((line = err.readLine()) != null) {
			errors.write(line.getBytes());
			errors.write(endl);
		}
		err.close();
		errors.flush();
		int errval = 0;
		try {
			errval = process.waitFor();
		}
		catch (InterruptedException e) {
		}
		return errval;
	}

	public static void usage()
	{
		System.out.println("Usage:");
		System.out.println("  blxejbc [-c <config-file>] [<-t tempdir>] [-keepgenerated] input.jar output.jar");
		System.exit(0);
	}

	static void checkVersion()
	{
		String version = System.getProperty("java.version");
		if (version.startsWith("1.0") || version.startsWith("1.1")
			|| version.startsWith("1.2.1") || version.startsWith("1.2.0")
			|| version.equals("1.2")) {
			System.err.println("Blazix EJB requires at least Java version 1.2.2");
			System.err.println("Update your Java installation and run blxejbc again");
			System.exit(1);
		}
	}

	public static void main(String args[])
	{
		checkVersion();

		System.out.println("Blazix EJB Compiler 1.2");
		System.out.println("Copyright (C) Sample Works, 2001-2002");
		System.out.println("All rights reserved");
		EjbCompiler compiler = null;
		int i = 0;
		boolean keep = false;
		String in = null;
		String out = null;
		String tmpname = null;
		String config = null;

		// Read the configuration
		EjbConfig ejbConfig = new EjbConfig();
		if (!ejbConfig.initialize(System.out, args, new Hashtable(), true))
			System.exit(0);
		useIiop = ejbConfig.useIiop();
		if (useIiop)
			System.out.println("IIOP Version");
		else
			System.out.println("JRMP Version");
		System.out.println();

		// Select the RMI base class
		if (useIiop)
			rmiBaseClass = "javax.rmi.PortableRemoteObject";
		else
			rmiBaseClass = "java.rmi.server.UnicastRemoteObject";

		//
		// Parse the parameters
		//
		for (; i < args.length; i++) {
			if (i < args.length - 1 && (args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("/c"))) {
				config = args[++i];
			}
			else if (i < args.length - 1 && (args[i].equalsIgnoreCase("-t") || args[i].equalsIgnoreCase("/t"))) {
				tmpname = args[++i];
			}
			else if (i < args.length - 1 && (args[i].equalsIgnoreCase("-blazixPath") || args[i].equalsIgnoreCase("/blazixPath"))) {
				blazixPath = new File(args[++i]);
				if (!blazixPath.exists() || !blazixPath.canRead()) {
					System.out.println("Could not read file " + blazixPath.getAbsolutePath());
					System.exit(1);
				}
			}
			else if (args[i].equalsIgnoreCase("-keepgenerated")
				|| args[i].equalsIgnoreCase("/keepgenerated")) {
				keep = true;
			}
			else if (args[i].equalsIgnoreCase("-debug")
				|| args[i].equalsIgnoreCase("/debug")) {
				bDebugMode = true;
			}
			else if (args[i].startsWith("-") || (args[i].startsWith("/") && File.separatorChar != '/')) {
				// Where '/' starts an absolute path it is no option mark
				usage();
			}
			else if (in == null) {
				in = args[i];
			}
			else if (out == null) {
				out = args[i];
			}
			else
				usage();
		}

		//
		// Set up
		//
		compiler = null;
		if (in == null || out == null)
			usage();

		// Check for input file existence: this is a common error we'd like to
		// catch
		//
		File input = new File(in);
		if (!input.exists()) {
			System.out.println(in + ": File not found");
			System.exit(0);
		}

		// Use the -t directory, else the configured temp dir, else
		// the "ejbtemp" directory
		if (tmpname == null)
			tmpname = ejbConfig.getParameters().lookup("tempDir");
		if (tmpname == null)
			tmpname = "ejbtemp";
		File tmpdir = new File(tmpname);
		if (!tmpdir.exists()) {
			System.out.println(tmpdir.getAbsolutePath()
				+ ": does not exist, cannot create temporary files");
			System.exit(0);
		}
		if (!tmpdir.isDirectory()) {
			System.out.println(tmpdir.getAbsolutePath()
				+ ": not a directory, cannot create temporary files");
			System.exit(0);
		}

		//
		// Run the compile
		//
		try {
			if (useIiop && blazixPath == null) {
				blazixPath = IiopSetup.getLoadPath();
				if (blazixPath == null) {
					System.out.println("Could not locate blazix.jar.");
					System.out.println("Please specify location of blazix.jar with /blazixPath argument");
					System.exit(0);
				}
			}
			compiler = new EjbCompiler(System.err, in, out, tmpdir);
			compiler.keepGenerated = keep;
			if (compiler.compile()) {
				System.out.println('\"' + in + "\" ==> \"" + out + "\": EJB compilation successful");
			}
			compiler.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			if (compiler != null)
				try {
					compiler.close();
				}
				catch (Throwable t) {
				}
		}
		finally {
			// And delete IIOP-specific files
			if (useIiop) {
				IiopSetup.cleanup(tmpdir);
			}
		}
	}
}
