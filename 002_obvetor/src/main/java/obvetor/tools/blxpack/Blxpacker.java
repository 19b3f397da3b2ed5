/*
 * An AWT window that packs one application from a server configuration file into a web archive
 * (WAR). The constructor reads the configuration, fills the application choice, and choosing an
 * application makes populateApp walk its directory into the items vector, which redisplay mirrors
 * row for row into the list. The buttons add or remove items, or write a WEB-INF/web.xml from
 * configuration parameters through the write* methods. Packaging zips every item and compiles each
 * JSP item with javac, adding its class file to the archive. It then deletes any web.xml made only
 * for that run, waits for RETURN and exits. populateApp sets homeDir, webXmlExists, urlHome and
 * jspTmpDir, which later steps read; without homeDir, packaging stays disabled.
 */
package obvetor.tools.blxpack;

import obvetor.server.ServerMain;
import obvetor.server.utils.Callbacks;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;
import obvetor.tools.Message;
import obvetor.utils.Images;
import obvetor.utils.Utils;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ItemEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One application is loaded at a time; after each redisplay, row i of itemlist shows element i of
 * items, so list indexes are used directly as vector indexes.
 */
public class Blxpacker extends Frame {

  /**
   * Set only by a -c or /c argument; when none is given, it stays null and is passed to
   * ServerConfig as is.
   */
  String configFile = null;
  ServerConfig config;
  Parameters params;
  /**
   * PackItem entries in archive order; when a web.xml is listed, it is kept at index 0.
   */
  Vector items = new Vector();
  /**
   * The selected choice entry, which may be the blank entry.
   */
  String appName = null;
  File homeDir = null;
  File createdWebInfDir = null;  // Dir we create if we make a web.xml, so we can clean it up
  boolean webXmlExists = false; // Does a web.xml exist or do we manufacture one.
  /**
   * Used as the web.xml display-name and as the default .war file name; it differs from appName
   * when GetAppName supplies a name.
   */
  String webAppName = null;
  /**
   * The application directory as written in the configuration, used in compileJsps as the root for
   * JSP source.
   */
  String urlHome = null;
  /**
   * Directory that receives the generated Java source and compiled classes during JSP
   * precompilation.
   */
  String jspTmpDir = null;
  /**
   * Copy buffer of 4096 bytes, shared by writePath and compileJsps.
   */
  byte buffer[] = new byte[1024*4];

  /**
   * Item types handled below are "url", "class" and "servlet"; the code in this class only creates
   * "url" items, and for a "class" item the url field holds a dotted class name.
   */
  static class PackItem {
    String type;  // "url", "class"
    /**
     * path is the file on disk; url is the archive name, normally with a leading slash that
     * writePath strips.
     */
    String path;
    String url;

    PackItem() {
      path = null;
    }
  }

  /**
   * Builds the fixed-position controls, registers listeners, then loads the configuration;
   * processArgs and readConfigFile can end the JVM before the window is ever shown.
   */
  public Blxpacker(String args[]) {
    //{{INIT_CONTROLS
    setLayout(null);
    setBackground(java.awt.Color.lightGray);
    setSize(431,335);
    setVisible(false);
    openFileDialog1.setMode(FileDialog.LOAD);
    openFileDialog1.setTitle("Open");
    label1.setText("Application:");
    add(label1);
    label1.setBounds(24,36,96,24);
    add(apps);
    apps.setBounds(132,36,237,25);
    label2.setText("URLs and Resource Files to include in the package");
    add(label2);
    label2.setBounds(24,72,336,24);
    add(scrollPane1);
    scrollPane1.setBounds(24,108,294,144);
    scrollPane1.add(itemlist);
    itemlist.setBounds(0,0,290,140);
    remove.setLabel("Remove");
    add(remove);
    remove.setBounds(336,108,84,20);
    addUrl.setLabel("Add URL");
    add(addUrl);
    addUrl.setBounds(336,144,84,20);
    addResource.setLabel("Add Resource");
    add(addResource);
    addResource.setBounds(336,180,84,20);
    createWebXml.setLabel("Create web.xml");
    createWebXml.setEnabled(false);
    add(createWebXml);
    createWebXml.setBounds(48,300,106,20);
    packApp.setLabel("Package Application");
    packApp.setEnabled(false);
    add(packApp);
    packApp.setBounds(192,300,119,20);
    add(configDesc);
    configDesc.setBounds(24,12,381,16);
    add(description);
    description.setBounds(24,264,379,16);
    setTitle("Blazix Application Packager");
    menu1.setLabel("File");
    menu1.add(exitMenuItem);
    exitMenuItem.setLabel("Exit");
    mainMenuBar.add(menu1);
    menu3.setLabel("Help");
    menu3.add(aboutMenuItem);
    aboutMenuItem.setLabel("About...");
    mainMenuBar.add(menu3);
    setMenuBar(mainMenuBar);
    //}}


    //{{REGISTER_LISTENERS
    SymWindow aSymWindow = new SymWindow();
    this.addWindowListener(aSymWindow);
    EvtListener listener = new EvtListener();
    exitMenuItem.addActionListener(listener);
    aboutMenuItem.addActionListener(listener);
    ItemListener iListener = new ItemListener();
    apps.addItemListener(iListener);
    itemlist.addItemListener(iListener);
    remove.addActionListener(listener);
    addUrl.addActionListener(listener);
    addResource.addActionListener(listener);
    createWebXml.addActionListener(listener);
    packApp.addActionListener(listener);
    //}}

    Images.setFrameIconImage(this);
    // Runs after the listeners are attached, so the controls are complete when readConfigFile
    // fills the choice.
    processArgs(args);

    // A lone entry arises only when readConfigFile added no blank entry, and that entry is already
    // loaded there; selecting it makes resetUi treat an application as chosen.
    if (apps.getItemCount() == 1) {
      apps.select(0);
    }
    redisplay();
  }

  /**
   * Exits with status 0 after printing.
   */
  void printUsage() {
    System.err.println("Usage:");
    System.err.println("\tBlzpack");
    System.err.println("\tBlzpack -c <config-file-path>");
    System.exit(0);
  }

  /**
   * Accepts only pairs of -c or /c (any case) followed by a path. For example, ["-c", "web.ini"]
   * sets configFile, while ["-c"] or ["x"] prints usage and exits.
   */
  void processArgs(String args[]) {
    int nxt = 0;
    String arg;
    while (nxt < args.length) {
      arg = args[nxt++];
      // nxt has already moved past the option, so this check guarantees a value follows it.
      if ((nxt < args.length) &&
          (arg.equalsIgnoreCase("-c") || arg.equalsIgnoreCase("/c"))) {
        configFile = args[nxt++];
      } else {
        printUsage();
      }
    }
    readConfigFile();
  }

  /**
   * Clears the choice and items, then loads and checks the configuration, exiting with status 1 if
   * the file is missing, has ini errors or fails validation.
   */
  void readConfigFile() {
    apps.removeAll();
    items.removeAllElements();

    config = new ServerConfig(configFile);
    params = config.getParameters();

    if (params.noConfigFile()) {
      if (configFile != null) {
        System.err.println("Could not read initialization file "+configFile+", exiting");
      }
      else {
        System.err.println("Could not find initialization file, exiting");
      }
      System.exit(1);
    }

    if (!config.validateIniFile(System.err)) {
      if (configFile != null) {
        System.err.println("Initialization file errors in "+configFile+", exiting");
      }
      else {
        System.err.println("Initialization file errors, exiting");
      }
      System.exit(1);
    }

    if (!config.validate()) {
      System.err.println("Configuration errors, exiting");
      System.exit(1);
    }

    // A blank first entry is added unless the only configured name is "default". For example,
    // ["shop"] gives "", "shop", "default"; ["default"] or no names gives just "default".
    String appLst[] = params.getParameters("application.name");
    if ((appLst.length > 0) && ((appLst.length > 1) || !appLst[0].equalsIgnoreCase("default"))) {
      apps.add("");
    }
    boolean hasDefault = false;
    for (int i=0; i<appLst.length; i++) {
      apps.add(appLst[i]);
      if (appLst[i].equalsIgnoreCase("default")) {
        hasDefault = true;
      }
    }
    // Guarantees a "default" entry, appended last when the configuration does not name it.
    if (!hasDefault) {
      apps.add("default");
    }
    // With one entry there is no blank choice, so it is loaded at once; any failure prints the
    // trace and exits with status 0.
    if (apps.getItemCount() == 1) {
      try {
        appName = apps.getItem(0);
        populateApp(appName);
      } catch (Exception t) {
        t.printStackTrace();
        System.exit(0);
      }
    }
    // Shows the absolute path of the file the parameters were actually read from.
    configDesc.setText("Configuration file "+new File(config.getParameters().getFileName()).getAbsolutePath());
  }

  /**
   * Places the window at 50,50 each time it is shown.
   */
  public void setVisible(boolean b) {
    if (b) {
      setLocation(50, 50);
    }
    super.setVisible(b);
  }

  public static void main(String args[]) {
    try {
      //Create a new instance of our application's frame, and make it visible.
      Blxpacker aBlxpacker = new Blxpacker(args);
      aBlxpacker.setVisible(true);
    } catch (Throwable t) {
      System.err.println(t);
      t.printStackTrace();
      //Ensure the application exits with an error condition.
      System.exit(1);
    }
  }

  /**
   * The constructor's bounds assume no frame border. Once the peer exists and the insets are
   * known, the frame grows by the insets and every component shifts by the left and top inset. The
   * size is read before super.addNotify, and fComponentsAdjusted stops a second call from shifting
   * the components again.
   */
  public void addNotify() {
    Dimension d = getSize();
    super.addNotify();
    if (fComponentsAdjusted)
      return;
    // Adjust components according to the insets
    setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
    Component components[] = getComponents();
    for (int i = 0; i < components.length; i++) {
      Point p = components[i].getLocation();
      p.translate(getInsets().left, getInsets().top);
      components[i].setLocation(p);
    }
    fComponentsAdjusted = true;
  }

  // Used for addNotify check.
  boolean fComponentsAdjusted = false;

  //{{DECLARE_CONTROLS
  java.awt.FileDialog openFileDialog1 = new java.awt.FileDialog(this);
  java.awt.Label label1 = new java.awt.Label();
  /**
   * The first entry may be blank; choosing it clears the item list.
   */
  java.awt.Choice apps = new Choice();
  java.awt.Label label2 = new java.awt.Label();
  java.awt.ScrollPane scrollPane1 = new java.awt.ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
  /**
   * Rows are rebuilt by redisplay from items.
   */
  java.awt.List itemlist = new java.awt.List(4);
  java.awt.Button remove = new java.awt.Button();
  java.awt.Button addUrl = new java.awt.Button();
  java.awt.Button addResource = new java.awt.Button();
  java.awt.Button createWebXml = new java.awt.Button();
  java.awt.Button packApp = new java.awt.Button();
  java.awt.Label configDesc = new java.awt.Label();
  java.awt.Label description = new java.awt.Label();
  //}}

  //{{DECLARE_MENUS
  java.awt.MenuBar mainMenuBar = new java.awt.MenuBar();
  java.awt.Menu menu1 = new java.awt.Menu();
  java.awt.MenuItem exitMenuItem = new java.awt.MenuItem();
  java.awt.Menu menu3 = new java.awt.Menu();
  java.awt.MenuItem aboutMenuItem = new java.awt.MenuItem();
  //}}

  class SymWindow extends java.awt.event.WindowAdapter {
    public void windowClosing(java.awt.event.WindowEvent event) {
      Object object = event.getSource();
      if (object == Blxpacker.this)
        Blxpacker_WindowClosing(event);
    }
  }

  void Blxpacker_WindowClosing(java.awt.event.WindowEvent event) {
    Blxpacker_WindowClosing_Interaction1(event);
  }

  /**
   * Any exception from building or showing the dialog is ignored.
   */
  void Blxpacker_WindowClosing_Interaction1(java.awt.event.WindowEvent event) {
    try {
      QuitDialog aQuitDialog = new QuitDialog(this, true);
      aQuitDialog.setVisible(true);
    } catch (java.lang.Exception e) {
    }
  }

  /**
   * One listener serves every button and menu item, dispatching on source identity.
   */
  class EvtListener implements java.awt.event.ActionListener {
    public void actionPerformed(java.awt.event.ActionEvent event) {
      Object source = event.getSource();

      //{{SOURCE_SWITCH
      if (source == aboutMenuItem)
        aboutMenuItem_ActionPerformed(event);
      else if (source == exitMenuItem)
        exitMenuItem_ActionPerformed(event);
      else if (source == remove)
        remove_ActionPerformed(event);
      else if (source == addUrl)
        addUrl_ActionPerformed(event);
      else if (source == addResource)
        addResource_ActionPerformed(event);
      else if (source == createWebXml)
        createWebXml_ActionPerformed(event);
      else if (source == packApp)
        packApp_ActionPerformed(event);
      //}}
    }
  }

  void aboutMenuItem_ActionPerformed(java.awt.event.ActionEvent event) {
    aboutMenuItem_ActionPerformed_Interaction1(event);
  }

  void aboutMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event) {
    try {
      AboutDialog aAboutDialog = new AboutDialog(this, true);
      aAboutDialog.setVisible(true);
    } catch (java.lang.Exception e) {
    }
  }

  void exitMenuItem_ActionPerformed(java.awt.event.ActionEvent event) {
    exitMenuItem_ActionPerformed_Interaction1(event);
  }

  void exitMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event) {
    try {
      QuitDialog aQuitDialog = new QuitDialog(this, true);
      aQuitDialog.setVisible(true);
    } catch (java.lang.Exception e) {
    }
  }

  /**
   * Resolves the application directory from application.<name>.dir. If neither dir nor jarFile is
   * set, "default" falls back to public_html and any other name gets a message. A jarFile without
   * dir gets a message too. After each early return, homeDir is left null, so Create web.xml and
   * Package stay disabled.
   */
  void populateApp(String appName) throws IOException {
    items.removeAllElements();
    homeDir = null;

    String dir = params.lookup("application." + appName + ".dir");
    String jarFile = params.lookup("application." + appName + ".jarFile");
    if ((dir == null) && (jarFile == null)) {
      if (!appName.equals("default")) {
        (new Message(this, "Information not found",
                     "Key application." + appName + ".dir not found")).setVisible(true);
        return;
      }
      // Relative, so it resolves against the current working directory.
      dir = "public_html"; // Use default.
    }
    if (dir == null) {
      (new Message(this, "Directory key not found",
                   "Cannot load from jarFile, extract jar into a directory\tand change application to directory-based first")).setVisible(true);
      return;
    }
    File f = new File(dir);
    if (!f.exists()) {
      (new Message(this, "Directory not found",
                   "Directory\n\t"+f.getAbsolutePath()+"\nnot found")).setVisible(true);
      return;
    }
    if (!f.isDirectory()) {
      (new Message(this, "Directory not found",
                   f.getAbsolutePath() + " is not a directory")).setVisible(true);
      return;
    }
    // Reached only once the directory exists. The web.xml flags are reset because they described
    // the previously loaded application.
    homeDir = f;
    createdWebInfDir = null;
    webXmlExists = false;
    // Kept as configured, relative or absolute.
    urlHome = dir;
    // Looked up in order: the application's own jspDir, then the default application's, then
    // "jsp_temp". An empty value for the application falls through, but an empty default value is
    // used as is.
    jspTmpDir = params.lookup("application." + appName + ".jspDir");
    if ((jspTmpDir == null) || jspTmpDir.equals("")) {
      jspTmpDir = params.lookup("application.default.jspDir");
      if (jspTmpDir == null) {
        jspTmpDir = "jsp_temp";
      }
    }
    // Scanning starts at the URL root, so files directly under homeDir get names like
    // "/index.html".
    populateAppFromDir(f, "/");
    resetUi();
  }

  /**
   * Recursively turns every file under d into a "url" item whose URL is the directory path joined
   * by slashes. For example, homeDir/WEB-INF/web.xml becomes "/WEB-INF/web.xml". Directories add
   * no items of their own, and order follows what File.list returns.
   */
  void populateAppFromDir(File d, String urlPrefix) throws IOException {
    String lst[] = d.list();
    // Nested calls pass a prefix without a trailing slash, such as "/WEB-INF", which gets one
    // here.
    if (!urlPrefix.endsWith("/")) {
      urlPrefix += '/';
    }
    for (int i=0; i<lst.length; i++) {
      String fName = lst[i];
      File f = new File(d, fName);
      if (f.isDirectory()) {
        populateAppFromDir(f, urlPrefix + fName);
        continue;
      }
      PackItem item = new PackItem();
      item.type = "url";
      item.path = f.getAbsolutePath();
      item.url = urlPrefix + fName;
      // Matched case-insensitively; the web.xml goes to the front and sets webXmlExists, which
      // disables Create web.xml.
      if (item.url.equalsIgnoreCase("/web-inf/web.xml")) {
        webXmlExists = true;
        items.insertElementAt(item, 0);
      }
      else {
        items.addElement(item);
      }
    }
  }

  /**
   * Rebuilds every row from items, so the list indexes line up again; resetUi then refreshes the
   * buttons and description.
   */
  void redisplay() {
    itemlist.removeAll();
    for (int i=0; i<items.size(); i++) {
      PackItem item = (PackItem) items.elementAt(i);
      itemlist.add(item.url);
    }
    resetUi();
  }

  /**
   * Add buttons need a non-blank application. Remove and the description follow the list
   * selection, and Create web.xml needs a loaded directory without a web.xml. Package needs only
   * the loaded directory.
   */
  void resetUi() {
    boolean appSelected = !apps.getSelectedItem().equals("");
    addUrl.setEnabled(appSelected);
    addResource.setEnabled(appSelected);
    // Called with null because that method reads the list selection, not the event.
    itemlist_ItemStateChanged(null);
    createWebXml.setEnabled((homeDir != null) && !webXmlExists);
    packApp.setEnabled(homeDir != null);
  }

  /**
   * The selected row index is used directly as an index into items. A web.xml row cannot be
   * removed, which keeps it as the first archive entry; an unknown type leaves the description
   * text unchanged.
   */
  void itemlist_ItemStateChanged(ItemEvent event) {
    int idx = itemlist.getSelectedIndex();
    if (idx >= 0) {
      PackItem item = (PackItem) items.elementAt(idx);
      if (item.type.equals("url")) {
        description.setText(item.path);
      }
      else if (item.type.equals("class")) {
        description.setText("<Class File> " + item.path);
      }
      else if (item.type.equals("servlet")) {
        description.setText("<Servlet Class File> " + item.path);
      }
      if (item.url.equalsIgnoreCase("/web-inf/web.xml")) {
        remove.setEnabled(false);
      }
      else {
        remove.setEnabled(true);
      }
    }
    else {
      description.setText("");
      remove.setEnabled(false);
    }
  }

  /**
   * One listener serves both the application choice and the item list.
   */
  class ItemListener implements java.awt.event.ItemListener {
    public void itemStateChanged(java.awt.event.ItemEvent event) {
      Object object = event.getSource();
      if (object == apps)
        apps_ItemStateChanged(event);
      else if (object == itemlist)
        itemlist_ItemStateChanged(event);
    }
  }

  /**
   * Choosing the blank entry empties the list without loading anything, and leaves no directory to
   * package.
   */
  void apps_ItemStateChanged(java.awt.event.ItemEvent event) {
    items.removeAllElements();
    homeDir = null;
    appName = apps.getSelectedItem();
    // Reset here; packaging and Create web.xml recompute it before use.
    webAppName = appName;
    if (!appName.equals("")) {
      try {
        // An I/O failure while scanning the directory prints the trace and exits with status 0.
        populateApp(appName);
      } catch (Exception t) {
        System.err.println(t);
        t.printStackTrace();
        System.exit(0);
      }
    }
    redisplay();
  }

  /**
   * Asks a yes/no question and removes the same index from items only when getOk reports the
   * confirmation, then rebuilds the rows.
   */
  void remove_ActionPerformed(java.awt.event.ActionEvent event) {
    int idx = itemlist.getSelectedIndex();
    if (idx >= 0) {
      Message ask = new Message(this, "Remove item confirmation",
                                "Remove item \"" + itemlist.getItem(idx) + "\" from package?");
      ask.setYesNo();
      ask.setVisible(true);
      if (ask.getOk()) {
        items.removeElementAt(idx);
        redisplay();
      }
    }
  }

  /**
   * A null or empty URL or path drops the entry without a message. The URL is stored as entered;
   * writePath strips one leading slash when archiving.
   */
  void addUrl_ActionPerformed(java.awt.event.ActionEvent event) {
    AddUrlDlg d = new AddUrlDlg(this);
    d.setModal(true);
    d.setVisible(true);
    if (d.isValid()) {
      String val = d.getUrl();
      String path = d.getPath();
      if ((val == null) || val.equals("")) {
        return;
      }
      if ((path == null) || path.equals("")) {
        return;
      }
      PackItem item = new PackItem();
      item.type = "url";
      item.path = path;
      item.url = val;
      items.addElement(item);
      redisplay();
    }
  }

  /**
   * Same as Add URL, except the name is placed under /WEB-INF. For example, "classes/a.properties"
   * becomes "/WEB-INF/classes/a.properties", and "/lib/x.jar" becomes "/WEB-INF/lib/x.jar".
   */
  void addResource_ActionPerformed(java.awt.event.ActionEvent event) {
    AddResourceDlg d = new AddResourceDlg(this);
    d.setModal(true);
    d.setVisible(true);
    if (d.isValid()) {
      String val = d.getUrl();
      String path = d.getPath();
      if ((val == null) || val.equals("")) {
        return;
      }
      if ((path == null) || path.equals("")) {
        return;
      }
      PackItem item = new PackItem();
      item.type = "url";
      item.path = path;
      if (val.startsWith("/")) {
        item.url = "/WEB-INF" + val;
      }
      else {
        item.url = "/WEB-INF/" + val;
      }
      items.addElement(item);
      redisplay();
    }
  }

  /**
   * Every property key starting with application.<app>.param. becomes a context-param named by the
   * rest of the key. For example, "application.shop.param.color" gives the name "color". Entries
   * come in the order the key enumeration yields them.
   */
  void writeContextParams(PrintWriter pw) throws IOException {
    String startStr = "application." + appName + ".param.";
    for (Enumeration e = params.getProps().keys();
         e.hasMoreElements();
         ) {
      String s = (String) e.nextElement();
      if (!s.startsWith(startStr)) {
        continue;
      }
      String name = s.substring(startStr.length());
      String val = params.lookup(s);
      pw.println("<context-param>");
      pw.println("  <param-name>" + Utils.quoteForHtmlDisplay(name) + "</param-name>");
      pw.println("  <param-value>" + Utils.quoteForHtmlDisplay(val) + "</param-value>");
      pw.println("</context-param>");
    }
  }

  /**
   * Same prefix scan as writeContextParams, using servlet.<name>.param., written as init-param
   * elements nested in the servlet.
   */
  void writeServletParams(PrintWriter pw, String servName) {
    String startStr = "servlet." + servName + ".param.";
    for (Enumeration e = params.getProps().keys();
         e.hasMoreElements();
         ) {
      String s = (String) e.nextElement();
      if (!s.startsWith(startStr)) {
        continue;
      }
      String name = s.substring(startStr.length());
      String val = params.lookup(s);
      pw.println("  <init-param>");
      pw.println("    <param-name>" + Utils.quoteForHtmlDisplay(name) + "</param-name>");
      pw.println("    <param-value>" + Utils.quoteForHtmlDisplay(val) + "</param-value>");
      pw.println("  </init-param>");
    }
  }

  /**
   * A servlet belongs to the current application when its application key matches it ignoring
   * case, or when that key is missing or empty and the application is "default". A non-empty
   * jspFile is written instead of the class name.
   */
  void writeServlets(PrintWriter pw) throws IOException {
    String servNames[] = params.lookupAll("servlet.name");
    if (servNames == null) {
      return;
    }
    for (int i=0; i<servNames.length; i++) {
      String servName = servNames[i];
      String application = params.lookup("servlet."+servName+".application");
      if (!((((application == null) || application.equals("")) && appName.equalsIgnoreCase("default")) ||
            ((application != null) && application.equalsIgnoreCase(appName)))) {
        continue;
      }
      pw.println("<servlet>");
      pw.println("  <servlet-name>" + Utils.quoteForHtmlDisplay(servName) + "</servlet-name>");
      String className = params.lookup("servlet."+servName+".className");
      String jspFile = params.lookup("servlet."+servName+".jspFile");
      if ((jspFile != null) && !jspFile.equals("")) {
        pw.println("  <jsp-file>" + jspFile + "</jsp-file>");
      }
      else {
        pw.println("  <servlet-class>" + className + "</servlet-class>");
      }
      writeServletParams(pw, servName);
      pw.println("</servlet>");
    }
  }

  /**
   * Uses the same membership test as writeServlets, and writes one servlet-mapping per configured
   * url value; servlets with no url are skipped.
   */
  void writeServletMappings(PrintWriter pw) throws IOException {
    String servNames[] = params.lookupAll("servlet.name");
    if (servNames == null) {
      return;
    }
    for (int i=0; i<servNames.length; i++) {
      String servName = servNames[i];
      String application = params.lookup("servlet."+servName+".application");
      if (!((((application == null) || application.equals("")) && appName.equalsIgnoreCase("default")) ||
            ((application != null) && application.equalsIgnoreCase(appName)))) {
        continue;
      }
      String urls[] = params.lookupAll("servlet."+servName+".url");
      if (urls == null) {
        continue;
      }
      for (int j=0; j<urls.length; j++) {
        pw.println("<servlet-mapping>");
        pw.println("  <servlet-name>" + Utils.quoteForHtmlDisplay(servName) + "</servlet-name>");
        pw.println("  <url-pattern>" + Utils.quoteForHtmlDisplay(urls[j]) + "</url-pattern>");
        pw.println("</servlet-mapping>");
      }
    }
  }

  /**
   * If exactly one role is configured anywhere, all of its URLs go into one constraint. Otherwise
   * roles are grouped by URL: roles A on /a and /b, plus B on /b, give /a with [A] and /b with [A,
   * B]. Each URL becomes its own numbered constraint.
   */
  void writeSecurity(PrintWriter pw) throws IOException {
    String roleNames[] = params.lookupAll("role.name");
    if (roleNames == null) {
      return;
    }
    Hashtable securities = null;
    // The table exists only for several roles; the single-role branch returns before it would be
    // used.
    if (roleNames.length > 1) {
      securities = new Hashtable();
    }
    for (int i=0; i<roleNames.length; i++) {
      String role = roleNames[i];
      String application = params.lookup("role."+role+".application");
      if (!((((application == null) || application.equals("")) && appName.equalsIgnoreCase("default")) ||
            ((application != null) && application.equalsIgnoreCase(appName)))) {
        continue;
      }
      String urls[] = params.lookupAll("role."+role+".url");
      if (urls == null) {
        continue;
      }
      // This counts every configured role, not only those of the current application.
      if (roleNames.length == 1) {
        writeSingleRole(pw, role, urls);
        return;
      }
      for (int j=0; j<urls.length; j++) {
        String url = urls[j];
        Vector rlVec = (Vector) securities.get(url);
        if (rlVec == null) {
          rlVec = new Vector();
          securities.put(url, rlVec);
        }
        rlVec.addElement(role);
      }
    }
    if (securities != null) {
      int cnt = 1;
      for (Enumeration e = securities.keys();
           e.hasMoreElements();
           ) {
        String url = (String) e.nextElement();
        Vector rlVec = (Vector) securities.get(url);
        pw.println("<security-constraint>");
        pw.println("  <web-resource-collection>");
        pw.println("    <web-resource-name>blxpacker_security_resource_" + cnt + "</web-resource-name>");
        cnt++;
        pw.println("    <url-pattern>" +  url + "</url-pattern>");
        pw.println("  </web-resource-collection>");
        pw.println("  <auth-constraint>");
        for (int j=0; j<rlVec.size(); j++) {
          pw.println("    <role-name>" + rlVec.elementAt(j) + "</role-name>");
        }
        pw.println("  </auth-constraint>");
        pw.println("</security-constraint>");
      }
    }
  }

  /**
   * Writes one constraint listing every URL of the role, protected by that role alone.
   */
  void writeSingleRole(PrintWriter pw, String role, String urls[]) throws IOException {
    pw.println("<security-constraint>");
    pw.println("  <web-resource-collection>");
    pw.println("    <web-resource-name>blxpacker_security_resource</web-resource-name>");
    for (int i=0; i<urls.length; i++) {
      pw.println("    <url-pattern>" + urls[i] + "</url-pattern>");
    }
    pw.println("  </web-resource-collection>");
    pw.println("  <auth-constraint>");
    pw.println("    <role-name>" + role + "</role-name>");
    pw.println("  </auth-constraint>");
    pw.println("</security-constraint>");
  }

  /**
   * The value is treated as seconds and rounded up to whole minutes: 90 gives 2, 60 gives 1 and 1
   * gives 1. A missing or non-positive value, with -1 as the default, writes nothing.
   */
  void writeMisc(PrintWriter pw) throws IOException {
    int timeout = params.lookupInt("session.timeout", -1);
    if (timeout > 0) {
      pw.print("<session-config><session-timeout>");
      pw.print((timeout+59)/60);
      pw.println("</session-timeout></session-config>");
    }
  }

  /**
   * Writes nothing without authType. The realm is optional, and form-login-config appears only
   * when a login page or an error page is set.
   */
  void writeLoginConfig(PrintWriter pw) throws IOException {
    String s = params.lookup("application." + appName + ".authType");
    if ((s == null) || s.equals("")) {
      return;
    }
    pw.println("<login-config>");
    pw.println("  <auth-method>" + s + "</auth-method>");
    s = params.lookup("application." + appName + ".authRealm");
    if ((s != null) && !s.equals("")) {
      pw.println("  <realm-name>" + s + "</realm-name>");
    }
    String loginForm = params.lookup("application." + appName + ".authLoginForm");
    String errorPage = params.lookup("application." + appName + ".authErrorPage");
    if ((((loginForm != null) && !loginForm.equals(""))) ||
        ((errorPage != null) && !errorPage.equals(""))) {
      pw.println("  <form-login-config>");
      if ((loginForm != null) && !loginForm.equals("")) {
        pw.println("    <form-login-page>" + loginForm + "</form-login-page>");
      }
      if ((errorPage != null) && !errorPage.equals("")) {
        pw.println("    <form-error-page>" + errorPage + "</form-error-page>");
      }
      pw.println("  </form-login-config>");
    }
    pw.println("</login-config>");
  }

  /**
   * Each key starting with "mime." maps the rest of the key to a type, with no filter by
   * application. For example, "mime.html" gives ".html" after cutting "mime", then "html" after
   * the dot is dropped.
   */
  void writeMimeTypes(PrintWriter pw) throws IOException {
    for (Enumeration e = params.getProps().keys();
         e.hasMoreElements();
         ) {
      String s = (String) e.nextElement();
      if (!s.startsWith("mime.")) {
        continue;
      }
      String extension = s.substring("mime".length());
      if (extension.startsWith(".")) {
        extension = extension.substring(1);
      }
      String mime = params.lookup(s);
      pw.println("<mime-mapping>");
      pw.println("  <extension>" + extension + "</extension>");
      pw.println("  <mime-type>" + mime + "</mime-type>");
      pw.println("</mime-mapping>");
    }
  }

  /**
   * Creates WEB-INF when it is missing and records it in createdWebInfDir only then, so later
   * cleanup touches only a directory made here. It then writes the header and the configured
   * sections. On any failure it shows a message, deletes the partial file and returns null.
   */
  File writeWebXml() { // returns created web.xml file or null
    File d = new File(homeDir, "WEB-INF");
    if (!d.exists()) {
      if (!d.mkdirs()) {
        (new Message(this, "Directory creation failed",
                     "Could not create directory " + d.getAbsolutePath())).setVisible(true);
        return null;
      }
      createdWebInfDir = d;
    }
    File f = new File(d, "web.xml");
    PrintWriter pw = null;
    try {
      pw = new PrintWriter(new FileOutputStream(f));
      pw.println("<?xml version=\"1.0\"?>");
      pw.println("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd\">");
      pw.println("<web-app>");
      pw.println("<display-name>" + Utils.quoteForHtmlDisplay(webAppName) + "</display-name>");

      // Each writer appends only its own elements and writes nothing when the configuration has
      // none.
      writeContextParams(pw);
      writeServlets(pw);
      writeServletMappings(pw);
      writeSecurity(pw);
      writeLoginConfig(pw);
      writeMimeTypes(pw);
      writeMisc(pw);

      pw.println("</web-app>");
      // PrintWriter does not throw on write errors, so checkError after close is what detects
      // them; the thrown exception sends control to the cleanup that deletes the file.
      pw.close();
      if (pw.checkError()) {
        throw new IOException("Error writing web.xml");
      }
      // Marks the file as present, which disables the Create web.xml button through resetUi, and
      // lists it first, as populateAppFromDir would.
      webXmlExists = true;
      PackItem item = new PackItem();
      item.type = "url";
      item.url = "/WEB-INF/web.xml";
      item.path = f.getAbsolutePath();
      items.insertElementAt(item, 0);
      redisplay();
    } catch (Exception e) {
      if (pw != null) {
        pw.close();
      }
      e.printStackTrace();
      (new Message(this, "Error writing web.xml",
                   "Failed to create web.xml: "+f.getAbsolutePath()+"\n"+e.toString())).setVisible(true);
      f.delete();
      return null;
    }
    return f;
  }

  /**
   * After OK, asks for a display name when the application is blank or "default", then writes the
   * file. The web.xml written here stays on disk and is listed like one found by the directory
   * scan.
   */
  void createWebXml_ActionPerformed(java.awt.event.ActionEvent event) {
    Message ask = new Message(this, "Web.xml confirmation",
                              "This command will create a WEB-INF/web.xml file to describe\n"+
                              "the application.  If you do not create this file, it will be\n"+
                              "automatically generated each time during archive creation, from\n"+
                              "your web.ini file.  If the web.xml file already exists, it will not\n"+
                              "be re-created to collect any changes in your web.ini, therefore,\n"+
                              "you must manually edit it or move it out of the hierarchy to have\n"+
                              "it re-created.");
    ask.setOkCancel();
    ask.setVisible(true);
    if (!ask.getOk()) {
      return;
    }
    webAppName = appName;
    if ((webAppName == null) || webAppName.equals("") || webAppName.equalsIgnoreCase("default")) {
      GetAppName gan = new GetAppName(this);
      gan.setVisible(true);
      if (!gan.getOk()) {
        return;
      }
      webAppName = gan.appName.getText();
    }
    File f = writeWebXml();
    if (f != null) {
      (new Message(this, "web.xml created", "Created file \n" + f.getAbsolutePath())).setVisible(true);
    }
  }

  /**
   * Asks for a name as Create web.xml does, then lets MakeWar pick the archive path. All items are
   * written in list order and the JSPs precompiled. A failed archive is deleted, and any web.xml
   * generated for this run is removed. The process then waits for RETURN and exits.
   */
  void packApp_ActionPerformed(java.awt.event.ActionEvent event) {
    webAppName = appName;

    // Set default war name to name of application.
    if ((webAppName == null) || webAppName.equals("") || webAppName.equalsIgnoreCase("default")) {
      GetAppName gan = new GetAppName(this);
      gan.setVisible(true);
      if (!gan.getOk()) {
        return;
      }
      webAppName = gan.appName.getText();
    }

    MakeWar mw = new MakeWar(this, "Archive File Specification");
    // The default path is relative to the working directory; for example, "shop" becomes
    // <cwd>/shop.war.
    mw.setFileName((new File(webAppName + ".war")).getAbsolutePath());
    mw.setVisible(true);
    if (!mw.getOk()) {
      return;
    }

    String warPath = mw.getPath();
    File webFile = null;
    // Cleared before writeWebXml so that only a WEB-INF directory made during this run is removed
    // afterwards.
    createdWebInfDir = null;
    // A web.xml is generated only for this archive when none exists. writeWebXml puts it first in
    // the item list, so it is the first archive entry, and it is deleted again after packaging.
    if (!webXmlExists) {
      webFile = writeWebXml();
      if (webFile == null) {
        return;
      }
    }

    // From here on, progress and errors go only to the console.
    setVisible(false);
    System.out.println("Saving archive in "+warPath);
    ZipOutputStream zos = null;
    try {
      // JSP items are collected while writing, then compiled after every file is in the archive,
      // so the archive holds both the JSP sources and their classes.
      Vector jsps = new Vector();

      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(warPath)));
      for (int i=0; i<items.size(); i++) {
        PackItem item = (PackItem) items.elementAt(i);
        System.out.println("Writing Url: "+item.url);
        System.out.println("        Path: "+item.path);
        // For a "class" item, getClassUrl maps the dotted name to an entry path such as
        // "com/x/Foo.class".
        if (item.type.equals("class")) {
          writePath(zos, getClassUrl(item.url), item.path);
        }
        else {
          writePath(zos, item.url, item.path);
        }
        // Matched ignoring case, which compileJsps relies on when it cuts four characters from the
        // file name.
        if (item.url.toLowerCase().endsWith(".jsp")) {
          jsps.addElement(item);
        }
      }
      // The stream is closed first either way; when compilation failed, the archive is then
      // deleted.
      boolean ok = compileJsps(zos, jsps);
      zos.close();
      if (ok) {
        System.out.println("Files have been successfully saved in archive "+warPath);
      }
      else {
        System.err.println("Build failed due to error(s) in building archive");
        (new File(warPath)).delete();
      }
    } catch (Exception e) {
      System.err.println("Build failed due to error(s) in building archive");
      e.printStackTrace();
      if (zos != null) {
        try {
          zos.close();
        } catch (Throwable t) {
          ;
        }
      }
      try {
        (new File(warPath)).delete();
      } catch (Throwable t) {
        ;
      }
    }
    // A generated web.xml exists only when none was present, and createdWebInfDir is non-null only
    // if WEB-INF was created during this run. File.delete removes a directory only when it is
    // empty.
    if (webFile != null) {
      webFile.delete();
      if (createdWebInfDir != null) {
        createdWebInfDir.delete();
      }
    }

    // Holds the console open so the messages can be read before the JVM exits.
    System.out.print("[Press RETURN to continue]");
    try {
      BufferedReader kb = new BufferedReader(new InputStreamReader(System.in));
      kb.readLine();
    } catch (Exception t) {
    }

    // Exits with status 1 whether or not the archive was built.
    System.exit(1);
  }

  /**
   * For example, "a.b.C" becomes "a/b/C.class", with no leading slash.
   */
  String getClassUrl(String className) {
    return className.replace('.', '/') + ".class";
  }

  /**
   * Normalises the name to forward slashes and drops one leading slash, so "/WEB-INF/web.xml" is
   * stored as "WEB-INF/web.xml". The file is copied in buffer-sized chunks until read returns no
   * data.
   */
  void writePath(ZipOutputStream zos, String url, String path) throws IOException {
    FileInputStream fis = new FileInputStream(path);
    String s = url.replace('\\', '/');
    if (s.startsWith("/")) {
      s = s.substring(1);
    }
    zos.putNextEntry(new ZipEntry(s));

    int len;
    while ((len = fis.read(buffer)) > 0) {
      zos.write(buffer, 0, len);
    }
    zos.closeEntry();
    fis.close();
  }

  /**
   * Keeps only characters allowed inside a Java identifier, so "my-app" becomes "myapp" and an
   * empty input gives "".
   */
  String makeValidJavaString(String s) {
    String rtn = "";
    for (int i=0; i<s.length(); i++) {
      char ch = s.charAt(i);
      if (Character.isJavaIdentifierPart(ch)) {
        rtn += ch;
      }
    }
    return rtn;
  }

  /**
   * Sets the server's shared jConnect and initializes its context config before generating
   * sources. Each JSP is turned into Java source by Utils.getCompFile, compiled under tmpDir, and
   * its class copied into the archive. The first failure stops the loop, and temporary files are
   * deleted for every processed JSP.
   */
  boolean compileJsps(ZipOutputStream zos, Vector jsps) throws IOException {
    ServerMain.jConnect = Callbacks.getJConnect();
    ServerMain.jConnect.initContextConfig(); // Use default for now...
    
    File home = new File(urlHome);
    File tmpDir = new File(jspTmpDir);
    tmpDir.mkdirs();
    boolean failed = false;
    for (int i=0; (i<jsps.size()) && !failed; i++) {
      PackItem item = (PackItem) jsps.elementAt(i);
      String url = item.url;
      File f = new File(item.path);
      System.out.println("Precompiling "+f.getAbsolutePath());
      String s = f.getName();
      // Strips the four-character extension, so "Index.JSP" gives "Index".
      s = s.substring(0, s.length()-4);
      // Adds the application name and the millisecond clock so the class name differs per run,
      // e.g. app "my-app" and "index.jsp" give "obvetor_jsp_myapp_index" followed by the clock
      // value.
      String shortFileName = "obvetor_jsp_" + makeValidJavaString(appName) + "_" + s +
                             String.valueOf(System.currentTimeMillis());
      File javaFile = Utils.getCompFile(home, url, tmpDir, shortFileName, null);
      // A null result counts as a failure, and the loop condition then ends processing.
      if (javaFile == null) {
        failed = true;
        continue;
      }
      // This file is not created here; compileJavaFile uses only its path and name to rewrite
      // error text.
      File tmpJavaFile = new File(home, s + ".java");
      // The compiled class is looked for directly under tmpDir, named after shortFileName.
      File tmpClassFile = new File(tmpDir, shortFileName + ".class");
      if (!compileJavaFile(javaFile, tmpDir, tmpClassFile, tmpJavaFile)) {
        failed = true;
      }
      if (!failed) {
        FileInputStream ifile = new FileInputStream(tmpClassFile);
        String urlProc = url.replace('\\', '/');
        if (urlProc.startsWith("/")) {
          urlProc = urlProc.substring(1);
        }
        // The class is stored under the JSP's own URL path, so "/sub/a.jsp" becomes
        // "WEB-INF/compiledJspClasses/sub/a.jsp".
        zos.putNextEntry(new ZipEntry("WEB-INF/compiledJspClasses/" + urlProc));
        int len;
        while ((len = ifile.read(buffer)) > 0) {
          zos.write(buffer, 0, len);
        }
        ifile.close();
        zos.closeEntry();
        javaFile.delete();
        tmpClassFile.delete();
      }
      else {
        javaFile.delete();
        tmpClassFile.delete();
      }
    }
    return !failed;
  }

  /**
   * Runs javac on the generated source with this JVM's classpath and output under outDir. Error
   * text names jspFile's path and name in place of the generated file's.
   */
  boolean compileJavaFile(File javaFile, File outDir, File newClassFile, File jspFile) {
    try {
      String cmdLn[] = {"javac", "-d",
                        outDir.getAbsolutePath(),
                        "-classpath", System.getProperty("java.class.path"),
                        javaFile.getAbsolutePath()};

      // The array form runs javac directly, with no shell, so paths with spaces stay single
      // arguments.
      Process proc = Runtime.getRuntime().exec(cmdLn);
      // Only the error stream is read; it is drained fully before waitFor so javac does not block
      // on a full pipe.
      BufferedReader tmpIn = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      StringBuffer errBuf = new StringBuffer();
      String line;
      String javaFileName = javaFile.getName();
      String jspFileName = jspFile.getName();
      String javaFilePath = javaFile.getAbsolutePath();
      String jspFilePath = jspFile.getAbsolutePath();
      // Upper-case copies let appendWithNameReplace match names regardless of case.
      String javaFileNameUC = javaFileName.toUpperCase();
      String javaFilePathUC = javaFilePath.toUpperCase();

      // Report compiler errors against the original file rather than the generated one
      while ((line = tmpIn.readLine()) != null) {
        appendWithNameReplace(errBuf, line, javaFileName, jspFileName, javaFilePath, jspFilePath, javaFileNameUC, javaFilePathUC);
        errBuf.append("\r\n");
      }

      tmpIn.close();
      // Success needs both exit status 0 and a readable class file; otherwise the class and
      // generated source are deleted and the collected errors printed.
      int result = proc.waitFor();
      if ((result == 0) && newClassFile.canRead()) {
        return true;
      }
      else {
        newClassFile.delete();
        javaFile.delete();
        System.out.println("Errors in compiling " + jspFileName);
        System.out.println(errBuf.toString());
        return false;
      }
    } catch (Exception e) {
      System.out.println("Errors in compiling " + jspFile.getName());
      System.out.println(e.toString());
      return false;
    }
  }

  /**
   * Replaces the generated file's full path first, then its bare name, both ignoring case, and
   * inserts the replacements in their own case. Replacing the path first means a full path is
   * swapped whole before the name pass looks for the name inside it.
   */
  void appendWithNameReplace(StringBuffer errBuf, String line, String javaFileName, String jspFileName,
                             String javaFilePath, String jspFilePath, String javaFileNameUC, String javaFilePathUC) {
    String line2 = line;
    String line2UC = line2.toUpperCase();
    int dx = 0;
    int idx;
    int plen = javaFilePath.length();
    while ((idx = line2UC.indexOf(javaFilePathUC, dx)) != -1) {
      line2 = line2.substring(0, idx) + jspFilePath + line2.substring(idx+plen);
      line2UC = line2.toUpperCase();
      // The search resumes after the replacement, so each match is handled once and the loop ends.
      dx = idx + jspFilePath.length();
    }
    line2UC = line2.toUpperCase();
    dx = 0;
    plen = javaFileName.length();
    while ((idx = line2UC.indexOf(javaFileNameUC, dx)) != -1) {
      line2 = line2.substring(0, idx) + jspFileName + line2.substring(idx+plen);
      line2UC = line2.toUpperCase();
      dx = idx + jspFileName.length();
    }
    errBuf.append(line2);
  }
};
