package obvetor.utils;

import java.util.Hashtable;

/**
 * A node of the tree that XmlParser builds: a tag (eltype 1, content holds its name, sub its
 * first child) or a run of text (content holds the text). Siblings are linked through next.
 */
public class XmlElement
{
	public int eltype;
	public String content;
	public XmlElement sub;
	public XmlElement next;
	Hashtable attributes = null;

	public void putAttribute(String name, String value)
	{
		if(attributes == null)
			attributes = new Hashtable();
		attributes.put(name, value);
	}

	/** The text directly inside this tag, its text children joined; null when it has none */
	public String getIncludedContent()
	{
		StringBuffer sb = null;
		for(XmlElement e = sub; e != null; e = e.next)
			if(e.eltype != 1)
			{
				if(sb == null)
					sb = new StringBuffer();
				sb.append(e.content);
			}
		return sb == null ? null : sb.toString();
	}
}
