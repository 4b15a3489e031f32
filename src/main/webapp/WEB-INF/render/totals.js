// Sums the amounts of the request's leaf_amounts (comma-separated), for the FreeMarker operation "summary".
function totals(param) {
    var amounts = new java.util.ArrayList();
    var total = 0;
    var text = param.get("leaf_amounts");
    if (text) {
        var parts = String(text).split(",");
        for (var i = 0; i < parts.length; i++) {
            amounts.add(parseInt(parts[i]));
            total += parseInt(parts[i]);
        }
    }
    var result = new java.util.HashMap();
    result.put("title", param.get("leaf_title") ? String(param.get("leaf_title")) : "Summary");
    result.put("amounts", amounts);
    result.put("total", total);
    return result;
}
