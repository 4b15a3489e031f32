<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html>
      <head><title>Books</title></head>
      <body>
        <h1>Books</h1>
        <ul>
          <xsl:for-each select="//BOOK">
            <li><xsl:value-of select="."/> (<xsl:value-of select="@author"/>, <xsl:value-of select="@year"/>)</li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
