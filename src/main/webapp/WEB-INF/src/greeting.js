// script://src/greeting.js/greet?src_ calls greet with the parameter map;
// script://src/greeting.js/?src_ evaluates the whole script with the map bound to param.
function greet(param) {
    var name = String(param.get('name') || 'world').replace(/&/g, '&amp;').replace(/</g, '&lt;');
    return '<GREETING>Hello, ' + name + '!</GREETING>';
}
typeof param === 'undefined' ? null : greet(param);
