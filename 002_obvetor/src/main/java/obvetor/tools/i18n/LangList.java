/*
 * Collects a language code for every available JDK locale that has a language, keyed "lang" or
 * "lang-COUNTRY" in a sorted map, and fills the AWT list from that map in key order. Because the
 * rows follow the key order, a selected row index is turned back into its code by indexing the
 * map's key array. OK stays disabled until a row is selected; OK or a double click stores the code
 * and sets ok, and every button or close disposes the dialog.
 */
package obvetor.tools.i18n;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Modal list of the language codes the JDK knows ("fr", "fr-CA", ...) with their names; OK or a
 * double click takes the selected one.
 */
public class LangList extends Dialog
{
    List langs = new List(16);
    /**
     * A TreeMap keeps the codes sorted and holds each code once; the list rows are added in this
     * order, so row i is always the i-th key, which EvtListener relies on.
     */
    TreeMap codes = new TreeMap();
    Button okButton = new Button("OK");
    Button cancelButton = new Button("Cancel");
    boolean ok = false;
    String langCode = null;

    public LangList(Frame parent)
    {
        super(parent, "Select Language", true);
        setBackground(Color.lightGray);
        Locale all[] = Locale.getAvailableLocales();
        for (int i = 0; i < all.length; i++) {
            // Locales without a language have no code to offer and are skipped.
            if (all[i].getLanguage().equals(""))
                continue;
            String code = all[i].getLanguage();
            // Language "fr" with country "CA" gives "fr-CA"; the variant is ignored, so locales
            // that differ only in variant share one key and the later put wins.
            if (!all[i].getCountry().equals(""))
                code += "-" + all[i].getCountry();
            // The display name is rebuilt from language and country alone, so it matches the code
            // and not the variant.
            codes.put(code, new Locale(all[i].getLanguage(), all[i].getCountry()).getDisplayName());
        }
        for (Iterator it = codes.keySet().iterator(); it.hasNext();) {
            String code = (String)it.next();
            langs.add(code + "  " + codes.get(code));
        }
        add("Center", langs);
        Panel p = new Panel();
        p.add(okButton);
        p.add(cancelButton);
        add("South", p);
        // Enabled by SelectListener once a row is selected.
        okButton.setEnabled(false);
        EvtListener l = new EvtListener();
        okButton.addActionListener(l);
        cancelButton.addActionListener(l);
        // An AWT List fires an ActionEvent on a double click, which goes to the same handler as
        // OK.
        langs.addActionListener(l);
        langs.addItemListener(new SelectListener());
        addWindowListener(new WinAdapter());
        setSize(360, 360);
        setLocationRelativeTo(parent);
    }

    public boolean getOk()
    {
        return ok;
    }

    public String getLangCode()
    {
        return langCode;
    }

    private class EvtListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Any source other than Cancel, that is OK or a double click, takes the selection, but
            // only if a row is selected.
            if (e.getSource() != cancelButton && langs.getSelectedIndex() >= 0) {
                ok = true;
                // With keys ["de", "en", "en-US"], selecting row 2 yields "en-US".
                langCode = (String)codes.keySet().toArray()[langs.getSelectedIndex()];
            }
            // Disposed in every case, so after Cancel ok is false and langCode stays null.
            dispose();
        }
    }

    private class SelectListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            okButton.setEnabled(langs.getSelectedIndex() >= 0);
        }
    }

    private class WinAdapter extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Closing keeps ok false and langCode null, like Cancel.
            dispose();
        }
    }
}
