/* Loaded by DeviceUtils.readRawReader and run before every anchor jump as a javascript: URL, so: no per-cent sign, no line comments, every statement ends with a semicolon. */
var getAnchorPos = function (anchorName) {
    var anchor = null, list = document.anchors, i;
    for (i = 0; i < list.length; i++) {
        if (list[i].name == anchorName || list[i].id == anchorName) {
            anchor = list[i];
            break;
        }
    }
    if (!anchor) {
        anchor = document.getElementById(anchorName);
    }
    if (!anchor) {
        list = document.getElementsByName(anchorName);
        if (list.length > 0) {
            anchor = list[0];
        }
    }
    if (!anchor) {
        return 0;
    }
    var box = anchor.getBoundingClientRect();
    var docElem = document.documentElement, body = document.body;
    var scrollLeft = window.pageXOffset || docElem.scrollLeft || body.scrollLeft || 0;
    var clientLeft = docElem.clientLeft || body.clientLeft || 0;
    return Math.round(box.left + scrollLeft - clientLeft);
};
