<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/PAGE"><p class="page_es">Español: <xsl:value-of select="TITLE"/></p></xsl:template>
</xsl:stylesheet>
