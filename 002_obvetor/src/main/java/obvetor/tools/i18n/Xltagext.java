/*
 * Scans the JSP files under each configured application's document root for translation tags and
 * writes the tags for one base file and one language as a key=value translation file. The
 * constructor lays out the controls and shows a waiting window while initialize reads the server
 * configuration and fills appJsps, one table per application of base file name to the JSP files
 * that use it. Choosing an application fills the base file choice. Choosing a base file fills the
 * JSP list and proposes a target path from the language code. Build gathers key/value pairs from
 * the listed JSP files, can skip entries unchanged from a previous translation file, saves the
 * result and exits. The handlers share currentJsps and currentBaseFile, which are reset whenever
 * the application or base file changes.
 */
package obvetor.tools.i18n;

import obvetor.server.utils.DefaultConnect;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;
import obvetor.tools.Message;
import obvetor.utils.Images;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Xltagext extends Frame {
    /**
     * Application name to a Hashtable of base file name to a Vector of JspFile. It is filled once
     * in initialize. The Vectors are shared with currentJsps, so removals made in the list persist
     * for the rest of the session.
     */
    Hashtable appJsps = new Hashtable();
    /**
     * Refers to the Vector stored in appJsps, not a copy. It is null while no base file is chosen
     * or the chosen one has no entries.
     */
    Vector currentJsps = null;
    /**
     * Set to the chosen base file name even when it is empty or has no JSP entries, so later
     * checks test it for null and "".
     */
    String currentBaseFile = null;
    /**
     * Used to join continuation lines read back from a previous translation file.
     */
    String nl =  System.getProperty("line.separator");


    public Xltagext(String[] args)
    {
        //{{INIT_CONTROLS
        setLayout(null);
        setBackground(Color.lightGray);
        setSize(381,410);
        setVisible(false);
        // The layout is null, so every control gets absolute bounds relative to the client area;
        // addNotify later shifts them by the frame insets.
        openFileDialog1.setMode(FileDialog.LOAD);
        openFileDialog1.setTitle("Open");
        label3.setText("Application:");
        add(label3);
        label3.setBounds(24,12,72,23);
        add(apps);
        apps.setBounds(108,12,264,25);
        label2.setText("Base File:");
        add(label2);
        label2.setBounds(24,48,72,24);
        add(baseFiles);
        baseFiles.setBounds(108,48,264,25);
        add(scrollPane1);
        scrollPane1.setBounds(24,84,281,150);
        scrollPane1.add(jspList);
        jspList.setBounds(0,0,277,146);
        removeButton.setLabel("Remove");
        removeButton.setEnabled(false);
        add(removeButton);
        removeButton.setBounds(312,84,60,22);
        addButton.setLabel("Add...");
        add(addButton);
        addButton.setBounds(312,120,60,22);
        addButton.setVisible(false);
        label1.setText("Language Code");
        add(label1);
        label1.setBounds(24,240,108,20);
        add(langCode);
        langCode.setBounds(144,240,92,20);
        selectLang.setLabel("Select...");
        add(selectLang);
        selectLang.setBounds(264,240,76,20);
        saveAs.setLabel("Save As...");
        add(saveAs);
        saveAs.setBounds(24,276,100,20);
        add(targetFile);
        targetFile.setBounds(144,276,225,20);
        updatesOnly.setLabel("Updates Only");
        add(updatesOnly);
        updatesOnly.setBounds(24,312,94,17);
        browsePreviousFile.setLabel("Previous File:");
        // The previous-file controls start disabled and are enabled only while Updates Only is
        // checked.
        browsePreviousFile.setEnabled(false);
        add(browsePreviousFile);
        browsePreviousFile.setBounds(40,336,84,20);
        previousFile.setEnabled(false);
        add(previousFile);
        previousFile.setBounds(144,336,225,20);
        build.setLabel("Build");
        add(build);
        build.setBounds(120,372,124,27);
        setTitle("Blazix Translation Tag Extractor");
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
        // A single instance of each listener class serves every control of its kind and dispatches
        // on the event source.
        this.addWindowListener(aSymWindow);
        EvtListener aSymAction = new EvtListener();
        exitMenuItem.addActionListener(aSymAction);
        aboutMenuItem.addActionListener(aSymAction);
        ItemListener aSymItem = new ItemListener();
        baseFiles.addItemListener(aSymItem);
        removeButton.addActionListener(aSymAction);
        addButton.addActionListener(aSymAction);
        jspList.addItemListener(aSymItem);
        TextListener aSymText = new TextListener();
        langCode.addTextListener(aSymText);
        saveAs.addActionListener(aSymAction);
        selectLang.addActionListener(aSymAction);
        apps.addItemListener(aSymItem);
        build.addActionListener(aSymAction);
        updatesOnly.addItemListener(aSymItem);
        browsePreviousFile.addActionListener(aSymAction);
        //}}

        Images.setFrameIconImage(this);

        // Stays on screen while the directory scan runs; searchJspFiles writes its progress into
        // the window's action label.
        WaitingWindow wait = new WaitingWindow();
        wait.setVisible(true);

        // Set before initialize, so it is already false when the ServerConfig is constructed.
        DefaultConnect.defaultLoad = false;

        initialize(args, wait);

        wait.setDone();
        wait.setVisible(false);
    }

    /**
     * Example: with configured names "shop" and "Default", both are processed and no extra default
     * pass runs. With only "shop", "shop" and then "default" are processed.
     */
    void initialize(String[] args, WaitingWindow wait)
    {
        ServerConfig c = new ServerConfig(args);
        String appNames[] = c.getParameters().getParameters("application.name");
        boolean needDefault = true;

        for (int i = 0; i < appNames.length; ++i) {
            if (appNames[i].equalsIgnoreCase("default")) {
                needDefault = false;
            }
            // Names without a configured directory are dropped inside processApp, so apps can end
            // up with fewer entries than appNames.
            processApp(appNames[i], c.getParameters(), wait);
        }
        if (needDefault)
            processApp("default", c.getParameters(), wait);

        Enumeration enumeration = appJsps.keys();
        while (enumeration.hasMoreElements()) {
            String appName = (String) enumeration.nextElement();
            // A blank first item is added only when there are several applications, so the user
            // must pick one. Two applications give "", a and b; one gives just its name. Hashtable
            // key order is unspecified, so the list order is too.
            if (apps.getItemCount() == 0 && appJsps.size() != 1)
                apps.add("");
            apps.add(appName);
        }

        // A single application is chosen automatically; the handler is called directly with a null
        // event, which it does not use.
        if (apps.getItemCount() == 1) {
            apps.select(0);
            apps_ItemStateChanged(null);
        }
    }

    /**
     * Looks up "application.<name>.dir" in the parameters and scans that tree into a fresh table
     * stored under the name. The table is stored even when no JSP is found, so the application
     * still appears and selecting it reports that no tags were found.
     */
    void processApp(String appName, Parameters p, WaitingWindow wait)
    {
        String docRoot = p.lookup("application." + appName + ".dir");
        // A named application without a directory is skipped entirely. Only "default" falls back
        // to "public_html", which is resolved against the working directory.
        if (docRoot == null || docRoot.equals("")) {
            if (!appName.equalsIgnoreCase("default"))
                return;
            docRoot = "public_html";
        }


        Hashtable files = new Hashtable();
        searchJspFiles(new File(docRoot), files, appName, wait);

        appJsps.put(appName, files);
    }

    /**
     * Recursive depth-first walk in File.list order, scanning into the table given by processApp.
     */
    void searchJspFiles(File root, Hashtable files,
                        String appName, WaitingWindow wait)
    {
        String fns[] = root.list();
        // A missing or unreadable folder lists nothing.
        if (fns == null)
            return;

        for (int i = 0; i < fns.length; ++i) {
            File f = new File(root, fns[i]);

            // The suffix test ignores case. An entry whose name ends in .jsp is always treated as
            // a JSP file and never descended into, even if it is a directory.
            if (fns[i].toLowerCase().endsWith(".jsp")) {
                wait.action.setText("Scanning JSP file " +
                                    f.getAbsolutePath() + "...");
                // The object is not kept here. Whatever it contributes reaches the base-file
                // lookup only through the shared files table passed in.
                new JspFile(f, appName, files);
            }
            else if (f.isDirectory()) {
                wait.action.setText("Scanning directory " +
                                    f.getAbsolutePath() + "...");
                searchJspFiles(f, files, appName, wait);
            }
        }
    }


    /**
     * Each time the frame is shown it is moved to 50,50.
     */
    public void setVisible(boolean b) {
        if (b)
        {

            // Place the window somewhere visible
            //
            setLocation(50, 50);
        }

        super.setVisible(b);
    }

    /**
     * Any Throwable during construction, scanning included, is printed and ends the process with
     * status 1.
     */
    static public void main(String args[]) {
        try {
            //Create a new instance of our application's frame, and make it visible.
            (new Xltagext(args)).setVisible(true);
        } catch (Throwable t) {
            System.err.println(t);
            t.printStackTrace();
            //Ensure the application exits with an error condition.
            System.exit(1);
        }
    }

    /**
     * The size is read before super.addNotify because the insets are only known once the peer
     * exists. The frame then grows by the insets so the client area keeps the designed size, and
     * each control moves by the top-left inset.
     */
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension size = getSize();

        super.addNotify();

        // Guards against shifting the controls a second time if addNotify runs again.
        if (fComponentsAdjusted)
            return;

        // Adjust components according to the insets
        setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++)
        {
            Point p = components[i].getLocation();
            p.translate(getInsets().left, getInsets().top);
            components[i].setLocation(p);
        }
        fComponentsAdjusted = true;
    }

    // Used for addNotify check.
    boolean fComponentsAdjusted = false;

    //{{DECLARE_CONTROLS
    FileDialog openFileDialog1 = new FileDialog(this);
    java.awt.Label label3 = new java.awt.Label();
    java.awt.Choice apps = new java.awt.Choice();
    java.awt.Label label2 = new java.awt.Label();
    java.awt.Choice baseFiles = new java.awt.Choice();
    java.awt.ScrollPane scrollPane1 = new java.awt.ScrollPane();
    /**
     * Rows are added in currentJsps order, so a row index is also an index into currentJsps;
     * removeButton relies on this.
     */
    java.awt.List jspList = new java.awt.List();
    java.awt.Button removeButton = new java.awt.Button();
    java.awt.Button addButton = new java.awt.Button();
    java.awt.Label label1 = new java.awt.Label();
    /**
     * Every edit recomputes the proposed target path through checkNewTargetFile.
     */
    java.awt.TextField langCode = new java.awt.TextField();
    java.awt.Button selectLang = new java.awt.Button();
    java.awt.Button saveAs = new java.awt.Button();
    java.awt.TextField targetFile = new java.awt.TextField();
    java.awt.Checkbox updatesOnly = new java.awt.Checkbox();
    java.awt.Button browsePreviousFile = new java.awt.Button();
    java.awt.TextField previousFile = new java.awt.TextField();
    java.awt.Button build = new java.awt.Button();
    java.awt.MenuBar mainMenuBar = new java.awt.MenuBar();
    java.awt.Menu menu1 = new java.awt.Menu();
    java.awt.MenuItem exitMenuItem = new java.awt.MenuItem();
    java.awt.Menu menu3 = new java.awt.Menu();
    java.awt.MenuItem aboutMenuItem = new java.awt.MenuItem();
    //}}

    class SymWindow extends java.awt.event.WindowAdapter
    {
        /**
         * Closing the window does not dispose it; it opens the quit dialog.
         */
        public void windowClosing(java.awt.event.WindowEvent event)
        {
            Object object = event.getSource();
            if (object == Xltagext.this)
                Xltagext_WindowClosing(event);
        }
    }

    void Xltagext_WindowClosing(java.awt.event.WindowEvent event)
    {
        Xltagext_WindowClosing_Interaction1(event);
    }

    void Xltagext_WindowClosing_Interaction1(java.awt.event.WindowEvent event)
    {
        // Exceptions from creating or showing the dialog are ignored, so the frame just stays
        // open.
        try {
        // Show the QuitDialog
        //
        new QuitDialog(this, true).setVisible(true);
        } catch (Exception e) {
        }
    }

    class EvtListener implements ActionListener
    {
        /**
         * Routes each action to its handler by comparing the source against the control fields by
         * identity.
         */
        public void actionPerformed(java.awt.event.ActionEvent event)
        {
            Object object = event.getSource();
            if (object == aboutMenuItem)
                aboutMenuItem_ActionPerformed(event);
            else if (object == exitMenuItem)
                exitMenuItem_ActionPerformed(event);
            else if (object == removeButton)
                removeButton_ActionPerformed(event);
            else if (object == addButton)
                addButton_ActionPerformed(event);
            else if (object == saveAs)
                saveAs_ActionPerformed(event);
            else if (object == selectLang)
                selectLang_ActionPerformed(event);
            else if (object == build)
                build_ActionPerformed(event);
            else if (object == browsePreviousFile)
                browsePreviousFile_ActionPerformed(event);
        }
    }

    void aboutMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
    {
        aboutMenuItem_ActionPerformed_Interaction1(event);
    }

    void aboutMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
        try {
        // Show the AboutDialog
        //
        new AboutDialog(this, true).setVisible(true);
        } catch (Exception e) {
        }
    }

    void exitMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
    {
        exitMenuItem_ActionPerformed_Interaction1(event);
    }

    void exitMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
        // Exit from the menu takes the same path as the window close box.
        try {
        // Show the QuitDialog
        //
        new QuitDialog(this, true).setVisible(true);
        } catch (Exception e) {
        }
    }

    /**
     * Named like the AWT interface, which is why the interface is written with its full name here
     * and why new ItemListener() in the constructor creates this class.
     */
    class ItemListener implements java.awt.event.ItemListener
    {
        public void itemStateChanged(java.awt.event.ItemEvent event)
        {
            Object object = event.getSource();
            if (object == baseFiles)
                baseFiles_ItemStateChanged(event);
            else if (object == jspList)
                jspList_ItemStateChanged(event);
            else if (object == apps)
                apps_ItemStateChanged(event);
            else if (object == updatesOnly)
                updatesOnly_ItemStateChanged(event);
        }
    }

    /**
     * Also called with a null event from apps_ItemStateChanged. The list and currentJsps are
     * cleared first, so any early return leaves nothing stale on screen.
     */
    void baseFiles_ItemStateChanged(java.awt.event.ItemEvent event)
    {
        jspList.removeAll();
        currentJsps = null;

        String bf = baseFiles.getSelectedItem();
        currentBaseFile = bf;
        if (bf == null || bf.equals(""))
            return;
        String app = apps.getSelectedItem();
        if (app == null || app.equals(""))
            return;
        Hashtable files = (Hashtable) appJsps.get(app);

        // The lookup is done in lower case: choosing "Main.txt" looks up "main.txt" in the
        // application's table.
        Vector jsps = (Vector) files.get(bf.toLowerCase());
        if (jsps == null) {
            new Message(this, "No files", "Application does not have any blx:xltFile tags").setVisible(true);
        } else {
            currentJsps = jsps;
            redisplayJsps();
            // Proposes a target file name now that a base file is known.
            checkNewTargetFile();
        }
    }

    void removeButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        // The index is valid for currentJsps because redisplayJsps fills the list in the same
        // order.
        int s = jspList.getSelectedIndex();
        if (s < 0)
            return;

        if (currentJsps != null && s < currentJsps.size()) {
            // Remove it...
            currentJsps.remove(s);
            redisplayJsps();
            // Rebuilding the list clears its selection, so Remove is disabled to match.
            removeButton.setEnabled(false);
        }
    }

    /**
     * Requires currentJsps to be non-null; its callers only call it after assigning a Vector.
     */
    void redisplayJsps()
    {
        jspList.removeAll();
        for (int i = 0; i < currentJsps.size(); ++i) {
            JspFile jsp = (JspFile) currentJsps.elementAt(i);
            jspList.add(jsp.path);
        }
    }

    void addButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
    }

    void jspList_ItemStateChanged(java.awt.event.ItemEvent event)
    {
        // Remove is usable only while a row is selected.
        if (jspList.getSelectedIndex() >= 0)
            removeButton.setEnabled(true);
        else
            removeButton.setEnabled(false);
    }

    class TextListener implements java.awt.event.TextListener
    {
        public void textValueChanged(java.awt.event.TextEvent event)
        {
            if (event.getSource() == langCode)
                langCode_TextValueChanged(event);
        }
    }

    void langCode_TextValueChanged(java.awt.event.TextEvent event)
    {
        checkNewTargetFile();
    }

    /**
     * Proposes the target path by inserting "_" plus the language code, with dashes turned into
     * underscores, before the last dot of the base file name. Example: "strings.txt" and "pt-BR"
     * give "strings_pt_BR.txt"; "strings" gives "strings_pt_BR". The path is made absolute against
     * the working directory. It replaces any path typed or chosen earlier, and does nothing if
     * either input is empty.
     */
    void checkNewTargetFile()
    {
        String lang = langCode.getText();

        if (lang == null || lang.equals(""))
            return;
        if (currentBaseFile == null || currentBaseFile.equals(""))
            return;

        // Find extension
        int p = currentBaseFile.lastIndexOf('.');
        String fileLang = lang.replace('-', '_');
        String nf;

        if (p < 0)
            nf = currentBaseFile + "_" + fileLang;
        else
            nf = currentBaseFile.substring(0, p) + "_" + fileLang
                + currentBaseFile.substring(p);

        targetFile.setText(new File(nf).getAbsolutePath());
    }

    void saveAs_ActionPerformed(java.awt.event.ActionEvent event)
    {
        // A cancelled dialog returns a null file name and leaves the target field unchanged.
        FileDialog fd = new FileDialog(this,
                                       "Translation file path",
                                       FileDialog.SAVE);

        fd.setVisible(true);
        String f = fd.getFile();
        if (f == null)
            return;

        targetFile.setText(new File(new File(fd.getDirectory()), f).getAbsolutePath());
    }

    /**
     * The language code changes only when the list dialog reports OK.
     */
    void selectLang_ActionPerformed(java.awt.event.ActionEvent event)
    {
        LangList l = new LangList(this);
        l.setVisible(true);

        if (l.getOk()) {
            langCode.setText(l.getLangCode());
        }
    }

    /**
     * Clears everything downstream of the application choice before reading it, so a blank or
     * empty selection leaves no stale base file, list or JspFile vector.
     */
    void apps_ItemStateChanged(java.awt.event.ItemEvent event)
    {
        baseFiles.removeAll();
        jspList.removeAll();
        currentBaseFile = null;
        currentJsps = null;

        String app = apps.getSelectedItem();
        if (app == null || app.equals(""))
            return;

        Hashtable newFiles = (Hashtable) appJsps.get(app);
        if (newFiles == null || newFiles.size() == 0) {
            new Message(this, "No Files", "No blx:xltFile tags were found").setVisible(true);
            return;
        }

        Enumeration enumeration = newFiles.keys();
        while (enumeration.hasMoreElements()) {
            String baseFile = (String) enumeration.nextElement();
            // Follows the same convention as the application list: a blank first item when there
            // are several base files, and automatic selection when there is only one.
            if (baseFiles.getItemCount() == 0
                && newFiles.size() != 1)
                baseFiles.add("");
            baseFiles.add(baseFile);
        }

        if (baseFiles.getItemCount() == 1) {
            baseFiles.select(0);
            baseFiles_ItemStateChanged(null);
        }
    }

    /**
     * Writes newlines in continuation form. After each '\n' it adds "-", preceded by "# " when
     * sharp is set so the line stays a comment. Example: "a\nb" becomes "a\n-b", or "a\n# -b" with
     * sharp. The previous-file reader in build reads this form back. Only '\n' is checked, so a
     * '\r' before it is kept.
     */
    String quoteNls(String value, boolean sharp)
    {
        if (value.indexOf('\n') < 0)
            return value;

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);

            buf.append(c);

            if (c == '\n') {
                if (sharp)
                    buf.append("# ");
                buf.append("-");
            }
        }
        return buf.toString();
    }

    void build_ActionPerformed(java.awt.event.ActionEvent event)
    {
        // The checks run in order: tags to save, a target path, then a base file. Each failure
        // shows a message and writes nothing.
        if (currentJsps == null || currentJsps.size() == 0) {
            new Message(this, "No tags to save",
                        "There are no translation tags to save").setVisible(true);
            return;
        }

        String fn = targetFile.getText();
        if (fn == null || fn.equals("")) {
            new Message(this, "No file", "Please specify a filename to save").setVisible(true);
            return;
        }
        if (currentBaseFile == null || currentBaseFile.equals("")) {
            new Message(this, "No file", "Please provide a translaton file").setVisible(true);
            return;
        }

        Hashtable seen = new Hashtable();
        Hashtable previous = null;

        // Do we have an updates only?
        if (updatesOnly.getState()) {
            // Open a previous files
            String fname = previousFile.getText();

            if (fname == null || fname.equals("")) {
                new Message(this, "No file",
                            "Please provide a previous files to compare against, for retrieving updates").setVisible(true);
                return;
            }
            previous = new Hashtable();

            try {
                // Reads the previous file line by line. A line whose first character is # or ; is
                // a comment; this is checked before trimming. A trimmed line starting with "-"
                // continues the current value. A line with "=" after its first character starts a
                // new pair. Example: "title=Hello" then "-world" stores title as "Hello", the line
                // separator, then "world".
                BufferedReader in = new BufferedReader(new FileReader(fname));
                String k = null, v = null;

                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("#") || line.startsWith(";"))
                        continue;

                    line = line.trim();
                    if (line.equals(""))
                        continue;

                    if (line.startsWith("-")) {
                        // Continuation line
                        if (v != null)
                            v += nl + line.substring(1);
                        continue;
                    }

                    // The pending pair is stored only when the next pair line arrives, so all its
                    // continuation lines are joined first. A line without a usable "=" leaves k
                    // and v null, so the continuation lines after it are dropped.
                    if (k != null && v != null) {
                        previous.put(k, v);
                        k = v = null;
                    }

                    // Parse k=v
                    int p = line.indexOf('=');
                    if (p > 0) {
                        k = line.substring(0, p).trim();
                        // Only the key is trimmed; the value keeps any space after "=", though
                        // trailing space is gone because the whole line was trimmed.
                        v = line.substring(p + 1);
                    }
                }
                // Stores the last pair, which no following line has flushed.
                if (k != null && v != null) {
                    previous.put(k, v);
                }
                in.close();
            } catch (Exception e) {
                new Message(this, "I/O Error",
                            "Error reading " + fname + ": " + e.toString()).setVisible(true);
                // Any read or parse error aborts the build before the target file is opened.
                return;
            }
        }

        boolean hasWarnings = false;

        try {
            // FileWriter replaces any existing target file.
            PrintWriter out = new PrintWriter(new FileWriter(fn));
            for (int h = 0; h < currentJsps.size(); ++h) {
                JspFile jf = (JspFile) currentJsps.elementAt(h);
                // Returns keys and values alternating for this base file, or null when this JSP
                // has none for it.
                Vector v = jf.getFileData(currentBaseFile);
                if (v == null)
                    continue;

                // Steps over pairs. An odd last element has no value and is skipped: with five
                // elements, i takes 0 and 2 only.
                for (int i = 0; i < v.size() - 1; i += 2) {
                    String key = (String) v.elementAt(i);
                    String value = (String) v.elementAt(i + 1);

                    // Trimmed before both the duplicate check and the output, so values that
                    // differ only in outer whitespace count as the same.
                    value = value.trim();

                    String vOld = (String) seen.get(key);

                    // The first JSP in list order to define a key wins. A later value differing
                    // beyond case is written only as a commented warning; an equal one is dropped.
                    if (vOld != null) {
                        if (!vOld.equalsIgnoreCase(value)) {
                            out.println("# ** WARNING **:  Different values for \"" +
                                        key + "\"");
                            out.println("# " + quoteNls(value, true));
                            hasWarnings = true;
                        }
                    } else {
                        seen.put(key, value);

                        String oldValue = null;

                        // In updates-only mode, a key with a non-empty previous value equal to the
                        // new one is left out; a different value is written under a NOTE comment.
                        // Keys that are missing or empty in the previous file are written as new
                        // entries.
                        if (previous != null) {
                            oldValue = (String) previous.get(key);
                            if (oldValue != null && !oldValue.equals("")) {
                                // Have one already, do we need to update the
                                // one we have?
                                if (oldValue.equals(value)) {
                                    // Same as what's in the file
                                    continue;
                                }

                                // Just print it...
                                out.println("# ** NOTE **" + "  Changed tag");
                            }
                        }

                        // Print the keys
                        out.println(key + "=" + quoteNls(value, false));
                    }
                }
            }
            // The writer is closed before the result is reported. After the message's setVisible
            // call returns, the program exits with status 0.
            out.close();
            if (hasWarnings)
                new Message(this, "Completed",
                            "Tags have been saved in " + fn + "\n"
                            + "Please see file for warnings on conflicting values for keys").setVisible(true);
            else
                new Message(this, "Completed",
                            "Tags have been saved in " + fn).setVisible(true);
            System.exit(0);
        } catch (Exception e) {
            // On failure the frame stays open, so the user can change the path and build again.
            new Message(this, "I/O Error",
                        "Error saving to " + fn + "\n"
                        + e.toString()).setVisible(true);
        }
    }

    void updatesOnly_ItemStateChanged(java.awt.event.ItemEvent event)
    {
        // Keeps the previous-file field and its browse button enabled only while Updates Only is
        // checked.
        if (updatesOnly.getState()) {
            browsePreviousFile.setEnabled(true);
            previousFile.setEnabled(true);
        } else {
            browsePreviousFile.setEnabled(false);
            previousFile.setEnabled(false);
        }
    }


    void browsePreviousFile_ActionPerformed(java.awt.event.ActionEvent event)
    {
        FileDialog fd = new FileDialog(this,
                                       "Base file to compare against (only new entries will be added)",
                                       FileDialog.LOAD);

        // A cancelled dialog leaves the previous file path unchanged.
        fd.setVisible(true);
        String f = fd.getFile();
        if (f == null)
            return;

        previousFile.setText(new File(new File(fd.getDirectory()), f).getAbsolutePath());
    }
}
