<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/CATALOGUE">
    <html>
      <head><title>Catalogue</title></head>
      <body>
        <h1>Catalogue</h1>
        <xsl:for-each select="*">
          <h2><xsl:value-of select="name()"/></h2>
          <ul>
            <xsl:for-each select="ITEM">
              <li><xsl:value-of select="@TITLE"/> (<xsl:value-of select="@AUTHOR"/>)</li>
            </xsl:for-each>
          </ul>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
