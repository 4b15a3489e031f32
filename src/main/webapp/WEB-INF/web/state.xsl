<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="keep_colour"/>
  <xsl:template match="/">colour=<xsl:value-of select="$keep_colour"/></xsl:template>
</xsl:stylesheet>
