<#-- The sales as XHTML: a page, or the source of a PDF -->
<#assign sales=doc.SALES total=0>
<html>
<head><title>Sales</title>
<style type="text/css">td, th { border: 1px solid #888; padding: 4px; }</style>
</head>
<body>
<h1>Sales ${sales.@YEAR}</h1>
<table>
<tr><th>Region</th><th>Amount</th></tr>
<#list sales.SALE as sale>
<tr><td>${sale.@REGION}</td><td>${sale.@AMOUNT}</td></tr>
<#assign total=total+sale.@AMOUNT?number>
</#list>
</table>
<p>Total: ${total}<br/>FreeMarker</p>
</body>
</html>
