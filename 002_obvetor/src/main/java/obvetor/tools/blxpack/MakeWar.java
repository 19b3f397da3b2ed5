package obvetor.tools.blxpack;

import java.awt.FileDialog;
import java.awt.Frame;

/**
 * Asks for the path of the .war archive to write.
 */
public class MakeWar extends FieldDialog {
  public MakeWar(Frame parent, String title) {
    super(parent, title, new String[] {"Archive file:"}, new int[] {FileDialog.SAVE});
  }

  public void setFileName(String path) {
    fields[0].setText(path);
    enableOk();
  }

  public String getPath() {
    return fields[0].getText();
  }
}
