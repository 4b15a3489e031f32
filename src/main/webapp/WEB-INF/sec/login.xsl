<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/WHO">
    <html>
      <head><title>Sign in</title></head>
      <body>
        <h1>Sign in</h1>
        <xsl:choose>
          <xsl:when test="@LEAF_SECURITY_RESULT='GRANTED_PERMISSION'"><p>You are logged out.</p></xsl:when>
          <xsl:when test="@LEAF_SECURITY_RESULT!=''">
            <p>Security result: <b><xsl:value-of select="@LEAF_SECURITY_RESULT"/></b>
              (user <xsl:value-of select="@REMOTE_USER"/>, domain <xsl:value-of select="@LEAF_DOMAIN"/>,
              action <xsl:value-of select="@LEAF_ACTION"/>)</p>
          </xsl:when>
          <xsl:otherwise><p>Protected pages: <a href="report.sec">report.sec</a>, <a href="admin.sec">admin.sec</a></p></xsl:otherwise>
        </xsl:choose>
        <form method="post" action="">
          <p>User <input name="username"/> Password <input name="password" type="password"/>
            <input type="submit" value="Sign in"/></p>
        </form>
        <p><a href="?logout=1">Log out</a></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
