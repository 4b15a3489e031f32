// The security environment of the request (DefaultXMLSource.addSpecialParams) as an XML element.
function v(name) {
  var value = param.get(name);
  return value == null ? '' : String(value).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;');
}
'<WHO REMOTE_USER="' + v('REMOTE_USER') + '" LEAF_ACTION="' + v('LEAF_ACTION') + '" LEAF_DOMAIN="' + v('LEAF_DOMAIN')
    + '" LEAF_SECURITY_RESULT="' + v('LEAF_SECURITY_RESULT') + '" REMOTE_ADDR="' + v('REMOTE_ADDR') + '"/>'
