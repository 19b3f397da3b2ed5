package obvetor.tools.blxpack;

import java.awt.Frame;

/**
 * Asks for a resource path under /WEB-INF/ to add to the package, e.g. "lib/x.jar", and the local
 * file that it comes from.
 */
public class AddResourceDlg extends AddUrlDlg {
  public AddResourceDlg(Frame parent) {
    super(parent, "Add Resource", "Path under /WEB-INF/:");
  }
}
