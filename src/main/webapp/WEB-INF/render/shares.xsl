<?xml version="1.0" encoding="UTF-8"?>
<!-- Adds to each sale its SHARE of the year's total, in percent. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:apply-templates select="//SALES"/>
  </xsl:template>
  <xsl:template match="SALES">
    <SALES YEAR="{@YEAR}">
      <xsl:variable name="total" select="sum(SALE/@AMOUNT)"/>
      <xsl:for-each select="SALE">
        <SALE REGION="{@REGION}" AMOUNT="{@AMOUNT}" SHARE="{round(@AMOUNT * 100 div $total)}"/>
      </xsl:for-each>
    </SALES>
  </xsl:template>
</xsl:stylesheet>
