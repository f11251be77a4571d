/*
 * Builds a CSS string that lays a chapter out in screen-width columns, a script tag defining
 * functions that locate a named anchor, and a snippet that calls getAnchorPos and hands the result
 * to an object named Android. getAnchorLocationJS relies on its js argument defining getAnchorPos,
 * as the text from getJavaScript does.
 */
package com.veldero.reader.ui.widget.epub;

import com.veldero.reader.ui.action.EPUBReadingActivity;

public class EPUBJavaScript {
	/**
	 * w and h are the view size in px. The html element gets marginSpace padding on the top,
	 * bottom and left, with none on the right. Each column is w minus 2*marginSpace wide, with a
	 * gap of 2*marginSpace. Example: w 720 and margin 20 give 680px columns and a 40px gap, so a
	 * column plus its gap spans exactly one 720px screen.
	 */
	public static String getWebCss(int w, int h, int marginSpace, EPUBReadingActivity context){
		String css = " html {  padding: " + marginSpace + "px 0px " + marginSpace + "px " + marginSpace + "px; "
				+ "height: " + (h-marginSpace*2) + "px;  "
				+ "-webkit-column-gap: " + (marginSpace*2) + "px;  "
				+ "-webkit-column-width: " + (w-marginSpace*2) + "px; "
				+ "width : " + (w-marginSpace*2) + "px; "
				+ "-webkit-column-break-inside: avoid; "
				+ "-webkit-column-break-before: avoid; "
				+ "-webkit-column-break-after: avoid; "
				+ "-webkit-column-span: none; "
				+ "-webkit-column-fill: balance; "
				+ "-webkit-touch-callout: none;} "
				+ "img { display: block; margin-left: auto; margin-right: auto; "
				+ "-webkit-column-break-inside: avoid; "
				+ "-webkit-column-break-before: avoid; "
				+ "-webkit-column-break-after: avoid; "
				+ "max-height: 100% !important; "
				+ "max-width: 100% !important; "
				+ "height : auto !important;} "
				+ "img:not([width]), img[width=\"100%\"] { width: auto !important;} "
				+ "img:not([height]), img[height=\"100%\"] { height: auto !important;} "
				+ "body{padding-right:0px;-webkit-text-size-adjust: 100%;} "
				+ "p {text-align:justify;}  "
				+ "highlight{background-color:yellow;}";
		return css;
	}
	public static String getJavaScript(){
		// getOffset turns an element's viewport box into a document offset by adding the window
		// scroll and subtracting the client border, and returns 0,0 if no box is obtained.
		// getAnchorPos searches document.anchors by name or id, then every a tag by id. It returns
		// 0 when nothing matches, so a missing anchor and one at the very left give the same
		// value.
		String javaScript="<script type='text/javascript'> "
				+"function getOffset(elem) { "
				+"var jOffset = jQuery(elem).offset(); "
				+"var jPosition = jQuery(elem).position(); "
				+"console.log('jQuery GetOffset running...'); "
				+"console.log('\tjOffset:' + jOffset.left + 'x' + jOffset.top); "
				+"console.log('\tPosition:' + jPosition.left + 'x' + jPosition.top); "
				+"console.log('GetOffset running...'); "
				+"var box = null; "
				+"var doc = document; "
				+"var docElem = document.documentElement; "
				+"try { "
				+"\tbox = elem.getBoundingClientRect(); "
				+"console.log('Box : '+box.left+'   '+box.top) "
				+"} catch(e) {} "
				+"if (!box){return{left:0,top:0}}"
				+"console.log('before calc offset,left is : ' + box.left); "
				+"var body = doc.body, "
				+"win = window, "
				+"clientTop  = docElem.clientTop  || body.clientTop  || 0, "
				+"clientLeft = docElem.clientLeft || body.clientLeft || 0, "
				+"scrollTop  = win.pageYOffset || true && docElem.scrollTop  || body.scrollTop, "
				+"scrollLeft = win.pageXOffset || true && docElem.scrollLeft || body.scrollLeft, "
				+"top  = box.top  + scrollTop  - clientTop, "
				+"left = box.left + scrollLeft - clientLeft; "
				+"console.log('Left: '+left); "
				+"return { top: top, left: left }; } "
				+"function getAnchorPos(anchorName){ "
				+"console.log('ScrollWidth: '+document.documentElement.scrollWidth); "
				+"var anchors=document.anchors,anchor; "
				+"for(var i=0,len=anchors.length;i<len;i++){"
				+"\t\tif(anchors[i].name==anchorName||anchors[i].id==anchorName){"
				+"\t\t\tanchor=anchors[i];break;"
				+"\t\t} "
				+"} "
				+"if(!anchor){"
				+"\t\tanchors=document.getElementsByTagName('a');"
				+"\t\tfor(var i=0,len=anchors.length;i<len;i++){"
				+"\t\t\tif(anchors[i].id==anchorName){"
				+"\t\t\t\tanchor=anchors[i];break;"
				+"\t\t\t}"
				+"\t\t}"
				+"\t}"
				+"\tif(!anchor){return 0;} "
				+"console.log('Android Find : '+anchor);"
				+"\treturn getOffset(anchor).left;"
				+"\t}"
				+"\t</script>";			
		return javaScript;
	}
	public static String getAnchorLocationJS(String anchor,String js){
		// 转义锚点名，防止破坏JS字符串字面量
		String safeAnchor = anchor == null ? null : anchor.replace("\\", "\\\\").replace("'", "\\'");
		// The snippet passes the anchor's left offset to Android.getAnchorPos. A null anchor is
		// concatenated as the literal text null inside the quotes.
		return	js + " var start=(new Date).getTime(); "
				+"var anchorX=getAnchorPos('"+safeAnchor+"'); "
				+"Android.getAnchorPos(anchorX); "
				+" var coastTime=(new Date).getTime()-start; ";
	}

}
