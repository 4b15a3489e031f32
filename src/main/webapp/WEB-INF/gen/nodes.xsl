<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><body><h2>Scheduled</h2><ul>
      <xsl:for-each select="//TARGET">
        <li><xsl:value-of select="@Prefijo"/>/<xsl:value-of select="@Codigo"/>.html</li>
      </xsl:for-each>
    </ul></body></html>
  </xsl:template>
</xsl:stylesheet>
