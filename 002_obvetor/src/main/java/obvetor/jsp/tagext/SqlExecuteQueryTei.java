package obvetor.jsp.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the scripting variable of a sqlExecuteQuery tag: the java.sql.ResultSet named by its
 * "resultSet" attribute, inside the tag's body.
 */
public class SqlExecuteQueryTei extends TagExtraInfo {

    public VariableInfo[] getVariableInfo(TagData data) {
	return new VariableInfo[] {
	    new VariableInfo(data.getAttributeString("resultSet"), "java.sql.ResultSet", true, VariableInfo.NESTED)
	};
    }
}
