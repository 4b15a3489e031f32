<?xml version="1.0" encoding="UTF-8"?>
<!-- The sales as a page; FlyingSaucerOperation forces XML output for the PDF. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html>
      <head><title>Sales</title>
        <style type="text/css">td, th { border: 1px solid #888; padding: 4px; }</style>
      </head>
      <body>
        <h1>Sales <xsl:value-of select="//SALES/@YEAR"/></h1>
        <table>
          <tr><th>Region</th><th>Amount</th></tr>
          <xsl:for-each select="//SALE">
            <tr><td><xsl:value-of select="@REGION"/></td><td><xsl:value-of select="@AMOUNT"/></td></tr>
          </xsl:for-each>
        </table>
        <p>Total: <xsl:value-of select="sum(//SALE/@AMOUNT)"/><br/>XSLT</p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
