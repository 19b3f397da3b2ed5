<%@ taglib prefix="t" uri="/WEB-INF/blx.tld" %>
<%-- <t:xlt ref="hidden">not collected</t:xlt> --%>
<t:xltFile file="msgs.properties">
<h1><t:xlt ref="title">Welcome</t:xlt></h1>
<p><t:xlt ref="greeting">Hello <b>big</b>
world</t:xlt></p>
<blx:xlt ref="other">another prefix</blx:xlt>
</t:xltFile>
