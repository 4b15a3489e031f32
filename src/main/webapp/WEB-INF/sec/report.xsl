<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/PAGE">
    <html>
      <head><title><xsl:value-of select="REPORT/@TITLE"/></title></head>
      <body>
        <p>User <b><xsl:value-of select="WHO/@REMOTE_USER"/></b>, action <xsl:value-of select="WHO/@LEAF_ACTION"/>
          in domain <xsl:value-of select="WHO/@LEAF_DOMAIN"/> from <xsl:value-of select="WHO/@REMOTE_ADDR"/>
          (<a href="?logout=1">log out</a>)</p>
        <h1><xsl:value-of select="REPORT/@TITLE"/></h1>
        <ul>
          <xsl:for-each select="REPORT/LINE"><li><xsl:value-of select="@NAME"/>: <xsl:value-of select="@VALUE"/></li></xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
