<#-- A summary from the operation's data sources: "totals" (a script) and "leaf" (a class) -->
<html>
<head><title>Summary</title></head>
<body>
<h1>${totals.title}</h1>
<ul>
<#list totals.amounts as amount>
<li>${amount}</li>
</#list>
</ul>
<p>Total: ${totals.total}</p>
<pre>${leaf?html}</pre>
</body>
</html>
