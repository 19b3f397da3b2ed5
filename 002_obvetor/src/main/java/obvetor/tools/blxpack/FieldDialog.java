package obvetor.tools.blxpack;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * Modal dialog of the packager: a labelled text field per row, each with a Browse button that
 * fills it from a file dialog where a file dialog mode is given, then OK and Cancel. OK is enabled
 * only while every field has text. OK hides the dialog and Cancel, or closing it, disposes it, so
 * AWT's own isValid() stays true after OK and turns false after Cancel.
 */
class FieldDialog extends Dialog {
  TextField fields[];
  boolean ok = false;
  Button okButton = new Button("OK");
  Button cancelButton = new Button("Cancel");

  /**
   * browseModes[i] is FileDialog.LOAD or FileDialog.SAVE for a row with a Browse button, -1 for
   * none.
   */
  FieldDialog(Frame parent, String title, String labels[], int browseModes[]) {
    super(parent, title, true);
    setBackground(Color.lightGray);
    setLayout(new BorderLayout());
    Panel rows = new Panel(new GridLayout(0, 1, 0, 4));
    fields = new TextField[labels.length];
    Listener lsnr = new Listener();
    for (int i=0; i<labels.length; i++) {
      Panel row = new Panel(new BorderLayout(6, 0));
      row.add("West", new Label(labels[i]));
      fields[i] = new TextField(40);
      fields[i].addTextListener(lsnr);
      row.add("Center", fields[i]);
      if (browseModes[i] >= 0) {
        Button browse = new Button("Browse...");
        browse.addActionListener(new Browser(fields[i], labels[i], browseModes[i]));
        row.add("East", browse);
      }
      rows.add(row);
    }
    add("Center", rows);
    Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER, 12, 6));
    buttons.add(okButton);
    buttons.add(cancelButton);
    add("South", buttons);
    okButton.addActionListener(lsnr);
    cancelButton.addActionListener(lsnr);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });
    okButton.setEnabled(false);
    pack();
    setLocationRelativeTo(parent);
  }

  void enableOk() {
    boolean filled = true;
    for (int i=0; i<fields.length; i++) {
      filled &= !fields[i].getText().equals("");
    }
    okButton.setEnabled(filled);
  }

  public boolean getOk() {
    return ok;
  }

  class Listener implements ActionListener, TextListener {
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == okButton) {
        ok = true;
        // Setting a field's text invalidates the dialog; laid out again, it stays valid after OK
        validate();
        setVisible(false);
      }
      else {
        dispose();
      }
    }

    public void textValueChanged(TextEvent e) {
      enableOk();
    }
  }

  class Browser implements ActionListener {
    TextField field;
    String title;
    int mode;

    Browser(TextField field, String title, int mode) {
      this.field = field;
      this.title = title;
      this.mode = mode;
    }

    public void actionPerformed(ActionEvent e) {
      FileDialog fd = new FileDialog((Frame) getParent(), title, mode);
      File f = new File(field.getText());
      if (f.getParent() != null) {
        fd.setDirectory(f.getParent());
      }
      fd.setFile(f.getName());
      fd.setVisible(true);
      if (fd.getFile() != null) {
        field.setText(new File(fd.getDirectory(), fd.getFile()).getPath());
      }
    }
  }
}
