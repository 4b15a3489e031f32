<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/GREETING"><b class="xsleval"><xsl:value-of select="."/> (<xsl:value-of select="@locale"/>)</b></xsl:template>
</xsl:stylesheet>
