package obvetor.tools.blxpack;

import java.awt.FileDialog;
import java.awt.Frame;

/**
 * Asks for a URL to add to the package and the local file that it serves.
 */
public class AddUrlDlg extends FieldDialog {
  public AddUrlDlg(Frame parent) {
    this(parent, "Add URL", "URL:");
  }

  AddUrlDlg(Frame parent, String title, String urlLabel) {
    super(parent, title, new String[] {urlLabel, "Local file:"}, new int[] {-1, FileDialog.LOAD});
  }

  public String getUrl() {
    return fields[0].getText();
  }

  public String getPath() {
    return fields[1].getText();
  }
}
