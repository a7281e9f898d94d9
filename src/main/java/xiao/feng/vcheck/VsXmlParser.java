/*
 * Turns the update server's XML reply into a list of VsXmlItem, one per LastVersion element, using
 * a pull parser. The loop remembers the most recently opened tag in name and stores the next text
 * event in the matching field of the item being built.
 */
package xiao.feng.vcheck;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VsXmlParser
{
	public static List<VsXmlItem> get(String input) throws XmlPullParserException, IOException  {
		    List<VsXmlItem> items = null;
			VsXmlItem item = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new ByteArrayInputStream(input.getBytes()), "utf-8"); 
			int eventType = parser.getEventType();
			String name = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The parser begins at START_DOCUMENT, so a list is always created. A reply
					// with no LastVersion element returns an empty list.
					items = new ArrayList<VsXmlItem>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if ("LastVersion".equals(name)) {
						item = new VsXmlItem();
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if ("LastVersion".equals(name)) {
						// The item is added only when its closing tag arrives, so an unclosed
						// final entry is dropped.
						items.add(item);
						item = null;
					}
					// Clearing name at every closing tag keeps the whitespace between elements
					// from overwriting the previous field. In
					// "<VersionID>10200</VersionID>\n<FileURL>" the newline text arrives while
					// name is null.
					name = null;
					break;
				case XmlPullParser.TEXT:					
					// Assumes these elements sit inside a LastVersion element, since item is null
					// outside one.
					if ("VersionID".equals(name)) {
						item.setVersionID(parser.getText());
					} else if ("FileURL".equals(name)) {
						item.setFileURL(parser.getText());
					} 
					if ("HashCode".equals(name)) {
						item.setHashCode(parser.getText());
					} else if ("FileSize".equals(name)) {
						item.setFileSize(parser.getText());
					} 
					if ("Comment".equals(name)) {
						item.setComment(parser.getText());
					} else if ("Compulsory".equals(name)) {
						item.setCompulsory(parser.getText());
					} 
					break;
				}
				eventType = parser.next();
			}
			return items;
		}
}
