<html><body>
<blx:xltFile file="Msgs.properties">
<blx:xlt ref="bye">Good bye</blx:xlt>
</blx:xltFile>
</body></html>
