<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/ACCESS">
    <html><body><p>No login: <xsl:value-of select="NO_LOGIN/@REASON"/></p></body></html>
  </xsl:template>
</xsl:stylesheet>
