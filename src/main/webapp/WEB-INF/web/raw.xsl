<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>
  <xsl:template match="/PAGE"><h1><xsl:value-of select="TITLE"/></h1></xsl:template>
</xsl:stylesheet>
