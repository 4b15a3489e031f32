<?xml version="1.0" encoding="UTF-8"?>
<!-- A bar chart of the sales as SVG; the labels give the share where there is one. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="http://www.w3.org/2000/svg">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:variable name="sales" select="//SALES"/>
    <svg width="400" height="240" viewBox="0 0 400 240">
      <rect width="400" height="240" fill="white"/>
      <text x="200" y="20" text-anchor="middle" font-family="sans-serif" font-size="14">Sales <xsl:value-of select="$sales/@YEAR"/></text>
      <xsl:for-each select="$sales/SALE">
        <xsl:variable name="x" select="30 + (position() - 1) * 90"/>
        <rect x="{$x}" y="{210 - @AMOUNT}" width="60" height="{@AMOUNT}" fill="steelblue"/>
        <text x="{$x + 30}" y="228" text-anchor="middle" font-family="sans-serif" font-size="12">
          <xsl:value-of select="@REGION"/>
          <xsl:if test="@SHARE"> (<xsl:value-of select="@SHARE"/>%)</xsl:if>
        </text>
      </xsl:for-each>
    </svg>
  </xsl:template>
</xsl:stylesheet>
