// The security environment of the request (DefaultXMLSource.addSpecialParams) as an XML element.
function escaped(name) {
  var value = param.get(name);
  return value == null ? '' : String(value).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;');
}
'<WHO REMOTE_USER="' + escaped('REMOTE_USER') + '" LEAF_ACTION="' + escaped('LEAF_ACTION') + '" LEAF_DOMAIN="' + escaped('LEAF_DOMAIN')
    + '" LEAF_SECURITY_RESULT="' + escaped('LEAF_SECURITY_RESULT') + '" REMOTE_ADDR="' + escaped('REMOTE_ADDR') + '"/>'
